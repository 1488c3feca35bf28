/*
 * Runs a client session over one SocketManager connection using four threads that share two queues
 * and the state flag. Public request methods put numbered CompanionMessage commands on
 * commandQueue. CommandThread first starts the other threads, then takes each command and hands it
 * to every registered handler. DispatcherThread reads raw frames, turns known packet ids into
 * packet objects and puts them on the bounded packetQueue, which SendThread drains into every
 * handler's onPacket. PollingThread queues a status command every ten seconds; every thread loop
 * runs while state reads false.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class CompanionUtilSession {

	public DispatcherThread dispatcherThread = null;
	public SendThread sendThread = null;
	public PollingThread pollingThread = null;
	public CommandThread commandThread = null;

	/**
	 * Shared stop flag, where false means running. The constructor sets it false,
	 * startSessionInternal hands it to the socket manager, and every thread loop checks it before
	 * each pass.
	 */
	public final SyncBoolean state = new SyncBoolean();

	public ICompanionUtilSessionCallback callback;

	public final CompanionProc loginHandler = new LoginProcessor();
	public final CompanionProc oskHandler = new OskProcessor();
	public final CompanionProc bootHandler = new ProcGameBoot();
	public final CompanionProc commentViewerHandler = new ProcCommentViewer();
	public final StandbyProcessor standbyHandler = new StandbyProcessor();
	public final RemoteControlProcessor remoteControlHandler = new RemoteControlProcessor();
	public final SecondScreenProcessor screenHandler = new SecondScreenProcessor();
	public final StatusProcessor serverStatusHandler = new StatusProcessor();
	/**
	 * Holds the eight handlers in the order the constructor adds them, which is the order every
	 * command and packet is delivered in; the same list is given to each handler as children and
	 * to the socket as waiters.
	 */
	public ArrayList<CompanionProc> handlers;

	public CompanionUtilDebugSetting debugSetting = null;

	public SocketManager socketConnection = null;
	/**
	 * Bounded to 100 packets: when it is full, put blocks the dispatcher, so no more socket reads
	 * happen until SendThread takes a packet.
	 */
	public LinkedBlockingQueue<CompanionUtilPacket> packetQueue = new LinkedBlockingQueue<CompanionUtilPacket>(100);
	/**
	 * Unbounded, so the request methods do not block on put; startSession clears it, dropping
	 * anything queued before the session starts.
	 */
	public LinkedBlockingQueue<CompanionMessage> commandQueue = new LinkedBlockingQueue<CompanionMessage>();

	/**
	 * Started by startSession; it starts the other threads first, then serves commands until state
	 * turns true or it is interrupted.
	 */
	final class CommandThread extends Thread {
		private CompanionUtilSession session = CompanionUtilSession.this;
		@Override
		public final void run() {
			CipherDataInputStream.logInfo("CommandThread start");
			try {
				startSessionInternal();
				while (session.state.isFalse()) {
					CompanionMessage command = commandQueue.take();
					final int what = command.getWhat();
					final Object object = command.getObject();
					CipherDataInputStream.logDebug("CommandThread take command[" + what + "]");
					// Every handler sees the command before the session-level cases below run, so
					// for 301 the handlers act before the socket is closed.
					for (final CompanionProc p : handlers) {
						p.onCommand(what, object);
					}
					switch (what) {
					case 301:
						// Command 301 comes from stopSession: if the socket is still up, its
						// output side is closed and the thread waits 200 ms before closing the
						// whole socket.
						if (session.socketConnection.isAlive()) {
							session.socketConnection.closeOutput();
							Thread.sleep(200);
						}
						session.socketConnection.closeSocket(this);
						break;
					case 600:
						// standbyRequest boxes its long into a Long, so this check passes on that
						// path; a positive limit adds a 500 ms pause after the handlers have run,
						// while 0 or a negative limit adds none.
						if(object!= null && object instanceof java.lang.Long ){
							long limit = (Long)object;
							if (limit > 0) {
								Thread.sleep(500);
							}
						}
						break;
					default:
						break;
					}
				}
			} catch (InterruptedException e) {
				CipherDataInputStream.logInfo("CommandThread InterruptedException = "
						+ e.getMessage());
			} catch (Exception e) {
				CipherDataInputStream.logWarn("CommandThread " + e.getClass()
						+ " = " + e.getMessage());
			}
			// Reached on normal exit and after any caught exception, so the socket is closed
			// however the loop ends.
			session.socketConnection.closeSocket(this);
		}
	}

	/**
	 * Reads from the socket, turns each read into at most one packet object, and queues it for
	 * SendThread.
	 */
	final class DispatcherThread extends Thread {

		private CompanionUtilSession session = CompanionUtilSession.this;

		@Override
		public final void run() {
			CipherDataInputStream.logInfo("start DispatcherThread");
			// One read fills at most 5120 bytes, and each read is handled as one whole packet,
			// with no joining of data across reads.
			byte[] payload = new byte[5120];
			int bytes = 0;
			CompanionUtilPacket compPacket;
			boolean connectSuccess = session.socketConnection.connect();

			if (connectSuccess) {
				while (session.state.isFalse()) {
					compPacket = null;
					try {
						bytes = session.socketConnection.read(payload);

						// A negative count ends the loop, and the socket is then closed below.
						if (bytes < 0) {
							break;
						}
						CipherDataInputStream.logInfo("Recv: packet any");

						// The id is 4 bytes at offset 4, so a read of fewer than 8 bytes can't
						// hold it; such a read ends the loop rather than being skipped.
						if (bytes < 8) {
							break;
						}
						// The bytes are copied into a fresh buffer so the packet keeps its own
						// data while payload is reused by the next read; getInt(4) uses an
						// absolute index, so the position left by put doesn't matter.
						ByteBuffer buf = ByteBuffer.allocate(bytes);
						buf.put(ByteBuffer.wrap(payload, 0, bytes));
						buf.order(ByteOrder.LITTLE_ENDIAN);

						// packet id is the little-endian int at offset 4
						switch (buf.getInt(4)) {
						case 1868784496:
							CipherDataInputStream.logInfo("Recv: packet shello");
							compPacket = new CompanionUtilPacketSHello(buf);
							break;
						// Ids 3 and 9 are only logged: compPacket stays null, so nothing is
						// queued, the same as for an unknown id in default.
						case 3:
							CipherDataInputStream.logWarn("Recv: packet BufferSizeResult");
							break;
						case 7:
							CipherDataInputStream.logInfo("Recv: packet LoginResult");
							compPacket = new CompanionUtilPacketLoginResult(buf);
							break;
						case 9:
							CipherDataInputStream.logWarn("Recv: packet ScreenShotResult");
							break;
						case 11:
							CipherDataInputStream.logInfo("Recv: packet BootResult");
							compPacket = new CompanionUtilPacketBootResult(buf);
							break;
						case 13:
							CipherDataInputStream.logInfo("Recv: packet PacketOSKStartResult");
							compPacket = new CompanionUtilPacketOSKStartResult(buf);
							break;
						case 14:
							CipherDataInputStream.logInfo("Recv: packet PacketOSKChangeStrings");
							compPacket = new CompanionUtilPacketOSKChangeStrings(buf);
							break;
						case 16:
							CipherDataInputStream.logInfo("Recv: packet OSKControl");
							compPacket = new CompanionUtilPacketOSKControl(buf);
							break;
						case 18:
							CipherDataInputStream.logInfo("Recv: packet ServerStatus");
							compPacket = new CompanionUtilPacketServerStatus(buf);
							break;
						case 22:
							CipherDataInputStream.logInfo("Recv: packet HttpdStatus");
							compPacket = new CompanionUtilPacketHttpdStatus(buf);
							break;
						case 24:
							CipherDataInputStream.logInfo("Recv: packet ScreenStatus");
							compPacket = new CompanionUtilPacketScreenStatus(buf);
							break;
						case 27:
							CipherDataInputStream.logInfo("Recv: packet StandbyResult");
							compPacket = new CompanionUtilPacketStandbyResult(buf);
							break;
						case 35:
							CipherDataInputStream.logInfo("Recv: packet LogoutResult");
							compPacket = new CompanionUtilPacketLogoutResult(buf);
							break;
						case 37:
							CipherDataInputStream.logInfo("Recv: packet BootResult2");
							compPacket = new CompanionUtilPacketBootResult2(buf);
							break;
						case 44:
							CipherDataInputStream.logInfo("Recv: packet commentViewerNewComment");
							compPacket = new CompanionUtilPacketCommentViewerNewComment(
									buf);
							break;
						case 43:
							CipherDataInputStream.logInfo("Recv: packet CommentViewerStartResult");
							compPacket = new CompanionUtilPacketCommentViewerStartResult(
									buf);
							break;
						case 46:
							CipherDataInputStream.logInfo("Recv: packet CommentViewerNewComment2");
							compPacket = new CompanionUtilPacketCommentViewerNewCommentHalf(
									buf);
							break;
						case 48:
							CipherDataInputStream.logInfo("Recv: packet CommentViewerEvent");
							compPacket = new CompanionUtilPacketCommentViewerEvent(
									buf);
							break;

						default:
							compPacket = null;
							break;
						}
						
						// put may block while packetQueue already holds 100 packets.
						if (compPacket != null) {
							packetQueue.put(compPacket);
						}
					} catch (InterruptedException e) {
						// An interrupt or a packet that fails to build is logged, and the loop
						// goes on to the next read while state is still false.
						CipherDataInputStream.logInfo("DispatcherThread InterruptedException = "
								+ e + "[" + e.getMessage() + "]");
					} catch (CompanionUtilPacketCreateException e) {
						CipherDataInputStream.logWarn("DispatcherThread PacketCreateException");
					}
				}
			} else {
				// When the connection can't be made, the failure is reported to the callback as a
				// login result built from 2050 and 0, so callback must be set by then.
				callback.loginResultCallback(new CompanionUtilPacketLoginResult(
						2050,
						0));
			}
			session.socketConnection.closeSocket(this);
		}
	}

	/**
	 * Despite its name, this thread connects, sends command 300 to loginHandler alone, then feeds
	 * every received packet to all handlers.
	 */
	final class SendThread extends Thread {

		private CompanionUtilSession session = CompanionUtilSession.this;

		@Override
		public final void run() {
			CipherDataInputStream.logInfo("SendThread start");
			try {
				// Both this thread and DispatcherThread call connect; if it fails here, the thread
				// returns without reaching the closeSocket call at the end.
				boolean connectSuccess = session.socketConnection.connect();
				if (!connectSuccess) {
					return;
				}

				loginHandler.onCommand(300, null);

				while (session.state.isFalse()) {
					// Blocks until the dispatcher queues a packet; a change of state alone does
					// not wake this wait, only a packet or an interrupt does.
					final CompanionUtilPacket p = packetQueue.take();
					CipherDataInputStream.logDebug("packet take id[" + p.getID() + "]");
					for (final CompanionProc proc : handlers) {
						proc.onPacket(p);
					}
				}
			} catch (InterruptedException e) {
				CipherDataInputStream.logInfo("SendThread InterruptedException = "
						+ e.getMessage());
			} catch (Exception e) {
				CipherDataInputStream.logWarn("SendThread " + e.getClass()
						+ " = " + e.getMessage());
			}
			session.socketConnection.closeSocket(this);
		}
	}

	/**
	 * Queues a client-status command (10) at once and then every 10 seconds; an interrupt during
	 * the sleep ends the thread.
	 */
	final class PollingThread extends Thread {

		private CompanionUtilSession session = CompanionUtilSession.this;

		@Override
		public final void run() {
			while (session.state.isFalse()) {
				try {
					sendClientStatus();
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					CipherDataInputStream.logInfo("PolingThread Exception = " + e
							+ "[" + e.getMessage() + "]");
					break;
				}
			}
		}
	}

	/**
	 * Builds the handler list and socket manager but starts no threads; startSession does that.
	 */
	public CompanionUtilSession(String ip, int port) {
		state.trySetFalse();
		handlers = new ArrayList<CompanionProc>();
		handlers.add(loginHandler);
		handlers.add(oskHandler);
		handlers.add(bootHandler);
		handlers.add(commentViewerHandler);
		handlers.add(standbyHandler);
		handlers.add(remoteControlHandler);
		handlers.add(screenHandler);
		handlers.add(serverStatusHandler);

		socketConnection = new SocketManager(ip, port);
		for (final CompanionProc p : handlers) {
			// Each handler gets onCommand(-1, null) before this loop sets its children and
			// transport fields.
			p.onCommand(-1, null);
			p.children = handlers;
			p.transport = socketConnection;
		}
		socketConnection.waiters = handlers;
	}

	/**
	 * Like every request method below, this only queues a numbered command, here 101, for
	 * CommandThread to hand to all handlers; it returns at once, and any exception is logged
	 * instead of thrown.
	 */
	public void commentViewerEvent(Object object) {
		try {
			CipherDataInputStream.logInfo("commentViewerEvent start");
			commandQueue.put(new CompanionMessage(
					101, object));
		} catch (Exception e) {
			CipherDataInputStream.logError(e.getClass() + " : " + e.getMessage());
		}
	}

	public void commentViewerSendComment(Object object) {
		try {
			CipherDataInputStream.logInfo("commentViewerSendComment start");
			commandQueue.put(new CompanionMessage(
					102,
					object));
		} catch (Exception e) {
			CipherDataInputStream.logError(e.getClass() + " : " + e.getMessage());
		}
	}

	public void commentViewerStartRequest(Object object) {
		try {
			CipherDataInputStream.logInfo("commentViewerStartRequest start");
			commandQueue.put(new CompanionMessage(
					100,
					object));
		} catch (Exception e) {
			CipherDataInputStream.logError(e.getClass() + " : " + e.getMessage());
		}
	}

	@SuppressWarnings("unchecked")
	public void gameBoot(ArrayList<String> command) {
		try {
			CipherDataInputStream.logInfo("gameBoot start");
			commandQueue.put(new CompanionMessage(
					200, command));
		} catch (Exception e) {
			CipherDataInputStream.logError(e.getClass() + " : " + e.getMessage());
		}
	}

	public void gameBoot2(Object object) {
		try {
			CipherDataInputStream.logInfo("gameBoot2 start");
			commandQueue.put(new CompanionMessage(
					201, object));
		} catch (Exception e) {
			CipherDataInputStream.logError(e.getClass() + " : " + e.getMessage());
		}
	}

	public void bootDialogCancel2(Object object) {
		try {
			CipherDataInputStream.logInfo("bootDialogCancel2 start");
			commandQueue.put(new CompanionMessage(
					204, object));
		} catch (Exception e) {
			CipherDataInputStream.logError(e.getClass() + " : " + e.getMessage());
		}
	}

	public void gameBootReset() {
		try {
			CipherDataInputStream.logInfo("gameBootReset start");
			commandQueue.put(new CompanionMessage(
					203, null));
		} catch (Exception e) {
			CipherDataInputStream.logError(e.getClass() + " : " + e.getMessage());
		}
	}

	public boolean isSocketAlive() {
		return socketConnection.isAlive();
	}

	public void logout() {
		try {
			CipherDataInputStream.logInfo("logout start");
			commandQueue.put(new CompanionMessage(
					304, null));
		} catch (Exception e) {
			CipherDataInputStream.logError(e.getClass() + " : " + e.getMessage());
		}
	}

	public void oskChgStr(Object object) {
		try {
			CipherDataInputStream.logInfo("oskChgStr start");
			commandQueue.put(new CompanionMessage(
					401, object));
		} catch (Exception e) {
			CipherDataInputStream.logError(e.getClass() + " : " + e.getMessage());
		}
	}

	public void oskControl(Object object) {
		try {
			CipherDataInputStream.logInfo("oskControl start");
			commandQueue.put(new CompanionMessage(
					402, object));
		} catch (Exception e) {
			CipherDataInputStream.logError(e.getClass() + " : " + e.getMessage());
		}
	}

	public void oskStart() {
		try {
			CipherDataInputStream.logInfo("oskStart start");
			commandQueue.put(new CompanionMessage(
					400, null));
		} catch (Exception e) {
			CipherDataInputStream.logError(e.getClass() + " : " + e.getMessage());
		}
	}

	public void remoteControlRequest(Object object) {
		try {
			CipherDataInputStream.logInfo("remoteControlRequest start");
			commandQueue.put(new CompanionMessage(
					500, object));
		} catch (Exception e) {
			CipherDataInputStream.logError(e.getClass() + " : " + e.getMessage());
		}
	}

	public void retryLogin() {
		try {
			CipherDataInputStream.logInfo("retryLogin start");
			commandQueue.put(new CompanionMessage(
					303, null));
		} catch (Exception e) {
			CipherDataInputStream.logError(e.getClass() + " : " + e.getMessage());
		}
	}

	public void sendClientStatus() {
		try {
			CipherDataInputStream.logInfo("sendClientStatus start");
			commandQueue.put(new CompanionMessage(
					10, null));
		} catch (Exception e) {
			CipherDataInputStream.logError(e.getClass() + " : " + e.getMessage());
		}
	}

	/**
	 * Also reaches the socket manager and every handler; startSessionInternal loads debug settings
	 * only if this was called before the session starts.
	 */
	public void setCallback(ICompanionUtilSessionCallback callback) {
		this.callback = callback;
		for (final CompanionProc p : handlers) {
			p.callback = callback;
		}
		this.socketConnection.setCallback(callback);
	}

	/**
	 * limit is boxed to a Long, which case 600 in CommandThread checks to decide on its 500 ms
	 * pause.
	 */
	public void standbyRequest(long limit) {
		try {
			CipherDataInputStream.logInfo("standbyRequest start");
			commandQueue.put(new CompanionMessage(
					600, limit));
		} catch (Exception e) {
			CipherDataInputStream.logError(e.getClass() + " : " + e.getMessage());
		}
	}

	public void standbyResetRequest() {
		try {
			CipherDataInputStream.logInfo("standbyResetRequest start");
			commandQueue.put(new CompanionMessage(
					601, null));
		} catch (Exception e) {
			CipherDataInputStream.logError(e.getClass() + " : " + e.getMessage());
		}
	}

	/**
	 * Closes any earlier socket and drops queued commands first, then starts CommandThread, which
	 * starts the other threads itself. commandThread is assigned before start, so
	 * startSessionInternal can add it to the thread list.
	 */
	public void startSession() {
		try {
			CipherDataInputStream.logInfo("startSession start");
			socketConnection.closeSocket((Thread) null);
			commandQueue.clear();
			commandThread = new CommandThread();
			commandThread.start();
		} catch (Exception e) {
			CipherDataInputStream.logError(e.getClass() + " : " + e.getMessage());
		}
	}

	/**
	 * Runs on CommandThread before its loop. The socket manager gets the debug settings, state and
	 * all four threads before the dispatcher and send threads start, and both of those connect at
	 * once.
	 */
	private void startSessionInternal() {

		CipherDataInputStream.logInfo("startSessionInternal start");
		if (callback != null) {
			this.debugSetting = callback.loadDebugSettings();
			if (this.debugSetting != null) {
				this.debugSetting.isDebug();
			}
		}

		socketConnection.setDebugSetting(this.debugSetting);
		socketConnection.setState(this.state);

		dispatcherThread = new DispatcherThread();
		sendThread = new SendThread();
		pollingThread = new PollingThread();

		final ArrayList<Thread> threads = new ArrayList<Thread>();
		threads.add(dispatcherThread);
		threads.add(sendThread);
		threads.add(pollingThread);
		threads.add(commandThread);
		socketConnection.setThreads(threads);
		
		dispatcherThread.start();
		sendThread.start();
		pollingThread.start();
	}

	/**
	 * Only queues command 301; the socket is closed later on CommandThread, after every handler
	 * has seen the command.
	 */
	public void stopSession() {
		try {
			CipherDataInputStream.logInfo("stopSession start");
			commandQueue.put(new CompanionMessage(301, null));
		} catch (Exception e) {
			CipherDataInputStream.logError(e.getClass() + " : " + e.getMessage());
		}
	}
}
