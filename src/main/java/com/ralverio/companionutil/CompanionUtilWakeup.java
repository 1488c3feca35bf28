/*
 * Wakes a server by sending a text WAKEUP message over UDP to a given host and port from a
 * background thread. The constructor builds the message bytes once, with the user credential and
 * an app-type chosen from the stored application info. startWakeup opens the socket and starts the
 * thread. stopWakeup sets the shared volatile stop flag, waits for the thread to end, then closes
 * the socket. The thread sends at most 15 packets, 2 seconds apart, and then keeps sleeping until
 * it is stopped.
 */
package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * サーバーをスリープから復帰するためのクラスです。
 */
public class CompanionUtilWakeup {
	/**
	 * Volatile because the sending thread polls it while startWakeup and stopWakeup write it from
	 * other threads.
	 */
	public volatile boolean stopped = false;
	public WakeupThread thread = null;
	public DatagramSocket socket = null;
	public String host;
	public int port;
	/**
	 * Static, so constructing another instance replaces this value; each instance keeps its own
	 * copy in payload, which its thread sends.
	 */
	public static byte[] packetBytes;
	private final byte[] payload;

	/**
	 * コンストラクタ
	 * @param host サーバのIPアドレス
	 * @param port サーバのポート番号
	 * @param userCredential user-credential値
	 */
	public CompanionUtilWakeup(String host, int port, String userCredential) {
		this.host = host;
		this.port = port;
		String responseString = "";
		// The low four bits of the stored info choose the message: 0 gives app-type c, and any
		// other value gives app-type g.
		if((CompanionUtilStoreApplicationInfo.getInstance().getInfo() & 0xf) == 0) {
			responseString = "WAKEUP * HTTP/1.1\nclient-type:a\nauth-type:C\n" +
					"model:a\napp-type:c\nuser-credential:" + userCredential +
					"\ndevice-discovery-protocol-version:00020020\n";
		} else {
			responseString = "WAKEUP * HTTP/1.1\nclient-type:a\nauth-type:C\n" +
					"model:a\napp-type:g\nuser-credential:" + userCredential +
					"\ndevice-discovery-protocol-version:00020020\n";
		}
		try {
			packetBytes = responseString.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			CipherDataInputStream.logError("responseString is UnsupportedEncoding");
			// If encoding fails, an empty payload is used, so each send carries zero bytes.
			packetBytes = new byte[0];
		}
		payload = packetBytes;

	}
	/**
	 * WakeUp処理の開始を行います。
	 *
	 * WakeUpパケットを2秒間隔で最大15回送信します。
	 */
	public synchronized void startWakeup() {
		CipherDataInputStream.logDebug("startWakeup");
		try {
			// If socket creation fails, the error is only logged and the thread still starts. Its
			// first send then throws, which ends the thread through its catch.
			socket = new DatagramSocket();
			socket.setSoTimeout(1000);
		} catch (SocketException e) {
			CipherDataInputStream.logError("CompanionUtilWakeup.startWakeup() " + e.getClass());
		}
		// Reset before the thread starts, so a restart after stopWakeup sends again.
		stopped = false;
		thread = new WakeupThread();
		thread.start();
	}

	/**
	 * WakeUp処理を中止します。
	 */
	public synchronized void stopWakeup() {
		CipherDataInputStream.logDebug("stopWakeup called");
		if (stopped) {
			// A second stop returns early and does not join a thread that has already finished.
			CipherDataInputStream.logDebug("stopWakeup called twice (but no problem)");
			return;
		}
		stopped = true;
		try {
			// Waits for run to notice the flag, which can take up to one 2-second sleep. If the
			// wait is interrupted, execution simply continues to the close.
			thread.join();
		} catch (InterruptedException e) {
		}
		if (socket != null) {
			socket.close();
		}
		// Cleared so that a later stop or start does not reuse the closed socket.
		socket = null;
	}

	final class WakeupThread extends Thread {
		WakeupThread () {
		}
		@Override
		public final void run() {
			// Limits sending to 15 packets. Once count reaches 0, the loop only sleeps, every 2
			// seconds, until stopped becomes true.
			int count = 15;
			try {
				while (!stopped) {
					if (count > 0) {
						--count;

						// The host is resolved again on every send, up to 15 times.
						InetAddress ip = InetAddress.getByName(host);
						DatagramPacket dp = new DatagramPacket(payload, payload.length, ip, port);
						CipherDataInputStream.logDebug("Send Wakeup");
						socket.send(dp);
					}
					Thread.sleep(2000);
				}
			} catch (Exception e) {
				// Any failure, such as an unresolvable host, a send error or an interrupt, ends
				// the loop and is logged only at debug level.
				CipherDataInputStream.logDebug("WakeupSendThread.run() " + e.getClass());
			}
			// The thread closes the socket itself when it ends, including after an exception.
			// stopWakeup may then close it again, which has no effect on an already closed
			// DatagramSocket.
			if (socket != null) {
				socket.close();
			}
		}
	}
}
