package com.dorralio.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the game console (a device, not had here), on 127.0.0.1 only. UDP 987 answers
 * SRCH with its status (200 ready, 620 rest), name, id, TCP port and running app, and wakes from
 * rest on WAKEUP. Its TCP session reads CHello, answers SHello with a fresh seed, decrypts the
 * client random of KeySeed with its private key (stubs/console-key.pk8, whose public half is in
 * LoginProcessor.publicKeyBytes), then speaks AES-128-CBC (key = client random, IV = seed, one
 * continuous chain each way, packets zero-padded to 16 bytes) and answers each request packet.
 * Settings (fields, whose defaults come from -Dconsole.*): name, rest, PIN code (login result 20 until
 * the device is registered with it, 23 for a wrong one), pass code (22, 24 for a wrong one),
 * confirmBoot (boot result 31 with a dialog id while another app runs), the installed apps,
 * silent (sends no server status). What happens on the console itself (typing on its keyboard,
 * a comment, ...) is sent by the methods below.
 */
public class Console {
	public static final int ID_HELLO = 0x6F636370, ID_BYE = 4, ID_LOGIN_RESULT = 7, ID_BOOT_REQUEST = 10,
			ID_BOOT_RESULT = 11, ID_OSK_START_REQUEST = 12, ID_OSK_START_RESULT = 13, ID_OSK_CHANGE_STRINGS = 14,
			ID_OSK_CONTROL = 16, ID_SERVER_STATUS = 18, ID_CLIENT_STATUS = 20, ID_HTTPD_STATUS = 22,
			ID_SCREEN_STATUS = 24, ID_STANDBY_REQUEST = 26, ID_STANDBY_RESULT = 27, ID_LOGIN_REQUEST = 30,
			ID_KEY_SEED = 32, ID_LOGOUT_REQUEST = 34, ID_LOGOUT_RESULT = 35, ID_BOOT_REQUEST2 = 36,
			ID_BOOT_RESULT2 = 37, ID_COMPANION_INFO = 38, ID_BOOT_DIALOG_CANCEL2 = 40,
			ID_REMOTE_CONTROL_STATUS = 28, ID_COMMENT_VIEWER_START_REQUEST = 42, ID_COMMENT_VIEWER_START_RESULT = 43,
			ID_COMMENT_VIEWER_NEW_COMMENT = 44, ID_COMMENT_VIEWER_SEND_COMMENT = 47,
			ID_COMMENT_VIEWER_NEW_COMMENT_HALF = 46, ID_COMMENT_VIEWER_EVENT = 48;

	public String name = System.getProperty("console.name", "Console");
	public String hostId = System.getProperty("console.id", "0123456789AB");
	public volatile boolean rest = Boolean.getBoolean("console.rest");
	public volatile String pinCode = System.getProperty("console.pin");
	public volatile String passCode = System.getProperty("console.passcode");
	public volatile boolean confirmBoot = Boolean.getBoolean("console.confirmBoot");
	public volatile boolean silent = Boolean.getBoolean("console.silent");
	/** Installed apps, title id to name ("CUSA00001_00=Game,..." in -Dconsole.apps). */
	public final Map<String, String> apps = new LinkedHashMap<>();
	public volatile String runningTitleId;
	/** What the phone sent, in order: "SRCH", "WAKEUP <credential>", "LoginRequest", ... */
	public final List<String> received = new CopyOnWriteArrayList<>();

	private final PrivateKey key;
	private final DatagramSocket udp;
	private final ServerSocket tcp;
	private volatile Session session;
	private volatile boolean registered;
	private int dialogId;
	private int comments;
	private boolean oskOpen, onAir;
	private final StringBuilder oskText = new StringBuilder();

	public static Console start() throws Exception {
		return new Console();
	}

	private Console() throws Exception {
		for (String app : System.getProperty("console.apps", "CUSA00001_00=Game,CUSA00002_00=Other Game").split(",")) {
			String[] pair = app.split("=", 2);
			apps.put(pair[0], pair[1]);
		}
		runningTitleId = apps.keySet().iterator().next();
		byte[] der = Files.readAllBytes(Paths.get(System.getProperty("console.key", "stubs/console-key.pk8")));
		key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		udp = new DatagramSocket(null);
		udp.setReuseAddress(true);
		udp.bind(new InetSocketAddress(loopback, 987));
		tcp = new ServerSocket(0, 4, loopback);
		thread("console udp", this::discovery);
		thread("console tcp", this::accept);
	}

