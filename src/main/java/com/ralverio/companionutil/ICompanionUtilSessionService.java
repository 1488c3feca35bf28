package com.ralverio.companionutil;

/**
 * The Interface ICompanionUtilSessionService.
 */
public interface ICompanionUtilSessionService {

    /**
     * 非同期結果受取り用コールバックIFを登録します。
     *
     * @param cbk
     *            コールバックIF
     */
    void registerCallback(ICompanionUtilSessionServiceCallback cbk);

    /**
     * サービスのコマンド実行をリクエストします。<br>
     * 非同期処理の通知を受け取るためにはICompanionUtilSessionServiceCallbackを登録してください。
     *
     * @param index
     *            実行するサービスのインデックス
     * @param obj
     *            実行するサービスの引数
     * @return 実行結果の文字列配列
     */
    String[] serviceCommand(int index, Object obj);

    /**
     * サーバの接続情報を取得します。
     *
     * @return CompanionUtilServerData インスタンス
     */
    CompanionUtilServerData getServerData();

    /**
     * 非同期結果受取り用コールバックIFの登録を解除します。
     *
     * @param cb
     *            コールバックIF
     */
    void unregisterCallback(ICompanionUtilSessionServiceCallback cb);
}
