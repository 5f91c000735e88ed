/*
 * Keeps a queue of payment confirmations that failed and retries them in the background. The queue
 * is stored in local settings as a JSON array of order strings. The first instance constructed
 * starts a shared timer. On each tick, when a context exists and the network is up, the timer
 * starts a thread that pops the head order and posts it to the payment host. An order that fails
 * again gets its retry count raised and goes back on the end of the queue. The host fields are
 * static, so the instance built last, by getInstance or init, decides which URLs every later call
 * uses.
 */
package com.misarel.gsp.android.payment;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.GspLocalSetting;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.GspModule;
import com.misarel.gsp.android.base.net.http.HttpCallback;
import com.misarel.gsp.android.base.net.http.HttpUtil;
import com.misarel.gsp.android.config.GspConfigManager;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.payment.channel.Channel;
import com.misarel.gsp.android.payment.channel.ChannelHive;
import com.misarel.gsp.android.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PaymentAgent implements GspModule {

	private static final String TAG = "PaymentAgent";
	/**
	 * Static and overwritten by every constructor call, so confirmOrderHttp posts to whichever
	 * host the latest instance was built with.
	 */
	private static String paymentHost;
	private static String poseidonHost;
	private static PaymentAgent singleton = null;
	/**
	 * Shared by all instances: only the first constructor run sees it null and schedules the
	 * repair task, so instances built later by init reuse that timer.
	 */
	protected static Timer m_timer = null;
	/**
	 * Compared with <= before the increment, so an order whose count is 10 is requeued as 11, and
	 * its next failure drops it for good.
	 */
	private static final int MAX_REPAIR_RETRY_COUNT = 10;

	/**
	 * Uses PaymentActivity.mActivity as the HTTP context, so callers check it is non-null first,
	 * as repairThisOrder does; the URL path ends with the app id and the game user id.
	 */
	private void confirmOrderHttp(HttpCallback callback,
			Map<String, String> params) {

		GspMetaHive metaHive = GspMetaHive.getInstance();
		String gspAppId = metaHive.getGspAppId();
		String userId = metaHive.getGameUserId();

		HttpUtil.asyncPost(PaymentActivity.mActivity, callback,
				getPaymentHost() + "userpayment/53/1/pay/" + gspAppId + "/"
						+ userId, params);

	}

	/**
	 * A missing key yields the default "[]", so an empty queue parses to an empty array; stored
	 * text that is not a JSON array throws JSONException.
	 */
	private JSONArray getFailedList() throws JSONException {
		Context ctx = GspEnvironment.getInstance().getAndroidContext();
		String ql = GspLocalSetting.getInstance().getStringValueByKey(ctx,
				GspLocalSetting.KEY.pay_failed_orders, "[]");

		Log.i("getFailedList", ql);

		JSONArray jsonArr = new JSONArray(ql);

		return jsonArr;
	}

	/**
	 * Not synchronized; a call made before init builds an instance with the default hosts, and
	 * that construction also starts the repair timer.
	 */
	public static PaymentAgent getInstance() {
		if (singleton == null) {
			Log.i(TAG, "init by default");
			singleton = new PaymentAgent("http://payment.vendor.example/",
					"http://m.pay.vendor.example/");
		}
		return singleton;
	}

	public static String getPaymentHost() {
		return paymentHost;
	}

	public static String getPoseidonHost() {
		return poseidonHost;
	}

	/**
	 * A null or empty channel map is a no-op, and null entries in it are skipped.
	 */
	public static void invokeChannelOnCreate(Context ctx) {
		Map<ChannelHive.ChannelId, Channel> channels = ChannelHive.getNewChannels();
		if (channels == null || channels.isEmpty()) {
			return;
		}
		for (Channel c : channels.values()) {
			if (c != null) {
				c.onCreate(ctx);
			}
		}
	}

	/**
	 * get one unprocessed order and store the remaining ones
	 */
	private FailedOrder popFailedOrder() {

		// Removes the head before any repair runs, so until it is requeued the order exists only
		// in memory; e.g. stored ["a","b","c"] is rewritten as ["b","c"] and "a" is parsed.
		FailedOrder fo = null;

		List<Object> newQl = new ArrayList<Object>();

		try {
			JSONArray qarr = getFailedList();
			if (qarr.length() > 0) {

				for (int i = 1; i < qarr.length(); i++) {
					newQl.add(qarr.get(i));
					Log.i("newQl add", i + "");
				}
				// Entries are stored as strings by recoredFailedOrder, so toString gives back the
				// serialized order text.
				fo = FailedOrder.generatorFailedOrder(qarr.get(0).toString());
			}
		} catch (Exception e) {
			Log.e("recoredFailedOrder", e.getMessage());

		}

		JSONArray newQlJson = new JSONArray(newQl);

		String ql2Str = newQlJson.toString();

		Log.i("popFailedOrder will write", ql2Str);
		writeValue(ql2Str);

		return fo;
	}

	/**
	 * Appends to the tail, so a requeued order waits behind every other stored order.
	 */
	private void recoredFailedOrder(FailedOrder fo) {

		JSONArray qarr = null;
		try {
			qarr = getFailedList();
		} catch (JSONException e) {
			Log.e("recoredFailedOrder", e.getMessage());
		}
		qarr.put(fo.toString());

		Log.i("recoredFailedOrder", fo.toString());

		writeValue(qarr.toString());
	}

	/**
	 * Each call starts a new thread and handles at most one order, so the timer drains the queue
	 * one order per tick.
	 */
	private void repairOrders() {

		new Thread(new Runnable() {

			@Override
			public void run() {
				FailedOrder order = popFailedOrder();
				Log.i("repairOrders", "prepare repair orders.");
				if (order != null) {
					Log.i("repairOrders",
							"prepare repair order: " + order.toString());
					repairThisOrder(order);
				}
			}
		}).start();
	}

	private void repairThisOrder(final FailedOrder order) {
		if (PaymentActivity.mActivity == null) {
			// nothing to post with yet: keep the order for a later repair
			recoredFailedOrder(order);
			return;
		}
		confirmOrderHttp(new HttpCallback() {

			@Override
			public void onError(int code, String reason, String description) {

				// Any HTTP error counts as a failure; once the retry limit is passed the order is
				// not requeued and no longer exists in storage.
				if (order.getRetry() <= MAX_REPAIR_RETRY_COUNT) {
					retryRepair(order);
				}
			}

			@Override
			public void onSuccess(String s) {
				Log.i("httpRequest result: ", s);
				JSONTokener jsonParser = new JSONTokener(s);
				try {
					JSONObject jo = (JSONObject) jsonParser.nextValue();
					// Only a JSON object whose "result" is "success" counts; any other value, a
					// missing key or a non-object reply (ClassCastException) lands in the catch
					// and is retried like an HTTP error.
					if ("success".equals(jo.getString("result"))) {
						Log.d(TAG, "Purchase successful.");
						Log.d(TAG, "Purchase is gas. Starting gas consumption.");

					} else {
						Log.d(TAG, "Purchase failed." + s);
						throw new Exception(s);
					}
				} catch (Exception e) {

					Log.e("repairThisOrder", e.getMessage());
					if (order.getRetry() <= MAX_REPAIR_RETRY_COUNT) {
						retryRepair(order);
					}
				}
			}
		}, order.getData());
	}

	/**
	 * The count is raised before storing, so the queued copy carries the new value.
	 */
	private void retryRepair(FailedOrder order) {
		order.setRetry(order.getRetry() + 1);
		recoredFailedOrder(order);
	}

	/**
	 * Uses the field directly, so getInstance or init must already have created the singleton.
	 */
	public static void startRepair() {
		singleton.repairOrders();
	}

	private void writeValue(String value) {
		Context ctx = GspEnvironment.getInstance().getAndroidContext();
		Log.i("writeValue", value);
		GspLocalSetting.getInstance().setStringValueByKey(ctx,
				GspLocalSetting.KEY.pay_failed_orders, value);

	}

	/**
	 * A null poseidon falls back to the default host; the payment host is taken as given.
	 */
	protected PaymentAgent(String payServer, String poseidon) {
		paymentHost = payServer;
		poseidonHost = poseidon != null ? poseidon
				: "http://m.pay.vendor.example/";

		if (null == m_timer) {
			m_timer = new Timer();

			m_timer.schedule(new TimerTask() {

				@Override
				public void run() {
					try {

						Log.i("m_timer", "start repair schedule");

						Context ctx = GspEnvironment.getInstance()
								.getAndroidContext();

						// With no context or no network the tick does nothing, and the queue waits
						// for the next period of 29000 ms (first run at 0 ms delay).
						if (ctx != null && NetworkUtils.isConnect(ctx)) {
							repairOrders();
						}

						Log.i("m_timer", "init-->timer executed!");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}, 0, 29000);

		}

	}

	@Override
	public void init(Context context) throws GspException {
		Log.i("PaymentAgent", "init be call");
		Map config = GspConfigManager.getInstance().getPaymentConfig();
		if (config == null || config.isEmpty()) {
			throw new GspException("config won't empty");
		}
		if (config.containsKey("host")) {
			singleton = new PaymentAgent(config.get("host").toString(),
					config.get("poseidonHost") == null ? null
							: config.get("poseidonHost").toString());
		} else {
			throw new GspException("config key [host] won't empty");
		}
		Log.i(TAG, "init complete");
		invokeChannelOnCreate(context);
	}

	/**
	 * Reruns init in full, so channel onCreate is invoked again.
	 */
	public void reloadConfig(Context context) throws GspException {
		init(context);
	}

	@Override
	public Map moduleInfo() throws GspException {
		return null;
	}

	@Override
	public void setGameUserId(String userId) throws GspException {

	}

	/**
	 * @param channelId
	 *            渠道id
	 * @param ctx
	 *            当前的Android上下文对象
	 * 
	 */
	public Transaction startTransaction(ChannelHive.ChannelId channelId,
			Map<String, String> channelParams, Activity ctx)
			throws GspException {
		return new Transaction(channelId, channelParams, ctx);
	}

	/**
	 * @param channelId
	 *            渠道id
	 * @param ctx
	 *            当前的Android上下文对象
	 * 
	 * @deprecated 已废弃，channelId 改为使用 ChannelId Enum
	 */
	@Deprecated
	public Transaction startTransaction(String channelId,
			Map<String, String> channelParams, Activity ctx)
			throws GspException {
		// Enum.valueOf throws IllegalArgumentException for an unknown name, before any Transaction
		// is built.
		return new Transaction(ChannelHive.ChannelId.valueOf(channelId), channelParams, ctx);
	}

}
