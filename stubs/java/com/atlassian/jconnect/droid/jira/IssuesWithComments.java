package com.atlassian.jconnect.droid.jira;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the JIRA Mobile Connect library's issue list. DUMMY stands for "nothing known
 * yet", before any list was kept.
 */
public class IssuesWithComments {

	public static final IssuesWithComments DUMMY = new IssuesWithComments(new ArrayList<Issue>());

	private final List<Issue> issues;

	public IssuesWithComments(List<Issue> issues) {
		this.issues = issues;
	}

	public static boolean isDummyIssues(IssuesWithComments issues) {
		return issues == null || issues == DUMMY;
	}

	public boolean hasIssues() {
		return !issues.isEmpty();
	}

	public List<Issue> issues() {
		return issues;
	}
}
