/*
 * Runs in-app purchases through Google Play billing for the payment SDK, and registers itself as
 * the GOOGLEIAB channel when the class loads. A purchase runs inside PaymentActivity. The billing
 * helper is set up, and any owned but unconsumed purchases are confirmed with the payment server
 * and consumed first. Only when none are owned does it ask the server for an order id, launch the
 * purchase flow, confirm the result with the server and consume it. The billing helper and the
 * server order id live in instance fields shared by every call on the registered instance, so a
 * later buy or SKU query replaces them. Confirmations that end in a network error are appended to
 * a JSON array kept in local settings.
 */
package com.misarel.gsp.android.payment.channel.googleiab;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.GspLocalSetting;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.base.CallbackBase;
import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.base.data.DataResult;
import com.misarel.gsp.android.base.net.http.HttpCallback;
import com.misarel.gsp.android.base.net.http.HttpUtil;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.payment.FailedOrder;
import com.misarel.gsp.android.payment.PaymentActivity;
import com.misarel.gsp.android.payment.PaymentAgent;
import com.misarel.gsp.android.payment.Sku;
import com.misarel.gsp.android.payment.TransactionCallback;
import com.misarel.gsp.android.payment.channel.Channel;
import com.misarel.gsp.android.payment.channel.ChannelHive;
import com.misarel.gsp.android.payment.dc.PaymentTrack;
import com.misarel.gsp.android.payment.encoding.MetaInfo;
import com.misarel.gsp.android.payment.exception.GspNotSupportMethodException;
import com.misarel.gsp.android.payment.exception.GspTransactionResourceNotFoundException;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One instance is created by the static block below. recharge delegates to buy, and the
 * synchronous purchase and balance methods throw GspNotSupportMethodException.
 */
public class ChannelGoogleIabNew implements Channel {

	private static final String LOG_TAG = ChannelGoogleIabNew.class.getName();
	/**
	 * Billing helper for the current flow. It is created in buy's activity callback or in
	 * getValidSkuList, cleared by onDestroy, and read by the activity-result, restart and consume
	 * steps.
	 */
	private IabHelper mHelper;
	/**
	 * App id and secret are read once, when the instance is constructed, so they hold whatever the
	 * registry returns at class-load time.
	 */
	final String gspAppId = GspMetaHive.getInstance().getGspAppId();
	final String gspAppKey = GspMetaHive.getInstance().getGspAppSecret();
	private String sessionKey = "";
	//服务器生成订单id
	protected String orderID = "";
	private static final int MAX_REPAIR_RETRY_COUNT = 10;

	static {

		ChannelHive.ChannelId id = ChannelHive.ChannelId.GOOGLEIAB;

		// Registration is attempted once per class load. Any exception from the constructor or the
		// registry is only logged, which leaves the channel unregistered.
		try {
			ChannelHive.registerChannel(id, new ChannelGoogleIabNew());
			Log.d(LOG_TAG, "成功加载支付渠道:" + id);
		} catch (Exception e) {
			Log.e(LOG_TAG, "未成功加载支付渠道:" + id + ", err_msg=" + e.getMessage());
		}
	}

	/**
	 * Posts the confirmation to host + "userpayment/53/1/pay/" + app id + "/" + game user id, e.g.
	 * ".../pay/A1/u7" for app id A1 and user u7. The post is bound to the static
	 * PaymentActivity.mActivity rather than to a context argument.
	 */
	private void confirmOrderHttp(HttpCallback callback, Map<String, String> params) {
		String userId = GspMetaHive.getInstance().getGameUserId();
		String show = new StringBuilder(String.valueOf(PaymentAgent.getPaymentHost())).append("userpayment/53/1/pay/").append(gspAppId).append("/").append(userId).toString();
		HttpUtil.asyncPost(PaymentActivity.mActivity, callback, show, params);
	}
	/**
	 * Produces the "random" request parameter as the decimal digits of one random int passed
	 * through Math.abs; for example 1234567 gives "1234567".
	 */
	private String generateRandomString() {
		Random r = new Random();
		StringBuffer sb = new StringBuffer(16);
		sb.append(String.format("%d", Math.abs(r.nextInt())));
		return sb.toString();
	}

