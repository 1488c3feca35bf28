// Stand-in for the Xbox SmartGlass SDK (com.microsoft.xbox.smartglass, not served by a registry):
// a companion client that finds consoles, signs the user in and talks to a title on the console.
// It speaks a small text protocol over UDP to the console's stand-in (one datagram a command:
// DISCOVER, CONNECT, LAUNCH, CHANNEL, STOPCHANNEL, MSG, BYE; the console answers PRESENT,
// CONNECTED/REFUSED, TITLE, CHANNEL ... OK/FAIL and MSG). Discovery asks only the address in the
// setting xbox.discovery (none by default) on port xbox.port (5050). Callbacks come on the main thread.
package com.microsoft.xbox.smartglass;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public final class SGPlatform {
	private static SessionManager sessionManager;
	private static DiscoveryManager discoveryManager;
	private static TokenManager tokenManager;
	private static EnvironmentManager environmentManager;

	private SGPlatform() {
	}

	public static synchronized void initialize(ClientInformation info, Activity activity) {
		if (info.appKey == null)
			throw new IllegalArgumentException("no app key");
		tokenManager = new TokenManager();
		sessionManager = new SessionManager(tokenManager, activity.getResources().getDisplayMetrics());
		discoveryManager = new DiscoveryManager();
		environmentManager = new EnvironmentManager();
	}

	public static synchronized void uninitialize() {
		if (sessionManager != null)
			sessionManager.close();
		sessionManager = null;
		discoveryManager = null;
		tokenManager = null;
		environmentManager = null;
	}

	public static synchronized SessionManager getSessionManager() {
		return sessionManager;
	}

	public static synchronized DiscoveryManager getDiscoveryManager() {
		return discoveryManager;
	}

	public static synchronized TokenManager getTokenManager() {
		return tokenManager;
	}

	public static synchronized EnvironmentManager getEnvironmentManager() {
		return environmentManager;
	}

	static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	static int port() {
		return Integer.getInteger("xbox.port", 5050);
	}

	static void send(DatagramSocket socket, InetAddress to, String text) throws java.io.IOException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		socket.send(new DatagramPacket(data, data.length, to, port()));
	}

	static String receive(DatagramSocket socket, DatagramPacket packet) throws java.io.IOException {
		socket.receive(packet);
		return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
	}

	static String random(int bytes) {
		byte[] data = new byte[bytes];
		new SecureRandom().nextBytes(data);
		StringBuilder text = new StringBuilder();
		for (byte b : data)
			text.append(String.format("%02x", b));
		return text.toString();
	}
}
