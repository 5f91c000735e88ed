/*
 * Drives the GCM path of the notification module against a stub GSP server. Init with a GCM config
 * must send a REGISTER request, and the registration id that comes back must reach the server as a
 * token only once a game user id is set. An incoming message must become a DC 88 record, a
 * notification and a HANDLE_MESSAGE broadcast, and an unregistration must delete the token.
 * gcmSends stands in for GCM and the system: it broadcasts an intent and then runs by hand the
 * intent service that the receiver started.
 */
package com.misarel.gsp.android.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.gcm.GCMRegistrar;
import com.misarel.gsp.android.Await;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.GspEnvironmentInitTest;
import com.misarel.gsp.android.GspEnvironmentInitTest.Results;
import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.dc.DcEventsTest;
import com.misarel.gsp.android.notification.gcm.GSPGCMIntentService;
import com.misarel.gsp.stubs.GspServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GcmNotificationTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** GCM's part: it broadcasts to the app, and the system runs the service the receiver started. */
	private void gcmSends(Intent intent) {
		// The app's package name is added as the category, as GCM broadcasts carry it.
		app.sendBroadcast(intent.addCategory(app.getPackageName()));
		// Robolectric does not run started services, so the started intent is taken from the
		// shadow app and the service is built and given one start command here.
		Await.idle(50);
		Intent toService = shadowOf(app).getNextStartedService();
		assertEquals(GSPGCMIntentService.class.getName(), toService.getComponent().getClassName());
		Robolectric.buildService(GSPGCMIntentService.class, toService).create().startCommand(0, 1);
	}

	@Test
	public void gcmRegistersTheTokenForTheUserAndShowsItsMessages() throws Exception {
		GspServer server = new GspServer("app-secret").useAsProxy();
		JSONObject config = server.gameConfig.getJSONObject("notification");
		// The sender id set here must come back as the sender extra of the REGISTER request.
		config.put("service_type", "GCM").put("sender_id", "4242");
		GameDevice.installGoogleServices(app);
		GameDevice.installLauncher(app);
		Results results = new Results();
		GspEnvironment.getInstance().init(app, "1001", "app-secret", GspEnvironment.ServerNode.US,
				GspEnvironmentInitTest.dcParams(), results);
		Await.until("the notification module", () -> results.codes.containsKey(GspEnvironment.GspModuleId.NOTIFICATION));
		assertEquals(GspErrorCode.SUCCESS, results.codes.get(GspEnvironment.GspModuleId.NOTIFICATION));
		// Init must already have asked GCM to register, so the first started service is the
		// REGISTER request.
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("4242", register.getStringExtra("sender"));

		gcmSends(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
		Await.until("the registration id", () -> "reg-1".equals(GCMRegistrar.getRegistrationId(app)));
		Await.idle(500);
		// No token is sent while the game user id is unknown, and the 500 ms wait gives an upload
		// sent too early time to show up.
		assertTrue(server.tokens.isEmpty());
		GspEnvironment.getInstance().setGameUserId("user-1");
		Await.until("the token on the GSP server", () -> "reg-1".equals(server.tokens.get("user-1")));
		Await.until("the registered flag", () -> GCMRegistrar.isRegisteredOnServer(app));

		final List<Intent> handled = new CopyOnWriteArrayList<Intent>();
		MessageReceiver receiver = new MessageReceiver();
		receiver.setMessageHandler((context, intent) -> handled.add(intent));
		app.registerReceiver(receiver, new IntentFilter(GSPNotificationConstants.HANDLE_MESSAGE_ACTION));
		gcmSends(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Hello player")
				.putExtra("id", "m1").putExtra("nid", "7"));
		// A message with an id yields one DC 88 record with the id as viral_id, while the second
		// message below has no id and must add no record.
		Await.until("the DC 88 record", () -> server.records("88").size() == 1);
		assertEquals("m1", server.records("88").get(0).getString("viral_id"));
		// The nid extra becomes the notification id, so 7 is the id to look up.
		Notification notification = GameDevice.notification(app, 7);
		assertEquals("Hello player", shadowOf(notification).getContentText());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(GameDevice.LAUNCHER, open.getComponent());
		assertEquals("m1", open.getStringExtra("id"));
		assertEquals("Hello player", open.getStringExtra("msg"));
		Await.until("the HANDLE_MESSAGE broadcast", () -> handled.size() == 1);
		assertEquals("Hello player", handled.get(0).getStringExtra(GSPNotificationConstants.NOTIFY_KEY));

		gcmSends(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "No id").putExtra("nid", "8"));
		Await.until("the second notification", () -> GameDevice.notification(app, 8) != null);
		// Flushing the DC queue first makes the count meaningful, because a record for the message
		// without an id would have been uploaded by now.
		DcEventsTest.flush(server, app, "after the message without id");
		assertEquals(1, server.records("88").size());

		// A REGISTRATION intent with an unregistered extra must delete the server token and clear
		// the stored registration id.
		gcmSends(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "com.misarel.gsp.android"));
		Await.until("the token deleted", () -> server.tokens.isEmpty());
		assertEquals("", GCMRegistrar.getRegistrationId(app));
	}
}
