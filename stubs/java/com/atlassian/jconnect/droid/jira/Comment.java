package com.atlassian.jconnect.droid.jira;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the JIRA Mobile Connect library's comment: who wrote it, its text and date, and
 * whether the app's own user (a system user) wrote it.
 */
public class Comment {
	private final String username;
	private final String text;
	private final Date date;
	private final boolean systemUser;

	public Comment(String username, String text, Date date, boolean systemUser) {
		this.username = username;
		this.text = text;
		this.date = date;
		this.systemUser = systemUser;
	}

	public String getUsername() {
		return username;
	}

	public String getText() {
		return text;
	}

	public Date getDate() {
		return date;
	}

	public boolean isSystemUser() {
		return systemUser;
	}

	static Comment fromJson(JSONObject json) throws JSONException {
		return new Comment(json.getString("username"), json.getString("text"), new Date(json.getLong("date")),
				json.optBoolean("systemUser"));
	}

	JSONObject toJson() throws JSONException {
		return new JSONObject().put("username", username).put("text", text).put("date", date.getTime())
				.put("systemUser", systemUser);
	}
}
