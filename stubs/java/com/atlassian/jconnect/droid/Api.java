package com.atlassian.jconnect.droid;

import android.content.Intent;

import com.atlassian.jconnect.droid.jira.Issue;

/**
 * Stand-in for the JIRA Mobile Connect library's entry points that the fork calls: reading the
 * issue that a feedback screen was opened with.
 */
public final class Api {

	public static final String EXTRA_ISSUE = "com.atlassian.jconnect.droid.issue";

	private Api() {
	}

	public static Issue getIssue(Intent intent) {
		return intent.getParcelableExtra(EXTRA_ISSUE);
	}
}