	/**
	 * Returns the installed package's versionName, or "" when it is null or empty. If the package
	 * lookup throws, the error is logged and the initial "" is returned.
	 */
	public static String getAppVersionName(Context context) {  
        String versionName = "";  
        try {  
            PackageManager pm = context.getPackageManager();  
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);  
            versionName = pi.versionName;  
            if (versionName == null || versionName.length() <= 0) {  
                return "";  
            }  
        } catch (Exception e) {  
            Log.e("VersionInfo", "Exception", e);  
        }  
        return versionName;  
    }
	/**
	 * Reads the stored failed-order list, defaulting to "[]" so a first call yields an empty
	 * array. A stored value that is not a JSON array raises JSONException to the caller.
	 */
	private JSONArray getFailedList() throws JSONException {
		Context context = GspEnvironment.getInstance().getAndroidContext();
		String v = GspLocalSetting.getInstance().getStringValueByKey(context, GspLocalSetting.KEY.pay_failed_orders, "[]");
		Log.i("getFailedList", v);
		return new JSONArray(v);
	}
	/**
	 * Appends one failed order, in its toString form, to the stored array and writes the whole
	 * array back, so entries build up across calls. For example, two earlier entries plus this one
	 * are stored as a three-element array.
	 */
	private void recoredFailedOrder(FailedOrder failOrder) {
		JSONArray failed = null;
		try {
			failed = getFailedList();
		} catch (JSONException e) {
			Log.e("recoredFailedOrder", e.getMessage());
		}
		failed.put(failOrder.toString());
		Log.i("recoredFailedOrder", failOrder.toString());
		writeValue(failed.toString());
	}
	private void repairOrders() {
		PaymentAgent.startRepair();
	}
	/**
	 * Overwrites the pay_failed_orders setting with the given JSON text; callers pass the full
	 * list, not a single entry.
	 */
	private void writeValue(String value) {
		Context ctx = GspEnvironment.getInstance().getAndroidContext();
		Log.i("writeValue", value);
		GspLocalSetting.getInstance().setStringValueByKey(ctx, GspLocalSetting.KEY.pay_failed_orders, value);
	}
	/**
	 * Forwards activity results to the billing helper. Returns false when the helper reports it
	 * handled the result, and true when there is no helper or the helper did not handle it. A
	 * cancelled result shows a message first, whether or not the helper then handles it.
	 */
	@Override
	public boolean allowActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("ChannelGoogleIab", "allowActivityResult: "+data);
		boolean allow = true;
		if (resultCode == Activity.RESULT_CANCELED) {
			Log.w("ChannelGoogleIab", String.valueOf(data));
			PaymentActivity.mActivity.showMessage("Payment looks like got an error, please back and try again.");
		}
		if (mHelper == null) {
			Log.w("ChannelGoogleIab", "mHelper is null");
		} else {
			Log.i("allowActivityResult", String.valueOf(resultCode));
			allow = !mHelper.handleActivityResult(requestCode, resultCode, data);
		}
		return allow;
	}

	/**
	 * A missing game user is rejected at once through the callback. Otherwise the callback is
	 * registered with PaymentActivity and the activity is started; all billing work happens in the
	 * activity callback's onCreate. The price and currency sent to the server come from the
	 * store's SKU details, not from the amount and currency arguments.
	 */
	@Override
	public void buy(final String productId, double amount, String currency, final String extend,
			final Map<String, String> channelParams, final Context context, TransactionCallback callback)
					throws GspException {
		final String userId = GspMetaHive.getInstance().getGameUserId();
		if (userId == null) {
			callback.onFailed(GspErrorCode.INVALID_ARGUMENT, "userId won't null");
		} else {
			// The tracker reports each abort or failure as a query string with channel, user and
			// result. This cast requires context to be an Activity.
			final PaymentTrack tracker = new PaymentTrack((Activity)context, PaymentAgent.getPaymentHost(), gspAppId);
			PaymentActivity.setCallback(callback);
			PaymentActivity.startSDKActivity(context, this, new PaymentActivity.PaymentStartActivityCallback() {
				// Reports a cancelled purchase to the tracker, then ends the flow through
				// callbackOnAbort with the shared order id set by the init response.
				private void gotAbort(String emsg) {
					Log.e("gotAbort", emsg == null ? "" : emsg);
					tracker.dc("channel=googlePlay&user="+userId+"&result=abort&emsg="+ URLEncoder.encode(emsg));
					PaymentActivity.callbackOnAbort(orderID);
				}

				// Reports a failure with the numeric error code and the URL-encoded message, using
				// "" for a null message, then ends the flow through callbackOnFailed.
				private void gotError(GspErrorCode ecode, String emsg) {
					Log.e("gotError", ecode+"-"+(emsg == null ? "" : emsg));
					tracker.dc("channel=googlePlay&user="+userId+"&result=failed&ecode="+ecode.getValue()+"&emsg="+URLEncoder.encode(emsg == null ? "" : emsg));
					PaymentActivity.callbackOnFailed(ecode, emsg);
				}
				// Confirms a fresh purchase with the server, sending the shared order id and the
				// raw purchase data and signature from the purchase result. The purchase is
				// consumed only after the server answers "success". A purchase the server has not
				// accepted therefore stays owned, and the inventory check in the next buy picks it
				// up.
				protected void confirmOrder(final Purchase purchase, String purchaseData, String purchaseSignature, final PaymentActivity activity, final IabHelper.OnConsumeFinishedListener mConsumeFinishedListener) {
					final Map<String, String> params = new HashMap<String, String>();
					String random = generateRandomString();
					params.put("random", random);
					params.put("order_id", orderID);
					params.put("purchase_data", purchaseData);
					params.put("purchase_signature", purchaseSignature);
					HttpCallback confirmCallback = new HttpCallback() {
						@Override
						public void onError(int errorStatus, String errorMessage,	String errorResult) {
							// Only a transport error is saved for later repair. A reply whose
							// result is not "success" is reported as UNKNOWN without being
							// recorded.
							recoredFailedOrder(FailedOrder.newFailedOrderFromQuery(params));
							activity.closeLoading();
							gotError(GspErrorCode.NET_ERROR, errorMessage);
						}
						@Override
						public void onSuccess(String result) {
							Log.i("httpRequest result: ", result);
							Log.i("response: ", result);
							JSONTokener jsonParser = new JSONTokener(result);
							try {
								JSONObject response = (JSONObject)jsonParser.nextValue();
								// Any reply lacking result "success", or one that is not a JSON
								// object, ends in the catch below.
								if (!"success".equals(response.getString("result"))) {
									Log.d(LOG_TAG, "Purchase failed." + result);
									throw new Exception(result);
								}
								Log.d(LOG_TAG, "Purchase successful.");

								// Consume the purchase and update the UI
								Log.d(LOG_TAG, "Purchase is gas. Starting gas consumption.");
								activity.showMessage("Order completed, please back.");
								// Success is reported to the caller by the consume listener, not
								// by this reply; the listener also closes the loading view.
								mHelper.consumeAsync(purchase, mConsumeFinishedListener);
							} catch (Exception e) {
								activity.closeLoading();
								e.printStackTrace();
								gotError(GspErrorCode.UNKNOWN, e.getMessage());
							}
						}
					};
					confirmOrderHttp(confirmCallback, params);
				}

				// Confirms a purchase left over from an earlier flow. The order id comes from the
				// purchase's developer payload, which launchPurchaseFlow set to the server order
				// id, because the shared field may by now hold another order. The extra
				// "a"="repair" parameter marks these requests for the server.
				protected void confirmOrderQuiet(final Purchase purchase, final IabHelper.OnConsumeFinishedListener mConsumeFinishedListener) {
					final Map<String, String> params = new HashMap<String, String>();
					String random = generateRandomString();
					params.put("random", random);
					params.put("order_id", purchase.getDeveloperPayload());
					params.put("purchase_data", purchase.getOriginalJson());
					params.put("purchase_signature", purchase.getSignature());
					params.put("a", "repair");
					HttpCallback confirmCallback = new HttpCallback() {
						@Override
						public void onError(int errorStatus, String errorMessage,	String errorResult) {
							// Unlike confirmOrder, both a transport error and a non-success reply
							// are recorded here. The loading view is closed only when
							// PaymentActivity.mActivity is set.
							recoredFailedOrder(FailedOrder.newFailedOrderFromQuery(params));
							gotError(GspErrorCode.NET_ERROR, errorMessage);
							if (PaymentActivity.mActivity != null) {
								PaymentActivity.mActivity.closeLoading();
							}
						}
						@Override
						public void onSuccess(String result) {
							Log.i("httpRequest result: ", result);
							Log.i("confirmOrderQuiet", result);
							JSONTokener jsonParser = new JSONTokener(result);
							try {
								JSONObject response = (JSONObject)jsonParser.nextValue();
								if (!"success".equals(response.getString("result"))) {
									Log.d(LOG_TAG, "Purchase failed." + result);
									throw new Exception(result);
								}

								// Consume the purchase
								mHelper.consumeAsync(purchase, mConsumeFinishedListener);
								Log.d(LOG_TAG, "Purchase retry successful.");
							} catch (Exception e) {
								e.printStackTrace();
								recoredFailedOrder(FailedOrder.newFailedOrderFromQuery(params));
								gotError(GspErrorCode.UNKNOWN, e.getMessage());
								if (PaymentActivity.mActivity != null) {
									PaymentActivity.mActivity.closeLoading();
								}
							}
						}
					};
					confirmOrderHttp(confirmCallback, params);
				}

				// Builds the listeners first, then starts the chain: setup, inventory query, then
				// either completion of owned purchases or a new order. Every failure path closes
				// the loading view and reports through gotError or gotAbort.
				@Override
				public void onCreate(final PaymentActivity activity) {
					activity.showLoading("loading for GooglePlay");
					// Kept in the shared field so that allowActivityResult can pass the purchase
					// result back to this helper.
					mHelper = new IabHelper(activity);
					// enable debug logging (for a production application, you should set this to false).
					mHelper.enableDebugLogging(true);

					// Called when consumption of a purchase finishes.
					final IabHelper.OnConsumeFinishedListener
					mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
						@Override
						public void onConsumeFinished(Purchase purchase, IabResult result) {
							Log.d(LOG_TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
							// On successful consumption the caller receives the developer payload
							// as the order id, so fresh and repaired purchases each report their
							// own server order id.
							if (result.isSuccess()) {
								// successfully consumed, so report the order as completed
								Log.d(LOG_TAG, "Consumption successful. Provisioning.");
								PaymentActivity.callbackOnSuccess(purchase.getDeveloperPayload());
							} else {
								Log.d(LOG_TAG, "Consumption failed."+result);
								gotError(GspErrorCode.TRANSACTION_CONSUMER_FAILURE, "Consumption failed."+result);
							}
							Log.d(LOG_TAG, "End consumption flow.");
							activity.closeLoading();
						}
					};

					// Callback for when a purchase is finished
					IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
						@Override
						public void onIabPurchaseFinished(IabResult result, Purchase purchase, String purchaseData, String purchaseSignature) {
							try {
								// -1005: purchase cancelled by the user
								if (result.getResponse() == -1005) {
									// Cancellation is reported as an abort, not a failure, and
									// skips the confirmation step.
									Log.w("CANCEL", "Purchase canceled: " + result + ", purchase: " + purchase);
									activity.closeLoading();
									gotAbort(result.toString());
									return;
								}
								Log.d(LOG_TAG, "Purchase finished: " + result + ", purchase: " + purchase);

								if (result.isFailure()) {
									throw new GspException("Error purchasing: " + result);
								}
								// Rejects a purchase whose trimmed SKU does not end with the
								// requested product id. For example, "hc_A1_100" passes for
								// product "hc_A1_100" and fails for "hc_A1_200".
								if (!isMyProductId(productId, purchase)) {
									throw new GspException("Error purchasing. Authenticity verification failed.");
								}
								// The data and signature arrive as separate arguments and are sent
								// to the server unchanged.
								confirmOrder(purchase, purchaseData, purchaseSignature, activity, mConsumeFinishedListener);
							} catch (Exception e) {
								activity.closeLoading();
								gotError(GspErrorCode.UNKNOWN, e.getMessage());
							}
						}
					};
					// Listener that's called when we finish querying the product/purchase inventory.
					IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
						@Override
						public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
							try {
								Log.d(LOG_TAG, "Query inventory finished.");
								if (result.isFailure()) {
									throw new GspTransactionResourceNotFoundException("Failed to query inventory: " + result);
								}
								Log.d(LOG_TAG, "Query inventory was successful.");

								//purchase one by one
								boolean isNeedRepair = true;
								// isNeedRepair starts true and becomes false as soon as any owned
								// purchase is found, so after the loop it means "nothing owned".
								// Each owned purchase is reported as pending and confirmed in the
								// background.
								List<Purchase> purchases = inventory.getAllPurchases();
								for (Purchase purchase : purchases) {
									isNeedRepair = false;
									activity.showMessage("purchase won't complete, then complete it: "+purchase.getOrderId() + "|" + purchase.getDeveloperPayload());
									Log.w("onQueryInventoryFinished", "purchase won't complete, then complete it: "+purchases);
									PaymentActivity.callbackOnPending(purchase.getDeveloperPayload());
									confirmOrderQuiet(purchase, mConsumeFinishedListener);
								}
								// A repair call never launches a new purchase. With nothing owned
								// it fails with TRANSACTION_DUPLICATED_ORDER; otherwise it returns
								// and lets the confirmations finish.
								if (channelParams != null && "repair".equals(channelParams.get("call_type"))) {
									if (isNeedRepair) {
										PaymentActivity.callbackOnFailed(GspErrorCode.TRANSACTION_DUPLICATED_ORDER, "no need repair");
										activity.closeLoading();
									}
									return;
								}
								// A normal buy starts a new order only when nothing was owned. If
								// owned purchases were found, they are completed instead and this
								// call launches no new purchase.
								if (isNeedRepair) {
									SkuDetails details;
									try {
										// The SKU must be known to the store. A null detail or any
										// lookup error becomes
										// GspTransactionResourceNotFoundException, which the outer
										// catch reports as UNKNOWN.
										details = mHelper.querySkuDetail(productId, "inapp");
										if (details == null) {
											throw new GspTransactionResourceNotFoundException(productId+" not supported or channel service error.");
										}
									} catch (Exception e) {
										throw new GspTransactionResourceNotFoundException(e.getMessage(), e);
									}

									// The init request carries the store's price, price label,
									// currency and raw SKU JSON, plus client, locale and language
									// details. platform is added only when channelParams is given,
									// and extend only when it is not null.
									String random = generateRandomString();
									Map<String, String> req_params = new HashMap<String, String>();
									req_params.put("random", random);
									req_params.put("product_id", productId);
									req_params.put("price", String.valueOf(details.getPrice()));
									req_params.put("org_price", details.getPriceLable());
									req_params.put("currency", details.getCurrency());
									req_params.put("client", "Android");
									req_params.put("client_version", getAppVersionName(context));
									req_params.put("client_detail", context.getPackageName());
									req_params.put("locale", MetaInfo.getCountry());
									req_params.put("language", MetaInfo.getLanguage());
									req_params.put("sku", details.getOrgData());
									if (channelParams != null) {
										req_params.put("platform", channelParams.get("platform"));
									}
									if (extend != null) {
										req_params.put("extend", extend);
									}
									HttpCallback httpCallback = new HttpCallback() {
										@Override
										public void onError(int errorStatus, String errorMessage, String errorResult) {
											Log.e(LOG_TAG, errorMessage);
											gotError(GspErrorCode.NET_ERROR, errorMessage);
											activity.closeLoading();
										}
										@Override
										public void onSuccess(String result) {
											Log.i("httpRequest result: ", result);
											Log.i("response: ", result);
											JSONTokener jsonParser = new JSONTokener(result);
											try {
												JSONObject header = (JSONObject)jsonParser.nextValue();
												// A reply without result "success", or one missing
												// order_id, is reported as UNKNOWN.
												if (!"success".equals(header.getString("result"))) {
													Log.d(LOG_TAG, "Purchase failed." + result);
													throw new Exception(result);
												}
												
												// The server's order id is stored in the shared
												// field and passed as the developer payload, so
												// later confirmation, including repair, can recover
												// it from the purchase itself.
												orderID = header.getString("order_id");
												//进入purchase流程
												mHelper.launchPurchaseFlow(activity, productId, 1001, mPurchaseFinishedListener, orderID);
											} catch (Exception e) {
												gotError(GspErrorCode.UNKNOWN, e.getMessage());
												activity.closeLoading();
												e.printStackTrace();
											}
										}
									};
									// Posts to host + "userpayment/53/1/init/" + app id + "/" +
									// user id, for example ".../init/A1/u7".
									HttpUtil.asyncPost(activity, httpCallback, new StringBuilder(String.valueOf(PaymentAgent.getPaymentHost())).append("userpayment/53/1/init/").append(gspAppId).append("/").append(userId).toString(), req_params);
								}

							} catch (Exception e) {
								e.printStackTrace();
								gotError(GspErrorCode.UNKNOWN, e.getMessage());
								activity.closeLoading();
							}
						}
					};
					// 1. [step1] start setup
					Log.d(LOG_TAG, "Starting setup.");
					// Setup must finish before the inventory query. A setup failure ends the flow
					// before any server call is made.
					mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
						public void onIabSetupFinished(IabResult result) {
							try {
								Log.d(LOG_TAG, "Setup finished.");
								if (!result.isSuccess()) {
									// Oh noes, there was a problem.
									throw new GspException("Problem setting up in-app billing: " + result);
								}
								// 2. [step2] query inventory for order not finished
								Log.d(LOG_TAG, "Setup successful. Querying inventory.");
								mHelper.queryInventoryAsync(mGotInventoryListener);
							} catch (Exception e) {
								activity.closeLoading();
								gotError(GspErrorCode.UNKNOWN, e.getMessage());
							}
						}
					});
				}
				public void onDestroy() {
				}
				public void onStop() {
				}
			});
		}
	}

	@Override
	public DataResult<Map<String, Object>> buySync(String productId, double amount, String currency, String order_id,
			Map<String, String> channelParams) throws GspException {
		throw new GspNotSupportMethodException("method not supported at this channel");
	}

	/**
	 * dispose runs only when a helper exists. The field is then cleared, so allowActivityResult
	 * and onRestart see no helper.
	 */
	protected void destroyHelper() {
		if (mHelper != null) {
			mHelper.dispose();
		}
		mHelper = null;
	}
	@Override
	public void getBalance(Map<String, String> channelParams, Context context,
			TransactionCallback callback) throws GspException {
		throw new GspNotSupportMethodException("method not supported at this channel");
	}

	@Override
	public int getBalanceSync(Map<String, String> channelParams) throws GspException {
		throw new GspNotSupportMethodException("method not supported at this channel");
	}

	/**
	 * Queries the store for the given SKU ids and maps each returned detail to an Sku. Unlike buy,
	 * it does not start PaymentActivity and reports through the passed callback. It replaces the
	 * shared helper, which changes the helper that the other steps of any flow in progress will
	 * use.
	 */
	@Override
	public void getValidSkuList(Map<String, String> channelParams,
			final List<String> filterSkuIds, String client, final Context context, final CallbackBase<List<Sku>> callback)
					throws GspException {
		mHelper = new IabHelper(context);
		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(true);

		// Listener that's called when we finish querying the product/purchase inventory.
		IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				try {
					Log.d(LOG_TAG, "Query inventory finished.");
					if (result.isFailure()) {
						throw new GspTransactionResourceNotFoundException("Failed to query inventory: " + result);
					}
					Log.d(LOG_TAG, "Query inventory was successful.");
					List<Sku> result_skuList = new ArrayList<Sku>();
					// With a null filter the callback receives an empty list, not every SKU.
					if (filterSkuIds != null) {
						List<SkuDetails> allSkuList = inventory.getAllSkuDetailList();
						for (SkuDetails skuDetails : allSkuList) {
							if (skuDetails != null) {
								Sku sku = new Sku();
								sku.setTitle(skuDetails.getTitle());
								sku.setDescription(skuDetails.getDescription());
								sku.setPrice(String.valueOf(skuDetails.getPrice()));
								sku.setSkuId(skuDetails.getSku());
								sku.setType(skuDetails.getType());
								sku.setCurrency(skuDetails.getCurrency());
								sku.setPriceLabel(skuDetails.getPriceLable());
								sku.setOrgData(skuDetails.mJson);
								result_skuList.add(sku);
							}
						}
					}
					callback.onSuccess(result_skuList);

				} catch (Exception e) {
					e.printStackTrace();
					callback.onError(GspErrorCode.UNKNOWN, e.getMessage());
				}
			}
		};
		// 1. [step1] start setup
		Log.d(LOG_TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				try {
					Log.d(LOG_TAG, "Setup finished.");
					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						throw new GspException("Problem setting up in-app billing: " + result);
					}
					// 2. [step2] query inventory for order not finished
					Log.d(LOG_TAG, "Setup successful. Querying inventory.");
					// The true argument asks the helper to fetch SKU details as well as purchases,
					// limited to filterSkuIds.
					mHelper.queryInventoryAsync(true, filterSkuIds , mGotInventoryListener);
				} catch (Exception e) {
					callback.onError(GspErrorCode.UNKNOWN, e.getMessage());
				}
			}
		});
	}
	/**
	 * Returns null without querying the store; the asynchronous getValidSkuList performs the
	 * query.
	 */
	@Override
	public List<Sku> getValidSkuListSync(Map<String, String> channelParams,
			List<String> skuIds, String client) throws GspException {
		return null;
	}

	protected boolean isMyProductId(String productId, Purchase purchase) {
		return purchase.getSku().trim().endsWith(productId);
	}
	@Override
	public void onCreate(Context context) {
	}
	@Override
	public Dialog onCreateDialog(int id) {
		return null;
	}
	/**
	 * Errors from disposing the helper are logged, so teardown of the host continues.
	 */
	@Override
	public void onDestroy() {
		Log.i("ChannelGoogleIab", "onDestroy");
		try {
			destroyHelper();
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage());
		}
	}

	/**
	 * flagEndAsync clears the helper's in-progress marker when the activity restarts, so a later
	 * async call is not rejected as overlapping.
	 */
	@Override
	public void onRestart() {
		if (mHelper != null) {
			mHelper.flagEndAsync();
		}
	}
	@Override
	public void onStart() {
		Log.i("ChannelGoogleIab", "onStart");

	}
	@Override
	public void onStop() {
		Log.i("ChannelGoogleIab", "onStop");
	}

	/**
	 * Maps a gold amount to a product id and buys it. For app id A1 and 100 gold the id is
	 * "hc_A1_100", passed with amount 100 and currency "USD".
	 */
	@Override
	public void recharge(Map<String, String> channelParams, int gold,
			String extend, Context context, TransactionCallback callback)
					throws GspException {
		String productId = "hc_"+GspMetaHive.getInstance().getGspAppId()+"_"+gold;
		buy(productId, gold, "USD", extend, channelParams, context, callback);
	}
}
