/*
 * Installs an ffmpeg binary and a watermark image from raw resources into the app's private bin
 * folder and wraps them as a lazy singleton. convertAudioToRaw turns the recorded audio into
 * headerless mono 16-bit PCM. encodeVideo then merges raw 480x320 yuv420p frames with that PCM
 * into an MP4, rotated and optionally watermarked, and writes a 101x101 PNG thumbnail from the
 * first frame. Each command runs synchronously through runCommand with the mirrors directory as
 * its working folder.
 */
package si.dormetro.mirrors.recorder.encoder;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

import si.dormetro.mirrors.R;
import si.dormetro.mirrors.utils.ImageUtils;

public final class FFmpeg {

	private static FFmpeg instance;

	private static final String TAG = FFmpeg.class.getSimpleName();
	private final String ffmpegPath;
	private final String watermarkPath;

	private FFmpeg(Context context) throws FileNotFoundException,
			IOException {
		final File fileBinDir = context.getDir("bin", Context.MODE_PRIVATE);
		final File ffmpeg = new File(fileBinDir, "ffmpeg");
		final File watermark = new File(fileBinDir, "mirror_watermark.png");

		final InputStream ffmpegIs = context.getResources().openRawResource(R.raw.ffmpeg);
		final InputStream watermarkIs = context.getResources().openRawResource(R.raw.watermark_port);

		// available() on the freshly opened resource streams stands in for their sizes and is
		// compared with the lengths already on disk.
		if (needsInstall(context, ffmpeg, ffmpegIs.available(), watermark, watermarkIs.available())) {
			final BinaryInstaller installer = new BinaryInstaller(context, fileBinDir);
			installer.install(ffmpegIs, ffmpeg, true);
			installer.install(watermarkIs, watermark, false);
		}
		// If install ran, copyStream has already closed these streams; otherwise these calls
		// release them.
		ffmpegIs.close();
		watermarkIs.close();

		ffmpegPath = ffmpeg.getAbsolutePath();
		watermarkPath = watermark.getAbsolutePath();
	}

	private boolean needsInstall(Context context, File ffmpeg, int ffmpegSize, File watermark, int watermarkSize) {
		final SharedPreferences pref = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		final String versionKey = "version";
		// A missing key reads as 1, so the first run, or any stored value below 2, forces a copy
		// and stores 2. After that, only a size mismatch triggers a reinstall.
		int installedVersion = pref.getInt(versionKey, 1);
		boolean result = true;
		if (installedVersion < 2) {
			pref.edit().putInt(versionKey, 2).commit();
			result = true;
		} else {
			result = ffmpeg.length() != ffmpegSize || watermark.length() != watermarkSize;
		}
		return result;
	}

	public static FFmpeg getInstance(Context _context) {
		if (instance == null) {
			try {
				// Only the first successful call's context is used. If construction throws, the
				// error is logged and null is returned, and the next call tries again.
				instance = new FFmpeg(_context);
			} catch (final FileNotFoundException e) {
				Log.e(TAG, "getInstance()", e);
			} catch (final IOException e) {
				Log.e(TAG, "getInstance()", e);
			}
		}
		return instance;
	}

	/**
	 * Blocks the calling thread until the process exits. Its output is read and dropped, so a full
	 * pipe never stops it. Errors are not reported, so callers judge success by the output files.
	 */
	private void runCommand(final String[] _cmds) {
		final ProcessBuilder pb = new ProcessBuilder(_cmds);
		pb.directory(ImageUtils.getMirrorsDirectory());
		// Merging stderr into stdout lets one drain read both, so the process cannot block on a
		// full error pipe.
		pb.redirectErrorStream(true);
		Process process = null;
		try {
			process = pb.start();
			IOUtils.consume(process.getInputStream());
			process.waitFor();
		} catch (final IOException e) {
		} catch (final InterruptedException e) {
			e.printStackTrace();
		} finally {
			if (process != null) {
				// Kills the process if waitFor was interrupted; after a normal exit this has no
				// effect.
				process.destroy();
			}
		}
	}

	public File convertAudioToRaw(final String inAudio, final String outHz) {
		final File outAudio = new File(ImageUtils.getMirrorsDirectory(), "atlas_audio.raw");
		// The -ac 1 before -i applies to the input and the one after applies to the output. -y
		// overwrites an earlier atlas_audio.raw.
		final String[] cmd = {
			ffmpegPath,
			"-ac", "1",
			"-i", inAudio,
			"-f", "s16le",
			"-acodec", "pcm_s16le",
			"-ar", outHz,
			"-ac", "1",
			"-y",
			outAudio.getAbsolutePath()
		};
		runCommand(cmd);
		// The input recording is deleted whether or not ffmpeg succeeded, and the output path is
		// returned even if no file was written.
		new File(inAudio).delete();
		return outAudio;
	}

	public File encodeVideo(final String inVideo, final String inAudio, final String hz, final boolean watermark) {
		final String outputName = ImageUtils.createFileName(".mp4");
		File outVideo = new File(ImageUtils.getMirrorsDirectory(), outputName);
		String filter;
		if (watermark) {
			// transpose=1 rotates the frame 90 degrees clockwise. The watermark is loaded as a
			// movie source and overlaid at the top-left of the rotated frame.
			filter = "movie=" + watermarkPath + " [watermark]; [in] transpose=1 [trans];[trans][watermark] overlay=0:0 [out]";
		} else {
			filter = "transpose=1";
		}
		
		// use raw yuv images
		final String[] raw2mpeg4 = new String[] {
			ffmpegPath,
			"-threads", "0",
			"-vcodec", "rawvideo",
			"-f", "rawvideo",
			"-r", "10",
			"-s", "480x320",
			"-pix_fmt", "yuv420p",
			"-i", inVideo,
			"-f", "s16le",
			"-acodec", "pcm_s16le",
			"-ar", hz,
			"-ac", "1",
			"-i", inAudio,
			"-vcodec", "mpeg4",
			"-vf", filter,
			"-strict", "-2",
			"-y",
			outVideo.getAbsolutePath()
		};
		runCommand(raw2mpeg4);
		// Output under 100 bytes counts as failure. The file is deleted and null is returned, so
		// applyPitch callers get null.
		if (outVideo.length() < 100) {
			outVideo.delete();
			outVideo = null;
		} else {
			saveScreenshot(inVideo, "yuv420p", outputName);
		}
		return outVideo;
	}
	
	private void saveScreenshot(final String inVideo, final String format, final String outputName) {
		final File outScreenshot = new File(ImageUtils.getThumbnailsDirectory(), outputName + ".png");
		// Reads only the first raw 480x320 frame (480 * 320 * 1.5 = 230400 bytes), rotates it like
		// the video and scales it to 101x101. For an output named X.mp4 the file is X.mp4.png.
		final String[] raw2screenshot = new String[] { ffmpegPath, "-vcodec", "rawvideo", "-f", "rawvideo", "-s", "480x320", "-pix_fmt", format, "-i", inVideo, "-f", "image2", "-vframes", "1", "-vf", "transpose=1,scale=101:101", "-y", outScreenshot.getAbsolutePath() };
		runCommand(raw2screenshot);
	}

	public void saveThumbnail(final String videoName, final String outScreenshot) {
		// Reads from an already encoded video, so no rotation is added here.
		final String[] raw2screenshot = new String[] { ffmpegPath, "-i", videoName, "-f", "image2", "-vframes", "1", "-vf", "scale=101:101", "-y", outScreenshot };
		runCommand(raw2screenshot);
	}
	
	public static void clearInstance (){
		// The next getInstance builds a new instance and reruns the install check.
		instance=null;
	}

}
