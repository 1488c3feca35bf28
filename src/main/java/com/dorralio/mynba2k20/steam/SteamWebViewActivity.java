/*
 * Runs a Steam OpenID 2.0 login in a WebView and returns the outcome to its caller. onStart builds
 * the login URL from the launching Intent and loads it once. The page then redirects to a return
 * address under REALM, which SteamWebViewClient intercepts instead of loading. The intercepted
 * URL, which carries the OpenID response parameters, is packed into a "steamBundle" extra and set
 * as an OK result, and the activity finishes so SteamGlue.onActivityResult can hand it to native
 * code. Leaving by any other route ends without a result.
 */
package com.dorralio.mynba2k20.steam;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.NavUtils;

import com.dorralio.mynba2k20.R;

public class SteamWebViewActivity extends Activity
{
    public static final boolean DEBUG                  = false;
    
    public static final String TAG                      = SteamWebViewActivity.class.getSimpleName();
    
    
    /**
     * Serves as both the OpenID realm and the prefix of the return_to address, and any navigation
     * that starts with it is treated as the end of the login.
     */
    public static final String REALM         = "http://www.hoops-title.example/";
    
    public Activity mThisActivity;
    
    public  WebView   webView;
    
    /**
     * Set after the first load so that a later onStart, for example after returning from the
     * background, does not restart the login and discard a page already in progress.
     */
    private boolean mSignInPageLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mThisActivity = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getActionBar() != null)
        {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.main);

        webView = (WebView)findViewById(R.id.webview);


        if (webView != null)
        {
            String action = getIntent().getAction();
            Bundle extras = getIntent().getExtras();
            
            // The login page needs JavaScript, and the custom client is what catches the redirect
            // back to REALM.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new SteamWebViewClient());
        }
        else
        {
            Log.e(TAG, "DID NOT find webView");
        }
    }
    
    
    @Override
    public void onStart()
    {
        super.onStart();
        
        String action = getIntent().getAction();
        
        // Only the sign-in action starts a login; any other action leaves the WebView empty.
        if (action.equals(SteamGlue.ACTION_SIGN_IN) && !mSignInPageLoaded)
        {
            boolean isImmediate = false;
            Bundle extras = getIntent().getExtras();
            if (extras != null)
            {
                isImmediate = extras.getBoolean("silent");
            }
            
            Uri.Builder builder = new Uri.Builder();
            
            builder.scheme("https")
                    .authority("steamcommunity.com")
                    .appendPath("openid")
                    .appendPath("login");
            // checkid_immediate asks the provider to answer without user interaction, while
            // checkid_setup lets the user log in on the page.
            if (isImmediate)
            {
                builder.appendQueryParameter("openid.mode", "checkid_immediate");
            }
            else
            {
                builder.appendQueryParameter("openid.mode", "checkid_setup");
            }
            
            // Using identifier_select for both ids lets the provider choose which account is
            // claimed, and the response is sent to REALM plus "redirect".
            builder.appendQueryParameter("openid.ns", "http://specs.openid.net/auth/2.0")
                    .appendQueryParameter("openid.claimed_id", "http://specs.openid.net/auth/2.0/identifier_select")
                    .appendQueryParameter("openid.identity", "http://specs.openid.net/auth/2.0/identifier_select")
                    .appendQueryParameter("openid.return_to", REALM + "redirect")
                    .appendQueryParameter("openid.realm", REALM);
                        
            Uri uri = builder.build();
            
            webView.loadUrl(uri.toString());
            mSignInPageLoaded = true;
        }
    }
    
    

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class SteamWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            boolean bDidHandle = false;
            // Matches the return_to address with its query, such as REALM +
            // "redirect?openid.mode=...". Returning true stops the WebView from loading it.
            if (url.startsWith(REALM))
            {
                Bundle bundle = new Bundle();
            
                bundle.putInt("action", SteamGlue.ACTION_ON_AUTHENTICATION_COMPLETE);
                bundle.putInt("responseCode", Activity.RESULT_OK);
                bundle.putString("url", url);
                
                Intent returnIntent = new Intent();
                
                returnIntent.putExtra("steamBundle", bundle);
                
                bDidHandle = true;
                
                if (mThisActivity != null)
                {
                    mThisActivity.setResult(Activity.RESULT_OK, returnIntent);
                    mThisActivity.finish();
                }
            }
            else
            {
                bDidHandle = super.shouldOverrideUrlLoading(view, url);
            }

            return bDidHandle;
        }
    }
}
