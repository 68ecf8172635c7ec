/*
 * Holds an accepted socket with a buffered input stream and its plain output stream; isOpen needs
 * a socket that is connected and not yet closed.
 */
package com.torletro.dms.spark.http;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * An accepted client socket with its streams.
 */
public class SocketConnection {
	public Socket socket;
	InputStream in;
	OutputStream out;

	public SocketConnection(Socket socket) throws IOException {
		this.socket = socket;
		this.in = new BufferedInputStream(socket.getInputStream());
		this.out = socket.getOutputStream();
	}

	public boolean isOpen() {
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	public void close() {
		try {
			// A failure to close is ignored.
			socket.close();
		} catch (IOException e) {
		}
	}
}
