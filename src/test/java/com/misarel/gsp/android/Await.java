package com.misarel.gsp.android;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Shadows;

/**
 * Runs the main looper, where the SDK's background work comes back, until a condition holds.
 */
public final class Await {

	private Await() {
	}

	public static void until(String what, BooleanSupplier condition) {
		// Gives up after 30 seconds with an AssertionError that names what was awaited.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// Between checks the main looper runs for about 50 ms, so posted callbacks can arrive.
			idle(50);
		}
	}

	/** Runs the main looper for about that many milliseconds. */
	public static void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		// A do-while loop, so the looper runs at least once even for 0 ms.
		do {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			try {
				// Sleeping lets background threads post to the looper before it runs again.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		} while (System.currentTimeMillis() < end);
	}
}
