/*
 * A process-wide singleton holding the parsed configuration map for each module: ad, ad walls,
 * customer service, DC, notification and payment. init starts a GetConfigInfoAsyncTask. That task
 * fills the maps on a background thread through GspConfigParseHelper, which calls the setters, and
 * then reads the check methods to report readiness. The static helpers build the request URL and
 * file name the task sends. getDcConfig and getNotificationConfig can also refill their maps
 * lazily from the locally cached config JSON.
 */
package com.misarel.gsp.android.config;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.misarel.gsp.android.CallbackGetConfigInfo;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.GspLocalSetting;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.exception.GspException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GspConfigManager {
	private static final String LOG_TAG = GspConfigManager.class.getName();

	/**
	 * Created eagerly, so every caller and the background task share these maps for the life of
	 * the process.
	 */
	private static GspConfigManager instance = new GspConfigManager();

	/**
	 * For app id "42" this yields "App42".
	 */
	public static String getConfigFileName(String gspAppId) {
		return "App" + gspAppId;
	}

	public static GspConfigManager getInstance() {
		return GspConfigManager.instance;
	}

	/**
	 * For app id "42", the result is the server address followed by "/rest_v3/app_42/config",
	 * using the current RESTFUL_API_VERSION.
	 */
	public static String getRestUrl() throws GspException {
		String gspAppId = GspMetaHive.getInstance().getGspAppId();
		StringBuilder builder = new StringBuilder(String.valueOf(GspEnvironment.getInstance()
				.getServerAddress()));
		builder.append("/");
		builder.append(RESTFUL_API_VERSION);
		builder.append("/app_");
		builder.append(gspAppId);
		builder.append("/config");
		return builder.toString();
	}

	/**
	 * Public and mutable; changing it alters both the URL built above and the version logged by
	 * init.
	 */
	public static String RESTFUL_API_VERSION = "rest_v3";

	private Map<String, Object> adConfig = null;

	private Map<String, Object> adWallsConfig = null;

	private Map<String, Object> customerServiceConfig = null;

	private Map<String, Object> dcConfig = null;
	private Map<String, Object> notificationConfig = null;

	/**
	 * Payment starts as an empty map rather than null, but checkPaymentConfig still returns false
	 * until a parse stores entries.
	 */
	private Map<String, Object> paymentConfig = new HashMap<String, Object>();

	private GspConfigManager() {
		super();
	}

	/**
	 * Each check method returns true only for a non-null, non-empty map.
	 */
	public boolean checkAdConfig() {
		if (adConfig != null && !adConfig.isEmpty()) {
			return true;
		}
		return false;
	}

	public boolean checkCustomerServiceConfig() {
		if (customerServiceConfig != null && !customerServiceConfig.isEmpty()) {
			return true;
		}
		return false;
	}

	public boolean checkDcConfig() {
		if (dcConfig != null && !dcConfig.isEmpty()) {
			return true;
		}
		return false;
	}

	public boolean checkNotificationConfig() {
		if (notificationConfig != null && !notificationConfig.isEmpty()) {
			return true;
		}
		return false;
	}

	public boolean checkPaymentConfig() {
		if (paymentConfig != null && !paymentConfig.isEmpty()) {
			return true;
		}
		return false;
	}

	public Map<String, Object> getAdConfig() {
		return adConfig;
	}

	public Map<String, Object> getAdWallsConfig() {
		return adWallsConfig;
	}

	public Map<String, Object> getCustomerServiceConfig() {
		return customerServiceConfig;
	}

	/**
	 * When the map is missing or empty, it re-parses the DC node from the locally cached config
	 * JSON. The parse stores its result through setDcConfig.
	 */
	public Map<String, Object> getDcConfig(Context context) {
		if (dcConfig == null || dcConfig.isEmpty()) {
			// load dc config from local
			JSONObject localGameConfigJsonRes;
			String localJsonRes = null;
			try {
				GspLocalSetting localSetting = GspLocalSetting.getInstance();
				localJsonRes = localSetting.getStringValueByKey(context,
						GspLocalSetting.KEY.game_config_info_json_fromat);
				if (localJsonRes != null) {
					localGameConfigJsonRes = new JSONObject(localJsonRes);
					if (localGameConfigJsonRes != null) {
						GspConfigParseHelper
								.parseDcConfigInfo(localGameConfigJsonRes);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// May still be null, for example when the cache has no "dc" node or its is_open is not
		// "true".
		return dcConfig;
	}

	public Map<String, Object> getNotificationConfig(Context context) {
		if (notificationConfig == null || notificationConfig.isEmpty()) {
			JSONObject localGameConfigJsonRes;
			String localJsonRes = null;
			try {
				GspLocalSetting localSetting = GspLocalSetting.getInstance();
				localJsonRes = localSetting.getStringValueByKey(context,
						GspLocalSetting.KEY.game_config_info_json_fromat);
				// Unlike getDcConfig, an empty cached string is also skipped, not just null.
				if (localJsonRes != null && !localJsonRes.equals("")) {
					Log.d(LOG_TAG, "从本地取出的json不为空，json=" + localJsonRes);
					localGameConfigJsonRes = new JSONObject(localJsonRes);
					if (localGameConfigJsonRes != null) {
						GspConfigParseHelper
								.parseNotificationConfigInfo(localGameConfigJsonRes);
					}
				} else {
					Log.d(LOG_TAG, "从本地取出的json为空");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return notificationConfig;
	}

	public Map<String, Object> getPaymentConfig() {
		return paymentConfig;
	}

	/**
	 * Returns at once; the results arrive later through the callback's per-module success and
	 * failure calls. The Integer arguments are not read by the task.
	 */
	public void init(Context context, CallbackGetConfigInfo callback)
			throws GspException {
		Log.i(LOG_TAG, ">>>>> Begin init Gsp Config Manager >>>>>");
		Log.i(LOG_TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		Log.i(LOG_TAG, ">>>>>> RESTful Version >>>>>>>");
		Log.i(LOG_TAG, ">>>>>>>   " + RESTFUL_API_VERSION + "   >>>>>>>>>>");
		Log.i(LOG_TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		GetConfigInfoAsyncTask asyncTask = new GetConfigInfoAsyncTask(context,
				callback);
		// On API 11 and above, the thread pool lets this task run alongside other AsyncTasks
		// instead of waiting in the default serial queue.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new Integer[] { null, null });
		} else {
			asyncTask.execute(new Integer[] { null, null, null });
		}
	}

	/**
	 * Each setter replaces the whole map reference. Parsers call these even with an empty map, so
	 * a check can then turn false.
	 */
	public void setAdConfig(Map<String, Object> adConfig) {
		this.adConfig = adConfig;
	}

	public void setAdWallsConfig(Map<String, Object> adWallsConfig) {
		this.adWallsConfig = adWallsConfig;
	}

	public void setCustomerServiceConfig(
			Map<String, Object> customerServiceConfig) {
		this.customerServiceConfig = customerServiceConfig;
	}

	public void setDcConfig(Map<String, Object> dcConfig) {
		this.dcConfig = dcConfig;
	}

	public void setNotificationConfig(Map<String, Object> notificationConfig) {
		this.notificationConfig = notificationConfig;
	}

	public void setPaymentConfig(Map<String, Object> paymentConfig) {
		this.paymentConfig = paymentConfig;
	}
}
