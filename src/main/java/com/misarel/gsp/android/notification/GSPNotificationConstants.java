/*
 * String constants shared by the notification code: the broadcast action and its message extra
 * key, plus a service class name.
 */
package com.misarel.gsp.android.notification;

public final class GSPNotificationConstants {
	public static final String NOTIFY_KEY = "gsp.notify";
    public static final String HANDLE_MESSAGE_ACTION = "com.misarel.gsp.android.notification.HANDLE_MESSAGE";
    public static final String DEFAULT_INTENT_SERVICE_CLASS_NAME =
        "com.misarel.gsp.android.notification.gcm.GSPGCMIntentService";
}
