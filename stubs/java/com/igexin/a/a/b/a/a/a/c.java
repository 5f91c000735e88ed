package com.igexin.a.a.b.a.a.a;

import com.igexin.a.a.b.a.a.k;

/**
 * Stand-in for the push SDK's writer callback: a task was written, the writer stopped (with its
 * last packet), or a write failed.
 */
public interface c {
	void a(k task);

	void a(com.igexin.a.a.b.e packet);

	void a(Exception exception);
}
