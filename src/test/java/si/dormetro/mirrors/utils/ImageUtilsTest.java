/*
 * Exercises three native image routines through their JNI entry points: NV21 to RGBA, the
 * pack-driven remap of a frame, and RGBA to planar YUV 4:2:0. Each test fills its input with one
 * colour or an index pattern and checks sample pixels, allowing a step or two for rounding.
 */
package si.dormetro.mirrors.utils;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

	@Test
	public void nv21ColourComesOutAsItsRgba() {
		// pure red in the camera's full-range YCbCr
		final byte[] nv21 = new byte[640 * 480 * 3 / 2];
		// NV21 is a 640 × 480 luma plane followed by interleaved V,U pairs at half resolution.
		// With Y = 76, V = 255 and U = 85, R = 76 + 1.402 × 127 ≈ 254, while G and B come out near
		// 0.
		Arrays.fill(nv21, 0, 640 * 480, (byte) 76);
		for (int i = 640 * 480; i < nv21.length; i += 2) {
			nv21[i] = (byte) 255; // V
			nv21[i + 1] = (byte) 85; // U
		}
		final ByteBuffer rgba = ByteBuffer.allocateDirect(640 * 480 * 4);
		ImageUtils.yuvToRgbJNI(nv21, 640, 480, 640 * 480, rgba, 0);
		for (int pixel : new int[] { 0, 640 * 240 + 321, 640 * 480 - 1 }) {
			assertEquals(254, rgba.get(4 * pixel) & 0xff, 2);
			assertEquals(0, rgba.get(4 * pixel + 1) & 0xff, 2);
			assertEquals(0, rgba.get(4 * pixel + 2) & 0xff, 2);
			assertEquals(255, rgba.get(4 * pixel + 3) & 0xff);
		}
	}

	@Test
	public void transformationPicksItsSourcePixelsAtBothResolutions() {
		final ByteBuffer frame = ByteBuffer.allocateDirect(640 * 480 * 4).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < 640 * 480; i++)
			frame.putInt(4 * i, i | 0xff000000);
		final ByteBuffer pack = ByteBuffer.allocate(480 * 320 * 4).order(ByteOrder.LITTLE_ENDIAN);
		// Frame pixel i holds the value i with full alpha. Pack entry i points at pixel 307199 −
		// 2i, except multiples of 5, which point at −1 or one past the last pixel and must give 0.
		for (int i = 0; i < 480 * 320; i++)
			pack.putInt(4 * i, i % 5 == 0 ? (i % 10 == 0 ? -1 : 640 * 480) : 640 * 480 - 1 - 2 * i);
		final ByteBuffer out = ByteBuffer.allocateDirect(480 * 320 * 4).order(ByteOrder.LITTLE_ENDIAN);

		ImageUtils.transformPictureJNI(frame, pack.array(), out, 640 * 480 / 2, 480, true);
		for (int i = 0; i < 480 * 320; i += 7)
			assertEquals(i % 5 == 0 ? 0 : (640 * 480 - 1 - 2 * i) | 0xff000000, out.getInt(4 * i));

		ImageUtils.transformPictureJNI(frame, pack.array(), out, 640 * 480 / 2, 480, false);
		for (int r = 0; r < 160; r += 3) {
			for (int c = 0; c < 240; c += 7) {
				final int source = 2 * r * 480 + 2 * c;
				// Half resolution reads every other pack entry of every other row: at r = 3, c = 7
				// the source is 2894, so the output is pixel 301,411.
				assertEquals(source % 5 == 0 ? 0 : (640 * 480 - 1 - 2 * source) | 0xff000000, out.getInt(4 * (r * 240 + c)));
			}
		}
	}

	@Test
	public void rgbaColourComesOutAsItsYuv420p() {
		final ByteBuffer rgba = ByteBuffer.allocateDirect(480 * 320 * 4);
		for (int i = 0; i < 480 * 320; i++)
			rgba.put(4 * i, (byte) 255).put(4 * i + 3, (byte) 255);
		final byte[] yuv = new byte[480 * 320 * 3 / 2];
		ImageUtils.initTabJNI();
		ImageUtils.rgbaToYuv420pJNI(rgba, yuv, 480, 320);
		final int y = 480 * 320, u = y / 4;
		for (int i : new int[] { 0, y / 2 + 17, y - 1 })
			assertEquals(82, yuv[i] & 0xff, 1);
		for (int i : new int[] { 0, u / 2 + 3, u - 1 }) {
			assertEquals(90, yuv[y + i] & 0xff, 1);
			assertEquals(240, yuv[y + u + i] & 0xff, 1);
		}
	}
}
