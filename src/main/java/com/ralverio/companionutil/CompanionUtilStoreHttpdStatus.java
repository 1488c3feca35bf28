/*
 * Caches the embedded HTTP server's state and the host settings reported with it (port,
 * orientation, language, date and time formats, time zone, summertime, feature flags). All values
 * sit in one static HttpdStatusData shared by every instance. getInstance creates it on first use,
 * and clear swaps in a fresh one. An instance from the public constructor needs getInstance or
 * resetData to have run first.
 */
package com.ralverio.companionutil;

/**
 * 組み込みHttpdサーバの状態を保持するためのキャッシュクラスです。
 */
public class CompanionUtilStoreHttpdStatus {
    /**
     * Static, so every instance reads and writes the same values.
     */
    public static HttpdStatusData data;

    public static CompanionUtilStoreHttpdStatus instance;

    /**
     * コンストラクタです。
     */
    public CompanionUtilStoreHttpdStatus() {
    }

    /**
     * データを初期化します。
     * @param force 強制的に初期化する場合はtrue
     */
    public static void resetData(boolean force) {
        // force replaces the data unconditionally; otherwise new data is created only when none
        // exists yet.
        if (force || data == null) {
            data = new HttpdStatusData();
        }
    }

    /**
     * 唯一のインスタンスを取得します。
     *
     * @return インスタンス
     */
    public static CompanionUtilStoreHttpdStatus getInstance() {
        if (instance == null) {
            instance = new CompanionUtilStoreHttpdStatus();
            // Runs only when the instance is first created, so data already present is kept.
            resetData(false);
        }

        return instance;
    }

    /**
     * SDKが持っているデータを解放(クリア)します。
     */
    public void clear() {
        // The new data has all booleans false and all ints 0, because HttpdStatusData has no
        // initializers.
        resetData(true);
    }

    /**
     * 駆動状態を取得します。
     * @return  駆動状態
     */
    public boolean isActive() {
        // Reads active from the shared data; after a reset it is false.
        return data.active;
    }

    /**
     * 日付形式を保存します。
     * @param dateFormat 日付形式
     */
    public void setDateFormat(int dateFormat) {
        data.dateFormat = dateFormat;
    }

    /**
     * 言語を保存します。
     * @param language 言語
     */
    public void setLanguage(int language) {
        data.language = language;
    }

    /**
     * 端末の向きを保存します。
     * @param orientation 向き
     */
    public void setOrientation(int orientation) {
        data.orientation = orientation;
    }

    /**
     * 組み込みHTTPサーバのポートを保存します。
     * @param port 組み込みHTTPサーバのポート
     */
    public void setPort(int port) {
        data.port = port;
    }

    /**
     * 状態を保存します。
     * @param status 状態
     */
    public void setStatus(int status) {
        data.status = status;
    }

    /**
     * サマータイム状態を保存します。
     * @param summertime サマータイム状態
     */
    public void setSummertime(int summertime) {
        data.summertime = summertime;
    }

    /**
     * Host情報を提供するAPIが実行可能か判別する情報を保存します。
     * @param supportHostInformation Host情報を提供するAPIが実行可能か判別する情報
     */
    public void setSupportHostInformation(boolean supportHostInformation) {
        data.supportHostInformation = supportHostInformation;
    }

    /**
     * 解像度拡張機能に対応しているかの状態を保存します。
     * @param supportZoom 解像度拡張機能の対応・非対応
     */
    public void setSupportZoom(boolean supportZoom) {
        data.supportZoom = supportZoom;
    }

    /**
     * 時刻の表示形式を保存します。
     * @param timeFormat 時刻の表示形式
     */
    public void setTimeFormat(int timeFormat) {
        data.timeFormat = timeFormat;
    }

    /**
     * タイムゾーンを保存します。
     * @param timeZone タイムゾーン
     */
    public void setTimeZone(int timeZone) {
        data.timeZone = timeZone;
    }

    /**
     * 組み込みHttpdサーバの状態を保持するデータです。
     */
    static final class HttpdStatusData {
        /**
         * No initializers, so after resetData every field starts as false or 0.
         */
        public boolean active;
        public int status;
        public int port;
        public int orientation;
        public boolean supportHostInformation;
        public boolean supportZoom;
        public int language;
        public int summertime;
        public int dateFormat;
        public int timeFormat;
        public int timeZone;
    }
}
