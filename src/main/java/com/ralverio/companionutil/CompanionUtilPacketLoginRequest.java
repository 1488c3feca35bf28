package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Fixed 384-byte packet with ID 30. Fields are written with relative puts, so the order of the
 * blocks below fixes the wire offsets.
 */
public class CompanionUtilPacketLoginRequest extends CompanionUtilPacket {
    public static final String TAG = "CompanionUtilPacketLoginRequest";

    public CompanionUtilPacketLoginRequest(int packetUserId, String packetAccountId, String packetCompanionName, String packetOsVersion, String packetModelName, String packetPassCode, String packetPinCode) throws CompanionUtilPacketCreateException {
        // 384 = 8 header + 4 pass code + 4 user ID + 64 account ID + 256 companion name + 16 OS
        // version + 16 model name + 16 pin code. The offsets are 8, 12, 16, 80, 336, 352 and 368.
        int packetSize = 384;

        byteBuffer = ByteBuffer.allocate(packetSize);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // length
        byteBuffer.putInt(packetSize);

        // command
        byteBuffer.putInt(30);

        // pass code
        byte[] passCodeBuffer = new byte[4];
        try {
            byte[] temp2 = packetPassCode.getBytes("UTF-8");
            // Pass code, account ID and pin code are rejected when longer than their slots.
            // Shorter values are zero-padded by the fresh arrays.
            if (temp2.length > 4) {
                throw new CompanionUtilPacketCreateException("pass code is wrong");
            }
            System.arraycopy(temp2, 0, passCodeBuffer, 0, temp2.length);
        } catch (UnsupportedEncodingException e) {
            throw new CompanionUtilPacketCreateException("pass code is UnsupportedEncoding");
        }
        byteBuffer.put(passCodeBuffer);

        // user ID
        byteBuffer.putInt(packetUserId);

        // account ID
        byte[] accountIdBuffer = new byte[64];
        try {
            byte[] temp2 = packetAccountId.getBytes("UTF-8");
            if (temp2.length > 64) {
                throw new CompanionUtilPacketCreateException("account ID is wrong");
            }
            System.arraycopy(temp2, 0, accountIdBuffer, 0, temp2.length);
        } catch (UnsupportedEncodingException e) {
            throw new CompanionUtilPacketCreateException("account ID is UnsupportedEncoding");
        }
        byteBuffer.put(accountIdBuffer);

        // companion model name (with null termination)
        byte[] companionNameBuffer = new byte[256];
        try {
            byte[] companionName = packetCompanionName.getBytes("UTF-8");
            // Unlike the ID fields, an over-long companion name is not rejected; it is passed to
            // truncateToBytes with a 256-byte limit.
            if (companionName.length > 256) {
                try {
                    // truncate
                    String companinName2 = CipherDataOutputStream.truncateToBytes(packetCompanionName, 256, "UTF-8");
                    companionName = companinName2.getBytes("UTF-8");
                } catch (UnsupportedCharsetException e) {
                    CipherDataInputStream.logError(TAG+"(companionName) "+e.getClass());
                } catch (CharacterCodingException e) {
                    CipherDataInputStream.logError(TAG+"(companionName) "+e.getClass());
                }
            }
            System.arraycopy(companionName, 0, companionNameBuffer, 0, companionName.length);

        } catch (UnsupportedEncodingException e) {
            throw new CompanionUtilPacketCreateException("companionName is UnsupportedEncoding");
        }
        byteBuffer.put(companionNameBuffer);

        // OS version (with null termination)
        byte[] osVersionByte = new byte[16];
        try {
            byte[] osVersion = packetOsVersion.getBytes("UTF-8");
            // An over-long OS version is passed to truncateToBytes with its 16-byte slot size.
            if (osVersion.length > 16) {
                try {
                    // truncate
                    String osVersion2 = CipherDataOutputStream.truncateToBytes(packetOsVersion, 16, "UTF-8");
                    osVersion = osVersion2.getBytes("UTF-8");
                } catch (UnsupportedCharsetException e) {
                    CipherDataInputStream.logError(TAG+"(osVersionByte) "+e.getClass());
                } catch (CharacterCodingException e) {
                    CipherDataInputStream.logError(TAG+"(osVersionByte) "+e.getClass());
                }
            }
            System.arraycopy(osVersion, 0, osVersionByte, 0, osVersion.length);

        } catch (UnsupportedEncodingException e) {
            throw new CompanionUtilPacketCreateException("osVersionByte is UnsupportedEncoding");
        }
        byteBuffer.put(osVersionByte);

        // model name (with null termination)
        byte[] modelNameByte = new byte[16];
        try {
            byte[] modelName = packetModelName.getBytes("UTF-8");
            // An over-long model name is passed to truncateToBytes with its 16-byte slot size.
            if (modelName.length > 16) {
                try {
                    // truncate
                    String modelName2 = CipherDataOutputStream.truncateToBytes(packetModelName, 16, "UTF-8");
                    modelName = modelName2.getBytes("UTF-8");
                } catch (UnsupportedCharsetException e) {
                    CipherDataInputStream.logError(TAG+"(model name) "+e.getClass());
                } catch (CharacterCodingException e) {
                    CipherDataInputStream.logError(TAG+"(model name) "+e.getClass());
                }
            }
            System.arraycopy(modelName, 0, modelNameByte, 0, modelName.length);
        } catch (UnsupportedEncodingException e) {
            throw new CompanionUtilPacketCreateException("model name is UnsupportedEncoding");
        }
        byteBuffer.put(modelNameByte);

        // pin code
        byte[] pinCodeByte = new byte[16];
        try {
            byte[] pinCode = packetPinCode.getBytes("UTF-8");
            if (pinCode.length > 16) {
                throw new CompanionUtilPacketCreateException("pinCode is wrong");
            }
            System.arraycopy(pinCode, 0, pinCodeByte, 0, pinCode.length);
        } catch (UnsupportedEncodingException e) {
            throw new CompanionUtilPacketCreateException("model name is UnsupportedEncoding");
        }
        byteBuffer.put(pinCodeByte);
    }
}
