/*
 * Callback contract that receives the context and intent of each delivered message.
 */
package com.misarel.gsp.android.notification;

import android.content.Context;
import android.content.Intent;

public interface GSPMessageHandler {
    public void handleMessage(Context context, Intent intent);
}
