// Stand-in for the Xbox SmartGlass SDK (com.microsoft.xbox.smartglass, not served by a registry); see SGPlatform.
package com.microsoft.xbox.smartglass;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiscoveryManager {
	private final List<DiscoveryManagerListener> listeners = new CopyOnWriteArrayList<>();

	public void addListener(DiscoveryManagerListener listener) {
		listeners.add(listener);
	}

	public void removeListener(DiscoveryManagerListener listener) {
		listeners.remove(listener);
	}

	/** Asks the address of the setting xbox.discovery for consoles and reports each that answers within half a second. */
	public void discover() {
		final String address = System.getProperty("xbox.discovery");
		new Thread(() -> {
			if (address != null) {
				try (DatagramSocket socket = new DatagramSocket()) {
					socket.setSoTimeout(500);
					SGPlatform.send(socket, InetAddress.getByName(address), "DISCOVER");
					DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
					while (true) {
						String[] reply = SGPlatform.receive(socket, packet).split(" ", 3);
						if (reply.length < 3 || !reply[0].equals("PRESENT"))
							continue;
						final PrimaryDevice device = new PrimaryDevice();
						device.id = reply[1];
						device.name = reply[2];
						device.host = packet.getAddress().getHostAddress();
						device.service = "xbox";
						device.status = DeviceStatus.Available;
						SGPlatform.post(() -> {
							for (DiscoveryManagerListener listener : listeners)
								listener.onPresenceUpdated(device);
						});
					}
				} catch (SocketTimeoutException done) {
					// Every console that is there has answered.
				} catch (java.io.IOException e) {
					android.util.Log.e("DiscoveryManager", "discovery failed", e);
				}
			}
			SGPlatform.post(() -> {
				for (DiscoveryManagerListener listener : listeners)
					listener.onDiscoverCompleted();
			});
		}, "xbox-discovery").start();
	}
}
