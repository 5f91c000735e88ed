package com.misarel.gsp.android.utils;

/**
 * Base64 text of bytes, in lines of 76 characters as the DC upload takes it.
 */
public class Base64 {
	public static String encode(byte[] data) {
		// DEFAULT pads the output with '=' and breaks lines with newlines.
		return android.util.Base64.encodeToString(data, android.util.Base64.DEFAULT);
	}
}
