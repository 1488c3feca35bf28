/*
 * Reads length-prefixed packets from an InputStream, either as plain bytes or as AES-CBC
 * ciphertext that is decrypted one 16-byte block at a time. In encrypt mode, initCipher must run
 * before read. The single Cipher keeps its chaining state between calls, so each read continues
 * the chain left by the previous one. Both read paths take a 4-byte little-endian packet length
 * that counts from byte 0 of the packet. They use readFully to loop until a requested byte count
 * has arrived, and they check the length against the caller's buffer before reading the rest. The
 * static log helpers pass levels 2 (verbose) to 6 (error) to Log2.
 */
package com.ralverio.companionutil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES鍵によるCipherDataInputStreamクラス
 */
public class CipherDataInputStream {
	/**
	 * Selects the branch taken in read: when true, the packet is decrypted with cipher; when
	 * false, it is copied as received.
	 */
	public boolean encryptMode = false;
	public InputStream in;
	/**
	 * Set only by initCipher; read in encrypt mode uses it directly. Its CBC state carries over
	 * from one packet to the next.
	 */
	public Cipher cipher;

	/**
	 * コンストラクタ
	 *
	 * @param istrm InputStream
	 */
	public CipherDataInputStream(InputStream istrm) {
		in = istrm;
	}

	/**
	 * VERBOSEレベル以上でログを出力します。<br>
	 * (VERBOSE < DEBUG < INFO < WARN < ERROR)
	 *
	 * @param fmt ログメッセージ
	 */
	public static void logVerbose(String fmt) {
		Log2 mylog = Log2.getInstance();
		mylog.log(2, fmt);
	}

	/**
	 * DEBUGレベル以上でログを出力します。<br>
	 * (VERBOSE < DEBUG < INFO < WARN < ERROR)
	 *
	 * @param fmt ログメッセージ
	 */
	public static void logDebug(String fmt) {
		Log2 mylog = Log2.getInstance();
		mylog.log(3, fmt);
	}

	/**
	 * INFOレベル以上でログを出力します。<br>
	 * (VERBOSE < DEBUG < INFO < WARN < ERROR)
	 *
	 * @param fmt ログメッセージ
	 */
	public static void logInfo(String fmt) {
		Log2 mylog = Log2.getInstance();
		mylog.log(4, fmt);
	}

	/**
	 * WARNレベル以上でログを出力します。<br>
	 * (VERBOSE < DEBUG < INFO < WARN < ERROR)
	 *
	 * @param fmt ログメッセージ
	 */
	public static void logWarn(String fmt) {
		Log2 mylog = Log2.getInstance();
		mylog.log(5, fmt);
	}

	/**
	 * ERRORレベル以上でログを出力します。<br>
	 * (VERBOSE < DEBUG < INFO < WARN < ERROR)
	 *
	 * @param fmt ログメッセージ
	 */
	public static void logError(String fmt) {
		Log2 mylog = Log2.getInstance();
		mylog.log(6, fmt);
	}

	/**
	 * EncryptModeを変更する。<br>
	 *
	 * @param bnewvalue EncryptMode
	 */
	public final void setEncryptMode(final boolean bnewvalue) {
		logVerbose("CipherDataInputStream : setEncryptMode[" + bnewvalue + "]");
		encryptMode = bnewvalue;
	}

	/**
	 * 指定サイズ分を読み込むまで繰り返しreadします。
	 *
	 * @param buffer Buffer
	 * @param size 読み込むサイズ
	 * @param offset 書き込み先のオフセット
	 * @throws IOException
	 */
	public final void readFully(byte[] buffer, int size, int offset) throws IOException {
		// Each pass reads into a fresh array of leftsize bytes and copies whatever arrived to the
		// next write position. For example, with size 12 and offset 4, a read of 5 bytes fills
		// positions 4 to 8 and leaves 7 bytes for the next pass. A negative return from the stream
		// (end of stream) ends the loop with an IOException.
		int leftsize = size;
		int writeoffset = offset;
		while (leftsize > 0) {
			logDebug("LeftSize=" + leftsize);
			byte[] recvbyte = new byte[leftsize];
			int retsize = in.read(recvbyte);
			if (retsize < 0) {
				throw new IOException("read < 0");
			}

			// 受信結果を保存
			System.arraycopy(recvbyte, 0, buffer, writeoffset, retsize);
			writeoffset += retsize;
			leftsize -= retsize;
		}
	}

