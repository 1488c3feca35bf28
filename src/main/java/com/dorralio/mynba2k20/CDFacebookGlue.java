/*
 * Bridges the Facebook SDK to the game's native layer, reporting results through
 * CDAndroidNativeCalls. onCreate must run first: it initializes the SDK and registers the login
 * and game-request callbacks on one CallbackManager. It also starts access-token tracking and
 * fetches deferred app links. Login, permission and dialog calls start SDK flows whose outcomes
 * return through onActivityResult into those callbacks. mRequestedNewPermissions is set by
 * requestPermissions and cleared by the login callbacks; it decides whether a permission result is
 * reported too. Graph requests block and return raw response text or error text, and event logging
 * works only after newLogger.
 */
package com.dorralio.mynba2k20;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;

public class CDFacebookGlue {
    public static final String TAG = "CDFacebookGlue";
    public static final boolean DEBUG = false;
    public Activity mActivity = null;

    // Needed to route Facebook callbacks from results via startActivityForResult()
	public CallbackManager mCallbackManager = null;
	
	/**
	 * Fires whenever the current access token changes, including on logout, so the native side
	 * gets the new token or an empty string.
	 */
	public AccessTokenTracker mAccessTokenTracker = null;
	
	/**
	 * Its outcome arrives through mCallbackManager, so results are only delivered if
	 * onActivityResult forwards Facebook request codes.
	 */
	public GameRequestDialog mGameRequestDialog = null;
	
	public boolean mRequestedNewPermissions = false; // Set while a permission request is pending
	
	/**
	 * Stays null until newLogger is called, and logEvent and logPurchase silently do nothing while
	 * it is null.
	 */
	public AppEventsLogger mAppEventsLogger = null;

