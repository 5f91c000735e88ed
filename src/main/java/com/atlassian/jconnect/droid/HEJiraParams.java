package com.atlassian.jconnect.droid;

import android.content.Context;

/**
 * What the feedback screens send with an issue: the game user id and the question type chosen as
 * its category, with the context the customer support module was started with.
 */
public class HEJiraParams {

	/**
	 * Created eagerly when the class loads; the constructor is private, so getInstace always
	 * returns this one instance.
	 */
	private static HEJiraParams instance = new HEJiraParams();

	private Context context;
	private String uid;
	private String category;

	private HEJiraParams() {
	}

	public static HEJiraParams getInstace() {
		return instance;
	}

	/**
	 * Only the context is set here; uid and category stay null until their setters are called.
	 */
	public void init(Context context) {
		this.context = context;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}
}
