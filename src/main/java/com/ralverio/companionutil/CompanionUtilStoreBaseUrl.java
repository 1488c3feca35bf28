package com.ralverio.companionutil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base URLを保持するためのキャッシュクラスです。
 */
public class CompanionUtilStoreBaseUrl {
    /**
     * ConcurrentHashMap takes no null key or value. setCache with a null url, or either method
     * with a null key, throws NullPointerException. An unknown key returns null.
     */
    public final Map<String, String> cache = new ConcurrentHashMap<String, String>();

    public static CompanionUtilStoreBaseUrl instance;

    /**
     * コンストラクタです。
     */
    public CompanionUtilStoreBaseUrl() {
    }

    /**
     * 唯一のインスタンスを取得します。
     *
     * @return インスタンス
     */
    public static CompanionUtilStoreBaseUrl getInstance() {
        if (instance == null) {
            instance = new CompanionUtilStoreBaseUrl();
        }

        return instance;
    }

    /**
     * 保持しているBase URLを解放します。
     */
    public void clear() {
        cache.clear();
    }

    /**
     * Base URLを取得します。
     *
     * @param key キー
     * @return Base URL
     */
    public String getCache(String key) {
        return cache.get(key);
    }

    /**
     * Base URLを保存します。
     *
     * @param key キー
     * @param url Base URL
     */
    public void setCache(String key, String url) {
        cache.put(key, url);
    }
}
