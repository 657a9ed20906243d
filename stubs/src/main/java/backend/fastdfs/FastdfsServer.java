// Stand-in for a FastDFS tracker and storage server: the protocol subset fastdfs-client 1.25.2 uses.
package backend.fastdfs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.CountDownLatch;

import backend.SocketServer;

/**
 * Stand-in for a FastDFS tracker and storage server on 127.0.0.1. Every packet has a 10-byte header
 * (body length as an 8-byte big-endian number, command, status) and then the body; answers carry the
 * command 100 and a status, 0 for success or an errno (2 no such file, 22 invalid request) with an
 * empty body. The tracker answers 101/104 (storage to store on), 102 (to fetch from) and 103 (to
 * delete on) with this storage; the storage answers 11 (upload), 14 (download) and 12 (delete). Both
 * answer 111 (active test) and end the connection on 82 (quit). Files live in
 * {@code dir/<group>/M00/00/00/<name>.<ext>}.
 */
public class FastdfsServer extends SocketServer {

	private static final byte CMD_RESP = 100;
	private static final byte CMD_QUIT = 82;
	private static final byte CMD_ACTIVE_TEST = 111;
	private static final byte QUERY_STORE_WITHOUT_GROUP = 101;
	private static final byte QUERY_FETCH = 102;
	private static final byte QUERY_UPDATE = 103;
	private static final byte QUERY_STORE_WITH_GROUP = 104;
	private static final byte UPLOAD_FILE = 11;
	private static final byte DELETE_FILE = 12;
	private static final byte DOWNLOAD_FILE = 14;
	private static final byte ENOENT = 2;
	private static final byte EIO = 5;
	private static final byte EINVAL = 22;
	private static final int HEAD_LEN = 10;
	private static final int GROUP_LEN = 16;
	private static final int IP_LEN = 15;
	private static final int EXT_LEN = 6;
	private static final int MAX_BODY = 64 * 1024;
	private static final Charset CHARSET = StandardCharsets.UTF_8;
	private static final String NAME_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

	private final int trackerPortWanted;
	private final int storagePortWanted;
	private final File groupDir;
	private final String groupName;
	private final SecureRandom random = new SecureRandom();
	private ServerSocket trackerSocket;
	private ServerSocket storageSocket;

	/** A server for the group "group1"; a port of 0 means any free port. */
	public FastdfsServer(int trackerPort, int storagePort, File dir) {
		this.trackerPortWanted = trackerPort;
		this.storagePortWanted = storagePort;
		// The group name is fixed here; a real storage server takes it from its configuration.
		this.groupName = "group1";
		this.groupDir = new File(dir, groupName);
	}

	/** Binds both ports and serves each connection on a daemon thread until the client closes it. */
	public synchronized void start() throws IOException {
		if (running) {
			return;
		}
		if (!groupDir.isDirectory() && !groupDir.mkdirs()) {
			throw new IOException("cannot create " + groupDir);
		}
		storageSocket = bind(storagePortWanted);
		trackerSocket = bind(trackerPortWanted);
		running = true;
		accept(trackerSocket, "fastdfs-tracker");
		accept(storageSocket, "fastdfs-storage");
	}

	/** The tracker's port (the chosen one once started). */
	public int getTrackerPort() {
		return trackerSocket != null ? trackerSocket.getLocalPort() : trackerPortWanted;
	}

	/** The storage's port (the chosen one once started). */
	public int getStoragePort() {
		return storageSocket != null ? storageSocket.getLocalPort() : storagePortWanted;
	}

