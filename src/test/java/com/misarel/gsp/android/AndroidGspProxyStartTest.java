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
		Await.until("DC 5 of the first run", () -> server.records("5").size() == 1);
		new AndroidGspProxy(activity).initGspKit("game-unique-key", "android", "1001", "app-secret");
		Await.until("DC 5 of the second run", () -> server.records("5").size() == 2);

		assertEquals(1, server.records("11").size());
		assertEquals(1, server.records("1").size());
		assertEquals("1", server.records("5").get(0).getString("is_new"));
		assertEquals("0", server.records("5").get(1).getString("is_new"));
		String userId = server.records("5").get(0).getString("_user_id");
		assertEquals(GspMetaInfo.getInstallKey(), userId.substring(0, GspMetaInfo.getInstallKey().length()));
		assertEquals(userId, server.records("104").get(0).getString("_user_id"));
		assertEquals("game-unique-key", server.uploads.get(0).uniqueKey);
	}
}
