/*
 * ViewPager that builds one fragment per MediaFiles entry and relays page events to
 * GalleryActivity. setupPager must run before use. It installs the adapter, whose image pages get
 * a click listener that calls toggleBars, stores the gallery for page callbacks, and registers the
 * page listener. Starting to drag away from a video page pauses its playback.
 */
package si.dormetro.mirrors.gallery;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import si.dormetro.mirrors.objects.MediaFiles;

public class MyViewPager extends ViewPager
	{
	public final static String logTag = MyViewPager.class.getSimpleName();
	private GalleryPagerAdapter adapter;
	private GalleryActivity gallery;


    public MyViewPager(Context context, AttributeSet attrs)
    	{
        super(context, attrs);
        }


    public void setupPager(FragmentManager fragmentManager, GalleryActivity gallery)
    	{
        OnClickListener clickListener = new OnClickListener()
            {
            public void onClick(View v) {
                gallery.toggleBars();
                }
            };
		adapter = new GalleryPagerAdapter(fragmentManager, clickListener);
        setAdapter(adapter);
        // Assigned before the page listener is registered, so onPageSelected finds gallery set.
        this.gallery = gallery;
        setOnPageChangeListener(pageListener);
    	}


    public static class GalleryPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter
        {
        private final OnClickListener clickListener;


        public GalleryPagerAdapter(FragmentManager fm, OnClickListener clickListener)
            {
            super(fm);
	        this.clickListener = clickListener;
	        // pages restored with a recreated gallery are not made by newInstance
	        GalleryFragment.clickListener = clickListener;
            }

        // page count
        @Override public int getCount()
            { return MediaFiles.count(); }

        // item position: always recreate the pages when the data changes
        @Override public int getItemPosition(Object object)
            { return POSITION_NONE; }

        // page fragment for a position
        @Override public Fragment getItem(int position)
            {
            // Video pages get a VideoFragment, which is created without the click listener; every
            // other page gets a GalleryFragment carrying it.
            final boolean isVideo = MediaFiles.isVideo(position);
            Fragment frag;

            if (isVideo)
                // gallery_video.xml
                frag = VideoFragment.newInstance(position);
            else
                frag = GalleryFragment.newInstance(position, clickListener);

            return frag;
            }
        }


    private final OnPageChangeListener pageListener = new OnPageChangeListener()
        {
		public void onPageScrolled(int position, float arg1, int arg2)
			{
			}

		public void onPageSelected(int position)
			{
			gallery.onPageChanged(position);
			}

		public void onPageScrollStateChanged(int state)
			{
			// Only the start of a drag acts; the settling and idle states do nothing.
			if (state == SCROLL_STATE_DRAGGING)
				{
				if (MediaFiles.isVideo(getCurrentItem()))
					{
					// pause the video of the current page
					final VideoFragment fragment = (VideoFragment)
						adapter.instantiateItem(MyViewPager.this, getCurrentItem());
					fragment.videoView.pauseAndShow();
					}
				}
			}
	    };
    }
