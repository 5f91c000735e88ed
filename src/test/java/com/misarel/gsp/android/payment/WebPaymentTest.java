/*
 * Robolectric tests of the SDK's web payment flow, run against a GspServer stub that all tests
 * share. Each test starts a recharge through PaymentAgent and takes the intent the SDK started. It
 * then opens PaymentActivity with that intent, as the system would, and plays the page's part by
 * sending URLs to the WebView's client. Results are read from each Outcome's events, from the URLs
 * the WebView last loaded, and from the requests and cancellations the server recorded. The
 * helpers must run in that order: recharge, then open, then navigate.
 */
package com.misarel.gsp.android.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.misarel.gsp.android.Await;
import com.misarel.gsp.android.GspEnvironmentInitTest;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.base.crypto.SecretUtils;
import com.misarel.gsp.android.payment.channel.ChannelHive.ChannelId;
import com.misarel.gsp.stubs.GspServer;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WebPaymentTest {

	/**
	 * Started once for the whole class, so its recorded requests build up across tests; checks
	 * search them with contains or read the last one.
	 */
	static GspServer server;
	Activity game;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new GspServer("app-secret").useAsProxy();
	}

	@Before
	public void startGame() throws Exception {
		game = Robolectric.buildActivity(Activity.class).setup().get();
		// Runs before every test, so the user_id=user-1 that the parameter checks expect comes
		// from here.
		GspEnvironmentInitTest.startSdk(game.getApplicationContext(), "user-1");
	}

	private Intent recharge(ChannelId channel, Outcome outcome) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("server_id", "s9");
		// Every recharge asks for 100, with extend info extra-1 and server_id s9; the tests look
		// for these in the page URL.
		PaymentAgent.getInstance().startTransaction(channel, params, game).recharge(100, "extra-1", outcome);
		// Robolectric returns and removes the oldest activity intent the game started, so each
		// recharge gets its own intent, or null if nothing was started.
		return shadowOf(game).getNextStartedActivity();
	}

	/** The system's part: it opens the activity that the SDK started. */
	private PaymentActivity open(Intent intent) {
		return Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
	}

	private static WebView webView(PaymentActivity pay) {
		// The payment view is the content root's first child, and only its direct children are
		// searched, so a WebView nested deeper ends in the AssertionError below.
		ViewGroup paymentView = (ViewGroup) ((ViewGroup) pay.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < paymentView.getChildCount(); i++) {
			if (paymentView.getChildAt(i) instanceof WebView) {
				return (WebView) paymentView.getChildAt(i);
			}
		}
		throw new AssertionError("no WebView on the payment page");
	}

	/** The browser's part: the payment page navigates to url. */
	private static void navigate(PaymentActivity pay, String url) {
		WebView view = webView(pay);
		// Calls the client's URL hook directly, as a navigation on the page would. Await.idle then
		// gives the work this starts time to finish before the caller asserts.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
		Await.idle(100);
	}

	private static String lastUrl(PaymentActivity pay) {
		// The last URL passed to loadUrl, which also includes the javascript: answers sent to the
		// page.
		return shadowOf(webView(pay)).getLastLoadedUrl();
	}

	@Test
	public void eachChannelOpensItsPageWithItsParameters() throws Exception {
		String gash = recharge(ChannelId.GASH, new Outcome()).getDataString();
		assertTrue(gash, gash.startsWith(server.getUrl() + "/view/tw_m.jsp?"));
		for (String param : new String[] { "app_id=1001", "user_id=user-1", "extend_info=extra-1", "server_id=s9",
				"client=Android", "locale=zh_TW" }) {
			assertTrue(gash + " lacks " + param, gash.contains(param));
		}
		String mycard = recharge(ChannelId.MYCARD, new Outcome()).getDataString();
		assertTrue(mycard, mycard.startsWith(server.getUrl() + "/view/tw_m_mycard.jsp?") && mycard.contains("server_id=s9"));
		String paycenter = recharge(ChannelId.PAYCENTER, new Outcome()).getDataString();
		assertTrue(paycenter, paycenter.startsWith(server.getUrl() + "/view/tw_m.jsp?") && paycenter.contains("user_id=user-1"));
		Intent poseidon = recharge(ChannelId.WEBVIEW, new Outcome());
		String page = poseidon.getDataString();
		assertTrue(page, page.startsWith("http://m.pay.vendor.example/ajax_pay/index/1001/") && page.contains("money=0.99"));

		PaymentActivity pay = open(poseidon);
		assertEquals(page, lastUrl(pay));
	}

	@Test
	public void thePaymentPagesResultsReachTheGame() throws Exception {
		Outcome paid = new Outcome();
		// A relative paycallback URL is enough: its result and orderId parameters choose the
		// event, here success:77.
		navigate(open(recharge(ChannelId.GASH, paid)), "paycallback?result=success&orderId=77");
		Outcome cancelled = new Outcome();
		navigate(open(recharge(ChannelId.GASH, cancelled)), "paycallback?result=cancel");
		Outcome pending = new Outcome();
		PaymentActivity pay = open(recharge(ChannelId.MYCARD, pending));
		// The page first moves to the server's userpayment init URL, so the cancel that follows is
		// reported as pending rather than abort.
		navigate(pay, server.getUrl() + "/userpayment/53/1/init/1001/user-1");
		navigate(pay, "paycallback?result=cancel");
		Outcome failed = new Outcome();
		navigate(open(recharge(ChannelId.PAYCENTER, failed)), "paycallback?result=failed&emsg=card_declined");
		// The failure report reaches the server asynchronously, so the test waits for it before
		// reading the last request.
		Await.until("the failure report", () -> server.requests.toString().contains("/dc/t.png"));

		assertEquals("[success:77]", paid.events.toString());
		assertEquals("[abort:]", cancelled.events.toString());
		assertEquals("[pending:]", pending.events.toString());
		assertEquals("[failed:UNKNOWN:card_declined]", failed.events.toString());
		String report = server.requests.get(server.requests.size() - 1);
		assertTrue(report, report.contains("app=1001&user=user-1&result=failed&ecode=UNKNOWN&emsg=card_declined"));
	}

	@Test
	public void poseidonPagesGetTheirTextDecodedAndEncoded() throws Exception {
		PaymentActivity pay = open(recharge(ChannelId.WEBVIEW, new Outcome()));
		navigate(pay, "paycallback/order?order_number=P55&session_key=S1");
		assertEquals("javascript:window.HE_PAY_CONTROLLER.goNext()", lastUrl(pay));

		// The string is sealed with the app secret. The answer calls the named callback with the
		// plain text as a JSON string.
		String sealed = SecretUtils.encryptb64("app-secret", "{\"amount\":100}".getBytes());
		navigate(pay, "paycallback/decode?string=" + URLEncoder.encode(sealed, "UTF-8") + "&callback=onDecoded");
		assertEquals("javascript:onDecoded(" + JSONObject.quote("{\"amount\":100}") + ")", lastUrl(pay));

		navigate(pay, "paycallback/encode?string=" + URLEncoder.encode("pay 100", "UTF-8") + "&callback=page.onEncoded");
		String answer = lastUrl(pay);
		assertTrue(answer, answer.startsWith("javascript:page.onEncoded(\""));
		// Cuts off the prefix and the two closing characters (quote and parenthesis), leaving the
		// quoted base64.
		String encoded = answer.substring("javascript:page.onEncoded(\"".length(), answer.length() - 2);
		// JSON quoting writes each slash in the base64 as a backslash and a slash. Undoing that
		// and decrypting must give pay 100 back.
		assertEquals("pay 100", SecretUtils.decryptb64("app-secret", encoded.replace("\\/", "/").getBytes()));

		// A callback written as a call, alert(1), is refused: nothing is loaded, so the last URL
		// is still the encode answer.
		navigate(pay, "paycallback/decode?string=" + URLEncoder.encode(sealed, "UTF-8") + "&callback=alert(1)");
		assertEquals(answer, lastUrl(pay));
	}

	@Test
	public void anEmptyAppIdOrUserIdIsAnInvalidArgument() throws Exception {
		GspMetaHive.getInstance().init(game, "", "app-secret");
		Outcome noApp = new Outcome();
		recharge(ChannelId.GASH, noApp);
		// The failure arrives without any page being opened and is delivered asynchronously, hence
		// the wait.
		Await.until("the app id failure", () -> noApp.events.size() == 1);
		// Restoring the app id makes the second recharge fail on the empty user id alone.
		GspMetaHive.getInstance().init(game, "1001", "app-secret");
		GspMetaHive.getInstance().setGameUserId("");
		Outcome noUser = new Outcome();
		recharge(ChannelId.MYCARD, noUser);
		Await.until("the user id failure", () -> noUser.events.size() == 1);
		assertEquals("[failed:INVALID_ARGUMENT:appId is empty]", noApp.events.toString());
		assertEquals("[failed:INVALID_ARGUMENT:userId is empty]", noUser.events.toString());
	}

	@Test
	public void aConfirmedExitCancelsThePoseidonOrder() throws Exception {
		Outcome outcome = new Outcome();
		PaymentActivity pay = open(recharge(ChannelId.WEBVIEW, outcome));
		navigate(pay, "paycallback/order?order_number=P56&session_key=S2");
		pay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		pay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse("the back key waits for the answer", pay.isFinishing());
		// Confirming the dialog cancels order P56 on the server with a POST and reports abort with
		// that order number, and only then does the screen finish.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Await.until("the abort", () -> outcome.events.size() == 1);
		assertEquals("[abort:P56]", outcome.events.toString());
		assertEquals("[P56]", server.cancelled.toString());
		assertTrue(server.requests.toString().contains("POST http://m.pay.vendor.example/ajax_pay/payment_cancel/1001"));
		assertTrue(pay.isFinishing());
	}

	@Test
	public void aRecreatedPaymentScreenTakesAnActivityResult() throws Exception {
		ActivityController<PaymentActivity> screen = Robolectric.buildActivity(PaymentActivity.class,
				recharge(ChannelId.GASH, new Outcome())).setup();
		// recreate destroys the screen and builds a new one from the same intent. The test passes
		// if onActivityResult on the new instance, with request code 1 and null data, throws
		// nothing.
		screen.recreate();
		screen.get().onActivityResult(1, Activity.RESULT_OK, null);
	}
}
