package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * サーバーステータス変更イベント通知パケット.
 * 
 *
 */
public class CompanionUtilPacketServerStatus extends CompanionUtilPacket{
	/*
	 * 構造
	 * パケットサイズ(4バイト)
		パケットID(4バイト)「0x12」
		ステータス(4バイト)
	 * 	 * */
	/**
	 * 受信用.
	 * @param byteBuffer 受信したByteBuffer
	 * @throws CompanionUtilPacketCreateException
	 */
	public CompanionUtilPacketServerStatus(ByteBuffer byteBuffer) throws CompanionUtilPacketCreateException{
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		this.byteBuffer = byteBuffer;
		super.checkPacketBasic();
		super.checkPacketSize(12);
		super.checkPacketId(0x12);
	}
	

	/**
	 * サーバーステータスを返す.
	 * @return ステータス
	 */
	public int getStatus(){
		return byteBuffer.getInt(8);
	}
	/**
	 * コメントビューワを開いているかどうか.
	 * @return true:ビューワを開いている, false:ビューワを開いていない
	 */
	public boolean isCommentViewerOnAir(){
		int mask = 0x00000003;
		// The low two bits are compared as a value, so only 2 counts as open; 1 and 3 both give
		// false.
		return (getStatus() & mask) == 2;
	}
	/**
	 * OSKが開いているかどうか.
	 * @return true:OSKが開いている, false:OSKが開いていない
	 */
	public boolean isOskOpened(){
		int mask = 0x00000004;
		// Bit 2 is independent of the two viewer bits; status 0x6 makes both this and
		// isCommentViewerOnAir true.
		return ((getStatus() & mask) >>> 2) == 1;
	}
	
}
