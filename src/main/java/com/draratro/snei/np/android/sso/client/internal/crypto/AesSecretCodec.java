/*
 * Turns strings into Base64 text and back using AES in CBC mode with PKCS5 padding. The key comes
 * from a PBE derivation over this device's ANDROID_ID, the app's uid and the package name, salted
 * with random bytes. Each encrypted value carries a 16-byte random IV and a 20-byte random salt
 * ahead of the ciphertext, and decrypt reads them back from there. One cipher per mode is cached
 * on first use, so reset must be called after each encrypt or decrypt. Any failure yields null
 * instead of an exception.
 */
package com.draratro.snei.np.android.sso.client.internal.crypto;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AesSecretCodec extends SecretCodec {

    // internal base values
    private static final String KEY_ALGORITHM = "PBEWITHSHAAND256BITAES-CBC-BC";
    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
    /**
     * The derived key is 256 bits, from 16 PBE iterations.
     */
    private static final int KEY_LENGTH_BITS = 256;
    private static final int KEY_ITERATION_COUNT = 16;

    private static final int CIPHER_SEED_LENGTH = 16;

    private static final int CIPHER_SEED_POSITION = 0;

    // codec base values
    private static final int PREFIX_LENGTH = 20;
    private static final int CIPHER_SALT_LENGTH = PREFIX_LENGTH;
    /**
     * Encoded layout: the seed fills bytes 0 to 15, the 20-byte prefix bytes 16 to 35, and the
     * ciphertext starts at byte 36.
     */
    private static final int CIPHER_PREFIX_POSITION = CIPHER_SEED_POSITION + CIPHER_SEED_LENGTH;
    private static final int CIPHER_POS_POSITION = CIPHER_PREFIX_POSITION + PREFIX_LENGTH;

    private static final String CHARSET = "UTF-8";

    public final Context context;

    /**
     * Both ciphers are null until getCipher first needs them, and reset sets them back to null.
     */
    public Cipher encryptCipher = null;

    public Cipher decryptCipher = null;

    public AesSecretCodec(Context context) {
        this.context = context;
    }

    /**
     * Returns 16 random bytes, which encrypt passes to the cipher as the IV, the AES block size.
     */
    public final byte[] randomSalt() {
        final byte[] bytes = new byte[CIPHER_SEED_LENGTH];
        final SecureRandom random = new SecureRandom();
        random.nextBytes(bytes);
        return bytes;
    }

    /**
     * Returns 20 random bytes, which encrypt passes to the cipher as the PBE salt.
     */
    public final byte[] randomNonce() {
        final byte[] bytes = new byte[CIPHER_SALT_LENGTH];
        final SecureRandom random = new SecureRandom();
        random.nextBytes(bytes);
        return bytes;
    }

    // prm1 is used as the IV, prm2 as the PBE salt
    public final Cipher getCipher(int mode, byte[] prm1, byte[] prm2) {
        // A cached cipher keeps the IV and salt it was first built with and ignores later
        // arguments. Without reset between calls, a second encrypt would write fresh seed and
        // nonce bytes that do not match the bytes actually used.
        if (Cipher.DECRYPT_MODE == mode) {
            if (null == decryptCipher) {
                decryptCipher = createCipher(prm2, prm1, Cipher.DECRYPT_MODE);
            }
            return decryptCipher;
        } else {
            if (null == encryptCipher) {
                encryptCipher = createCipher(prm2, prm1, Cipher.ENCRYPT_MODE);
            }
            return encryptCipher;
        }
    }

    public final Cipher createCipher(final byte[] prm1, final byte[] prm2, int mode) {
        try {
            // pbeKey
            final String key = getAndroidId();
            // With no ANDROID_ID, no key can be built and control reaches the final return null.
            if (!TextUtils.isEmpty(key)) {

                final String pkg = getContext().getPackageName();
                final String uid = String.valueOf(getAppUid());
                SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_ALGORITHM);
                // Example: ANDROID_ID "abc", uid 10123 and package "p.q" give the password
                // "abc10123p.q". Ciphertext therefore decrypts only where the same three values
                // are read again.
                char[] pbeKey = (key + uid + pkg).toCharArray();
                PBEKeySpec keySpec = new PBEKeySpec(pbeKey, prm1, KEY_ITERATION_COUNT, KEY_LENGTH_BITS);
                // Zeroes the local char array once the key spec has been built from it.
                Arrays.fill(pbeKey, '\0');
                SecretKey secretKey = factory.generateSecret(keySpec);

                // The encoded PBE key bytes are wrapped again as a plain AES key for the CBC
                // cipher.
                SecretKeySpec aesKeySpec = new SecretKeySpec(secretKey.getEncoded(), "AES");
                Cipher c = Cipher.getInstance(CIPHER_ALGORITHM);
                c.init(mode, aesKeySpec, new IvParameterSpec(prm2));
                return c;
            }

        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (NoSuchPaddingException e) {
            return null;
        } catch (InvalidAlgorithmParameterException e) {
            return null;
        } catch (InvalidKeyException e) {
            return null;
        } catch (InvalidKeySpecException e) {
            return null;
        }

        return null;
    }

    public void reset() {
        encryptCipher = null;
        decryptCipher = null;
    }

    @Override
    public String encrypt(final String str) {
        // Null or empty input gives null, so an empty string is never encrypted.
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        final byte[] seed = randomSalt();
        final byte[] nonce = randomNonce();
        String result = null;
        try {
            byte[] bytes = str.getBytes(CHARSET);

            // The seed becomes the IV and the nonce the salt, matching the parameter order of
            // getCipher.
            final Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, seed, nonce);
            if (null != cipher) {
                byte[] cipherText = cipher.doFinal(bytes);

                // Example: a 5-byte UTF-8 string pads to 16 bytes of ciphertext, so the array
                // holds 36 + 16 = 52 bytes and Base64 gives 72 characters.
                byte[] cipherArray = new byte[CIPHER_POS_POSITION + cipherText.length];
                System.arraycopy(seed, 0, cipherArray, CIPHER_SEED_POSITION, CIPHER_SEED_LENGTH);
                System.arraycopy(nonce, 0, cipherArray, CIPHER_PREFIX_POSITION, PREFIX_LENGTH);
                System.arraycopy(cipherText, 0, cipherArray, CIPHER_POS_POSITION, cipherText.length);

                result = Base64.encodeToString(cipherArray, Base64.NO_WRAP);
            }

        } catch (Throwable th) {
            // Any error, including a charset or doFinal failure, yields null.
            result = null;
        }
        return result;
    }

    @Override
    public String decrypt(final String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        final byte[] decoded = Base64.decode(str, Base64.NO_WRAP);
        final byte[] seed = new byte[CIPHER_SEED_LENGTH];
        final byte[] nonce = new byte[PREFIX_LENGTH];
        byte[] bytes = null;
        // Example: 52 decoded bytes leave 52 − 36 = 16 ciphertext bytes. Input of 36 bytes or
        // fewer has no ciphertext and is rejected.
        final int len = decoded.length - (CIPHER_SEED_LENGTH + PREFIX_LENGTH);
        if (0 < len) {
            bytes = new byte[len];
            System.arraycopy(decoded, CIPHER_SEED_POSITION, seed, 0, CIPHER_SEED_LENGTH);
            System.arraycopy(decoded, CIPHER_PREFIX_POSITION, nonce, 0, PREFIX_LENGTH);
            System.arraycopy(decoded, CIPHER_POS_POSITION, bytes, 0, len);

        } else {
            // invalid length
            return null;
        }

        if ((CIPHER_SEED_LENGTH != seed.length) || (CIPHER_SALT_LENGTH != nonce.length)) {
            return null;
        }

        try {
            String result = null;
            // The seed and nonce taken from the input are used as the IV and the salt, as encrypt
            // wrote them.
            final Cipher cipher = getCipher(Cipher.DECRYPT_MODE, seed, nonce);
            if (null != cipher) {
                byte[] plain = cipher.doFinal(bytes);
                result = new String(plain, CHARSET);
            }
            return result;
        } catch (Throwable th) {
            // A wrong key, a corrupt ciphertext or bad padding makes doFinal throw, so decrypt
            // returns null.
            return null;
        }
    }

    public final Context getContext() {
        return context;
    }

    public final int getAppUid() {
        // The app's Linux uid, one part of the PBE password.
        return getContext().getApplicationInfo().uid;
    }

    public final String getAndroidId() {
        // The device's ANDROID_ID from Settings.Secure, another part of the PBE password.
        return Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public int getVersion() {
        // The version that SsoSessionStore stores with each value and that CodecFactory maps back
        // to this codec.
        return 1;
    }

}
