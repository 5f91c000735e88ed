/*
 * Turns the "game_config_info" JSON into per-module maps and stores them through
 * GspConfigManager's setters. Each parse method looks for one node: "advertiser", "jira", "dc",
 * "notification" or "payment". A module's map is replaced only when its node is present and passes
 * that method's checks. Otherwise the earlier map is left in place. Parse errors are printed or
 * logged and swallowed, so no method here throws.
 */
package com.misarel.gsp.android.config;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GspConfigParseHelper {
	private static final String LOG_TAG = GspConfigParseHelper.class.getName();

	/**
	 * Flattens one JSON object into the given map, creating one if map is null. Every value is
	 * read with getString, so values end up as strings.
	 */
	private static Map<String, Object> getMap4Json(JSONObject json,
			Map<String, Object> map) {
		if (map == null) {
			map = new HashMap<String, Object>();
		}
		// A null object yields null even when a map was passed in.
		if (json == null) {
			map = null;
		} else {
			@SuppressWarnings("unchecked")
			Iterator<String> iter = json.keys();
			while (iter.hasNext()) {
				try {
					String keyval = iter.next();
					String value = json.getString(keyval);
					map.put(keyval, value);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return map;
	}

	public static void parseAdConfigInfo(JSONObject jsonGameConfig) {
		if (jsonGameConfig != null) {
			try {
				boolean contains = jsonGameConfig.has("advertiser");
				Log.d(LOG_TAG, "advertiser config node is " + contains);
				if (contains) {
					JSONObject advertiser = jsonGameConfig
							.getJSONObject("advertiser");
					if (advertiser != null) {
						Map<String, Object> map = new HashMap<String, Object>();
						// Only these five network keys are read. Other entries under "advertiser"
						// are ignored, and each present network becomes a nested map under its own
						// key.
						String adInfos[] = { "youmi", "metaps", "tapjoy",
								"adways", "inmobi" };
						for (int i = 0; i < adInfos.length; i++) {
							String key = adInfos[i];
							if (advertiser.has(key)) {
								JSONObject youmi = advertiser
										.getJSONObject(key);
								if (youmi != null) {
									try {
										Map<String, Object> map_youmi = getMap4Json(
												youmi, null);
										map.put(key, map_youmi);
									} catch (Exception e) {
										e.printStackTrace();
									}

								}
							}
						}
						// Stored even when none of the five keys exist, leaving an empty map that
						// makes checkAdConfig return false.
						GspConfigManager.getInstance().setAdConfig(map);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public static void parseCustomerServiceConfigInfo(JSONObject jsonGameConfig) {
		if (jsonGameConfig != null) {
			try {
				boolean contains = jsonGameConfig.has("jira");
				Log.d(LOG_TAG, "jira config node is " + contains);
				if (contains) {
					JSONObject jsonJira = jsonGameConfig.getJSONObject("jira");
					if (jsonJira != null) {
						try {
							String is_open = jsonJira.getString("is_open");
							// The map is stored only when is_open reads as the text "true".
							// Otherwise the previous customer service map is kept, not cleared.
							if (is_open != null && "true".equals(is_open)) {
								Map<String, Object> map = new HashMap<String, Object>();
								map = getMap4Json(jsonJira, map);
								GspConfigManager.getInstance()
										.setCustomerServiceConfig(map);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	public static void parseDcConfigInfo(JSONObject jsonGameConfig) {
		if (jsonGameConfig != null) {
			try {
				boolean contains = jsonGameConfig.has("dc");
				Log.d(LOG_TAG, "dc config node is " + contains);
				if (contains) {
					JSONObject jsonDc = jsonGameConfig.getJSONObject("dc");
					if (jsonDc != null) {
						try {
							String is_open = jsonDc.getString("is_open");
							if (is_open != null && "true".equals(is_open)) {
								Map<String, Object> map = new HashMap<String, Object>();
								map = getMap4Json(jsonDc, map);
								GspConfigManager.getInstance().setDcConfig(map);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	public static void parseNotificationConfigInfo(JSONObject jsonGameConfig) {
		if (jsonGameConfig != null) {
			try {
				boolean contains = jsonGameConfig.has("notification");
				Log.d(LOG_TAG, "notification config node is " + contains);
				if (contains) {
					JSONObject jsonNotification = jsonGameConfig
							.getJSONObject("notification");
					if (jsonNotification != null) {
						try {
							String is_open = jsonNotification
									.getString("is_open");
							if (is_open != null && "true".equals(is_open)) {
								Map<String, Object> map = new HashMap<String, Object>();
								map = getMap4Json(jsonNotification, map);
								GspConfigManager.getInstance()
										.setNotificationConfig(map);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	public static void parsePaymentConfigInfo(JSONObject jsonGameConfig) {
		if (jsonGameConfig != null) {
			try {
				boolean contains_payment = jsonGameConfig.has("payment");
				Log.d(LOG_TAG, "payment config node is " + contains_payment);
				// parse payment config info
				if (contains_payment) {
					JSONObject jsonPayment = jsonGameConfig
							.getJSONObject("payment");
					if (jsonPayment != null) {
						try {
							Map<String, Object> map = new HashMap<String, Object>();
							// "host" is required. If it is missing, the catch below skips the
							// whole payment update.
							String host = jsonPayment.getString("host");
							map.put("host", host);
							
							
							JSONObject jsonChannels = null;
							if (jsonPayment.has("channels")) {
								jsonChannels = jsonPayment
										.getJSONObject("channels");
								if (jsonChannels != null) {
									try {
										JSONArray nameArray = jsonChannels.names();
										// Each channel object is flattened under the key
										// "channel_" plus its name; for example, channels {"card":
										// {...}} gives "channel_card".
										for (int i = 0; i < nameArray.length(); i++) {
											String keyName = (String) nameArray.get(i);
											String channel_type = keyName;
											if (jsonChannels.has(channel_type)) {
												try {
													JSONObject jsonChannel = jsonChannels
															.getJSONObject(channel_type);
													if (jsonChannel != null) {
														Map<String, Object> map_channel = new HashMap<String, Object>();
														map_channel = getMap4Json(
																jsonChannel,
																map_channel);
														map.put("channel_"
																+ channel_type,
																map_channel);
													}
												} catch (Exception e) {
													Log.e(LOG_TAG, "解析"
															+ channel_type + "时出现异常，"
															+ e.getMessage());
												}
											}
										}
										
									} catch (Exception e) {
										Log.d(LOG_TAG, "解析channels节点时出现异常，"
												+ e.getMessage());
									}
								}
							}
							
							// Stored even without a "channels" node, in which case the map holds
							// only "host".
							GspConfigManager.getInstance().setPaymentConfig(
									map);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
