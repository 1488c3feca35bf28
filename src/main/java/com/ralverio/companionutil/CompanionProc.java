package com.ralverio.companionutil;

import java.util.ArrayList;

/**
 * コマンドとデータを処理するための抽象クラス。<br>
 */
public abstract class CompanionProc {

    /**
     * 管理している状態を表す値。<br>
     */
    public int state;

    /**
     * プロセッサのトランスポート。<br>
     */
	public SocketManager transport;

    /**
     * チェインされているプロセッサ。<br>
     */
	public ArrayList<CompanionProc> children;

	/**
     * コールバック<br>
     */
    public ICompanionUtilSessionCallback callback;

	/**
     * パケット受信時の処理。<br>
     * @param pkt データとして受け取ったパケット。
     */
    public abstract void onPacket(CompanionUtilPacket pkt);

    /**
     * コマンド入力時の処理。<br>
     */
    public abstract void onCommand(int command, Object data);

}
