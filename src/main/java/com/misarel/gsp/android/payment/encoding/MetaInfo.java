/*
 * Gathers app, locale, device, network, telephony and display facts into static fields so other
 * code can read them without a Context. init must run first: it keeps the Context, checks
 * READ_PHONE_STATE, then calls the Context-taking getters and stores their results, and most
 * no-argument getters just return those stored values, or the starting defaults before init.
 * Telephony identifiers come back empty or zero when that permission is missing. getUUID derives
 * an identifier from the stored serial number and IMEI, and isRoot looks for an su binary and
 * checks its listing for a setuid bit.
 */
package com.misarel.gsp.android.payment.encoding;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.conn.util.InetAddressUtils;

public class MetaInfo {
	private static final String TAG = MetaInfo.class.getName();

	/**
	 * Empty until init fills them from the Context's files directory.
	 */
	private static String filesDir = "";
	private static String crashLogDir = "";
	/**
	 * These starting values are what the getters return before init runs; init replaces each one
	 * from the running package and the default Locale.
	 */
	private static String packageName = "com.misarel.happyfish";
	private static String apkVersion = "1.3";
	private static int apkVersionCode = 10300;
	private static String macAddress;
	/**
	 * Set once by init from isRoot; isJailbreak reads it without probing again.
	 */
	private static boolean jailbreak = false;
	private static String language = "zh";
	private static String country = "CN";

	/**
	 * Fields below stay null or zero until init assigns them.
	 */
	private static String deviceModel;
	private static String osVersion;
	private static int sdk;
	private static String machineType;
	private static String deviceName;
	private static String ipAddress;
	private static String phoneNum;
	private static String imei;
	private static String simCountry;
	private static String netOperatorName;
	private static String netOperatorNum;
	private static String iccid;
	private static String imsi;
	private static String sdCardRoot;
	private static float densityIndependentPixel;
	private static int dotsPerInch;
	private static String deviceSerialNumber;
	private static String androidId;
	private static int simNetworkType;
	private static int simPhoneType;
	private static String cpuAbi;
	private static String uuid;
	private static int resolutionWidth;
	private static int resolutionHeight;
	private static String resolution;

	/**
	 * Read by the telephony getters, which skip TelephonyManager and return empty or zero while it
	 * is false; only init sets it.
	 */
	private static boolean phoneStatePermitted = false;

	public static String getAndroidId() {
		return androidId;
	}

	/**
	 * Queries the content resolver on each call; init stores the result for the no-argument
	 * getAndroidId.
	 */
	public static String getAndroidId(Context context) {
		return Settings.System.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	public static String getApkVersion() {
		return apkVersion;
	}

	public static int getApkVersionCode() {
		return apkVersionCode;
	}

	/**
	 * Any failure in the package lookup is swallowed and yields 0.
	 */
	public static int getApkVersionCode(Context context) {
		int versionCode = 0;
		try {
			PackageManager pm = context.getPackageManager();

			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);

			versionCode = pi.versionCode;
		} catch (Exception e) {
		}
		return versionCode;
	}

	/**
	 * Returns null when the package lookup fails or the package has no version name.
	 */
	public static String getApkVersionName(Context context) {
		String versionName = null;
		try {
			PackageManager pm = context.getPackageManager();

			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);

			versionName = pi.versionName;
		} catch (Exception e) {
		}

