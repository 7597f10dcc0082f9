/*
 * Supplies a list view with one row per Photo, each row showing an image loaded from the photo's
 * URL. getView inflates the photo layout only when no recycled row is passed in. It keeps a
 * PhotoViewHolder in the row's tag so a reused row skips the view lookup. It then hands the URL
 * and the holder's ImageView to BitmapManager for a 300 by 300 load. The constructor stores the
 * caller's list itself, so later changes to that list show up in getCount and getView. The
 * ImageLoader built here is used only by clearCache.
 */
package com.calnemex.amoureuxv2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnemex.amoureuxv2.utils.BitmapManager;
import com.calnemex.amoureuxv2.utils.ImageLoader;

import java.util.List;

public class PhotoListAdapter extends BaseAdapter {

	private Context context;
	private List<Photo> p_list;
	private LayoutInflater inflater;
	private static final int TYPE_MEMBRE = 0;
	public ImageLoader imageLoader;
	WebView vueWeb;
	View vuePubMad;

	public PhotoListAdapter(Context context, List<Photo> m_list) {
		this.context = context;
		this.p_list = m_list;
		inflater = LayoutInflater.from(context);
		imageLoader = new ImageLoader(context);

	}

    public int getCount() {
        return p_list.size();
    }

    public Object getItem(int pos) {
        return p_list.get(pos);
    }

    /**
     * The position doubles as the id, so an id follows the slot, not the Photo, if the list
     * changes order.
     */
    public long getItemId(int pos) {
        return pos;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final PhotoViewHolder holder;
        RelativeLayout v;

        // A recycled row is the RelativeLayout inflated below, and its tag holds the holder set at
        // that time.
        v = (RelativeLayout)convertView;

        if (v == null) 
        {
            holder = new PhotoViewHolder();
            v = (RelativeLayout) inflater.inflate(R.layout.photo, parent, false);
            holder.init(v);        
            v.setTag(holder);               
            setListInfo(holder,position);
        }
        else 
        {
        	holder = (PhotoViewHolder) v.getTag();
        	setListInfo(holder,position);
        }
        return v;
    }
  
    /**
     * Runs for both new and recycled rows, so a reused ImageView is always given the URL of the
     * current position.
     */
    private void setListInfo(PhotoViewHolder p, int position) {      
        String url = p_list.get(position).getUrl();
        BitmapManager.INSTANCE.loadBitmap2(url, p.image, 300, 300);
    }
    

    public void clearCache() {
        imageLoader.clearCache();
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
    
    /**
     * Keeps the row's ImageView so binding a recycled row needs no findViewById.
     */
    static class PhotoViewHolder {
        ImageView image;
        public void init(RelativeLayout vueMembre)
        {
            image = (ImageView) vueMembre.findViewById(R.id.image);
        }       

    }



}
