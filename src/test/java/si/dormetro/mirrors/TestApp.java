package si.dormetro.mirrors;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;

import si.dormetro.mirrors.ad.iab.utils.IabHelper;
import si.dormetro.mirrors.gl.MirrorRenderer;
import si.dormetro.mirrors.gl.packs.PackManager;
import si.dormetro.mirrors.objects.MediaFiles;
import si.dormetro.mirrors.utils.ImageUtils;

/**
 * The app keeps its state in statics, which outlive a Robolectric test: each test starts the app
 * afresh.
 */
public final class TestApp {
	public static void reset() {
		ImageUtils.clearDirectories();
		MediaFiles.invalidate();
		ReflectionHelpers.setStaticField(PackManager.class, "instance", null);
		Consts.showAds = true;
		Consts.screenState = Consts.ScreenEnum.PREVIEW;
		MirrorRenderer.capturing = false;
		((java.util.Set<?>) ReflectionHelpers.getStaticField(IabHelper.class, "purchased")).clear();
	}

	/**
	 * Runs the main looper until the condition holds; background threads go on meanwhile.
	 */
	public static void waitFor(BooleanSupplier condition) {
		final long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
