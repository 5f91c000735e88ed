/*
 * Eager singleton that reads and writes string values in the private SharedPreferences file
 * "gsp_client_config". The Context is passed on each call and never stored.
 */
package com.misarel.gsp.android.base.config;

import android.content.Context;
import android.content.SharedPreferences;

public class GSPClientLConfig {

	private static GSPClientLConfig instance = new GSPClientLConfig();

	private static final String GSPCLIENTCONFIG = "gsp_client_config";

	private GSPClientLConfig() {
	}

	public static GSPClientLConfig getInstance() {
		return instance;
	}

	public String getStringValueByKey(Context context, String key) {
		SharedPreferences shared = context.getSharedPreferences(GSPCLIENTCONFIG, Context.MODE_PRIVATE);
		// A missing key returns an empty string, never null.
		return shared.getString(key, "");
	}

	public void setStringValueByKey(Context context, String key, String value) {
		SharedPreferences shared = context.getSharedPreferences(GSPCLIENTCONFIG, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = shared.edit();
		edit.putString(key, value);
		// commit() writes synchronously, so the call blocks until the value is stored.
		edit.commit();
	}

}
