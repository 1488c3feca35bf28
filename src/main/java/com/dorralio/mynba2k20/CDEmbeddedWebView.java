/*
 * Shows a web page in a rectangle over the host activity's current view and reports its state to
 * native code through CDAndroidNativeCalls.deliverBundle. openEmbeddedWebBrowser packs the URL,
 * the rectangle and optional HTTP auth credentials into arguments and keeps the credentials in
 * static fields. openBrowser then closes any open browser and adds a new fragment. onCreateView
 * builds the WebView and keeps it hidden until CDWebViewClient sees the first page finish. The
 * client asks native code before following each redirect, reports canGoBack on each page start and
 * closes the browser on a main-frame HTTP error. The back key goes through mBackHandler, which
 * either steps back in history or closes the browser. mParentActivity and mEmbeddedWebView are
 * static and shared, and openBrowser and closeEmbeddedWebBrowser change them under mLock.
 */
package com.dorralio.mynba2k20;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.net.MalformedURLException;
import java.net.URL;

public class CDEmbeddedWebView extends Fragment
{
    public static final String TAG = CDEmbeddedWebView.class.getSimpleName();

    public static final boolean DEBUG = false;

    // Messages handled by mBackHandler
    public static final int WEBVIEW_GO_BACK = 0;
    /**
     * WEBVIEW_GO_BACK and WEBVIEW_CLOSE are the msg.what values that the back key sends to
     * mBackHandler.
     */
    public static final int WEBVIEW_CLOSE = 1;

    public static int EBROWSER_CLOSED = 1;
    /**
     * Event code passed to onEmbeddedBrowserEvent for each URL the page tries to load.
     */
    public static int EBROWSER_REDIRECT = 0;

	public static StaticLibLoader mParentActivity = null;
	public static CDEmbeddedWebView mEmbeddedWebView = null;
	public RelativeLayout mLayout = null;

    public WebView mWebView = null;

    public static boolean initedAuthInfo = false;
    /**
     * Static copies of the last credentials given to openEmbeddedWebBrowser.
     * onReceivedHttpAuthRequest falls back to them when the WebView has none stored for the host
     * and realm.
     */
    public static String mAuthPassword = "";
    public static String mAuthUsername = "";


	public static Object mLock = new Object();

