/*
 * Main-looper handler for d that turns each message code into one step, so the connect, wire-up,
 * check and teardown requests from d and its callbacks run one at a time on the main thread.
 */
package com.igexin.a.a.b.a.a;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.igexin.a.a.c.a;

import java.net.Socket;

// runs the connection steps of d on the main thread, chosen by message.what
class i extends Handler {
	final d a_3;
	public i(d manager) {
		super(Looper.getMainLooper());
		this.a_3 = manager;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			// Only connects again when no socket is open.
			if (!a_3.j())
				a_3.e();
			break;
		case 1:
			a_3.k = false;
			break;
		case 2:
			d.access$1400(a_3, (Socket) msg.obj);
			break;
		case 3:
			if (a_3.i())
				a_3.g();
			break;
		case 4:
			a_3.k();

			// When all three parts are already null there is nothing to stop, so the push core is
			// called at once; otherwise it finishes through g() if all parts report e, or stops
			// them with f().
			if ((a_3.j == null) && (a_3.i == null)
					&& (a_3.h == null)) {
				com.igexin.push.core.a.e.a().e(false);
			}
			else if (a_3.i())
				a_3.g();
			else
				a_3.f();
			break;
		case 5:
			// Acts only once i() shows every part is done; otherwise the request is just logged.
			if (a_3.i()) {
				a.b("SocketManager|tcp is already close, auto reconnect immediately ########");

				com.igexin.push.core.a.e.a().e(((Boolean) msg.obj).booleanValue());
			} else {
				a.b("SocketManager|auto reconnect will run after tcp close ########");
			}
			break;
		default:
			break;
		}
	}
}
