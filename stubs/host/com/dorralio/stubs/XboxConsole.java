package com.dorralio.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for an Xbox console (a device) on 127.0.0.1, for the SmartGlass stand-in: it answers
 * discovery with its id and name, takes sessions from signed-in users, launches titles, opens
 * channels to the running title, and the running title answers each message on its channel with
 * the same text. One UDP datagram a command (see com.microsoft.xbox.smartglass.SGPlatform).
 */
public class XboxConsole implements AutoCloseable {
	private final DatagramSocket socket;
	private final String id;
	private final String name;
	private final Map<SocketAddress, Set<Integer>> sessions = new HashMap<>();
	private int runningTitle;

	public XboxConsole(int port, String id, String name) throws IOException {
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		this.id = id;
		this.name = name;
		Thread thread = new Thread(this::serve, "xbox-console");
		thread.setDaemon(true);
		thread.start();
	}

	private void serve() {
		DatagramPacket packet = new DatagramPacket(new byte[65507], 65507);
		try {
			while (true) {
				socket.receive(packet);
				String[] command = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split(" ", 3);
				String reply = answer(packet.getSocketAddress(), command);
				if (reply != null) {
					byte[] data = reply.getBytes(StandardCharsets.UTF_8);
					socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
				}
			}
		} catch (IOException closed) {
			// The console is off.
		}
	}

	private synchronized String answer(SocketAddress from, String[] command) {
		if (command[0].equals("DISCOVER"))
			return "PRESENT " + id + " " + name;
		if (command[0].equals("CONNECT")) {
			if (command.length < 2 || command[1].equals("null"))
				return "REFUSED";
			sessions.put(from, new HashSet<Integer>());
			return "CONNECTED";
		}
		Set<Integer> channels = sessions.get(from);
		if (channels == null)
			return null;
		switch (command[0]) {
			case "LAUNCH":
				runningTitle = Integer.parseInt(command[1]);
				return "TITLE " + runningTitle + " " + (command.length > 2 ? command[2] : "");
			case "CHANNEL": {
				int title = Integer.parseInt(command[1]);
				boolean open = title == runningTitle;
				if (open)
					channels.add(title);
				return "CHANNEL " + title + (open ? " OK" : " FAIL");
			}
			case "STOPCHANNEL":
				channels.remove(Integer.parseInt(command[1]));
				return null;
			case "MSG":
				return channels.contains(Integer.parseInt(command[1])) ? "MSG " + command[1] + " " + command[2] : null;
			case "BYE":
				sessions.remove(from);
				return null;
			default:
				return null;
		}
	}

	@Override
	public void close() {
		socket.close();
	}
}
