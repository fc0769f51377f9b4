package si.dormetro.mirrors.recorder;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import si.dormetro.mirrors.utils.ImageUtils;

/**
 * Wraps MediaRecorder, writing AMR-NB microphone audio into a 3GP file in the mirrors directory.
 */
public class AudioRecorder {
	
	private static final String TAG = AudioRecorder.class.getSimpleName();

	final String outputPath = ImageUtils.getMirrorsDirectory().getAbsolutePath() + File.separator + "atlas_audio.3gp";
	private MediaRecorder recorder = null;
	boolean recording;
	
	public AudioRecorder() {
		configure();
	}
	
	private void configure() {
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setOutputFile(outputPath);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
	}
	
	/**
	 * stopRecording releases the recorder, so a fresh one is configured here to allow another
	 * take. If prepare or start fails, recording stays false and the recorder is released.
	 */
	public void startRecording() throws IOException {
		if (recorder == null) {
			configure();
		}
		try {
			recorder.prepare();
			recorder.start();
		} catch (final Exception ex) {
			Log.e(TAG, "startRecording() there was an error with audio recording", ex);
			recorder.release();
			recorder = null;
			throw new IOException(ex);
		}
		recording = true;
	}
	
	public void stopRecording() {
		// Cleared first so the flag is false even if stop() throws.
		recording = false;
		if (recorder != null) {
			try {
				recorder.stop();
			} finally {
				// released even when stop() throws
				recorder.release();
				recorder = null;
			}
		}
	}
}
