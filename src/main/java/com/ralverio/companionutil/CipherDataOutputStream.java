/*
 * Wraps an OutputStream so that byte arrays are written either unchanged or, after init has set up
 * an AES key, an IV and a CBC cipher without padding, zero-padded to 16-byte blocks and encrypted.
 * The encrypting flag picks the path on each writeEncrypted call. Every encrypted write feeds the
 * same Cipher object, so its CBC chain carries on across calls. A static helper shortens a string
 * until its encoded form fits a byte limit, and the packet builders use it for fixed-width text
 * fields.
 */
package com.ralverio.companionutil;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.UnsupportedCharsetException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 暗号化処理付きでOutputStreamへ書き込むクラス<br>
 */
public class CipherDataOutputStream {

    /**
     * 暗号関連処理に使用するKeyオブジェクト<br>
     */
    public SecretKeySpec key;

    /**
     * 暗号関連処理に使用するivオブジェクト<br>
     */
    public IvParameterSpec iv;

    /**
     * 暗号化処理に使用するCipherオブジェクト<br>
     */
    public Cipher cipher;

    /**
     * 暗号化処理を行うかどうか。<br>
     */
    public boolean encrypting = false;

    /**
     * 暗号処理前の通常のOutputStream<br>
     */
    public OutputStream out;

    /**
     * コンストラクタ。<br>
     * @param os 暗号処理前の通常のOutputStream
     */
    public CipherDataOutputStream(OutputStream os)
    {
        // Only stores the stream; key, iv and cipher stay null until init runs, and encrypting
        // starts false, so writes go out unchanged until setEncryptMode(true).
        out = os;
    }

    /**
     * 文字列引数を、指定されたUTF-8やSJISなどのCharsetで符号化してbyte配列に変換するとき、
     * 変換後のbyte配列のサイズを指定したmaxSize以下に収める。
     * 引数である文字列をraw sizeが小さくなるようにtruncateする。
     *
     * @param src truncate対象の文字列
     * @param maxSize truncateするbyte単位のサイズ
     * @param charsetName 文字コード
     * @return maxSizeで指定したbyte単位のサイズ以下に収めた文字列
     *
     * @throws UnsupportedCharsetException charsetNameで指定された文字コードがサポート外
     * @throws CharacterCodingException charsetNameで指定された文字コードへの変換に失敗
     */
    public static String truncateToBytes(String src, int maxSize, String charsetName)
    throws UnsupportedCharsetException, CharacterCodingException
    {
        String result = null;

        // Charset.forName throws UnsupportedCharsetException for an unknown name, and that
        // exception passes on to the caller.
        Charset charset = Charset.forName(charsetName);
        CharsetEncoder encoder = charset.newEncoder();

        // maxBytesPerChar()との比較のためfloatにする。
        float temporaryMax = maxSize;
        // 最悪のケースでも収まる場合はそのまま返す。
        int len = src.length();
        // Fast path: maxBytesPerChar times the char count is the most the string can take. For
        // UTF-8 that factor is 3.0, so with maxSize 127 a 42-char string (126) comes back as the
        // same object, while a 43-char one (129) goes on to be measured.
        if (temporaryMax >= encoder.maxBytesPerChar() * len) {
            result = src;
        } else {
            // 仮のchar配列を作成しStringをコピーする
            int buffSize = Math.min(len, maxSize);
            // Only the first min(len, maxSize) chars are copied, on the basis that each char takes
            // at least one byte, so later chars could not fit anyway.
            char[] dest = new char[buffSize];
            src.getChars(0, Math.min(len, dest.length), dest, 0);
            CharBuffer chars = CharBuffer.wrap(dest);
            // Re-checks on the shortened copy: if even its worst case fits, the copy is used
            // without encoding.
            if (temporaryMax >= encoder.maxBytesPerChar() * chars.limit()) {
                // 最悪のケースでも収まるのでそのまま使う。
            } else {
                // 実際の内容を使って文字列を変換。
                // 仮のバッファを用意しcharsの内容を指定された文字コードで収まる分だけ符号化する。
                ByteBuffer bb = ByteBuffer.allocate(maxSize);
                // reset clears any state left from an earlier use of this encoder before the
                // one-shot encode.
                encoder.reset();
                CoderResult cr = CoderResult.UNDERFLOW;
                if (chars.hasRemaining()) {
                    // Encodes as much as fits. With endOfInput true the result is UNDERFLOW when
                    // all chars fit and OVERFLOW when the buffer fills first, and in both cases
                    // the position of chars stops after the last char that was fully encoded. For
                    // example, 50 three-byte chars into 127 bytes stop after 42 chars (126 bytes),
                    // and the flip below keeps those 42.
                    cr = encoder.encode(chars, bb, true);
                }

                // Flushes only after a complete encode; after an overflow the remaining chars are
                // dropped anyway.
                if (cr.isUnderflow()) {
                    encoder.flush(bb);
                }

                // charsを符号化できた文字数までに制限し、先頭に戻す。
                chars.flip();
            }
            // 実際にメソッドの戻り値となる文字列をここで新規に生成する。
            result = chars.toString();
        }

        // Returns either src itself or a new string holding a prefix of it; a null src throws
        // NullPointerException at src.length().
        return result;
    }

