package com.torletro.dmr.spark.http;

import com.torletro.dmr.spark.util.DmrLogger;
import com.torletro.dmr.spark.util.UniqueVector;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * HTTP server: run() accepts connections on the socket that open() bound and reads the requests
 * of each on its own thread, handing every request to the listeners.
 */
public class HttpServer implements Runnable {
	public ServerSocket serverSocket = null;
	public InetAddress bindAddress = null;
	/** 0 binds any free port; after open() it holds the bound port. */
	public int port = 0;
	public Thread thread = null;
	/** HttpRequestListener objects; one listener added twice is held once. */
	public final UniqueVector listeners = new UniqueVector();

	/**
	 * Binds the server socket to the given local address. An open server stays as it is.
	 */
	public boolean open(String address) throws IOException {
		// A second open keeps the first socket, its address and its port.
		if (serverSocket != null)
			return true;
		bindAddress = InetAddress.getByName(address);
		// Backlog 0 leaves the queue length to the platform default.
		serverSocket = new ServerSocket(port, 0, bindAddress);
		// Read back so that a port of 0 turns into the port actually bound.
		port = serverSocket.getLocalPort();
		return true;
	}

	public final boolean isRunning() {
		return serverSocket != null;
	}

	/** Closes the server socket, which ends the accept loop. */
	public final void close() throws IOException {
		ServerSocket socket = serverSocket;
		// Cleared before closing, so isRunning is already false while close runs.
		serverSocket = null;
		if (socket != null)
			socket.close();
	}

	@Override
	public void run() {
		// close() ends this loop: accept fails, then isClosed is true.
		ServerSocket socket = serverSocket;
		while (socket != null && !socket.isClosed()) {
			try {
				Socket client = socket.accept();
				// One thread per connection, so a slow client does not hold up accept.
				new Thread(new Connection(this, client), "HTTPServerThread").start();
			} catch (IOException e) {
				DmrLogger.log("HTTPServer", "[run] " + e);
			}
		}
	}

	/**
	 * One accepted connection. Requests are read until the peer closes or the connection is not
	 * held: a listener that answers later marks the socket with SO_KEEPALIVE, and the connection
	 * stays open for that answer.
	 */
	public static final class Connection implements Runnable {
		private final HttpServer server;
		public final Socket socket;

		Connection(HttpServer server, Socket socket) {
			this.server = server;
			this.socket = socket;
		}

		@Override
		public void run() {
			try {
				// A connection with no data for 30 s fails its read and is closed.
				socket.setSoTimeout(30000);
				InputStream in = socket.getInputStream();
				while (true) {
					HttpMessage request = HttpMessage.read(in, new HttpMessage());
					if (request == null)
						break;
					request.receiver = this;
					for (Object listener : server.listeners.toArray())
						((HttpRequestListener) listener).httpRequestReceived(request);
					// Without SO_KEEPALIVE set by a listener, a connection serves one request.
					if (!socket.getKeepAlive())
						break;
				}
			} catch (Exception e) {
				DmrLogger.log("HTTPServer", "[connection] " + e);
			} finally {
				try {
					// Closed in every case; close errors are dropped.
					socket.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
