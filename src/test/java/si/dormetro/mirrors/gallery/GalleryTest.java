/*
 * Robolectric tests that drive GalleryActivity and the Facebook, Twitter and YouTube activities it
 * starts, using the stubbed SDKs. Before each test the app's statics are reset and three captures
 * are written, oldest first. The gallery shows the newest at position 0, and capture(position)
 * maps a position back to the list. Helpers build an activity, find buttons by their text, click
 * or tap, and idle the main looper after each step, so posted work has run before the assertions
 * check counters, visibility, files, started intents, toasts and dialogs.
 */
package si.dormetro.mirrors.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.youtube.player.YouTubeIntents;
import com.mopub.mobileads.MoPubView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import si.dormetro.mirrors.Consts;
import si.dormetro.mirrors.R;
import si.dormetro.mirrors.TestApp;
import si.dormetro.mirrors.gl.packs.PackManager;
import si.dormetro.mirrors.utils.ImageUtils;
import si.dormetro.mirrors.web.FacebookActivity;
import si.dormetro.mirrors.web.TwitterActivity;
import si.dormetro.mirrors.web.YouTubeActivity;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/** Oldest first: position 0 is the newest, the last of them. */
	private final List<File> captures = new ArrayList<File>();

	@Before
	public void writeCaptures() throws Exception {
		// Reset comes first because it clears the capture directories that the files below go
		// into.
		TestApp.reset();
		// Two PNG images around a video: positions 0 and 2 are images, and position 1 is the
		// video.
		for (String name : new String[] { "mirrors_20260101_100000.png", "mirrors_20260102_100000.mp4", "mirrors_20260103_100000.png" }) {
			final File file = new File(ImageUtils.getMirrorsDirectory(), name);
			if (name.endsWith(".png")) {
				final Bitmap bitmap = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
				try (FileOutputStream out = new FileOutputStream(file)) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				// Only the images get a thumbnail; the video file is 1000 zero bytes rather than
				// real video data.
				ImageUtils.saveThumbnail(name, 101, bitmap);
			} else {
				Files.write(file.toPath(), new byte[1000]);
			}
			captures.add(file);
		}
	}

	/**
	 * Maps a gallery position to its file: with three captures, position 0 is index 2 (the newest
	 * PNG) and position 1 is index 1 (the MP4).
	 */
	private File capture(int position) {
		return captures.get(captures.size() - 1 - position);
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup takes the activity through creation to resumed and visible; idling then runs what
		// those callbacks posted.
		final T activity = Robolectric.buildActivity(type, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private GalleryActivity openGallery(int position) {
		return open(GalleryActivity.class, new Intent(context, GalleryActivity.class).putExtra("galleryIntent", position));
	}

	/**
	 * Depth-first search of the view tree for a Button whose text equals the given string; it
	 * returns null when none matches, so click then fails with a NullPointerException.
	 */
	private static Button button(View view, String text) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(text))
			return (Button) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				final Button found = button(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	private static void click(Activity activity, String text) {
		button(activity.getWindow().getDecorView(), text).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String counter(Activity gallery) {
		return ((TextView) gallery.findViewById(R.id.gallery_Counter)).getText().toString();
	}

	/**
	 * Sends a down and an up 50 ms apart at (10, 10), so the event passes through the view's touch
	 * handling instead of performClick.
	 */
	private static void tap(View view) {
		final long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		ShadowLooper.idleMainLooper();
	}

	private static void toggleBars(Activity gallery) {
		gallery.findViewById(R.id.gallery_imageView).performClick();
		// Runs the tasks due within the next 600 ms, so a delayed change of the bars has happened
		// before the caller checks visibility.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
	}

	/**
	 * The counter shows position + 1 of 3. Opening at position 1 gives 2/3 on the video, which
	 * shows YouTube but not Twitter; > moves to the older image at 3/3, and two presses of < reach
	 * the newest at 1/3.
	 */
	@Test
	public void browseNewestFirst() {
		final GalleryActivity gallery = openGallery(1);
		assertEquals("2/3", counter(gallery));
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.gallery_youtube).getVisibility());
		assertEquals(View.GONE, gallery.findViewById(R.id.gallery_twitter).getVisibility());
		click(gallery, ">");
		assertEquals("3/3", counter(gallery));
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.gallery_twitter).getVisibility());
		click(gallery, "<");
		click(gallery, "<");
		assertEquals("1/3", counter(gallery));
		final View bottomBar = gallery.findViewById(R.id.gallery_bottomBar);
		toggleBars(gallery);
		assertEquals(View.GONE, bottomBar.getVisibility());
		toggleBars(gallery);
		assertEquals(View.VISIBLE, bottomBar.getVisibility());
	}

	@Test
	public void tapAfterTheGalleryIsRecreatedTogglesItsOwnBars() {
		// Built with no position extra and then recreated, so the tap lands on the second
		// instance's image view.
		final ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class).setup();
		ShadowLooper.idleMainLooper();
		final GalleryActivity gallery = controller.recreate().get();
		ShadowLooper.idleMainLooper();
		toggleBars(gallery);
		assertEquals(View.GONE, gallery.findViewById(R.id.gallery_bottomBar).getVisibility());
	}

	/**
	 * Position 1 is the MP4, so the video view gets its path; each tap flips between started and
	 * paused, and the play button is hidden while the video plays.
	 */
	@Test
	public void videoPlaysAndPausesOnATapAndShowsAnError() {
		final GalleryActivity gallery = openGallery(1);
		final VideoView video = (VideoView) gallery.findViewById(R.id.gallery_videoView);
		final View play = gallery.findViewById(R.id.gallery_play);
		assertEquals(capture(1).getPath(), shadowOf(video).getVideoPath());
		tap(video);
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		assertEquals(View.GONE, play.getVisibility());
		tap(video);
		assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
		assertEquals(View.VISIBLE, play.getVisibility());

		// the player can't play the file
		shadowOf(video).getOnErrorListener().onError(null, 1, 0);
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.gallery_error).getVisibility());
		assertEquals(View.GONE, play.getVisibility());
	}

	/**
	 * Clicks Delete and then the positive button of the dialog that opened last.
	 */
	private static void confirmDelete(GalleryActivity gallery) {
		click(gallery, "Delete");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Each deletion removes the file and its thumbnail and lowers the counter. The activity stays
	 * open while a capture remains and finishes only after the third deletion empties the gallery.
	 */
	@Test
	public void deleteRemovesTheCaptureAndItsThumbnail() {
		final GalleryActivity gallery = openGallery(0);
		final File newest = capture(0);
		confirmDelete(gallery);
		assertFalse(newest.exists());
		assertFalse(new File(ImageUtils.getThumbnailsDirectory(), newest.getName()).exists());
		assertEquals("1/2", counter(gallery));
		confirmDelete(gallery);
		assertFalse(gallery.isFinishing());
		confirmDelete(gallery);
		assertTrue(gallery.isFinishing());
	}

	/**
	 * The text extra need only contain the package name; the stream is a file URI of the video at
	 * position 1.
	 */
	@Test
	public void mailSendsTheCapture() {
		final GalleryActivity gallery = openGallery(1);
		click(gallery, "Mail");
		final Intent mail = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(gallery.getString(R.string.checkout_my_funny_video), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(gallery.getPackageName()));
		assertEquals(Uri.fromFile(capture(1)), mail.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/**
	 * Opens at the newest image, clicks the share button and returns the intent the gallery
	 * started, or null when it started none.
	 */
	private Intent share(String button) {
		final GalleryActivity gallery = openGallery(0);
		click(gallery, button);
		return shadowOf(gallery).getNextStartedActivity();
	}

	@Test
	public void facebookNeedsAConnection() {
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertNull(share("Facebook"));
		assertEquals(context.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The stub session opens and grants publish rights at once, so the post succeeds. The toast,
	 * the unlocked pack 2 and a share count of 1 in the facebook preferences all follow from that
	 * success.
	 */
	@Test
	public void facebookShareUnlocksTheFacebookMirror() {
		assertTrue(PackManager.getInstance(context).getPack(2).isFacebook());
		final FacebookActivity facebook = open(FacebookActivity.class, share("Facebook"));
		click(facebook, facebook.getString(R.string.share_to_facebook));
		// The stub Request posts from an AsyncTask; idling the main looper in a loop lets its
		// result come back and the activity finish.
		TestApp.waitFor(facebook::isFinishing);
		assertEquals(context.getString(R.string.shared), ShadowToast.getTextOfLatestToast());
		assertFalse(PackManager.getInstance(context).getPack(2).isFacebook());
		assertEquals(1, context.getSharedPreferences("facebook", Context.MODE_PRIVATE).getInt("count", 0));
	}

	@Test
	public void facebookPostThatFailsShowsTheError() {
		final List<Runnable> posts = new ArrayList<Runnable>();
		// Background work is collected instead of run, so the session can be closed between the
		// click and the post.
		ShadowPausedAsyncTask.overrideExecutor(posts::add);
		final FacebookActivity facebook = open(FacebookActivity.class, share("Facebook"));
		click(facebook, facebook.getString(R.string.share_to_facebook));
		// the session ends before the post goes out
		com.facebook.Session.getActiveSession().closeAndClearTokenInformation();
		// Running the collected tasks makes the stub post find a closed session and report an
		// error. Idling delivers that error to the activity, which shows the authentication error,
		// stays open and leaves pack 2 locked.
		posts.forEach(Runnable::run);
		ShadowLooper.idleMainLooper();
		assertEquals(facebook.getString(R.string.error_share_authentication),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(facebook.isFinishing());
		assertTrue(PackManager.getInstance(context).getPack(2).isFacebook());
	}

	@Test
	public void twitterShareChecksTheLengthAndPosts() {
		final TwitterActivity twitter = open(TwitterActivity.class, share("Twitter"));
		final TextView text = (TextView) twitter.findViewById(R.id.social_editText);
		// A string of 116 letters is rejected with the too-long dialog before anything is posted.
		text.setText(new String(new char[116]).replace('\0', 'a'));
		click(twitter, twitter.getString(R.string.share_to_twitter));
		assertEquals(twitter.getString(R.string.message_is_too_long), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		text.setText("Mirrors!");
		click(twitter, twitter.getString(R.string.share_to_twitter));
		TestApp.waitFor(twitter::isFinishing);
		assertEquals(context.getString(R.string.shared), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void twitterAuthenticationFailureClearsTheToken() {
		// a token the service no longer takes
		context.getSharedPreferences("twitter", Context.MODE_PRIVATE).edit().putString("access_token", "expired").commit();
		final TwitterActivity twitter = open(TwitterActivity.class, share("Twitter"));
		click(twitter, twitter.getString(R.string.share_to_twitter));
		TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(twitter.getString(R.string.error_share_authentication),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A failed authentication empties the whole twitter preferences file, not just the token.
		assertTrue(context.getSharedPreferences("twitter", Context.MODE_PRIVATE).getAll().isEmpty());
	}

	/** The media store of the devices the app targets, which takes a file's path. */
	public static class MediaStoreWithPaths extends android.content.ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public android.database.Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, android.content.ContentValues values) { return Uri.withAppendedPath(uri, "1"); }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Opens the gallery on the video at position 1, clicks YouTube and opens the activity from the
	 * intent the gallery started.
	 */
	private YouTubeActivity openYouTube() {
		final GalleryActivity gallery = openGallery(1);
		click(gallery, "YouTube");
		return open(YouTubeActivity.class, shadowOf(gallery).getNextStartedActivity());
	}

	/**
	 * No activity is registered for the upload intent, so the stub's canResolveUploadIntent is
	 * false and a dialog titled with the youtube string appears.
	 */
	@Test
	public void youTubeWithoutItsAppOffersIt() {
		openYouTube();
		assertEquals(context.getString(R.string.youtube), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void youTubeUploadsTheRenamedVideoAndRenamesItBack() {
		final ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "com.google.android.youtube";
		app.activityInfo.name = "UploadActivity";
		// Registers an activity for the same intent that the stub's canResolveUploadIntent
		// queries, so the YouTube app counts as installed.
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(YouTubeIntents.createUploadIntent(context, null), app);
		// Puts MediaStoreWithPaths behind the media authority, so inserts into the media store
		// return a row URI.
		ShadowContentResolver.registerProviderInternal("media", new MediaStoreWithPaths());
		final YouTubeActivity youTube = openYouTube();
		final Intent upload = shadowOf(youTube).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SEND, upload.getAction());
		assertEquals("com.google.android.youtube", upload.getPackage());
		assertNotNull(upload.getParcelableExtra(Intent.EXTRA_STREAM));
		// The activity keeps the renamed file in a static field; that file exists while capture(1)
		// is gone, so the video was moved, not copied.
		final File renamed = ReflectionHelpers.getStaticField(YouTubeActivity.class, "mYoutubeFriendlyFile");
		assertTrue(renamed.exists());
		assertFalse(capture(1).exists());

		// An OK result for the upload moves the video back to its capture name and ends the
		// activity.
		shadowOf(youTube).receiveResult(upload, Activity.RESULT_OK, null);
		assertTrue(capture(1).exists());
		assertFalse(renamed.exists());
		assertTrue(youTube.isFinishing());
	}

	@Test
	public void adBannerShowsOnlyInTheFreeVersion() {
		final MoPubView banner = (MoPubView) ((ViewGroup) openGallery(0).findViewById(R.id.gallery_adTopBar)).getChildAt(0);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// TestApp.reset set showAds to true, so the first gallery has a MoPub banner; the second
		// gallery is opened only after Consts.resetAds.
		Consts.resetAds();
		assertFalse(((ViewGroup) openGallery(0).findViewById(R.id.gallery_adTopBar)).getChildAt(0) instanceof MoPubView);
	}
}
