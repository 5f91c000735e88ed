package com.igexin.a.a.c;

import android.util.Log;

/**
 * Stand-in for the push SDK's log.
 */
public class a {
	public static void b(String message) {
		Log.d("PushSocket", message);
	}
}
