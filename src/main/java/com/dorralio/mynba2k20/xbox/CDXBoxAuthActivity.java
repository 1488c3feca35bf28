/*
 * Hosts the Xbox Live account web view that signs a user in or out and returns the outcome to the
 * activity that launched it. onCreate prepares the hidden authenticator view and registers
 * AuthenticatorListener, and onStart then runs login or logout according to the Intent action.
 * Completion, or any failure to initialize or log in, reaches the listener. The listener records
 * the state in CDXBoxContext, packs an "xboxBundle" result and finishes the activity.
 */
package com.dorralio.mynba2k20.xbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.dorralio.mynba2k20.R;
import com.microsoft.xbox.smartglass.AuthInfo;
import com.microsoft.xbox.smartglass.Environment;
import com.microsoft.xbox.smartglass.controls.MsaAuthenticatorListener;
import com.microsoft.xbox.smartglass.controls.MsaAuthenticatorView;

import java.util.HashMap;

public class CDXBoxAuthActivity extends Activity
{
    public static final boolean DEBUG               = false;

    public static final String  TAG                 = CDXBoxAuthActivity.class.getSimpleName();

    public static final String   ClientId            = "YOUR_MSA_CLIENT_ID";

    public MsaAuthenticatorView _oAuthWebView;
    public AuthenticatorListener _listener;

    public Activity mThisActivity;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mThisActivity = this;

        setContentView(R.layout.activity_msauth);
        _oAuthWebView = (MsaAuthenticatorView) findViewById(R.id.xboxWebOAuth);
        // Kept hidden until a sign-in is requested in onStart, so a sign-out never shows it.
        _oAuthWebView.setVisibility(View.GONE);

        // initialize
        HashMap<Environment, String> clientIds = new HashMap<>();
        clientIds.put(Environment.Production, ClientId);

        // Create and add authenticator listener
        this._listener = new AuthenticatorListener();
        // The listener is created before the try so the catch can report the failure through it,
        // which ends this activity with a failure result.
        try {
            _oAuthWebView.initialize(CDXBoxContext.mClientIds, AuthInfo.DefaultPolicy);
            _oAuthWebView.addListener(_listener);
        } catch (Exception ex) {
            Log.e(TAG, "initialize failed", ex);
            _listener.onAuthenticationComplete(false, true);
        }

    }

    @Override
    public void onStart()
    {
        super.onStart();

        String action = getIntent().getAction();

        if (action.equals("com.dorralio.mynba2k20.xbox.SIGN_IN"))
        {
            // onStart already runs on the UI thread, so the Runnable runs at once. The view is
            // shown and given the sandbox before login starts.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    _oAuthWebView.setVisibility(View.VISIBLE);
                    _oAuthWebView.setSandboxId(CDXBoxContext.mSandboxId);

                    try
                    {
                        _oAuthWebView.login();
                    }
                    catch (Exception ex)
                    {
                        Log.e(TAG, "login failed", ex);
                        _listener.onAuthenticationComplete(false, true);
                    }
                }
            });
        }
        else if (action.equals("com.dorralio.mynba2k20.xbox.SIGN_OUT"))
        {
            // Logout errors are ignored, and this branch neither sets a result nor finishes the
            // activity itself.
            try
            {
                _oAuthWebView.logout();
            }
            catch (Exception ex)
            {
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Cleared first so that a completion arriving during teardown does not set a result on, or
        // finish, a destroyed activity.
        mThisActivity = null;
        try
        {
            _oAuthWebView.removeListener(_listener);
        }
        catch (Exception ex)
        {
        }

        super.onDestroy();
    }

    class AuthenticatorListener extends MsaAuthenticatorListener
    {
        @Override
        public void onAuthenticationComplete(boolean isAuthenticated, boolean failed)
        {
            // Recorded before the result is built, so it changes even when the activity is already
            // gone.
            CDXBoxContext.mIsAuthenticated = isAuthenticated;

            // Success needs both flags: (true, false) gives RESULT_OK, while (true, true) or
            // (false, false) gives RESULT_FIRST_USER.
            int result = ((isAuthenticated) && !failed) ? Activity.RESULT_OK : Activity.RESULT_FIRST_USER;

            Log.d(TAG, "result = " + result);

            Bundle bundle = new Bundle();

            bundle.putInt("action", CDXBoxContext.ACTION_ON_AUTHENTICATION_COMPLETE);
            bundle.putInt("responseCode", result);
            bundle.putBoolean("isAuthenticated", isAuthenticated);
            bundle.putBoolean("failed", failed);

            Intent returnIntent = new Intent();

            returnIntent.putExtra("xboxBundle", bundle);

            if (mThisActivity != null)
            {
                mThisActivity.setResult(result, returnIntent);
                mThisActivity.finish();
            }
        }
    }
}
