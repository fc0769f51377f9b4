/* Stand-in for the Facebook Android SDK (sign-in and posting service), which no registry here serves. */
package com.facebook;

import android.content.Context;

public final class Settings {
	/**
	 * The real SDK reports the install to Facebook; the stand-in reports nothing.
	 */
	public static void publishInstallAsync(Context context, String applicationId) {
	}
}
