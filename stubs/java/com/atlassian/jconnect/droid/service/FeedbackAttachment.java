package com.atlassian.jconnect.droid.service;

/**
 * Stand-in for the JIRA Mobile Connect library's attachment: a named file sent with feedback. A
 * temporary one is deleted once sent; a persistent one is kept.
 */
public class FeedbackAttachment {
	private final String name;
	private final String path;
	private final boolean temporary;

	private FeedbackAttachment(String name, String path, boolean temporary) {
		this.name = name;
		this.path = path;
		this.temporary = temporary;
	}

	public static FeedbackAttachment temporary(String name, String path) {
		return new FeedbackAttachment(name, path, true);
	}

	public static FeedbackAttachment persistent(String name, String path) {
		return new FeedbackAttachment(name, path, false);
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public boolean isTemporary() {
		return temporary;
	}
}
