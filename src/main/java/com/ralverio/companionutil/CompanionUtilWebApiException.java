package com.ralverio.companionutil;

import java.io.IOException;

/**
 * WebAPIで発生した例外を通知するための例外クラスです。
 */
public class CompanionUtilWebApiException extends IOException {
    /**
     * A fixed value keeps serialized instances compatible when the class changes.
     */
    public static final long serialVersionUID = 6467702714038797399L;

    public int mSceError;
    public int mServerStatusCode;
    public int mServerErrorCode;
    public String mServerMessage;
    public String mOption;

    /**
     * コンストラクタです。
     *
     * @param message メッセージ
     * @param statusCode サーバーより応答されたステータスコード
     */
    public CompanionUtilWebApiException(String message, int statusCode) {
        super(message);
        // This 0 is overwritten by setError below. With no server error code, mServerErrorCode is
        // -1 and the SCE code comes from the HTTP status alone.
        mSceError = 0;
        mServerStatusCode = statusCode;
        mServerErrorCode = -1;
        mServerMessage = null;
        mOption = null;
        // setError is final, so no subclass override can run from this constructor before the
        // subclass is initialised.
        setError(statusCode);
    }

    /**
     * コンストラクタです。
     *
     * @param message メッセージ
     * @param statusCode サーバーより応答されたステータスコード
     * @param serverErrorCode サーバーより応答されたエラーコード
     * @param serverMessage サーバーより応答されたエラーメッセージ
     * @param option 自由記述エリア
     */
    public CompanionUtilWebApiException(String message, int statusCode,
                        int serverErrorCode, String serverMessage, String option) {
        super(message);
        mSceError = 0;
        mServerStatusCode = statusCode;
        mServerErrorCode = serverErrorCode;
        mServerMessage = serverMessage;
        mOption = option;
        // Here the SCE code is derived from both the server error code and the status, not through
        // setError.
        mSceError = CompanionUtilSceServerError.SCE_SERVER_ERROR_SERVER_JSON_CODE(serverErrorCode, statusCode);
    }

    /**
     * コンストラクタです。
     *
     * @param message メッセージ
     * @param statusCode サーバーより応答されたステータスコード
     * @param option 自由記述エリア
     */
    public CompanionUtilWebApiException(String message, int statusCode, String option) {
        super(message);
        mSceError = 0;
        mServerStatusCode = statusCode;
        mServerErrorCode = -1;
        mServerMessage = null;
        mOption = option;
        setError(statusCode);
    }

    /**
     * 発生したエラーコードを取得します。
     *
     * @return エラーコード
     */
    public int getError() {
        return mSceError;
    }

    /**
     * 自由記述エリアを返却します。
     *
     * @return 自由記述エリア
     */
    public String getOption() {
        return mOption;
    }

    /**
     * エラーを設定します。
     *
     * @param statuscode ステータスコード
     */
    public final void setError(int statuscode) {
        //HTTPステータスコードからエラーコードを設定
        mSceError = CompanionUtilSceServerError.SCE_SERVER_ERROR_HTTP_STATUS_CODE(statuscode);
    }
}
