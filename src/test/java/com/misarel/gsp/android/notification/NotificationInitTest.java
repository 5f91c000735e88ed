/*
 * Checks that the notification agent's init rejects incomplete configurations with a GspException
 * whose trimmed message names the missing field. The cases reuse one map: a null config, a missing
 * is_open, a missing service_type, and a GCM service type without sender_id.
 */
package com.misarel.gsp.android.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.misarel.gsp.android.config.GspConfigManager;
import com.misarel.gsp.android.exception.GspException;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationInitTest {

	private void assertInitFails(Map<String, Object> config, String message) {
		GspConfigManager.getInstance().setNotificationConfig(config);
		try {
			GspNotificationAgent.getInstance().init(RuntimeEnvironment.getApplication());
			fail("init took " + config);
		} catch (GspException e) {
			// The message is trimmed before it is compared, so leading or trailing whitespace does
			// not fail the test.
			assertEquals(message, e.getMessage().trim());
		}
	}

	@Test
	public void initRefusesAnIncompleteConfig() {
		assertInitFails(null, "Notification module init interrupt, the config is null");
		Map<String, Object> config = new HashMap<String, Object>();
		config.put("service_type", "GCN");
		// The map has service_type but not is_open, so is_open is checked first.
		assertInitFails(config, "Notification module init interrupt, the is_open is null");
		config.remove("service_type");
		config.put("is_open", "true");
		assertInitFails(config, "Notification module init interrupt, the service_type is null");
		config.put("service_type", "GCM");
		assertInitFails(config, "Notification module init interrupt, the sender_id is required");
	}
}
