/*
 * Sends the device's GCM registration id to the GSP server's token endpoint, and removes it again.
 * register wraps post in up to five attempts with exponential backoff and, on success, marks the
 * device as registered through GCMRegistrar. unregister makes one delete call and clears that
 * mark. Both helpers build the URL as server address/API
 * version/app_<appId>/user_<gameUserId>/token and add a random value to the parameters.
 */
package com.misarel.gsp.android.notification;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.base.backend.Commucation;
import com.misarel.gsp.android.base.log.Logger;
import com.misarel.gsp.android.config.GspConfigManager;
import com.misarel.gsp.android.exception.GspException;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;

/**
 * Helper class used to register the device token with the GSP server.
 */
public final class ServerUtilities {

	/**
	 * register sleeps only between attempts, so five attempts mean at most four sleeps.
	 */
	private static final int MAX_ATTEMPTS = 5;
	private static final int BACKOFF_MILLI_SECONDS = 2000;
	private static final Random random = new Random();
	private static final String REGISTER_URI = "/token";

	private static Logger logger = Logger
			.getLogger("com.misarel.gsp.android.notification");

	private static void delete(Map<String, String> params, String gameUserId,
			String appId, String secretKey) throws GspException, JSONException {
		// The random value goes into the parameters and is also passed separately to Commucation
		// along with the secret key.
		String randomString = String.valueOf(Math.abs((new Random().nextInt()) + 10));
		params.put("random", randomString);

		StringBuilder builder = new StringBuilder();
		builder.append(GspEnvironment.getInstance().getServerAddress());
		builder.append("/");
		builder.append(GspConfigManager.RESTFUL_API_VERSION);
		builder.append("/app_");
		builder.append(appId);
		builder.append("/user_");
		builder.append(gameUserId);
		builder.append(REGISTER_URI);

		Commucation.doDeleteRequest(builder.toString(), params, secretKey,
				randomString);
	}

	private static void post(Map<String, String> params, String gameUserId,
			String appId, String secretKey) throws GspException, JSONException {
		String random = String.valueOf(Math.abs((new Random().nextInt()) + 10));
		params.put("random", random);

		StringBuilder builder = new StringBuilder();
		builder.append(GspEnvironment.getInstance().getServerAddress());
		builder.append("/");
		builder.append(GspConfigManager.RESTFUL_API_VERSION);
		builder.append("/app_");
		builder.append(appId);
		builder.append("/user_");
		builder.append(gameUserId);
		builder.append(REGISTER_URI);

		String params_url = builder.toString();
		builder = new StringBuilder();
		builder.append(params_url);
		// Unlike delete, post also repeats the random value in the query string.
		builder.append("?");
		builder.append("random=");
		builder.append(random);

		Commucation.doPostRequest(builder.toString(), params, secretKey,
				random, false);
	}

	/**
	 * Register this account/device pair within the server.
	 * 
	 * @return whether the registration succeeded or not.
	 */
	public static boolean register(final Context context,
			final String gameUserId, final String regId, String macAddress) {
		String packageName = context.getApplicationInfo().packageName;
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_token", regId);
		params.put("udid", macAddress);
		params.put("bundle_id", packageName);

		// Starts at 2000 ms plus 0 to 999 ms and doubles after each failure: for example 2400,
		// 4800, 9600 and 19200 ms, or 36 seconds of sleep before the fifth attempt.
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			logger.d("Attempt #" + i + " to register");
			try {
				// Any exception thrown by post, of any type, counts as a failed attempt.
				post(params, gameUserId, GspMetaHive.getInstance()
						.getGspAppId(), GspMetaHive.getInstance().getGspAppSecret());
				// Records the server registration locally so GCMRegistrar.isRegisteredOnServer can
				// report it.
				GCMRegistrar.setRegisteredOnServer(context, true);
				return true;
			} catch (Exception e) {
				logger.e("Failed to register on attempt " + i, e);
				if (i == MAX_ATTEMPTS) {
					break;
				}
				try {
					logger.d("Sleeping for " + backoff + " ms before retry");
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					// Interrupted while waiting - give up.
					logger.d("Thread interrupted: abort remaining retries!");
					// Restores the interrupt flag that sleep cleared, so a caller such as a
					// cancelled AsyncTask can still see it.
					Thread.currentThread().interrupt();
					return false;
				}
				// increase backoff exponentially
				backoff *= 2;
			}
		}
		return false;
	}

	/**
	 * Unregister this account/device pair within the server.
	 */
	public static void unregister(final Context context,
			final String gameUserId, final String regId, String macAddress) {
		logger.i("unregistering device (regId = " + regId + ")");
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_token", regId);
		params.put("udid", macAddress);
		// A single attempt with no retry; if it fails, the local registered-on-server flag is left
		// unchanged.
		try {
			delete(params, gameUserId, GspMetaHive.getInstance().getGspAppId(),
					GspMetaHive.getInstance().getGspAppSecret());
			GCMRegistrar.setRegisteredOnServer(context, false);
		} catch (Exception e) {
			// The device stays registered on the server.
			logger.e("Failed to register on attempt ", e);
		}
	}

}
