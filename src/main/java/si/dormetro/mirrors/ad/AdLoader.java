/*
 * Sets a fixed MoPub ad unit id on the given banner view, shows it and starts loading an ad; a
 * null view is ignored.
 */
package si.dormetro.mirrors.ad;

import android.view.View;

import com.mopub.mobileads.MoPubView;

public class AdLoader {

	public static void setupAd(final MoPubView _adView, final String _tag) {
		if (_adView != null) {
			_adView.setAdUnitId("YOUR_MOPUB_AD_UNIT_ID");
			showAndLoadAd(_adView, _tag);
		}
	}
	
	private static void showAndLoadAd(final MoPubView _mopub, final String _tag) {
		_mopub.setVisibility(View.VISIBLE);
		_mopub.loadAd();
	}
}
