/*
 * Checks GspDcAgent's events against a stub server that records each upload by event type. Each
 * numbered event must arrive once, with its own fields and the common device fields. Bad input
 * must be dropped, and user activation must be sent only once. Each test gets a fresh server, set
 * up as a proxy and stopped afterwards. Uploads are asynchronous, so each test ends its sends with
 * a "200" marker and waits for it. That wait relies on events reaching the server in the order
 * they were queued.
 */
package com.misarel.gsp.android.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.misarel.gsp.android.Await;
import com.misarel.gsp.android.GspMetaInfo;
import com.misarel.gsp.android.dc.model.AttachParameter;
import com.misarel.gsp.android.dc.model.DcParams;
import com.misarel.gsp.stubs.GspServer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DcEventsTest {

	/**
	 * Attach parameter with partition, server and role id; DC 1 expects partition "p1" from it.
	 */
	static final String ATTACH = "{\"partition\":\"p1\",\"server\":\"s1\",\"role_id\":\"r1\"}";
	static final String STAGE = "{\"result\":true,\"use_item\":false,\"level\":3,\"current_stage\":4,"
			+ "\"high_stage\":5,\"stage_mode\":1,\"stage_time\":60}";
	/**
	 * Fields every record must carry non-empty, whatever its type.
	 */
	static final String[] COMMON = { "time", "time_zone", "location", "gameversion", "udid", "clienttype",
			"clientversion", "platform", "dcsdkver", "browser", "_user_id", "_ac_type" };

	GspServer server;
	final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws Exception {
		server = new GspServer("app-secret").useAsProxy();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** What GspEnvironment.init does for DC: device facts first, then the DC threads. */
	static void startDc(Context context) {
		GspMetaInfo.init(context);
		// DC starts with its own key "dc-key" on the US node; the uploads are expected to carry
		// that key.
		GspDcAgent.getInstance().dcStart(context, "dc-key", "android", DcParams.DcServerNode.US);
	}

	/** Sends a generalDc marker and waits for it, so every event queued before it has arrived. */
	public static void flush(GspServer server, Context context, String marker) {
		// Type "200" is used only for markers, so its records can be searched for this one.
		GspDcAgent.generalDc(context, "200", "{\"marker\":\"" + marker + "\"}", null);
		Await.until("marker " + marker, () -> {
			for (JSONObject record : server.records("200")) {
				if (marker.equals(record.optString("marker"))) {
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void everyEventReachesTheServerWithTheCommonFields() throws Exception {
		startDc(context);
		GspDcAgent.dcNewUserStr_1(context, "market", ATTACH);
		GspDcAgent.dcActiveUser_2(context, "home", 24, 1, 10, ATTACH);
		GspDcAgent.dcTutorialStr_3(context, null);
		GspDcAgent.dcLevelUp_4(context, "{\"lv1\":1,\"lv1_exp\":10,\"lv2\":2,\"lv2_exp\":0,\"source\":\"quest\","
				+ "\"date_time\":\"2026-01-01\",\"module\":\"main\"}", null);
		GspDcAgent.dcGameLoading_5(context, "code", 2, 1, 0, null);
		GspDcAgent.dcCreateRole_8(context, 1, "mage", "market", null);
		GspDcAgent.dcUserStatus_9(context, "{\"is_new\":true,\"vip_level\":2,\"game_coin\":3,\"happy_coin\":4,"
				+ "\"level\":5,\"friendship\":6,\"energy\":7,\"exp\":8,\"friend_num\":9,\"friend_active_num\":1,"
				+ "\"login_num\":2,\"total_num\":3,\"current_stage\":4,\"high_stage\":5}", "{\"guild\":\"g1\"}", null);
		GspDcAgent.dcUserActivate_11(context, 1, "store", null);
		GspDcAgent.dcGameUpdate_12(context, 1, "1.0", "1.1", 30, null);
		GspDcAgent.dcStepOfTutorialStr_15(context, 7, null);
		GspDcAgent.dcCoinConsume_71(context, "{\"category\":\"shop\",\"item_id\":\"i1\",\"item_name\":\"sword\","
				+ "\"cost\":10,\"revenue_cost\":1,\"num\":1,\"coin1\":90,\"coin2\":5,\"currency\":\"gold\","
				+ "\"main_account\":1.5,\"second_accound\":2,\"level\":3,\"current_stage\":4,\"high_stage\":5,"
				+ "\"stage_mode\":1}", null);
		GspDcAgent.dcCoinGain_72(context, "{\"module\":\"m\",\"category\":\"quest\",\"item_id\":\"i2\","
				+ "\"item_name\":\"coin\",\"cost\":0,\"num\":100,\"coin1\":190,\"coin2\":5,\"currency\":\"gold\","
				+ "\"level\":3,\"current_stage\":4,\"high_stage\":5,\"stage_mode\":1}", null);
		GspDcAgent.dcUserLogoutStr_81(context, 100L, 160L, 60, "{\"reason\":\"quit\"}", null);
		GspDcAgent.dcReceiveNotificationStr_88(context, "n88", null);
		GspDcAgent.dcOnclickNotificationStr_89(context, "n89", null);
		GspDcAgent.dcStageFirst_98(context, STAGE, null);
		GspDcAgent.dcStageFirstSucc_99(context, STAGE, null);
		GspDcAgent.dcUserTrackStr_101(context, "menu", "open", "{\"tab\":\"shop\"}", null);
		String item = "\"category\":\"c\",\"item_id\":\"i3\",\"item_name\":\"potion\",\"num\":2,\"level\":3,"
				+ "\"current_stage\":4,\"high_stage\":5,\"stage_mode\":1";
		GspDcAgent.dcItemGain_102(context, "{" + item + ",\"source\":\"chest\"}", null);
		GspDcAgent.dcItemUse_103(context, "{" + item + ",\"use\":\"heal\"}", null);
		GspDcAgent.dcUserOnlineStr_104(context, null);
		flush(server, context, "all events");

		// Each array holds field, value pairs that the event's single record must contain,
		// compared as strings.
		Map<String, String[]> expected = new HashMap<String, String[]>();
		expected.put("1", new String[] { "src", "market", "partition", "p1" });
		expected.put("2", new String[] { "sex", "F", "level", "10" });
		expected.put("3", new String[] { "_ac_type", "3" });
		expected.put("4", new String[] { "lv2", "2", "module", "main" });
		// dcGameLoading_5 with 2, 1, 0 gives step "2" and is_new "1".
		expected.put("5", new String[] { "step", "2", "is_new", "1" });
		expected.put("8", new String[] { "first_role", "true", "role_type", "mage" });
		expected.put("9", new String[] { "vip_level", "2", "guild", "g1" });
		// dcUserActivate_11 with 1 gives category "market"; with 0 it gives "first_open", as
		// userActivationGoesOncePerInstall checks.
		expected.put("11", new String[] { "category", "market", "src", "store" });
		expected.put("12", new String[] { "category", "end", "gameversion2", "1.1" });
		expected.put("15", new String[] { "step", "7" });
		expected.put("71", new String[] { "item_name", "sword", "main_account", "1.5" });
		expected.put("72", new String[] { "num", "100", "currency", "gold" });
		// Logout from 100 to 160 with 60 gives ti "60".
		expected.put("81", new String[] { "ti", "60", "reason", "quit" });
		expected.put("88", new String[] { "viral_id", "n88" });
		expected.put("89", new String[] { "viral_id", "n89" });
		// STAGE's boolean result true is sent as "1".
		expected.put("98", new String[] { "result", "1", "stage_time", "60" });
		expected.put("99", new String[] { "stage_first", "stage_first" });
		expected.put("101", new String[] { "sub_category", "open", "tab", "shop" });
		expected.put("102", new String[] { "source", "chest" });
		expected.put("103", new String[] { "use", "heal" });
		expected.put("104", new String[] { "equipment", "nocrack" });
		for (Map.Entry<String, String[]> event : expected.entrySet()) {
			// Exactly one record per type, so no event may be sent twice.
			assertEquals("DC " + event.getKey(), 1, server.records(event.getKey()).size());
			JSONObject record = server.records(event.getKey()).get(0);
			for (int i = 0; i < event.getValue().length; i += 2) {
				assertEquals("DC " + event.getKey(), event.getValue()[i + 1], record.getString(event.getValue()[i]));
			}
			for (String field : COMMON) {
				assertFalse("DC " + event.getKey() + " " + field, record.optString(field).isEmpty());
			}
		}
		// Only the new-user event is checked for these extra device fields, and its install_key
		// must match GspMetaInfo's.
		JSONObject newUser = server.records("1").get(0);
		for (String field : new String[] { "lang", "install_key", "mac", "clientpixel", "clientsize",
				"networktype", "serial_number", "android_id" }) {
			assertFalse(field, newUser.optString(field).isEmpty());
		}
		assertEquals(GspMetaInfo.getInstallKey(), newUser.getString("install_key"));
		assertEquals("dc-key", server.uploads.get(0).uniqueKey);
	}

	@Test
	public void badInputDropsTheEvent() {
		startDc(context);
		// Malformed JSON for the attach parameter.
		GspDcAgent.dcTutorialStr_3(context, "{not json");
		// An attach without the role_id that ATTACH carries.
		GspDcAgent.dcTutorialStr_3(context, "{\"partition\":\"p1\",\"server\":\"s1\"}");
		// A level-up payload missing most of its fields.
		GspDcAgent.dcLevelUp_4(context, "{\"lv1\":1}", null);
		// dcActiveUser_2 with 3 where the passing call uses 1; dcGameUpdate_12 with 2 and
		// dcUserActivate_11 with 2 are expected to be dropped too.
		GspDcAgent.dcActiveUser_2(context, "home", 24, 3, 10, null);
		GspDcAgent.dcGameUpdate_12(context, 2, "1.0", "1.1", 30, null);
		GspDcAgent.dcUserActivate_11(context, 2, "store", null);
		// generalDc must drop types 110, 300 and "abc" and a non-JSON body, while 111, 200 and 299
		// go through.
		GspDcAgent.generalDc(context, "110", "{\"marker\":\"110\"}", null);
		GspDcAgent.generalDc(context, "300", "{\"marker\":\"300\"}", null);
		GspDcAgent.generalDc(context, "abc", "{\"marker\":\"abc\"}", null);
		GspDcAgent.generalDc(context, "150", "not json", null);
		GspDcAgent.generalDc(context, "111", "{\"marker\":\"111\"}", null);
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("marker", "299");
		// The map overload with an empty AttachParameter still sends.
		GspDcAgent.generalDc(context, "299", fields, new AttachParameter());
		flush(server, context, "bad input");

		for (String type : new String[] { "3", "4", "2", "12", "11", "110", "300", "abc", "150" }) {
			assertTrue("DC " + type + server.records(type), server.records(type).isEmpty());
		}
		assertEquals(1, server.records("111").size());
		assertEquals(1, server.records("299").size());
	}

	@Test
	public void userActivationGoesOncePerInstall() {
		// An empty unique key makes dc discard the event, so this first activation sends nothing.
		Config.setUniqueKey(""); // before dcStart: dc discards the event
		GspDcAgent.dcUserActivate_11(context, 0, "store", null);
		startDc(context);
		GspDcAgent.dcUserActivate_11(context, 0, "store", null);
		// After first_open, the activation with 1 is not sent, leaving a single "11" record.
		GspDcAgent.dcUserActivate_11(context, 1, "store", null);
		flush(server, context, "activation");
		assertEquals(1, server.records("11").size());
		assertEquals("first_open", server.records("11").get(0).optString("category"));
	}
}
