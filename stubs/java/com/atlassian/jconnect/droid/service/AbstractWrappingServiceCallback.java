package com.atlassian.jconnect.droid.service;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the JIRA Mobile Connect library's service callback: holds its target (a screen)
 * weakly and hands it the result, unless the target is gone.
 */
public abstract class AbstractWrappingServiceCallback<T, D> {

	private final WeakReference<T> target;

	public AbstractWrappingServiceCallback(T target) {
		this.target = new WeakReference<T>(target);
	}

	/** Called by the feedback service on the main thread. */
	public final void onResult(boolean success, D data) {
		T wrapped = target.get();
		if (wrapped == null) {
			return;
		}
		if (success) {
			onSuccess(wrapped, data);
		} else {
			onFailure(wrapped, data);
		}
	}

	protected abstract void onSuccess(T target, D data);

	protected abstract void onFailure(T target, D data);
}
