package com.ralverio.companionutil;

import com.ralverio.companionutil.web.CompanionUtilOAuthToken;

/**
 * AccessTokenを保持するためのキャッシュクラスです。
 */
public class CompanionUtilStoreToken {
    public CompanionUtilOAuthToken token = new CompanionUtilOAuthToken();

    public static CompanionUtilStoreToken instance;

    /**
     * コンストラクタです。
     */
    public CompanionUtilStoreToken() {
    }

    /**
     * 唯一のインスタンスを取得します。
     *
     * @return インスタンス
     */
    public static CompanionUtilStoreToken getInstance() {
        if (instance == null) {
            instance = new CompanionUtilStoreToken();
        }

        return instance;
    }

    /**
     * 保持しているデータを解放します。
     */
    public void clear() {
        token = new CompanionUtilOAuthToken();
    }

    /**
     * Access tokenを取得します。<br>
     * 該当するAccess tokenがない場合はnullを返却します。
     *
     * @return Access token
     */
    public String getAccessToken() {
        // Returns the held field directly, while getToken hands out a clone.
        return token.accessToken;
    }

    /**
     * OAuth tokenの複製を取得します。
     *
     * @return OAuth token
     */
    public CompanionUtilOAuthToken getToken() {
        return token.clone();
    }

    /**
     * Access tokenを保持しているかを返します。
     * @return Tokenを保持している場合はtrue
     */
    public boolean hasAccessToken(){
        // Only null counts as missing, so an empty string is reported as a held token.
        return token.accessToken != null;
    }

    /**
     * OAuth tokenを保存します。
     *
     * @param data OAuth token
     */
    public void setToken(CompanionUtilOAuthToken data) {
        // A null argument stores a new empty token, and clear() does the same, so token is never
        // null.
        token = data != null ? data.clone() : new CompanionUtilOAuthToken();
    }
}
