/*
 * Drives MainActivity end to end under Robolectric, using ShadowCamera cameras and a TestGL in
 * place of a real GL context. The tests call the renderer's surface and draw methods themselves,
 * feed NV21 frames through the shadow camera's preview callback and send touch events to the GL
 * view to swipe and tap. flushGL waits until the GL event queue has caught up, and drawUntil
 * repeats flush, draw and main-looper idling until a condition holds or ten seconds pass. Each
 * test starts from TestApp.reset() with the camera feature enabled, so cameras must be added
 * before start(). The recording tests launch ffmpeg and ffprobe as external processes.
 */
package si.dormetro.mirrors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.IntBinaryOperator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import si.dormetro.mirrors.ad.FbUnlockActivity;
import si.dormetro.mirrors.ad.iab.PurchaseActivity;
import si.dormetro.mirrors.camera.CameraPreview;
import si.dormetro.mirrors.gallery.GalleryActivity;
import si.dormetro.mirrors.gallery.PreviewBar;
import si.dormetro.mirrors.gl.MirrorRenderer;
import si.dormetro.mirrors.gl.MyGLSurfaceView;
import si.dormetro.mirrors.gl.packs.PackManager;
import si.dormetro.mirrors.objects.MediaFiles;
import si.dormetro.mirrors.recorder.encoder.FFmpeg;
import si.dormetro.mirrors.utils.ImageUtils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private MainActivity main;
	private MyGLSurfaceView glView;
	private MirrorRenderer renderer;
	private final TestGL testGL = new TestGL();

	@Before
	public void setUp() {
		TestApp.reset();
		// Without the camera feature the activity would have no camera to open.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
	}

	/**
	 * Registers a shadow camera with the given facing. Tests call it before start() so the
	 * activity finds the cameras when it opens one.
	 */
	private static void addCamera(int id, int facing) {
		final Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
	}

	private void start() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		glView = (MyGLSurfaceView) main.findViewById(R.id.main_glView);
		// The renderer is private, so reflection reads it. The surface callbacks are then made by
		// hand with a 480x800 surface, because the test draws frames itself.
		renderer = ReflectionHelpers.getField(glView, "renderer");
		renderer.onSurfaceCreated(testGL.gl, null);
		renderer.onSurfaceChanged(testGL.gl, 480, 800);
	}

	private static Camera camera() {
		// This static field is null while no camera is open, which lets tests wait for a camera to
		// open or stop.
		return ReflectionHelpers.getStaticField(CameraPreview.class, "camera");
	}

	private String mirrorName() {
		return ((TextView) main.findViewById(R.id.main_name)).getText().toString();
	}

	/** Waits until the GL thread has run what was queued before. */
	private void flushGL() throws InterruptedException {
		final CountDownLatch latch = new CountDownLatch(1);
		// queueEvent runs events in order on the GL thread, so the countdown proves every earlier
		// event has run. The ten-second bound turns a hang into a failure.
		glView.queueEvent(latch::countDown);
		assertTrue(latch.await(10, TimeUnit.SECONDS));
	}

	private void touch(int action, float x) {
		final long now = SystemClock.uptimeMillis();
		// Only x varies, and y stays at 300, so every gesture is horizontal.
		glView.onTouchEvent(MotionEvent.obtain(now, now, action, x, 300, 0));
	}

	/** Delivers a grey NV21 frame whose luma at (x, y) is pattern(x, y): its RGBA is that grey. */
	private void deliverFrame(IntBinaryOperator pattern) throws InterruptedException {
		// NV21 holds 640x480 luma bytes followed by half that many chroma bytes, 460800 in all.
		final byte[] nv21 = new byte[640 * 480 * 3 / 2];
		for (int y = 0; y < 480; y++)
			for (int x = 0; x < 640; x++)
				nv21[y * 640 + x] = (byte) pattern.applyAsInt(x, y);
		// 128 is neutral chroma, so each pixel converts to a grey equal to its luma.
		Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
		shadowOf(camera()).invokePreviewCallback(nv21);
		// The callback may queue work on the GL thread, so the wait makes the frame visible to the
		// next draw.
		flushGL();
	}

	/** Draws frames, as the GL thread would, until the condition holds. */
	private void drawUntil(BooleanSupplier condition) throws InterruptedException {
		final long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			flushGL();
			renderer.onDrawFrame(testGL.gl);
			// Idling the main looper runs the Runnables the listener posted, such as the name and
			// button updates that conditions check.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Starts the app with the back camera, once the first mirror shows. */
	private void startWithBackCamera() {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		start();
		// "Straight" is the first mirror, and its name only appears after the scene has reported
		// it.
		TestApp.waitFor(() -> camera() != null && shadowOf(camera()).isPreviewing() && mirrorName().equals("Straight"));
	}

	/** Swipes to the next mirror and draws until its name shows. */
	private void swipeTo(String name) throws InterruptedException {
		touch(MotionEvent.ACTION_DOWN, 400);
		// Dragging from 400 to 300 is a 100-pixel move to the left, which advances to the next
		// mirror.
		touch(MotionEvent.ACTION_MOVE, 300);
		touch(MotionEvent.ACTION_UP, 300);
		drawUntil(() -> mirrorName().equals(name));
	}

	private void tap() throws InterruptedException {
		// 240 is the horizontal centre of the 480-wide surface set in start().
		touch(MotionEvent.ACTION_DOWN, 240);
		touch(MotionEvent.ACTION_UP, 240);
		flushGL();
	}

	private void zoomIn() throws InterruptedException {
		// A flat grey of 40 gives the later photo a known colour.
		deliverFrame((x, y) -> 40);
		tap();
		// The button is shown by a posted Runnable after the state changes, so both conditions are
		// awaited.
		drawUntil(() -> Consts.screenState == Consts.ScreenEnum.FULLSCREEN
				&& main.findViewById(R.id.main_photo).getVisibility() == View.VISIBLE);
	}

	@Test
	public void startsWithTheBackCameraAndTheFirstMirror() {
		startWithBackCamera();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		final Camera.Size size = camera().getParameters().getPreviewSize();
		assertEquals(640, size.width);
		assertEquals(480, size.height);
	}

	@Test
	public void cameraFrameGoesThroughTheCurrentMirror() throws Exception {
		startWithBackCamera();
		deliverFrame((x, y) -> (x ^ y) & 0xff);
		renderer.onDrawFrame(testGL.gl);
		// In preview mode the upload is the low-resolution 240x160 texture.
		assertEquals(240, testGL.uploadWidth);
		assertEquals(160, testGL.uploadHeight);
		final byte[] pack = PackManager.getInstance(main).getPackData(0);
		final ByteBuffer map = ByteBuffer.wrap(pack).order(ByteOrder.LITTLE_ENDIAN);
		for (int r = 0; r < 160; r += 13) {
			for (int c = 0; c < 240; c += 7) {
				// For the low-res output pixel (r, c) the test reads the little-endian int the
				// pack stores for full-res pixel (2r, 2c) in a 480-wide map, and treats it as an
				// index into the 640-wide camera image. Example: r 13 and c 7 read map entry
				// 2*13*480 + 14 = 12494, at byte 49976.
				final int source = map.getInt(4 * (2 * r * 480 + 2 * c));
				// The source index is split back into x and y, and the same (x ^ y) & 0xff pattern
				// gives the grey that pixel should carry.
				final int grey = ((source % 640) ^ (source / 640)) & 0xff;
				final int pixel = 4 * (r * 240 + c);
				assertEquals(grey, testGL.upload.get(pixel) & 0xff);
				// Alpha must be fully opaque.
				assertEquals(255, testGL.upload.get(pixel + 3) & 0xff);
			}
		}
	}

	@Test
	public void swipeShowsTheNextMirror() throws Exception {
		startWithBackCamera();
		// swipeTo does the asserting: the test fails by timeout unless "Wide" shows.
		swipeTo("Wide");
	}

	@Test
	public void tapZoomsInAndShowsThePhotoAndRecordButtons() throws Exception {
		startWithBackCamera();
		zoomIn();
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_record).getVisibility());
	}

	@Test
	public void photoInFullscreenIsSavedWatermarkedAndShownInThePreviewBar() throws Exception {
		startWithBackCamera();
		// A click before zooming in must save nothing.
		main.findViewById(R.id.main_photo).performClick();
		assertEquals(0, MediaFiles.count());
		zoomIn();
		renderer.onDrawFrame(testGL.gl);
		// In fullscreen the upload switches to the 480-wide high-resolution texture.
		assertEquals(480, testGL.uploadWidth);
		MediaFiles.invalidate();
		main.findViewById(R.id.main_photo).performClick();
		assertEquals(1, MediaFiles.count());

		final File photo = MediaFiles.getFile(0);
		assertEquals(ImageUtils.getMirrorsDirectory(), photo.getParentFile());
		assertTrue(photo.getName().matches("mirrors_\\d{8}_\\d{6}\\.png"));
		final Bitmap picture = BitmapFactory.decodeFile(photo.getPath());
		// The saved picture is 320x480, with width and height swapped from the 480x320 frame
		// buffer.
		assertEquals(320, picture.getWidth());
		assertEquals(480, picture.getHeight());
		// the frame is grey 40; the watermark lightens its corner
		assertEquals(40, Color.red(picture.getPixel(160, 240)));
		// (300, 10) lies near the top-right corner, where the watermark must have lightened the
		// grey.
		assertTrue(Color.red(picture.getPixel(300, 10)) > 100);
		final Bitmap thumbnail = BitmapFactory.decodeFile(
				new File(ImageUtils.getThumbnailsDirectory(), photo.getName()).getPath());
		// The thumbnail has the photo's file name but sits in the thumbnails directory.
		assertEquals(101, thumbnail.getWidth());
		assertEquals(101, thumbnail.getHeight());

		final PreviewBar bar = (PreviewBar) main.findViewById(R.id.main_previewBar);
		TestApp.waitFor(() -> bar.getChildCount() == 1);
		assertTrue(((ImageView) bar.getChildAt(0)).getDrawable() != null);
	}

	@Test
	public void tapOnAPreviewBarItemOpensTheGalleryThere() throws Exception {
		final File dir = ImageUtils.getMirrorsDirectory();
		// Both PNGs exist before the activity starts, so the bar shows two items.
		for (String name : new String[] { "mirrors_20260101_120000.png", "mirrors_20260102_120000.png" }) {
			final Bitmap bitmap = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
			try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		startWithBackCamera();
		final PreviewBar bar = (PreviewBar) main.findViewById(R.id.main_previewBar);
		TestApp.waitFor(() -> bar.getChildCount() == 2);
		final int[] location = new int[2];
		bar.getChildAt(1).getLocationOnScreen(location);
		final long now = SystemClock.uptimeMillis();
		// The centre of the second item, in screen coordinates, since the events go to the bar
		// itself.
		final float x = location[0] + bar.getChildAt(1).getWidth() / 2f, y = location[1] + bar.getChildAt(1).getHeight() / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));

		final Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("galleryIntent", -1));
	}

	@Test
	public void frameQueuedWhileTheCameraStopsIsHandedBackToItsCamera() throws Exception {
		startWithBackCamera();
		final Camera stopped = camera();
		final CameraPreview preview = (CameraPreview) main.findViewById(R.id.main_cameraPreview);
		final Camera.PreviewCallback callback = ReflectionHelpers.getField(preview, "previewCallback");
		// The preview callback is kept so that a frame can still be delivered after the camera is
		// gone.
		preview.stopCameraAsync();
		TestApp.waitFor(() -> camera() == null);
		// There is no assertion: the test passes if a late frame carrying the stopped camera
		// throws nothing.
		callback.onPreviewFrame(CameraPreview.previewBuffer, stopped);
	}

	@Test
	public void switchOpensTheOtherCamera() throws Exception {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		start();
		TestApp.waitFor(() -> camera() != null && shadowOf(camera()).isPreviewing());
		// With both a back and a front camera, the first camera opened is id 1, the front one.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		main.findViewById(R.id.main_switch).performClick();
		TestApp.waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 0 && camera() != null && shadowOf(camera()).isPreviewing());
		assertEquals(0, CameraPreview.cameraId);
	}

	@Test
	public void cameraWithout640x480ShowsTheMinimumResolutionMessage() {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		// The camera is opened here only to shrink its supported preview sizes to 320x240, then
		// released so the activity can open it itself.
		final Camera small = Camera.open(0);
		final Camera.Parameters parameters = small.getParameters();
		shadowOf(parameters).initSupportedPreviewSizes();
		shadowOf(parameters).addSupportedPreviewSize(320, 240);
		small.release();
		start();
		TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(main.getString(R.string.minimum_resolution_support),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void lockedMirrorsOpenTheUnlockAndPurchaseScreens() throws Exception {
		startWithBackCamera();
		swipeTo("Wide");
		swipeTo("Tall");
		// Tapping the locked "Tall" mirror opens the unlock screen instead of zooming in.
		tap();
		assertEquals(FbUnlockActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		swipeTo("Thin");
		tap();
		assertEquals(PurchaseActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Neither tap on a locked mirror left the preview state.
		assertEquals(Consts.ScreenEnum.PREVIEW, Consts.screenState);
	}

	private static String run(String... command) throws Exception {
		// stderr is merged into the output, and a nonzero exit fails the test with that output as
		// the message.
		final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		final String output = new String(process.getInputStream().readAllBytes());
		assertEquals(output, 0, process.waitFor());
		return output;
	}

	private void recordFrames() throws Exception {
		main.findViewById(R.id.main_record).performClick();
		flushGL();
		// The button only reads "Stop" once the recording-started callback has posted its update.
		TestApp.waitFor(() -> ((TextView) main.findViewById(R.id.main_record)).getText().toString().equals(main.getString(R.string.stop)));
		final long end = System.currentTimeMillis() + 1500;
		// Frames are drawn for 1.5 s so the recorder has frames to write.
		drawUntil(() -> System.currentTimeMillis() > end);
	}

	@Test
	public void recordingGivesAnMp4WithTheMirrorsPitch() throws Exception {
		startWithBackCamera();
		swipeTo("Wide");
		zoomIn();
		recordFrames();
		// Robolectric's microphone writes nothing: a 1000 Hz tone stands for what it heard
		final File dir = ImageUtils.getMirrorsDirectory();
		// A two-second 1000 Hz tone is written as the audio file the recording picks up.
		run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=1000:duration=2", "-f", "wav", "-y", new File(dir, "atlas_audio.3gp").getPath());
		main.findViewById(R.id.main_record).performClick();
		TestApp.waitFor(() -> MediaFiles.count() == 1);

		final File video = MediaFiles.getFile(0);
		assertTrue(video.getName().matches("mirrors_\\d{8}_\\d{6}\\.mp4"));
		final String streams = run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,width,height", "-of", "csv=p=0", video.getPath());
		assertTrue(streams, streams.contains("video,320,480"));
		assertTrue(streams, streams.contains("audio"));
		assertTrue(new File(ImageUtils.getThumbnailsDirectory(), video.getName() + ".png").length() > 0);

		// the tone comes out at the Wide mirror's pitch, 0.75
		final File pcm = new File(dir, "check.raw");
		// Decoded to mono 16-bit samples at 44100 Hz so the waveform can be counted directly.
		run("ffmpeg", "-v", "error", "-i", video.getPath(), "-f", "s16le", "-ac", "1", "-ar", "44100", "-y", pcm.getPath());
		final ShortBuffer samples = ByteBuffer.wrap(Files.readAllBytes(pcm.toPath()))
				.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
		int crossings = 0;
		// The window runs from 11025 to 55125, one second that skips the first quarter second.
		final int from = 44100 / 4, to = 44100 * 5 / 4;
		for (int i = from + 1; i < to; i++)
			if ((samples.get(i - 1) < 0) != (samples.get(i) < 0))
				crossings++;
		// Each cycle crosses zero twice, so a 1000 Hz tone at pitch 0.75 gives 750 cycles, with a
		// tolerance of 15.
		assertEquals(750, crossings / 2, 15);
	}

	@Test
	public void failedFrameWriteEndsTheRecordingWithoutAVideo() throws Exception {
		startWithBackCamera();
		zoomIn();
		recordFrames();
		// the frame writer fails, as when the storage is full
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getClass().getName().endsWith("FrameWriter"))
				thread.interrupt();
		// The failure must end capturing on its own, without a click on the record button.
		drawUntil(() -> !MirrorRenderer.capturing);
		TestApp.waitFor(() -> main.getString(R.string.video_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(main.getString(R.string.record), ((TextView) main.findViewById(R.id.main_record)).getText().toString());
		assertEquals(0, MediaFiles.count());
	}

	@Test
	public void ffmpegThatCannotBeInstalledEndsTheRecordingWithoutAVideo() throws Exception {
		FFmpeg.clearInstance();
		// A directory created where the ffmpeg binary belongs blocks writing the file, after the
		// cached FFmpeg instance was cleared.
		assertTrue(new File(RuntimeEnvironment.getApplication().getDir("bin", 0), "ffmpeg").mkdir());
		startWithBackCamera();
		zoomIn();
		recordFrames();
		main.findViewById(R.id.main_record).performClick();
		TestApp.waitFor(() -> main.getString(R.string.video_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, MediaFiles.count());
	}
}
