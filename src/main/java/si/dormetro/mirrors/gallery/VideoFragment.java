/*
 * Gallery page that plays one video file from MediaFiles, chosen by the index stored in its
 * arguments. MyVideoView registers itself as prepared, completion and error listener and turns
 * single taps into pause or restart. It shows a play overlay when paused or finished and an error
 * overlay once playback fails. The path is set in onActivityCreated, after onCreateView has found
 * the view.
 */
package si.dormetro.mirrors.gallery;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import si.dormetro.mirrors.R;
import si.dormetro.mirrors.objects.MediaFiles;

public final class VideoFragment extends Fragment
    {
    private int    index;
    MyVideoView videoView;


    /**
     * The index travels in the arguments bundle, so it survives the fragment being recreated.
     */
    static VideoFragment newInstance(int imageNum)
        {
        VideoFragment f = new VideoFragment();

        Bundle args = new Bundle();
        args.putInt("num", imageNum);
        f.setArguments(args);
        return f;
        }


    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        // Without arguments the index is -1.
        index = getArguments() != null ? getArguments().getInt("num") : -1;
        }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
        final View v = inflater.inflate(R.layout.gallery_video, container, false);
        videoView = (MyVideoView) v.findViewById(R.id.gallery_videoView);
        // setOverlays must run before any touch reaches the view, since it creates the gesture
        // detector.
        videoView.setOverlays(v.findViewById(R.id.gallery_play), v.findViewById(R.id.gallery_error));
        return v;
        }


    @Override
    public void onResume()
        {
        super.onResume();
        }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
        {
        super.onActivityCreated(savedInstanceState);

        videoView.setVideoPath(MediaFiles.getPath(index));
        }


    public static class MyVideoView extends VideoView
    		implements MediaPlayer.OnCompletionListener,
    		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener
        {
        private View playView, errorView;


        public MyVideoView(Context context, AttributeSet attrs)
            {
            super(context, attrs);
            }


        public void setOverlays(View play, View error)
        	{
            gestureDetector = new GestureDetector(
        		getContext(), gestureListener);

            playView = play;
            errorView = error;
            setOnPreparedListener(this);
            setOnCompletionListener(this);
            setOnErrorListener(this);
        	}


        public void onPrepared(MediaPlayer vp)
            {
            setBackgroundColor(Color.TRANSPARENT);

            // Jumps to one fifth of the duration when seeking is possible; for a 10000 ms clip
            // that is 2000 ms.
            if (canSeekForward())
    		    seekTo(getDuration() / 5);
            }


        public boolean onError(MediaPlayer mp, int what, int extra)
    		{
            if (playView != null)
                playView.setVisibility(View.GONE);
            if (errorView != null)
                errorView.setVisibility(View.VISIBLE);
            // Clearing playView and the detector makes later completion, pause and tap handling do
            // nothing visible for this view.
            playView = null;
            gestureDetector = null;
            stopPlayback();
    		// Returning true marks the error as handled, so MediaPlayer does not go on to call
    		// onCompletion.
    		return true;
    		}


        public void onCompletion(MediaPlayer mp)
            {
            if (playView != null)
                playView.setVisibility(View.VISIBLE);
            }


        @Override
        public boolean onTouchEvent(MotionEvent event)
    	    {
    		// Without a detector the view leaves touches unconsumed.
    		if (gestureDetector == null)
    			return false;
    		else
	    		{
	            if (gestureDetector.onTouchEvent(event))
	            	{
	            	if (isPlaying())
	            		pauseAndShow();
	            	else
	            		restartAndHide();
	            	}
	    		// While the detector exists, every touch is consumed, so the detector sees each
	    		// gesture from its down event.
	    		return true;
	    		}
    	    }


        private GestureDetector gestureDetector;
    	private final GestureDetector.SimpleOnGestureListener gestureListener =
    		new GestureDetector.SimpleOnGestureListener()
    			{
    	        // Returning true on tap-up is what makes gestureDetector.onTouchEvent report a
    	        // single tap.
    	        public boolean onSingleTapUp(MotionEvent e)
    	        	{ return true; }
    			};


        void pauseAndShow()
        	{
            pause();
            if (playView != null)
                playView.setVisibility(View.VISIBLE);
        	}


        void restartAndHide()
        	{
            // Playback restarts from the beginning, not from the point where it was paused.
            seekTo(0);
            start();
            if (playView != null)
                playView.setVisibility(View.GONE);
        	}
        }
    }
