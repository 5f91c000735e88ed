/*
 * Connects a Unity game to the GSP SDK for analytics events and Google in-app payments. initGspKit
 * decides whether the user is new from the install-info preferences, then initialises
 * GspEnvironment on the UI thread. When the DC module reports completion, regestGspModuleComplete
 * sets the game user id, sends activation and new-user events, starts the shared online-report
 * timer and reports loading step 1. Payment calls store the Unity game object name and later send
 * it results through UnityPlayer.UnitySendMessage. isNewUser and dc5Steped are reset by initGspKit
 * and read by the event methods.
 */
package com.misarel.gsp.android.proxy;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.misarel.gsp.android.CallbackModuleInit;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.GspLocalSetting;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.base.CallbackBase;
import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.base.log.Logger;
import com.misarel.gsp.android.dc.GspDcAgent;
import com.misarel.gsp.android.dc.model.DcParams;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.payment.PaymentAgent;
import com.misarel.gsp.android.payment.Sku;
import com.misarel.gsp.android.payment.Transaction;
import com.misarel.gsp.android.payment.TransactionCallback;
import com.misarel.gsp.android.payment.channel.ChannelHive;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AndroidGspProxy {

	/**
	 * The tag is GspDcAgent's class name, not this class's, so this logger's output appears under
	 * the DC agent's tag.
	 */
	public final static String LOG_TAG = GspDcAgent.class.getName();

	private static Logger logger = Logger.getLogger(LOG_TAG);

	private Activity activity;
	private String gameObjectName;
	private boolean isNewUser;
	/**
	 * Highest loading step already reported; dc5 sends only steps strictly above it.
	 */
	private int dc5Steped;
	private String platformName;
	/**
	 * Zero means the load clock has not started; the first getTimeSinceLoaded call sets it.
	 */
	private long initTimeMillis = 0;

	/**
	 * Static, so one timer serves every instance; it is never set back to null, so only the first
	 * completed registration in the process schedules the online report.
	 */
	private static Timer timer = null;
	
	

	/**
	 * Returns the stored "misarel_uid" or, if it is missing or empty, builds one from the install
	 * key plus the current milliseconds and saves it, so later calls return the same id. If the
	 * install key is absent, string concatenation makes the id start with the text "null".
	 */
	private String generateGameUserID() {
		String packageName = activity.getPackageName();
		String sPrefName = packageName + ".InstallInfo";
		SharedPreferences p = activity.getSharedPreferences(sPrefName,
				Context.MODE_PRIVATE);
		String uid = p.getString("misarel_uid", null);

		if (uid == null || uid.length() <= 0) {
			String installKey = p.getString(GspLocalSetting.KEY.InstallKey.toString(), null);
			
			uid = installKey + System.currentTimeMillis();
			SharedPreferences.Editor e = p.edit();
			e.putString("misarel_uid", uid);
			e.commit();
		}

		return uid;

	}

	/**
	 * The first call fixes the origin and returns 0; later calls return the milliseconds since
	 * then. The int cast holds about 24.8 days of milliseconds.
	 */
	private int getTimeSinceLoaded() {
		long currentTimeMillis = System.currentTimeMillis();

		if (initTimeMillis <= 0) {
			initTimeMillis = currentTimeMillis;
		}

		return (int) (currentTimeMillis - initTimeMillis);
	}

	/**
	 * Builds DC parameters with the CN data node while the environment itself uses the US server
	 * node. Only the DC module's completion triggers regestGspModuleComplete, and the all-modules
	 * callback does nothing. A GspException from init is only printed, and nothing more happens
	 * here.
	 */
	private void regestGspModule(final String uniqueKey, final String platformName,
			final String gspAppId, final String gspAppSecret) {
		final Activity mContent = activity;
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				DcParams dcParams = new DcParams();
				dcParams.setUniqueKey(uniqueKey);
				dcParams.setPlatform(platformName);
				dcParams.setDcServerNode(DcParams.DcServerNode.CN);
				try {
					GspEnvironment.getInstance().init(mContent, gspAppId,
							gspAppSecret, GspEnvironment.ServerNode.US, dcParams,
							new CallbackModuleInit() {

								@Override
								public void onAllMoudleComplete(
										GspErrorCode code, String message) {

								}

								@Override
								public void onMoudleComplete(GspEnvironment.GspModuleId moduleId,
										GspErrorCode code, String message) {

									if (moduleId == GspEnvironment.GspModuleId.DC) {

										regestGspModuleComplete();
									}

								}
							});

				} catch (GspException e) {
					e.printStackTrace();
				}
			}
		};
		// runOnUiThread runs the init at once when already on the UI thread, and otherwise posts
		// it.
		activity.runOnUiThread(runnable);
	}

	/**
	 * Runs from the DC module's completion callback. The game user id is set before the
	 * activation, new-user and loading events are sent.
	 */
	private void regestGspModuleComplete() {
		String gameUserId = this.generateGameUserID();

		if (gameUserId != null) {
			GspEnvironment gspEnv;
			try {
				android.util.Log.i("MainActivity", "set game user id="
						+ gameUserId);
				gspEnv = GspEnvironment.getInstance();
				gspEnv.setGameUserId(gameUserId);

			} catch (GspException e) {
				e.printStackTrace();
			}

		}

		GspDcAgent.dcUserActivate_11(activity, 0,
				platformName, null);

		if (isNewUser) {
			// Every new user is reported with the same fixed partition, server and role values.
			String newUserDcParam = "{\"partition\":\"partition_1\",\"server\":\"server_1\",\"role_id\":\"role_id_1\"}";

			GspDcAgent.dcNewUserStr_1(activity, platformName, newUserDcParam);
		}

		// report online status every 5 minutes
		if (timer == null) {

			timer = new Timer();
			final Activity mContent = activity;
			// The first report runs at once (delay 0), then every 300000 ms. The task runs on the
			// Timer's own background thread, not the UI thread.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					GspDcAgent.dcUserOnlineStr_104(mContent, null);
				}
			}, 0, 300000);
		}


		this.dc5(1);
	}

	/**
	 * Calls HEGspKitProxyPaymentCallback on the game object stored by the last requestPayment or
	 * showPayment call. The message is "<sku>,Success", "<sku>,Error" or the literal
	 * "errorCode,Error".
	 */
	private void sendMessageToUnity(String skuID) {
		UnityPlayer.UnitySendMessage(gameObjectName,
				"HEGspKitProxyPaymentCallback", skuID);
	}

	public void dc101(String purpose, String category, String action) {
		GspDcAgent.dcUserTrackStr_101(activity, purpose, category, action, null);
	}

	/**
	 * Example: with dc5Steped at 0, dc5(1) reports progress 10; a second dc5(1) is dropped; dc5(3)
	 * then reports 30. The user id is suffixed with the current milliseconds, so each report
	 * carries a different id.
	 */
	public void dc5(int step) {

		if (step > dc5Steped) {
			dc5Steped = step;

			int userFlag = isNewUser ? 1 : 0;
			int timeSinceLoaded = getTimeSinceLoaded();

			String gameUserId = GspMetaHive.getInstance().getGameUserId();
			String gameUserId1stLogin = gameUserId+System.currentTimeMillis();


			GspDcAgent.dcGameLoading_5(activity, gameUserId1stLogin, dc5Steped*10, userFlag, timeSinceLoaded, null);
		}
	}
	
	/**
	 * Only stores the activity; initGspKit sets up the user state and starts SDK registration.
	 */
	public AndroidGspProxy(Activity _activity) {
		activity = _activity;
	}

	public void dcStepOfTutorial(int step) {
		GspDcAgent.dcStepOfTutorial_15(activity, step, null);
	}
	
	public void gspWillEnterForeground() {
		GspDcAgent.dcActiveUser_2(activity, "home", 24, 0, 100, null);
	}

	/**
	 * A user counts as new when the install key preference is missing or empty in the same
	 * preferences file that generateGameUserID reads. Resetting dc5Steped lets the loading steps
	 * be reported again.
	 */
	public void initGspKit(String uniqueKey, String platformName, String gspAppId, String gspAppSecret) {
		isNewUser = false;
		dc5Steped = 0;

		this.platformName = platformName;

		String packageName = activity.getPackageName();
		String sPrefName = packageName + ".InstallInfo";
		GspLocalSetting.KEY installKey = GspLocalSetting.KEY.InstallKey;
		SharedPreferences p = activity.getSharedPreferences(sPrefName,
				Context.MODE_PRIVATE);
		String installInfo = p.getString(installKey.toString(), null);

		if (installInfo == null || installInfo.length() <= 0) {
			isNewUser = true;			
		}

		regestGspModule(uniqueKey, platformName, gspAppId, gspAppSecret);
	}

	/**
	 * Buys on the UI thread through the Google IAB channel with an empty config, a fixed price of
	 * 0.99 USD and an empty fourth argument. Only onSuccess reports Success to Unity. Pending and
	 * abort report "<sku>,Error", and a failure or any exception sends "errorCode,Error" without
	 * the SKU.
	 */
	public void requestPayment(final String validSkuID, String gameObjectName) {
		logger.d(">>>>>>>>>>>>>>> requestPayment() begin >>>>>>>>>>>>>>>");

		this.gameObjectName = gameObjectName;
		final Activity mActivity = activity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PaymentAgent pa = PaymentAgent.getInstance();
				try {
					Map<String, String> conf = new HashMap<String, String>();

					pa.startTransaction(ChannelHive.ChannelId.GOOGLEIAB, conf, mActivity)
							.buy(validSkuID, 0.99, "USD", "", new TransactionCallback() {
								@Override
								public void onSuccess(String orderId) {
									Log.i("BUY", orderId);
									showToast("Buy success ,the OrderID is : " + orderId);

									sendMessageToUnity(validSkuID + ",Success");
								}
								@Override
								public void onPending(String orderId) {
									Log.i("BUY", orderId);
									showToast("Buy pending:" + orderId);

									sendMessageToUnity(validSkuID + ",Error");
								}
								@Override
								public void onFailed(GspErrorCode code, String info) {
									Log.i("BUY", info);

									showToast("Buy failed: " + info);

									sendMessageToUnity("errorCode,Error");
								}
								@Override
								public void onAbort(String orderId) {
									Log.w("onAbort", orderId);
									showToast("Buy abort!: " + orderId);

									sendMessageToUnity(validSkuID + ",Error");
								}
							});
				} catch (Exception e) {
					e.printStackTrace();

					showToast("Buy failed: " + e.getMessage());
					sendMessageToUnity("errorCode,Error");
				}
			}

		});

	}

	/**
	 * Unlike requestPayment, this runs on the caller's thread. SKU details are queried with region
	 * "TW" and shown only as toasts; nothing is sent to Unity.
	 */
	public void showPayment(String skuIds, String gameObjectName) {
		this.gameObjectName = gameObjectName;

		PaymentAgent pa = PaymentAgent.getInstance();
		try {
			Map<String, String> conf = new HashMap<String, String>();

			Transaction t = pa.startTransaction(ChannelHive.ChannelId.GOOGLEIAB, conf, activity);

			List<String> list = new ArrayList<String>();
			// Parts are not trimmed: "a, b" gives "a" and " b". A doubled comma gives an empty id,
			// and trailing empty parts are dropped by split.
			String[] skuIdArray = skuIds.split(",");
			for (int i=0; i<skuIdArray.length; i++) {
				list.add(skuIdArray[i]);
			}
			
			t.getValidSkuList(list, "TW", 
					new CallbackBase<List<Sku>>() {

						@Override
						public void onError(GspErrorCode code, String message) {
							showToast(code+message);
						}

						@Override
						public void onSuccess(List<Sku> list) {
							if (list != null) {
								for (Sku curSku : list) {
									String msg = curSku.getSkuId() 
											+ "-" 
											+ curSku.getPrice()
											+ "[" + curSku.getOrgData() + "]";
									showToast(msg);
								}
							}
						}});



		} catch (Exception e) {

			e.printStackTrace();
			showToast("Get Skus failed: " + e.getMessage());
			return;
		}
	}

	/**
	 * Posts to the UI thread, so it can be called from any thread, including the timer and SDK
	 * callbacks. A null text is shown as an empty toast.
	 */
	public void showToast(final String text) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(activity.getApplicationContext(),
						text != null ? text : "", Toast.LENGTH_LONG).show();
			}
		});
	}
}
