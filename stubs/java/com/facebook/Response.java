/* Stand-in for the Facebook Android SDK (sign-in and posting service), which no registry here serves. */
package com.facebook;

public class Response {
	private final FacebookRequestError error;

	Response(FacebookRequestError error) {
		this.error = error;
	}

	public FacebookRequestError getError() {
		return error;
	}
}
