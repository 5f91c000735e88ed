package com.igexin.a.a.b.a.a;

import android.os.Message;

import java.net.Socket;

/**
 * Stand-in for the push SDK's connect callback: gives the connected socket to the socket
 * manager's handler (1: a new connection, 2: the socket), or has the manager disconnect.
 */
class e {
	private final d manager;

	e(d manager) {
		this.manager = manager;
	}

	void a(Socket socket) {
		manager.n.sendEmptyMessage(1);
		manager.n.sendMessage(Message.obtain(manager.n, 2, socket));
	}

	void a(Exception failure) {
		com.igexin.a.a.c.a.b("SocketManager|connect failed: " + failure);
		manager.b();
	}
}
