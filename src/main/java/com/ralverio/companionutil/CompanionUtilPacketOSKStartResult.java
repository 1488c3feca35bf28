/*
 * Parses the OSK start result: after checking the id 0xD and a minimum size of 20, it decodes the
 * trailing initial text as UTF-16LE and keeps it in a field. The fixed words are read on demand by
 * absolute offset. The bit-mask getters split the type word at offset 12 into flags and small
 * fields.
 */
package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * OSK起動結果パケット.
 * 
 *
 */
public class CompanionUtilPacketOSKStartResult extends CompanionUtilPacket{
	/**
	 * 構造
	 * パケットサイズ(4バイト)
		パケットID(4バイト)「0xD」
		OSK結果(4バイト)
		OSK起動タイプ(4バイト)
		OSK最大入力文字数(4バイト)
		OSK初期値(可変)
	 * 	 * */
	public String initialStr = null;
	/**
	 * 受信用.
	 * @param byteBuffer 受信したByteBuffer
	 * @throws CompanionUtilPacketCreateException
	 */
	public CompanionUtilPacketOSKStartResult(ByteBuffer byteBuffer) throws CompanionUtilPacketCreateException{
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		this.byteBuffer = byteBuffer;
		super.checkPacketBasic();
		super.checkPacketMinSize(20);
		super.checkPacketId(0xD);
		// 初期値文字列の取り出し
		int strSize = length() - 20;
		byte[] nBytes = new byte[strSize];
		((Buffer) byteBuffer).position(20);
		byteBuffer.get(nBytes,0,nBytes.length);
		((Buffer) byteBuffer).clear();
		try {
			initialStr = new String(nBytes,"UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			throw new CompanionUtilPacketCreateException("UnsupportedEncodingException" + e.getMessage());
		}
	}
	
	

	/**
	 * 自動大文字化の有効/無効を返す.
	 * @return true:自動大文字化有効, false:無効
	 */
	public boolean IsAutoCapitalize(){
		int mask = 0x400;
		return (getType() & mask) !=0; 
	}
	
	
	/**
	 * 有効なアクションを返す.
	 * @return 4バイト
	 */
	public int getActionType(){
		int mask = 0x000000F0;
		
		// Bits 4 to 7 of the type are moved down to bits 0 to 3; e.g., type 0x35 gives 3.
		int ret = (getType() & mask) >>> 4;
		return ret;
	}
	
	/**
	 * 可変長初期値を返す.
	 * @return 可変長文字列
	 */
	public String getInitialStr(){
		return initialStr;
	}
	/**
	 * 入力タイプを返す.
	 * @return 4バイト OSK入力タイプ
	 */
	public int getInputType(){
		int mask = 0x00000300;
		
		// Bits 8 and 9 become bits 2 and 3 and join bits 0 and 1, since & binds tighter than |;
		// e.g., type 0x301 gives 0xC | 1 = 13.
		int ret = (getType() & mask) >>> 6;
		return getType() & 0x00000003 | ret;
	}
	
	/**
	 * OSK最大入力文字数を返す.
	 * @return 4バイト
	 */
	public int getMax(){
		return byteBuffer.getInt(16);
	}
	
	/**
	 * OSK起動結果を返す.
	 * @return 4バイト
	 */
	public int getResult(){
		return byteBuffer.getInt(8);
	}

	
	/**
	 * typeを返す.
	 * @return 4バイト
	 */
	public int getType(){
		return byteBuffer.getInt(12);
	}
	/**
	 * 複数行入力
	 * @return true:複数行入力, false:単一行入力
	 */
	public boolean isMultipleLines(){
		int mask = 0x00000004;
		return (getType() & mask) != 0;
	}

	
	/**
	 * パスワード入力
	 * @return true:パスワード入力, false:通常入力
	 */
	public boolean isPasswordMode(){
		int mask = 0x00000008;
		return (getType() & mask) != 0;
	}
	
	/**
	 * デバッグ用.
	 * @return 文字列
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb
			.append("result[" + getResult() + "],")
			.append("type[" + getType() + "],")
			.append("max[" + getMax() + "],")
			.append("initialStr[" + getInitialStr() + "]");
		return sb.toString();
	}
}
