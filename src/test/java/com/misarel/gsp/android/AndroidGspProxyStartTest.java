/*
 * Starts the proxy twice in one process against the GSP server stub and checks the DC records the
 * stub received. Record 5 must carry is_new 1 on the first start and 0 on the second, records 11
 * and 1 must arrive once over both starts, and the game's own calls must produce records 15, 2 and
 * 101 with the values given.
 */
package com.misarel.gsp.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.misarel.gsp.android.proxy.AndroidGspProxy;
import com.misarel.gsp.stubs.GspServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidGspProxyStartTest {

	@Test
	public void initGspKitSendsNewUserRecordsOnTheFirstRunOnly() throws Exception {
		GspServer server = new GspServer("app-secret").useAsProxy();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		new AndroidGspProxy(activity).initGspKit("game-unique-key", "android", "1001", "app-secret");
		// Waiting for the first start's record 5 before the second start fixes the order that the
		// is_new checks at index 0 and 1 rely on.
		Await.until("DC 5 of the first run", () -> server.records("5").size() == 1);
		AndroidGspProxy proxy = new AndroidGspProxy(activity);
		proxy.initGspKit("game-unique-key", "android", "1001", "app-secret");
		Await.until("DC 5 of the second run", () -> server.records("5").size() == 2);
		proxy.dcStepOfTutorial(3);
		proxy.gspWillEnterForeground();
		proxy.dc101("menu", "open", "{\"tab\":\"shop\"}");
		Await.until("the game's own DC calls", () -> server.records("101").size() == 1);
		assertEquals("3", server.records("15").get(0).getString("step"));
		assertEquals("home", server.records("2").get(0).getString("src"));
		assertEquals("shop", server.records("101").get(0).getString("tab"));

		assertEquals(1, server.records("11").size());
		assertEquals(1, server.records("1").size());
		assertEquals("1", server.records("5").get(0).getString("is_new"));
		assertEquals("0", server.records("5").get(1).getString("is_new"));
		// The user id in record 5 must begin with the install key, and record 104 must carry the
		// same id.
		String userId = server.records("5").get(0).getString("_user_id");
		assertEquals(GspMetaInfo.getInstallKey(), userId.substring(0, GspMetaInfo.getInstallKey().length()));
		assertEquals(userId, server.records("104").get(0).getString("_user_id"));
		assertEquals("game-unique-key", server.uploads.get(0).uniqueKey);
	}
}
