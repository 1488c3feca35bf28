/*
 * Builds the outgoing OSK start request, a fixed 8-byte packet of size then id 0xC, both
 * little-endian, with no receive constructor.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * OSK起動リクエストパケット.
 * 
 *
 */
public class CompanionUtilPacketOSKStartRequest extends CompanionUtilPacket{
	/*
	 * 構造
	 * パケットサイズ(4バイト) 
		パケットID(4バイト)「0xC」
	 * 	 * */
	/**
	 * 送信用.
	 */
	public CompanionUtilPacketOSKStartRequest(){
		byteBuffer = ByteBuffer.allocate(8);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putInt(8); // size 8byte固定
		byteBuffer.putInt(0xC); // id
	}
	


	

	
}
