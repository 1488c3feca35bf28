package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * OSK制御パケット.
 * 
 *
 */
public class CompanionUtilPacketOSKControl extends CompanionUtilPacket{
	/*
	 * 構造
	 * パケットサイズ(4バイト)
		パケットID(4バイト)「0x10」
		命令(4バイト)
	 * 	 * */
	/**
	 * 送信用のコンストラクタ.アクセスしないこと。
	 * @param option オプション
	 */
	public CompanionUtilPacketOSKControl(int option){
		// Fixed 12 bytes: size, ID 0x10, then the control option at offset 8, which getOption
		// reads back.
		byteBuffer = ByteBuffer.allocate(12);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putInt(12); // size 12byte固定
		byteBuffer.putInt(0x10); // id
		byteBuffer.putInt(option);
	}
	/**
	 * 受信用.
	 * @param byteBuffer 受信したByteBuffer
	 * @throws CompanionUtilPacketCreateException
	 */
	public CompanionUtilPacketOSKControl(ByteBuffer byteBuffer) throws CompanionUtilPacketCreateException{
		// Byte order is set before the base checks, because those checks read the size and ID
		// fields from this buffer.
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		this.byteBuffer = byteBuffer;
		super.checkPacketBasic();
		super.checkPacketSize(12);
		super.checkPacketId(0x10);
	}
	

	

	/**
	 * OSK制御命令(オプション)を返す.
	 * @return 4バイト
	 */
	public int getOption(){
		return byteBuffer.getInt(8);
	}
	

}
