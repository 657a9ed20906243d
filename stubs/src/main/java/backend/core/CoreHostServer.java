// Stand-in for the bank's core host that HXConnetor reaches through libxycom's SendHostMsg.
package backend.core;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import backend.SocketServer;

/**
 * Stand-in for the core host on 127.0.0.1. A request and its reply are each a 4-byte big-endian
 * length followed by the body (GBK text). The reply is the file {@code replyDir/<first field>} when
 * it exists, the first field being the text before the first space or NUL (the transaction code);
 * otherwise it is the response code "0" padded with spaces to 5 characters followed by the request
 * (an echo).
 */
public class CoreHostServer extends SocketServer {

	private static final Charset GBK = Charset.forName("GBK");
	private static final int MAX_BODY = 16 * 1024 * 1024;
	private static final String OK_CODE = "0    ";

	private final int portWanted;
	private final File replyDir;
	private ServerSocket serverSocket;

	/** A server answering from replyDir; a port of 0 means any free port. */
	public CoreHostServer(int port, File replyDir) {
		this.portWanted = port;
		this.replyDir = replyDir;
	}

	/** Binds the port and serves each connection on a daemon thread. */
	public synchronized void start() throws IOException {
		if (running) {
			return;
		}
		serverSocket = bind(portWanted);
		running = true;
		accept(serverSocket, "corehost");
	}

	/** The port (the chosen one once started). */
	public int getPort() {
		return serverSocket != null ? serverSocket.getLocalPort() : portWanted;
	}

	/** Runs the server until the process ends: {@code port replyDir}. */
	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: CoreHostServer port replyDir");
			System.exit(2);
		}
		CoreHostServer server = new CoreHostServer(Integer.parseInt(args[0]), new File(args[1]));
		server.start();
		System.out.println("core host stand-in: " + IP + ":" + server.getPort() + ", replies from "
				+ server.replyDir.getAbsolutePath());
		new CountDownLatch(1).await();
	}

	/** The reply to one request body. */
	private byte[] answer(byte[] body) throws IOException {
		String text = new String(body, GBK);
		int end = 0;
		while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\0') {
			end++;
		}
		String field = text.substring(0, end);
		File file = replyFile(field);
		if (file != null) {
			return Files.readAllBytes(file.toPath());
		}
		byte[] code = OK_CODE.getBytes(GBK);
		byte[] echo = new byte[code.length + body.length];
		System.arraycopy(code, 0, echo, 0, code.length);
		System.arraycopy(body, 0, echo, code.length, body.length);
		return echo;
	}

	/** The reply file for a field, or null when there is none (or the field is no plain file name). */
	private File replyFile(String field) {
		if (field.length() == 0 || field.equals(".") || field.equals("..") || field.indexOf('/') >= 0
				|| field.indexOf('\\') >= 0) {
			return null;
		}
		File file = new File(replyDir, field);
		return file.isFile() ? file : null;
	}

	protected void serve(Socket socket, ServerSocket server) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		OutputStream out = socket.getOutputStream();
		while (running) {
			int length;
			try {
				length = in.readInt();
			} catch (EOFException e) {
				return;
			}
			if (length < 0 || length > MAX_BODY) {
				return;
			}
			byte[] body = new byte[length];
			in.readFully(body);
			byte[] reply = answer(body);
			// length and body in one write
			byte[] packet = new byte[4 + reply.length];
			packet[0] = (byte) (reply.length >>> 24);
			packet[1] = (byte) (reply.length >>> 16);
			packet[2] = (byte) (reply.length >>> 8);
			packet[3] = (byte) reply.length;
			System.arraycopy(reply, 0, packet, 4, reply.length);
			out.write(packet);
			out.flush();
		}
	}
}
