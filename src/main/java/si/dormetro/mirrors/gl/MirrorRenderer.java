/*
 * Drives the OpenGL ES 1.x frame loop for the mirror carousel and passes scene work to
 * MirrorScene. onSurfaceCreated sets GL state and allocates the background, picture and frame
 * textures. onSurfaceChanged then builds the projection and caches the viewport and matrices.
 * handleTouch uses those cached values to turn screen x into world x before handing touches to the
 * scene. Camera frames, taps, capture toggles and fullscreen changes arrive from MyGLSurfaceView
 * as queued GL-thread events. The static capturing flag is shared with the view's touch handling
 * and with the scene's animation step.
 */
package si.dormetro.mirrors.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.view.MotionEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import si.dormetro.mirrors.Consts;
import si.dormetro.mirrors.R;
import si.dormetro.mirrors.gl.packs.PackManager;
import si.dormetro.mirrors.objects.MirrorInfo;
import si.dormetro.mirrors.objects.MirrorListener;
import si.dormetro.mirrors.utils.ImageUtils;

/**
 * OpenGL renderer. Delegates the scene to MirrorScene.
 */
public class MirrorRenderer implements GLSurfaceView.Renderer {
	private static final String logTag = MirrorRenderer.class.getSimpleName();

	/**
	 * Volatile because the UI thread reads it in MyGLSurfaceView.onTouchEvent while the GL thread
	 * changes it.
	 */
	public volatile static boolean capturing;
	private MyGLSurfaceView view;
	private MirrorListener listener;

	private MirrorScene scene;
	PackManager packManager;
	Context context;

	public MirrorRenderer(MyGLSurfaceView v) {
		view = v;
		context = v.getContext();
		packManager = PackManager.getInstance(context.getApplicationContext());
		scene = new MirrorScene(this);
	}
	
	void stopCapture() {
		if (capturing) {
			// Discards the recording rather than stopping and saving it, and no listener callback
			// fires.
			scene.discardRecording();
			capturing = false;
		}
	}

	private long lastFrameTime;
	/**
	 * Seconds since the previous frame, e.g. frames 33 ms apart give 0.033. The first value is
	 * measured from the time set in onSurfaceCreated.
	 */
	static float frameTime;

