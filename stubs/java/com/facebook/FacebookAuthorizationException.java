/* Stand-in for the Facebook Android SDK (sign-in and posting service), which no registry here serves. */
package com.facebook;

public class FacebookAuthorizationException extends RuntimeException {
	public FacebookAuthorizationException(String message) {
		super(message);
	}
}
