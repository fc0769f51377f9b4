/* Stand-in for the Facebook Android SDK (sign-in and posting service), which no registry here serves. */
package com.facebook;

public enum HttpMethod {
	GET, POST
}
