package com.igexin.push.core.a;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Stand-in for the push SDK's core, with what the socket manager calls: it is told when the TCP
 * connection is closed (and reconnects after reconnectDelay) and asked to reconnect at once; it
 * keeps what the push server sent.
 */
public class e {
	private static e instance;

	/** What the push server sent, oldest first. */
	public final List<Object> received = Collections.synchronizedList(new ArrayList<Object>());
	/** How often the connection was reported closed, and how often a reconnect was asked for. */
	public volatile int closed;
	public volatile int reconnects;
	/** Milliseconds to wait after a closed connection before reconnecting. */
	public volatile long reconnectDelay = 60000;

	private final Timer timer = new Timer("push-core", true);
	private TimerTask pendingReconnect;

	public static synchronized e a() {
		if (instance == null) {
			instance = new e();
		}
		return instance;
	}

	public void a(Object payload) {
		received.add(payload);
	}

	/** The TCP connection is closed: reconnect after the delay. */
	public synchronized void b(boolean unused) {
		closed++;
		if (pendingReconnect != null) {
			pendingReconnect.cancel();
		}
		pendingReconnect = new TimerTask() {
			@Override
			public void run() {
				e(false);
			}
		};
		timer.schedule(pendingReconnect, reconnectDelay);
	}

	/** Reconnect now, as after a network switch. */
	public synchronized void e(boolean networkSwitch) {
		reconnects++;
		if (pendingReconnect != null) {
			pendingReconnect.cancel();
			pendingReconnect = null;
		}
		com.igexin.a.a.b.a.a.d.a().c();
	}
}