	/**
	 * 復号用のCipherを初期化します。
	 *
	 * @param iv Initial Vector
	 * @param cryptkey 暗号化鍵
	 * @throws CompanionUtilCipherProcException
	 */
	public final void initCipher(byte[] iv, byte[] cryptkey) throws CompanionUtilCipherProcException {
		SecretKeySpec skeySpec = null;
		IvParameterSpec ivSpec = null;
		// The key must be exactly 16 bytes (AES-128). The IV must also be 16 bytes, which is one
		// AES block.
		if (cryptkey.length != 16) {
			// error
			throw new CompanionUtilCipherProcException("illegal Key length");
		}
		// 復号化鍵を利用
		skeySpec = new SecretKeySpec(cryptkey, "AES");

		if (iv.length != 16) {
			// error
			throw new CompanionUtilCipherProcException("illegal iv length");
		}
		// IVを利用
		ivSpec = new IvParameterSpec(iv);

		try {
			// NoPadding means the Cipher never strips padding, so read must always feed it whole
			// 16-byte blocks. Each update then returns 16 plaintext bytes.
			cipher = Cipher.getInstance("AES/CBC/NoPadding");
		} catch (NoSuchAlgorithmException e) {
			throw new CompanionUtilCipherProcException("NoSuchAlgorithmException");
		} catch (NoSuchPaddingException e) {
			throw new CompanionUtilCipherProcException("NoSuchPaddingException");
		}
		try {
			// Every provider exception is rethrown as CompanionUtilCipherProcException, with only
			// the exception's class name as its message.
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
		} catch (InvalidKeyException e) {
			throw new CompanionUtilCipherProcException("InvalidKeyException");
		} catch (InvalidAlgorithmParameterException e) {
			throw new CompanionUtilCipherProcException("InvalidAlgorithmParameterException");
		}
	}

	/**
	 * パケットを読み込み、bufferに格納してパケット長を返します。
	 * EncryptModeの場合は復号して格納します。
	 *
	 * @param bufferlist Buffer
	 * @return byte長
	 * @throws CompanionUtilCipherProcException
	 * @throws IOException
	 */
	public final int read(byte[] bufferlist) throws CompanionUtilCipherProcException, IOException {
		logVerbose("CipherDataInputStream : read");
		// 共通部分
		readFully(bufferlist, 4, 0);

		if (encryptMode) {
			// まずは16byteを取り出す。
			byte[] sourcebuffer = new byte[16];
			// The 4 bytes already read are ciphertext here, so they are joined with the next 12
			// bytes to form the first full block.
			System.arraycopy(bufferlist, 0, sourcebuffer, 0, 4);
			readFully(sourcebuffer, 12, 4);

			// The first decrypted block holds the packet length in bytes 0 to 3, followed by the
			// first 12 payload bytes.
			byte[] decodedByte = cipher.update(Arrays.copyOf(sourcebuffer, 16));

			logDebug("");
			// The hex dump runs only when verbose logging is enabled. It prints each byte to
			// standard output and adds a line break through logVerbose after every 8th byte.
			if (Log2.getInstance().isLoggable(2)) {
				logVerbose("--------------" + "START" + "--------------");
				for (int i = 0; i < decodedByte.length; i++) {
					System.out.print(String.format(Locale.ENGLISH,"%02x ", decodedByte[i]));
					if (i % 8 == 7) {
						logVerbose("");
					}
				}
				logVerbose("");
				logVerbose("--------------" + "decodedByte" + "--------------");
			}
			// The plaintext overwrites the ciphertext at the start of the caller's buffer, so the
			// length can be parsed in place.
			System.arraycopy(decodedByte, 0, bufferlist, 0, 16);

			// 最初の4バイトはパケットサイズ
			ByteBuffer bblen = null;
			bblen = ByteBuffer.wrap(bufferlist, 0, 4);
			// Little-endian, so the bytes 28 00 00 00 give a length of 40.
			bblen.order(ByteOrder.LITTLE_ENDIAN);

			int packetlength = bblen.getInt(0);
			logDebug("packetLength=" + packetlength);

			// The length is rounded up to whole blocks before comparing it with the buffer size.
			// For example, 40 gives (39/16)+1 = 3 blocks, or 48 bytes, so the buffer needs at
			// least 48 bytes. A length of 0 gives one block and no further reads.
			if (packetlength < 0 || ((long) ((packetlength - 1) / 16) + 1L) * 16L > bufferlist.length) {
				throw new IOException("illegal packet length");
			}

			// 暗号化されている場合は複数回にわたってreadする。
			for (int index = 0; index < ((packetlength - 1) / 16); index++) {
				// blockごとに読み出す
				readFully(sourcebuffer, 16, 0);
				// Because the first block was already decrypted, this loop reads
				// (packetlength-1)/16 more blocks: for a length of 40, that is 2 blocks.
				byte[] decodedBlock = cipher.update(Arrays.copyOf(sourcebuffer, 16));

				// Block index+1 goes to offset (index+1)*16, directly after the first block.
				System.arraycopy(decodedBlock, 0, bufferlist, (index + 1) * 16, 16);
			}

			// The returned value is the declared length, not the rounded block total. Bytes
			// between packetlength and the end of the last block still hold decrypted data.
			return packetlength;
		} else {
			// 最初の4バイトはパケットサイズ
			ByteBuffer bblen = null;
			bblen = ByteBuffer.wrap(bufferlist, 0, 4);
			bblen.order(ByteOrder.LITTLE_ENDIAN);

			int packetlength = bblen.getInt(0);
			logDebug("packetLength=" + packetlength);

			// In plain mode, only the upper bound is checked. The length includes the 4 header
			// bytes already in the buffer.
			if (packetlength > bufferlist.length) {
				throw new IOException("illegal packet length");
			}

			// 残りを読み込む
			int ret = packetlength - 4;
			// This reads the rest of the packet after the header. If the length is below 4, the
			// count is zero or negative and readFully reads nothing.
			readFully(bufferlist, ret, 4);
			return packetlength;
		}
	}

}