    //Create a handler to answer the different messages
    public Handler mBackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WEBVIEW_GO_BACK:
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            goBack();
                        }
                    });

                    break;

                case WEBVIEW_CLOSE:
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Closing by back key reports isOpen 0, the same as an explicit close.
                            internalCloseEmbeddedWebBrowser();

                            Bundle data = new Bundle();
                            data.putInt("isOpen", 0);

                            CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_EMBEDDED_WEB_VIEW, data);
                        }
                    });

                    break;

                default:
                    break;
            }
        }
    };

    public void goBack() {
	    if (mWebView != null) {
	        mWebView.goBack();
        }
    }

    @Override
    public void onDestroyView() {
        // Removes the WebView from its layout before destroying it, then nulls the field so goBack
        // does nothing afterwards.
        if (mWebView != null) {
            if (mLayout != null) {
                mLayout.removeView(mWebView);
            }
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        mWebView = new WebView(getActivity());
        Bundle arguments = getArguments();

        String url = arguments.getString("param_url");
        int posX = arguments.getInt("posX", -1);
        int posY = arguments.getInt("posY", -1);
        int width = arguments.getInt("width", -1);
        int height = arguments.getInt("height", -1);
        String authName = arguments.getString("authUsername", "");
        String authPass = arguments.getString("authPassword", "");

        // Credentials are stored only when both the user name and the password are non-empty.
        if (!authName.isEmpty() && !authPass.isEmpty()) {
            String hostname = "";
            String realm = "";
            try {
                URL u = new URL(url);
                // The host key is the protocol, "://" and the host, and the URL path serves as the
                // realm. If parsing fails, both stay as the empty strings set above.
                hostname = u.getProtocol() + "://" + u.getHost();
                realm = u.getPath();
            } catch (MalformedURLException e) {
                Log.e(TAG, "View onCreateView: Unable to parse url." );
                e.printStackTrace();
            }
            mWebView.setHttpAuthUsernamePassword(hostname, realm, authName, authPass);
        }

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new CDWebViewClient());
        mWebView.loadUrl(url);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT, // or WRAP_CONTENT
            ViewGroup.LayoutParams.FILL_PARENT);
        rlp.leftMargin = posX;
        rlp.topMargin = posY;
        rlp.rightMargin = container.getWidth() - (posX + width);
        rlp.bottomMargin = container.getHeight() - (posY + height);

        mLayout = new RelativeLayout(getActivity());

        mLayout.addView(mWebView, rlp);
        // Kept hidden until onPageFinished, so the user never sees a blank or half-loaded page.
        mLayout.setVisibility(View.GONE);

        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event){
                // onKey fires for both the key down and the key up, so acting only on ACTION_UP
                // makes one press cause one step back or one close.
                if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (mWebView.canGoBack()) {
                        mBackHandler.sendEmptyMessage(WEBVIEW_GO_BACK);
                    } else {
                        mBackHandler.sendEmptyMessage(WEBVIEW_CLOSE);
                    }
                    return true;
                }
                return false;
            }
        });

        return mLayout;
    }

	private class CDWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            //Let the library decide how to handle this redirect
            if(CDAndroidNativeCalls.onEmbeddedBrowserEvent(EBROWSER_REDIRECT, url)) {
                view.loadUrl(url);
            }

            // Always returning true stops the WebView from loading on its own; a URL loads only
            // when native code agrees.
            return true;
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // An HTTP error response for the main frame closes the browser and is reported as
            // authFailed 1 with isOpen 0.
            if (request != null && !request.isForMainFrame()) { return; }
            internalCloseEmbeddedWebBrowser();

            Bundle data = new Bundle();
            data.putInt("authFailed", 1);
            data.putInt("isOpen", 0);

            CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_EMBEDDED_WEB_VIEW, data);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
                                              String host, String realm) {
            String username = null;
            String password = null;
            // Looks for a stored pair for this host and realm first. Otherwise it uses the static
            // credentials, but only if the host matches the host of param_url, ignoring case.
            if (handler.useHttpAuthUsernamePassword() && view != null) {
                String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
                if (credentials != null && credentials.length == 2) {
                    username = credentials[0];
                    password = credentials[1];
                } else {
                    String allowedHost = null;
                    try {
                        allowedHost = new URL(getArguments().getString("param_url")).getHost();
                    } catch (MalformedURLException e) {
                        Log.e(TAG, "onReceivedHttpAuthRequest: Unable to parse url." );
                    }
                    if (host != null && host.equalsIgnoreCase(allowedHost)) {
                        username = mAuthUsername;
                        password = mAuthPassword;
                    }
                }
            }
            if (username != null && password != null) {
                handler.proceed(username, password);
            }
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);

            Bundle data = new Bundle();
            // canGoBack is sent as 1 or 0 so native code can update its back control before each
            // page loads.
            data.putInt("canGoBack", mWebView.canGoBack() ? 1 : 0);

            CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_EMBEDDED_WEB_VIEW, data);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Each finished page makes the layout visible, so the first one reveals the browser.
            mLayout.setVisibility(View.VISIBLE);

            Bundle data = new Bundle();
            data.putInt("canGoBack", mWebView.canGoBack() ? 1 : 0);
            data.putInt("isOpen", 1);

            CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_EMBEDDED_WEB_VIEW, data);
        }
    }

    /**
     * Returns true without opening anything when the activity is not a StaticLibLoader; otherwise
     * it returns the result of openBrowser.
     */
    public static boolean openEmbeddedWebBrowser(Activity parentActivity, String url, String authUsername, String authPassword, int posX, int posY, int width, int height) {

        if (parentActivity instanceof StaticLibLoader == true) {

            Bundle arguments = new Bundle();
            arguments.putString("param_url", url);
            arguments.putInt("posX", posX);
            arguments.putInt("posY", posY);
            arguments.putInt("width", width);
            arguments.putInt("height", height);
            arguments.putString("authUsername", authUsername);
            arguments.putString("authPassword", authPassword);

            mAuthUsername = authUsername;
            mAuthPassword = authPassword;
            return openBrowser(parentActivity, arguments);
        }

        return true;
    }

    public static boolean openBrowser(Activity parentActivity, Bundle arguments) {
        // The cast requires a StaticLibLoader; openEmbeddedWebBrowser checks this before calling.
        StaticLibLoader activity = (StaticLibLoader)parentActivity;
        synchronized(mLock) {
            mParentActivity = activity;
            // Closing first keeps at most one browser open at a time.
            internalCloseEmbeddedWebBrowser();
        }

        View currentView = activity.getCurrentView();
        ViewGroup parentView = null;
        if ((currentView instanceof ViewGroup) == true) {
            parentView = (ViewGroup)currentView;
        }
        else {
            Object parent = currentView.getParent();
            if ((parent instanceof ViewGroup) == true) {
                parentView = (ViewGroup)parent;
            }
        }

        if (parentView == null) {
            Log.d(TAG, "openEmbeddedWebBrowser() - no current view or its parent is a viewgroup");
            // false means no ViewGroup could be found to hold the browser.
            return false;
        }

        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        CDEmbeddedWebView embeddedWebBrowser = new CDEmbeddedWebView();
        embeddedWebBrowser.setArguments(arguments);

        fragmentTransaction.add(parentView.getId(), embeddedWebBrowser);
        // The commit is asynchronous, so mEmbeddedWebView is set before its WebView exists.
        fragmentTransaction.commit();

        synchronized(mLock) {
            mEmbeddedWebView = embeddedWebBrowser;
        }

        return true;
    }
	/**
	 * Clears mEmbeddedWebView at once, although the removal commits later, so a second call does
	 * nothing.
	 */
	public static void internalCloseEmbeddedWebBrowser() {
        if (mParentActivity == null || mEmbeddedWebView == null) { return; }
        FragmentManager fm = mParentActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.remove(mEmbeddedWebView);
        fragmentTransaction.commit();
        mEmbeddedWebView = null;
    }
    public static void closeEmbeddedWebBrowser() {
        synchronized(mLock) {
            if (mParentActivity == null) { return; }

            mParentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized(mLock) {
                        // If nothing is open, it returns without reporting anything, so isOpen 0
                        // is sent only when a browser was actually removed.
                        if (mEmbeddedWebView == null) { return; }

                        internalCloseEmbeddedWebBrowser();
                    }

                    Bundle data = new Bundle();
                    data.putInt("isOpen", 0);

                    CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_EMBEDDED_WEB_VIEW, data);
                }
            });
        }
    }

	 /**
	  * Posts to the UI thread; if no browser is open when the task runs, it does nothing.
	  */
	 public static void embeddedWebBrowserGoBack() {

        synchronized(mLock) {
            if (mParentActivity == null) { return; }

            mParentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mEmbeddedWebView != null) {
                        mEmbeddedWebView.goBack();
                    }
                }
            });
        }
    }

}
