package si.dormetro.mirrors.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import si.dormetro.mirrors.R;

public class CameraCounter {

	/**
	 * Posting to Facebook and Twitter needs the network. Without an active connection a toast
	 * says so and false is returned.
	 */
	public static boolean canShare(Context context) {
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = manager.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			return true;
		}
		ToastHelper.showToast(context, context.getString(R.string.no_connection));
		return false;
	}
}
