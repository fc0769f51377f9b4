/*
 * Stand-in for Google Play billing, which can't be had here. It answers unpaid: no purchase is
 * ever made through it; only a test's own call to IabHelper.recordPurchase records one.
 */
package si.dormetro.mirrors.ad.iab.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface PurchaseFinishedListener {
		void onPurchaseFinished(IabResult result, Purchase purchase);
	}

	private static final Set<String> purchased = new HashSet<String>();

	public IabHelper(Context context) {
	}

	/**
	 * For tests only: records a purchase as the store would after a payment.
	 */
	public static void recordPurchase(String sku) {
		purchased.add(sku);
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory();
		for (String sku : skus) {
			if (purchased.contains(sku)) {
				inventory.purchases.put(sku, new Purchase(sku));
			}
		}
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener) {
		listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not available"), null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void consume(Purchase purchase) {
		purchased.remove(purchase.getSku());
	}

	public void dispose() {
	}
}
