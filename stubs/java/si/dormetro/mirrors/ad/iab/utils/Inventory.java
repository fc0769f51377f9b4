/*
 * Stand-in for Google Play billing, which can't be had here. It answers unpaid: no purchase is
 * ever made through it; only a test's own call to IabHelper.recordPurchase records one.
 */
package si.dormetro.mirrors.ad.iab.utils;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	/**
	 * The stand-in has no price for any product.
	 */
	public SkuDetails getSkuDetails(String sku) {
		return null;
	}
}
