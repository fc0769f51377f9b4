/*
 * Stand-in for Google Play billing, which can't be had here. It answers unpaid: no purchase is
 * ever made through it; only a test's own call to IabHelper.recordPurchase records one.
 */
package si.dormetro.mirrors.ad.iab.utils;

public class IabResult {
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (" + response + ")";
	}
}
