package com.ralverio.companionutil;

/**
 * CompanionUtilSessionServiceからのコールバックIFです。
 */
public interface ICompanionUtilSessionServiceCallback {
	/**
	 * 非同期コマンドの結果を受け取ります。
	 * @param index 非同期コマンドのインデックス
	 * @param arg 非同期コマンドの実行結果
	 */
	public void onResultReady(int index, Object arg);
}
