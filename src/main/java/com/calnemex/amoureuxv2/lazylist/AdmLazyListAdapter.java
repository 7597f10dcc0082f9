/*
 * Turns a caller-owned list of Profil into ListView rows of two kinds: member rows filled from
 * profile fields, and ghost rows built from their own layout with nothing to fill. getView asks
 * getItemViewType for the kind, reuses the recycled view and the holder stored in its tag, then
 * setListInfo writes the texts and passes the photo URL to BitmapManager. The constructor keeps
 * the caller's list reference rather than a copy, so the caller's changes appear after
 * notifyDataSetChanged.
 */
package com.calnemex.amoureuxv2.lazylist;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnemex.amoureuxv2.Profil;
import com.calnemex.amoureuxv2.R;
import com.calnemex.amoureuxv2.utils.BitmapManager;

import java.util.ArrayList;

public class AdmLazyListAdapter extends BaseAdapter {

	private static final int TYPE_MEMBRE = 0;
	private static final int TYPE_GHOST = 1;
		  
		private Activity activity;
		private ArrayList<Profil> p_list;
		/**
		 * Static, so every new adapter replaces the inflater that all instances share.
		 */
		private static LayoutInflater inflater=null;

		public AdmLazyListAdapter(Activity a, ArrayList<Profil> profiles, Context ctx) {
			activity = a;
			p_list = profiles;
			inflater =
	         (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			// The placeholder is set on the shared BitmapManager each time an adapter is built, so
			// it applies to every image load, not only this list's.
			BitmapManager.INSTANCE.setPlaceholder(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.loading));
		}
		
	 @Override
	 public int getItemViewType(int position) {		 
		 // A position past the end of the list yields TYPE_MEMBRE instead of throwing, which keeps
		 // getView's type lookup safe before its own bounds check.
		 return ( p_list.size()>position && p_list.get(position).isGhost ? TYPE_GHOST : TYPE_MEMBRE ); 		 
	 }

	 @Override
	 public int getViewTypeCount() {
		 // Must be larger than the highest type returned; only 0 and 1 are produced.
		 return 3;
	 }
	 
		public int getCount() {
			return p_list.size();
		}

		public Object getItem(int position) {
			return p_list.get(position);
		}	
		
		public long getItemId(int position) {
			// The position doubles as the row id, so ids shift when rows are inserted before it.
			return position;
		}

	    public View getView(int position, View convertView, ViewGroup parent) {
	    	View vi=convertView;
	        MembreViewHolder vhmembre;
	        GhostViewHolder vhghost;
	    	
	        int type = getItemViewType(position);
	        
	        // For a position outside the list, convertView is returned unchanged.
	        if (position < p_list.size()) {
	        	
	        	switch(type) {
	        		case TYPE_MEMBRE:
	        			if(vi == null){
	        				vi = inflater.inflate(R.layout.visites_list_row_layout, parent, false);
	        				vhmembre = new MembreViewHolder();
	        			    vhmembre.init((RelativeLayout)vi);		                        	
	        			}else{
	        				// The cast holds because ListView only recycles a view into a row of
	        				// the same view type.
	        				vhmembre = (MembreViewHolder)vi.getTag();
	        			}        			
        				vi.setTag(vhmembre);
	        			setListInfo(vhmembre, position);	        			
	        			break;
	        		case TYPE_GHOST:
	        			if(vi == null){
	        				vi = inflater.inflate(R.layout.ghost_list_row_layout, parent, false);
	        				vhghost = new GhostViewHolder();
	        			}else{
	        				vhghost = (GhostViewHolder)vi.getTag();
	        			}
        				vi.setTag(vhghost);
	        			// no data to fill
	        			
	        			break;
	        	};	        	
	        }
	        return vi;
	    }

	    
	    
	    
	    /**
	     * 
	     * static class to hold the view of a membre list row
	     * use to optimize the list rending perfomance
	     *
	     */
	    static class MembreViewHolder{
	    	TextView first_name;
	    	TextView city;
	    	TextView online;
	    	TextView lastVisit;
	    	ImageView image;
	    	
	    	/**
	    	 * Looks the child views up once per inflated row, so rebinding a recycled row skips
	    	 * findViewById.
	    	 */
	    	public void init(RelativeLayout layoutItem){
	    		first_name = (TextView) layoutItem.findViewById(R.id.visites_nameAge);
	    		city = (TextView) layoutItem.findViewById(R.id.visites_cityDistance);
	    		online = (TextView) layoutItem.findViewById(R.id.visites_online);
	    		lastVisit = (TextView) layoutItem.findViewById(R.id.visites_lastVisite);
	    		image = (ImageView) layoutItem.findViewById(R.id.visites_image);
	    	}
	    }
	    static class GhostViewHolder{
	    	// empty holder, nonthing is needed
	    }
	    
	    
	    /**
	     * 
	     * @param m
	     *            The holder which is filled
	     * 
	     * @param position
	     *            The position of the holder
	     */
	    private void setListInfo(MembreViewHolder m, int position) {

		// A first_name of X and an age of 30 give "X, 30 ans".
		m.first_name.setText(p_list.get(position).getChamp("first_name") + ", "
			+ p_list.get(position).getChamp("age") + " ans");
		
		m.city.setText(p_list.get(position).getChamp("city"));
		
		// En ligne	
		if( p_list.get(position).getChamp("online").equals("Oui") ){
			// Only the exact value "Oui" counts as online; any other value blanks the label.
			m.online.setText("En ligne");
			m.online.setTextColor(Color.GREEN);
		}		
		else{
			m.online.setText("");
			m.online.setTextColor(Color.GRAY);
		}		

		// Read as year in characters 0-3, month in 4-5 and day in 6-7, so "ABCDEFGH" becomes
		// "GH/EF/ABCD"; a non-empty value shorter than 8 characters makes substring throw.
		String lv = p_list.get(position).getChamp("visit_date");
		String d = new String("00/00/0000");
		if (!lv.equals("empty") && lv.length() > 0) {

			d = (lv.substring(6, 8)) + "/" + lv.substring(4, 6) + "/" + lv.substring(0, 4);
	
		}
		m.lastVisit.setText(d);

		
		
		/** Photo **/
		final String imageUrl;

		// An empty photo field falls back to a fixed default image URL.
		if (p_list.get(position).getChamp("photo_square_80").equals(""))
			imageUrl = "http://media.example/scripts/get_photo.php?idann=15190308&photo_id=a&format=jpg&width=50&gender=H";
		else
			imageUrl = p_list.get(position).getChamp("photo_square_80");

		BitmapManager.INSTANCE.loadBitmap(imageUrl, m.image, 80, 80);

		// The tag records which URL was last requested for this ImageView.
		m.image.setTag(imageUrl);
		
	    }
}
