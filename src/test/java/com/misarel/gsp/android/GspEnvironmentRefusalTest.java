/*
 * Covers init refusing to start. Missing arguments throw GspException with a fixed message. A
 * config reply that carries another random value, or is signed with another secret, leaves every
 * module without SUCCESS. The second test reuses one Results across both inits, so its final check
 * covers both runs.
 */
package com.misarel.gsp.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;

import com.misarel.gsp.android.GspEnvironmentInitTest.Results;
import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.stubs.GspServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GspEnvironmentRefusalTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Passes only if init throws GspException with exactly this message; returning normally fails
	 * with the id and secret in the text.
	 */
	private void assertRefused(Context ctx, String appId, String secret, String message) {
		try {
			GspEnvironment.getInstance().init(ctx, appId, secret, GspEnvironment.ServerNode.US,
					GspEnvironmentInitTest.dcParams(), new Results());
			fail("init took " + appId + "/" + secret);
		} catch (GspException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void initRefusesMissingArguments() {
		assertRefused(null, "1001", "app-secret", "the context is null");
		// An empty app id or secret is refused like a missing one, with a message that still says
		// null.
		assertRefused(context, "", "app-secret", "the gsp app id is null");
		assertRefused(context, "1001", "", "the gsp app secret is null");
	}

	@Test
	public void aConfigReplyForAnotherRequestOrKeyStartsNoModule() throws Exception {
		GspServer server = new GspServer("app-secret").useAsProxy();
		// The stub answers with this random value instead of the request's, so the reply does not
		// match the request.
		server.replyRandom = "12345";
		Results results = new Results();
		GspEnvironment.getInstance().init(context, "1001", "app-secret", GspEnvironment.ServerNode.US,
				GspEnvironmentInitTest.dcParams(), results);
		Await.until("the config request", () -> server.requests.size() == 1);
		// Modules still report here, only none of them with SUCCESS.
		Await.until("every module's result", () -> results.codes.size() == 5);

		server.replyRandom = null;
		// The random now matches, but the reply is signed with a secret other than the client's
		// "app-secret".
		server.appSecret = "another-secret";
		GspEnvironment.getInstance().init(context, "1001", "app-secret", GspEnvironment.ServerNode.US,
				GspEnvironmentInitTest.dcParams(), results);
		Await.until("the second config request", () -> server.requests.size() == 2);
		// There is no count change to wait for, so the test idles 1.5 s to let any result from the
		// second reply arrive before the check.
		Await.idle(1500);
		assertFalse(results.codes.containsValue(GspErrorCode.SUCCESS));
	}
}
