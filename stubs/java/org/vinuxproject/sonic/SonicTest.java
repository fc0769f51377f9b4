/*
 * Stand-in for the Sonic library's Android wrapper: it hands the pitch change on to Debian's
 * sonic.Sonic.
 */
package org.vinuxproject.sonic;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import sonic.Sonic;

public class SonicTest {
	private static final int SAMPLE_RATE = 44100;

	/**
	 * Reads headerless mono 16-bit little-endian PCM at 44100 Hz, changes its pitch by the given
	 * factor and writes the result beside it. Returns null when the input can't be read.
	 */
	public static File convert(File input, float pitch) {
		final File output = new File(input.getParentFile(), "atlas_audio_pitch.raw");
		final Sonic sonic = new Sonic(SAMPLE_RATE, 1);
		sonic.setPitch(pitch);
		final short[] samples = new short[4096];
		final byte[] bytes = new byte[samples.length * 2];
		try (InputStream in = new BufferedInputStream(new FileInputStream(input));
				OutputStream out = new BufferedOutputStream(new FileOutputStream(output))) {
			int read;
			while ((read = readFully(in, bytes)) > 1) {
				final int count = read / 2;
				for (int i = 0; i < count; i++) {
					samples[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
				}
				sonic.writeShortToStream(samples, count);
				drain(sonic, samples, bytes, out);
			}
			sonic.flushStream();
			drain(sonic, samples, bytes, out);
		} catch (IOException e) {
			output.delete();
			return null;
		}
		return output;
	}

	private static int readFully(InputStream in, byte[] bytes) throws IOException {
		int total = 0;
		int read;
		while (total < bytes.length && (read = in.read(bytes, total, bytes.length - total)) > 0) {
			total += read;
		}
		return total;
	}

	private static void drain(Sonic sonic, short[] samples, byte[] bytes, OutputStream out) throws IOException {
		int count;
		while ((count = sonic.readShortFromStream(samples, samples.length)) > 0) {
			for (int i = 0; i < count; i++) {
				bytes[2 * i] = (byte) samples[i];
				bytes[2 * i + 1] = (byte) (samples[i] >> 8);
			}
			out.write(bytes, 0, count * 2);
		}
	}
}
