/*
 * Keeps one SSO session in a private SharedPreferences file: a key, its secret, an SSO type code,
 * the codec version, and a refresh token encrypted by the version-1 codec. The token is stored
 * under a name built from clientId, id and token. The instance methods forward to static ones,
 * passing the context and type they were built with. Every public read or write happens inside
 * LOCK. Missing or mismatched type, key, secret or version wipes the whole file, while a wrong key
 * or secret only returns null.
 */
package com.draratro.snei.np.android.sso.client.internal.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.share.prefs.NpSharedPreferencesManager;

public class SsoSessionStore {

    /**
     * Static, so every store in the process shares this one lock.
     */
    public static Object LOCK = new Object();

    public final Context context;

    public final SsoType ssoType;

    public SsoSessionStore(Context context, SsoType ssoType) {
        this.context = context;
        this.ssoType = ssoType;
    }

    public String getSecretFor(String key) {
        return getSecretFor(context, key);
    }

    public boolean save(String key, String secret, String clientId, String id, String token, String refreshToken) {

        return save(context, ssoType, key, secret, clientId, id, token, refreshToken);
    }

    public String load(String key, String secret, String clientId, String id, String token) {

        return load(context, ssoType, key, secret, clientId, id, token);
    }

    public boolean clear() {

        return clear(context);
    }

    public boolean clearIfStale(String key) {

        return clearIfStale(context, key);
    }

    private static final String SHARED_PREF_NAME = "rxc";

    private static final String V = "HL2";
    private static final String K = "TUH";

    private static final String I = "DBy";

    private static final String T = "CuK";

    /**
     * Returns the stored secret only when the stored key equals the given key. A different or null
     * key gives null and changes nothing. A missing stored key, or a matching key with no secret,
     * wipes the file.
     */
    public static String getSecretFor(Context context, String key) {
        String secret = null;

        synchronized (LOCK) {

            SharedPreferences sps = getPreferences(context);
            String stored = sps.getString(K, null);
            if (TextUtils.isEmpty(stored)) {
                clearAll(context);
                return null;
            }
            if (stored.equals(key)) {
                secret = sps.getString(I, null);
                if (TextUtils.isEmpty(secret)) {
                    clearAll(context);
                    return null;
                }
            }
        }
        return secret;
    }

