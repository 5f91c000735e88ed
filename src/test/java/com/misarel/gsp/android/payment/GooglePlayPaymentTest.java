/*
 * Runs in-app purchases through the payment agent against a stub GSP server and a stubbed billing
 * service. Before each test a blank activity stands in for the game, the billing stub is installed
 * and the SDK is started for user-1. A transaction then starts PaymentActivity, which the helpers
 * open by hand, and the stub's purchase screen is driven with pay and closePurchaseScreen. The
 * tests check the events recorded by Outcome against the orders the server issued, the confirm
 * calls it received, what the billing stub still owns and the locally stored list of orders
 * waiting for repair.
 */
package com.misarel.gsp.android.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.misarel.gsp.android.Await;
import com.misarel.gsp.android.GspEnvironmentInitTest;
import com.misarel.gsp.android.GspLocalSetting;
import com.misarel.gsp.android.base.CallbackBase;
import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.payment.channel.ChannelHive.ChannelId;
import com.misarel.gsp.android.proxy.AndroidGspProxy;
import com.misarel.gsp.stubs.GspServer;
import com.misarel.gsp.stubs.PlayBilling;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayPaymentTest {

	/**
	 * All tests share this server, so its lists keep entries from earlier tests, and the tests
	 * read the last order or confirm rather than the first.
	 */
	static GspServer server;
	Activity game;
	PlayBilling billing;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new GspServer("app-secret").useAsProxy();
	}

	@Before
	public void startGame() throws Exception {
		game = Robolectric.buildActivity(Activity.class).setup().get();
		billing = PlayBilling.install(game.getApplication());
		GspEnvironmentInitTest.startSdk(game.getApplicationContext(), "user-1");
	}

	private Transaction transaction(String callType) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("platform", "android");
		params.put("call_type", callType);
		// A null call_type gives a plain purchase, and "repair" asks for a repair transaction.
		return PaymentAgent.getInstance().startTransaction(ChannelId.GOOGLEIAB, params, game);
	}

	/** The system's part: it opens the activity that the SDK started. */
	private PaymentActivity openPaymentActivity() {
		// Robolectric does not open started activities, so the intent the SDK started from the
		// game activity is used to build PaymentActivity.
		return Robolectric.buildActivity(PaymentActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
	}

	private PaymentActivity buyUntilThePurchaseScreen(String sku, Outcome outcome) throws Exception {
		transaction(null).buy(sku, 0.99, "USD", "extra-1", outcome);
		PaymentActivity pay = openPaymentActivity();
		// Once the purchase screen is up, the order has been created, so the last entry of
		// server.orders belongs to this purchase.
		Await.until("Google Play's purchase screen", () -> billing.screenSku() != null);
		return pay;
	}

	private static void awaitEvents(Outcome outcome, int count) {
		Await.until(count + " transaction events", () -> outcome.events.size() >= count);
		// After the count is reached, the idle wait gives any extra event time to arrive, so
		// assertions on the whole list would catch it.
		Await.idle(200);
	}

	private String failedOrders() {
		// The list is stored as a JSON array string, and "[]" is returned when nothing has been
		// saved.
		return GspLocalSetting.getInstance().getStringValueByKey(game.getApplicationContext(),
				GspLocalSetting.KEY.pay_failed_orders, "[]");
	}

	@Test
	public void aPaidBuyIsConfirmedConsumedAndReported() throws Exception {
		Outcome outcome = new Outcome();
		PaymentActivity pay = buyUntilThePurchaseScreen("gold_100", outcome);
		String orderId = server.orders.get(server.orders.size() - 1);
		// The order must have been created through the payment init endpoint for user-1.
		assertTrue(server.requests.toString().contains("/userpayment/53/1/init/1001/user-1"));
		billing.pay();
		billing.closePurchaseScreen(pay);
		awaitEvents(outcome, 1);

		assertEquals("[success:" + orderId + "]", outcome.events.toString());
		// gold_100 is no longer owned, which means the purchase was consumed after the server
		// confirmed it.
		assertFalse(billing.owns("gold_100"));
		Map<String, String> confirm = server.confirmed.get(server.confirmed.size() - 1);
		assertEquals(orderId, confirm.get("order_id"));
		// The order id goes to billing as the developer payload, which ties the purchase data back
		// to the order.
		assertTrue(confirm.get("purchase_data").contains("\"developerPayload\":\"" + orderId + "\""));
		assertTrue(pay.isFinishing());
	}

	@Test
	public void anUnpaidRechargeAbortsAndNoBillingFailsTheSetup() throws Exception {
		Outcome outcome = new Outcome();
		transaction(null).recharge(100, "extra-1", outcome);
		PaymentActivity pay = openPaymentActivity();
		Await.until("Google Play's purchase screen", () -> billing.screenSku() != null);
		// The amount 100 passed to recharge ends the SKU that billing is asked for.
		assertEquals("hc_1001_100", billing.screenSku());
		String orderId = server.orders.get(server.orders.size() - 1);
		// Closing the screen without paying is reported as abort with the order id, and nothing is
		// left owned.
		billing.closePurchaseScreen(pay);
		awaitEvents(outcome, 1);
		assertEquals("[abort:" + orderId + "]", outcome.events.toString());
		assertFalse(billing.owns("hc_1001_100"));

		// Without the billing service, setup must fail and be reported as failed with code
		// UNKNOWN.
		shadowOf(game.getPackageManager()).removeService(
				new android.content.ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"));
		Outcome noPlay = new Outcome();
		transaction(null).buy("gold_100", 0.99, "USD", "", noPlay);
		openPaymentActivity();
		awaitEvents(noPlay, 1);
		assertTrue(noPlay.events.toString(), noPlay.events.get(0).startsWith("failed:UNKNOWN:Problem setting up in-app billing"));
	}

	@Test
	public void aRefusedConfirmFailsAndKeepsThePurchase() throws Exception {
		Outcome refused = new Outcome();
		PaymentActivity pay = buyUntilThePurchaseScreen("gold_100", refused);
		// Once the orders are cleared, the server refuses the confirm, and the purchase must stay
		// owned so it can still be confirmed later.
		server.orders.clear();
		billing.pay();
		billing.closePurchaseScreen(pay);
		awaitEvents(refused, 1);
		assertTrue(refused.events.toString(), refused.events.get(0).startsWith("failed:UNKNOWN:"));
		assertTrue(billing.owns("gold_100"));
	}

	@Test
	public void aPurchaseForAnotherSkuFailsTheAuthenticityCheck() throws Exception {
		Outcome outcome = new Outcome();
		PaymentActivity pay = buyUntilThePurchaseScreen("gold_100", outcome);
		// A purchase of gold_500 carrying this order's payload, while gold_100 was asked for, must
		// fail the authenticity check.
		billing.pay("gold_500", server.orders.get(server.orders.size() - 1));
		billing.closePurchaseScreen(pay);
		awaitEvents(outcome, 1);
		assertEquals("[failed:UNKNOWN:Error purchasing. Authenticity verification failed.]", outcome.events.toString());
	}

	@Test
	public void aConfirmLostOnTheNetworkIsRepairedLater() throws Exception {
		// Failed confirms must be reported as NET_ERROR, and the order must be kept in the local
		// repair list.
		server.failConfirms = true;
		Outcome outcome = new Outcome();
		PaymentActivity pay = buyUntilThePurchaseScreen("gold_100", outcome);
		String orderId = server.orders.get(server.orders.size() - 1);
		billing.pay();
		billing.closePurchaseScreen(pay);
		awaitEvents(outcome, 1);
		assertTrue(outcome.events.toString(), outcome.events.get(0).startsWith("failed:NET_ERROR:"));
		assertTrue(failedOrders(), failedOrders().contains(orderId));
		PaymentActivity.mActivity = null; // as after a restart, before any payment screen
		// With no payment activity, the repair must not run, so the order is still listed after
		// 500 ms.
		PaymentAgent.startRepair();
		Await.idle(500);
		assertTrue(failedOrders(), failedOrders().contains(orderId));
		// Restoring the activity lets the next repair run.
		PaymentActivity.mActivity = pay;

		server.failConfirms = false;
		PaymentAgent.startRepair();
		Await.until("the repaired confirm", () -> server.confirmed.toString().contains("order_id=" + orderId));
		Await.until("an empty repair list", () -> "[]".equals(failedOrders()));
	}

	@Test
	public void anUnconsumedPurchaseIsConfirmedBeforeAnyNewOrder() throws Exception {
		// This sets up an order that was paid earlier and never consumed: the server knows 777001
		// and the billing stub owns gold_100 for it.
		server.orders.add("777001");
		billing.pay("gold_100", "777001");
		int ordersBefore = server.orders.size();
		Outcome outcome = new Outcome();
		transaction(null).buy("gold_500", 4.99, "USD", "", outcome);
		openPaymentActivity();
		// The new buy reports pending and then success for the old order, and the unchanged order
		// count shows that no gold_500 order was created.
		awaitEvents(outcome, 2);

		assertEquals("[pending:777001, success:777001]", outcome.events.toString());
		Map<String, String> confirm = server.confirmed.get(server.confirmed.size() - 1);
		assertEquals("777001", confirm.get("order_id"));
		assertEquals("repair", confirm.get("a"));
		assertEquals(ordersBefore, server.orders.size());
		assertFalse(billing.owns("gold_100"));

		Outcome repair = new Outcome();
		// A repair transaction with nothing left to repair fails with
		// TRANSACTION_DUPLICATED_ORDER.
		transaction("repair").buy("gold_500", 4.99, "USD", "", repair);
		openPaymentActivity();
		awaitEvents(repair, 1);
		assertEquals("[failed:TRANSACTION_DUPLICATED_ORDER:no need repair]", repair.events.toString());
	}

	@Test
	public void theSkuListComesFromGooglePlay() throws Exception {
		final List<List<Sku>> found = new java.util.ArrayList<List<Sku>>();
		transaction(null).getValidSkuList(Arrays.asList("gold_100", "gold_500", "gem_1"), "TW",
				new CallbackBase<List<Sku>>() {
					@Override
					public void onSuccess(List<Sku> skus) {
						found.add(skus);
					}

					@Override
					public void onError(GspErrorCode error, String reason) {
						throw new AssertionError(reason);
					}
				});
		Await.until("the SKU list", () -> found.size() == 1);
		List<Sku> skus = found.get(0);
		// gem_1 is not in the result, so only SKUs known to billing are returned, and they come
		// back in the order asked.
		assertEquals(2, skus.size());
		assertEquals("gold_100", skus.get(0).getSkuId());
		assertEquals("0.99", skus.get(0).getPrice());
		assertEquals("gold_500", skus.get(1).getSkuId());
		assertEquals("4.99", skus.get(1).getPrice());
		assertEquals("USD", skus.get(1).getCurrency());
	}

	@Test
	public void unityPaymentCallsAnswerThroughUnitySendMessageAndToasts() throws Exception {
		// The proxy's results arrive as a UnitySendMessage call, which shows up in the log under
		// the UnityPlayer tag.
		AndroidGspProxy proxy = new AndroidGspProxy(game);
		proxy.requestPayment("gold_100", "Shop");
		PaymentActivity pay = openPaymentActivity();
		Await.until("Google Play's purchase screen", () -> billing.screenSku() != null);
		String orderId = server.orders.get(server.orders.size() - 1);
		billing.pay();
		billing.closePurchaseScreen(pay);
		Await.until("the message to Unity", () -> ShadowLog.getLogsForTag("UnityPlayer").size() == 1);
		assertEquals("UnitySendMessage(Shop, HEGspKitProxyPaymentCallback, gold_100,Success)",
				ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);
		Await.idle(100);
		assertEquals("Buy success ,the OrderID is : " + orderId, ShadowToast.getTextOfLatestToast());

		proxy.showPayment("gold_500,gold_100", "Shop");
		// Three toasts means the purchase toast above plus one for each of the two listed SKUs.
		Await.until("a toast for each SKU", () -> ShadowToast.shownToastCount() == 3);
		assertTrue(ShadowToast.showedToast("gold_500-4.99[" + "{\"productId\":\"gold_500\",\"type\":\"inapp\","
				+ "\"price\":\"$4.99\",\"price_amount_micros\":\"4990000\",\"price_currency_code\":\"USD\","
				+ "\"title\":\"500 gold\",\"description\":\"500 gold\"}]"));
	}
}
