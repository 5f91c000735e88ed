/*
 * GspException subtype with two constructors: one takes a message alone, and the other takes a
 * message plus the underlying cause, both handed to the base class.
 */
package com.misarel.gsp.android.payment.exception;

import com.misarel.gsp.android.exception.GspException;

public class GspTransactionResourceNotFoundException extends GspException {

	public GspTransactionResourceNotFoundException(String message) {
		super(message);
	}

	public GspTransactionResourceNotFoundException(String message, Throwable e) {
		super(message, e);
	}
}
