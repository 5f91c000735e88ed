package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Stand-in for the GCM client library's registrar (not served by any registry). It checks the
 * device and the manifest, sends GCM the register and unregister requests, and keeps the
 * registration id and the registered-on-server flag where GCMBaseIntentService and the app read
 * them back. GCM itself, Google's server, is not here: it answers with broadcasts.
 */
public final class GCMRegistrar {

	static final String GSF_PACKAGE = "com.google.android.gsf";
	static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	static final String ACTION_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
	static final String PERMISSION_SEND = "com.google.android.c2dm.permission.SEND";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/** Throws when the device has no Google services framework, which GCM needs. */
	public static void checkDevice(Context context) {
		try {
			context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
		}
	}

	/**
	 * Throws unless the manifest declares the app's C2D_MESSAGE permission and a receiver that
	 * only GCM may send to.
	 */
	public static void checkManifest(Context context) {
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		String permission = packageName + ".permission.C2D_MESSAGE";
		try {
			pm.getPermissionInfo(permission, 0);
			PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
			if (info.receivers != null) {
				for (ActivityInfo receiver : info.receivers) {
					if (PERMISSION_SEND.equals(receiver.permission)) {
						return;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
		throw new IllegalStateException("No receiver allowed to receive " + PERMISSION_SEND);
	}

	/** Asks GCM to register the app for these senders; GCM answers with a REGISTRATION broadcast. */
	public static void register(Context context, String... senderIds) {
		StringBuilder senders = new StringBuilder();
		for (String senderId : senderIds) {
			senders.append(senders.length() == 0 ? "" : ",").append(senderId);
		}
		Intent intent = new Intent(ACTION_REGISTER).setPackage(GSF_PACKAGE);
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra("sender", senders.toString());
		context.startService(intent);
	}

	/** Asks GCM to unregister the app; GCM answers with a REGISTRATION broadcast. */
	public static void unregister(Context context) {
		Intent intent = new Intent(ACTION_UNREGISTER).setPackage(GSF_PACKAGE);
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		context.startService(intent);
	}

	/** Nothing of the registrar outlives the app's use of it here, so there is nothing to release. */
	public static void onDestroy(Context context) {
	}

	/** The registration id GCM gave, or "" before registration and after unregistration. */
	public static String getRegistrationId(Context context) {
		// Unlike the GCM library, which clears the stored id once the app's version code changes,
		// this stub keeps returning it.
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String regId) {
		preferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	public static boolean isRegisteredOnServer(Context context) {
		// The flag never lapses here, whereas the library also stores an expiry time and reports
		// false once it has passed.
		return preferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		preferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
