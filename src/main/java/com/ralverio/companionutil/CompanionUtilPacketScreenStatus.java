/*
 * Wraps a received 12-byte screen status notification with id 0x18: it checks the packet on
 * construction, then reads the status word at offset 8 on demand.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * スクリーンステータス変更イベント通知パケット.
 * 
 *
 */
public class CompanionUtilPacketScreenStatus extends CompanionUtilPacket{
	/*
	 * 構造
	 * パケットサイズ(4バイト)
		パケットID(4バイト)「0x18」
		ステータス(4バイト)
	 * 	 * */
	/**
	 * 受信用.
	 * @param byteBuffer 受信したByteBuffer
	 * @throws CompanionUtilPacketCreateException
	 */
	public CompanionUtilPacketScreenStatus(ByteBuffer byteBuffer) throws CompanionUtilPacketCreateException{
		// The order is set and the buffer stored before the inherited checks run, so they see it
		// as little-endian.
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		this.byteBuffer = byteBuffer;
		super.checkPacketBasic();
		super.checkPacketSize(12);
		super.checkPacketId(0x18);
	}
	
	
	/**
	 * スクリーンステータスを返す.
	 * @return ステータス
	 */
	public int getStatus(){
		return byteBuffer.getInt(8);
	}
	

	/**
	 * デバッグ用.
	 * @return 文字列
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("status[" + getStatus() + "]");
		return sb.toString();
	}

	
}
