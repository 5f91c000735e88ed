package com.misarel.gsp.example;

import android.app.Activity;

import com.misarel.gsp.android.Await;
import com.misarel.gsp.android.proxy.AndroidGspProxy;
import com.misarel.gsp.stubs.GspServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does what a Unity game does when it launches, against the GSP server stand-in, and
 * prints the SDK's log and what the stand-in received. Robolectric is the game's process.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		GspServer server = new GspServer("game-app-secret").useAsProxy();
		Activity gameActivity = Robolectric.buildActivity(Activity.class).setup().get();

		AndroidGspProxy proxy = new AndroidGspProxy(gameActivity);
		proxy.initGspKit("game-unique-key", "android", "1001", "game-app-secret");
		// Runs the main looper until at least one DC 5 record has arrived, so dc101 is called only
		// after the start's records.
		Await.until("the DC records of the start", () -> server.records("5").size() > 0);

		proxy.dc101("tutorial", "click", "{\"button\":\"start\"}");
		Await.until("DC 101", () -> server.records("101").size() > 0);

		System.out.println("\n==== requests the GSP server stand-in received ====");
		for (String request : server.requests) {
			System.out.println(request);
		}
		System.out.println("\n==== DC records the GSP server stand-in received ====");
		for (GspServer.Upload upload : server.uploads) {
			for (Object record : upload.records) {
				System.out.println(record);
			}
		}
	}
}
