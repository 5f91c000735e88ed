/*
 * Gates all logging behind one static switch that is off until setOpen(true). Every output method
 * checks it, covering logcat errors and debug lines, toasts prefixed with the "GSP" tag, and
 * System.out. The flag is shared process-wide.
 */
package com.misarel.gsp.android.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class LogUtils {
	private static String logTag = "GSP";
	
	private static boolean isOpen = false;
	
	public static void e(String text, Throwable error) {
		if (isOpen) {
			Log.e(logTag, text, error);
		}
	}
	
	public static boolean isOpen() {
		return isOpen;
	}
	
	public static void log(String msg) {
		if (isOpen) {
			Log.d(logTag, msg);
		}
	}
	
	public static void logToast(Context context, String str) {
		if (isOpen) {
			str = logTag + ":" + str;
			Toast toast = Toast.makeText(context, str, Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	public static void setOpen(boolean isOpen) {
		LogUtils.isOpen = isOpen;
	}

	public static void systemOut(String text) {
		if (isOpen) {
			System.out.println(text);
		}
	}
}
