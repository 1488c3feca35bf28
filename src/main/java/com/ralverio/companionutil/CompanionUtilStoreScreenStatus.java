/*
 * Caches the screen status as an int, plus whether the comment viewer is on air. Both live in one
 * static ScreenStatusData shared by every instance. getInstance creates it on first use, and clear
 * replaces it. An instance from the public constructor needs getInstance or resetData to have run
 * first.
 */
package com.ralverio.companionutil;

/**
 * 画面の状態を保持するためのキャッシュクラスです。
 */
public class CompanionUtilStoreScreenStatus {
    /**
     * Static, so every instance reads and writes the same values.
     */
    public static ScreenStatusData data;

    public static CompanionUtilStoreScreenStatus instance;

    /**
     * コンストラクタです。
     */
    public CompanionUtilStoreScreenStatus() {
    }

    /**
     * データを初期化します。
     * @param force 強制的に初期化する場合はtrue
     */
    public static void resetData(boolean force) {
        // force always replaces the data; otherwise it is created only when none exists.
        if (force || data == null) {
            data = new ScreenStatusData();
        }
    }

    /**
     * 唯一のインスタンスを取得します。
     *
     * @return インスタンス
     */
    public static CompanionUtilStoreScreenStatus getInstance() {
        if (instance == null) {
            instance = new CompanionUtilStoreScreenStatus();
            // Runs only when the instance is first created, so existing data is kept.
            resetData(false);
        }

        return instance;
    }

    /**
     * SDKが持っているデータを解放(クリア)します。
     */
    public void clear() {
        resetData(true);
    }

    /**
     * コメントビューアーの状態を確認します。
     * @return オンエアならtrue
     */
    public boolean isCommentViewerOnAir(){
        return data.commentViewerOnAir;
    }

    /**
     * コメントビューアーの状態を保存します。
     * @param flag オンエアならtrue
     */
    public void setCommentViewerOnAir(boolean flag){
        data.commentViewerOnAir = flag;
    }

    /**
     * スクリーン状態を保存します。
     *
     * @param status スクリーン状態
     */
    public void setStatus(int status) {
        data.status = status;
    }

    /**
     * 画面の状態を保持するデータです。
     */
    static final class ScreenStatusData {
        /**
         * No initializers, so after a reset status is 0 and commentViewerOnAir is false.
         */
        public int status;
        public boolean commentViewerOnAir;
    }
}
