package si.dormetro.mirrors.gl;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import si.dormetro.mirrors.Consts;
import si.dormetro.mirrors.camera.CameraPreview;
import si.dormetro.mirrors.objects.Coord;
import si.dormetro.mirrors.utils.ImageUtils;
import si.dormetro.mirrors.recorder.VideoRecorder;

/**
 * Draws each mirror by transforming the camera frame into the shared 480x320 RGBA buffer and
 * uploading it as a texture. In fullscreen capture mode the same buffer is also fed to the video
 * recorder.
 */
public final class MirrorScene extends MirrorSceneBase {
	
	// RGBA frame of 480x320
	private static final ByteBuffer mirrorFrame = ByteBuffer.allocateDirect(480 * 320 * 4);
	private static final String TAG = MirrorScene.class.getSimpleName();

	private VideoRecorder recorder;
	
	// Vertex storage
	static FloatBuffer quadVertices, overlayVertices;
	static FloatBuffer quadTexCoords, overlayTexCoords, flippedTexCoords, overlayColors;
	
	private final Coord offset = new Coord();
	/**
	 * Static and volatile so lastFrame() sees changes made by the render thread. It is false only
	 * while drawMirror is rewriting mirrorFrame.
	 */
	private static volatile boolean frameReady;
	long lastTime = System.currentTimeMillis();
	private float pendingTime;

	public MirrorScene(MirrorRenderer renderer) {
		super(renderer);
		
		MirrorGeometry.initBuffers();
		
		frameReady = false;
	}

	/**
	 * Passing true creates a fresh recorder and passing false drops it. Recording calls below need
	 * the last call to have passed true.
	 */
	public void setFullscreen(boolean fullscreen) {
		if (fullscreen) {
			recorder = new VideoRecorder(renderer.context);
		} else {
			recorder = null;
		}
	}

	/**
	 * Returns the shared buffer itself, not a copy, or null while a transform is in progress.
	 */
	public static Buffer lastFrame() {
		return frameReady ? mirrorFrame : null;
	}
	
	/**
	 * Camera 0 uses the plain coordinates; any other camera id uses the mirrored sets.
	 */
	public void updateTexCoords() {
		if (CameraPreview.cameraId == 0) {
			quadTexCoords.put(MirrorGeometry.textureCoords);
			overlayTexCoords.put(MirrorGeometry.reflectedTextureCoords);
		} else {
			quadTexCoords.put(MirrorGeometry.mirroredTextureCoords);
			overlayTexCoords.put(MirrorGeometry.mirroredReflectedTextureCoords);
		}
		
		// put leaves the position after the written data. clear rewinds it to zero so the pointer
		// calls read from the first coordinate.
		quadTexCoords.clear();
		overlayTexCoords.clear();
	}

	@Override
	protected void drawMirror(GL10 gl, Buffer frameCam, int mirror, boolean isHighRes, int slot) {

		Buffer frameTransf = null;
		frameReady = false;
		
		if (frameCam != null) {
			frameTransf = mirrorFrame;
			ImageUtils.transformPictureJNI(frameCam, packManager.getPackData(mirror), frameTransf, 640 * 480 / 2, 480, isHighRes);
		}

		// Set even when frameCam is null, so lastFrame() then returns whatever the buffer last held.
		frameReady = true;
		
		// Display
		gl.glPushMatrix();
			// placeMirror fills offset, and the translate below reads it, so this call must come
			// first.
			placeMirror(gl, mirror, this.offset);
			
			// Translate to center
			gl.glTranslatef(offset.posX, offset.posY, offset.posZ);

			// With a null frame the bound texture keeps its previous contents and is simply
			// redrawn.
			drawTexture(gl, frameTransf, isHighRes, slot);
	
			// Frames are written only in fullscreen, where the overlay and mirror surface are not
			// drawn.
			if (Consts.screenState != Consts.ScreenEnum.FULLSCREEN) {
				drawOverlay(gl);
				drawMirrorSurface(gl, mirror);
			} else if (MirrorRenderer.capturing) {
				// Write video file
				writeRecordedFrame();
			}
		gl.glPopMatrix();

	}

	/**
	 * Writes at most one frame per call once more than 0.1 s is pending, about 10 frames per
	 * second. Example: frameTime 0.04 writes on the third call (0.12) and keeps 0.02. Time is only
	 * consumed when writeFrame returns true, so a refused frame is retried on the next call.
	 */
	private void writeRecordedFrame() {
		pendingTime += MirrorRenderer.frameTime;
		
		if(pendingTime > 1/10f) {
			try {
				if (recorder.writeFrame(mirrorFrame)) {
					pendingTime -= 1/10f;	
				}
			} catch (IOException e) {
				renderer.toggleCapture(e);
			}
		}
	}
	/**
	 * Displays picture cropped
	 * @param gl Graphics context
	 * @param frameTransf Finished bitmap
	 * @param isHighRes Decide on which texture to use
	 */
	private void drawTexture(GL10 gl, Buffer frameTransf, boolean isHighRes, int slot) {

		// Set geometry pointer
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, quadVertices);

		// Set texture coordinate pointer
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, quadTexCoords);
		
		if (isHighRes) {
			// Display high res mirror
			gl.glBindTexture(GL10.GL_TEXTURE_2D, renderer.backgroundTextureId[0]);
			// Copy resulting picture to texture
			if (frameTransf != null) gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, 480, 320, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, frameTransf);
		} else {
			// Display low res mirror
			gl.glBindTexture(GL10.GL_TEXTURE_2D, renderer.pictureTextureIds[slot]);
			// Bind rendered picture to texture
			if (frameTransf != null) gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, 240, 160, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, frameTransf);
		}

		// Draw BG to original framebuffer
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		
	}
	
	/**
	 * Display mirror surface
	 * @param gl Graphics context
	 * @param mirrorIdGlobal Identifies focused mirror
	 */
	private void drawMirrorSurface(GL10 gl, int mirrorIdGlobal) {
	
		int mirrorId = packManager.getPackId(mirrorIdGlobal);
		// Bind mirror texture
		gl.glBindTexture(GL10.GL_TEXTURE_2D, renderer.imageTextureIds[mirrorId]);
		
		// Set geometry pointer
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, quadVertices);

		// Set texture coordinate pointer
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, flippedTexCoords);
		
		// Draw mirror surface
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}

	/**
	 * Displays background hologram surface
	 * @param gl Graphics context
	 */
	private void drawOverlay(GL10 gl) {
		gl.glPushMatrix();

		// Set geometry pointer
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, overlayVertices);
			
		// Set texture coordinate pointer
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, overlayTexCoords);
		
		// Set transparency level
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		// The colour array is disabled again after the draw so later draws do not pick up
		// overlayColors.
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, overlayColors);
		
		// Draw transparent hologram
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glPopMatrix();
	}

	void startRecording() {
		recorder.startRecording();
	}

	File stopRecording() {
		recorder.stopRecording();
		// mirrorIndex may be negative; its absolute value selects the pack whose pitch is applied.
		float pitch = packManager.getPack(Math.abs(mirrorIndex)).getPitch();
		File result = recorder.applyPitch(pitch);
		recorder.clearCache();
		
		return result;
	}
	
	void discardRecording() {
		recorder.stopRecording();
		recorder.clearCache();
	}
}
