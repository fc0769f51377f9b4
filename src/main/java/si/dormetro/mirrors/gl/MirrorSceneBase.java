/*
 * Keeps the carousel state of mirrors: a target position set by touch, a current position eased
 * toward it each frame, and the index of the mirror nearest the current x. drawFrame runs animate
 * unless recording, then asks the subclass to draw the centre mirror and the neighbours needed.
 * placeMirror turns slot offsets into 3D positions. Camera frames are converted into the shared
 * frameBuffer, and the dirty flag tells drawFrame whether to pass it on. Screen state and ad
 * settings live in Consts and are shared with the renderer.
 */
package si.dormetro.mirrors.gl;

import android.view.MotionEvent;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

import si.dormetro.mirrors.Consts;
import si.dormetro.mirrors.camera.CameraPreview;
import si.dormetro.mirrors.gl.packs.PackManager;
import si.dormetro.mirrors.objects.Coord;
import si.dormetro.mirrors.objects.MirrorInfo;
import si.dormetro.mirrors.objects.MirrorListener;
import si.dormetro.mirrors.utils.ImageUtils;

/**
 * Mirror scene: tracks mirror positions, animation and touch input.
 * Subclasses draw the mirrors.
 */
public abstract class MirrorSceneBase {
	private static final String tag = MirrorSceneBase.class.getSimpleName();

	MirrorRenderer renderer;
	private long lastUpdateTime = System.currentTimeMillis();



	/**
	 * Latest camera frame converted to RGB
	 */
	static final Buffer frameBuffer = ByteBuffer.allocateDirect(640*480*4);
	/**
	 * Set by a new camera frame, a mirror step or fullscreen mode; drawFrame then passes
	 * frameBuffer to drawMirror instead of null, and clears the flag.
	 */
	private boolean dirty;

	private MirrorListener listener;

	/**
	 * Current mirror index
	 */
	static int mirrorIndex;
	final Coord targetPos = new Coord();
	private final Coord currentPos = new Coord();
	/**
	 * Touch positions
	 */
	float touchStartPos;
	volatile private float touchStartGl;
	private boolean atBoundary;

	final int leftSlot = 0;
	final int centerSlot = 1;
	final int rightSlot = 2;

	PackManager packManager;

	public MirrorSceneBase(MirrorRenderer r) {
		this.renderer = r;
		packManager = renderer.packManager;
		mirrorIndex = 0;
		targetPos.posZ = Consts.screenState.zPosition;
		targetPos.posY = Consts.screenState.offsetY;
		
	}

	void setListener(MirrorListener l) {
		this.listener = l;
		// Reports the current pack and screen state as soon as a listener exists, since animate
		// and stepMirror call it without a null check.
		notifyMirrorChanged(Math.abs(mirrorIndex));
		l.onScreenStateChanged();
	}

	/**
	 * Moves pos towards targetPos by the given velocity, without overshooting
	 */
	private float approach(float pos, final float targetPos, final float dT, float velocity) {
		if (pos > targetPos) {
			// Velocity is units per second and dT is milliseconds: at velocity 2 and 16 ms the
			// step is 0.032. Each step requests another render, so render-when-dirty mode keeps
			// animating until the target is reached.
			pos -= dT/1000f * velocity;
			if (pos < targetPos)  pos = targetPos;
			renderer.requestRender();
		}
		else if (pos < targetPos) {
			pos += dT/1000f * velocity;
			if (pos > targetPos) pos = targetPos;
			renderer.requestRender();
		}
		return pos;
	}

	/**
	 * Updates internal state, moves the mirrors and switches the current mirror
	 */
	private void animate() {
		long curTime = System.currentTimeMillis();
		long deltaT = curTime - lastUpdateTime;
		lastUpdateTime = System.currentTimeMillis();

		// incrementally update currentPos to targetPos
		float horizontalDelta = Math.abs(currentPos.posX - targetPos.posX);
		// Far moves (more than half a mirror) use speed 7, so long swipes settle quickly while the
		// final approach slows to 2.
		float gain = (horizontalDelta>0.5) ? 7f :2f;
		currentPos.posX = approach(currentPos.posX, targetPos.posX, deltaT, gain);
		currentPos.posY = approach(currentPos.posY, targetPos.posY, deltaT, 1f);
		currentPos.posZ = approach(currentPos.posZ, targetPos.posZ, deltaT, 2f);

		// Transitions finish when z arrives, regardless of x and y.
		if (currentPos.posZ == targetPos.posZ) {
			if (Consts.screenState == Consts.ScreenEnum.TRANSITION_TO_FULLSCREEN) {
				Consts.screenState = Consts.ScreenEnum.FULLSCREEN;
				listener.onScreenStateChanged();
			}
			else if (Consts.screenState == Consts.ScreenEnum.TRANSITION_TO_PREVIEW) {
				Consts.screenState = Consts.ScreenEnum.PREVIEW;
				listener.onScreenStateChanged();
			}
		}

		// increment mirror id
		float mirrorPosRound = Math.round(currentPos.posX);
		if (mirrorPosRound < mirrorIndex) {
			// rotating left
			dirty = true;
			stepMirror(false);
		}
		else if (mirrorPosRound > mirrorIndex) {
			dirty = true;
			stepMirror(true);
		} else {
			if (Consts.screenState == Consts.ScreenEnum.FULLSCREEN) {
				dirty = true;
			}
		}
	}

