package com.igexin.a.a.b;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the push SDK's codec: a payload travels as the UTF-8 text of its string form.
 */
public class b {
	public e a(Object payload) {
		return new e(String.valueOf(payload).getBytes(StandardCharsets.UTF_8));
	}

	public Object a(e packet) {
		return new String(packet.a, StandardCharsets.UTF_8);
	}
}
