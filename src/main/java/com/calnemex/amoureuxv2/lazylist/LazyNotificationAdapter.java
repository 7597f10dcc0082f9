/*
 * Builds the rows of the notification list. Each Profil supplies name and age, city and photo,
 * plus an action text and icon chosen from the first letter of its alert_type. Unlike
 * LazyListAdapter, rows are recycled: a row is inflated and given a MembreViewHolder only when
 * convertView is null, otherwise the holder stored in its tag is refilled. Every row has the
 * single type TYPE_MEMBRE, and the constructor sets the shared BitmapManager placeholder.
 */
package com.calnemex.amoureuxv2.lazylist;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnemex.amoureuxv2.Profil;
import com.calnemex.amoureuxv2.R;
import com.calnemex.amoureuxv2.utils.BitmapManager;

import java.util.ArrayList;

public class LazyNotificationAdapter extends BaseAdapter {
	
	private static final int TYPE_MEMBRE = 0;
    private Activity activity;
    private ArrayList<Profil> p_list;
    /**
     * Static, so it is shared by all instances and replaced by each new adapter.
     */
    private static LayoutInflater inflater=null;
     
    
    static class MembreViewHolder {
    	
    	TextView first_name;
		TextView city;
		TextView action;
		
    	ImageView action_icon;
    	ImageView photo;
    	
    	public void init (RelativeLayout layoutItem ) {
    		
    		first_name = (TextView) layoutItem.findViewById(R.id.first_name);
    		city = (TextView) layoutItem.findViewById(R.id.city);
    		action = (TextView) layoutItem.findViewById(R.id.action);

    		action_icon = (ImageView) layoutItem.findViewById(R.id.action_icon);    		
    		photo = (ImageView) layoutItem.findViewById(R.id.photo);
		}
    	
     }
    
    static class PubViewHolder {
    	
    	LinearLayout linerLayout;;
    	
    	public void init (RelativeLayout layoutItem ) {
    		
    		linerLayout = (LinearLayout) layoutItem.findViewById(R.id.linearLayout1);
		}
    	
     }
    
    public LazyNotificationAdapter(Activity a, ArrayList<Profil> p_list, Context c) {
        activity = a;
        // Keeps the caller's list by reference, so later changes show after notifyDataSetChanged.
        this.p_list = p_list;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        BitmapManager.INSTANCE.setPlaceholder(BitmapFactory.decodeResource(c.getResources(), R.drawable.loading));
    }

	@Override
	public int getItemViewType(int position) {
		// Always 0, which is within the 0..1 range allowed by getViewTypeCount.
		return TYPE_MEMBRE;
    }
	
	@Override
	public int getViewTypeCount() {
		return 2;
    }
   
    public int getCount() {
        return p_list.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
  
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        RelativeLayout v = (RelativeLayout) convertView;

        
        // A new row is inflated and its holder is stored as the tag, so later recycling can find
        // the views without looking them up again.
        if (v == null) {
        	v = (RelativeLayout)inflater.inflate(R.layout.notification_row_layout, parent, false);

        	switch (type) {
        		case TYPE_MEMBRE:
        
        			MembreViewHolder membreHolder = new MembreViewHolder();
        			membreHolder.init(v);
        			v.setTag(membreHolder);
        			setListInfo(membreHolder, position);
        			break;
        	}

        	
        }else{
        	 
        	// Assumes every convertView was built by this method; the cast relies on its tag being
        	// a MembreViewHolder.
        	MembreViewHolder membreHolder = (MembreViewHolder)v.getTag();
        	// Each field of the holder is rewritten, so nothing from the row's previous position
        	// remains.
        	setListInfo(membreHolder, position);
        }
        
        return v;
    }
    
    private void setListInfo(MembreViewHolder m, int position){
        
        // For example, first_name "X" and age "30" give "X, 30 ans". Values are used without a
        // null check, and url.equals needs a non-null photo field.
        m.first_name.setText(p_list.get(position).getChamp("first_name")+", "+p_list.get(position).getChamp("age")+" ans");
        m.city.setText(p_list.get(position).getChamp("city"));
        
        String url = p_list.get(position).getChamp("photo_square_80");
        // An empty photo field falls back to a fixed image URL.
        if(url.equals("")){
        	url = "http://media.dating.example/scripts/get_photo.php?idann=15190308&photo_id=a&format=jpg&width=50&gender=H";
        }
        BitmapManager.INSTANCE.loadBitmap(url, m.photo, 80, 80);
        m.photo.setTag(url);
        
        // The action text and the icon are always rewritten; an unknown letter leaves both empty.
        setListAlert(p_list.get(position).getChamp("alert_type"), m.action, m.action_icon);
    }
    
    
    // Sets the action text and icon from the first letter of the alert type
    public void setListAlert(String s,TextView text,ImageView imv ) {
		
		// Stays null for an unknown letter. setText(null) shows empty text, and the icon is
		// cleared, so a recycled row does not keep the previous icon.
		String btn_string=null;
		
		// An empty alert_type counts as an unknown letter. C, M, N and O share the chat icon, and
		// D and P share the authorize icon.
		switch(s.length() > 0 ? s.charAt(0) : ' ') {
			// Only the first character is matched, and case matters. For example, "V" gives
			// "Visite votre profil" with the visits icon, while a value starting with "v" falls to
			// default.
			case 'C' :
				btn_string = "Souhaite chatter";
				imv.setImageResource(R.drawable.icon_chat);
				break;
			case 'M' :
				btn_string = "Vous écrit sur le chat";
				imv.setImageResource(R.drawable.icon_chat);
				break;
			case 'N' :
				btn_string = "A refusé votre invitation au chat";
				imv.setImageResource(R.drawable.icon_chat);
				break;
			case 'O' :
				btn_string = "A accepté votre invitation au chat";
				imv.setImageResource(R.drawable.icon_chat);
				break;
			case 'D' :
				btn_string = "Souhaite accéder a votre espace privé";
				imv.setImageResource(R.drawable.icon_authorize);
				break;
			case 'P' :
				btn_string = "A accepté votre demande accès privé";
				imv.setImageResource(R.drawable.icon_authorize);
				break;
			case 'I' :
				btn_string = "Vient de se connecter";
				imv.setImageResource(R.drawable.icon_favs);
				break;
			case 'V' :
				btn_string = "Visite votre profil";
				imv.setImageResource(R.drawable.icon_visits);
				break;
			case 'F' :
				btn_string = "A flashé sur vous";
				imv.setImageResource(R.drawable.icon_flashs);
				break;
			case 'R' :
				btn_string = "Vous a ecrit";
				imv.setImageResource(R.drawable.icon_mail);
				break;
			default :
				imv.setImageDrawable(null);
				break;
		}
		// The text is set after the switch, so text and icon are always updated together for the
		// same letter.
		text.setText(btn_string);
	}
    
}
