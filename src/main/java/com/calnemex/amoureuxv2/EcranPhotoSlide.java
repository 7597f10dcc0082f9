/*
 * Shows a list of photo URLs as a swipeable pager, one SlideFragmentPhoto per URL, taken from the
 * intent's "tabPhotos" extra. onCreate stores the list size in the static NUM_PHOTOS, which the
 * adapter returns as its page count, then attaches the adapter and a page listener. The arrow
 * images and the page listener share one rule: prev shows after the first page and next until the
 * last. Arrow clicks move the pager one page, and the return button closes the screen.
 */
package com.calnemex.amoureuxv2;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calnemex.amoureux.base.BaseFragmentActivity;
import com.calnemex.amoureux.base.LoggedFragmentActivity;

import java.util.ArrayList;

public class EcranPhotoSlide extends LoggedFragmentActivity implements View.OnClickListener 
{
	Button return_button;
	private Intent intent;
	private ArrayList<String> tabPhotos;
	/**
	 * Static, so it holds the last size set by any instance; onCreate must assign it before the
	 * adapter is attached, because getCount reads it.
	 */
	private static int NUM_PHOTOS = 1;

    /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous
     * and next photos.
     */
    private ViewPager mPager;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private PagerAdapter mPagerAdapter;
	private ImageView next;
	private ImageView prev;
	
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ecran_photo_slides);
        next = (ImageView)findViewById(R.id.btn_next);
		next.setOnClickListener(this);
		prev = (ImageView)findViewById(R.id.btn_prev);
		prev.setOnClickListener(this);
        
        return_button = (Button)findViewById(R.id.banner_return_button);
        return_button.setOnClickListener(this);

        intent = getIntent();
        tabPhotos = intent.getStringArrayListExtra("tabPhotos");
        NUM_PHOTOS = tabPhotos.size();
        
        layoutPub	= (LinearLayout)findViewById(R.id.linearLayout4);
        try{
			
			setOpenxUrl(3);
			new 	BaseFragmentActivity.WebServicePub().execute();
		}catch(Exception e)
		{
			Log.w("EcranHome - Pub google","Exception : "+e.getMessage());
			mGaTracker.sendException("Ecran Photo Pub google "+e.getMessage(), false);
		}
        
        // With one photo or none, the arrows keep the visibility the layout gives them. With more,
        // the pager opens on page 0, so only next shows.
        if(NUM_PHOTOS > 1)
        {
        	prev.setVisibility(View.INVISIBLE);
        	next.setVisibility(View.VISIBLE);
        }

        mPager = (ViewPager) findViewById(R.id.pager);

        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            	Log.d("SLIDE", "onPageSelected "+mPager.getCurrentItem()+ "=="+(mPagerAdapter.getCount() - 1));
                if(mPager.getCurrentItem() > 0)
                {
                	prev.setVisibility(View.VISIBLE);
                } else {
                	prev.setVisibility(View.INVISIBLE);
                }
                // Example with 3 photos: index 2 equals getCount()-1, so next hides, while index 1
                // shows both arrows.
                if(mPager.getCurrentItem()==mPagerAdapter.getCount() - 1 )
                {
                	next.setVisibility(View.INVISIBLE);
                } else {
                	next.setVisibility(View.VISIBLE);
                }
            }
        });
       
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
    	mGaTracker.sendView("Ecran Photo_A");
    }
    
    public void onClick(View v)
	{
		if(v==next)
		{
			// ViewPager keeps the index within its page range, so a click past either end leaves
			// the page where it is.
			mPager.setCurrentItem(mPager.getCurrentItem()+1);
		} else if(v== prev)
		{
			mPager.setCurrentItem(mPager.getCurrentItem()-1);
		} else if(v== return_button)
			finish();
	}

    /**
     * A simple pager adapter that represents NUM_PHOTOS SlideFragmentPhoto objects, in
     * sequence.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
            Log.d("SLIDE", "ScreenSlidePagerAdapter");
        }

        @Override
        public Fragment getItem(int position) {

        	Log.d("SLIDE", "getItem");
        	String strPhoto = "";
        	// A position past the end of the list gets an empty URL instead of throwing.
        	if(tabPhotos!= null && tabPhotos.size() > position)
        		strPhoto = tabPhotos.get(position);
        	
        	return SlideFragmentPhoto.create(position, strPhoto);
        }

        @Override
        public int getCount() {
            return NUM_PHOTOS;
        }
    }
}
