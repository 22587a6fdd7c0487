// Stand-in for the Facebook SDK's FacebookError: the error a sign-in or request reports.
package com.facebook.android;

/**
 * Lacks the SDK's constructor that takes an error type and code, and the getters for them.
 */
public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
