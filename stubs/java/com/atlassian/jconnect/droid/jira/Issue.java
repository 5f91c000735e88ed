package com.atlassian.jconnect.droid.jira;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the JIRA Mobile Connect library's issue: its key, title, last update and comments,
 * passed between the feedback screens as a Parcelable.
 */
public class Issue implements Parcelable {
	private final String key;
	private final String title;
	private final Date dateUpdated;
	private final List<Comment> comments;

	public Issue(String key, String title, Date dateUpdated, List<Comment> comments) {
		this.key = key;
		this.title = title;
		this.dateUpdated = dateUpdated;
		this.comments = comments;
	}

	public String getKey() {
		return key;
	}

	public String getTitle() {
		return title;
	}

	public Date getDateUpdated() {
		return dateUpdated;
	}

	public List<Comment> getComments() {
		return comments;
	}

	public static Issue fromJson(JSONObject json) throws JSONException {
		List<Comment> comments = new ArrayList<Comment>();
		JSONArray array = json.optJSONArray("comments");
		for (int i = 0; array != null && i < array.length(); i++) {
			comments.add(Comment.fromJson(array.getJSONObject(i)));
		}
		return new Issue(json.getString("key"), json.getString("summary"), new Date(json.getLong("dateUpdated")),
				comments);
	}

	public JSONObject toJson() throws JSONException {
		JSONArray array = new JSONArray();
		for (Comment comment : comments) {
			array.put(comment.toJson());
		}
		return new JSONObject().put("key", key).put("summary", title).put("dateUpdated", dateUpdated.getTime())
				.put("comments", array);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		try {
			out.writeString(toJson().toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static final Parcelable.Creator<Issue> CREATOR = new Parcelable.Creator<Issue>() {
		@Override
		public Issue createFromParcel(Parcel in) {
			try {
				return fromJson(new JSONObject(in.readString()));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public Issue[] newArray(int size) {
			return new Issue[size];
		}
	};
}
