/*
 * Backs a message inbox list: each Mail in the supplied list becomes one row showing sender,
 * message start, time, a read or unread icon and a photo loaded through the shared BitmapManager.
 * Rows are recycled through a MailViewHolder stored in the view tag, and setListInfo rebinds every
 * field and click handler on each getView call. Photo and body taps open other screens with the
 * mail id, while delete taps are handed to the hosting Context, which must implement
 * OnSupprClickedListener.
 */
package com.calnemex.amoureuxv2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnemex.amoureuxv2.utils.BitmapManager;
import com.calnemex.amoureuxv2.utils.ImageLoader;

import java.util.List;

public class MessageListAdapter extends BaseAdapter {
	
	@Override
	public int getItemViewType(int position) {
	    return TYPE_MEMBRE;
	}
	
	@Override
	public int getViewTypeCount() {
	    return 2;
	}
	
    private static final int TYPE_MEMBRE = 0;

	private Context context;
	private LayoutInflater inflater;
	private List<Mail> m_list;
	public ImageLoader imageLoader;
	
	OnSupprClickedListener callback;
	
	public MessageListAdapter(Context context, List<Mail> m_list) {
		this.context=context;
		this.m_list=m_list;
		this.inflater = LayoutInflater.from(context);
		
		// Placeholder pour les bitmaps
		Bitmap placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.loading);
		// The placeholder is set on the shared BitmapManager instance, so it applies to every
		// later loadBitmap call, not just this adapter's rows.
		BitmapManager.INSTANCE.setPlaceholder(placeholder);
		
		// Fails at construction rather than at the first delete tap when the Context does not
		// implement the listener.
		try {
            callback = (OnSupprClickedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnSupprClickedListener");
        }
	}
	
	@Override
	public int getCount() {
		return m_list.size();
	}
	
	@Override
	public Object getItem(int pos) {
		return m_list.get(pos);
	}
	
	@Override
	public long getItemId(int pos) {
		// Position doubles as the id, so ids change when items are inserted or removed.
		return pos;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Recycled rows are assumed to come from this adapter, since the cast and the tag lookup
		// expect a RelativeLayout carrying a MailViewHolder.
		RelativeLayout v= (RelativeLayout)convertView;
		
		if (v == null)
		{
			v = (RelativeLayout)inflater.inflate(R.layout.messagerie_list_row, parent, false);
			
			MailViewHolder membreHolder = new MailViewHolder();
			membreHolder.init(v);
			v.setTag(membreHolder);
			
			// Both branches bind through setListInfo so a reused row never keeps the previous
			// item's data.
			setListInfo(membreHolder, position);

		}
		else {

            final MailViewHolder membreHolder = (MailViewHolder)v.getTag();
            setListInfo(membreHolder, position);
			
		}
		
		return v;
		
	}
	
	
	 static class MailViewHolder implements OnClickListener
     {
          TextView first_name;
          TextView msgStart;
          TextView time;
          ImageButton btnSuppr;

          ImageView image;
          ImageView read;
          ImageView zoneClic;
          String id;
          
          public MailViewHolder()
          {
          }
          
          public void init(RelativeLayout layoutItem)
          {
        	  first_name  = (TextView) layoutItem.findViewById(R.id.from);
              time  = (TextView) layoutItem.findViewById(R.id.ec_titre);
              msgStart = (TextView) layoutItem.findViewById(R.id.msg_start);
              image  = (ImageView) layoutItem.findViewById(R.id.photo);
              image.setOnClickListener(this);
              
              read = (ImageView) layoutItem.findViewById(R.id.read_state);
              
              zoneClic = (ImageView) layoutItem.findViewById(R.id.zoneClic);
              
              btnSuppr = (ImageButton) layoutItem.findViewById(R.id.btnSuppr);
          }

		@Override
		public void onClick(View v) {
			
		}
          
     }
	
	
	/**
	 * Listeners are recreated on every bind, so the captured position and holder always belong to
	 * the item currently shown in the row; m.id is read at click time from the holder.
	 */
	private void setListInfo(final MailViewHolder m, final int position)
	{
		m.first_name.setText(m_list.get(position).getFrom_name());
		m.msgStart.setText(m_list.get(position).getMessage());
		m.time.setText(m_list.get(position).getTime());
		m.id=m_list.get(position).getId();
		
		// A getRead() of 0 means unread; any other value shows the read icon.
		if ( m_list.get(position).getRead() == 0 )
		{
			m.read.setImageResource(R.drawable.msg_quote_unread);
		}
		else {
			m.read.setImageResource(R.drawable.msg_quote_read);
		}
		
		String url = m_list.get(position).getUrl();
		// A null or empty url falls back to a fixed picture address so loadBitmap always receives
		// a url.
		if(url == null || url.equals("") ) {
			url = "http://media.sample-host.example/scripts/get_photo.php?idann=15190308&photo_id=a&format=jpg&width=50&gender=H";
		}

		BitmapManager.INSTANCE.loadBitmap(url, m.image, 80, 80);
		m.image.setTag(url);
		
		m.image.setOnClickListener(
				new OnClickListener(){
					@Override
					public void onClick(View v) {
						
						Intent i = new Intent(context, EcranFiche.class);
						i.putExtra("id", m.id);
						context.startActivity(i);
					}
					
				}
		);
		
		m.zoneClic.setOnClickListener(
				new OnClickListener(){
					@Override
					public void onClick(View v) {

						Intent i = new Intent(context, EcranMessagerieReponse.class);
						i.putExtra("id", m.id);
						context.startActivity(i);
						
						// Marks the item read in the backing list after starting the reply screen;
						// the row's icon changes only when the row is bound again.
						m_list.get(position).read = 1;
					}	
				}
		);
		
		
		m.btnSuppr.setOnClickListener(
				new OnClickListener(){
					@Override
					public void onClick(View v) {
						// The adapter does not remove the item itself; removal is left to the
						// host, which receives the tapped row's position.
						callback.onSupprClicked(position);
					}
					
				}
		);
		
	}
	





	/**
	 * Implemented by the Context given to the constructor; receives the row position whose delete
	 * button was tapped.
	 */
	public interface OnSupprClickedListener {
		public void onSupprClicked(int position);
    }
	


}
