/*
 * Polls a push URL on a fixed-rate Timer while the service runs and hands each returned message to
 * GspNotificationAgent. The first start command reads the app id, app key, period and URL from the
 * intent extras and schedules the task. Later start commands are ignored, because isStart stays
 * true until onDestroy cancels the timer. Each tick reads the current game user id, posts a signed
 * request and parses the reply as a JSON array of message objects.
 */
package com.misarel.gsp.android.notification.gcn;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.base.crypto.SecretUtils;
import com.misarel.gsp.android.notification.GspNotificationAgent;
import com.misarel.gsp.android.utils.HttpUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NotificationService extends Service {
    /**
     * A cancelled Timer accepts no new tasks, so this instance schedules at most once.
     */
    private Timer m_timer = new Timer();
    /**
     * Keeps repeated onStartCommand calls from scheduling a second polling task.
     */
    private boolean isStart = false;

    private String gspAppId = null;
    private String gspAppKey = null;
    private String m_pushurl = "http://203.0.113.76:8029/apis/l";
    /**
     * Value in milliseconds, replaced by the "period" extra when that extra is present.
     */
    private int period = 60000; // default period : 1min

    @Override
    public void onCreate() {
        Log.i("NotificationService", "NotificationService,OnCreate start");
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i("NotificationService", "NotificationService,onDestroy start");
        m_timer.cancel();
        isStart = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("NotificationService", "onStartCommand start,flags=" + flags + ",startId=" + startId + ",isStart=" + isStart);
        if (!isStart) {
            isStart = true;

            // The extras must be present, and "period" must parse as an int of milliseconds; for
            // example, "300000" polls every five minutes.
            Bundle extras = intent.getExtras();
            gspAppId = extras.getString("gspAppId");
            gspAppKey = extras.getString("gspAppKey");
            String period_str = extras.getString("period");
            String pushurl = extras.getString("pushurl");
            if (period_str != null) {
                period = Integer.parseInt(period_str);
            }
            if (pushurl != null) {
                m_pushurl = pushurl;
            }
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    String gameUserId = GspMetaHive.getInstance().getGameUserId();
                    if (gameUserId != null && !"".equalsIgnoreCase(gameUserId)) {
                        receiveNotification(gspAppId, gspAppKey, gameUserId);
                    } else {
                        Log.i("NotificationService", ">>>>gameUserId is null...");
                    }
                }
            };
            // 每隔period毫秒执行一次
            m_timer.schedule(task, 0, period);
        }

        // If the system kills the service, it restarts it with the last intent, so the extras are
        // available again.
        return START_REDELIVER_INTENT;
    }

    private void receiveNotification(String appId, String appKey, String userId) {
        Log.i("NotificationService", "receiveNotification start...");
        // The time is in whole seconds. The signature is the first 10 characters of the MD5 string
        // over appId, time, userId and appKey joined in that order, so the server must rebuild the
        // same string to check it.
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        Map<String, String> postData = new HashMap<String, String>();
        postData.put("a", appId);
        postData.put("t", time);
        postData.put("u", userId);

        String signStr = appId + time + userId + appKey;
        String sign = SecretUtils.getMD5Str(signStr).substring(0, 10);
        postData.put("s", sign);
        Log.d("NotificationService", "paraStr=" + postData.toString());

        String result = null;
        try {
            result = HttpUtils.stringFromPost(m_pushurl, postData);
        } catch (IOException e) {
            Log.d("NotificationService", "IOException=" + e.toString());
            return;
        }
        // A null or empty reply means there is nothing to deliver. A reply whose top-level value
        // is not an array, such as an object, fails the cast and is caught by the generic handler.
        if (result != null && !result.equals("")) {
            Log.d("NotificationService", "result=" + result);
            JSONTokener jsonParser = new JSONTokener(result);
            JSONArray jsonArray = null;
            try {
                jsonArray = (JSONArray) jsonParser.nextValue();
                if (jsonArray == null) {
                    return;
                }
            } catch (JSONException e) {
                Log.d("NotificationService", "JSONArray Exception=" + e.toString());
                return;
            } catch (Exception e) {
                Log.d("NotificationService", "Exception=" + e.toString());
                return;
            }

            Context context = getApplicationContext();
            // An element that is not an object is logged and skipped, so one malformed entry does
            // not drop the rest.
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    handleMessage(context, jsonObject);
                } catch (JSONException e) {
                    Log.d("NotificationService", "JSONArray get msg Exception=" + e.toString());
                    continue;
                }
            }
        }
    }

    private void handleMessage(Context context, JSONObject jsonObject) {
        String msg = "";
        String id = "";
        int nid = 0;
        // message is required and its absence drops the entry. id and nid are optional and default
        // to "" and 0; a nid of "7" becomes 7, while "x" stays 0.
        try {
            msg = jsonObject.getString("message");
        } catch (JSONException e) {
            Log.d("NotificationService", "JSONArray get msg Exception=" + e.toString());
            return;
        }
        try {
            id = jsonObject.getString("id");
        } catch (JSONException e) {
            Log.d("NotificationService", "JSON Exception,id is null:" + e.toString());
        }
        try {
            String nid_str = jsonObject.getString("nid");
            nid = Integer.parseInt(nid_str);
        } catch (JSONException e) {
            Log.d("NotificationService", "JSON Exception,nid is null:" + e.toString());
        } catch (Exception e) {
            Log.d("NotificationService", "Exception,nid is null:" + e.toString());
        }

        GspNotificationAgent.getInstance().handleNotification(context, msg, id, nid);
    }

}
