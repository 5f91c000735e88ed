package com.igexin.a.a.b;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the push SDK's connection session, shared by its reader and writer: the packets
 * sent and received on this connection.
 */
public class d {
	public final AtomicInteger sent = new AtomicInteger();
	public final AtomicInteger received = new AtomicInteger();
}
