/*
 * Checks the SDK's start-up path. init fetches the game config through the stub server, which is
 * set up as a proxy. Each of five modules reports its result to the CallbackModuleInit given to
 * init. The first run checks each module's code and the shape of the config request, then shows
 * that setGameUserId reaches two stores. A second init on the same singleton sends a versioned
 * request and still starts DC and payment. The other tests reuse dcParams and startSdk as the
 * normal start sequence.
 */
package com.misarel.gsp.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.atlassian.jconnect.droid.HEJiraParams;
import com.misarel.gsp.android.GspEnvironment.GspModuleId;
import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.dc.model.DcParams;
import com.misarel.gsp.stubs.GspServer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GspEnvironmentInitTest {

	/** Records each module's last result as the game's callback receives it. */
	public static class Results implements CallbackModuleInit {
		/**
		 * Keyed by module, so a module that reports twice keeps only its last code and size()
		 * counts distinct modules. The test thread polls that size while init delivers results,
		 * hence a concurrent map.
		 */
		public final Map<GspModuleId, GspErrorCode> codes = new ConcurrentHashMap<GspModuleId, GspErrorCode>();

		@Override
		public void onMoudleComplete(GspModuleId moduleId, GspErrorCode code, String msg) {
			codes.put(moduleId, code);
		}

		@Override
		public void onAllMoudleComplete(GspErrorCode code, String msg) {
		}
	}

	public static DcParams dcParams() {
		DcParams params = new DcParams();
		params.setUniqueKey("game-unique-key");
		params.setPlatform("android");
		params.setDcServerNode(DcParams.DcServerNode.CN);
		return params;
	}

	/** What a game does to start the SDK: init from the served config, then set its user id. */
	public static Results startSdk(Context context, String userId) throws Exception {
		final Results results = new Results();
		GspEnvironment.getInstance().init(context, "1001", "app-secret", GspEnvironment.ServerNode.US,
				dcParams(), results);
		// Waits until all five modules have a code; the user id is set only after that.
		Await.until("every module's result", () -> results.codes.size() == 5);
		GspEnvironment.getInstance().setGameUserId(userId);
		return results;
	}

	@Test
	public void modulesStartFromTheServedConfigAndFromTheStoredOneWhenUnchanged() throws Exception {
		GspServer server = new GspServer("app-secret").useAsProxy();
		// Closing the jira entry in the served config is what the first run's
		// MODULE_CUSTOMER_SUPPORT_INIT_FAILURE for customer support is checked against.
		server.gameConfig.getJSONObject("jira").put("is_open", "false");
		Context context = RuntimeEnvironment.getApplication();

		final Results first = new Results();
		GspEnvironment.getInstance().init(context, "1001", "app-secret", GspEnvironment.ServerNode.US,
				dcParams(), first);
		Await.until("every module's result", () -> first.codes.size() == 5);
		assertEquals(GspErrorCode.SUCCESS, first.codes.get(GspModuleId.DC));
		assertEquals(GspErrorCode.SUCCESS, first.codes.get(GspModuleId.PAYMENT));
		assertEquals(GspErrorCode.MODULE_ERROR, first.codes.get(GspModuleId.AD));
		assertEquals(GspErrorCode.SUCCESS, first.codes.get(GspModuleId.NOTIFICATION));
		assertEquals(GspErrorCode.MODULE_CUSTOMER_SUPPORT_INIT_FAILURE, first.codes.get(GspModuleId.CUSTOMERSUPPORT));
		String request = server.requests.get(0);
		assertTrue(request, request.startsWith("GET http://us.gsp-server.example/rest_v3/app_1001/config?"));
		assertTrue(request, request.contains("filename=App1001") && request.contains("game_package=com.misarel.gsp.android"));
		assertEquals("http://127.0.0.1:" + server.getUrl().split(":")[2] + "/restapi.php",
				com.misarel.gsp.android.dc.Config.getURL());

		GspEnvironment.getInstance().setGameUserId("player-7");
		// One call sets the id in the meta hive and in the customer-support parameters.
		assertEquals("player-7", GspMetaHive.getInstance().getGameUserId());
		assertEquals("player-7", HEJiraParams.getInstace().getUid());

		// The served copy now closes DC, yet the second run expects DC to start, so its module
		// settings must come from the config stored by the first run.
		server.gameConfig.getJSONObject("dc").put("is_open", "false");
		final Results second = new Results();
		GspEnvironment.getInstance().init(context, "1001", "app-secret", GspEnvironment.ServerNode.US,
				dcParams(), second);
		Await.until("every module's result", () -> second.codes.size() == 5);
		// The follow-up request carries version=3.
		assertTrue(server.requests.get(server.requests.size() - 1).contains("version=3"));
		assertEquals(GspErrorCode.SUCCESS, second.codes.get(GspModuleId.DC));
		assertEquals(GspErrorCode.SUCCESS, second.codes.get(GspModuleId.PAYMENT));
	}
}
