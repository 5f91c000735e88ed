package com.igexin.a.a.b;

import com.igexin.a.a.b.a.a.k;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the push SDK's task scheduler and alarm: runs socket tasks on threads of their own
 * or on a pool, and keeps one alarm that, when it goes off, calls the socket manager.
 */
public class c {
	private static c instance;

	private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "push-task");
		thread.setDaemon(true);
		return thread;
	});
	private final Timer timer = new Timer("push-alarm", true);
	private TimerTask alarm;

	public static synchronized c c() {
		if (instance == null) {
			instance = new c();
		}
		return instance;
	}

	/** Runs the task, on a thread of its own when ownThread is set (the long-running ones). */
	public void a(k task, boolean ownThread) {
		if (ownThread) {
			Thread thread = new Thread(task, "push-" + task.getClass().getSimpleName());
			thread.setDaemon(true);
			thread.start();
		} else {
			pool.execute(task);
		}
	}

	/** Hands a task back to run on the pool. */
	public void a(k task) {
		pool.execute(task);
	}

	/** Sets the alarm for that time (in milliseconds), replacing any alarm already set. */
	public synchronized void b(long time) {
		f();
		alarm = new TimerTask() {
			@Override
			public void run() {
				com.igexin.a.a.b.a.a.d.a().a(c.class.getName());
			}
		};
		timer.schedule(alarm, Math.max(0, time - System.currentTimeMillis()));
	}

	/** Cancels the alarm. */
	public synchronized void f() {
		if (alarm != null) {
			alarm.cancel();
			alarm = null;
		}
	}
}
