/*
 * Fetches the game's remote configuration on a background thread, falls back to a locally cached
 * copy when needed, and loads it into the shared GspConfigManager maps. It then reports each of
 * five modules to the caller's callback as ready or not. Data flows through doInBackground,
 * getRemoteGameConfigInfo (via selectJsonObject and getRemoteJsonObject), parseJsonConfigInfo2Map
 * and readyInitModule. From there publishProgress hands each status to onProgressUpdate on the
 * main thread. A fresh fetch stores both the config JSON and its version locally; the next request
 * sends that version, which lets the server answer "nochange" so the cached copy is reused.
 */
package com.misarel.gsp.android.config;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.misarel.gsp.android.CallbackGetConfigInfo;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.GspEnvironment.GspModuleId;
import com.misarel.gsp.android.GspLocalSetting;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.base.backend.Commucation;
import com.misarel.gsp.android.exception.GspException;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class GetConfigInfoAsyncTask extends AsyncTask<Integer, Integer, String> {
	/**
	 * Status codes come in pairs, one pair per module: each odd value means the module's config
	 * map is filled, and the next even value means it is not. onProgressUpdate turns each code
	 * into one callback call.
	 */
	private static final int CANNOT_INIT_AD_MODULE = 2;
	private static final int CANNOT_INIT_CUSTOMERSERVICE_MODULE = 10;
	private static final int CANNOT_INIT_DC_MODULE = 8;
	private static final int CANNOT_INIT_NOTIFICATION_MODULE = 4;
	private static final int CANNOT_INIT_PAYMENT_MODULE = 6;

	private static final int READY_INIT_AD_MODULE = 1;
	private static final int READY_INIT_CUSTOMERSERVICE_MODULE = 9;
	private static final int READY_INIT_DC_MODULE = 7;
	private static final int READY_INIT_NOTIFICATION_MODULE = 3;
	
	private static final int READY_INIT_PAYMENT_MODULE = 5;
	private static final String LOG_TAG = GetConfigInfoAsyncTask.class
			.getName();

	/**
	 * Both fields are set once in the constructor, then read on the background thread (context)
	 * and the main thread (callback).
	 */
	Context context = null;
	CallbackGetConfigInfo callback = null;

	public GetConfigInfoAsyncTask(Context context, CallbackGetConfigInfo callback) {
		super();
		this.context = context;
		this.callback = callback;
	}

	/**
	 * Returns the config cached by the last successful fetch, or null when the stored text does
	 * not parse as JSON.
	 */
	private JSONObject getLocalGameConfigInfo(Context context) {
		JSONObject localGameConfigJsonRes;
		String localJsonRes = null;
		try {
			GspLocalSetting localSetting = GspLocalSetting.getInstance();
			localJsonRes = localSetting.getStringValueByKey(context,
					GspLocalSetting.KEY.game_config_info_json_fromat);
			localGameConfigJsonRes = new JSONObject(localJsonRes);
			if (localGameConfigJsonRes != null) {
				Log.d(LOG_TAG,
						"localGameConfigJsonRes="
								+ localGameConfigJsonRes.toString(2));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			localGameConfigJsonRes = null;
			Log.d(LOG_TAG, "localJsonRes=" + localJsonRes);
		}
		return localGameConfigJsonRes;
	}

	/**
	 * Picks the config to use. A null response, any JSONException while reading the response, or a
	 * "nochange" status all fall back to the local cache. Otherwise the
	 * "data.config.game_config_info" node is taken and cached. The result may be null if the cache
	 * is also unusable.
	 */
	private JSONObject getRemoteGameConfigInfo(Context context)
			throws GspException {
		JSONObject result = selectJsonObject();
		if (result != null) {
			try {
				Log.d(LOG_TAG,
						"remoteJsonRes=" + result.toString(2));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				JSONObject jsonData = result.getJSONObject("data");
				if (jsonData != null) {
					String status = jsonData.getString("status");
					// The server reports that the version we sent is current, so the cached copy
					// is used as is.
					if (status != null && "nochange".equals(status)) {
						result = getLocalGameConfigInfo(context);
					} else {
						String version = jsonData.getString("version");
						JSONObject jsonConfig = jsonData
								.getJSONObject("config");
						result = jsonConfig.getJSONObject("game_config_info");
						// fails with JSONException when the package entry is missing
						result.getString("game_package");
						// These saves come after the game_package check. A response lacking that
						// entry throws before reaching them, so it never overwrites the cached
						// config or version.
						if (version != null && !"".equals(version)) {
							GspLocalSetting.getInstance().setStringValueByKey(
									context, GspLocalSetting.KEY.config_version,
									version);
						}
						if (result != null) {
							GspLocalSetting
									.getInstance()
									.setStringValueByKey(
											context,
											GspLocalSetting.KEY.game_config_info_json_fromat,
											result.toString());
						}
					}
				} else {
					throw new GspException(
							"the jsonData is null ,get json result failure from config api server");
				}
			} catch (JSONException e) {
				// Any missing or mistyped node in the response ends here and uses the cached
				// config instead.
				e.printStackTrace();
				result = getLocalGameConfigInfo(context);
			}
		} else {
			result = getLocalGameConfigInfo(context);
		}

		return result;
	}

	/**
	 * Builds the GET request for the config endpoint. When no version is stored, "version" is
	 * still sent, as an empty string.
	 */
	private JSONObject getRemoteJsonObject() throws GspException {
		String gspAppId = GspMetaHive.getInstance().getGspAppId();
		String gspAppSecret = GspMetaHive.getInstance().getGspAppSecret();
		String app_package = GspEnvironment.getInstance().getAndroidApp().packageName;
		// The same random text is sent as a parameter and also handed to doGetRequest separately,
		// together with the app secret.
		String random = String.valueOf(Math.abs(((new Random()).nextInt()
				+ (10))));

		Map<String, String> argumentMap = new HashMap<String, String>();

		argumentMap.put("random", random);
		argumentMap.put("game_package", app_package);
		argumentMap.put("filename", GspConfigManager.getConfigFileName(gspAppId));
		GspLocalSetting localSetting = GspLocalSetting.getInstance();
		String version = localSetting.getStringValueByKey(context,
				GspLocalSetting.KEY.config_version);
		if (version != null && !"".equals(version)) {
			argumentMap.put("version", version);
		} else {
			argumentMap.put("version", "");
		}
		JSONObject response = Commucation.doGetRequest(GspConfigManager.getRestUrl(),
				argumentMap, gspAppSecret, random);
		return response;
	}

	/**
	 * A null config becomes a GspException, which doInBackground still answers with module
	 * reports. Each helper replaces a manager map only when its node parses, so modules whose node
	 * is absent keep earlier values.
	 */
	private void parseJsonConfigInfo2Map(JSONObject jsonGameConfig)
			throws GspException {
		if (jsonGameConfig == null) {
			throw new GspException(
					"the jsonGameConfig is null ,get game_config_info node from json data failure ");
		}
		// resolve ad config info
		GspConfigParseHelper.parseAdConfigInfo(jsonGameConfig);

		// resolve notification config info
		GspConfigParseHelper.parseNotificationConfigInfo(jsonGameConfig);

		// resolve payment config info
		GspConfigParseHelper.parsePaymentConfigInfo(jsonGameConfig);

		// resolve DC config info
		GspConfigParseHelper.parseDcConfigInfo(jsonGameConfig);

		// resolve Customer Service config info
		GspConfigParseHelper.parseCustomerServiceConfigInfo(jsonGameConfig);
	}

	/**
	 * Always publishes exactly five codes, in order: ad, notification, payment, DC, customer
	 * service. Each result comes from the current singleton state, not from this run alone.
	 */
	private void readyInitModule() {
		if (GspConfigManager.getInstance().checkAdConfig()) {
			// send message to call back and check is ready
			publishProgress(READY_INIT_AD_MODULE);
		} else {
			// send message to call back and check is ready
			publishProgress(CANNOT_INIT_AD_MODULE);
		}

		if (GspConfigManager.getInstance().checkNotificationConfig()) {
			// send message to call back and check is ready
			publishProgress(READY_INIT_NOTIFICATION_MODULE);
		} else {
			// send message to call back and check is ready
			publishProgress(CANNOT_INIT_NOTIFICATION_MODULE);
		}

		if (GspConfigManager.getInstance().checkPaymentConfig()) {
			// send message to call back and check is ready
			publishProgress(READY_INIT_PAYMENT_MODULE);
		} else {
			// send message to call back and check is ready
			publishProgress(CANNOT_INIT_PAYMENT_MODULE);
		}

		if (GspConfigManager.getInstance().checkDcConfig()) {
			// send message to call back and check is ready
			publishProgress(READY_INIT_DC_MODULE);
		} else {
			publishProgress(CANNOT_INIT_DC_MODULE);
		}

		if (GspConfigManager.getInstance().checkCustomerServiceConfig()) {
			// send message to call back and check is ready
			publishProgress(READY_INIT_CUSTOMERSERVICE_MODULE);
		} else {
			publishProgress(CANNOT_INIT_CUSTOMERSERVICE_MODULE);
		}

	}

	/**
	 * Turns a failed request into null, so getRemoteGameConfigInfo takes its cache fallback
	 * instead of failing.
	 */
	private JSONObject selectJsonObject() {
		JSONObject result;
		try {
			result = getRemoteJsonObject();
		} catch (GspException e) {
			result = null;
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected String doInBackground(Integer... params) {
		// the function in the background thread is execute
		// get config info json object by http connection request
		JSONObject jsonGameConfig;
		// If fetching or parsing throws a GspException, readyInitModule still runs in the catch
		// below, so every module gets a report.
		try {
			jsonGameConfig = getRemoteGameConfigInfo(context);

			// resolve json object res
			parseJsonConfigInfo2Map(jsonGameConfig);

			readyInitModule();
		} catch (GspException e) {
			e.printStackTrace();
			// no config at all: each module still hears that it can't start
			readyInitModule();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The result is unused; onPostExecute only logs.
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		// the finish operation
		// on main thread is execute
		Log.d(LOG_TAG, "异步操作执行结束");
	}

	@Override
	protected void onPreExecute() {
		// the function at the first time is execute
		// on main thread is execute
		Log.d(LOG_TAG, "开始执行异步线程");
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Runs on the main thread. Each publishProgress call carries one code, so only the first
		// value is read.
		switch (values[0]) {
		case READY_INIT_AD_MODULE:
			Log.d(LOG_TAG, "回到主线程，准备初始化 AD 模块 ");
			callback.onSuccessModuleConfig(GspModuleId.AD);
			break;
		case CANNOT_INIT_AD_MODULE:
			callback.onFailureModuleConfig(GspModuleId.AD,
					GspErrorCode.MODULE_AD_INIT_FAILURE, "cannot get module("
							+ GspModuleId.AD
							+ ") init config info ,please check network or check the module init config info");
			break;
		case READY_INIT_NOTIFICATION_MODULE:
			Log.d(LOG_TAG, "回到主线程，准备初始化 Notification 模块 ");
			callback.onSuccessModuleConfig(GspModuleId.NOTIFICATION);
			break;
		case CANNOT_INIT_NOTIFICATION_MODULE:
			callback.onFailureModuleConfig(GspModuleId.NOTIFICATION,
					GspErrorCode.MODULE_NOTIFICATION_INIT_FAILURE,
					"cannot get module(" + GspModuleId.NOTIFICATION
							+ ") init config info ,please check network or check the module init config info");
			break;
		case READY_INIT_PAYMENT_MODULE:
			Log.d(LOG_TAG, "回到主线程，准备初始化 Payment 模块 ");
			callback.onSuccessModuleConfig(GspModuleId.PAYMENT);
			break;
		case CANNOT_INIT_PAYMENT_MODULE:
			callback.onFailureModuleConfig(GspModuleId.PAYMENT,
					GspErrorCode.TRANSACTION_INIT_FAILURE, "cannot get module("
							+ GspModuleId.PAYMENT
							+ ") init config info ,please check network or check the module init config info");
			break;
		case READY_INIT_DC_MODULE:
			Log.d(LOG_TAG, "回到主线程，准备初始化 DC 模块 ");
			callback.onSuccessModuleConfig(GspModuleId.DC);
			break;
		case CANNOT_INIT_DC_MODULE:
			callback.onFailureModuleConfig(GspModuleId.DC,
					GspErrorCode.MODULE_DC_INIT_FAILURE, "cannot get module("
							+ GspModuleId.DC
							+ ") init config info ,please check network or check the module init config info");
			break;
		case READY_INIT_CUSTOMERSERVICE_MODULE:
			Log.d(LOG_TAG, "回到主线程，准备初始化 Customer Support 模块 ");
			callback.onSuccessModuleConfig(GspModuleId.CUSTOMERSUPPORT);
			break;
		case CANNOT_INIT_CUSTOMERSERVICE_MODULE:
			callback.onFailureModuleConfig(GspModuleId.CUSTOMERSUPPORT,
					GspErrorCode.MODULE_CUSTOMER_SUPPORT_INIT_FAILURE,
					"cannot get module(" + GspModuleId.CUSTOMERSUPPORT
							+ ") init config info "
							+ ",please check network or check the module init config info");
			break;
		// Codes outside the ten defined pairs are ignored.
		default:
			break;
		}
	}
}
