package com.atlassian.jconnect.droid.config;

import android.content.Context;
import android.content.Intent;

import com.atlassian.jconnect.droid.service.FeedbackService;

/**
 * Stand-in for the JIRA Mobile Connect library's start: a feedback screen starts the feedback
 * service, which then outlives the screens that bind to it.
 */
public final class JmcInit {

	private JmcInit() {
	}

	public static void start(Context context) {
		context.startService(new Intent(context, FeedbackService.class));
	}
}
