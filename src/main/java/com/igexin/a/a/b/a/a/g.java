/*
 * Callback that d.c(Socket) installs on its output-side l: it passes tasks to d's timed list,
 * posts message 3 after a packet, and asks for teardown on a write error.
 */
package com.igexin.a.a.b.a.a;

import com.igexin.a.a.c.a;

class g implements com.igexin.a.a.b.a.a.a.c {
	final d a_3;

	g(d manager) {
		this.a_3 = manager;
	}

	@Override
	public void a(k task) {
		d.access$1200(this.a_3, task);
	}

	@Override
	public void a(com.igexin.a.a.b.e socketPacket) {
		this.a_3.n.sendEmptyMessage(3);
	}

	@Override
	public void a(Exception exception) {
		a.b("SocketManager|write exception : " + exception.toString());
		this.a_3.b();
	}
}
