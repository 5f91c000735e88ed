/*
 * Handles GCM callbacks: it supplies the sender id from the notification config, turns each pushed
 * message into a call to GspNotificationAgent.handleNotification, and reports registration and
 * unregistration to the game server through ServerUtilities. Those reports carry the game user id
 * and the device MAC address. Error and deleted-message callbacks only log. Reports are skipped
 * while no non-empty game user id is known, and unregistration also requires the registrar to mark
 * the device as registered on the server.
 */
package com.misarel.gsp.android.notification.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.GspMetaInfo;
import com.misarel.gsp.android.config.GspConfigManager;
import com.misarel.gsp.android.notification.GspNotificationAgent;
import com.misarel.gsp.android.notification.ServerUtilities;

import java.util.Map;

public class GSPGCMIntentService extends GCMBaseIntentService {
    public static final String LOG_TAG = GSPGCMIntentService.class.getName();

    @Override
    protected String[] getSenderIds(Context context) {
        // The returned array always has exactly one entry, which is null when the config holds no
        // sender_id.
        Map<String, Object> infoMap = GspConfigManager.getInstance().getNotificationConfig(context);
        String senderId = (String) infoMap.get("sender_id");
        return new String[] { senderId };
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i(LOG_TAG, "Received deleted messages notification:" + total);
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.d(LOG_TAG, "Received error: " + errorId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i("onMessage", "Received message");
        // Each missing extra keeps its default: empty message, empty id, nid 0. A nid that does
        // not parse as an int, such as "abc", also leaves nid at 0 instead of aborting delivery.
        String msg = "";
        String id = "";
        int nid = 0;
        if (intent.getStringExtra("message") != null) {
            msg = intent.getStringExtra("message");
        }
        if (intent.getStringExtra("id") != null) {
            id = intent.getStringExtra("id");
        }
        if (intent.getStringExtra("nid") != null) {
            String nid_str = intent.getStringExtra("nid");
            try {
                nid = Integer.parseInt(nid_str);
            } catch (Exception e) {
                Log.d("onMessage", "nid is not int");
            }
        }
        Log.d("onMessage", "msg=" + msg + ",id=" + id + ",nid=" + nid);
        GspNotificationAgent.getInstance().handleNotification(context, msg, id, nid);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.d(LOG_TAG, "Received recoverable error: " + errorId);
        // Delegating to the base class keeps its decision on whether to retry.
        return super.onRecoverableError(context, errorId);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i(LOG_TAG, "Device registered: regId = " + registrationId + ",notification reg game server");
        // 上报game_server
        String gameUserId = GspMetaHive.getInstance().getGameUserId();
        String macAddress = GspMetaInfo.getMacAddress(context);
        Log.d(LOG_TAG, "macAddress=" + macAddress);
        // With a null or empty game user id the registration id is only logged and never sent to
        // the server.
        if (gameUserId != null && !"".equals(gameUserId)) {
            ServerUtilities.register(context, gameUserId, registrationId, macAddress);
        }
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.d(LOG_TAG, "Device unregistered");
        // 上报game_server
        String gameUserId = GspMetaHive.getInstance().getGameUserId();
        String macAddress = GspMetaInfo.getMacAddress(context);

        // Both conditions must hold before unregistration is reported; each failing case is logged
        // separately.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            if (gameUserId != null && !"".equals(gameUserId)) {
                Log.d(LOG_TAG, "ServerUtilities.unregister begin");
                ServerUtilities.unregister(context, gameUserId, registrationId, macAddress);
            } else {
                Log.d(LOG_TAG, "GCMRegistrar gameUserId is null");
            }
        } else {
            Log.d(LOG_TAG, "Ignoring unregister callback");
        }
    }
}
