package com.atlassian.jconnect.droid.ui;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for the JIRA Mobile Connect library's view helpers.
 */
public final class UiUtil {

	private UiUtil() {
	}

	public static <T extends View> T findView(Activity activity, int id, Class<T> type) {
		return type.cast(activity.findViewById(id));
	}

	public static TextView findTextView(View parent, int id) {
		return (TextView) parent.findViewById(id);
	}

	public static String getTextFromView(Activity activity, int id) {
		return findView(activity, id, TextView.class).getText().toString();
	}
}
