/*
 * Runs the camera screen: onCreate reads the stored purchase flag into Consts.showAds, finds the
 * views and wires the GL view, camera preview and preview bar together. The mirror scene reports
 * back through the MirrorListener methods, and each one that touches a view posts its work with
 * runOnUiThread because the caller may be off the UI thread. A photo is saved from the scene's
 * last transformed frame. A video is started and stopped on the GL view and arrives later through
 * onFileReady. Both kinds of capture go through addCapture, which registers the file with
 * MediaFiles and rebuilds the bar. onResume resumes the GL view before starting the camera, and
 * onPause stops the camera before pausing the GL view.
 */
package si.dormetro.mirrors;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.Buffer;

import si.dormetro.mirrors.ad.FbUnlockActivity;
import si.dormetro.mirrors.ad.iab.PurchaseActivity;
import si.dormetro.mirrors.camera.CameraPreview;
import si.dormetro.mirrors.gallery.GalleryActivity;
import si.dormetro.mirrors.gallery.PreviewBar;
import si.dormetro.mirrors.gl.MirrorScene;
import si.dormetro.mirrors.gl.MyGLSurfaceView;
import si.dormetro.mirrors.objects.MediaFiles;
import si.dormetro.mirrors.objects.MirrorListener;
import si.dormetro.mirrors.utils.ImageUtils;
import si.dormetro.mirrors.utils.ToastHelper;
import si.dormetro.mirrors.web.FacebookActivity;
import si.dormetro.mirrors.web.InfoActivity;
import si.dormetro.mirrors.web.YouTubeActivity;

/**
 * The camera screen: the mirrors drawn over the camera, the preview bar of captures and the
 * camera bar. The mirror scene calls it back on the GL thread.
 */
public final class MainActivity extends Activity implements MirrorListener {
	private static final String TAG = MainActivity.class.getSimpleName();

	private CameraPreview cameraPreview;
	private MyGLSurfaceView glView;
	private PreviewBar previewBar;
	private TextView nameView;
	private View progressView, photoButton;
	private Button recordButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// A missing key reads as false, so ads stay on until "purchased" has been stored in the
		// preferences file named after PurchaseActivity.
		Consts.showAds = !getSharedPreferences(PurchaseActivity.class.getSimpleName(), MODE_PRIVATE).getBoolean("purchased", false);
		ToastHelper.keepScreenOn(this);

		cameraPreview = (CameraPreview) findViewById(R.id.main_cameraPreview);
		glView = (MyGLSurfaceView) findViewById(R.id.main_glView);
		previewBar = (PreviewBar) findViewById(R.id.main_previewBar);
		nameView = (TextView) findViewById(R.id.main_name);
		progressView = findViewById(R.id.main_progress);
		photoButton = findViewById(R.id.main_photo);
		recordButton = (Button) findViewById(R.id.main_record);

		glView.start(this);
		// setControls receives glView, so the view lookups above must come first.
		cameraPreview.setControls(glView, progressView, findViewById(R.id.main_switch));
		previewBar.setup(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MainActivity.this, GalleryActivity.class);
				// The position is zero-based, so tapping the second item in the bar passes 1.
				intent.putExtra("galleryIntent", position);
				startActivity(intent);
			}
		});
		FacebookActivity.publishInstallAsync(this);
		YouTubeActivity.checkIfYoutubeFileWasRenamedBack(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		glView.onResume();
		cameraPreview.startCamera();
		// captures deleted in the gallery leave the bar
		previewBar.reset();
	}

	@Override
	protected void onPause() {
		super.onPause();
		cameraPreview.stopCameraAsync();
		glView.onPause();
	}

	public void onPhoto(View v) {
		// null until a frame has been drawn
		final Buffer frame = MirrorScene.lastFrame();
		if (frame == null)
			return;
		// A failed save is only logged, with no toast, and neither MediaFiles nor the bar changes.
		try {
			addCapture(ImageUtils.savePhoto(frame, this));
		} catch (Exception e) {
			Log.e(TAG, "onPhoto", e);
		}
	}

	public void onRecord(View v) {
		glView.toggleCapture();
	}

	public void onSwitch(View v) {
		cameraPreview.switchCamera();
	}

	public void onInfo(View v) {
		startActivity(new Intent(this, InfoActivity.class));
	}

	/**
	 * Shared by photos and finished videos, so a new capture appears in the bar straight away and
	 * not only on the next onResume.
	 */
	private void addCapture(File file) {
		MediaFiles.addFile(file);
		previewBar.reset();
	}

	@Override
	public void onMirrorChanged(final String name) {
		// The name is captured as final so the posted Runnable can set it later on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				nameView.setText(name);
			}
		});
	}

	@Override
	public void onScreenStateChanged() {
		runOnUiThread(new Runnable() {
			public void run() {
				// The two TRANSITION_ states match neither branch, so the buttons and the GL
				// view's fullscreen flag change only once the scene has settled in FULLSCREEN or
				// PREVIEW.
				if (Consts.screenState == Consts.ScreenEnum.FULLSCREEN) {
					ToastHelper.setVisibility(View.VISIBLE, photoButton, recordButton);
					glView.setFullscreen(true);
				} else if (Consts.screenState == Consts.ScreenEnum.PREVIEW) {
					ToastHelper.setVisibility(View.GONE, photoButton, recordButton);
					glView.setFullscreen(false);
				}
			}
		});
	}

	@Override
	public void onRecordingStarted() {
		runOnUiThread(new Runnable() {
			public void run() {
				recordButton.setText(R.string.stop);
			}
		});
	}

	@Override
	public void onRecordingStopped() {
		runOnUiThread(new Runnable() {
			public void run() {
				recordButton.setText(R.string.record);
				// The progress view stays up while the file is being produced, and onFileReady
				// hides it again.
				progressView.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onFileReady(final File file) {
		runOnUiThread(new Runnable() {
			public void run() {
				recordButton.setText(R.string.record);
				progressView.setVisibility(View.GONE);
				// A null file means the video could not be made: the toast reports it and nothing
				// is added to the bar.
				if (file != null)
					addCapture(file);
				else
					ToastHelper.showToast(MainActivity.this, getString(R.string.video_failed));
			}
		});
	}

	@Override
	public void onFacebook() {
		startActivity(new Intent(this, FbUnlockActivity.class));
	}

	@Override
	public void onPurchase() {
		startActivity(new Intent(this, PurchaseActivity.class));
	}
}