	public void onDrawFrame(GL10 gl) {
		frameTime = (System.currentTimeMillis() - lastFrameTime)/1000f;
		lastFrameTime = System.currentTimeMillis();

		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glLoadIdentity();
		scene.drawFrame(gl);
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Keeps the frustum's top and bottom apart. With height 0, top would be 0 and glFrustumf
		// rejects equal bottom and top.
		if (height == 0) {
			height = 1;
		}
		Consts.cameraWidth = width;
		Consts.cameraHeight = height;
		int barHeight = (int)context.getResources().getDimension(R.dimen.cameraBarHeight);
		// The viewport is shifted up by half the camera bar height but keeps the full surface
		// height.
		gl.glViewport(0, barHeight/2, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();

		float znear = 1.0f;
		// The frustum is 1 unit wide at the near plane. For 1080x1920, right = 0.5 and top =
		// 1920/2160 ≈ 0.889, keeping the aspect ratio.
		float top = znear*height/(2*width);
		float right = znear*width/(2*width);
		gl.glFrustumf(-right, right, -top, top, znear, 1000);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		// Captured after the modelview is reset to identity, so handleTouch unprojects against the
		// bare projection.
		readMatrices(gl, width);
	}

	private float[] worldCoords = new float[4];


	private volatile int[] viewport = new int[16];
	private volatile float[] modelViewMatrix = new float[16];
	private volatile float[] projectionMatrix = new float[16];

	final int[] backgroundTextureId = new int[1];
	final int[] pictureTextureIds = new int[3];
	long createdTime = System.currentTimeMillis();

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glEnable(GL10.GL_TEXTURE_2D);			//Enable Texture Mapping
		gl.glShadeModel(GL10.GL_SMOOTH); 			//Enable Smooth Shading
		gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f); 	//Black Background
		gl.glClearDepthf(1.0f); 					//Depth Buffer Setup
		gl.glEnable(GL10.GL_DEPTH_TEST); 			//Enables Depth Testing
		gl.glDepthFunc(GL10.GL_LEQUAL); 			//The Type Of Depth Testing To Do
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST); 	//Really Nice Perspective Calculations

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);						// Enable vertex buffers
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		// init texture ids that will be rendered
		gl.glGenTextures(backgroundTextureId.length, backgroundTextureId, 0);
		gl.glEnable(GL10.GL_BLEND);
		// Premultiplied-alpha blending: the source colour is added in full and the destination is
		// scaled by one minus source alpha.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		// Each texture gets empty storage here, and its pixels are uploaded later with sub-image
		// calls.
		setupTexture(gl, backgroundTextureId[0], 512);

		gl.glGenTextures(pictureTextureIds.length, pictureTextureIds, 0);
		setupTexture(gl, pictureTextureIds[0], 256);
		setupTexture(gl, pictureTextureIds[1], 256);
		setupTexture(gl, pictureTextureIds[2], 256);

		loadFrameTextures(gl);

		lastFrameTime = System.currentTimeMillis();
		gl.glGetError(); 	// clear any errors

	}

	private Bitmap loadBitmap(String dir, String filename) throws IOException {
		InputStream frameBorder = context.getAssets().open(dir + File.separator + filename);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bitmap = BitmapFactory.decodeStream(frameBorder, null, opts);
		frameBorder.close();

		return bitmap;
	}

	int[] imageTextureIds;
	private void loadFrameTextures(GL10 gl) {
		try {
			// One texture is generated per file under assets/frames, in the order the asset list
			// returns them.
			String[] assetList = context.getAssets().list("frames");
			imageTextureIds = new int[assetList.length];
			gl.glGenTextures(imageTextureIds.length, imageTextureIds, 0);
			for (int i = 0; i < imageTextureIds.length; i++) {
				String filename = assetList[i];
				Bitmap bitmap = loadBitmap("frames", filename);
				setupTexture(gl, imageTextureIds[i], 512);
				GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, bitmap);
				bitmap.recycle();
				// Records the texture index of the frames whose names contain these words, so
				// PackManager can recognise those special packs.
				if (filename.contains("facebook"))
					packManager.facebookPackId = i;
				else if (filename.contains("buypack"))
					packManager.tapItPackId = i;
			}	
		} catch (IOException e) {
		}
	}

	private void setupTexture(GL10 gl, int textureId, int res) {
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		// Allocates res x res RGBA storage with no data; later texSubImage2D calls must fit inside
		// it (512 for frames and background, 256 for pictures).
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, res, res, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
	}


	public void handleTouch(MotionEvent e, boolean fling) {
		float x = e.getX();
		float y = e.getY();

		// Unprojects at the depth of the current screen state, using the matrices cached in
		// onSurfaceChanged.
		GLU.gluUnProject(
				x,
				y,
				Consts.screenState.zPosition,
				modelViewMatrix,
				0,
				projectionMatrix,
				0,
				viewport,
				0,
				worldCoords,
				0);
		// Scales the world x into mirror-position units: 1 in fullscreen, 2.5 otherwise, so a drag
		// covering 0.4 world units moves the carousel by 1 mirror in preview.
		float mod = Consts.screenState == Consts.ScreenEnum.FULLSCREEN ? 1f : 2.5f;
		float glX = worldCoords[0] * mod;
		scene.handleTouch(e, glX, fling);

		requestRender();
	}
	
	public void onTap() {
		if (Consts.showAds) {
			// In preview with ads on, tapping the facebook or pack-1 mirror triggers the listener
			// action and returns before any screen-state change.
			if (Consts.screenState == Consts.ScreenEnum.PREVIEW) {
				MirrorInfo pack = packManager.getPack(MirrorScene.mirrorIndex);
				if (pack.isFacebook()) {
					listener.onFacebook();
					return;
				} else if (pack.getPackId() == 1) {
					listener.onPurchase();
					return;
				}
			}
		}
		// Only the resting states switch; a tap during a transition keeps the state but still
		// resets the targets below.
		if (Consts.screenState == Consts.ScreenEnum.PREVIEW) {
			Consts.screenState = Consts.ScreenEnum.TRANSITION_TO_FULLSCREEN;
		} else if (Consts.screenState == Consts.ScreenEnum.FULLSCREEN) {
			Consts.screenState = Consts.ScreenEnum.TRANSITION_TO_PREVIEW;
		}
		// The scene's animate step moves toward these targets and turns the transition state into
		// its resting state once z arrives.
		scene.targetPos.posZ = Consts.screenState.zPosition;
		scene.targetPos.posY = Consts.screenState.offsetY;
		if (listener != null)
			listener.onScreenStateChanged();
	}
	
	private void readMatrices(GL10 gl, int width) {
		((GL11) gl).glGetIntegerv(GL11.GL_VIEWPORT, viewport, 0);
		((GL11) gl).glGetFloatv(GL11.GL_MODELVIEW_MATRIX, modelViewMatrix, 0);
		((GL11) gl).glGetFloatv(GL11.GL_PROJECTION_MATRIX, projectionMatrix, 0);
	}

	/**
	 * Requests a redraw of the surface view
	 */
	protected void requestRender() {
		view.requestRender();
	}

	void setFrame(byte[] frame) {
		scene.setFrameData(frame);
		requestRender();
	}

	void updateTexCoords() {
		scene.updateTexCoords();
	}

	void setListener(MirrorListener listener) {
		this.listener = listener;
		scene.setListener(listener);
	}

	/**
	 * Flips the shared flag first. Stopping always ends with onFileReady, and the file is null
	 * when an exception was passed because stopRecording is then skipped.
	 */
	public void toggleCapture(Exception e) {
		capturing = !capturing;
		if (capturing) {
			ImageUtils.initTabJNI();
			listener.onRecordingStarted();
			scene.startRecording();
		} else {
			File output = null;
			if (e == null) {
				listener.onRecordingStopped();
				output = scene.stopRecording();
			}
			listener.onFileReady(output);
		}
	}

	public void setFullscreen(final boolean fullscreen) {
		scene.setFullscreen(fullscreen);
	}
}
