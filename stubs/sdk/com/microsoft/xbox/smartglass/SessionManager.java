// Stand-in for the Xbox SmartGlass SDK (com.microsoft.xbox.smartglass, not served by a registry); see SGPlatform.
package com.microsoft.xbox.smartglass;

import android.util.DisplayMetrics;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The session with one console: connection, title launch, and channels to a title. */
public class SessionManager {
	private final List<SessionManagerListener> listeners = new CopyOnWriteArrayList<>();
	private final TokenManager tokenManager;
	private final ClientResolution resolution;
	private PrimaryDevice device;
	private DatagramSocket socket;

	SessionManager(TokenManager tokenManager, DisplayMetrics display) {
		this.tokenManager = tokenManager;
		this.resolution = new ClientResolution(display.widthPixels, display.heightPixels);
	}

	public void addListener(SessionManagerListener listener) {
		listeners.add(listener);
	}

	public void removeListener(SessionManagerListener listener) {
		listeners.remove(listener);
	}

	public ClientResolution getClientResolution() {
		return resolution;
	}

	/** Connects again to the console of the last session. */
	public void connect(ClientResolution resolution, ReconnectPolicy policy) {
		if (device == null) {
			state(ConnectionState.Error, SGResult.NO_CONSOLE);
			return;
		}
		connect(device, resolution, policy);
	}

	public synchronized void connect(PrimaryDevice device, ClientResolution resolution, ReconnectPolicy policy) {
		close();
		this.device = device;
		state(ConnectionState.Connecting, SGResult.OK);
		String userHash = tokenManager.userHash();
		if (tokenManager.getAuthInfo() == null) {
			state(ConnectionState.Error, SGResult.NOT_SIGNED_IN);
			return;
		}
		try {
			final DatagramSocket opened = new DatagramSocket();
			socket = opened;
			new Thread(() -> listen(opened), "xbox-session").start();
			send("CONNECT " + userHash);
		} catch (IOException e) {
			state(ConnectionState.Error, SGResult.NO_CONSOLE);
		}
	}

	public synchronized void disconnect() {
		if (socket == null)
			return;
		state(ConnectionState.Disconnecting, SGResult.OK);
		send("BYE");
		close();
		state(ConnectionState.Disconnected, SGResult.OK);
	}

	public void launch(int titleId, String productId, ActiveTitleLocation location) {
		send("LAUNCH " + titleId + " " + productId);
	}

	public void startChannel(MessageTarget target, int channelId) {
		send("CHANNEL " + target.titleId);
	}

	public void stopChannel(MessageTarget target) {
		send("STOPCHANNEL " + target.titleId);
	}

	public void sendTitleMessage(String text, MessageTarget target) {
		send("MSG " + target.titleId + " " + text);
	}

	synchronized void close() {
		if (socket != null)
			socket.close();
		socket = null;
	}

	private synchronized void send(String text) {
		if (socket == null)
			return;
		try {
			SGPlatform.send(socket, InetAddress.getByName(device.host), text);
		} catch (IOException e) {
			close();
			state(ConnectionState.Error, SGResult.NO_CONSOLE);
		}
	}

	private void listen(DatagramSocket from) {
		DatagramPacket packet = new DatagramPacket(new byte[65507], 65507);
		try {
			while (true) {
				final String[] reply = SGPlatform.receive(from, packet).split(" ", 3);
				SGPlatform.post(() -> dispatch(reply));
			}
		} catch (IOException closed) {
			// The session ended.
		}
	}

	private void dispatch(String[] reply) {
		switch (reply[0]) {
			case "CONNECTED":
				notifyState(ConnectionState.Connected, SGResult.OK);
				break;
			case "REFUSED":
				close();
				notifyState(ConnectionState.Error, SGResult.REFUSED);
				break;
			case "TITLE": {
				ActiveTitleState title = new ActiveTitleState();
				title.titleId = Integer.parseInt(reply[1]);
				title.productId = reply.length > 2 ? reply[2] : "";
				for (SessionManagerListener listener : listeners)
					listener.onTitleChanged(title);
				break;
			}
			case "CHANNEL": {
				MessageTarget target = new MessageTarget(Integer.parseInt(reply[1]));
				SGResult result = new SGResult("OK".equals(reply[2]) ? SGResult.OK : SGResult.REFUSED);
				for (SessionManagerListener listener : listeners)
					listener.onChannelEstablished(target, result);
				break;
			}
			case "MSG": {
				JsonMessage message = new JsonMessage(new MessageTarget(Integer.parseInt(reply[1])), reply[2]);
				for (SessionManagerListener listener : listeners)
					listener.onMessageReceived(message);
				break;
			}
			default:
				break;
		}
	}

	private void state(final ConnectionState state, final int error) {
		SGPlatform.post(() -> notifyState(state, error));
	}

	private void notifyState(ConnectionState state, int error) {
		for (SessionManagerListener listener : listeners)
			listener.onConnectionStateChanged(state, new SGResult(error));
	}
}
