package si.dormetro.mirrors;

import android.os.Build;

/**
 * Shared settings and state of the app.
 */
public final class Consts {
	public static final int sdkVersion = Build.VERSION.SDK_INT;

	/**
	 * True in the free version, false once PRO is bought.
	 */
	public static boolean showAds = true;

	/**
	 * Billing test mode: PurchaseActivity then buys the test product and can consume it.
	 */
	public static final boolean needsPurchase = false;

	/**
	 * Size of the GL surface, set by MirrorRenderer.
	 */
	public static int cameraWidth, cameraHeight;

	public static ScreenEnum screenState = ScreenEnum.PREVIEW;

	/**
	 * Called when a purchase is recorded: no more ads.
	 */
	public static void resetAds() {
		showAds = false;
	}

	/**
	 * Where the scene moves the mirrors to in each state. A transition holds the values of the
	 * state it leads to.
	 */
	public enum ScreenEnum {
		// Far enough back for the centre mirror and both neighbours on the arc.
		PREVIEW(-3f, 0.375f),
		TRANSITION_TO_FULLSCREEN(-1f, 0f),
		// The mirror quad, 1 wide, fills the frustum's width at z -1.
		FULLSCREEN(-1f, 0f),
		TRANSITION_TO_PREVIEW(-3f, 0.375f);

		public final float zPosition;
		public final float offsetY;

		ScreenEnum(float zPosition, float offsetY) {
			this.zPosition = zPosition;
			this.offsetY = offsetY;
		}
	}
}
