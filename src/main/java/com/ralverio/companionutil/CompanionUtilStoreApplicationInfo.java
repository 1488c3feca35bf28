/*
 * Caches application and device details (name, versions, model, package and an int info value) for
 * the rest of the library. The values live in one static ApplicationInfoData, which every instance
 * reads and writes. getInstance creates that data on its first call, and clear replaces it with
 * defaults. An object built with the public constructor works only after getInstance or resetData
 * has created data.
 */
package com.ralverio.companionutil;

/**
 * アプリケーションの状態を保持するためのキャッシュクラスです。
 */
public class CompanionUtilStoreApplicationInfo {
    /**
     * Static, so it is shared by all instances; clear on any instance resets it for every caller.
     */
    public static ApplicationInfoData data;

    public static CompanionUtilStoreApplicationInfo instance;

    /**
     * コンストラクタです。
     */
    public CompanionUtilStoreApplicationInfo() {
    }

    /**
     * データを初期化します。
     * @param force 強制的に初期化する場合はtrue
     */
    public static void resetData(boolean force) {
        // Without force, existing data is kept. With force, it is replaced by new defaults: empty
        // strings and info 0.
        if (force || data == null) {
            data = new ApplicationInfoData();
        }
    }

    /**
     * 唯一のインスタンスを取得します。
     *
     * @return インスタンス
     */
    public static CompanionUtilStoreApplicationInfo getInstance() {
        if (instance == null) {
            instance = new CompanionUtilStoreApplicationInfo();
            // Runs only when the instance is first created. Existing data survives, because force
            // is false here.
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
     * アプリケーションバージョンを取得します。
     * @return アプリケーションバージョン
     */
    public String getAppVersion() {
        return data.appVersion;
    }

    /**
     * Appの情報を取得します。
     * @return Appの情報
     */
    public int getInfo() {
        // CompanionUtilWakeup checks the low four bits of this value to decide which app-type line
        // its wake-up message carries.
        return data.info;
    }

    /**
     * 端末のモデル名を取得します。
     * @return  端末のモデル名
     */
    public String getModelName() {
        return data.modelName;
    }

    /**
     * アプリケーション名を取得します。
     * @return アプリケーション名
     */
    public String getName() {
        return data.name;
    }

    /**
     * OSのバージョンを取得します。
     * @return OSのバージョン
     */
    public String getOsVersion() {
        return data.osVersion;
    }

    /**
     * パッケージ名を取得します。
     * @return パッケージ名
     */
    public String getPackageName() {
        return data.packageName;
    }

    /**
     * アプリケーションバージョンを保存します。
     * @param appVersion アプリケーションバージョン
     */
    public void setAppVersion(String appVersion) {
        // Writes into the shared data object, so the change is seen by every instance.
        data.appVersion = appVersion;
    }

    /**
     * Appの情報を保存します。
     * @param info Appの情報
     */
    public void setInfo(int info) {
        data.info = info;
    }

    /**
     * 端末のモデル名を保存します。
     * @param modelName 端末のモデル名
     */
    public void setModelName(String modelName) {
        data.modelName = modelName;
    }

    /**
     * アプリケーション名を保存します。
     * @param name アプリケーション名
     */
    public void setName(String name) {
        data.name = name;
    }

    /**
     * OSのバージョンを保存します。
     * @param osVersion OSのバージョン
     */
    public void setOsVersion(String osVersion) {
        data.osVersion = osVersion;
    }

    /**
     * パッケージ名を保存します。
     * @param packageName パッケージ名
     */
    public void setPackageName(String packageName) {
        data.packageName = packageName;
    }

    /**
     * アプリケーションの状態を保持するデータです。
     */
    static final class ApplicationInfoData {
        public int info = 0;
        public String name = "";
        public String osVersion = "";
        public String modelName = "";
        public String packageName = "";
        public String appVersion = "";
    }
}