		return versionName;
	}

	public static String getCountry() {
		return country;
	}

	public static String getCpuAbi() {
		return cpuAbi;
	}

	public static String getCrashLogDir() {
		return crashLogDir;
	}

	public static float getDensityIndependentPixel() {
		return densityIndependentPixel;
	}

	public static float getDensityIndependentPixel(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	public static String getDeviceModel() {
		return deviceModel;
	}

	public static String getDeviceName() {
		return deviceName;
	}

	public static String getDeviceSerialNumber() {
		return deviceSerialNumber;
	}

	/**
	 * Reads the ro.serialno system property through reflection on android.os.SystemProperties; get
	 * is static, so the Class passed as receiver is ignored. Any failure returns an empty string.
	 */
	public static String getDeviceSerialNumber(Context context) {
		String serialNumber = "";
		try {
			Class c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			serialNumber = (String) (get.invoke(c, "ro.serialno"));
		} catch (Exception ignored) {
		}
		return serialNumber;
	}

	public static int getDotsPerInch() {
		return dotsPerInch;
	}

	public static int getDotsPerInch(Context context) {
		return context.getResources().getDisplayMetrics().densityDpi;
	}

	/**
	 * Returns the absolute path only while external storage reports MEDIA_MOUNTED; otherwise null,
	 * which init then stores in sdCardRoot.
	 */
	public static String getExternalStorageDirectory() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File sdDir = Environment.getExternalStorageDirectory();
			return sdDir.getAbsolutePath();
		}
		return null;
	}

	public static String getFilesDir() {
		return filesDir;
	}

	public static String getIccid() {
		return iccid;
	}

	/**
	 * Returns an empty string without READ_PHONE_STATE; with it, whatever TelephonyManager
	 * reports, which may be null, for example with no SIM.
	 */
	public static String getIccid(Context context) {
		String iccid = "";
		if (phoneStatePermitted == false) {
			return iccid;
		}
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		iccid = tm.getSimSerialNumber();
		return iccid;
	}

	public static String getImei() {
		return imei;
	}

	/**
	 * Same permission gate as getIccid; getUUID later treats null, empty, "0", fifteen zeros or
	 * "unknown" from here as no IMEI.
	 */
	public static String getImei(Context context) {
		String imei = "";
		if (phoneStatePermitted == false) {
			return imei;
		}
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		imei = tm.getDeviceId();
		return imei;
	}

	public static String getImsi() {
		return imsi;
	}

	/**
	 * Gated on READ_PHONE_STATE like getIccid.
	 */
	public static String getImsi(Context context) {
		String imsi = "";
		if (phoneStatePermitted == false) {
			return imsi;
		}
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		imsi = tm.getSubscriberId();
		return imsi;
	}

	public static String getIpAddress() {
		return ipAddress;
	}

	public static String getLanguage() {
		return language;
	}

	/**
	 * Scans every interface and each of its addresses and returns the first IPv4 address that is
	 * not loopback; null when none is found or listing the interfaces throws.
	 */
	public static String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();

					if (!inetAddress.isLoopbackAddress()
							&& InetAddressUtils.isIPv4Address(inetAddress
									.getHostAddress())) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (IOException e) {
		}
		return null;
	}

	public static String getMacAddress() {
		return macAddress;
	}

	/**
	 * Strips colons and uppercases, so a colon-separated address becomes twelve uppercase hex
	 * digits; returns twelve zeros when there is no connection info or no address.
	 */
	public static String getMacAddress(Context context) {
		WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wi = wm.getConnectionInfo();
		if (wi != null && wi.getMacAddress() != null) {
			return wi.getMacAddress().replaceAll(":", "").toUpperCase();
		} else {
			return "000000000000";
		}
	}

	public static String getMachineType() {
		return machineType;
	}

	public static String getNetOperatorName() {
		return netOperatorName;
	}

	public static String getNetOperatorName(Context context) {
		TelephonyManager telephonyManager = ((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE));
		return telephonyManager.getNetworkOperatorName();
	}

	public static String getNetOperatorNum() {
		return netOperatorNum;
	}

	public static String getNetOperatorNum(Context context) {
		TelephonyManager telephonyManager = ((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE));
		return telephonyManager.getNetworkOperator();
	}

	/**
	 * Uses the Context kept by init, so calling it before init fails with a NullPointerException.
	 */
	public static int getNetworkInfo() {
		return getNetworkInfo(context);
	}

	/**
	 * Returns -1 with no active network or when it is not connected; otherwise the
	 * ConnectivityManager type constant, such as TYPE_WIFI or TYPE_MOBILE.
	 */
	public static int getNetworkInfo(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		if ((networkInfo == null) || (!networkInfo.isConnected()))
			return -1;

		return networkInfo.getType();
 
	}

	public static String getOsVersion() {
		return osVersion;
	}

	public static String getPackageName() {
		return packageName;
	}

	public static String getPhoneNum() {
		return phoneNum;
	}

	/**
	 * Gated on READ_PHONE_STATE like getIccid.
	 */
	public static String getPhoneNum(Context context) {
		String phoneNumString = "";
		if (phoneStatePermitted == false) {
			return phoneNumString;
		}
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		phoneNumString = tm.getLine1Number();
		return phoneNumString;
	}

	public static String getResolution() {
		return resolution;
	}

	public static int getResolutionHeight() {
		return resolutionHeight;
	}

	public static int getResolutionWidth() {
		return resolutionWidth;
	}

	public static String getSdCardRoot() {
		return sdCardRoot;
	}

	public static int getSdk() {
		return sdk;
	}

	public static String getSimCountry() {
		return simCountry;
	}

	public static String getSimCountry(Context context) {
		TelephonyManager telephonyManager = ((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE));
		return telephonyManager.getSimCountryIso();
	}

	public static int getSimNetworkType() {
		return simNetworkType;
	}

	/**
	 * Returns 0 without READ_PHONE_STATE, so a missing permission cannot be told apart from
	 * TelephonyManager's unknown network type, which is also 0.
	 */
	public static int getSimNetworkType(Context context) {
		int snt = 0;
		if (phoneStatePermitted == false) {
			return snt;
		}
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		snt = tm.getNetworkType();
		return snt;
	}

	public static int getSimPhoneType() {
		return simPhoneType;
	}

	/**
	 * Returns 0 without the permission, the same value as PHONE_TYPE_NONE.
	 */
	public static int getSimPhoneType(Context context) {
		int spt = 0;
		if (phoneStatePermitted == false) {
			return spt;
		}
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		spt = tm.getPhoneType();
		return spt;
	}

	/**
	 * Ignores its Context and works only from the serial number, IMEI and model that init has
	 * already stored. A serial of null, empty, "0" or any case of "unknown" counts as absent, and
	 * the IMEI check also rejects fifteen zeros. The model and a dot prefix whichever id comes
	 * first, so model X1, serial ABC and IMEI 123 give X1.ABC123, while an unusable serial gives
	 * X1.123. The joined text is MD5-hashed, turned into a UUID string and uppercased.
	 */
	@SuppressLint("NewApi")
	public static String getUUID(Context context) {
		String sDeviceSerial = deviceSerialNumber;
		if (sDeviceSerial == null || "".equals(sDeviceSerial)
				|| "0".equals(sDeviceSerial)
				|| "unknown".equals(sDeviceSerial.toLowerCase())) {
			sDeviceSerial = "";
		} else {
			if (deviceModel != null)
				sDeviceSerial = deviceModel + "." + sDeviceSerial;
		}
		String sIMEI = imei;
		if (sIMEI == null || "".equals(sIMEI) || "0".equals(sIMEI)
				|| "000000000000000".equals(sIMEI)
				|| "unknown".equals(sIMEI.toLowerCase())) {
			sIMEI = "";
		} else {
			if ("".equals(sDeviceSerial) && deviceModel != null)
				sIMEI = deviceModel + "." + sIMEI;
		}
		String sId = sDeviceSerial + sIMEI;
		// Returned as is when neither id is usable or when hashing throws.
		String uuid = "00000000-0000-0000-0000-000000000000";
		if (!"".equals(sId)) {
			try {
				MessageDigest messageDigest = MessageDigest.getInstance("MD5");
				messageDigest.update(sId.getBytes("UTF-8"));
				byte[] bMD5 = messageDigest.digest();
				// nameUUIDFromBytes hashes the 16 digest bytes with MD5 again and sets the version
				// 3 and variant bits.
				uuid = UUID.nameUUIDFromBytes(bMD5).toString().toUpperCase();
			} catch (Exception e) {
			}
		}
		return uuid;
	}

	public static String getUuid() {
		return uuid;
	}

	/**
	 * Kept by init for the no-argument getNetworkInfo.
	 */
	private static Context context;

	/**
	 * Call once with a Context before reading the cached getters; calling again refreshes every
	 * cached field.
	 */
	@SuppressLint("NewApi")
	public static void init(Context ctx) {
		context = ctx;
		PackageManager pm = ctx.getPackageManager();
		// Must be set before the telephony getters below run, since each of them consults this
		// flag.
		phoneStatePermitted = PackageManager.PERMISSION_GRANTED == pm
				.checkPermission(
						android.Manifest.permission.READ_PHONE_STATE,
						ctx.getPackageName());

		packageName = ctx.getPackageName();
		apkVersion = getApkVersionName(ctx);
		apkVersionCode = getApkVersionCode(ctx);
		macAddress = getMacAddress(ctx);
		language = Locale.getDefault().getLanguage();
		country = Locale.getDefault().getCountry();
		filesDir = ctx.getFilesDir().getAbsolutePath();
		// Uses apkVersion just computed, giving for example <filesDir>/crashlog-1.3; a null
		// version name is appended as the text null.
		crashLogDir = (new StringBuilder()).append(filesDir)
				.append("/crashlog-").append(apkVersion).toString();
		jailbreak = MetaInfo.isRoot();

		deviceModel = Build.MODEL;
		osVersion = android.os.Build.VERSION.RELEASE;
		sdk = Build.VERSION.SDK_INT;
		machineType = Build.MODEL;
		deviceName = Build.DEVICE;

		ipAddress = getLocalIpAddress();
		phoneNum = getPhoneNum(ctx);
		imei = getImei(ctx);
		simCountry = getSimCountry(ctx);
		netOperatorName = getNetOperatorName(ctx);
		netOperatorNum = getNetOperatorNum(ctx);
		iccid = getIccid(ctx);
		imsi = getImsi(ctx);
		sdCardRoot = getExternalStorageDirectory();
		densityIndependentPixel = getDensityIndependentPixel(ctx);
		dotsPerInch = getDotsPerInch(ctx);

		// Serial number and IMEI must be stored before getUUID runs, because it reads these fields
		// rather than its argument.
		deviceSerialNumber = getDeviceSerialNumber(ctx);
		androidId = getAndroidId(ctx);
		simNetworkType = getSimNetworkType(ctx);
		simPhoneType = getSimPhoneType(ctx);

		cpuAbi = Build.CPU_ABI;

		uuid = getUUID(ctx);

		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		resolutionHeight = dm.heightPixels;
		resolutionWidth = dm.widthPixels;
		// Keeps width as the longer side whatever the orientation, so a 1080 by 1920 portrait
		// screen is stored as width 1920, height 1080 and resolution 1920x1080.
		if (resolutionHeight > resolutionWidth) {
			int temp = resolutionHeight;
			resolutionHeight = resolutionWidth;
			resolutionWidth = temp;
		}
		resolution = (new StringBuilder()).append(resolutionWidth).append("x")
				.append(resolutionHeight).toString();

	}

	/**
	 * False before init, while cpuAbi is still null.
	 */
	public static boolean isCpuArmv7a() {
		if (cpuAbi == null)
			return false;

		return cpuAbi.equals("armeabi-v7a");
	}

	public static boolean isJailbreak() {
		return jailbreak;
	}

	/**
	 * Checks /system/bin, /system/xbin and /data/bin in that order; the first su found picks the
	 * directory for ls -l. With none present it returns false without running anything.
	 */
	public static boolean isRoot() {
		// Look for an su binary and check whether it has the setuid bit
		boolean rooted = false;
		String command = "ls -l /%s/su";
		File root = new File("/system/bin/su");
		if (root.exists()) {
			rooted = true;
			command = String.format(command, "system/bin");
		} else {
			root = new File("/system/xbin/su");
			if (root.exists()) {
				rooted = true;
				command = String.format(command, "system/xbin");
			} else {
				root = new File("/data/bin/su");
				if (root.exists()) {
					rooted = true;
					command = String.format(command, "data/bin");
				}
			}
		}
		if (rooted) {
			Runtime runtime = Runtime.getRuntime();
			InputStream is = null;
			BufferedReader br = null;
			try {
				// Finding su alone is not enough: the result is true only if a listing line has an
				// s in its first four characters, as in -rwsr-xr-x.
				rooted = false;
				Process p = runtime.exec(command);
				is = p.getInputStream();
				String line;
				br = new BufferedReader(new InputStreamReader(is));
				while (null != (line = br.readLine())) {
					// An 's' in the leading permission bits marks setuid
					if (line.length() > 4
							&& line.substring(0, 4).contains("s"))
						rooted = true;
				}
			} catch (Exception e) {
			} catch (Throwable e) {
				// Errors that are not Exceptions propagate, while any Exception from exec or
				// reading leaves the result false; the finally block still closes the streams.
				throw e;
			} finally {
				// Close failures are ignored so they cannot change the result.
				try {
					if (is != null)
						is.close();
					if (br != null)
						br.close();
				} catch (Exception e) {
				}
			}
		}

		return rooted;
	}
}
