/*
 * Acts as the device's Google Play billing service in a Robolectric test: install binds it to the
 * billing intent, getBuyIntent records the item and payload, pay adds a purchase to owned, and
 * closePurchaseScreen passes OK with that purchase, or a cancel, to onActivityResult.
 */
package com.misarel.gsp.stubs;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for Google Play's In-app Billing v3 service, the device's part. It sells the items of
 * its own small catalogue and answers unpaid: an item is owned only once a test's own call pays
 * for it, and Google Play's purchase screen, closed without that, returns a cancel.
 */
public class PlayBilling extends IInAppBillingService.Stub {

	private static final String[][] CATALOGUE = {
			{ "gold_100", "990000", "USD", "100 gold" },
			{ "gold_500", "4990000", "USD", "500 gold" },
			{ "hc_1001_100", "990000", "USD", "Recharge 100" } };

	private final Application app;
	/** purchase token -> purchase data, the items the player owns and has not consumed */
	private final Map<String, String> owned = new LinkedHashMap<String, String>();
	private String screenSku;
	private String screenPayload;
	private String paidToken;

	private PlayBilling(Application app) {
		this.app = app;
	}

	/** Installs Google Play on the device: its billing service resolves and binds to this. */
	public static PlayBilling install(Application app) {
		PlayBilling billing = new PlayBilling(app);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		bind.setPackage("com.android.vending");
		ComponentName component = new ComponentName("com.android.vending",
				"com.android.vending.billing.InAppBillingService");
		Shadows.shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
		Shadows.shadowOf(app.getPackageManager()).addIntentFilterForService(component,
				new IntentFilter(bind.getAction()));
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, billing);
		return billing;
	}

	private static String[] item(String sku) {
		for (String[] item : CATALOGUE) {
			if (item[0].equals(sku)) {
				return item;
			}
		}
		return null;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only version 3 with inapp gives 0 here, while Google Play also supports subs and later
		// versions.
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			String[] item = item(sku);
			if (item != null) {
				try {
					details.add(new JSONObject().put("productId", sku).put("type", "inapp")
							.put("price", "$" + Long.parseLong(item[1]) / 1000000.0).put("price_amount_micros", item[1])
							.put("price_currency_code", item[2]).put("title", item[3]).put("description", item[3])
							.toString());
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Bundle answer = new Bundle();
		// Google Play answers 7 for an item that is already owned and not consumed, but this stub
		// issues a buy intent for it again.
		if (item(sku) == null) {
			answer.putInt("RESPONSE_CODE", 4);
			return answer;
		}
		screenSku = sku;
		screenPayload = developerPayload;
		paidToken = null;
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
		answer.putInt("RESPONSE_CODE", 0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> items = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String purchase : owned.values()) {
			data.add(purchase);
			signatures.add(sign(purchase));
			items.add(purchase.replaceAll(".*\"productId\":\"([^\"]*)\".*", "$1"));
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? 0 : 8;
	}

	/** The SKU on Google Play's purchase screen now, or null. */
	public synchronized String screenSku() {
		return screenSku;
	}

	/** The test's own call: the player pays for sku (normally the one on the screen) with that payload. */
	public synchronized void pay(String sku, String developerPayload) throws Exception {
		String token = "token-" + (owned.size() + 1) + "-" + System.nanoTime();
		owned.put(token, new JSONObject().put("orderId", "GPA." + System.nanoTime())
				.put("packageName", app.getPackageName()).put("productId", sku)
				.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", developerPayload).put("purchaseToken", token).toString());
		paidToken = token;
	}

	/** The player pays for the item on the purchase screen. */
	public synchronized void pay() throws Exception {
		pay(screenSku, screenPayload);
	}

	public synchronized boolean owns(String sku) {
		return owned.toString().contains("\"productId\":\"" + sku + "\"");
	}

	/** The purchase screen closes and gives its result to the activity that opened it. */
	public void closePurchaseScreen(Activity activity) {
		Intent result = new Intent();
		int resultCode;
		synchronized (this) {
			if (paidToken != null) {
				resultCode = Activity.RESULT_OK;
				result.putExtra("RESPONSE_CODE", 0);
				result.putExtra("INAPP_PURCHASE_DATA", owned.get(paidToken));
				result.putExtra("INAPP_DATA_SIGNATURE", sign(owned.get(paidToken)));
			} else {
				resultCode = Activity.RESULT_CANCELED;
				result.putExtra("RESPONSE_CODE", 1);
			}
			screenSku = null;
			paidToken = null;
		}
		int requestCode = Shadows.shadowOf(activity).getLastIntentSenderRequest().requestCode;
		ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onActivityResult",
				ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, resultCode),
				ClassParameter.from(Intent.class, result));
	}

	private static String sign(String data) {
		try {
			// This is a bare SHA-256 digest, not the RSA signature made with the app's key that
			// Google Play returns, so it fails a check against the app's public key.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes("UTF-8"));
			return android.util.Base64.encodeToString(digest, android.util.Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
