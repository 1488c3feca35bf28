/*
 * Shows a web page whose URL arrives in the "param_url" intent extra, with JavaScript enabled, and
 * uses a nested WebViewClient so that followed links load in the same WebView.
 */
package com.dorralio.mynba2k20;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CDWebViewActivity extends Activity
{
	public WebView webView = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main);
        
        webView = (WebView)findViewById(R.id.webview);
        
        if (webView != null)
        {
		    // The launching intent must carry extras containing "param_url"; the page is loaded
		    // only when the layout provides the WebView.
		    Bundle bundle = getIntent().getExtras();
		    String srcUrl = bundle.getString("param_url");
		    
    		// this will enable the javascript settings
            webView.getSettings().setJavaScriptEnabled(true);
            
            webView.setWebViewClient(new CDWebViewClient());
            
            webView.loadUrl(srcUrl);
        }
        else
        {
            Log.e("DorraLio", "DID NOT find webView");
        }
        
        
    }
 
    // Keep navigation inside this WebView
    private class CDWebViewClient extends WebViewClient
    {
    	@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
    		// Loading the URL in this view and returning true keeps the link from being handed to
    		// another app.
    		view.loadUrl(url);
            return true;
        }
    }
}
