/*
 * Holds process-wide static settings: setters store values that getters return anywhere in the
 * app, with no validation and no synchronization.
 */
package com.misarel.gsp.android;

public class SdkParams {
	/**
	 * Every setting starts as false or empty and keeps that default until its setter runs, so set
	 * values before any code that reads them.
	 */
	private static  boolean debugMode = false;
	private static  boolean landScape = false;
	private static  boolean bgTransparent = false;
	/**
	 * Starts as an empty string rather than null, but setAppId stores whatever it is given,
	 * including null.
	 */
	private static  String appId = "";
	private static  boolean isAutoLogin = false;
	private static  String rsaPublicKey = "";

	public static String getAppId() {
		return appId;
	}

    public static String getRsaPublicKey() { return rsaPublicKey; }

	public static boolean isAutoLogin() {
		return isAutoLogin;
	}

	public static boolean isBgTransparent() {
		return bgTransparent;
	}

	public static boolean isDebugMode() {
		return debugMode;
	}

	public static boolean isLandScape() {
		return landScape;
	}

	public static void setAppId(String appId) {
		SdkParams.appId = appId;
	}

	public static void setAutoLogin(boolean isAutoLogin) {
		SdkParams.isAutoLogin = isAutoLogin;
	}

	public static void setBgTransparent(boolean bgTransparent) {
		SdkParams.bgTransparent = bgTransparent;
	}

	public static void setDebugMode(boolean debugMode) {
		SdkParams.debugMode = debugMode;
	}

	public static void setLandScape(boolean landScape) {
		SdkParams.landScape = landScape;
	}

    public static void setRsaPublicKey(String rsaPublicKey) { SdkParams.rsaPublicKey = rsaPublicKey; }
 }
