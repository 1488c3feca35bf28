/*
 * Carries a preedit text change in both directions. The sending constructor writes the size, the
 * id 0xE and five int fields, then the new text as UTF-16LE. The receiving constructor checks the
 * header, then decodes that trailing text into a field. The int getters read their fields by
 * absolute offset, so they do not depend on the buffer's position.
 */
package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 文字列変更パケット.
 * 
 *
 */
public class CompanionUtilPacketOSKChangeStrings extends CompanionUtilPacket{
	/*
	 * 構造
	 * パケットサイズ(4バイト)
		パケットID(4バイト)「0xE」
		変更前プリエディット文字列データの開始位置(4バイト)
		変更前プリエディット文字列データの文字数(UCS-2文字数)(4バイト)
		キャレット位置(4バイト)
		変更後プリエディット文字列データの開始位置(4バイト)
		変更後プリエディット文字列データの文字数(変化量)(4バイト)
		変更後プリエディット文字列データ(可変)
	 * 	 * */
	public String changeStr = null;
	/**
	 * 送信用.
	 * @param preEditIndex 変更前プリエディット文字列データの開始位置
	 * @param preEditLength 変更前プリエディット文字列データの文字数(UCS-2文字数)
	 * @param caretIdx キャレット位置
	 * @param editIndex 変更後プリエディット文字列データの開始位置
	 * @param editLengthChange 変更後プリエディット文字列データの文字数(変化量)
	 * @param changeStr 変更後プリエディット文字列データ(可変)
	 */
	public CompanionUtilPacketOSKChangeStrings(int preEditIndex, int preEditLength, int caretIdx,int editIndex,int editLengthChange,String changeStr){
		try {
			// UTF-16LE is a charset every Java platform must support, so the catch below is not
			// reached in practice.
			byte[] changeString = changeStr.getBytes("UTF-16LE");
			// The fixed part is 28 bytes, seven ints; e.g., "ab" encodes to 4 bytes, giving a
			// packet size of 32.
			int allocateSize = 28 + changeString.length;
			byteBuffer = ByteBuffer.allocate(allocateSize);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.putInt(allocateSize); // size
			byteBuffer.putInt(0xE); // id
			byteBuffer.putInt(preEditIndex);
			byteBuffer.putInt(preEditLength);
			byteBuffer.putInt(caretIdx); 
			byteBuffer.putInt(editIndex);
			byteBuffer.putInt(editLengthChange);
			byteBuffer.put(changeString);
		} catch (UnsupportedEncodingException e) {
			// ありえない
		}
		
	}
	/**
	 * 受信用.
	 * @param byteBuffer 受信したByteBuffer
	 * @throws CompanionUtilPacketCreateException
	 */
	public CompanionUtilPacketOSKChangeStrings(ByteBuffer byteBuffer) throws CompanionUtilPacketCreateException{
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		this.byteBuffer = byteBuffer;
		super.checkPacketBasic();
		super.checkPacketMinSize(28);
		super.checkPacketId(0xE);
		// 入力文字列の取り出し
		int strSize = length() - 28;
		byte[] nBytes = new byte[strSize];
		((Buffer) byteBuffer).position(28);
		byteBuffer.get(nBytes,0,nBytes.length);
		((Buffer) byteBuffer).clear();
		try {
			changeStr = new String(nBytes,"UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			// A decoding failure is reported as a packet creation error, so callers handle one
			// exception type for every bad packet.
			throw new CompanionUtilPacketCreateException("UnsupportedEncodingException" + e.getMessage());
		}
	}
	
	
	/**
	 * キャレット位置を返す.
	 * @return 4バイト値
	 */
	public int getCaretIdx(){
		return byteBuffer.getInt(16);
	}
	/**
	 * 変化した文字列を返す.
	 * @return 可変長
	 */
	public String getChangeStr(){
		return changeStr;
	}
	/**
	 * 変更後プリエディット文字列データの開始位置を返す.
	 * @return 4バイト値
	 */
	public int getEditIndex(){
		return byteBuffer.getInt(20);
	}
	/**
	 * 変更後プリエディット文字列データの文字数(変化量）を返す.
	 * @return 4バイト値
	 */
	public int getEditLengthChange(){
		return byteBuffer.getInt(24);
	}
	/**
	 * 変更前プリエディット文字列データの開始位置を返す.
	 * @return 4バイト値
	 */
	public int getPreEditIndex(){
		return byteBuffer.getInt(8);
	}
	/**
	 * 変更前プリエディット文字列データの文字数を返す.
	 * @return 4バイト値
	 */
	public int getPreEditLength(){
		return byteBuffer.getInt(12);
	}
	/**
	 * デバッグ用.
	 * @return 文字列
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb
			.append("preEdIdx[" + getPreEditIndex() + "],")
			.append("preEdLen[" + getPreEditLength() + "],")
			.append("caretIdx[" + getCaretIdx() + "],")
			.append("edIdx[" + getEditIndex() + "],")
			.append("edLenChg[" + getEditLengthChange() + "],")
			.append("changeString[" + getChangeStr() + "]");
		return sb.toString();
	}
}
