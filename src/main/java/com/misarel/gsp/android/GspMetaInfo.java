package com.misarel.gsp.android;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.misarel.gsp.android.payment.encoding.MetaInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The device and app facts of MetaInfo, with those the DC records add: Beijing time, the install
 * key, the screen size and the device ids.
 */
public class GspMetaInfo extends MetaInfo {

	private static String installKey;
	private static String clientsize;

	/**
	 * Reads the device facts and, on the first init of an install, creates the install key and
	 * keeps it in the engine-shared InstallInfo file.
	 */
	public static void init(Context ctx) {
		MetaInfo.init(ctx);

		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		// Each side in inches is pixels over dots per inch on that axis, and the diagonal comes
		// from Pythagoras. For example, 1080 px at 440 dpi and 1920 px at 440 dpi give 2.45 and
		// 4.36 inches, so "5.0".
		double width = dm.widthPixels / dm.xdpi;
		double height = dm.heightPixels / dm.ydpi;
		// Locale.US keeps the decimal separator a dot whatever the device's locale is.
		clientsize = String.format(Locale.US, "%.1f", Math.sqrt(width * width + height * height));

		GspLocalSetting setting = GspLocalSetting.getInstance();
		// A stored key is reused, so it stays the same across inits and launches. Only a null or
		// empty one is replaced by a new random UUID.
		installKey = setting.getStringValueByKeyWithEngineSameCacheFile(ctx);
		if (installKey == null || installKey.length() == 0) {
			installKey = UUID.randomUUID().toString();
			setting.setStringValueByKeyWithEngineSameCacheFile(ctx, installKey);
		}
	}

	public static String getAppName(Context context) {
		return GspEnvironment.getInstance().getAppName(context);
	}

	public static int getIcon(Context context) {
		return GspEnvironment.getInstance().getIcon(context);
	}

	public static String getBeijingTimeStr() {
		// Built on each call; a SimpleDateFormat is not thread-safe to share.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		// Fixed at UTC+8 with no daylight saving, whatever zone the device is set to.
		format.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		return format.format(new Date());
	}

	/**
	 * The device's offset from UTC in whole hours.
	 */
	public static int getTimeZone() {
		// Uses the offset at the current instant, so daylight saving is included. Integer division
		// truncates toward zero, so UTC+5:30 gives 5 and UTC-3:30 gives -3.
		return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
	}

	/**
	 * The screen's diagonal in inches, such as "4.9".
	 */
	public static String getClientsize() {
		return clientsize;
	}

	public static String getSerialNumber() {
		String serial = getDeviceSerialNumber();
		// When the device serial is null or empty, Build.SERIAL is returned instead.
		return serial == null || serial.length() == 0 ? Build.SERIAL : serial;
	}

	/**
	 * The Android id, or the device UUID where the device gives none.
	 */
	public static String getUdid() {
		String androidId = getAndroidId();
		return androidId == null || androidId.length() == 0 ? getUuid() : androidId;
	}

	public static String getUa() {
		// When the http.agent property is absent or empty, a Dalvik-style agent is built from the
		// build's release, model and id.
		String ua = System.getProperty("http.agent");
		if (ua == null || ua.length() == 0) {
			ua = "Dalvik/2.1.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL
					+ " Build/" + Build.ID + ")";
		}
		return ua;
	}

	public static boolean isAndroidEmulator() {
		// True when the fingerprint, the model or the hardware name matches one of these emulator
		// markers.
		return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
				|| Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
				|| "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE);
	}

	public static String getInstallKey() {
		return installKey;
	}
}
