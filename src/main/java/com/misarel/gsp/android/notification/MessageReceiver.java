/*
 * Broadcast receiver that passes each received intent to a GSPMessageHandler set through
 * setMessageHandler; with no handler set, intents are only logged.
 */
package com.misarel.gsp.android.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MessageReceiver extends BroadcastReceiver {
	/**
	 * Null until setMessageHandler is called; being protected, subclasses may also assign it
	 * directly.
	 */
	protected GSPMessageHandler handler = null;

	/**
	 * Hands the received intent to the registered handler, if any.
	 */
	protected void handleMessage(Context context, Intent intent) {
		if (handler != null) {
			handler.handleMessage(context, intent);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("com.misarel.gsp.android.notification", "|====================|");
		handleMessage(context, intent);
	}

	public void setMessageHandler(GSPMessageHandler imp) {
		handler = imp;
	}

}