    /**
     * Must run before any other method, since every later call uses mActivity, mCallbackManager,
     * mAccessTokenTracker or mGameRequestDialog created here; application_id is not read.
     */
    public void onCreate(Activity Activity, Bundle savedInstanceState, String application_id) {
        mActivity = Activity;
        
        FacebookSdk.sdkInitialize(mActivity.getApplicationContext());
        AppEventsLogger.activateApp(mActivity.getApplication());

		mCallbackManager = CallbackManager.Factory.create();
		// Gives the picker activity a static reference to this instance.
		CDFacebookPickFriendsActivity.setFacebookGlue(this);
				
		// Facebook stuff
        FacebookSdk.setIsDebugEnabled(false);
        FacebookSdk.clearLoggingBehaviors();

		// Callback registration
		mAccessTokenTracker = new AccessTokenTracker() {
			@Override
			public void onCurrentAccessTokenChanged(
					AccessToken oldAccessToken,
					AccessToken currentAccessToken) {
				// Send the new access token (or an empty one) to the native side
				if (currentAccessToken != null) {
					CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_ACCESS_TOKEN, currentAccessToken.getToken());
				} else {
					CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_ACCESS_TOKEN, "");
				}
				// Success is reported even when the token became null.
				CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_SUCCESS, true);
			}
		};
		// Start receiving access token changes
		mAccessTokenTracker.startTracking();
		
		// Callback registration
		LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
		    @Override
			public void onSuccess(LoginResult loginResult) {
				AccessToken myaccesstoken;
				myaccesstoken = AccessToken.getCurrentAccessToken();
				// A success with no current token reports neither token nor success, but the
				// permission result below is still delivered.
				if (myaccesstoken!=null) {
					CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_ACCESS_TOKEN, myaccesstoken.getToken());
					CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_SUCCESS, true);
				}
				// Only a flow started by requestPermissions sets this flag, so a plain authorize
				// login reports no permission result.
				if (mRequestedNewPermissions) {
					// Report that the requested permissions were granted
					CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_PERMISSION_RESULT, true);
					mRequestedNewPermissions = false;
				}
		    }

		    @Override
			public void onCancel() {
				if(mRequestedNewPermissions) {					
					// Report that the permission request did not go through
					CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_PERMISSION_RESULT, false);
					mRequestedNewPermissions = false;
				}
		    }

		    @Override
			public void onError(FacebookException exception) {
				// Login errors always send the message, while the permission result is sent only
				// if a permission request was pending.
				CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_ERROR_MSG, exception.getMessage());
				if(mRequestedNewPermissions) {
					// Report that the permission request did not go through
					CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_PERMISSION_RESULT, false);
					mRequestedNewPermissions = false;
				}
			}
		});		
		
		
		// Gamerequest dialog support
		mGameRequestDialog = new GameRequestDialog(mActivity);
		mGameRequestDialog.registerCallback(mCallbackManager,
                new FacebookCallback<GameRequestDialog.Result>() {
                    @Override
                    public void onSuccess(GameRequestDialog.Result result) {
                        // A success with a null request id is treated like a cancel, so native
                        // code gets JOIN_CANCELED in both cases.
                        String id = result.getRequestId();
                        if (id != null) {
                            CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_JOIN_SUCCESS, true);
                        }
                        else {
                            Log.i("DorraLio", "GameRequestDialog() Cancelled");
                            CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_JOIN_CANCELED, true);
                        }
                    }

                    @Override
                    public void onCancel() {
                        Log.i("DorraLio","GameRequestDialog() Cancelled");
                        CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_JOIN_CANCELED, true);
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Log.e("DorraLio","GameRequestDialog() error! "  + error.getMessage());
                        CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_ERROR_MSG, error.getMessage());
                    }
                });

        // FacebookAppLink
        FacebookDeferredAppLink();
    }
    
	public void onStart() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
    	AppEventsLogger.onContextStop();
	}

	public void onDestroy() {
		// important, must stop to stop callbacks when activity dies
		mAccessTokenTracker.stopTracking();
	}

	public void onSaveInstanceState(Bundle outState) {
	}
	
	
    /**
     * Without this forwarding none of the callbacks registered in onCreate would run; results with
     * non-Facebook request codes are ignored here.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Callback the result to Facebook
        if (FacebookSdk.isFacebookRequestCode(requestCode)) {
        	mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The silent path starts no login: a valid token reports nothing, and a missing or expired one
     * reports only an error message. The interactive path's result comes back through the
     * LoginManager callback.
     */
    public void authorize(boolean silent) {
        LoginManager manager = LoginManager.getInstance();
        if (manager != null) {
            if (silent) {
                AccessToken token = AccessToken.getCurrentAccessToken();
                if (token == null || token.isExpired()) {
                    // Feedback about error!!!
                    CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_ERROR_MSG, "Silent login, token is null or expired");
                }
            }
            else {
                manager.logInWithReadPermissions(mActivity,
                        Arrays.asList(new String[]{"public_profile", "user_friends"}));
            }
        }
        else {
            // Feedback about error!!!
            CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_ERROR_MSG, "LoginManager is null");
        }
    }

	public boolean isSessionValid() {
    	boolean retStatus = false;
		AccessToken token = AccessToken.getCurrentAccessToken();
		if (token != null && !token.isExpired()) {
			retStatus = true;
		}

        return retStatus;
    }
	
    /**
     * Blocks the calling thread in executeAndWait until the Graph response arrives. It returns the
     * raw response body on success, the error body or error text on failure, and an empty string
     * when there is no valid token.
     */
    public String request(String graphPath, Bundle params, String httpMethod, byte[] pict) {
        String out = new String("");

    	Bitmap bitmap;
    	// When pict decodes to a bitmap it is added to params under "picture", so params must be
    	// non-null in that case.
    	if (pict != null && pict.length > 0) {
    		bitmap = BitmapFactory.decodeByteArray(pict, 0, pict.length);
    		if (bitmap != null) {
    			params.putParcelable("picture", bitmap);
    		}
    	}
    	
		HttpMethod m = null;
		// Matching ignores case, so "get" and "Get" both give GET; any other string leaves m null,
		// and httpMethod must not be null.
		if (0 == httpMethod.compareToIgnoreCase("GET"))
			m = HttpMethod.GET;
		else if (0 == httpMethod.compareToIgnoreCase("POST"))
			m = HttpMethod.POST;
		else if (0 == httpMethod.compareToIgnoreCase("DELETE"))
			m = HttpMethod.DELETE;
		
		AccessToken token = AccessToken.getCurrentAccessToken();
		if (token != null && !token.isExpired()) {
			GraphRequest graphRequest = new GraphRequest(token, graphPath, params, m);
			GraphResponse response = GraphRequest.executeAndWait(graphRequest);
			FacebookRequestError err = response.getError();
			if (err == null)
				out = response.getRawResponse();
			else
				out = (err.getRequestResultBody() != null) ? err.getRequestResultBody().toString() : err.toString();
		}
    	
        return out;
    }
    
    /**
     * Same token check and result rules as the four-argument version, but always a GET on
     * graphPath with no parameters.
     */
    public String request(String graphPath) {
        String out = new String("");
    	
		AccessToken token = AccessToken.getCurrentAccessToken();
		if (token != null && !token.isExpired()) {
			GraphResponse response = GraphRequest.executeAndWait(
					GraphRequest.newGraphPathRequest(token, graphPath, null));
			FacebookRequestError err = response.getError();
			if (err == null)
				out = response.getRawResponse();
			else
				out = (err.getRequestResultBody() != null) ? err.getRequestResultBody().toString() : err.toString();
		}

        return out;
    }

   	/**
   	 * Returns the text "true" or "false" rather than a boolean; logging out also makes the token
   	 * tracker deliver an empty token.
   	 */
   	public String logout() {
		// Facebook log out
        boolean isLoggedOut=true;
        LoginManager manager = LoginManager.getInstance();
        if (manager != null) {
            manager.logOut();
        }
        else {
            isLoggedOut = false;
        }
        
        String out = (isLoggedOut) ? "true" : "false";

        return out;
    }
 
    public void joinRequestDialog(final String message, final String toID, final String deepLinkData) {
        final Bundle params = new Bundle();
        
		// The dialog is built and shown on the UI thread, and its result arrives through the
		// callback registered in onCreate.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GameRequestContent.Builder gameRequestContent = new GameRequestContent.Builder();
				gameRequestContent.setMessage(message);
				gameRequestContent.setTo(toID);
				gameRequestContent.setData(deepLinkData);
				// Build request content
				GameRequestContent build = gameRequestContent.build();
				// Present request dialog
				mGameRequestDialog.show(build);
	        }
		});
    }
    
    /**
     * Compares each granted permission ignoring case, for example "USER_FRIENDS" matches
     * "user_friends"; a null or expired token gives false.
     */
    public boolean hasPermission(final String permission) {
		AccessToken atok = AccessToken.getCurrentAccessToken();
		boolean bHasPermission = false;
		if (atok != null)
			if (!atok.isExpired()) {
				for(String p : atok.getPermissions()) {
					if(0 == p.compareToIgnoreCase(permission)) {
						bHasPermission = true;
					}
				}
			}
		
		return bHasPermission;
    }
    
    public void requestPermissions(final String[] permission, final boolean isPublishPermission) {
		// Set before the login flow starts so that whichever login callback fires reports a
		// permission result and clears the flag.
		mRequestedNewPermissions = true;
		
		// Copies the array into a new list before it is handed to the UI-thread runnable.
		final List<String> fNewPermissions = new ArrayList<String>( Arrays.asList(permission));
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Request publish permissions
				if(isPublishPermission)
					LoginManager.getInstance().logInWithPublishPermissions(mActivity, fNewPermissions);
				else
					LoginManager.getInstance().logInWithReadPermissions(mActivity, fNewPermissions);
			}
		});
    }
    
    public void openFriendPicker (final String titleText, boolean friendPickerMode) {
        // The friend picker is not supported, report failure in either mode
        if (friendPickerMode) {
            CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_PICK_FRIENDS_RESULT, false);
        }
        else {
            CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_PICK_FRIENDS_RESULT, false);
        }
    }
    
    /**
     * Must be called before logEvent or logPurchase have any effect; calling it again replaces the
     * logger.
     */
    public void newLogger() {
    	mAppEventsLogger = AppEventsLogger.newLogger(mActivity);
    }

    public void logEvent(String evstring, Bundle parameters) {
    	if (mAppEventsLogger != null) {
	        if (parameters != null) {
	        	mAppEventsLogger.logEvent(evstring, parameters);
	        }
	        else {
	        	mAppEventsLogger.logEvent(evstring);
	        }
    	}
    }
    
    /**
     * Always logs in US dollars, with price converted through BigDecimal(double).
     */
    public void logPurchase(double price, Bundle parameters) {
    	if (mAppEventsLogger != null) {
    		BigDecimal bd = new BigDecimal(price);
    		Currency g = Currency.getInstance("USD");
	        if (parameters != null) {
	        	mAppEventsLogger.logPurchase(bd, g, parameters);
	        }
	        else {
	        	mAppEventsLogger.logPurchase(bd, g);
	        }
    	}
    }

    public void FacebookDeferredAppLink() {
    	AppLinkData.fetchDeferredAppLinkData(mActivity.getApplicationContext(), new AppLinkData.CompletionHandler() {

    	    @Override
    	    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
    	        //process app link data
    	    	if (appLinkData!=null) {
	    	    	Uri target = appLinkData.getTargetUri();
	    	    	// Only links using the game's own scheme are forwarded
	    	    	if (target != null && target.toString().indexOf("cd2k")==0) {
	    	    		String query = target.getQuery();
	    	    	    String out = Uri.decode(query);
	    	    		if (query!=null) {
	    	    			Log.i(TAG, "Incoming deep link query from facebook: " + out);
	    	    			CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_GENERAL_DEEP_LINKING, out);
	    	    		}
	    	    	}
    	    	}
    	    }
    	});             
   }
    
}
