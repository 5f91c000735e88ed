/*
 * Tests the polling notification path. There an alarm starts PollingService at the configured
 * loop_period, and each run fetches the user's messages from the stub server's /apis/l endpoint
 * and shows them. The first test checks the alarm, that a message is shown only once, that
 * malformed answers show nothing without blocking later valid entries, that the wake lock is
 * released, and that a boot broadcast reschedules the alarm. The second test starts
 * NotificationService directly and expects it to poll without an alarm firing. Both tests use one
 * server for the whole class.
 */
package com.misarel.gsp.android.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.misarel.gsp.android.Await;
import com.misarel.gsp.android.GspEnvironmentInitTest;
import com.misarel.gsp.android.notification.gcn.NotificationService;
import com.misarel.gsp.android.notification.gcn.PollingService;
import com.misarel.gsp.stubs.GspServer;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GcnNotificationTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/** One for the process: the SDK's HTTP client keeps the proxy it was first built with. */
	private static GspServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new GspServer("app-secret").useAsProxy();
	}

	private static long polls() {
		// The request list is copied before streaming so the count is taken from a snapshot, and
		// counting /apis/l calls tells one poll from the next.
		return new ArrayList<String>(server.requests).stream().filter(r -> r.endsWith("/apis/l")).count();
	}

	/** The system's part: the alarm fires and PollingService runs once. */
	private void pollOnce(Intent polling) {
		// Comparing against the count taken before the run makes the wait end on this run's
		// request, and the idle wait then lets the answer be handled.
		long before = polls();
		Robolectric.buildService(PollingService.class, polling).create().startCommand(0, 1);
		Await.until("the poll", () -> polls() > before);
		Await.idle(300);
	}

	@Test
	public void polledMessagesAreShownOnceAndBadAnswersShowNothing() throws Exception {
		// loop_period must come back as the alarm interval of 90000 ms.
		server.gameConfig.getJSONObject("notification").put("loop_period", "90000");
		GameDevice.installLauncher(app);
		GspEnvironmentInitTest.startSdk(app, "user-1");

		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(90000, alarm.interval);
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
		Intent polling = shadowOf(alarm.operation).getSavedIntent();
		// The alarm's intent carries the poll URL, which is the server URL followed by /apis/l.
		assertEquals(server.getUrl() + "/apis/l", polling.getStringExtra("pushurl"));

		server.queuePush("user-1", new JSONObject().put("message", "Polled hello").put("id", "p1").put("nid", "11"));
		pollOnce(polling);
		assertEquals("Polled hello", shadowOf(GameDevice.notification(app, 11)).getContentText());
		// Polling again must not add a notification, and the count of 1 checked below covers this
		// poll and the two bad answers after it.
		pollOnce(polling);
		// An object instead of a list must be ignored even though it has a message and an nid.
		server.pushAnswer = "{\"message\":\"not a list\",\"nid\":\"12\"}";
		pollOnce(polling);
		// An empty body must show nothing either.
		server.pushAnswer = "";
		pollOnce(polling);
		assertEquals(1, GameDevice.notificationCount(app));
		// The first entry of this list is not an object, and the valid entry after it must still
		// be shown.
		server.pushAnswer = "[\"not an object\",{\"message\":\"After junk\",\"id\":\"p2\",\"nid\":\"13\"}]";
		pollOnce(polling);
		// Cleared because the other test uses the same server.
		server.pushAnswer = null;
		assertEquals("After junk", shadowOf(GameDevice.notification(app, 13)).getContentText());
		assertEquals("p2", shadowOf(GameDevice.notification(app, 13).contentIntent).getSavedIntent().getStringExtra("id"));
		// Each poll must have released the wake lock it took.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		alarms.cancel(alarm.operation);
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
		// With the alarm cancelled, the boot broadcast alone must schedule it again with the same
		// interval.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Await.idle(100);
		assertEquals(90000, shadowOf(alarms).getNextScheduledAlarm().interval);
	}

	@Test
	public void notificationServicePollsOnItsOwnTimer() throws Exception {
		GameDevice.installLauncher(app);
		GspEnvironmentInitTest.startSdk(app, "user-2");
		server.queuePush("user-2", new JSONObject().put("message", "Timer hello").put("id", "t1").put("nid", "21"));

		// The interval is passed as a string, 60000 ms, and the call must start
		// NotificationService.
		GspNotificationAgent.getInstance().registeredForGcn(app, "1001", "app-secret", "60000", server.getUrl() + "/apis/l");
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
		// The test starts the service once and runs no poll itself, so this notification can only
		// come from the service polling on its own.
		Await.until("the notification", () -> GameDevice.notification(app, 21) != null);
		assertEquals("Timer hello", shadowOf(GameDevice.notification(app, 21)).getContentText());
	}
}
