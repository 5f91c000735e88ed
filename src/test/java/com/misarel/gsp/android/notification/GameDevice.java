/*
 * Sets up the Robolectric package manager to look like a device with Google services and a
 * launchable game activity, and reads back the notifications the SDK posted through the shadow
 * NotificationManager.
 */
package com.misarel.gsp.android.notification;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

/** The device and the game around the SDK: Google services, the game's launch activity. */
final class GameDevice {

	/**
	 * The notification tests expect each notification's open intent to target this component.
	 */
	static final ComponentName LAUNCHER = new ComponentName("com.misarel.gsp.android", "com.game.MainActivity");

	private GameDevice() {
	}

	static void installGoogleServices(Application app) {
		// A PackageInfo with only the package name set is enough for the shadow package manager to
		// list the package as installed.
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		shadowOf(app.getPackageManager()).installPackage(gsf);
	}

	static void installLauncher(Application app) {
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(LAUNCHER);
		// The MAIN action with the LAUNCHER category lets a launch-intent query for the package
		// resolve to LAUNCHER.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(LAUNCHER, filter);
	}

	static Notification notification(Application app, int id) {
		// This returns null while no notification with that id has been posted, which the tests
		// use as a wait condition.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	static int notificationCount(Application app) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}
}
