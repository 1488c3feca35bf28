package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * スタンバイ結果パケット.
 * 
 *
 */
public class CompanionUtilPacketStandbyResult extends CompanionUtilPacket{
	/*
	 * 構造
	 * パケットサイズ(4バイト)
		パケットID(4バイト)「0x1B」
		命令(4バイト)
	 * 	 * */
	/**
	 * 送信用のコンストラクタ.アクセスしないこと。
	 * @param command スタンバイ命令
	 */
	public CompanionUtilPacketStandbyResult(int command){
		// Fixed 12 bytes: size, ID 0x1B, then the command at offset 8, which getResult reads back.
		byteBuffer = ByteBuffer.allocate(12);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putInt(12); // size 12byte固定
		byteBuffer.putInt(0x1B); // id
		byteBuffer.putInt(command);
	}
	/**
	 * 受信用.
	 * @param byteBuffer 受信したByteBuffer
	 * @throws CompanionUtilPacketCreateException
	 */
	public CompanionUtilPacketStandbyResult(ByteBuffer byteBuffer) throws CompanionUtilPacketCreateException{
		// Byte order is set before the base checks, because those checks read the size and ID
		// fields little-endian.
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		this.byteBuffer = byteBuffer;
		super.checkPacketBasic();
		super.checkPacketSize(12);
		super.checkPacketId(0x1B);
	}
	

	

	/**
	 * スタンバイ命令を返す.
	 * @return 4バイト
	 */
	public int getResult(){
		return byteBuffer.getInt(8);
	}
	

}
