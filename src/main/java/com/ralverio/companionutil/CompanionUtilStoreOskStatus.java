/*
 * Tracks whether the on-screen keyboard is open on the client side, the server side or both, as
 * two independent flags. The flags sit in one static OskStatusData shared by every instance.
 * getInstance creates it on first use, and clear resets both flags to false. An instance from the
 * public constructor needs getInstance or resetData to have run first.
 */
package com.ralverio.companionutil;

/**
 * OSKをClient側、Server側のどちらがオープンしているかの状態を保持するためのキャッシュクラスです。
 */
public class CompanionUtilStoreOskStatus {
    /**
     * Static, so every instance shares the same two flags.
     */
    public static OskStatusData data;

    public static CompanionUtilStoreOskStatus instance;

    /**
     * コンストラクタです。
     */
    public CompanionUtilStoreOskStatus() {
    }

    /**
     * データを初期化します。
     * @param force 強制的に初期化する場合はtrue
     */
    public static void resetData(boolean force) {
        // force always replaces the data; otherwise it is created only when missing.
        if (force || data == null) {
            data = new OskStatusData();
        }
    }

    /**
     * 唯一のインスタンスを取得します。
     *
     * @return インスタンス
     */
    public static CompanionUtilStoreOskStatus getInstance() {
        if (instance == null) {
            instance = new CompanionUtilStoreOskStatus();
            // Runs only on the first getInstance call; existing flags are kept.
            resetData(false);
        }

        return instance;
    }

    /**
     * SDKが持っているデータを解放(クリア)します。
     */
    public void clear() {
        // Both flags return to false, their defaults in OskStatusData.
        resetData(true);
    }

    /**
     * クライアントによるOSK表示状態を確認します。
     * @return クライアントによるOSKの表示状態。trueならば表示中。
     */
    public boolean isClientOskOpened(){
        return data.clientOskOpened;
    }

    /**
     * サーバによるOSK表示状態を確認します。
     * @return サーバによるOSKの表示状態。trueならば表示中。
     */
    public boolean isServerOskOpened(){
        return data.serverOskOpened;
    }

    /**
     * クライアント側のOSK状態を保存します。オープンしたらtrue,クローズしたらfalseを指定して下さい。
     * @param flag クライアント側によるOSK状態
     */
    public void setClientStatus(boolean flag){
        // Updates only the client flag, so both flags can be true at once.
        data.clientOskOpened = flag;
    }

    /**
     * サーバによるOSK表示状態を保存します。
     * @param flag サーバによるOSKの表示状態。trueならば表示中。
     */
    public void setServerOpened(boolean flag){
        data.serverOskOpened = flag;
    }

    /**
     * OSKをClient側、Server側のどちらがオープンしているかの状態を保持するデータです。
     */
    static final class OskStatusData {
        public boolean serverOskOpened = false;
        public boolean clientOskOpened = false;
    }
}
