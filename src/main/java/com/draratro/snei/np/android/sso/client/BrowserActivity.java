package com.draratro.snei.np.android.sso.client;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.client.internal.callback.CallbackHolder;
import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;

/**
 * Opens the sign-in page (extra "GnH") in the device's browser and stays behind it until the
 * redirect comes back to {@link BrowserRedirectReceiverActivity}. Leaving it without a redirect
 * (back, or a return from the browser when {@link #isCancelTaskOnSecondResume()}) cancels.
 * Apps declare a subclass in their manifest.
 */
public abstract class BrowserActivity extends Activity {

    public boolean browserOpened = false;
    public int resumeCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            browserOpened = savedInstanceState.getBoolean("EGH");
        }
        Intent intent = getIntent();
        if (!browserOpened && intent.getBooleanExtra("EGH", false)) {
            browserOpened = true;
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("GnH")))
                        .addCategory(Intent.CATEGORY_BROWSABLE));
            } catch (RuntimeException e) {
                finish();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("EGH", browserOpened);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeCount++;
        // The redirect has been handed over: nothing waits any more.
        if (!CallbackHolder.getInstance().hasCallback()) {
            finish();
        } else if (resumeCount >= 2 && isCancelTaskOnSecondResume()) {
            finish();
        }
    }

    @Override
    public void finish() {
        Bundle canceled = new Bundle();
        canceled.putInt("pD3", CommonReasonCode.CANCELED);
        CallbackHolder.getInstance().sendError(canceled);
        super.finish();
    }

    /**
     * Whether coming back from the browser without a redirect cancels the sign-in.
     */
    public boolean isCancelTaskOnSecondResume() {
        return true;
    }
}
