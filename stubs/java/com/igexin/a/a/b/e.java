package com.igexin.a.a.b;

/**
 * Stand-in for the push SDK's packet: the encoded body of one message on the connection.
 */
public class e {
	public final byte[] a;

	public e(byte[] body) {
		a = body;
	}
}
