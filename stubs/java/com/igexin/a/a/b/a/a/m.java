package com.igexin.a.a.b.a.a;

import com.igexin.a.a.b.e;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the push SDK's packet input: reads length-prefixed packets off the socket.
 */
class m {
	private final DataInputStream in;

	m(InputStream in) {
		this.in = new DataInputStream(in);
	}

	/** The next packet, or null at the end of the stream. */
	e b() throws IOException {
		int length;
		try {
			length = in.readInt();
		} catch (EOFException end) {
			return null;
		}
		byte[] body = new byte[length];
		in.readFully(body);
		return new e(body);
	}

	void a() throws IOException {
		in.close();
	}
}
