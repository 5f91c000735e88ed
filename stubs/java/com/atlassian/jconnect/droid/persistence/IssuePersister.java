package com.atlassian.jconnect.droid.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.atlassian.jconnect.droid.jira.Issue;
import com.atlassian.jconnect.droid.jira.IssuesWithComments;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stand-in for the JIRA Mobile Connect library's cache of the user's issues, kept as JSON in the
 * app's preferences.
 */
public class IssuePersister {
	private static final String PREFERENCES = "jconnect_issues";
	private static final String KEY_ISSUES = "issues";

	private final SharedPreferences preferences;

	public IssuePersister(Context context) {
		preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/** The issues last kept, or IssuesWithComments.DUMMY when none were. */
	public IssuesWithComments getIssues() {
		String stored = preferences.getString(KEY_ISSUES, null);
		if (stored == null) {
			return IssuesWithComments.DUMMY;
		}
		try {
			JSONArray array = new JSONArray(stored);
			List<Issue> issues = new ArrayList<Issue>();
			for (int i = 0; i < array.length(); i++) {
				issues.add(Issue.fromJson(array.getJSONObject(i)));
			}
			return new IssuesWithComments(issues);
		} catch (JSONException e) {
			return IssuesWithComments.DUMMY;
		}
	}

	public void saveIssues(IssuesWithComments issues) throws JSONException {
		JSONArray array = new JSONArray();
		for (Issue issue : issues.issues()) {
			array.put(issue.toJson());
		}
		preferences.edit().putString(KEY_ISSUES, array.toString()).commit();
	}
}
