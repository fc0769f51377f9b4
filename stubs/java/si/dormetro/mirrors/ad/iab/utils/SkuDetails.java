/*
 * Stand-in for Google Play billing, which can't be had here. It answers unpaid: no purchase is
 * ever made through it; only a test's own call to IabHelper.recordPurchase records one.
 */
package si.dormetro.mirrors.ad.iab.utils;

public class SkuDetails {
	private String price;

	public String getPrice() {
		return price;
	}
}
