package com.igexin.a.a.b.a.a;

import java.util.Comparator;

/**
 * Stand-in for the push SDK's order of timed socket tasks: the one that times out first comes
 * first.
 */
class h implements Comparator<Object> {

	h(d manager) {
	}

	@Override
	public int compare(Object first, Object second) {
		return Long.compare(((k) first).deadline(), ((k) second).deadline());
	}
}
