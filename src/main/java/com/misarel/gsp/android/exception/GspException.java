package com.misarel.gsp.android.exception;

/**
 * Checked exception for every failure the SDK reports to its caller.
 */
public class GspException extends Exception {

	public GspException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying cause, so its stack trace is reported together with this exception.
	 */
	public GspException(String message, Throwable cause) {
		super(message, cause);
	}
}
