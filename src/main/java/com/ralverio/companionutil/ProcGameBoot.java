/*
 * Game boot handler with a small state machine on the inherited state: -1 disabled, 0 idle, 1
 * waiting for a boot result. A boot request (200 or 201) is written to the transport and moves the
 * state to 1. A BootResult (11) or BootResult2 (37) received in state 1 goes to the callback and
 * returns the state to 0; one received in any other state is dropped with a warning. A failed
 * write, a socket close while waiting, or a reset also return the state to 0, and the first two
 * report result code 2051.
 */
package com.ralverio.companionutil;

import java.util.ArrayList;

/**
 * ゲームブートの処理<br>
 */
public final class ProcGameBoot extends CompanionProc {

	@Override
	public final void onCommand(int command, Object data) {

		try {
			switch (command) {
			case 0: // コマンド有効化
				// state is an int field that starts at 0, so a new handler is already enabled;
				// this case only lifts the disabled state and leaves a pending wait as it is.
				if (state == -1) {
					state = 0;
					CipherDataInputStream.logInfo("ProcGameBoot STATE_COMMAND_ENABLE");
				}
				break;

			case -1: // コマンド無効化

				// 終了処理(特に何もせずコマンド無効状態へ)
				state = -1;
				CipherDataInputStream.logInfo("ProcGameBoot STATE_COMMAND_DISABLE");
				break;

			case 200: { // ゲームブート要求
				// The packet is built before state is set, so if building fails with
				// CompanionUtilPacketCreateException, the state is unchanged and the outer catch
				// only logs the error.
				ArrayList statementList = (ArrayList) data;

				CompanionUtilPacket packet = new CompanionUtilPacketBootRequest(statementList);
				// Any positive write counts as sent. State 1 then waits for packet 11 or 37, a
				// socket close, or a reset; it is set before the write, so that a result
				// arriving at once finds it.
				state = 1;
				if (transport.write(packet.getByte()) > 0) {
					CipherDataInputStream.logInfo("ProcGameBoot packetBootRequest send");

				} else {
					CipherDataInputStream.logWarn("ProcGameBoot packetBootRequest send fail");
					// 送信失敗の結果を通知
					CompanionUtilPacketBootResult pkt = new CompanionUtilPacketBootResult(2051);
					// The failure is reported with a locally built result carrying code 2051, the
					// same code used on a socket close.
					callback.bootResultCallback(pkt);
					state = 0;
				}
				break;
			}

			case 201: { // ゲームブート要求2
				CompanionUtilPacketBootRequest2 bootRequest2 = (CompanionUtilPacketBootRequest2) data;

				// 結果待ち状態へ
				state = 1;
				// Same flow as 200, but a failed write reports through bootResult2Callback.
				if (transport.write(bootRequest2.getByte()) > 0) {
					CipherDataInputStream.logInfo("ProcGameBoot packetBootRequest2 send");

				} else {
					CipherDataInputStream.logWarn("ProcGameBoot packetBootRequest2 send fail");
					// 送信失敗の結果を通知
					CompanionUtilPacketBootResult2 pkt = new CompanionUtilPacketBootResult2(2051);
					callback.bootResult2Callback(pkt);
					state = 0;
				}

				break;
			}

			// ソケットクローズ時、結果待ちであれば失敗を通知する
			case -2:
				CipherDataInputStream.logInfo("ProcGameBoot COMMAND_SOCKET_CLOSE(" + state + ")");
				// Only a pending wait is failed, and the report always goes through
				// bootResultCallback, whichever request is pending.
				if (state == 1) {
					CompanionUtilPacketBootResult packetBootResult = new CompanionUtilPacketBootResult(2051);
					callback.bootResultCallback(packetBootResult);
					state = 0;
				}
				break;

			case 203: // ゲームブートのリセット
				CipherDataInputStream.logInfo("ProcGameBoot COMMAND_GAME_BOOT_RESET(" + state + ")");
				// 結果待ちを解除する
				if (state == 1) {
					// Drops the wait without any callback, so a result that arrives later is
					// logged and ignored.
					state = 0;
				}
				break;

			case 204: // ブートダイアログのキャンセル
				CompanionUtilPacket packetBootDialogCancel2 = (CompanionUtilPacketBootDialogCancel2) data;

				// Sent in any state; the wait state is not touched.
				if (transport.write(packetBootDialogCancel2.getByte()) > 0) {
					CipherDataInputStream.logInfo("ProcGameBoot packetBootDialogControl send");
				} else {
					CipherDataInputStream.logWarn("ProcGameBoot packetBootDialogControl send fail");
				}
				break;

			default:
				break;
			}
		} catch (CompanionUtilPacketCreateException e) {
			CipherDataInputStream.logWarn(CompanionUtilPacketCreateException.class + ":"
					+ e.getMessage());
		}
	}

	@Override
	public final void onPacket(CompanionUtilPacket pkt) {

		switch (pkt.getID()) {
		case 11: // BootResult
			// Either result ID ends the wait, whichever request started it.
			if (state == 1) {// 結果待ち状態でのBootResult受信の場合
				CompanionUtilPacketBootResult bootResultPacket = (CompanionUtilPacketBootResult) pkt;
				CipherDataInputStream.logInfo("packetBootResult recv[" + bootResultPacket.getResult()
						+ "]");
				callback.bootResultCallback(bootResultPacket);

				state = 0;
			} else {// 結果待ち状態以外でのBootResult受信の場合
				CipherDataInputStream.logWarn("packetBootResult recv, but state illegal[" + state
						+ "]");
			}
			break;

		case 37: // BootResult2
			if (state == 1) {// 結果待ち状態でのBootResult2受信の場合
				CompanionUtilPacketBootResult2 bootResult2Packet = (CompanionUtilPacketBootResult2) pkt;
				CipherDataInputStream.logInfo("packetBootResult2 recv["
						+ bootResult2Packet.getResult() + "]");
				callback.bootResult2Callback(bootResult2Packet);

				state = 0;
			} else {// 結果待ち状態以外でのBootResult2受信の場合
				CipherDataInputStream.logWarn("packetBootResult2 recv, but state illegal[" + state
						+ "]");
			}
			break;
		}
	}
}
