/*
 * Turns a list of Photo objects into gallery views: every getView inflates a fresh photo layout,
 * loads the picture at 300 by 300 through the shared BitmapManager, and shifts the slot "a"
 * picture right by a quarter of the screen width. No view recycling is done, so each call costs a
 * layout inflation.
 */
package com.calnemex.amoureuxv2;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calnemex.amoureuxv2.utils.BitmapManager;
import com.calnemex.amoureuxv2.utils.ImageLoader;

import java.util.List;

public class PhotoAdapter extends BaseAdapter {
	
	public ImageLoader imageLoader;
	
	private List<Photo> m_list;
	private LayoutInflater inflater;
	
	public PhotoAdapter(Context context, List<Photo> list) {
		Log.d("Photo", "PhotoAdapter m_list "+list);
		
		imageLoader = new ImageLoader(context);

		m_list = list;
		inflater = LayoutInflater.from(context);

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
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Log.d("Photo", "PhotoAdapter getView ");
		
		ImageView img;
		RelativeLayout retval;
		retval = (RelativeLayout)inflater.inflate(R.layout.photo, parent, false);		
		img = (ImageView)retval.findViewById(R.id.image);
		
		
		String url = m_list.get(position).url;
		// Only the empty string triggers the fallback picture; url is read directly, not through
		// getUrl, so no address is built here.
		if(url.equals(""))
		{
			url = "http://media.sample-host.example/scripts/get_photo.php?idann=15190308&photo_id=a&format=jpg&width=50&gender=H";
		}
		
		
		BitmapManager.INSTANCE.loadBitmap(url, img, 300, 300);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		int marginLeft=0;
		// Slot "a" gets a left margin of a quarter screen width, so an ecranWidth of 1080 gives
		// 270 px; a width of 0 or less leaves the margin at 0.
		if(m_list.get(position).emplacement.equals("a") && AmoureuxAndroidActivity.ecranWidth > 0)
		{
			marginLeft = AmoureuxAndroidActivity.ecranWidth/4;
		}
		
		lp.setMargins(marginLeft, 0, 0, 0);
		
		img.setLayoutParams(lp);
		
		return retval;
	}

}
