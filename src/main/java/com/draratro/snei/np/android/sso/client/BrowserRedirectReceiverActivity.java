package com.draratro.snei.np.android.sso.client;

import android.app.Activity;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.client.internal.callback.CallbackHolder;

/**
 * Receives the redirect URI that the browser opens (declared with the redirect URI's scheme in
 * the app manifest) and hands it ("MPc") to the waiting sign-in.
 */
public class BrowserRedirectReceiverActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getData() != null) {
            Bundle result = new Bundle();
            result.putString("MPc", getIntent().getData().toString());
            CallbackHolder.getInstance().sendSuccess(result);
        }
        finish();
    }
}
