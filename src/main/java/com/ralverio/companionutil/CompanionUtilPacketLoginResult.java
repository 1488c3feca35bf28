package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * ログイン結果パケット.
 * 
 *
 */
public class CompanionUtilPacketLoginResult extends CompanionUtilPacket{
	/*
	 * 構造
	 * パケットサイズ(4バイト)
		パケットID(4バイト)「0x7」
		ログイン結果(4バイト)
		ログイン結果オプション(4)
	 * 	 * */
	/**
	 * 送信用.
	 * @param resultCode ログイン結果
	 * @param option ログイン結果オプション
	 */
	public CompanionUtilPacketLoginResult(int resultCode, int option){
		// Fixed 16 bytes in four little-endian ints: size, ID 0x7, result at offset 8 and option
		// at offset 12, which the getters read back.
		byteBuffer = ByteBuffer.allocate(16);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putInt(16); // size 16byte固定
		byteBuffer.putInt(0x7); // id
		byteBuffer.putInt(resultCode);
		byteBuffer.putInt(option);
	}
	/**
	 * 受信用.
	 * @param byteBuffer 受信したByteBuffer
	 * @throws CompanionUtilPacketCreateException
	 */
	public CompanionUtilPacketLoginResult(ByteBuffer byteBuffer) throws CompanionUtilPacketCreateException{
		// Byte order is set before the base checks so that size and ID are read little-endian, as
		// the sending side writes them.
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		this.byteBuffer = byteBuffer;
		super.checkPacketBasic();
		super.checkPacketSize(16);
		super.checkPacketId(0x7);
	}
	
	
	/**
	 *ログイン結果オプションを返す.
	 * @return 4バイト値
	 */
	public int getOption(){
		return byteBuffer.getInt(12);
	}
	
	
	/**
	 * ログイン結果を返す.
	 * @return 4バイト値
	 */
	public int getResult(){
		return byteBuffer.getInt(8);
	}
	
	/**
	 * ログイン結果オプションをスタンバイかどうかで返す.
	 * @return スタンバイオプション
	 */
	public int getStandbyOption(){
		int standbyMask = 0x00000004;
		// Only bit 2 of the option is kept, so the result is 0 or 1; option 0x6 gives (0x6 & 0x4)
		// >>> 2 = 1.
		int standby = (getOption() & standbyMask) >>> 2;
		return standby;
	}
	
	/**
	 * デバッグ用.
	 * @return 文字列
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb
			.append("result[" + getResult() + "],")
			.append("option[" + getOption() + "],");
		return sb.toString();
	}
	
}
