/*
 * Builds the outgoing logout request: a fixed 8-byte packet holding only its size and the id 0x22,
 * both little-endian, with nothing to read back.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * ログアウトリクエストパケット.
 * 
 */
public class CompanionUtilPacketLogoutRequest extends CompanionUtilPacket{
	/*
	 * 構造
	 * パケットサイズ(4バイト) 
		パケットID(4バイト)「0x22」
	 * 	 * */
	/**
	 * 送信用.
	 */
	public CompanionUtilPacketLogoutRequest(){
		byteBuffer = ByteBuffer.allocate(8);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putInt(8); // size 8byte固定
		byteBuffer.putInt(0x22); // id
	}
	


	

	
}