    /**
     * 書き込みを行う。
     * 暗号化モードの場合は、データを16バイト単位にゼロパディングしてAES-CBCで暗号化してから書き込みます。
     * @param data 書き込みデータ
     * @return 書き込んだバイト数
     *
     * @throws IOException 書き込み時ＩＯエラーが発生した場合。
     * @throws CompanionUtilCipherProcException 暗号関連の処理で失敗した場合
     */
    public final int writeEncrypted( byte[] data )
    throws IOException, CompanionUtilCipherProcException
    {
        // 16バイト単位にゼロパディングした配列
        byte[] paddedCompanionNameBytes = null;
        // The return value is the byte count handed to out: the padded length when encrypting,
        // data.length otherwise.
        int write_length = 0;
        if( encrypting ){// 暗号化書き込みが有効の時
            byte[] cipherCompanionData = null;// AESで暗号化したデータ
            int cipherLength = 0;
            {// 受け取ったデータをAES暗号化
                int blockCnt = 0;// 16バイト単位に切り上げたブロック数

                /**
                 * CBCモードの16バイト単位のブロック数×サイズ
                 * 端数は1ブロック分に切り上げ(受け取ったサイズが0バイトの場合も、１ブロック分)
                 */
                blockCnt = ((data.length - 1) / 16) + 1 ;
                // Rounds up to whole 16-byte blocks with integer division: 0 bytes gives (-1/16)+1
                // = 1 block (16 bytes), 16 bytes gives 1 block, and 17 bytes gives 2 blocks (32
                // bytes).
                cipherLength = 16 * blockCnt;
                // Arrays.copyOf fills the added tail with zero bytes, so the plaintext is always a
                // multiple of 16, as AES/CBC/NoPadding requires.
                paddedCompanionNameBytes = Arrays.copyOf( data, cipherLength );
                // update, not doFinal, keeps the cipher in its CBC state, so the next encrypted
                // write chains on from the last block written here; init must have run first.
                cipherCompanionData = cipher.update( paddedCompanionNameBytes );// AES暗号化
                out.write( cipherCompanionData );// AES暗号化後のデータを書き込む
            }
            write_length = cipherLength;
        } else {
            write_length = data.length;
            out.write(data);
        }
        return write_length;
    }

    /**
     * 暗号化書き込みモードの切り替え。
     * @param encMode true:暗号化モード false:通常書き込みモード
     */
    public final void setEncryptMode( boolean encMode )
    {
        CipherDataInputStream.logVerbose( "CipherDataOutputStream : setEncryptMode[" + encMode + "]" );
        // Only the flag changes; the cipher and its CBC state are left as they are, so switching
        // off and on again resumes the same chain.
        encrypting = encMode;
    }

    /**
     * 暗号化処理に必要な各パラメタオブジェクトを設定します。
     * @param ivBytes 初期化ベクタ
     * @param keyBytes 共通鍵
     *
     * @throws CompanionUtilCipherProcException パラメタ不正
     */
    public final void init
        (
            byte[]  ivBytes,
            byte[]  keyBytes
        )
            throws  CompanionUtilCipherProcException
    {
        // 鍵データを設定しAESの暗号化でCBCモードを使う(鍵は16byte)
        if( keyBytes.length != 16 )
        {
            // The key length is checked first, so a call with both lengths wrong reports the key;
            // 16 bytes means AES-128.
            throw new CompanionUtilCipherProcException( "illegal Key length" ) ;
        }
        key = new SecretKeySpec( keyBytes, "AES" ) ;

        if( ivBytes.length != 16 )
        {
            throw new CompanionUtilCipherProcException( "illegal iv length" ) ;
        }
        iv = new IvParameterSpec( ivBytes ) ;

        try {
            // With NoPadding, writeEncrypted is responsible for block alignment.
            cipher = Cipher.getInstance( "AES/CBC/NoPadding" ) ;
        }
        catch( NoSuchAlgorithmException e ) {
            // Library exceptions are replaced with CompanionUtilCipherProcException, whose message
            // is only the original exception's type name.
            throw new CompanionUtilCipherProcException( "NoSuchAlgorithmException" ) ;
        }
        catch( NoSuchPaddingException e ) {
            throw new CompanionUtilCipherProcException( "NoSuchPaddingException" ) ;
        }

        try {
            // Calling init again replaces key, iv and cipher, which restarts the CBC chain from
            // the new IV.
            cipher.init( Cipher.ENCRYPT_MODE, key, iv ) ;
        }
        catch( InvalidKeyException e ) {
            throw new CompanionUtilCipherProcException( "InvalidKeyException" ) ;
        }
        catch( InvalidAlgorithmParameterException e ) {
            throw new CompanionUtilCipherProcException( "InvalidAlgorithmParameterException" ) ;
        }
    }

}
