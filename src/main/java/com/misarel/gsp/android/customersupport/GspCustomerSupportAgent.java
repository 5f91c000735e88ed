/*
 * Keeps one shared instance that links a feedback module to the host's module interface. init and
 * setGameUserId pass their arguments on to the HEJiraParams singleton. Each show method reads the
 * user id back through getUid and acts only when that id is non-null and non-empty: it either
 * opens the contact dialog or starts FeedbackMainActivity. moduleInfo always returns null.
 */
package com.misarel.gsp.android.customersupport;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.atlassian.jconnect.droid.HEJiraParams;
import com.atlassian.jconnect.droid.activity.FeedbackMainActivity;
import com.atlassian.jconnect.droid.dialog.ContactUsDialog;
import com.misarel.gsp.android.GspModule;
import com.misarel.gsp.android.exception.GspException;

import java.util.Map;

public class GspCustomerSupportAgent implements GspModule {

	/**
	 * Created eagerly when the class loads, so getInstance needs no locking and always returns
	 * this same object.
	 */
	private static GspCustomerSupportAgent instance = new GspCustomerSupportAgent();

	private GspCustomerSupportAgent() {
	}
	
	public static GspCustomerSupportAgent getInstance() {
		return instance;
	}
	
	@Override
	public void init(Context context) throws GspException {
		HEJiraParams.getInstace().init(context);
	}

	@Override
	public Map moduleInfo() throws GspException {
		// Callers must handle a null result; no module information is supplied.
		return null;
	}

	@Override
	public void setGameUserId(String userId) throws GspException {
		HEJiraParams.getInstace().setUid(userId);
	}

	public void showJiraDialog(Context context) {
		String userId = HEJiraParams.getInstace().getUid();
		// With a null or empty id the dialog is skipped and only the id is logged, so the user
		// sees nothing.
		if (userId != null && !userId.equals("")) {
			ContactUsDialog.showDialog(context);
		} else {
			Log.i("GspCustomerSupportAgent", "userId=" + userId);
		}
	}

	/**
	 * Starts FeedbackMainActivity, the same target the inbox and main variants below use; with no
	 * id it returns silently without logging.
	 */
	public void showJiraFeedbackActivity(Context context) {

		String userId = HEJiraParams.getInstace().getUid();
		if (userId != null && !userId.equals("")) {
			Intent intent = new Intent(context, FeedbackMainActivity.class);
			context.startActivity(intent);
		}
	}

	public void showJiraFeedbackInboxActivity(Context context) {
		String userId = HEJiraParams.getInstace().getUid();
		if (userId != null && !userId.equals("")) {
			Intent intent = new Intent(context, FeedbackMainActivity.class);
			context.startActivity(intent);
		}
	}

	public void showJiraFeedbackMainActivity(Context context) {
		String userId = HEJiraParams.getInstace().getUid();
		if (userId != null && !userId.equals("")) {
			Intent intent = new Intent(context, FeedbackMainActivity.class);
			context.startActivity(intent);
		}
	}
}
