package com.draratro.snei.np.android.sso.share.duid;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Makes the device id sent to the account network: a SHA-256 of ANDROID_ID and the app package,
 * in hex, so that it is stable for this app on this device and tells nothing else.
 */
public class DuidGenerator {

    public final Context context;

    public DuidGenerator(Context context) {
        this.context = context;
    }

    public String generateDuidString() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = androidId + ":" + context.getPackageName();
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
