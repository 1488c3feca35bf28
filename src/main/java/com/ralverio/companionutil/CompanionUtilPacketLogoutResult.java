package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * ログアウト結果パケット.
 * 
 *
 */
public class CompanionUtilPacketLogoutResult extends CompanionUtilPacket{
	/*
	 * 構造
	 * パケットサイズ(4バイト)
		パケットID(4バイト)「0x23」
		ログアウト結果(4バイト)
	 * 	 * */
	/**
	 * 送信用.
	 * @param resultCode ログアウト結果
	 */
	public CompanionUtilPacketLogoutResult(int resultCode){
		// Fixed 12 bytes: size, ID 0x23, then the result code at offset 8, which getResult reads
		// back.
		byteBuffer = ByteBuffer.allocate(12);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putInt(12); // size 12byte固定
		byteBuffer.putInt(0x23); // id
		byteBuffer.putInt(resultCode);
	}
	/**
	 * 受信用.
	 * @param byteBuffer 受信したByteBuffer
	 * @throws CompanionUtilPacketCreateException
	 */
	public CompanionUtilPacketLogoutResult(ByteBuffer byteBuffer) throws CompanionUtilPacketCreateException{
		// Byte order is set before the base checks, because those checks read the size and ID
		// fields from this buffer.
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		this.byteBuffer = byteBuffer;
		super.checkPacketBasic();
		super.checkPacketSize(12);
		super.checkPacketId(0x23);
	}
	
	
	
	
	/**
	 * ログアウト結果を返す.
	 * @return 4バイト値
	 */
	public int getResult(){
		return byteBuffer.getInt(8);
	}
	


	
}