	public void stop() {
		udp.close();
		try {
			tcp.close();
			Session s = session;
			if (s != null)
				s.socket.close();
		} catch (IOException ignored) {
		}
	}

	public int port() {
		return tcp.getLocalPort();
	}

	/** Waits up to 15 s until the phone has sent what starts with the given text; returns it. */
	public String await(String prefix) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			for (String line : received)
				if (line.startsWith(prefix))
					return line;
			Thread.sleep(50);
		}
		throw new AssertionError("the console got no " + prefix + ", only " + received);
	}

	private static void thread(String name, Runnable body) {
		Thread thread = new Thread(body, name);
		thread.setDaemon(true);
		thread.start();
	}

	// ---- UDP: discovery and wake-up

	private void discovery() {
		byte[] buffer = new byte[1024];
		while (!udp.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				udp.receive(packet);
				String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
				if (text.startsWith("SRCH")) {
					received.add("SRCH");
					String answer = (rest ? "HTTP/1.1 620 Server Standby\n" : "HTTP/1.1 200 Ok\n")
							+ "host-id:" + hostId + "\nhost-type:PS4\nhost-name:" + name
							+ "\nhost-request-port:" + port() + "\n"
							+ (rest ? "" : "running-app-name:" + apps.get(runningTitleId) + "\nrunning-app-titleid:" + runningTitleId + "\n")
							+ "device-discovery-protocol-version:00020020\nsystem-version:07020001\n";
					byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
					udp.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
				} else if (text.startsWith("WAKEUP")) {
					received.add("WAKEUP " + field(text, "user-credential:"));
					rest = false;
				}
			} catch (IOException e) {
				// closed, or a datagram that could not be answered
			}
		}
	}

	private static String field(String text, String key) {
		int at = text.indexOf(key);
		return at < 0 ? null : text.substring(at + key.length(), text.indexOf('\n', at));
	}

	// ---- TCP session

	private void accept() {
		while (!tcp.isClosed()) {
			try {
				Socket socket = tcp.accept();
				thread("console session", () -> new Session(socket).run());
			} catch (IOException e) {
				return;
			}
		}
	}

	private final class Session {
		final Socket socket;
		DataInputStream in;
		OutputStream out;
		Cipher reader, writer;
		long lastStatus;
		boolean loggedIn;

		Session(Socket socket) {
			this.socket = socket;
		}

		void run() {
			session = this;
			try {
				in = new DataInputStream(socket.getInputStream());
				out = socket.getOutputStream();
				ByteBuffer hello = readPlain();
				check(hello, ID_HELLO, 28);
				received.add("CHello");
				byte[] seed = new byte[16];
				new SecureRandom().nextBytes(seed);
				ByteBuffer shello = packet(ID_HELLO, 36);
				shello.position(20);
				shello.put(seed);
				out.write(shello.array());
				ByteBuffer keySeed = readPlain();
				check(keySeed, ID_KEY_SEED, 280);
				Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
				rsa.init(Cipher.DECRYPT_MODE, key);
				byte[] clientRandom = rsa.doFinal(keySeed.array(), 8, 256);
				received.add("KeySeed");
				reader = aes(Cipher.DECRYPT_MODE, clientRandom, seed);
				writer = aes(Cipher.ENCRYPT_MODE, clientRandom, seed);
				thread("console status", this::status);
				while (true)
					answer(read());
			} catch (Exception e) {
				received.add("closed");
			} finally {
				try {
					socket.close();
				} catch (IOException ignored) {
				}
				if (session == this)
					session = null;
			}
		}

		ByteBuffer readPlain() throws IOException {
			int length = Integer.reverseBytes(in.readInt());
			byte[] bytes = new byte[length];
			ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putInt(length);
			in.readFully(bytes, 4, length - 4);
			return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		}

		ByteBuffer read() throws IOException {
			byte[] block = new byte[16];
			in.readFully(block);
			byte[] first = reader.update(block);
			int length = ByteBuffer.wrap(first).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
			byte[] bytes = Arrays.copyOf(first, (length + 15) / 16 * 16);
			for (int at = 16; at < bytes.length; at += 16) {
				in.readFully(block);
				System.arraycopy(reader.update(block), 0, bytes, at, 16);
			}
			return ByteBuffer.wrap(bytes, 0, length).slice().order(ByteOrder.LITTLE_ENDIAN);
		}

		synchronized void send(ByteBuffer packet) throws IOException {
			byte[] bytes = packet.array();
			out.write(writer.update(Arrays.copyOf(bytes, (bytes.length + 15) / 16 * 16)));
			out.flush();
		}

		void status() {
			while (!socket.isClosed()) {
				try {
					if (!silent && loggedIn && System.currentTimeMillis() - lastStatus >= 10000)
						serverStatus();
					Thread.sleep(100);
				} catch (Exception e) {
					return;
				}
			}
		}

		void answer(ByteBuffer p) throws Exception {
			int id = p.getInt(4);
			switch (id) {
			case ID_LOGIN_REQUEST:
				check(p, id, 384);
				String pass = text(p, 8, 4), pin = text(p, 368, 16);
				received.add("LoginRequest " + text(p, 16, 64) + " pin=" + pin + " pass=" + pass);
				int result;
				if (pinCode != null && !registered)
					result = pin.isEmpty() ? 20 : pin.equals(pinCode) ? -1 : 23;
				else
					result = -1;
				if (result == -1) {
					registered = true;
					result = passCode == null ? 0 : pass.isEmpty() ? 22 : pass.equals(passCode) ? 0 : 24;
				}
				send(packet(ID_LOGIN_RESULT, 16).putInt(8, result));
				if (result == 0) {
					loggedIn = true;
					serverStatus();
					send(packet(ID_HTTPD_STATUS, 20).putInt(8, 1).putInt(12, port()).putInt(16, 0x100));
				}
				break;
			case ID_COMPANION_INFO:
				check(p, id, 168);
				received.add("CompanionInfo " + text(p, 8, 128) + " " + text(p, 136, 32));
				break;
			case ID_CLIENT_STATUS:
				check(p, id, 12);
				received.add("ClientStatus " + p.getInt(8));
				break;
			case ID_BYE:
				check(p, id, 8);
				received.add("Bye");
				break;
			case ID_BOOT_REQUEST:
			case ID_BOOT_REQUEST2: {
				int titles = id == ID_BOOT_REQUEST ? 8 : 92;
				int confirmed = id == ID_BOOT_REQUEST ? 0 : p.getInt(8);
				String titleId = null;
				for (int at = titles; at + 16 <= p.limit() && titleId == null; at += 16)
					if (apps.containsKey(text(p, at, 16)))
						titleId = text(p, at, 16);
				received.add((id == ID_BOOT_REQUEST ? "BootRequest " : "BootRequest2 " + confirmed + " ") + titleId);
				ByteBuffer reply = id == ID_BOOT_REQUEST ? packet(ID_BOOT_RESULT, 12) : packet(ID_BOOT_RESULT2, 280);
				if (titleId == null) {
					reply.putInt(8, 12);
				} else if (confirmBoot && id == ID_BOOT_REQUEST2 && !titleId.equals(runningTitleId)
						&& (confirmed == 0 || confirmed != dialogId)) {
					dialogId = 0x100 + new SecureRandom().nextInt(0x1000);
					reply.putInt(8, 31).putInt(12, 1).putInt(16, dialogId);
					put(reply, 32, apps.get(runningTitleId));
				} else {
					dialogId = 0;
					runningTitleId = titleId;
					if (id == ID_BOOT_REQUEST2) {
						put(reply, 20, titleId);
						put(reply, 32, apps.get(titleId));
					}
				}
				send(reply);
				break;
			}
			case ID_BOOT_DIALOG_CANCEL2:
				received.add("BootDialogCancel2 " + p.getInt(8) + (p.getInt(8) == dialogId ? "" : " unknown"));
				if (p.getInt(8) == dialogId)
					dialogId = 0;
				break;
			case ID_LOGOUT_REQUEST:
				check(p, id, 8);
				received.add("LogoutRequest");
				loggedIn = false;
				send(packet(ID_LOGOUT_RESULT, 12));
				break;
			case ID_STANDBY_REQUEST:
				check(p, id, 8);
				received.add("StandbyRequest");
				send(packet(ID_STANDBY_RESULT, 12));
				rest = true;
				break;
			case ID_OSK_START_REQUEST: {
				check(p, id, 8);
				received.add("OSKStartRequest");
				byte[] initial = oskText.toString().getBytes(StandardCharsets.UTF_16LE);
				ByteBuffer reply = packet(ID_OSK_START_RESULT, 20 + initial.length).putInt(12, 0).putInt(16, 64);
				reply.position(20);
				reply.put(initial);
				send(reply);
				oskOpen = true;
				serverStatus();
				break;
			}
			case ID_OSK_CHANGE_STRINGS: {
				String change = new String(p.array(), p.arrayOffset() + 28, p.limit() - 28, StandardCharsets.UTF_16LE);
				int at = Math.min(p.getInt(8), oskText.length());
				oskText.replace(at, Math.min(oskText.length(), at + p.getInt(12)), change);
				received.add("OSKChangeStrings " + oskText);
				break;
			}
			case ID_OSK_CONTROL:
				check(p, id, 12);
				received.add("OSKControl " + p.getInt(8));
				oskOpen = false;
				serverStatus();
				break;
			case ID_REMOTE_CONTROL_STATUS:
				received.add("RemoteControlStatus " + p.getInt(8));
				send(packet(ID_SCREEN_STATUS, 12).putInt(8, p.getInt(8)));
				break;
			case ID_COMMENT_VIEWER_START_REQUEST:
				received.add("CommentViewerStartRequest");
				onAir = true;
				send(packet(ID_COMMENT_VIEWER_START_RESULT, 12));
				serverStatus();
				break;
			case ID_COMMENT_VIEWER_SEND_COMMENT: {
				String comment = text(p, 8, p.limit() - 8);
				received.add("CommentViewerSendComment " + comment);
				comment(name, comment, false);
				break;
			}
			case ID_COMMENT_VIEWER_EVENT:
				check(p, id, 16);
				received.add("CommentViewerEvent " + p.getInt(8) + " " + p.getInt(12));
				break;
			default:
				received.add("unknown " + id);
				break;
			}
		}

		void serverStatus() throws IOException {
			lastStatus = System.currentTimeMillis();
			send(packet(ID_SERVER_STATUS, 12).putInt(8, (onAir ? 2 : 0) | (oskOpen ? 4 : 0)));
		}
	}

	// ---- what happens on the console itself, sent to the open session

	private Session session() {
		Session s = session;
		if (s == null || s.writer == null)
			throw new IllegalStateException("no session open");
		return s;
	}

	/** Someone types on the console's keyboard: its text is replaced and sent to the phone. */
	public void oskType(String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_16LE);
		ByteBuffer p = packet(ID_OSK_CHANGE_STRINGS, 28 + bytes.length).putInt(12, oskText.length())
				.putInt(16, text.length()).putInt(24, text.length() - oskText.length());
		// the whole text is the pre-edit string: it starts at 0 both before and after
		p.position(28);
		p.put(bytes);
		oskText.setLength(0);
		oskText.append(text);
		session().send(p);
	}

	/** The console's keyboard is closed with the given command. */
	public void oskControl(int command) throws IOException {
		oskOpen = false;
		session().send(packet(ID_OSK_CONTROL, 12).putInt(8, command));
	}

	/** A comment reaches the comment viewer: the full packet (44) or the half one (46). */
	public void comment(String user, String text, boolean half) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ByteBuffer p;
		if (half) {
			// the user name, then the comment to the end of the packet
			p = packet(ID_COMMENT_VIEWER_NEW_COMMENT_HALF, (0x230 + bytes.length + 1 + 3) & ~3);
			put(p, 0x08, user);
			put(p, 0x230, text);
		} else {
			p = packet(ID_COMMENT_VIEWER_NEW_COMMENT, 2440);
			put(p, 0x408, user);
			put(p, 0x630, text);
			p.putLong(0x978, System.currentTimeMillis()).putInt(0x980, ++comments);
		}
		session().send(p);
	}

	public void commentEvent(int type, int info) throws IOException {
		session().send(packet(ID_COMMENT_VIEWER_EVENT, 16).putInt(8, type).putInt(12, info));
	}

	public void httpdStatus(int status, int option) throws IOException {
		session().send(packet(ID_HTTPD_STATUS, 20).putInt(8, status).putInt(12, port()).putInt(16, option));
	}

	// ---- packets

	static ByteBuffer packet(int id, int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).putInt(0, size).putInt(4, id);
	}

	static void check(ByteBuffer p, int id, int size) throws IOException {
		if (p.getInt(4) != id || p.limit() != size || p.getInt(0) != size)
			throw new IOException("bad packet " + p.getInt(4) + " of " + p.limit() + " bytes");
	}

	static String text(ByteBuffer p, int at, int size) {
		byte[] bytes = new byte[size];
		p.position(at);
		p.get(bytes);
		p.position(0);
		int end = 0;
		while (end < size && bytes[end] != 0)
			end++;
		return new String(bytes, 0, end, StandardCharsets.UTF_8);
	}

	static void put(ByteBuffer p, int at, String text) {
		p.position(at);
		p.put(text.getBytes(StandardCharsets.UTF_8));
		p.position(0);
	}

	private static Cipher aes(int mode, byte[] key, byte[] iv) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
