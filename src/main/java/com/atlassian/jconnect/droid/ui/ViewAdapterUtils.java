/*
 * Helpers for list adapters: fetch the system layout inflater and reuse a recycled row view,
 * inflating a new one only when none is passed in.
 */
package com.atlassian.jconnect.droid.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class ViewAdapterUtils {
	private ViewAdapterUtils() {
		throw new AssertionError("Don't instantiate me");
	}

	public static LayoutInflater getInflater(Context context) {
		return (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public static View getOrInflate(Context context, int layout, View view,
			ViewGroup parent) {
		if (view == null) {
			// With false, the parent only supplies layout params; the caller attaches the view.
			view = getInflater(context).inflate(layout, parent, false);
		}
		return view;
	}
}
