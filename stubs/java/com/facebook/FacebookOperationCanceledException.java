/* Stand-in for the Facebook Android SDK (sign-in and posting service), which no registry here serves. */
package com.facebook;

public class FacebookOperationCanceledException extends RuntimeException {
	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
