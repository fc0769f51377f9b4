/*
 * Stand-in for Google Play billing, which can't be had here. It answers unpaid: no purchase is
 * ever made through it; only a test's own call to IabHelper.recordPurchase records one.
 */
package si.dormetro.mirrors.ad.iab.utils;

public class Purchase {
	private final String sku;

	Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
