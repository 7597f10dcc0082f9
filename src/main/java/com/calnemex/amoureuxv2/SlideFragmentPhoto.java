/*
 * A pager page that shows one photo. create packs the page number and photo URL into the
 * fragment's arguments, and onCreate reads them back into fields. onCreateView inflates the page
 * layout, puts the URL in the ImageView's tag and starts a DownloadImagetask on that view. Each
 * new view therefore starts a fresh download, for example when the pager rebuilds a page it had
 * dropped.
 */
package com.calnemex.amoureuxv2;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calnemex.amoureuxv2.utils.DownloadImagetask;

@SuppressLint("NewApi")
public class SlideFragmentPhoto extends Fragment {
	
    public static final String ARG_PAGE = "page";
    public static final String ARG_URL = "urlPhoto";

    private int mPageNumber;
    private String mUrlPhoto = "";

    /**
     * Values go in the arguments bundle rather than constructor parameters because the framework
     * recreates fragments through the empty constructor and restores only their arguments.
     */
    @SuppressLint("NewApi")
	public static SlideFragmentPhoto create(int pageNumber, String urlPhoto) {
    	Log.d("SLIDE","SlideFragmentPhoto create");
        SlideFragmentPhoto fragment = new SlideFragmentPhoto();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        args.putString( ARG_URL, urlPhoto );
        fragment.setArguments(args);        
        
        return fragment;
    }

    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	Log.d("SLIDE","SlideFragmentPhoto onCreate");
        // Requires an instance built by create: for a fragment made without arguments,
        // getArguments returns null.
        mPageNumber = getArguments().getInt(ARG_PAGE);
        mUrlPhoto = getArguments().getString(ARG_URL);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Log.d("SLIDE","SlideFragmentPhoto onCreateView " + mPageNumber );
    	Log.d("SLIDE","SlideFragmentPhoto onCreateView " + mUrlPhoto );

        ViewGroup retval = (ViewGroup) inflater.inflate(R.layout.slide_photo_frag, container, false);
        ImageView img = (ImageView)retval.findViewById(R.id.photo);        
        // DownloadImagetask receives only the view, so the URL has to travel in the view's tag.
        img.setTag(mUrlPhoto);
        new DownloadImagetask().execute(img);
        return retval;
    }
    
    public int getPageNumber() {
    	Log.d("SLIDE","SlideFragmentPhoto getPageNumber");
        return mPageNumber;
    }

}
