/*
 * Caches the signed-in account, the pass code and the PIN code in one shared instance created on
 * the first getInstance call. Callers read the account fields through getters and replace the
 * whole account with setAccount. clear restores empty defaults, so the account stays non-null
 * after the constructor, clear or setAccount.
 */
package com.ralverio.companionutil;

import com.ralverio.companionutil.web.CompanionUtilAccount;

/**
 * アカウント情報を保持するためのキャッシュクラスです。
 */
public class CompanionUtilStoreAccount {
    public CompanionUtilAccount account = new CompanionUtilAccount();
    public String passCode = "";
    public String pinCode = "";

    /**
     * Created on the first getInstance call; later calls return the same object.
     */
    public static CompanionUtilStoreAccount instance;

    /**
     * コンストラクタです。
     */
    public CompanionUtilStoreAccount() {
    }

    /**
     * 唯一のインスタンスを取得します。
     *
     * @return インスタンス
     */
    public static CompanionUtilStoreAccount getInstance() {
        if (instance == null) {
            instance = new CompanionUtilStoreAccount();
        }

        return instance;
    }

    /**
     * 保持しているデータを解放します。
     */
    public void clear() {
        // A fresh account replaces the old one instead of clearing its fields, so any reference
        // obtained earlier keeps its old values.
        account = new CompanionUtilAccount();
        passCode = "";
        pinCode = "";
    }

    /**
     * アカウントIDを取得します。
     *
     * @return アカウントID
     */
    public String getAccountId() {
        return account.accountId;
    }

    /**
     * オンラインIDを取得します。
     *
     * @return オンラインID
     */
    public String getOnlineId() {
        return account.onlineId;
    }

    /**
     * パスコードを取得します。
     *
     * @return パスコード
     */
    public String getPassCode() {
        return passCode;
    }

    /**
     * PINコードを取得します。
     *
     * @return PINコード
     */
    public String getPinCode() {
        return pinCode;
    }

    /**
     * サインインIDを取得します。
     *
     * @return サインインID
     */
    public String getmAccountId() {
        // Reads mAccountId, a field separate from accountId.
        return account.mAccountId;
    }

    /**
     * サインインID情報を保存します。
     *
     * @param data サインインID情報
     */
    public void setAccount(CompanionUtilAccount data) {
        // Stores data.clone() rather than the caller's object. A null argument stores a new empty
        // account, so this setter never leaves account null.
        account = data != null ? data.clone() : new CompanionUtilAccount();
    }

    /**
     * パスコードを保存します。
     *
     * @param passCode パスコード
     */
    public void setPassCode(String passCode) {
        this.passCode = passCode;
    }

    /**
     * PINコードを保存します。
     *
     * @param pinCode PINコード
     */
    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }
}
