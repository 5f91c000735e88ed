/*
 * Tests DataQueue. Pushing past Config.MAX_DATA_LENGTH drops the oldest records. Records flushed
 * to the DC file come back in push order in a queue built later.
 */
package com.misarel.gsp.android.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Constructor;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataQueueTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** A queue as the next start of the game builds it, loading what the DC file holds. */
	private DataQueue newQueue() throws Exception {
		// The constructor is private, so it is reached by reflection.
		Constructor<DataQueue> constructor = DataQueue.class.getDeclaredConstructor(Context.class);
		constructor.setAccessible(true);
		return constructor.newInstance(context);
	}

	@Test
	public void theCapDropsTheOldestRecords() throws Exception {
		DataQueue queue = newQueue();
		StringBuilder pad = new StringBuilder();
		for (int i = 0; i < 1000; i++) {
			pad.append('x');
		}
		// Each record is 1015 characters plus the digits of i, for example 1019 for i = 2199, so
		// 2200 records total over 2.2 million characters.
		int count = 2200;
		String[] records = new String[count];
		for (int i = 0; i < count; i++) {
			records[i] = "{\"i\":" + i + ",\"pad\":\"" + pad + "\"}";
			queue.push(records[i]);
		}
		// the newest records whose total stays under the cap are kept
		int first = count;
		// Walks back from the newest record, adding lengths while the total stays under the cap;
		// first ends as the index of the oldest record kept.
		for (int total = 0; total + records[first - 1].length() < Config.MAX_DATA_LENGTH; first--) {
			total += records[first - 1].length();
		}
		assertTrue(first > 0);
		assertTrue(queue.getQuereSize() < Config.MAX_DATA_LENGTH);
		JSONArray batch = new JSONArray("[" + queue.getSendData() + "]");
		assertEquals(first, batch.getJSONObject(0).getInt("i"));
		// The send batch starts at that oldest kept record and holds 10 records.
		assertEquals(10, batch.length());
	}

	@Test
	public void recordsWrittenToTheDcFileAreLoadedInOrderByTheNextQueue() throws Exception {
		DataQueue queue = newQueue();
		queue.push("{\"n\":1}");
		queue.push("{\"n\":2}");
		queue.push("{\"n\":3}");
		queue.flushToFile();
		DataQueue next = newQueue();
		// Records come back comma-joined in push order; delSendData removes the sent batch, here
		// leaving the queue empty.
		assertEquals("{\"n\":1},{\"n\":2},{\"n\":3}", next.getSendData());
		next.delSendData();
		assertEquals(0, next.getQuereSize());
	}
}
