package com.igexin.a.a.b.a.a;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stand-in for the push SDK's connect task: opens the TCP connection to the push server named by
 * the push.server.host and push.server.port settings and hands the socket, or the failure, to e.
 */
class c extends k {
	private final e callback;

	c(e callback) {
		this.callback = callback;
	}

	/** Whether the connect was cancelled. */
	boolean g() {
		return cancelled;
	}

	@Override
	public void run() {
		Socket socket = new Socket();
		Exception failure = null;
		try {
			socket.connect(new InetSocketAddress(System.getProperty("push.server.host"),
					Integer.getInteger("push.server.port", 0)), 10000);
		} catch (Exception ex) {
			failure = ex;
		}
		e = true;
		if (cancelled) {
			try {
				socket.close();
			} catch (Exception ignored) {
			}
		} else if (failure != null) {
			callback.a(failure);
		} else {
			callback.a(socket);
		}
	}
}