	/** Runs the server until the process ends: {@code trackerPort storagePort dir}. */
	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("usage: FastdfsServer trackerPort storagePort dir");
			System.exit(2);
		}
		FastdfsServer server = new FastdfsServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[2]));
		server.start();
		System.out.println("FastDFS stand-in: tracker " + IP + ":" + server.getTrackerPort() + ", storage " + IP + ":"
				+ server.getStoragePort() + ", files in " + server.groupDir.getAbsolutePath());
		new CountDownLatch(1).await();
	}

	protected void serve(Socket socket, ServerSocket server) throws IOException {
		// The tracker here always names this one storage, while a real tracker chooses among the
		// storage servers registered with it.
		boolean tracker = server == trackerSocket;
		DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		OutputStream out = new BufferedOutputStream(socket.getOutputStream(), 64 * 1024);
		byte[] head = new byte[HEAD_LEN];
		while (running) {
			try {
				in.readFully(head);
			} catch (EOFException e) {
				return;
			}
			long length = getLong(head, 0);
			byte cmd = head[8];
			if (cmd == CMD_QUIT || length < 0) {
				return;
			}
			if (!tracker && cmd == UPLOAD_FILE) {
				upload(in, out, length);
			} else {
				if (length > MAX_BODY) {
					return;
				}
				byte[] body = new byte[(int) length];
				in.readFully(body);
				if (cmd == CMD_ACTIVE_TEST) {
					reply(out, (byte) 0, null);
				} else if (tracker) {
					query(cmd, body, out);
				} else if (cmd == DOWNLOAD_FILE) {
					download(body, out);
				} else if (cmd == DELETE_FILE) {
					delete(body, out);
				} else {
					// Other storage commands, such as setting or getting metadata (13, 15), are
					// answered with 22 here; a real storage server serves them.
					reply(out, EINVAL, null);
				}
			}
			out.flush();
		}
	}

	/** Tracker: body empty (101), group (104) or group and path (102, 103); answers this storage. */
	private void query(byte cmd, byte[] body, OutputStream out) throws IOException {
		boolean store = cmd == QUERY_STORE_WITHOUT_GROUP || cmd == QUERY_STORE_WITH_GROUP;
		if (!store && cmd != QUERY_FETCH && cmd != QUERY_UPDATE) {
			reply(out, EINVAL, null);
			return;
		}
		if (cmd != QUERY_STORE_WITHOUT_GROUP && (body.length < GROUP_LEN || !groupName.equals(getString(body, 0, GROUP_LEN)))) {
			reply(out, ENOENT, null);
			return;
		}
		// group 16, ip 15, port 8, and for a store query the store path index 1
		byte[] answer = new byte[GROUP_LEN + IP_LEN + 8 + (store ? 1 : 0)];
		putString(answer, 0, GROUP_LEN, groupName);
		putString(answer, GROUP_LEN, IP_LEN, IP);
		putLong(answer, GROUP_LEN + IP_LEN, getStoragePort());
		reply(out, (byte) 0, answer);
	}

	/** Storage 11: store index 1, file size 8, extension 6, then the file; answers group 16 and path. */
	private void upload(DataInputStream in, OutputStream out, long length) throws IOException {
		int fixed = 1 + 8 + EXT_LEN;
		if (length < fixed) {
			throw new IOException("upload body too short: " + length);
		}
		byte[] params = new byte[fixed];
		in.readFully(params);
		long size = getLong(params, 1);
		String ext = getString(params, 9, EXT_LEN);
		if (size != length - fixed || !ext.matches("[A-Za-z0-9]*")) {
			copy(in, null, length - fixed);
			reply(out, EINVAL, null);
			return;
		}
		String path;
		File file;
		do {
			// The 27 characters are random and the directory is always 00/00 here; a real storage
			// server derives the name from fields such as its address, the time and the file size,
			// and spreads files over many subdirectories.
			StringBuilder name = new StringBuilder("M00/00/00/");
			for (int i = 0; i < 27; i++) {
				name.append(NAME_CHARS.charAt(random.nextInt(NAME_CHARS.length())));
			}
			path = ext.length() == 0 ? name.toString() : name + "." + ext;
			file = new File(groupDir, path);
		} while (file.exists());
		file.getParentFile().mkdirs();
		OutputStream fileOut = new FileOutputStream(file);
		try {
			copy(in, fileOut, size);
		} finally {
			fileOut.close();
		}
		byte[] pathBytes = path.getBytes(CHARSET);
		byte[] answer = new byte[GROUP_LEN + pathBytes.length];
		putString(answer, 0, GROUP_LEN, groupName);
		System.arraycopy(pathBytes, 0, answer, GROUP_LEN, pathBytes.length);
		reply(out, (byte) 0, answer);
	}

	/** Storage 14: offset 8, length 8 (0 = to the end), group 16, path; answers the bytes. */
	private void download(byte[] body, OutputStream out) throws IOException {
		File file = body.length < 32 ? null : locate(getString(body, 16, GROUP_LEN), body, 32);
		if (file == null || !file.isFile()) {
			reply(out, file == null ? EINVAL : ENOENT, null);
			return;
		}
		long offset = getLong(body, 0);
		long count = getLong(body, 8);
		long total = file.length();
		if (offset < 0 || count < 0 || offset > total || count > total - offset) {
			reply(out, EINVAL, null);
			return;
		}
		if (count == 0) {
			count = total - offset;
		}
		RandomAccessFile data = new RandomAccessFile(file, "r");
		try {
			data.seek(offset);
			out.write(head(count, (byte) 0));
			byte[] buffer = new byte[64 * 1024];
			while (count > 0) {
				int read = data.read(buffer, 0, (int) Math.min(buffer.length, count));
				if (read < 0) {
					throw new IOException("file shrank while sending: " + file);
				}
				out.write(buffer, 0, read);
				count -= read;
			}
		} finally {
			data.close();
		}
	}

	/** Storage 12: group 16, path; answers an empty body. */
	private void delete(byte[] body, OutputStream out) throws IOException {
		File file = body.length < GROUP_LEN ? null : locate(getString(body, 0, GROUP_LEN), body, GROUP_LEN);
		if (file == null || !file.isFile()) {
			reply(out, file == null ? EINVAL : ENOENT, null);
			return;
		}
		reply(out, file.delete() ? 0 : EIO, null);
	}

	/** The file for a group and a path taken from the rest of the body, or null if either is not ours. */
	private File locate(String group, byte[] body, int pathStart) {
		String path = new String(body, pathStart, body.length - pathStart, CHARSET).trim();
		if (!groupName.equals(group) || path.length() == 0 || path.startsWith("/") || path.indexOf('\\') >= 0
				|| path.indexOf('\0') >= 0) {
			return null;
		}
		String[] parts = path.split("/");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].length() == 0 || parts[i].equals(".") || parts[i].equals("..")) {
				return null;
			}
		}
		return new File(groupDir, path);
	}

	private static void reply(OutputStream out, byte status, byte[] body) throws IOException {
		int length = body == null ? 0 : body.length;
		// header and body in one write: the client reads each with a single read()
		byte[] packet = new byte[HEAD_LEN + length];
		System.arraycopy(head(length, status), 0, packet, 0, HEAD_LEN);
		if (body != null) {
			System.arraycopy(body, 0, packet, HEAD_LEN, length);
		}
		out.write(packet);
	}

	private static byte[] head(long length, byte status) {
		byte[] head = new byte[HEAD_LEN];
		putLong(head, 0, length);
		head[8] = CMD_RESP;
		head[9] = status;
		return head;
	}

	private static void copy(InputStream in, OutputStream out, long count) throws IOException {
		byte[] buffer = new byte[64 * 1024];
		while (count > 0) {
			int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
			if (read < 0) {
				throw new EOFException("connection closed inside a request");
			}
			if (out != null) {
				out.write(buffer, 0, read);
			}
			count -= read;
		}
	}

	private static long getLong(byte[] bytes, int offset) {
		long value = 0;
		for (int i = 0; i < 8; i++) {
			value = (value << 8) | (bytes[offset + i] & 0xff);
		}
		return value;
	}

	private static void putLong(byte[] bytes, int offset, long value) {
		for (int i = 7; i >= 0; i--) {
			bytes[offset + i] = (byte) value;
			value >>>= 8;
		}
	}

	/** A fixed-size text field: up to the first NUL, trimmed. */
	private static String getString(byte[] bytes, int offset, int size) {
		int end = offset;
		while (end < offset + size && bytes[end] != 0) {
			end++;
		}
		return new String(bytes, offset, end - offset, CHARSET).trim();
	}

	/** A fixed-size text field, padded with NULs (cut if too long). */
	private static void putString(byte[] bytes, int offset, int size, String value) {
		byte[] text = value.getBytes(CHARSET);
		System.arraycopy(text, 0, bytes, offset, Math.min(text.length, size));
	}
}
