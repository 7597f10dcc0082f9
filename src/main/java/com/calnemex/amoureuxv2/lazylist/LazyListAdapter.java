/*
 * Turns p_list into list rows. Ghost profiles get a freshly inflated ghost layout, and every other
 * profile gets the visits row layout filled by setListInfo with name and age, city, online state,
 * last visit date and photo. The list is held by reference, so the owning activity changes it and
 * calls notifyDataSetChanged. The constructor also sets the loading placeholder on the shared
 * BitmapManager.
 */
package com.calnemex.amoureuxv2.lazylist;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnemex.amoureuxv2.Profil;
import com.calnemex.amoureuxv2.R;
import com.calnemex.amoureuxv2.utils.BitmapManager;

import java.util.ArrayList;

public class LazyListAdapter extends BaseAdapter {
	
	private static final int TYPE_MEMBRE = 0;
	private static final int TYPE_PUB = 1;
	private static final int TYPE_GHOST = 2;
    private Activity activity;
    private ArrayList<Profil> p_list;
    /**
     * Static, so it is shared by all instances and replaced each time an adapter is constructed.
     */
    private static LayoutInflater inflater=null;
    
    WebView vueWeb;
	View vuePubMad;
	String tagPubDejaCharger = "NON";
     
    static class MembreViewHolder {
    	
    	TextView first_name;
		TextView city;
		TextView online;
		TextView lastVisit;
    	
		ImageView image;
    	
    	public void init (RelativeLayout layoutItem ) {
    		
    		first_name = (TextView) layoutItem.findViewById(R.id.visites_nameAge);
    		city = (TextView) layoutItem.findViewById(R.id.visites_cityDistance);
    		online = (TextView) layoutItem.findViewById(R.id.visites_online);
    		lastVisit = (TextView) layoutItem.findViewById(R.id.visites_lastVisite);
    		
    		image = (ImageView) layoutItem.findViewById(R.id.visites_image);
		}
    	
     }
    
    static class PubViewHolder {
    	
    	LinearLayout linerLayout;;
    	
    	public void init (RelativeLayout layoutItem ) {
    		
    		linerLayout = (LinearLayout) layoutItem.findViewById(R.id.linearLayout1);
		}
    	
     }
    
    public LazyListAdapter(Activity a, ArrayList<Profil> p_list, Context c) {
        activity = a;
        // Stores a reference, not a copy, so changes the activity makes to its list show here
        // after notifyDataSetChanged.
        this.p_list = p_list;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        BitmapManager.INSTANCE.setPlaceholder(BitmapFactory.decodeResource(c.getResources(), R.drawable.loading));
    }

	@Override
	public int getItemViewType(int position) {
		// Only TYPE_GHOST or TYPE_MEMBRE is returned. Android requires each type to be below
		// getViewTypeCount, and 2 < 3 holds.
		return isItemGhost(position) ? TYPE_GHOST : TYPE_MEMBRE;
    }
	
	public Boolean isItemGhost(int position) {
		// A position past the end returns false instead of throwing.
		return (p_list.size() > position ) ? p_list.get(position).isGhost : false;
    }

	@Override
	public int getViewTypeCount() {
		return 3;
    }
	
    public int getCount() {
    	return p_list.size();
    }

    public Object getItem(int position) {
        // Returns the position itself, not the Profil.
        return position;
    }



    public long getItemId(int position) {
        return position;
    }
  
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        RelativeLayout v = (RelativeLayout) convertView;

        
        // For a position at or past the list size, convertView is returned unchanged.
        if (position < p_list.size()){
        	if (type == TYPE_GHOST){
        		// Ghost rows ignore convertView and are always inflated fresh.
        		v = (RelativeLayout)inflater.inflate(R.layout.ghost_list_row_layout, parent, false);
        	}else{
        		// Member rows reuse convertView when given one, but a new holder is built on every
        		// call, looking the views up again.
        		if (v == null) {
        			v = (RelativeLayout)inflater.inflate(R.layout.visites_list_row_layout, parent, false);
        		}
        		switch (type) {
        		case TYPE_MEMBRE:

        			MembreViewHolder membreHolder = new MembreViewHolder();
        			membreHolder.init(v);
        			v.setTag(membreHolder);
        			setListInfo(membreHolder, position);
        			Log.d("ADM", "v " + v);
        			break;
        		}

        	}
        	
        }
        
        return v;
    }
    
    private void setListInfo(MembreViewHolder m, int position){
        
        // For example, first_name "X" and age "30" show as "X, 30 ans". The getChamp results here
        // are dereferenced, so each field must come back as a non-null string.
        m.first_name.setText(p_list.get(position).getChamp("first_name")+", "+p_list.get(position).getChamp("age")+" ans");
        m.city.setText(p_list.get(position).getChamp("city"));
        
        // Only the exact value "Oui" shows "En ligne" in green; any other value leaves the text
        // blank and gray.
        if(p_list.get(position).getChamp("online").equals("Oui")){
        	m.online.setText("En ligne");
        	m.online.setTextColor(Color.GREEN);
        }else{
        	m.online.setText("");
        	m.online.setTextColor(Color.GRAY);
        }
        
        // visit_date is yyyyMMdd, shown as dd/MM/yyyy
        String last_visit = p_list.get(position).getChamp("visit_date");
        String formatted = new String("00/00/0000");
        // "empty" or "" keeps the 00/00/0000 default. Otherwise characters 6-8 give the day, 4-6
        // the month and 0-4 the year, so the value needs at least 8 characters or substring
        // throws.
        if(!last_visit.equals("empty") && last_visit.length()>0){
        	formatted = new StringBuilder(last_visit.substring(6,8)).append("/")
        	.append(last_visit.substring(4,6)).append("/")
        	.append(last_visit.substring(0,4)).toString();
        }
        m.lastVisit.setText(formatted);
        
        
        String url = p_list.get(position).getChamp("photo_square_80");
        // An empty photo field falls back to a fixed image URL.
        if(url.equals("")){
        	url = "http://media.dating.example/scripts/get_photo.php?idann=15190308&photo_id=a&format=jpg&width=50&gender=H";
        }
        BitmapManager.INSTANCE.loadBitmap(url, m.image, 80, 80);
        m.image.setTag(url);
    }
    
}
