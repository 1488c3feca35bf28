/*
 * Comment-viewer handler. Commands from the app side send ready-made packets through the
 * transport, and received packets with IDs 43, 44, 46 and 48 are cast to their types and passed to
 * the matching callback method. State only switches between -1 (disabled) and 0 (enabled), and
 * sending does not check it. Unknown commands and IDs are ignored.
 */
package com.ralverio.companionutil;

/**
 * コメントビューアの処理<br>
 */
public class ProcCommentViewer extends CompanionProc {

	public static final String TAG = "n";

	@Override
	public final void onCommand(int command, Object data) {

		switch (command) {
		case 0: // コマンド有効化
			// Enabling acts only from -1; any other state is kept.
			if (state == -1) {
				state = 0;
				CipherDataInputStream.logInfo(TAG + " STATE_COMMAND_ENABLE");
			}
			break;

		case -1: // コマンド無効化

			// 終了処理(特に何もせずコマンド無効状態へ)
			state = -1;
			CipherDataInputStream.logInfo(TAG + " STATE_COMMAND_DISABLE");
			break;

		case 100: // コメントビューア開始要求
			// data must be of the matching packet type, or the cast throws ClassCastException; the
			// same holds for commands 101 and 102 and for each packet ID below.
			CompanionUtilPacketCommentViewerStartRequest packetCommentViewerStartRequest = (CompanionUtilPacketCommentViewerStartRequest) data;

			// The write result is not checked here, so a failed send is still logged as sent.
			transport.write(packetCommentViewerStartRequest.getByte());

			CipherDataInputStream.logInfo(TAG + " packetCommentViewerStartRequest send");
			break;

		case 101: // コメントビューアイベント
			// Command 101 sends the same event packet class that arrives as ID 48, so events
			// travel both ways.
			CompanionUtilPacketCommentViewerEvent packetCommentViewerEvent = (CompanionUtilPacketCommentViewerEvent) data;

			transport.write(packetCommentViewerEvent.getByte());

			CipherDataInputStream.logInfo(TAG + " packetCommentViewerEvent send");
			break;

		case 102: // コメント送信
			CompanionUtilPacketCommentViewerSendComment packetCommentViewerSendComment = (CompanionUtilPacketCommentViewerSendComment) data;

			transport.write(packetCommentViewerSendComment.getByte());

			CipherDataInputStream.logInfo(TAG + " packetCommentViewerSendComment send");
			break;

		}
	}

	@Override
	public final void onPacket(CompanionUtilPacket pkt) {

		switch (pkt.getID()) {
		case 43: // コメントビューア開始結果
			CompanionUtilPacketCommentViewerStartResult packetCommentViewerStartResult = (CompanionUtilPacketCommentViewerStartResult) pkt;
			CipherDataInputStream.logInfo("packetCommentViewerStartResult:"
					+ packetCommentViewerStartResult);
			// callback and transport must be set before any command or packet arrives.
			callback.commentViewerStartResultCallback(packetCommentViewerStartResult);

			break;

		case 44: // 新規コメント
			CompanionUtilPacketCommentViewerNewComment packetCommentViewerNewComment = (CompanionUtilPacketCommentViewerNewComment) pkt;
			CipherDataInputStream.logInfo("packetCommentViewerNewComment:"
					+ packetCommentViewerNewComment);
			callback.commentViewerNewCommentCallback(packetCommentViewerNewComment);

			break;

		case 46: // 新規コメント(Half)
			CompanionUtilPacketCommentViewerNewCommentHalf packetCommentViewerNewCommentHalf = (CompanionUtilPacketCommentViewerNewCommentHalf) pkt;
			CipherDataInputStream.logInfo("packetCommentViewerNewCommentHalf:"
					+ packetCommentViewerNewCommentHalf);
			callback.commentViewerNewCommentHalfCallback(packetCommentViewerNewCommentHalf);

			break;

		case 48: // コメントビューアイベント
			CompanionUtilPacketCommentViewerEvent packetPacketCommentViewerEvent = (CompanionUtilPacketCommentViewerEvent) pkt;
			CipherDataInputStream.logInfo("packetCommentViewerEvent:" + packetPacketCommentViewerEvent);
			callback.commentViewerEventCallback(packetPacketCommentViewerEvent);
			break;
		}
	}
}