    /**
     * The key, secret and refreshToken must be non-empty. clientId, id and token are only
     * concatenated, so a null one becomes the text "null".
     */
    public static boolean save(Context context, SsoType ssoType, String key, String secret, String clientId,
            String id, String token, String refreshToken) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(secret) || TextUtils.isEmpty(refreshToken)) {
            return false;
        }

        SecretCodec codec = CodecFactory.create(context, 1);
        if (null == codec) {

            return false;
        }

        final String bytes = codec.encrypt(refreshToken);
        // Clears the cached cipher so the next use builds one from fresh random bytes.
        codec.reset();
        if (TextUtils.isEmpty(bytes)) {
            return false;
        }
        
        final String storageKey = buildKey(clientId, id, token);

        // One commit writes all five entries. Tokens stored earlier under other names stay,
        // because the editor does not clear first.
        synchronized (LOCK) {
            SharedPreferences sps = getPreferences(context);
            SharedPreferences.Editor editor = sps.edit();
            editor.putString(K, key);
            editor.putString(I, secret);
            editor.putString(T, toStorageCode(ssoType));
            editor.putString(storageKey, bytes);
            editor.putInt(V, codec.getVersion());

            // Returns false if the commit could not be written.
            return editor.commit();
        }
    }

    public static String load(Context context, SsoType ssoType, String key, String secret, String clientId,
            String id, String token) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(secret)) {
            return null;
        }

        String result = null;

        SecretCodec codec = null;
        String bytes = null;
        synchronized (LOCK) {
            SharedPreferences sps = getPreferences(context);
            
            // stored SSO type must match
            final String tsCodeType = sps.getString(T, ssoType.name());
            if (!ssoType.equals(fromStorageCode(tsCodeType))) {
                clearAll(context);
                return null;
            }
            
            String storedKey = sps.getString(K, null);
            String sec = sps.getString(I, null);
            if (TextUtils.isEmpty(storedKey) || TextUtils.isEmpty(sec)) {
                clearAll(context);
                return null;
            }
            // A wrong key or secret returns null without wiping, unlike missing stored values.
            if ((!key.equals(storedKey)) || (!secret.equals(sec))) {
                return null;
            }
            final String storageKey = buildKey(clientId, id, token);

            bytes = sps.getString(storageKey, null);
            // No token under this name gives null, and the file is kept.
            if (TextUtils.isEmpty(bytes)) {
                return null;
            }

            // A missing version reads as -1, which CodecFactory maps to null, wiping the file.
            final int ver = sps.getInt(V, -1);
            codec = CodecFactory.create(context, ver);
            if (null == codec) {
                clearAll(context);
                return null;
            }

        }

        // Decryption runs outside the lock, since the codec is local to this call. The result is
        // null if decryption fails.
        result = codec.decrypt(bytes);
        codec.reset();
        
        return result;
    }

    public static boolean clear(Context context) {
        synchronized (LOCK) {
            return clearAll(context);
        }
    }

    /**
     * Keeps the file only when the given key is non-empty and equals the stored key. Example:
     * stored "a" and key "a" returns false with nothing changed, while key "b" or an empty key
     * wipes everything.
     */
    public static boolean clearIfStale(Context context, String key) {
        synchronized (LOCK) {
            SharedPreferences sps = getPreferences(context);
            if (null == sps) {
                return false;
            }

            boolean clearable = true;
            if (!TextUtils.isEmpty(key)) {
                String id = sps.getString(K, null);
                if ((!TextUtils.isEmpty(id)) && id.equals(key)) {
                    clearable = false;
                }
            }

            if (!clearable) {
                return false;
            }
            return clearAll(context);
        }
    }

    /**
     * Removes every entry in the file. It does not lock by itself: callers in this class hold LOCK
     * around it.
     */
    public static boolean clearAll(Context context) {
        SharedPreferences sps = getPreferences(context);
        if (null == sps) {
            return false;
        }

        SharedPreferences.Editor editor = sps.edit();
        editor.clear();
        return editor.commit();
    }

    public static SharedPreferences getPreferences(Context context) {
        // Opens the preferences file named by SHARED_PREF_NAME, in private mode, through
        // NpSharedPreferencesManager.
        return NpSharedPreferencesManager.getNoBackupSharedPreferences(context, SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Plain concatenation with no separator, so ("ab", "c", "") and ("a", "bc", "") both give
     * "abc" and share one entry.
     */
    public static String buildKey(String arg1, String arg2, String arg3) {
        return arg1 + arg2 + arg3;
    }

    private static final String CODE_TYPE_ACCOUNT_MANAGER = "Nua";

    private static final String CODE_TYPE_WEB_BROWSER = "LjN";

    private static final String CODE_TYPE_INAPP_WEBVIEW = "pTc";

    private static final String CODE_TYPE_SSO_SERVICE = "mni";

    /**
     * Each of the four listed types maps to its own code. Any other value leaves the code null.
     */
    public static String toStorageCode(SsoType ssoType) {
        String code = null;
        switch (ssoType) {
        case ACCOUNT_MANAGER:
            code = CODE_TYPE_ACCOUNT_MANAGER;
            break;
        case WEB_BROWSER:
            code = CODE_TYPE_WEB_BROWSER;
            break;
        case INAPP_WEBVIEW:
            code = CODE_TYPE_INAPP_WEBVIEW;
            break;
        case SSO_SERVICE:
            code = CODE_TYPE_SSO_SERVICE;
            break;
        default:
            break;
        }
        return code;
    }

    /**
     * Reverses toStorageCode. Null or any unknown string gives null, which load treats as a
     * mismatch.
     */
    public static SsoType fromStorageCode(String s) {
        if (CODE_TYPE_ACCOUNT_MANAGER.equals(s)) {
            return SsoType.ACCOUNT_MANAGER;
        } else if (CODE_TYPE_WEB_BROWSER.equals(s)) {
            return SsoType.WEB_BROWSER;
        } else if (CODE_TYPE_INAPP_WEBVIEW.equals(s)) {
            return SsoType.INAPP_WEBVIEW;
        } else if (CODE_TYPE_SSO_SERVICE.equals(s)) {
            return SsoType.SSO_SERVICE;
        }
        return null;
    }

}