	private void stepMirror(boolean dir) {
		mirrorIndex += (dir ? 1 : -1);
		if (listener != null) {
			int mirrorId = Math.abs(mirrorIndex);
			notifyMirrorChanged(mirrorId);
			// With ads on in fullscreen, arriving at a special pack calls onTap, which in
			// fullscreen starts the transition back to preview.
			if (Consts.showAds && Consts.screenState == Consts.ScreenEnum.FULLSCREEN)
				handleMirrorStatus(mirrorId);
		}
	}

	private void handleMirrorStatus(int mirrorId) {
		MirrorInfo pack = packManager.getPack(mirrorIndex);
		if (pack.isFacebook() || pack.isTapIt() || pack.getPackId() == 1)
			renderer.onTap();
	}

	protected void notifyMirrorChanged(int mirrorId) {
		listener.onMirrorChanged(packManager.getPackName(mirrorId));
	}

	/**
	 * Image source
	 */
	void setFrameData(byte[] data) {
		// The frame size is fixed at 640x480; the camera id is passed to the native conversion.
		ImageUtils.yuvToRgbJNI(data, 640, 480, 640*480, frameBuffer, CameraPreview.cameraId);
		dirty = true;
	}

	protected void drawFrame(GL10 gl) {
		if (!MirrorRenderer.capturing)
			animate();
		int mirrorId = Math.abs(mirrorIndex);

		// Skips drawing until PackManager reports enough packs for the current id.
		if (mirrorId < 0 || mirrorId >= packManager.packCount)
			return;

		Buffer nextFrame = null;
		if (dirty) {
			nextFrame = frameBuffer;
		}

		boolean closeup = Consts.screenState == Consts.ScreenEnum.FULLSCREEN;
		boolean hires = false;
		if (closeup) {
			float ceil = (float) Math.ceil(currentPos.posX);
			// Hires only when x is a whole number, i.e. the carousel is at rest on one mirror.
			hires = ceil == currentPos.posX;

			if (!hires) {
				// Sign shows which neighbour is entering: id 2 at x -2.3 gives -0.3 and draws pack
				// 3 on the right; x -1.8 gives 0.2 and draws pack 1 on the left.
				float rightF = mirrorId + currentPos.posX;
				if (rightF < 0 && mirrorId < packManager.packCount-1) {
					drawMirror(gl, nextFrame, mirrorId+1, hires, rightSlot);
				}
				else if (rightF > 0) {
					drawMirror(gl, nextFrame, mirrorId-1, hires, leftSlot);
				}
			}
		} else {
			// Preview shows both neighbours when they exist, always at low resolution.
			if (mirrorId > 0) {
				drawMirror(gl, nextFrame, mirrorId-1, false, leftSlot);
			}
			if (packManager.packCount > mirrorId+1) {
				drawMirror(gl, nextFrame, mirrorId+1, false, rightSlot);
			}
		}

		// draw the current mirror last
		drawMirror(gl, nextFrame, mirrorId, hires, centerSlot);

		dirty = false;
	}

	protected void placeMirror(GL10 gl, float pos, Coord mirrorPosition) {
		// transform position
		pos += currentPos.posX;
		float posX;
		float posY = this.currentPos.posY;
		float posZ;
		if (Consts.screenState == Consts.ScreenEnum.FULLSCREEN) {
			posX = pos;
			posZ = this.currentPos.posZ;
		} else {
			// mirrors placed on an arc, 45 degrees apart
			posX = 1.7f * (float) Math.sin(pos * (float)(Math.PI/4));
			posZ = (float) Math.cos(pos * (float)(Math.PI/4)) * 1.5f - 1.5f + this.currentPos.posZ;
		}
		mirrorPosition.set(posX, posY, posZ);
	}

	protected abstract void drawMirror(GL10 gl, Buffer nextFrame, int mirrorId, boolean hires, int slot);

	void handleTouch(MotionEvent e, float glX, boolean fling) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// capture current glX and touchStart
			touchStartGl = glX;
			touchStartPos = currentPos.posX;
			break;
		case MotionEvent.ACTION_UP:
			// A release after pushing outward past either end acts as a tap.
			if (atBoundary) {
				atBoundary = false;
				renderer.onTap();
			}
			else if (fling) {
				// A fling commits to the next whole position in the direction of travel, e.g.
				// target -1.3 with current -1.1 floors to -2; otherwise rounding picks the nearest
				// mirror.
				if (targetPos.posX > currentPos.posX)
					targetPos.posX = (float) Math.ceil(targetPos.posX);
				else
					targetPos.posX = (float) Math.floor(targetPos.posX);
			}

			targetPos.posX = Math.round(targetPos.posX);
			break;
		case MotionEvent.ACTION_MOVE:
			// Incremental: only the change since the last move event is added, because
			// touchStartGl is advanced at the end of each move.
			float dGlX = glX - touchStartGl;
			float tGlX = targetPos.posX + dGlX;
			if (tGlX >= 0) {
				// capping how much pictures can go right
				tGlX = 0;
				// True only when the gesture began at this end position, so pushing past the first
				// or last mirror counts as a boundary tap.
				atBoundary = touchStartPos == tGlX;
			} else if (Math.abs(tGlX) >= packManager.packCount -1) {
				tGlX = -packManager.packCount +1;
				atBoundary = touchStartPos == tGlX;
			} else {
				atBoundary = false;
			}

			targetPos.posX = tGlX;
			touchStartGl = glX;
			
			break;
		}

	}
}
