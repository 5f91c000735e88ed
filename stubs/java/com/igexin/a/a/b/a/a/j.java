package com.igexin.a.a.b.a.a;

import java.io.EOFException;
import java.io.IOException;

/**
 * Stand-in for the push SDK's reader task: decodes each packet the push server sends and hands it
 * to its callback f until it is cancelled or the connection fails.
 */
class j extends k {
	m i;
	com.igexin.a.a.b.b j;
	private final com.igexin.a.a.b.d session;
	private f callback;

	j(m in, com.igexin.a.a.b.b codec, com.igexin.a.a.b.d session) {
		this.i = in;
		this.j = codec;
		this.session = session;
	}

	void a(f callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		IOException failure = null;
		try {
			for (com.igexin.a.a.b.e packet; !cancelled && (packet = i.b()) != null;) {
				session.received.incrementAndGet();
				callback.a(j.a(packet));
			}
			if (!cancelled) {
				failure = new EOFException("the push server closed the connection");
			}
		} catch (IOException ex) {
			failure = ex;
		}
		e = true;
		if (failure != null && !cancelled) {
			callback.a(failure);
		}
		callback.a();
	}
}
