// Shared part of the stand-in back ends that speak over TCP (core host, FastDFS).
package backend;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;

/**
 * Ports on 127.0.0.1, each connection served on its own daemon thread until the client closes it or
 * {@link #stop()} closes every port and connection.
 */
public abstract class SocketServer {

	protected static final String IP = "127.0.0.1";

	private final Set<Socket> sockets = new HashSet<Socket>();
	private final List<ServerSocket> servers = new ArrayList<ServerSocket>();
	private final List<Thread> acceptors = new ArrayList<Thread>();
	protected volatile boolean running;

	/** Binds a port (0: any free port); when that fails, the ports bound before are closed too. */
	protected ServerSocket bind(int port) throws IOException {
		ServerSocket server = new ServerSocket();
		servers.add(server);
		try {
			server.bind(new InetSocketAddress(InetAddress.getByName(IP), port));
		} catch (IOException e) {
			for (ServerSocket bound : servers) {
				IOUtils.closeQuietly(bound);
			}
			servers.clear();
			throw e;
		}
		return server;
	}

	/**
	 * Accepts the connections of a bound port on the thread {@code name}; each is served on the
	 * thread {@code name-<client port>}. The caller sets {@link #running} first.
	 */
	protected void accept(final ServerSocket server, final String name) {
		acceptors.add(startThread(new Runnable() {
			public void run() {
				while (running) {
					Socket socket;
					try {
						socket = server.accept();
					} catch (IOException e) {
						// closed by stop(): end; a failed accept: go on
						if (server.isClosed()) {
							return;
						}
						continue;
					}
					synchronized (sockets) {
						sockets.add(socket);
					}
					startThread(new Handler(socket, server), name + "-" + socket.getPort());
				}
			}
		}, name));
	}

	/** Serves one connection that came in on server, request after request. */
	protected abstract void serve(Socket socket, ServerSocket server) throws IOException;

	/** Closes the ports and every open connection. */
	public synchronized void stop() {
		running = false;
		for (ServerSocket server : servers) {
			IOUtils.closeQuietly(server);
		}
		servers.clear();
		// a port is only released once the thread blocked in accept() has left it
		try {
			for (Thread acceptor : acceptors) {
				acceptor.join(2000);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		acceptors.clear();
		List<Socket> open;
		synchronized (sockets) {
			open = new ArrayList<Socket>(sockets);
			sockets.clear();
		}
		for (Socket socket : open) {
			IOUtils.closeQuietly(socket);
		}
	}

	private static Thread startThread(Runnable task, String name) {
		Thread thread = new Thread(task, name);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	/** Serves one connection and then closes it. */
	private class Handler implements Runnable {

		private final Socket socket;
		private final ServerSocket server;

		Handler(Socket socket, ServerSocket server) {
			this.socket = socket;
			this.server = server;
		}

		public void run() {
			try {
				serve(socket, server);
			} catch (IOException e) {
				// the client went away or broke the protocol: drop the connection
			} finally {
				synchronized (sockets) {
					sockets.remove(socket);
				}
				IOUtils.closeQuietly(socket);
			}
		}
	}
}
