/*
 * Receives a login result code together with an SdkUserInfo describing the user.
 */
package com.misarel.gsp.android;

public interface SdkLoginCallback {
    public void onFinished(int retCode, SdkUserInfo userInfo);
}
