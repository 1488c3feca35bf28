/*
 * Builds a fixed 168-byte little-endian packet in the inherited byteBuffer: a size field holding
 * the total length, the type 38, a 128-byte name field and a 32-byte version field. Each string is
 * UTF-8 encoded and, when too long, shortened with truncateToBytes so that at least one trailing
 * zero byte stays in its field. Shorter strings are placed at the start of their field and the
 * rest of the field stays zero.
 */
package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.UnsupportedCharsetException;

/**
 * コンパニオンアプリ情報パケット<br>
 * コンパニオンアプリ名とバージョンを送信する。<br>
*/
public class PacketCompanionInfo
extends CompanionUtilPacket {
	public static final String TAG = "j";
	
	/**
	 * Type、Size分の長さを指定　固定長8。<br>
	 **/
	private static final int HEADER_LENGTH = 8;

	/**
	 * パケットタイプ。<br>
	 */
	private static final int PACKET_TYPE = 38;

    /**
     * Nameの長さを指定。<br>
     * <br>
     * 超過時は127byteにtruncateする。<br>
     * 
     */
    private static final int COMPANION_NAME_MAX_BYTE_LENGTH = 127;
    /**
     * バッファに取る時の長さ。<br>
     */
    private static final int COMPANION_NAME_BUFF_MEMORY_BYTE_LENGTH = COMPANION_NAME_MAX_BYTE_LENGTH + 1;
    
    /**
     * バッファの長さを決定する。<br>
     */
    private static final int COMPANION_NAME_LENGTH
        = COMPANION_NAME_BUFF_MEMORY_BYTE_LENGTH;
   
    /**
     * バージョンの長さを指定。<br>
     */
    private static final int VERSION_MAX_BYTE_LENGTH = 31;
    /**
     * バッファに取る時にはNULまですべて格納する。<br>
     */
    private static final int VERSION_BUFF_MEMORY_BYTE_LENGTH = VERSION_MAX_BYTE_LENGTH + 1;
    
    /**
     * バッファの長さを決定する。<br>
     */
    private static final int VERSION_LENGTH
        = VERSION_BUFF_MEMORY_BYTE_LENGTH;

    /**
     * コンストラクタ。<br>
     * @param companionName コンパニオンアプリ名
     * @param appVersion アプリのバージョン
     * 
     * @throws CompanionUtilPacketCreateException パケット作成に失敗
     */
    public PacketCompanionInfo
		(
			String companionName,
			String appVersion
			)
            throws CompanionUtilPacketCreateException {

		// 8 + 128 + 32 = 168; the size field that follows carries this whole length, header
		// included.
		int sendPacketLength = PacketCompanionInfo.HEADER_LENGTH
				+ PacketCompanionInfo.COMPANION_NAME_BUFF_MEMORY_BYTE_LENGTH
				+ PacketCompanionInfo.VERSION_BUFF_MEMORY_BYTE_LENGTH;

		// 送信パケット用の領域確保
		byteBuffer = ByteBuffer.allocate(sendPacketLength);

		// Must be set before the putInt calls so that size and type go out little-endian; a newly
		// allocated ByteBuffer is big-endian.
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		// Size
		int itemSize = sendPacketLength;
		byteBuffer.putInt(itemSize);

		// PacketType
		int type = PACKET_TYPE;
		byteBuffer.putInt(type);

    	// Name
        byte[] companionNameInByteBuffer = new byte[COMPANION_NAME_LENGTH];// 128byte
        try {
            // The length is measured in UTF-8 bytes, not chars, because the field width is in
            // bytes.
            byte[] tmpCompanionNameBytes = companionName.getBytes( "UTF-8" );// UTF-8文字列
            // Names of 128 UTF-8 bytes or more are truncated, to at most 127 bytes, so at least
            // one zero byte stays in the 128-byte field.
            if( tmpCompanionNameBytes.length >= COMPANION_NAME_LENGTH ) {// 受け取った文字配列のサイズが上限を超えている
                // truncateToBytes works on chars and then re-encodes, so a multi-byte character is
                // never cut in half; a name of 50 three-byte characters (150 bytes) becomes 42
                // characters (126 bytes).
                try {
                    /**
                     * 127バイト以下に収まるように切り取られ矯正された文字配列。
                     */
                	tmpCompanionNameBytes =
                        CipherDataOutputStream.truncateToBytes(
                        		companionName, 
                                COMPANION_NAME_MAX_BYTE_LENGTH,
                                "UTF-8").getBytes( "UTF-8" );

                } catch( UnsupportedCharsetException _e ) {
                    CipherDataInputStream.logError(TAG + "(packageName) " + _e.getClass());// 要求されたCharsetがサポートされていません。

                } catch( CharacterCodingException _e ) {
                    CipherDataInputStream.logError(TAG + "(packageName) " + _e.getClass());// UTF-8へのencodeに失敗しました。
                }
            }

            // ゼロクリアされた128バイトのバッファにコピーする
            System.arraycopy(tmpCompanionNameBytes, 0, companionNameInByteBuffer, 0, tmpCompanionNameBytes.length);

        } catch( UnsupportedEncodingException e ) {
        	throw new CompanionUtilPacketCreateException( "companionName is UnsupportedEncoding" );
        }
        // Puts all 128 bytes, so the version field always starts at offset 136.
        byteBuffer.put(companionNameInByteBuffer);
		
		// Version
        byte[] versionInByteBuffer = new byte[VERSION_LENGTH];// 32byte(NULまでを含むため31+1)
        try {
            byte[] tmpVersionBytes = appVersion.getBytes( "UTF-8" );// UTF-8文字列
            // The version follows the same rule with a 32-byte field: 32 or more UTF-8 bytes are
            // cut to at most 31, which leaves a zero terminator, and a 31-byte version is copied
            // as it is.
            if( tmpVersionBytes.length >= VERSION_BUFF_MEMORY_BYTE_LENGTH ) {// 受け取った文字配列のサイズが上限を超えている
                try {
                    /**
                     * 31バイト以下に収まるように切り取られ矯正された文字配列。
                     * NULを含めて32バイトに収まるようにする。
                     */
                	tmpVersionBytes =
                        CipherDataOutputStream.truncateToBytes(
                        		appVersion, 
                                VERSION_MAX_BYTE_LENGTH,
                                "UTF-8").getBytes( "UTF-8" );

                } catch( UnsupportedCharsetException _e ) {
                    CipherDataInputStream.logError(TAG + "(appVersion) " + _e.getClass());// 要求されたCharsetがサポートされていません。

                } catch( CharacterCodingException _e ) {
                    CipherDataInputStream.logError(TAG + "(appVersion) " + _e.getClass());// UTF-8へのencodeに失敗しました。
                }
            }

            // ゼロクリアされた32バイトのバッファにコピーする
            System.arraycopy(tmpVersionBytes, 0, versionInByteBuffer, 0, tmpVersionBytes.length);

        } catch( UnsupportedEncodingException e ) {
        	CipherDataInputStream.logError(TAG + "(appVersion) " + e.getClass());
        	// This path logs before throwing; in either case no packet is produced.
        	throw new CompanionUtilPacketCreateException( "appVersion is UnsupportedEncoding" );
        }
        // After this put the buffer position is at 168, the end of the packet.
        byteBuffer.put(versionInByteBuffer);
    }
}
