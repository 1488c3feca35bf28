/*
 * Builds the outgoing standby request, an 8-byte little-endian packet carrying only its size, 8,
 * and the id 0x1A.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * スタンバイリクエストパケット.
 * 
 *
 */
public class CompanionUtilPacketStandbyRequest extends CompanionUtilPacket{
	/*
	 * 構造
	 * パケットサイズ(4バイト) 
		パケットID（4）「0x1A」
	 * 	 * */
	/**
	 * 送信用.
	 */
	public CompanionUtilPacketStandbyRequest(){
		byteBuffer = ByteBuffer.allocate(8);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putInt(8); // size 8byte固定
		byteBuffer.putInt(0x1A); // id
	}
	


	

	
}
