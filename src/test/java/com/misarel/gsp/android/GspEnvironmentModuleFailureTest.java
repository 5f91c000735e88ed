/*
 * Forces module start failures and checks that init still reports a code for each of the five
 * modules. First, a GCM notification setup with an empty sender id is served. Then the
 * GspModuleLoader service loses its manifest metadata, after which DC and payment come back as
 * MODULE_ERROR.
 */
package com.misarel.gsp.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.misarel.gsp.android.GspEnvironment.GspModuleId;
import com.misarel.gsp.android.GspEnvironmentInitTest.Results;
import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.stubs.GspServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GspEnvironmentModuleFailureTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private Results init() throws Exception {
		final Results results = new Results();
		GspEnvironment.getInstance().init(context, "1001", "app-secret", GspEnvironment.ServerNode.US,
				GspEnvironmentInitTest.dcParams(), results);
		Await.until("every module's result", () -> results.codes.size() == 5);
		return results;
	}

	@Test
	public void aModuleThatCanNotStartIsReported() throws Exception {
		GspServer server = new GspServer("app-secret").useAsProxy();
		// Only the notification settings change; the other modules keep the stub's defaults.
		server.gameConfig.getJSONObject("notification").put("service_type", "GCM").put("sender_id", "");
		assertEquals(GspErrorCode.MODULE_ERROR, init().codes.get(GspModuleId.NOTIFICATION));

		// a loader service that declares no modules
		PackageManager pm = context.getPackageManager();
		ServiceInfo loader = pm.getServiceInfo(new ComponentName(context, GspModuleLoader.class),
				PackageManager.GET_META_DATA);
		loader.metaData = null;
		// Re-registers the changed service info with Robolectric's package manager so the next
		// init reads it.
		shadowOf(pm).addOrUpdateService(loader);
		Results none = init();
		assertEquals(GspErrorCode.MODULE_ERROR, none.codes.get(GspModuleId.DC));
		assertEquals(GspErrorCode.MODULE_ERROR, none.codes.get(GspModuleId.PAYMENT));
	}
}
