/*
 * Exercises the data-collection upload path against a stub GSP server used as proxy, where events
 * are queued locally and a sender posts them in batches. The first test makes the server refuse
 * uploads, then checks that the queued records survive and arrive later exactly once and in the
 * order they were generated. The second test sends one small and one large batch and checks that
 * only the large one arrives deflated. It also checks that the unique key set through Config
 * travels with both uploads.
 */
package com.misarel.gsp.android.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.misarel.gsp.android.Await;
import com.misarel.gsp.stubs.GspServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DcUploadTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void aFailedBatchIsSentOnALaterPassOnceAndInOrder() throws Exception {
		GspServer server = new GspServer("app-secret").useAsProxy();
		DcEventsTest.startDc(context);
		// From here on uploads are refused, so the three events below can reach the server only
		// after the flag is cleared.
		server.failUploads = true;
		for (int i = 1; i <= 3; i++) {
			GspDcAgent.generalDc(context, "150", "{\"seq\":\"" + i + "\"}", null);
		}
		// Waiting for a request and then for quiet lets the refused attempt finish before the
		// empty upload list is checked.
		Await.until("a refused upload", () -> server.requests.size() > 0);
		Await.idle(300);
		assertTrue(server.uploads.isEmpty());

		server.failUploads = false;
		// This fourth event triggers a new send pass, which must also carry the three older
		// records.
		GspDcAgent.generalDc(context, "150", "{\"seq\":\"4\"}", null);
		Await.until("the four records", () -> server.records("150").size() >= 4);
		Await.idle(300);
		List<String> seqs = new ArrayList<String>();
		for (JSONObject record : server.records("150")) {
			seqs.add(record.getString("seq"));
		}
		// Comparing the exact list catches a batch that was sent twice as well as records that
		// arrive out of order.
		assertEquals(Arrays.asList("1", "2", "3", "4"), seqs);
	}

	@Test
	public void aLargeBatchGoesDeflatedAndASmallOneAsAForm() throws Exception {
		GspServer server = new GspServer("app-secret").useAsProxy();
		Config.setUniqueKey("dc-key");
		Config.setURL("http://dc-node-us.example/restapi.php");
		DataQueue.getInstance(context).push("{\"_ac_type\":\"160\"}");
		DataSender.sendDataToServer(context);
		Await.until("the small batch", () -> server.uploads.size() == 1);
		assertFalse(server.uploads.get(0).deflated);
		assertEquals("dc-key", server.uploads.get(0).uniqueKey);

		StringBuilder text = new StringBuilder();
		// The text is 19 characters repeated 40 times, 760 characters with & and = in it, and it
		// must come back unchanged after going deflated.
		for (int i = 0; i < 40; i++) {
			text.append("long text & more = ");
		}
		DataQueue.getInstance(context).push(new JSONObject().put("_ac_type", "161").put("text", text).toString());
		DataSender.sendDataToServer(context);
		Await.until("the large batch", () -> server.uploads.size() == 2);
		assertTrue(server.uploads.get(1).deflated);
		assertEquals(text.toString(), server.records("161").get(0).getString("text"));
		assertEquals("dc-key", server.uploads.get(1).uniqueKey);
		// The queue is empty only if both sends removed what they delivered.
		assertFalse(DataQueue.getInstance(context).hasData());
	}
}
