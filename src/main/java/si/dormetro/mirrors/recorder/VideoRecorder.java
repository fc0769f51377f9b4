package si.dormetro.mirrors.recorder;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

import org.vinuxproject.sonic.SonicTest;

import si.dormetro.app.AppFlags;
import si.dormetro.mirrors.Consts;
import si.dormetro.mirrors.recorder.encoder.FFmpeg;
import si.dormetro.mirrors.utils.ImageUtils;

/**
 * Records raw yuv420p frames to a file on a daemon writer thread while AudioRecorder captures the
 * microphone. applyPitch later merges both through FFmpeg.
 */
public final class  VideoRecorder {

	private static final String TAG = VideoRecorder.class.getSimpleName();

	private final static int FRAME_WIDTH = 320;
	private final static int FRAME_HEIGHT = 240;

	/**
	 * Single frame slot shared with FrameWriter. It is filled only while pendingFrame is false,
	 * and the writer clears that flag after writing it out.
	 */
	private final static byte[] frameBuffer = new byte[FRAME_WIDTH * FRAME_HEIGHT * 3];
	/**
	 * The name starts with "atlas" so that clearCache removes it.
	 */
	final String outputPath = ImageUtils.getMirrorsDirectory().getAbsolutePath() + File.separator + "atlas_video.yuv";
	private int frameCount;
	private boolean pendingFrame; // set while a converted frame waits for the writer thread
	
	private FileOutputStream output;
	
	private final FFmpeg ffmpeg;
	private AudioRecorder audioRecorder;
	private FrameWriter writer;

	public VideoRecorder(final Context _context) {
		ffmpeg = FFmpeg.getInstance(_context.getApplicationContext());
		audioRecorder = new AudioRecorder();
		
		// Deletes leftover "atlas" files from earlier sessions on a background thread.
		clearCache();
	}
	
	public void startRecording() {
		File file = new File(outputPath);
		try {
			output = new FileOutputStream(file);
			writer = new FrameWriter();
			writer.start();
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/** @return false if the previous frame is still waiting to be written */
	public boolean writeFrame(final ByteBuffer _frameBuffer) throws IOException {
		boolean accepted = true;
		if (writer == null) {
			if (AppFlags.debug) Log.e(TAG, "Thread still not started waiting...");
			// Reports the frame as accepted so callers do not treat it as refused before
			// startRecording.
			return true;
		}
		if (writer.failed) {
			throw new IOException("thread gave error, probably out of space for writing");
		}

		if (!audioRecorder.recording) {
			// Audio starts on the first frame that reaches this point. frameCount restarts so the
			// skip counts from audio start.
			audioRecorder.startRecording();
			frameCount = 0;
		}
		
		// the first frames after the audio starts are dropped
		boolean skip = frameCount < 5;
		// Counts 0 to 4, so five frames are dropped and the sixth is the first one converted.
		if (skip) {
			frameCount++;
			return true;
		}
		
		// With a single slot, a new frame is converted only after the writer has taken the
		// previous one. Otherwise the frame is refused and false is returned.
		if (!pendingFrame) {
			ImageUtils.rgbaToYuv420pJNI(_frameBuffer, frameBuffer, 480, 320);
			
			_frameBuffer.clear();
			synchronized (writer) {
				pendingFrame = true;
				// wake the writer thread
				writer.notify();
			}
		} else {
			accepted = false;
		}
		return accepted;
	}
	
	public void stopRecording() {
		try {
			writer.stopWriting();
			// Wakes the writer so it sees running is false and leaves its loop.
			synchronized (writer) {
				writer.notify();
			}
			output.close();
			audioRecorder.stopRecording();
		} catch (final Exception ex) {
		}
		// Reset even when closing fails, so writeFrame returns early until the next
		// startRecording.
		output = null;
		writer = null;
	}
	
	public File applyPitch(final float pitch) {
		File result = null;
		// The raw PCM has no header, so this 44100 must match the rate given to encodeVideo.
		// Returns null if any step yields null, or if ffmpeg could not be installed.
		final File audio = ffmpeg == null ? null : ffmpeg.convertAudioToRaw(audioRecorder.outputPath, "44100");
		if (audio != null) {
			final File altered = SonicTest.convert(audio, pitch);
			if (altered != null) {
				result = ffmpeg.encodeVideo(outputPath, altered.getAbsolutePath(), "44100", Consts.showAds);
			}
		}
		return result;
	}

	public void clearCache() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				File dir = new File(ImageUtils.getMirrorsDirectory().getAbsolutePath());
				File[] files = dir.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						// Locale.US keeps the lowercase mapping independent of the device locale.
						filename = filename.toLowerCase(Locale.US);
						return filename.startsWith("atlas");
					}
				});
				if (files != null) {
					for (File f : files) {
						f.delete();
					}
				}
			}
		}).start();
	}
	
	private class FrameWriter extends Thread {

		boolean running;
		boolean failed;
		
		public FrameWriter() {
			// Daemon, so a writer left waiting does not keep the process alive.
			setDaemon(true);
		}
		
		public void stopWriting() {
			running = false;
		}

		@Override
		public void run() {
			running = true;
			while (running) {
				if (pendingFrame) {
					try {
						output.write(frameBuffer, 0, frameBuffer.length);
						pendingFrame = false;
					} catch (final IOException e) {
						failed = true;
					}
				}

				synchronized (this) {
					try {
						// Sleeps until writeFrame or stopRecording notifies it, so there is at
						// most one write per wake-up. A frame or stop that came since the check
						// above is not waited for.
						if (!pendingFrame && running)
							wait();
					} catch (final InterruptedException e) {
						failed = true;
					}
				}
			}
			super.run();
		}
	}
}
