package com.igexin.a.a.b.a.a;

/**
 * Stand-in for the push SDK's writer task: takes the socket tasks that d queues, under d's lock
 * and condition, encodes and writes each one and reports it to its callback, until it is
 * cancelled or a write fails; it reports its last packet when it stops.
 */
class l extends k {
	n j;
	com.igexin.a.a.b.b i;
	private final com.igexin.a.a.b.d session;
	private com.igexin.a.a.b.a.a.a.c callback;

	l(n out, com.igexin.a.a.b.b codec, com.igexin.a.a.b.d session) {
		this.j = out;
		this.i = codec;
		this.session = session;
	}

	void a(com.igexin.a.a.b.a.a.a.c callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		d manager = d.a();
		com.igexin.a.a.b.e last = null;
		Exception failure = null;
		try {
			while (!cancelled) {
				k task = null;
				manager.a_3.lock();
				try {
					while (!cancelled && manager.c_3.isEmpty()) {
						manager.b.await();
					}
					if (!cancelled) {
						task = (k) manager.c_3.poll();
					}
				} finally {
					manager.a_3.unlock();
				}
				if (task != null) {
					last = i.a(task.c);
					j.a(last);
					session.sent.incrementAndGet();
					callback.a(task);
				}
			}
		} catch (Exception ex) {
			failure = ex;
		}
		e = true;
		if (failure != null && !cancelled) {
			callback.a(failure);
		}
		callback.a(last);
	}

	@Override
	public void h() {
		super.h();
		d manager = d.a();
		manager.a_3.lock();
		try {
			manager.b.signalAll();
		} finally {
			manager.a_3.unlock();
		}
	}
}
