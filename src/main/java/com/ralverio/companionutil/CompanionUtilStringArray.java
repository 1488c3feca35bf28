package com.ralverio.companionutil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 文字列をListに詰めて格納し、利用しやすくするクラスです。
 */
public class CompanionUtilStringArray {
	public ArrayList<String> values;

	/**
	 * コンストラクタ
	 */
	public CompanionUtilStringArray() {
		this.values = new ArrayList<String>();
	}

	/**
	 * コンストラクタ(配列つき)
	 * @param obj string配列
	 */
	public CompanionUtilStringArray(String[] obj) {
		// Copied into a new ArrayList because Arrays.asList is fixed-size and add would throw. A
		// null array throws NullPointerException.
		this.values = new ArrayList<String>(Arrays.asList(obj));
	}

	/**
	 * 配列挿入用インターフェイス
	 * @param attr 文字列
	 * @return 自クラス
	 */
	public CompanionUtilStringArray add(String attr) {
		values.add(attr);
		return this;
	}

	/**
	 * 配列挿入用インターフェイス
	 * @param attr 数値
	 * @return 自クラス
	 */
	public CompanionUtilStringArray add(int attr) {
		values.add(Integer.toString(attr));
		return this;
	}

	/**
	 * 配列からListを取り出す
	 * @return ArrayList
	 */
	public ArrayList<String> get() {
		// Returns the live list, so changes made by the caller alter this object.
		return values;
	}

	/**
	 * 配列から文字列から数値に変換して値を取り出す
	 * @param index 配列の番号
	 * @return 数値
	 */
	public int getInt(int index) {
		// Throws NumberFormatException for non-numeric text. add(int) stores decimal text such as
		// "-5", which parses back.
		return Integer.parseInt(values.get(index));
	}

	/**
	 * 空かどうかを調べる
	 * @return 空の時はtrueを返す
	 */
	public boolean isEmpty(){
		if(values.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * 文字列配列にして取り出す
	 * @return 文字列配列
	 */
	public String[] toArray(){
		return values.toArray(new String[values.size()]);
	}

}
