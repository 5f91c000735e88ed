/*
 * Every operation follows one path: flagStartAsync raises a single in-progress flag on the
 * caller's thread, then the billing call runs on its own background thread, or for a purchase on
 * the caller's thread and then Google Play's screen. The result is posted to the main looper,
 * where the flag is lowered before the listener runs. startSetup must have connected, setting
 * mService, before any other call, because every billing call goes through mService. A purchase's
 * outcome returns only through handleActivityResult, matched by the stored request code and
 * listener, and dispose unbinds the service and drops that pending listener.
 */
package com.misarel.gsp.android.payment.channel.googleiab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's In-app Billing v3 service: binds to it, asks it for SKU details, the
 * owned purchases, a buy intent, and to consume a purchase. One asynchronous operation runs at a
 * time; its listener is called on the main thread.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";
	/**
	 * Every call to the billing service passes this version, including the support check in
	 * startSetup.
	 */
	private static final int API_VERSION = 3;

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * Negative codes are raised by IabHelper itself, so they never collide with the Google Play
	 * codes 0 and 3 above.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	/**
	 * Only in-app items are handled: the support check, purchase queries, detail queries and buy
	 * intents all pass this type.
	 */
	public static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * Keys of the Bundles and Intents that the billing service answers with, or that it takes as
	 * input in the case of ITEM_ID_LIST.
	 */
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase, String purchaseData,
				String purchaseSignature);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * The application context, used for the package name and the package manager, and for binding
	 * and unbinding through one and the same context.
	 */
	private final Context mContext;
	/**
	 * Built on the main looper whatever thread constructs the helper, so listeners of background
	 * operations always run on the main thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Null until the service connects, and again after it disconnects or after dispose; every
	 * billing call dereferences it.
	 */
	private IInAppBillingService mService;
	/**
	 * Kept so that dispose can unbind; it is null when binding failed or after dispose, so dispose
	 * never unbinds twice.
	 */
	private ServiceConnection mServiceConn;
	private boolean mDebugLog = false;
	/**
	 * The one-operation-at-a-time guard; mAsyncOperation names the running operation for the error
	 * message.
	 */
	private boolean mAsyncInProgress = false;
	private String mAsyncOperation = "";
	/**
	 * Set only when a buy intent is launched; handleActivityResult accepts a result only when the
	 * request code matches and this listener is still set.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx) {
		mContext = ctx.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}

	/**
	 * Binds to Google Play's billing service and checks that it supports v3 in-app items. Without
	 * the service, as on a device without Google Play, setup fails with BILLING_UNAVAILABLE.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Android calls onServiceConnected later on the main thread; it stores the service and
		// asks about v3 in-app support, passing any non-zero answer on as the result's code.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				try {
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(),
							ITEM_TYPE_INAPP);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful."
							: "Billing v3 is not supported.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up billing.");
				}
				logDebug("Setup finished: " + result);
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// The package manager is asked first, so bindService is not tried on a device with no
		// billing service. Either failure clears mServiceConn, so dispose will not unbind, and the
		// listener is called at once on the caller's thread.
		if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
				|| !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	public void dispose() {
		if (mServiceConn != null) {
			// Unbinding only a connection that was bound avoids the IllegalArgumentException that
			// unbindService throws for an unregistered one.
			mContext.unbindService(mServiceConn);
			mServiceConn = null;
		}
		mService = null;
		// With the listener gone, a late handleActivityResult returns false.
		mPurchaseListener = null;
	}

	/**
	 * Runs on the caller's thread, so a second operation fails with IllegalStateException before
	 * any thread starts or any listener is called.
	 */
	private void flagStartAsync(String operation) {
		if (mAsyncInProgress) {
			throw new IllegalStateException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		mAsyncInProgress = true;
	}

	/**
	 * Lowers the flag without checking which operation holds it.
	 */
	public void flagEndAsync() {
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	private void runInBackground(final String operation, final Runnable work) {
		flagStartAsync(operation);
		// Each operation gets its own thread named after it, such as IabHelper-consume.
		new Thread(work, "IabHelper-" + operation).start();
	}

	/** Runs on the main thread once the operation's flag is down. */
	private void finishOnMainThread(final Runnable report) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				// The flag comes down before the listener runs, so the listener can start the next
				// operation, such as consuming a purchase it just found, without an
				// IllegalStateException.
				flagEndAsync();
				report.run();
			}
		});
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	/**
	 * Queries the owned purchases and, when querySkuDetails is set, the details of moreSkus and of
	 * the owned items.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		runInBackground("queryInventory", new Runnable() {
			@Override
			public void run() {
				// The result starts as success and is replaced only by a non-zero purchases code
				// or by an exception.
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inventory = new Inventory();
				try {
					int response = queryPurchases(inventory);
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
						// Owned SKUs come first, then each SKU of moreSkus not already listed:
						// owned [a] with moreSkus [a, b] asks Google Play about [a, b], each once.
						List<String> skus = new ArrayList<String>();
						for (Purchase purchase : inventory.getAllPurchases()) {
							skus.add(purchase.getSku());
						}
						if (moreSkus != null) {
							for (String sku : moreSkus) {
								if (!skus.contains(sku)) {
									skus.add(sku);
								}
							}
						}
						// Details are asked for only after the owned purchases came back with code
						// 0.
						for (SkuDetails details : querySkuDetails(skus)) {
							inventory.addSkuDetails(details);
						}
					}
					if (response != BILLING_RESPONSE_RESULT_OK) {
						result = new IabResult(response, "Error refreshing inventory.");
					}
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				// The inventory is handed over even on failure, holding whatever was added before
				// the error.
				final IabResult finalResult = result;
				final Inventory finalInventory = inventory;
				finishOnMainThread(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(finalResult, finalInventory);
					}
				});
			}
		});
	}

	private int queryPurchases(Inventory inventory) throws RemoteException, JSONException {
		String continueToken = null;
		// Google Play returns owned purchases in pages, and each page's continuation token is sent
		// back until a page has none or an empty one. A non-zero code on any page stops the walk
		// and is returned, while purchases from earlier pages stay in the inventory.
		do {
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP,
					continueToken);
			int response = owned.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return response;
			}
			ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			// A page without a data list adds nothing. Data and signatures are paired by index,
			// and Inventory keys purchases by SKU, so a later purchase of the same SKU replaces
			// the earlier one.
			for (int i = 0; data != null && i < data.size(); i++) {
				inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
			}
			continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
		} while (continueToken != null && continueToken.length() > 0);
		return BILLING_RESPONSE_RESULT_OK;
	}

	private List<SkuDetails> querySkuDetails(List<String> skus) throws RemoteException, JSONException {
		List<SkuDetails> found = new ArrayList<SkuDetails>();
		// With no SKUs the service is not called at all.
		if (skus.isEmpty()) {
			return found;
		}
		Bundle query = new Bundle();
		query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skus));
		Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		ArrayList<String> list = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
		// A non-zero code or a missing list gives an empty list rather than an exception, so
		// queryInventoryAsync keeps its success result but adds no details.
		if (details.getInt(RESPONSE_CODE) == BILLING_RESPONSE_RESULT_OK && list != null) {
			for (String json : list) {
				found.add(new SkuDetails(ITEM_TYPE_INAPP, json));
			}
		}
		return found;
	}

	/** The details of one SKU, or null when Google Play does not sell it. */
	public SkuDetails querySkuDetail(String sku, String itemType) throws RemoteException, JSONException {
		List<String> skus = new ArrayList<String>();
		skus.add(sku);
		List<SkuDetails> found = querySkuDetails(skus);
		// Only the first entry is used, since a single SKU was asked for.
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Opens Google Play's purchase screen for sku; the result comes back through the activity's
	 * onActivityResult, which hands it to handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// After a successful launch the flag stays up until handleActivityResult takes the
		// screen's result.
		flagStartAsync("launchPurchaseFlow");
		IabResult failure;
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
					ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
				// Stored before the screen opens, because its result may come back through the
				// activity at any later time.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			failure = new IabResult(response, "Unable to buy item");
		} catch (Exception e) {
			failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent: " + e);
		}
		// On failure the flag comes down before the listener runs, and the listener runs on the
		// caller's thread.
		flagEndAsync();
		listener.onIabPurchaseFinished(failure, null, null, null);
	}

	/**
	 * Takes Google Play's answer to the purchase screen; false when the result is not that of the
	 * purchase flow.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results of other requests, and a second delivery after the listener was taken, are left
		// for the caller to handle.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// The listener is taken and the flag lowered before any report, so each result is
		// delivered once and the listener may start a new operation.
		mPurchaseListener = null;
		flagEndAsync();
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null, null,
					null);
			return true;
		}
		// A result code other than OK or CANCELED, or OK with no data, counts as an unknown
		// response.
		if (data == null || resultCode != Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
					"Unknown purchase response."), null, null, null);
			return true;
		}
		// A missing RESPONSE_CODE extra counts as 0, so the purchase data decides the outcome.
		int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null, null, null);
			return true;
		}
		// Purchase data that fails to parse becomes IABHELPER_BAD_RESPONSE, and the listener gets
		// no purchase.
		try {
			Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase,
					purchaseData, signature);
		} catch (Exception e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."),
					null, null, null);
		}
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		runInBackground("consume", new Runnable() {
			@Override
			public void run() {
				IabResult result;
				try {
					// The purchase token, not the SKU or the order id, names what to consume; a
					// non-zero answer becomes the result's code.
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(),
							purchase.getToken());
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Successful consume of sku " + purchase.getSku()
							: "Error consuming sku " + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
				}
				final IabResult finalResult = result;
				finishOnMainThread(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		});
	}
}
