/*
 * Turns each transaction report into a string in a list, so a test can compare the whole sequence
 * at once through toString.
 */
package com.misarel.gsp.android.payment;

import com.misarel.gsp.android.base.GspErrorCode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records what a transaction reports, as "success:<order>", "failed:<code>:<text>" and so on. */
public class Outcome implements TransactionCallback {
	/**
	 * Copy-on-write lets the tests read the list while callbacks are still adding to it.
	 */
	public final List<String> events = new CopyOnWriteArrayList<String>();

	@Override
	public void onSuccess(String data) {
		events.add("success:" + data);
	}

	@Override
	public void onFailed(GspErrorCode code, String description) {
		events.add("failed:" + code + ":" + description);
	}

	@Override
	public void onAbort(String data) {
		events.add("abort:" + data);
	}

	@Override
	public void onPending(String data) {
		events.add("pending:" + data);
	}
}
