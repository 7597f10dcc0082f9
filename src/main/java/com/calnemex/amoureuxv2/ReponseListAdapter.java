/*
 * Feeds a list view with one row per Mail, showing the sender name, the time and the message body
 * rendered from HTML. getView reuses a recycled row when one is passed in; otherwise it inflates
 * reponse_list_row and stores a ReponseViewHolder in its tag. setListInfo then fills that holder
 * for the position. Images inside the message HTML are resolved through a URLImageParser bound to
 * the row's message TextView, and links in the text are made clickable. Every row reports the same
 * view type, TYPE_MEMBRE.
 */
package com.calnemex.amoureuxv2;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnemex.amoureuxv2.utils.URLImageParser;

import java.util.List;

public class ReponseListAdapter extends BaseAdapter {

	private Context context;
	private List<Mail> m_list;
	private LayoutInflater inflater;
	private static final int TYPE_MEMBRE = 0;
	WebView vueWeb;
	View vuePubMad;

	public ReponseListAdapter(Context context, List<Mail> m_list) {
		this.context = context;
		this.m_list = m_list;
		inflater = LayoutInflater.from(context);

	}

	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return TYPE_MEMBRE;
	}

    public int getCount() {
        return m_list.size();
    }

    public Object getItem(int pos) {
        return m_list.get(pos);
    }

    public long getItemId(int pos) {
        return pos;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final ReponseViewHolder membreHolder;
        // A recycled row comes from this adapter, so it is the RelativeLayout inflated below, with
        // its holder in the tag.
        final RelativeLayout v = (RelativeLayout)convertView;
       
        if (v == null) 
        {
        	membreHolder = new ReponseViewHolder();
            RelativeLayout vuePub = (RelativeLayout) inflater.inflate(R.layout.reponse_list_row, parent, false);
            membreHolder.init(vuePub);        
            vuePub.setTag(membreHolder);               
            setListInfo(membreHolder,position);
            // The new row is returned here because v is final and still null.
            return vuePub;
        }
        else 
        {
        	membreHolder = (ReponseViewHolder) v.getTag();
        	setListInfo(membreHolder,position);
        }
        return v;
    }


    private void setListInfo(ReponseViewHolder m, int position) {      
    	
    	// Lets the user follow links in the rendered HTML by tapping them; without this, link
    	// spans are not clickable.
    	m.msgStart.setMovementMethod(LinkMovementMethod.getInstance());
        String texteMessage = m_list.get(position).getMessage();
		Spanned htmlSpan;
		// A new parser is made on every bind, so image loading targets this row's TextView for the
		// current message, even when the row is recycled.
		URLImageParser p = new URLImageParser(m.msgStart, context);
		// With a null tag handler, Html drops tags it does not know and keeps their text.
		htmlSpan = Html.fromHtml(texteMessage, p, null);
		
		m.first_name.setText(m_list.get(position).getFrom_name());
		m.msgStart.setText(htmlSpan);
		m.time.setText(m_list.get(position).getTime());
    }
    
    
	class ImageDownloadData
	{
		private String imageSource;
		private String message;
		private TextView textView;
		public ImageDownloadData(String imageSource, String message, TextView textView)
		{
			this.imageSource = imageSource;
			this.message = message;
			this.textView = textView;
		}
		public String getImageSource() {
			return imageSource;
		}
		public String getMessage() {
			return message;
		}
		public TextView getTextView() {
			return textView;
		}
	}
	
    
    static class ReponseViewHolder {
        TextView first_name;
        TextView msgStart;
        ImageView image;
        TextView time;
        public void init(RelativeLayout vueMembre)
        {
        	first_name = (TextView) vueMembre.findViewById(R.id.from);
        	time = (TextView) vueMembre.findViewById(R.id.ec_titre);
        	msgStart = (TextView) vueMembre.findViewById(R.id.msg_start);     	
        	image = (ImageView) vueMembre.findViewById(R.id.photo);
        	// The photo view is hidden once, at inflation, and this adapter never shows it again,
        	// so reply rows carry no picture.
        	image.setVisibility(View.GONE);
        }       

    }
    
    static class PubViewHolder {
        LinearLayout linerLayout;
        public void init(RelativeLayout layoutItem)
        {
        	linerLayout = (LinearLayout)layoutItem.findViewById(R.id.linearLayout1); 
        }       

    }

}
