package com.igexin.a.a.b.a.a;

/**
 * Stand-in for the push SDK's socket task: a payload to write (c), with an optional timeout (y,
 * in seconds) and the handler (D) that decides and acts on the timeout. The connect, reader and
 * writer tasks are socket tasks too, run by the scheduler.
 */
public class k implements Runnable {

	/** Decides when a written task has timed out, and what then happens. */
	public abstract static class a {
		public boolean a(long now, k task) {
			return now >= task.deadline();
		}

		/** Milliseconds left before the task times out. */
		public long b(long now, k task) {
			return task.deadline() - now;
		}

		/** The task timed out. */
		public abstract void a(k task);
	}

	public long y;
	public a D;
	public Object c;
	/** The task is over: done, dropped or cancelled. */
	public volatile boolean e;
	protected volatile boolean cancelled;
	private volatile long start;

	public k() {
	}

	public k(Object payload, long timeoutSeconds, a timeoutHandler) {
		c = payload;
		y = timeoutSeconds;
		D = timeoutHandler;
	}

	/** Starts the task's timeout clock. */
	public void b(long now) {
		start = now;
	}

	long deadline() {
		return start + y * 1000L;
	}

	/** The task is over. */
	public void o() {
		e = true;
	}

	/** Cancels the task. */
	public void h() {
		cancelled = true;
	}

	/** A plain socket task has no work of its own to run. */
	@Override
	public void run() {
	}

	@Override
	public String toString() {
		return "k(" + c + ", timeout " + y + "s)";
	}
}
