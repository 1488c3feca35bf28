/*
 * Parses the server's hello reply, a fixed 36-byte packet with id 0x6F636370, and exposes a 4-byte
 * result and a 16-byte seed copied out of it.
 */
package com.ralverio.companionutil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * SHELLOパケット.<br>
 * Sはサーバ、Cはクライアントの意味.
 * 
 *
 */
public class CompanionUtilPacketSHello extends CompanionUtilPacket{
	/*
	 * 構造
	 * パケットサイズ(4バイト)
		パケットID(4バイト)「0x6F636370」
		結果(4バイト)
		シード値(16バイト)
	 * 	 * */
	/**
	 * 受信用.
	 * @param byteBuffer 受信したByteBuffer
	 * @throws CompanionUtilPacketCreateException
	 */
	public CompanionUtilPacketSHello(ByteBuffer byteBuffer) throws CompanionUtilPacketCreateException{
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		this.byteBuffer = byteBuffer;
		super.checkPacketBasic();
		super.checkPacketSize(36);
		super.checkPacketId(0x6F636370);
	}
	

	/**
	 * @return 結果
	 */
	public int getResult(){
		return byteBuffer.getInt(12);
	}
	
	/**
	 * @return シード値
	 */
	public ByteBuffer getSeed(){
		// Copies bytes 20 to 35 into a new 16-byte buffer, then clears both, so the copy reads
		// from index 0 and the packet returns to position 0.
		ByteBuffer bb = ByteBuffer.allocate(16);
		((Buffer) byteBuffer).position(20);
		bb.put(byteBuffer);
		((Buffer) bb).clear();
		((Buffer) byteBuffer).clear();
		return bb;
	}
	
}
