/*
 * Hosts the GL surface, forwards camera frames, touches and UI commands to MirrorRenderer, and
 * renders only on request except in fullscreen. start must be called before any other method,
 * because it creates the renderer and gesture detector. Each command except touch handling is
 * posted with queueEvent so it runs on the GL thread. Touches are passed to the renderer on the UI
 * thread after gesture detection, and ignored entirely while capturing.
 */
package si.dormetro.mirrors.gl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import si.dormetro.mirrors.Consts;
import si.dormetro.mirrors.R;
import si.dormetro.mirrors.camera.CameraPreview;
import si.dormetro.mirrors.objects.MirrorListener;

public final class MyGLSurfaceView extends GLSurfaceView implements CameraPreview.PreviewListener {

	private static final String logTag = MyGLSurfaceView.class.getSimpleName();
	private MirrorRenderer renderer;
	final int barHeight = (int) getResources().getDimension(R.dimen.cameraBarHeight);
	private GestureDetector gestureDetector;
	private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
			// Returning true is how onTouchEvent learns that this event completed a fling.
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			handleTap();
			// Queues a GL-thread onTap for each single tap, alongside the raw touch handling.
			return false;
		}
	};
	public MyGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (renderer != null) {
			renderer.stopCapture();
		}
	}

	public void start(final MirrorListener listener) {
		renderer = new MirrorRenderer(this);
		gestureDetector = new GestureDetector(getContext(), gestureListener);
		setRenderer(renderer);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		queueEvent(new Runnable() {
			public void run() {
				renderer.setListener(listener);
			}
		});
	}

	@Override
	public boolean onTouchEvent(final MotionEvent e) {
		if (MirrorRenderer.capturing)
			return false;

		final int action = e.getAction();
		if (action == MotionEvent.ACTION_DOWN ||
				action == MotionEvent.ACTION_MOVE ||
				action == MotionEvent.ACTION_UP) {
			// gestures are only detected above the camera bar
			boolean fling = false;
			// Events at or below the camera bar skip gesture detection, so taps and flings there
			// do not count, though the raw touch is still handled.
			if (e.getY() <= Consts.cameraHeight - barHeight) fling = gestureDetector.onTouchEvent(e);
			try {
				renderer.handleTouch(e, fling);
				// Pauses the UI thread 20 ms per event after handing it to the renderer; any
				// exception from handling or sleeping is ignored.
				Thread.sleep(20);
			} catch (Exception ignore) {
			}
			return true;
		}

		return false;
	}

	public void handleTap() {
		queueEvent(new Runnable() {
			public void run() {
				renderer.onTap();
			}
		});
	}

	/**
	 * One shared runnable reads pendingFrame when it runs, so frames that arrive quickly may be
	 * replaced by a newer one before the GL thread uses them.
	 */
	private final Runnable frameUploader = new Runnable() {
		public void run() {
			renderer.setFrame(pendingFrame);
		}
	};
	private byte[] pendingFrame;
	@Override
	public void onFrame(byte[] data) {
		pendingFrame = data;
		queueEvent(frameUploader);
	}

	@Override
	public void onStart() {
		// updateTexCoords only refreshes the scene's texture coordinates, on the GL thread.
		queueEvent(new Runnable() {
			public void run() {
				renderer.updateTexCoords();
			}
		});
	}
	
	
	public void toggleCapture() {
		queueEvent(new Runnable() {
			public void run() {
				renderer.toggleCapture(null);
			}
		});
	}
	
	public void setFullscreen(final boolean fullscreen) {
		// Fullscreen redraws every frame; otherwise frames, touches and animation steps request
		// renders.
		if (fullscreen)
			setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		else
			setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		
		queueEvent(new Runnable() {
			public void run() {
				renderer.setFullscreen(fullscreen);
			}
		});
	}
}
