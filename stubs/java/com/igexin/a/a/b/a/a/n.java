package com.igexin.a.a.b.a.a;

import com.igexin.a.a.b.e;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the push SDK's packet output: writes length-prefixed packets to the socket.
 */
class n {
	private final DataOutputStream out;

	n(OutputStream out) {
		this.out = new DataOutputStream(out);
	}

	void a(e packet) throws IOException {
		out.writeInt(packet.a.length);
		out.write(packet.a);
		out.flush();
	}

	/**
	 * Ends the output. The socket stays open: closing its stream would close it under the reader
	 * before the manager cancels that, and the manager closes the socket itself.
	 */
	void a() throws IOException {
		out.flush();
	}
}
