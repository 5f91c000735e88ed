package com.misarel.gsp.stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the push server the push SDK's socket manager connects to, on 127.0.0.1 and a
 * free port: it takes one connection at a time, records the text of every length-prefixed packet
 * it receives and sends packets of its own to the connected client.
 */
public class PushServer {
	private final ServerSocket serverSocket;
	private volatile Socket client;
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	public volatile int connections;
	public volatile int closedConnections;

	public PushServer() throws IOException {
		serverSocket = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(this::accept, "push-server");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Points the push SDK's socket manager at this server. */
	public PushServer useAsPushServer() {
		System.setProperty("push.server.host", "127.0.0.1");
		System.setProperty("push.server.port", String.valueOf(serverSocket.getLocalPort()));
		return this;
	}

	private void accept() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				client = socket;
				connections++;
				DataInputStream in = new DataInputStream(socket.getInputStream());
				try {
					while (true) {
						byte[] body = new byte[in.readInt()];
						in.readFully(body);
						received.add(new String(body, StandardCharsets.UTF_8));
					}
				} catch (IOException closed) {
					closedConnections++;
					socket.close();
				}
			} catch (IOException stopped) {
				return;
			}
		}
	}

	/** Sends the text as one packet to the connected client. */
	public void send(String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		DataOutputStream out = new DataOutputStream(client.getOutputStream());
		out.writeInt(body.length);
		out.write(body);
		out.flush();
	}
}
