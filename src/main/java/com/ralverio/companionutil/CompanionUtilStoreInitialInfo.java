/*
 * Caches the initialization data used for authorization (client ID, secret, scope, redirect URI,
 * server) together with optional custom parameters. For scope, authorization scope and service
 * entity, a string set in customParams takes priority over the value from initialInfo. For the
 * redirect URI, the custom string is appended as a query. One shared instance is created by
 * getInstance. The constructor calls clear, so both fields are non-null from the start.
 */
package com.ralverio.companionutil;

import android.os.Bundle;

/**
 * Companion用初期化情報を保持するためのキャッシュクラスです。
 */
public class CompanionUtilStoreInitialInfo {
    public CompanionUtilInitialInfo initialInfo = null;
    public CompanionUtilAuthorizationCustomParams customParams = null;

    public static CompanionUtilStoreInitialInfo instance;

    /**
     * コンストラクタです。
     */
    public CompanionUtilStoreInitialInfo() {
        // Calls clear so that initialInfo and customParams exist before any getter runs.
        clear();
    }

    /**
     * 唯一のインスタンスを取得します。
     *
     * @return インスタンス
     */
    public static CompanionUtilStoreInitialInfo getInstance() {
        if (instance == null) {
            instance = new CompanionUtilStoreInitialInfo();
        }

        return instance;
    }

    /**
     * 保持しているデータを解放します。
     */
    public void clear() {
        initialInfo = new CompanionUtilInitialInfo();
        customParams = new CompanionUtilAuthorizationCustomParams();
        // customParams.initialize() runs each time clear builds a new params object.
        customParams.initialize();
    }

    /**
     * 認証用クライアントIDを取得します。
     * @return 認証用クライアントID
     */
    public String getAuthorizationClientId() {
        return initialInfo.getAppServerClientId();
    }

    /**
     * 認証用スコープを取得します。
     * @return 認証用スコープ
     */
    public String getAuthorizationScope() {
        final String paramString = customParams.getStringParam(CompanionUtilAuthorizationCustomParams.PARAM_KEY.SCOPE);
        // A custom SCOPE replaces the value from initialInfo.getAuthorizationScope(). The
        // initialInfo value is used only when no custom SCOPE is set (the lookup returns null).
        return paramString != null? paramString : initialInfo.getAuthorizationScope();
    }

    /**
     * クライアントIDを取得します。
     *
     * @return クライアントID
     */
    public String getClientId() {
        return initialInfo.getClientId();
    }

    /**
     * クライアントシークレットを取得します。
     *
     * @return クライアントシークレット
     */
    public String getClientSecret() {
        return initialInfo.getClientSecret();
    }

    /**
     * カスタムパラメータに登録された追加クエリを取得します。
     * @return 追加クエリ
     */
    public Bundle getExtraQueries() {
        final Bundle queriesBundle = customParams.getBundleParam(CompanionUtilAuthorizationCustomParams.PARAM_KEY.EXTRA_QUERIES);
        // Never returns null: without custom extra queries, the caller gets an empty Bundle.
        return queriesBundle != null? queriesBundle : new Bundle();
    }

    /**
     * リダイレクトURIを取得します。
     *
     * @param platform プラットフォーム
     * @return リダイレクトURI
     */
    public String getRedirectUri(String platform) {
        final String paramString = customParams.getStringParam(CompanionUtilAuthorizationCustomParams.PARAM_KEY.ADDITIONAL_REDIRECT_URI_PARAMS);
        // With custom redirect parameters, they are joined after a question mark. For example, a
        // base URI plus a=1 gives URI?a=1.
        return paramString == null?
                initialInfo.getRedirectUri(platform) : (initialInfo.getRedirectUri(platform) + "?" + paramString);
    }

    /**
     * スコープを取得します。
     *
     * @return スコープ
     */
    public String getScope() {
        final String paramString = customParams.getStringParam(CompanionUtilAuthorizationCustomParams.PARAM_KEY.SCOPE);
        // The same custom SCOPE key as getAuthorizationScope, but the fallback is
        // initialInfo.getScope built with initialInfo.getAddScope().
        return paramString == null? initialInfo.getScope(initialInfo.getAddScope()) : paramString;
    }

    /**
     * クライアントサーバーを取得します。
     *
     * @return クライアントサーバー
     */
    public int getServer() {
        return initialInfo.getServer();
    }

    /**
     * サーバー名を取得します。
     *
     * @return サーバー名
     */
    public String getServerName() {
        // Passes the current server value to initialInfo to look up its name.
        return initialInfo.getServerName(getServer());
    }

    /**
     * OAuth用サービスエンティティを取得します。
     *
     * @return サービスエンティティ
     */
    public String getServiceEntity() {
        final String paramString = customParams.getStringParam(CompanionUtilAuthorizationCustomParams.PARAM_KEY.SERVICE_ENTITY);
        // A custom SERVICE_ENTITY string replaces the one from initialInfo.
        return paramString == null? initialInfo.getServiceEntity() : paramString;
    }

    /**
     * 既にデータを保持しているかを返します。
     * @return 取得済みのデータがある場合はtrue
     */
    public boolean hasInitialData(){
        // Returns false when either value is null or when both are empty. If only one is empty,
        // the result is true: an empty ID with secret "s" counts as initial data.
        if((initialInfo.getClientId() == null) || (initialInfo.getClientSecret() == null) ||
                (initialInfo.getClientId().isEmpty() && initialInfo.getClientSecret().isEmpty())){
            return false;
        }
        return true;
    }

    /**
     * カスタムパラメータを保存します。
     * @param params カスタムパラメータ
     */
    public void setCustomParams(CompanionUtilAuthorizationCustomParams params) {
        // Hands params to the existing customParams object through set, rather than replacing the
        // object.
        customParams.set(params);
    }

    /**
     * Companion用初期化情報を保存します。
     *
     * @param data Companion用初期化情報
     */
    public void setInitialInfo(CompanionUtilInitialInfo data) {
        // Stores a clone. A null argument stores a new empty CompanionUtilInitialInfo, so later
        // getters still have an object to call.
        initialInfo = data != null ? data.clone() : new CompanionUtilInitialInfo();
    }
}
