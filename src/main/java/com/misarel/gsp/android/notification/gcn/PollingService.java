/*
 * Performs one poll of the push URL per start command on a single background thread, and hands
 * each message in the JSON array reply to GspNotificationAgent. Each start command overwrites the
 * shared app id, app key and URL fields from its extras before queuing a job. A partial wake lock
 * is held for the whole job, so the CPU stays awake until the request and message handling finish.
 * No timer is kept here; each poll comes from a start command.
 */
package com.misarel.gsp.android.notification.gcn;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.base.crypto.SecretUtils;
import com.misarel.gsp.android.notification.GspNotificationAgent;
import com.misarel.gsp.android.utils.HttpUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PollingService extends Service {
    /**
     * With a single thread, polls run one at a time in the order their start commands arrived.
     */
    private ExecutorService executor;

    private String gspAppId = null;
    private String gspAppKey = null;
    private String m_pushurl = "http://203.0.113.76:8029/apis/l";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.i("PollingService", "PollingService,onCreate");
        // Created here because Android calls onCreate before any onStartCommand, which needs the
        // executor.
        executor = Executors.newSingleThreadExecutor();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.i("PollingService", "PollingService,onDestroy start");
        // shutdown lets already queued polls finish but rejects new ones.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        Log.i("PollingService", "onStartCommand start,flags=" + flags + ",startId=" + startId);
        // With a null intent there are no extras to read, so no poll is queued.
        if (intent == null) {
            Log.i("PollingService", "intent == null,onStartCommand return.");
            return super.onStartCommand(intent, flags, startId);
        }
        Bundle extras = intent.getExtras();
        // The queued job reads these fields when it runs, not when it is queued, so a later start
        // command can change the values an earlier queued job uses.
        gspAppId = extras.getString("gspAppId");
        gspAppKey = extras.getString("gspAppKey");
        String pushurl = extras.getString("pushurl");
        if (pushurl != null) {
            m_pushurl = pushurl;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The lock is released in finally, so it is freed even if the poll throws.
                PowerManager.WakeLock wakeLock = acquireWakeLock();
                try {
                    // The hive gets this service as its context before the game user id is read.
                    GspMetaHive.getInstance().setContext(PollingService.this);
                    String gameUserId = GspMetaHive.getInstance().getGameUserId();
                    if (gameUserId != null && !"".equalsIgnoreCase(gameUserId)) {
                        receiveNotification(gspAppId, gspAppKey, gameUserId);
                    } else {
                        Log.i("PollingService", ">>>>gameUserId is null...");
                    }
                } finally {
                    releaseWakeLock(wakeLock);
                }
            }
        });
        return super.onStartCommand(intent, flags, startId);
    }

    private PowerManager.WakeLock acquireWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen may be off. Each call creates
        // a separate lock that is released by releaseWakeLock.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PollingService");
        if (wakeLock != null) {
            wakeLock.acquire();
        }
        return wakeLock;
    }

    private void releaseWakeLock(PowerManager.WakeLock wakeLock) {
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    private void receiveNotification(String appId, String appKey, String userId) {
        Log.i("PollingService", "receiveNotification start...");
        // The timestamp is in whole seconds. The signature is the first 10 characters of the MD5
        // string over appId, time, userId and appKey joined in that order, so the server must
        // rebuild the same string.
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        Map<String, String> postData = new HashMap<String, String>();
        postData.put("a", appId);
        postData.put("t", time);
        postData.put("u", userId);

        String signStr = appId + time + userId + appKey;
        String sign = SecretUtils.getMD5Str(signStr).substring(0, 10);
        postData.put("s", sign);
        Log.d("PollingService", "paraStr=" + postData.toString());

        String result = null;
        try {
            result = HttpUtils.stringFromPost(m_pushurl, postData);
        } catch (IOException e) {
            Log.d("PollingService", "IOException=" + e.toString());
            return;
        }
        // A null or empty reply means there is nothing to deliver. A top-level value that is not
        // an array fails the cast and ends this poll through the generic handler.
        if (result != null && !result.equals("")) {
            Log.d("PollingService", "result=" + result);
            JSONTokener jsonParser = new JSONTokener(result);
            JSONArray jsonArray = null;
            try {
                jsonArray = (JSONArray) jsonParser.nextValue();
                if (jsonArray == null) {
                    return;
                }
            } catch (JSONException e) {
                Log.d("PollingService", "JSONArray Exception=" + e.toString());
                return;
            } catch (Exception e) {
                Log.d("PollingService", "Exception=" + e.toString());
                return;
            }

            Context context = getApplicationContext();
            // A non-object element is logged and skipped, while the remaining elements are still
            // delivered.
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    handleMessage(context, jsonObject);
                } catch (JSONException e) {
                    Log.d("PollingService", "JSONArray get msg Exception=" + e.toString());
                    continue;
                }
            }
        }
    }

    private void handleMessage(Context context, JSONObject jsonObject) {
        String msg = "";
        String id = "";
        int nid = 0;
        // message is required and its absence drops the entry. id defaults to "" and nid to 0; a
        // nid of "12" becomes 12, while a non-numeric one stays 0.
        try {
            msg = jsonObject.getString("message");
        } catch (JSONException e) {
            Log.d("PollingService", "JSONArray get msg Exception=" + e.toString());
            return;
        }
        try {
            id = jsonObject.getString("id");
        } catch (JSONException e) {
            Log.d("PollingService", "JSON Exception,id is null:" + e.toString());
        }
        try {
            String nid_str = jsonObject.getString("nid");
            nid = Integer.parseInt(nid_str);
        } catch (JSONException e) {
            Log.d("PollingService", "JSON Exception,nid is null:" + e.toString());
        } catch (Exception e) {
            Log.d("PollingService", "Exception,nid is null:" + e.toString());
        }

        GspNotificationAgent.getInstance().handleNotification(context, msg, id, nid);
    }

}
