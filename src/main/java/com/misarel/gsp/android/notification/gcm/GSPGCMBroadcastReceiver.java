/*
 * Routes incoming GCM broadcasts to GSPGCMIntentService by returning that service's fully
 * qualified class name to the base receiver.
 */
package com.misarel.gsp.android.notification.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GSPGCMBroadcastReceiver extends GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return "com.misarel.gsp.android.notification.gcm.GSPGCMIntentService";
	}
}
