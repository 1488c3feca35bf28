package com.ralverio.companionutil;

/**
 * コマンドのパッキング。<br>
 */
public final class CompanionMessage{
	/**
	 * 送信コマンド。<br>
	 */
	public int what;
	
	/**
	 * 送信される付加情報。<br>
	 */
	public Object payload;
	
	/**
	 * コンストラクタ。<br>
	 * @param what メッセージ
	 * @param param 付加情報Object
	 */
	public CompanionMessage(int what, Object param){
		// payload is stored by reference, not copied. Receivers cast it according to what.
		this.what=what;
		this.payload=param;
	}
	
	/**
	 * Objectを取得。<br>
	 * @return payload
	 */
	public final Object getObject(){
		return payload;
	}
	
	/**
	 * メッセージを取得。<br>
	 * @return what
	 */
	public final int getWhat(){
		return what;
	}

}
