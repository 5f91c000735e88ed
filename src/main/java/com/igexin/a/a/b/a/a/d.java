/*
 * Singleton that owns one TCP socket and the tasks sent over it. Callers mostly just post message
 * codes to handler n, which runs each step on the main thread: code 0 starts a new c through e(),
 * code 2 wires a connected Socket into an input-side j and an output-side l that share one f and
 * the codec e_2, and code 4 drops all tasks and then finishes or stops the parts. Tasks enter c_3
 * through a(k), while timed ones are kept in list d and handled by a(String) when the alarm fires.
 */
package com.igexin.a.a.b.a.a;

import android.os.Message;

import com.igexin.a.a.c.a;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class d {
	/**
	 * Single instance, created lazily by a() under the class lock.
	 */
	private static d l;
	private com.igexin.a.a.b.b e_2;
	public ConcurrentLinkedQueue c_3 = new ConcurrentLinkedQueue();
	/**
	 * Timed tasks kept sorted by p; every read and write of this list happens inside
	 * synchronized(m).
	 */
	public List d = new ArrayList();
	/**
	 * Set by g() so its teardown runs once; handler message 1 clears it again.
	 */
	boolean k;
	public Lock a_3 = new ReentrantLock();
	public Condition b = this.a_3.newCondition();
	private final Comparator p = new h(this);
	/**
	 * Delay in milliseconds used to arm the next alarm, set by b(k) and lowered in a(String).
	 */
	private long o;
	private com.igexin.a.a.b.d f;
	private Socket g;
	private static final Object m = new Object();
	c j;
	l i;
	j h;
	i n = new i(this);

	private d() {
	}

	public static synchronized d a() {
		if (l == null) {
			l = new d();
		}
		return l;
	}

	// entry points for g and i, which cannot reach the private methods
	static void access$1200(d manager, k task) {
		manager.b(task);
	}

	static void access$1400(d manager, Socket socket) {
		manager.a(socket);
	}

	/**
	 * Runs for message 2. f is created before both b(socket) and c(socket), so the input and
	 * output parts share that one instance; any exception is logged and b() posts message 4.
	 */
	private void a(Socket socket) {
		try {
			if (!j.g()) {
				this.g = socket;
				f = new com.igexin.a.a.b.d();
				b(socket);
				c(socket);
			}
		} catch (Exception e) {
			a.b(new StringBuilder().append("2.8SocketManager|").append(
					e.toString()).toString());
			b();
		}
	}

	private void b(k task) {
		if ((task.y > 0L) && (task.D != null)) {
			long now = System.currentTimeMillis();
			task.b(now);
			synchronized (m) {
				d.add(task);
				Collections.sort(d, p);
				// Example: if the first task after sorting has y = 30, o becomes 30000 ms.
				o = TimeUnit.SECONDS
						.toMillis(((k) d.get(0)).y);
				// only the first queued task arms the alarm
				if ((o > 0L) && (d.size() == 1)) {
					a.b(new StringBuilder()
							.append("SocketManager|add : ").append(task)
							.append(" --- ").append(task.c.getClass().getSimpleName())
							.append(" set alarm delay = ").append(o + com.igexin.a.a.d.e.v).toString());
					com.igexin.a.a.b.c.c().b(
							now + o + com.igexin.a.a.d.e.v);
				}
			}
		} else {
			// Tasks with no positive y or no D are not timed; o() is called on them at once.
			task.o();
		}
	}

	private void b(Socket socket) throws IOException {
		h = new j(new m(socket.getInputStream()), this.e_2, f);
		h.a(new f(this));
		com.igexin.a.a.b.c.c().a(h, true);
	}

	private void c(Socket socket) throws IOException {
		i = new l(new n(socket.getOutputStream()), this.e_2, f);
		i.a(new g(this));
		com.igexin.a.a.b.c.c().a(this.i, true);
	}

	final void e() {
		a.b("SocketManager | tcp is disconnect, wake up, reconnect tcp");
		j = new c(new e(this));
		com.igexin.a.a.b.c.c().a(j, true);
	}

	/**
	 * Calls h() on each live part, then a() on the objects they hold, then closes the socket;
	 * errors are swallowed at each step so one failure does not stop the rest.
	 */
	final void f() {
		if (j != null) {
			j.h();
		}
		if (i != null) {
			i.h();
			if (i.j != null) {
				try {
					i.j.a();
				} catch (Exception ignored) {
				}
			}
		}
		if (h != null) {
			h.h();
			if (h.i != null) {
				try {
					h.i.a();
				} catch (Exception ignored) {
				}
			}
		}
		if (g != null) {
			try {
				if (!g.isClosed()) {
					g.close();
				}
			} catch (Exception ignored) {
			}
		}
	}

	final void g() {
		if (!k) {
			k = true;
			h();
			com.igexin.push.core.a.e.a().b(false);
		}
	}

	/**
	 * Clears every connection field, so i() then reports true and a later message 0 finds no open
	 * socket and calls e().
	 */
	private void h() {
		if (i != null) {
			i.j = null;
			i = null;
		}
		if (h != null) {
			h.i = null;
			h = null;
		}
		j = null;
		g = null;
		f = null;
	}

	/**
	 * True when each of j, h and i is absent or has e set; handler cases 3, 4 and 5 depend on it.
	 */
	final boolean i() {
		return ((j == null) || (j.e))
				&& ((h == null) || (h.e))
				&& ((i == null) || (i.e));
	}

	final boolean j() {
		return (g != null) && (!g.isClosed());
	}

	/**
	 * Calls c().f(), then o() on every timed and every queued task, and empties both collections.
	 */
	final void k() {
		com.igexin.a.a.b.c.c().f();
		a.b("SocketManager|cancel alrm +++");
		synchronized (m) {
			if (!d.isEmpty()) {
				for (Iterator iterator = d.iterator(); iterator
						.hasNext();) {
					k task = (k) iterator.next();
					task.o();
				}
				d.clear();
			}
		}
		if (!l.c_3.isEmpty()) {
			for (k task : (ConcurrentLinkedQueue<k>) l.c_3) {
				task.o();
			}
			l.c_3.clear();
		}
	}

	public void a(k task) {
		try {
			this.a_3.lock();
			this.c_3.offer(task);
			this.b.signalAll();
		} catch (Exception e) {
			a.b("SocketManager|add socket task : " + e.toString());
		} finally {
			try {
				this.a_3.unlock();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Stores the codec for parts built later and passes it to any live h and i.
	 */
	public void a(com.igexin.a.a.b.b codec) {
		this.e_2 = codec;
		if (this.h != null) {
			this.h.j = codec;
		}

		if (this.i != null)
			this.i.i = codec;
	}

	// on alarm: drops the first timed-out task, or else the earliest task, and re-arms the alarm
	public void a(String className) {
		long now = System.currentTimeMillis();

		synchronized (m) {
			a.b("2.8SocketManager|class : " + className + " arrive---");
			boolean timeout = false;
			for (Iterator itr = d.iterator(); itr.hasNext();) {
				k task = (k) itr.next();
				// D.a decides whether this task has timed out; if not, o drops to D.b's estimate
				// when that is smaller or o is negative.
				if (!task.D.a(now, task)) {
					long estimate = task.D.b(now, task);
					if ((o < 0L)
							|| (o > estimate))
						o = estimate;
				} else {
					task.o();
					task.D.a(task);
					timeout = true;
					itr.remove();
					break;
				}
			}

			com.igexin.a.a.b.c.c().f();
			if (timeout) {
				a.b("2.8SocketManager|remove timer task, time out");
				d();
			} else {
				// Without a timeout the earliest task is still removed, after o() and c().a(next).
				if (d.size() > 0) {
					k next = (k) d.get(0);
					next.o();
					com.igexin.a.a.b.c.c().a(next);
					d.remove(next);
					a.b(new StringBuilder()
							.append("2.8SocketManager|remove : ").append(next)
							.append(" -- ")
							.append(next.c.getClass().getSimpleName()).toString());
				}

				int size = d.size();
				a.b("2.8SocketManager"
						+ new StringBuilder()
								.append("remove timer task, timerTask size = ")
								.append(size).toString());
				if ((size > 0) && (o > 0L)) {
					a.b("SocketManager|time task list not empty, set alarm delay = " + o);
					com.igexin.a.a.b.c.c().b(now + o
							+ com.igexin.a.a.d.e.v);
				}
			}
		}
	}

	public synchronized void a(boolean isNetworkSwitch) {
		Message msg = Message.obtain();
		msg.obj = Boolean.valueOf(isNetworkSwitch);
		msg.what = 5;
		this.n.sendMessage(msg);
	}

	public synchronized void b() {
		this.n.sendEmptyMessage(4);
	}

	public void c() {
		this.n.sendEmptyMessage(0);
	}

	public synchronized void d() {
		a.b("SocketManager|alarm timeout, disconnect tcp #########");
		this.n.sendEmptyMessage(4);
	}

}
