package com.igexin.a.a.b.a.a;

/**
 * Stand-in for the push SDK's reader callback: hands what the push server sent to the core, has
 * the manager disconnect on a read failure, and tells the manager's handler (3) when the reader
 * has stopped.
 */
class f {
	private final d manager;

	f(d manager) {
		this.manager = manager;
	}

	void a(Object payload) {
		com.igexin.push.core.a.e.a().a(payload);
	}

	void a(Exception failure) {
		com.igexin.a.a.c.a.b("SocketManager|read exception : " + failure);
		manager.b();
	}

	void a() {
		manager.n.sendEmptyMessage(3);
	}
}
