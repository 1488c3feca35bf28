package com.draratro.snei.np.android.sso.client;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draratro.snei.np.android.sso.client.internal.callback.CallbackHolder;
import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;

/**
 * Shows the sign-in page (extra "GnH", or the intent's data) in a web view and stops at the
 * redirect URI that the page's redirect_uri names: that URI ("MPc") goes to the waiting call.
 * Leaving without it cancels.
 */
public class WebViewActivity extends Activity {

    public WebView webView;
    public String redirectUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String page = getIntent().getStringExtra("GnH");
        Uri uri = page != null ? Uri.parse(page) : getIntent().getData();
        if (uri == null) {
            finish();
            return;
        }
        redirectUri = uri.getQueryParameter("redirect_uri");
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return onNavigation(request.getUrl().toString());
            }
        });
        setContentView(webView);
        webView.loadUrl(uri.toString());
    }

    /**
     * True when the navigation is the redirect: it is handed over and the activity ends.
     */
    public boolean onNavigation(String url) {
        if (redirectUri == null || !url.startsWith(redirectUri)) {
            return false;
        }
        Bundle result = new Bundle();
        result.putString("MPc", url);
        CallbackHolder.getInstance().sendSuccess(result);
        finish();
        return true;
    }

    @Override
    public void finish() {
        Bundle canceled = new Bundle();
        canceled.putInt("pD3", CommonReasonCode.CANCELED);
        CallbackHolder.getInstance().sendError(canceled);
        super.finish();
    }
}
