/*
 * Runs the socket manager against a local push server stub through one connection's whole life,
 * judging each step only by the stub's counters and the core object's counters. The steps are: the
 * first connection, a packet each way, a repeated a(true) while connected, a close, a reconnect,
 * and a task whose callback must receive it before a second close is counted.
 */
package com.igexin.a.a.b.a.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.misarel.gsp.android.Await;
import com.misarel.gsp.stubs.PushServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushSocketTest {

	/**
	 * The core is read for the packets it received and for its counts of closes and reconnects.
	 */
	private final com.igexin.push.core.a.e core = com.igexin.push.core.a.e.a();

	@Test
	public void theSocketManagerKeepsOneConnectionToThePushServer() throws Exception {
		PushServer server = new PushServer().useAsPushServer();
		d manager = d.a();
		manager.a(new com.igexin.a.a.b.b());
		manager.c();
		Await.until("the connection", () -> manager.j() && server.connections == 1);

		manager.a(new k("hello server", 0, null));
		Await.until("the packet to the server", () -> server.received.contains("hello server"));
		server.send("hello client");
		Await.until("the packet from the server", () -> core.received.contains("hello client"));

		// Calling a(true) while connected must neither open a second server connection nor count a
		// reconnect; idling 300 ms gives any such attempt time to show.
		manager.a(true);
		Await.idle(300);
		assertEquals(1, server.connections);
		assertEquals(0, core.reconnects);

		// The objects in h and i are kept before b() so that their e flags can still be checked
		// after the close.
		j reader = manager.h;
		l writer = manager.i;
		manager.b();
		Await.until("the closed connection", () -> server.closedConnections == 1 && core.closed == 1);
		assertTrue(reader.e && writer.e);
		assertFalse(manager.j());
		assertEquals(0, core.reconnects);

		// After the close, the same call must open server connection number two and count exactly
		// one reconnect.
		manager.a(true);
		Await.until("the reconnection", () -> manager.j() && server.connections == 2);
		assertEquals(1, core.reconnects);

		// The test waits for the callback to receive the task, then for the server and the core
		// each to count a second close.
		final List<k> timedOut = new ArrayList<k>();
		k question = new k("are you there", 1, new k.a() {
			@Override
			public void a(k task) {
				timedOut.add(task);
			}
		});
		manager.a(question);
		Await.until("the timed-out task", () -> timedOut.size() == 1);
		assertTrue(question.e);
		Await.until("the closed connection", () -> server.closedConnections == 2 && core.closed == 2);
		assertFalse(manager.j());
	}
}
