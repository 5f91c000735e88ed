/*
 * Reacts to any broadcast it receives by reading the notification config. When the service switch
 * is "true" (in any case) and the service type matches GCN, it asks GspNotificationAgent to start
 * GCN polling with the app id, app secret, loop period and push URL. Nothing happens when the
 * config is null or empty, the switch is off, or the type differs.
 */
package com.misarel.gsp.android.notification.gcn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.config.GspConfigManager;
import com.misarel.gsp.android.notification.GspNotificationAgent;

import java.util.Map;

/**
 * 接收广播，按通知配置注册Gcn定时请求服务
 */
public class GcnBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("GcnBroadcastReceiver", "onReceive start ... action=" + intent.getAction());
        Map<String, Object> infoMap = GspConfigManager.getInstance().getNotificationConfig(context);
        if (infoMap != null && !infoMap.isEmpty()) {
            String is_open = (String) infoMap.get("is_open");
            String serviceType = (String) infoMap.get("service_type");
            String sender_id = (String) infoMap.get("sender_id");
            String loopPeriod = (String) infoMap.get("loop_period");
            String pushUrl = (String) infoMap.get("push_url");
            Log.i("GcnBroadcastReceiver", "is_open=" + is_open + ",service_type=" + serviceType + ",sender_id=" + sender_id + ",loop_period=" + loopPeriod
                    + ",push_url=" + pushUrl);

            // 服务开关打开,服务类型是Gcn
            if (is_open != null && is_open.equalsIgnoreCase("true") && serviceType != null && serviceType.equalsIgnoreCase(GspNotificationAgent.TYPE.GCN.toString())) {
                // The context is handed to the hive before any id is read from it.
                GspMetaHive.getInstance().setContext(context);
                String gameUserId = GspMetaHive.getInstance().getGameUserId();
                String gspAppId = GspMetaHive.getInstance().getGspAppId();
                String gspAppKey = GspMetaHive.getInstance().getGspAppSecret();
                // Polling is not started unless all three values are non-null. An empty game user
                // id still passes this check.
                if (gspAppId == null || gspAppKey == null || gameUserId == null) {
                    return;
                }

                Log.i("GcnBroadcastReceiver", "gameUserId=" + gameUserId + ",gspAppId=" + gspAppId);
                // loopPeriod and pushUrl come straight from the config and may be null here.
                GspNotificationAgent.getInstance().registeredForGcnNew(context, gspAppId, gspAppKey, loopPeriod, pushUrl);
            }
        }
    }

}
