/*
 * Login callback that delivers its result as a string-to-string HashMap instead of an SdkUserInfo.
 */
package com.misarel.gsp.android;

import java.util.HashMap;

public interface SdkLoginListener {
	public void onFinished(int ret, HashMap<String, String> data);
}
