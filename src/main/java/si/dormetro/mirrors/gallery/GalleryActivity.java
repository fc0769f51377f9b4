/*
 * Full-screen gallery that pages through the MediaFiles entries with MyViewPager. It keeps the
 * counter, the share buttons and the top and bottom bars in step with the current page. The pager
 * calls onPageChanged on each page selection and toggleBars on taps; onPageChanged updates the
 * counter and shows YouTube instead of Twitter on video pages. Share and mail actions read the
 * pager's current position and pass it on. Delete removes the current file, then either rebuilds
 * the pager or closes the gallery when nothing is left.
 */
package si.dormetro.mirrors.gallery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.mopub.mobileads.MoPubView;

import si.dormetro.mirrors.Consts;
import si.dormetro.mirrors.R;
import si.dormetro.mirrors.ad.AdLoader;
import si.dormetro.mirrors.objects.MediaFiles;
import si.dormetro.mirrors.utils.CameraCounter;
import si.dormetro.mirrors.web.FacebookActivity;
import si.dormetro.mirrors.web.TwitterActivity;
import si.dormetro.mirrors.web.YouTubeActivity;

public final class GalleryActivity extends FragmentActivity
    {
    private final static String logTag = GalleryActivity.class.getSimpleName();

    private MyViewPager viewPager;
    private TextView    counterView;
    private View        topBar, bottomBar;
    private Dialog      deleteDialog;
    private MoPubView adView;
    /**
     * Read by onPageChanged. It changes when the hide animation ends or the show animation starts,
     * not at the moment toggleBars is called.
     */
    boolean controlsVisible = true;


    @Override protected void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);

        // Paired with the transition in onPause, so the gallery slides up on entry and down on
        // exit.
        overridePendingTransition(R.anim.bottom2top, R.anim.hold);
        setContentView(R.layout.activity_gallery);

        counterView = (TextView) findViewById(R.id.gallery_Counter);
        topBar      = findViewById(R.id.gallery_topBar);
        bottomBar   = findViewById(R.id.gallery_bottomBar);
        viewPager   = (MyViewPager) findViewById(R.id.gallery_viewPager);
        viewPager.setupPager(getSupportFragmentManager(), this);
        // Start page comes from the launching intent and defaults to 0. Any other position is
        // reached by an animated scroll, whose page-selected callback then updates the counter and
        // buttons.
        final int position = getIntent().getIntExtra("galleryIntent", 0);
        if (position == 0)
            {
            // the pager reports no page change for the initial page 0
            onPageChanged(position);
            }
        else
            scrollToPage(position);

        // The ad view exists only when ads are enabled, which is why onDestroy checks it for null.
        if (Consts.showAds)
            {
            ViewStub stub = (ViewStub) findViewById(R.id.stub);
            adView = (MoPubView) stub.inflate();
            AdLoader.setupAd(adView, logTag);
            }
        }


    @Override protected void onPause()
        {
        super.onPause();
        overridePendingTransition(R.anim.hold, R.anim.top2bottom);
        }


    @Override
    protected void onDestroy()
        {
        super.onDestroy();

        if (adView != null)
            adView.destroy();
        }


    /**
     * Shows a 1-based position over the count, but an index equal to the count is shown unchanged.
     * Example: deleting page 4, the last of 5, leaves count 4, so the counter reads 4/4 rather
     * than 5/4.
     */
    private void updateCounter(int i)
        {
        final int count = MediaFiles.count();
        counterView.setText((i < count ? i + 1 : i) + "/" + count);
        }


    private final void scrollToPage(int page)
        {
        // Smooth scroll; the pager's page listener then reports the new page to onPageChanged.
        viewPager.setCurrentItem(page, true);
        }


    /**
     * Chooses hide or show from the bottom bar's visibility. Hiding slides the top view up and the
     * bottom bar down by their heights, then marks both bars gone. Showing makes the bars visible
     * at the start, so they are seen sliding back in.
     */
    void toggleBars()
        {
        // animation is 500ms; the listeners hide the bars once they have slid away
        AnimationListener hideListener = new AnimationListener()
            {
            public void onAnimationStart(Animation animation) { }
            public void onAnimationRepeat(Animation animation) { }

            public void onAnimationEnd(Animation animation)
                {
                topBar.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
                controlsVisible = false;
                }
            };

        AnimationListener showListener = new AnimationListener()
            {
            public void onAnimationStart(Animation animation) {
                topBar.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
                controlsVisible = true;
                }

            public void onAnimationRepeat(Animation animation) { }
            public void onAnimationEnd(Animation animation) { }
            };

        TranslateAnimation topAnimation, bottomAnimation;
        if (bottomBar.getVisibility() == View.VISIBLE)
            {
            topAnimation = new TranslateAnimation(0, 0, 0, -topBar.getHeight());
            bottomAnimation = new TranslateAnimation(0, 0, 0, bottomBar.getHeight());
            // Both animations share one listener, so its callbacks run twice; the work they do
            // gives the same result when repeated.
            topAnimation.setAnimationListener(hideListener);
            bottomAnimation.setAnimationListener(hideListener);
            }
        else
            {
            topAnimation = new TranslateAnimation(0, 0, -topBar.getHeight(), 0);
            bottomAnimation = new TranslateAnimation(0, 0, bottomBar.getHeight(), 0);
            topAnimation.setAnimationListener(showListener);
            bottomAnimation.setAnimationListener(showListener);
            }

        topAnimation.setDuration(500);
        bottomAnimation.setDuration(500);
        // The top slide is applied to the gallery_adTopBar view, while the listeners change the
        // visibility of topBar.
        findViewById(R.id.gallery_adTopBar).startAnimation(topAnimation);
        bottomBar.startAnimation(bottomAnimation);
        }


    public void onPrevious(View v)
        {
        int current = viewPager.getCurrentItem();
        if (current >= 0)
            {
            --current;
            scrollToPage(current);
            }
        }


    public void onNext(View v)
        {
        int current = viewPager.getCurrentItem();
        if (current < MediaFiles.count())
            {
            ++current;
            scrollToPage(current);
            }
        }


    public void onFacebook(View v)
        {
        // Sharing is gated by CameraCounter.canShare, and nothing happens when it refuses. The
        // page index goes under the PICTURE extra.
        if (CameraCounter.canShare(this))
            {
            Intent intent = new Intent(this, FacebookActivity.class);
            intent.putExtra("PICTURE", viewPager.getCurrentItem());
            startActivity(intent);
            }
        }


    public void onTwitter(View v)
        {
        if (CameraCounter.canShare(this))
            {
            Intent intent = new Intent(this, TwitterActivity.class);
            intent.putExtra("PICTURE", viewPager.getCurrentItem());
            startActivity(intent);
            }
        }


    /**
     * Unlike the other share actions, this one is not gated by canShare, and it passes the page
     * index under the number extra.
     */
    public void onYoutube(View v)
        {
        Intent intent = new Intent(this, YouTubeActivity.class);
        intent.putExtra("number", viewPager.getCurrentItem());
        startActivity(intent);
        }


    /**
     * The Twitter and YouTube buttons are never shown together: videos get YouTube, pictures get
     * Twitter.
     */
    public void setVideoButtons(boolean isVideo)
        {
        final View twitter = findViewById(R.id.gallery_twitter);
        final View youtube = findViewById(R.id.gallery_youtube);
        if (isVideo)
            {
            twitter.setVisibility(View.GONE);
            youtube.setVisibility(View.VISIBLE);
            }
        else
            {
            twitter.setVisibility(View.VISIBLE);
            youtube.setVisibility(View.GONE);
            }
        }


    public void onMail(View v)
        {
        final int loc = viewPager.getCurrentItem();
        // The attachment is a file URI for the current page's media.
        final Uri imageUri = Uri.fromFile(MediaFiles.getFile(loc));

        Intent intent = new Intent(Intent.ACTION_SEND);
        // The rfc822 type narrows the chooser to apps that handle email.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, MediaFiles.isVideo(loc)
        			   ? getString(R.string.checkout_my_funny_video)
        			   : getString(R.string.checkout_my_funny_picture_));
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        intent.putExtra(Intent.EXTRA_TEXT,
        			    "Created with Talking Funny Mirrors \n" +
        			    "Android: https://play.google.com/store/apps/details?id=" + getPackageName() + "\n" +
        			    "iOS: https://itunes.apple.com/app/talking-funny-mirrors/id417716447?mt=8");
        startActivity(intent);
        }


    public void onDelete(View v)
		{
        // The dialog is built once and reused for later deletes. Its listener reads the current
        // page when the button is pressed, not when the dialog was built.
        if (deleteDialog == null)
            {
	        AlertDialog.Builder builder =
	            Consts.sdkVersion < 11
	            ? new AlertDialog.Builder(this)
	            : new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
	
	        deleteDialog = builder
	              .setTitle("Delete Photo?")
	              .setPositiveButton("Delete", new DialogInterface.OnClickListener()
	                  {
	                  public void onClick(DialogInterface dialog, int which)
		                    {
		                    final int pos = viewPager.getCurrentItem();
		                    // Deletes the current page's file. If none remain the gallery closes.
		                    // Otherwise the adapter's POSITION_NONE makes the pager rebuild its
		                    // pages, and updateCounter handles the index now landing past the end.
		                    MediaFiles.deleteFile(pos);
		
		                    if (MediaFiles.count() == 0)
		                        finish();
		                    else
		                        {
			                    viewPager.getAdapter().notifyDataSetChanged();
			                    updateCounter(pos);
		                        }
		                    }
		                })
		            .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		                {
		                public void onClick(DialogInterface dialog, int id) 
		                    { dialog.cancel(); }
		                })
		            .create();

            // position the dialog at the bottom
            Window window = deleteDialog.getWindow();
            // Gravity is set on the window attributes before the first show, so the dialog appears
            // at the bottom from the start.
            window.getAttributes().gravity = Gravity.BOTTOM;
            }

		deleteDialog.show();
		}


    public void onBack(View v)
        {
        onBackPressed();
        }


    /**
     * Called from the pager's page listener and, for page 0, directly from onCreate.
     */
    void onPageChanged(int position)
        {
        updateCounter(position);
        final boolean isVideo = MediaFiles.isVideo(position);
        setVideoButtons(isVideo);

        // bring the hidden bars back when a video page is shown
        if (isVideo && !controlsVisible)
            toggleBars();
        }
    }
