/*
 * Builds a 280-byte little-endian packet of type 32 in the inherited byteBuffer: a size field, the
 * type, a 256-byte key and a 16-byte seed copied from the given buffers.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 *　KeySeedパケット用
 * 
 */
public final class PacketKeySeed
    extends CompanionUtilPacket {

    /**
     * Type、Size分の長さを指定　固定長8。<br>
     **/
    private static final int HEADER_LENGTH = 8;

    /**
     * Keyの長さを指定。<br>
     * <br>
     **/
    private static final int KEY_LENGTH = 256;

    /**
     * Seedの長さを指定。<br>
     */
    private static final int SEED_LENGTH = 16;

    /**
     * コンストラクタ。<br>
     * KeyとSeedを送信するためのコンストラクタ。<br>
     * 
     * @param key 鍵データ
     * @param seed Seedデータ
     * 
     * @throws CompanionUtilPacketCreateException パケット作成に失敗
     */
    public PacketKeySeed
		(
				ByteBuffer key,
				ByteBuffer seed
				)
            throws CompanionUtilPacketCreateException {

		// 8 + 256 + 16 = 280, which is stored in the size field.
		int sendPacketLength =  PacketKeySeed.HEADER_LENGTH 
				+ PacketKeySeed.KEY_LENGTH 
				+ PacketKeySeed.SEED_LENGTH;

        // 送信パケット用の領域確保
        byteBuffer = ByteBuffer.allocate(sendPacketLength);

        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // Size
        int itemSize = sendPacketLength;
        byteBuffer.putInt(itemSize);

        // PacketType
        int type = 32;
        byteBuffer.putInt(type);

        // Key
        if( key.limit() != KEY_LENGTH )
        {
            // The key buffer's limit must be exactly 256; any other size stops construction.
            throw new CompanionUtilPacketCreateException( "key is wrong size" ) ;
        }

        byte[] keyData = new byte[KEY_LENGTH];
        // Reads from the key buffer's current position and advances it, so the caller's buffer is
        // consumed.
        key.get(keyData);
        byteBuffer.put(keyData);

        // Seed
        if( seed.limit() > SEED_LENGTH )
        {
            // A seed limit above 16 is rejected; the copy below still reads 16 bytes from the
            // seed's current position.
            throw new CompanionUtilPacketCreateException( "seed is wrong size" ) ;
        }

        byte[] seedData = new byte[SEED_LENGTH];
        seed.get(seedData);
        byteBuffer.put(seedData);
    }
}
