/*
 * Connects an Android activity to a CompanionUtilManager for a native game layer. onCreate creates
 * the manager and binds its service, and onActivityResult packs each request's result into a
 * Bundle that it passes to CDAndroidNativeCalls.deliverBundle. onDestroy disconnects and unbinds.
 * Sign-in, the title-id list and connect calls go straight to the manager. FriendListLoadTask
 * fetches the friend list in the background, parses it through MyHttpURLConnectionResponse and may
 * start a follow-up task after a rate-limit response; the status, JSON and error fields it writes
 * are shared under mLock and polled through getFriendsAsyncStatus and getFriendsRespondJSON.
 */
package com.dorralio.mynba2k20;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ralverio.companionutil.CompanionUtilException;
import com.ralverio.companionutil.CompanionUtilInitialInfo;
import com.ralverio.companionutil.CompanionUtilInitialInfoException;
import com.ralverio.companionutil.CompanionUtilManager;
import com.ralverio.companionutil.CompanionUtilNotSigninException;
import com.ralverio.companionutil.CompanionUtilServerData;
import com.ralverio.companionutil.CompanionUtilSigninData;
import com.ralverio.companionutil.CompanionUtilWebApiException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CDSonyCompGlue {
    /**
     * Passed to the CompanionUtilManager constructor; each request code below adds to it, e.g.
     * REQUEST_CONNECT_AND_START_GAME = 0xff + 0x100 = 0x1ff (511), and onActivityResult switches
     * on these exact values.
     */
    public static final int REQUEST_CODE_OFFSET = 0xff;

    public static final int REQUEST_CONNECT_AND_START_GAME = REQUEST_CODE_OFFSET + 0x100;
    public static final int REQUEST_DISCONNECT = REQUEST_CODE_OFFSET + 0x102;
    public static final int REQUEST_BIND_SERVICE = REQUEST_CODE_OFFSET + 0x103;
    public static final int REQUEST_UNBIND_SERVICE = REQUEST_CODE_OFFSET + 0x104;
    public static final int REQUEST_SIGNIN = REQUEST_CODE_OFFSET + 0x105;
    public static final int REQUEST_SIGNIN_AS_ANOTHER_USER = REQUEST_CODE_OFFSET + 0x106;

    public static final boolean DEBUG = false;

    public static final String TAG = CDSonyCompGlue.class.getSimpleName();

    public Activity mActivity;
	public String mClientID;
	public String mClientSecret;
	public boolean mUseDebugServer;
    public CompanionUtilManager mCompanionManager;

    /**
     * Handed to bindService in onCreate; handleMessage has no case branches, so every message it
     * receives is dropped.
     */
    public MyHandler mHandler;

    private static class MyHandler extends Handler {

        /**
         * Held weakly so that queued messages do not keep a finished activity in memory.
         */
        public final WeakReference<Activity> mActivity;

        public MyHandler(Activity activity) {
            super();
            mActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Returns early once the activity has been collected, so nothing runs against a
            // destroyed screen.
            Activity activity = mActivity.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
            default:
                break;
            }
        }
    }

    /**
     * Null until onCreate; filled through clearTitleIdList and addToTitleIdList, then handed as-is
     * to connectAndStartGame.
     */
    public ArrayList<String> mTitleIdList = null;

    // AsyncStatus
	public static final int ASYNC_STATUS_FAILED = 0;
	public static final int ASYNC_STATUS_CANCELED = 1;
	public static final int ASYNC_STATUS_NOT_AVAILABLE = 2;
	public static final int ASYNC_STATUS_NONE = 3;
	public static final int ASYNC_STATUS_SUCCESS = 4;
	public static final int ASYNC_STATUS_PENDING = 5;

    /**
     * Goes NONE to PENDING in getFriends, then SUCCESS or FAILED when a task finishes; a
     * rate-limited request leaves it PENDING while a new task is started, and
     * resetFriendsAsyncStatus returns it to NONE.
     */
    public int mFriendAsyncStatus = ASYNC_STATUS_NONE;
	/**
	 * Set together with the two fields below by handleResponse whenever it marks the request as
	 * failed.
	 */
	public int mFriendsErrorStatusCode;
	public String mFriendsErrorCode;
	public String mFriendsErrorMessage;
	/**
	 * Guards the friend status, JSON, error fields and mFriendListLoadTask, which the UI thread
	 * and the background task both touch.
	 */
	public Object mLock = new Object();
	public FriendListLoadTask mFriendListLoadTask;
	public String mFriendsResponseJSON = null;
	
	/**
	 * Credentials and the server choice are stored before bindService, because they are only
	 * consumed later when the bind result reaches onActivityResult under REQUEST_BIND_SERVICE.
	 */
	public void onCreate(Activity activity, Bundle savedInstanceState, boolean isDebug, String clientID, String clientSecret) {
		mActivity = activity;
		mUseDebugServer = isDebug;
		mClientID = clientID;
		mClientSecret = clientSecret;
		
 		mCompanionManager = new CompanionUtilManager(REQUEST_CODE_OFFSET);
		mHandler = new MyHandler(mActivity);
        mCompanionManager.bindService(mActivity, mHandler);
		mTitleIdList = new ArrayList<String>();
	}
	
	/**
	 * Each call sits in its own try so that a failing disconnect still lets unbindService run.
	 */
	public void onDestroy () {
		try {
			mCompanionManager.disconnect();
		} catch (CompanionUtilException e) {
			e.printStackTrace();
		}
		try {
			mCompanionManager.unbindService();
		} catch (CompanionUtilException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each handled request code produces a Bundle that starts with "requestCode" and is delivered
	 * with ANDROID_DELIVER_SONY_PSN; any other request code delivers nothing.
	 */
	public void onActivityResult (Activity activity, int requestCode, int resultCode, Intent data) {
   	 	Bundle b = null;
		Integer managerResult;
		CompanionUtilServerData serverData;
		CompanionUtilSigninData signinData;
		int errorCode, detailErrorCode;
		boolean initialInfoSet;
		
		switch (requestCode) {
		case REQUEST_CONNECT_AND_START_GAME:
		    serverData = (CompanionUtilServerData) mCompanionManager.getResult(requestCode, resultCode, data);
		    b = new Bundle();
		    b.putInt("requestCode", requestCode);
		    errorCode = serverData.getError();
		    b.putInt("errorCode", errorCode);
		    detailErrorCode = serverData.getDetailError();
		    b.putInt("detailErrorCode", detailErrorCode);
		    // Server details are added only when errorCode is -1; otherwise native code receives
		    // just the two error codes.
		    if (errorCode == -1) {
			    b.putString("ip", serverData.getIpAddress());
			    b.putString("name", serverData.getName());
			    b.putString("runningAppName", serverData.getRunningAppName());
			    b.putString("connectableGameNpTitleId", serverData.getConnectableGameNpTitleId());
			    b.putBoolean("isConnectableGame", serverData.isConnectableGame());
		    }
		    CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_SONY_PSN, b);
		    break;
		case REQUEST_DISCONNECT:
			managerResult = (Integer) mCompanionManager.getResult(requestCode, resultCode, data);
			b = new Bundle();
			b.putInt("requestCode", requestCode);
			b.putInt("managerResult", managerResult);
	 	    CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_SONY_PSN, b);
			break;
		case REQUEST_BIND_SERVICE: 
			managerResult = (Integer) mCompanionManager.getResult(requestCode, resultCode, data);
			b = new Bundle();
			b.putInt("requestCode", requestCode);
			b.putInt("managerResult", managerResult);
			// Initial info is configured only when the bind result is -1; for any other result the
			// "initialInfoSet" key is left out of the bundle.
			if (managerResult == -1) {
				initialInfoSet = true;
				CompanionUtilInitialInfo initialInfo;
				try {
					initialInfo = new CompanionUtilInitialInfo();
					initialInfo.setClientId(mClientID);
					initialInfo.setClientSecret(mClientSecret);
					// Server index 1 is chosen when debug was requested in onCreate, 0 otherwise.
					if (mUseDebugServer) {
						initialInfo.setServer(1);
					} else {
						initialInfo.setServer(0);
					}
					mCompanionManager.setInitialInfo(initialInfo);
					initialInfoSet = true;
				} catch (CompanionUtilInitialInfoException e) {
					Log.e(TAG, "setInitailInfo() already called");
					initialInfoSet = false;
				} catch (CompanionUtilException e) {
					e.printStackTrace();
					initialInfoSet = false;
				}
				b.putBoolean("initialInfoSet", initialInfoSet);
			}
	 	    CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_SONY_PSN, b);
			break;
		case REQUEST_UNBIND_SERVICE:
			managerResult = (Integer) mCompanionManager.getResult(requestCode, resultCode, data);
			b = new Bundle();
			b.putInt("requestCode", requestCode);
			b.putInt("managerResult", managerResult);
	 	    CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_SONY_PSN, b);
			break;
		case REQUEST_SIGNIN:
			signinData = (CompanionUtilSigninData) mCompanionManager.getResult(requestCode, resultCode, data);
			b = new Bundle();
			b.putInt("requestCode", requestCode);
			boolean canSignin = mCompanionManager.isSignin();
			// Empty strings are written when not signed in, so native code always finds both keys
			// present.
			if (canSignin) {
				String onlineId = mCompanionManager.getOnlineId();
				String accessToken = mCompanionManager.getAccessToken();
				b.putString("onlineID", onlineId);
				b.putString("accessToken", accessToken);
			} else {
				b.putString("onlineID", "");
				b.putString("accessToken", "");
			}
			b.putInt("errorCode", signinData.getError());
			b.putInt("detailErrorCode", signinData.getDetailError());
	 	    CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_SONY_PSN, b);
			break;
		case REQUEST_SIGNIN_AS_ANOTHER_USER:
			signinData = (CompanionUtilSigninData) mCompanionManager.getResult(requestCode, resultCode, data);
			b = new Bundle();
			b.putInt("requestCode", requestCode);
			boolean canSigninAnotherUser = mCompanionManager.isSignin();
			if (canSigninAnotherUser) {
				String onlineId = mCompanionManager.getOnlineId();
				String accessToken = mCompanionManager.getAccessToken();
				b.putString("onlineID", onlineId);
				b.putString("accessToken", accessToken);
			} else {
				b.putString("onlineID", "");
				b.putString("accessToken", "");
			}
			b.putInt("errorCode", signinData.getError());
			b.putInt("detailErrorCode", signinData.getDetailError());
	 	    CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_SONY_PSN, b);
			break;
		} // switch(requestCode)
	}

	public boolean isSignedIn() {
		return mCompanionManager.isSignin();
	}
	
	/**
	 * True only means the manager call did not throw; the sign-in data itself is read in
	 * onActivityResult's REQUEST_SIGNIN branch.
	 */
	public boolean signin() {
		try {
			mCompanionManager.signin();
			return true;
		} catch (CompanionUtilInitialInfoException e) {
			Log.e(TAG, "setInitailInfo() not called");
			return false;
		} catch (CompanionUtilException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Same contract as signin, with the result handled under REQUEST_SIGNIN_AS_ANOTHER_USER.
	 */
	public boolean signinAsAnotherUser() {
		try {
			mCompanionManager.signinAsAnotherUser();
			return true;
		} catch (CompanionUtilInitialInfoException e) {
			Log.e(TAG, "setInitailInfo() not called");
			return false;
		} catch (CompanionUtilException e) {
			e.printStackTrace();
			return false;
		}
	}

    
	public void clearTitleIdList() {
		mTitleIdList.clear();
	}
	
	public void addToTitleIdList(String titleID) {
		mTitleIdList.add(titleID);
	}
	
	/**
	 * Sends whatever titles were added since the last clearTitleIdList.
	 */
	public void connectAndStartGame() {
		mCompanionManager.connectAndStartGame(mTitleIdList);
	}
	
	public void disconnect() {
		mCompanionManager.disconnect();
	}
	
	
	// Starts retrieving the friend list in the background
	public void getFriends() {
		// A running task is cancelled first; since mFriendListLoadTask is then replaced, the old
		// task's cleanup no longer matches and leaves the new reference alone.
		synchronized (mLock) {
			if (mFriendListLoadTask != null) {
				mFriendListLoadTask.cancel(true);
			}
		
			mFriendAsyncStatus = ASYNC_STATUS_PENDING;
			mFriendListLoadTask = new FriendListLoadTask();

			// Started without parameters, so doInBackground skips its wait.
			mFriendListLoadTask.execute();
		}
	}
	
	public int getFriendsAsyncStatus() {
		synchronized (mLock) {
			return mFriendAsyncStatus;
		}
	}
	
	/**
	 * Holds the last successful body; it is not cleared by failures or new requests, so check
	 * getFriendsAsyncStatus for SUCCESS before using it.
	 */
	public String getFriendsRespondJSON() {
		synchronized (mLock) {
			return mFriendsResponseJSON;
		}
	}
	
	/**
	 * Only resets the status; a task still running can set it again when it finishes.
	 */
	public void resetFriendsAsyncStatus() {
		synchronized (mLock) {
			mFriendAsyncStatus = ASYNC_STATUS_NONE;
		}
	}
	
    public class WebApiError {
        public String code;
        public String message;
    }

    @SuppressWarnings("serial")
    public class WebApiException extends IOException {
        public int mstatusCode;
        public String mOption;
        public WebApiError mWebApiError = new WebApiError();

        public WebApiException(String detailMessage, int statusCode, WebApiError error) {
            super(detailMessage);
            mstatusCode = statusCode;
            mWebApiError = error;
            mOption = null;
        }

        public WebApiException(String detailMessage, int statusCode, String option, WebApiError error) {
            super(detailMessage);
            mstatusCode = statusCode;
            mWebApiError = error;
            mOption = option;
        }

        public int getStatusCode() {
            return mstatusCode;
        }

        public String getOption() {
            return mOption;
        }

        public WebApiError getError() {
            return mWebApiError;
        }
    }

	class FriendListLoadTask extends AsyncTask<Long, Void, String> {
		/**
		 * Codes compared with CompanionUtilWebApiException.getError(); the HTTP-based one adds the
		 * status to the base, 0x82F00000 + 429 (0x1AD) = 0x82F001AD.
		 */
		public static final int ERROR_CODE_BY_HTTP_STATUS_CODE_BASE = 0x82F00000;
		public static final int ERROR_INVALID_HTTP_STATUS_CODE = 0x82FFFFFF;
		public static final int ERROR_RATE_LIMIT_EXCEEDED_CODE_BY_HTTP_STATUS = ERROR_CODE_BY_HTTP_STATUS_CODE_BASE + 429;

		public static final int ERROR_CODE_BY_SERVER_ERROR_CODE_BASE = 0x82000000;
		public static final int ERROR_RATE_LIMIT_EXCEEDED_CODE_BY_SERVER_ERROR = 0x8220020B;
		public static final int ERROR_EXPIRED_ACCESS_TOKEN_CODE_BY_SERVER_ERROR = 0x82200202;

		public FriendListLoadTask() {
			super();
		}

		public WebApiException mWebApiException;
		public CompanionUtilWebApiException mCompanionUtilWebApiException;
		
		@Override
		public String doInBackground(Long... params) {
			// params[0] is compared to currentTimeMillis as a deadline: if it is cTime + 5000, the
			// thread sleeps 5000 ms; a value already past or zero means no wait.
			if (params.length != 0 && params[0] != 0){
				long cTime = System.currentTimeMillis();
				if (cTime < params[0]) {
					try {
						Thread.sleep(params[0] - cTime);
			    	} catch (InterruptedException e) {
			    		// An interrupted wait is logged and the request still goes ahead.
			    		Log.d(TAG, "FriendListLoadTask : Thread interrupted for some reason.");
			    		e.printStackTrace();
			    	}
				}
			}
			
			// Cleared so that onPostExecute only sees exceptions raised by this run.
			mWebApiException = null;
			mCompanionUtilWebApiException = null;
		    HttpURLConnection conn = null;
			try {
				String urlPath = "v1/users/" + mCompanionManager.getOnlineId() + "/friendList?friendStatus=friend";
				conn = mCompanionManager.psnWebApiGetUrlConnection("userProfile", urlPath);
				// A null connection falls through to return null with no exception recorded, which
				// onPostExecute reports as an unknown error.
				if (conn != null) {
					conn.setRequestMethod("GET");
					conn.setDoInput(true);
					// Redirects are not followed, so a 3xx status reaches handleResponse's error
					// branch.
					conn.setInstanceFollowRedirects(false);
					conn.setConnectTimeout(30 * 1000);
					conn.setReadTimeout(30 * 1000);
					conn.connect();
					MyHttpURLConnectionResponse response = new MyHttpURLConnectionResponse();
					// Gives handleResponse this task so that it can skip writing shared state
					// after a cancel.
					response.mTask = this;
					return response.handleResponse(conn);
				}
			} catch (WebApiException e) {
				mWebApiException = e;
			} catch (CompanionUtilWebApiException e) {
				mCompanionUtilWebApiException = e;
			} catch (CompanionUtilNotSigninException e) {
				e.printStackTrace();
			} catch (ProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalAccessError e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} finally {
				// Safe to close here because handleResponse has fully read and closed the stream
				// before returning.
				if (conn != null) {
					conn.disconnect();
				}
			}
			return null;
		}
		
		/**
		 * Replaces the current task under the lock before this task's own cleanup runs, so that
		 * cleanup sees a different reference and does not null the new task; cTime becomes
		 * params[0] of the new task.
		 */
		public void tryAgain(long cTime){
			Log.d(TAG, "FriendListLoadTask : status code 429, going to retry in (" + cTime + ") ms");
			synchronized (mLock) {
				mFriendListLoadTask = new FriendListLoadTask();
				mFriendListLoadTask.execute(cTime);
			}
		}
		
		@Override
		public void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// A non-null result comes only from a 200 response with a non-empty body.
			if (result != null){
				synchronized (mLock) {
					mFriendsResponseJSON = result;
					mFriendAsyncStatus = CDSonyCompGlue.ASYNC_STATUS_SUCCESS;
				}
			} else {
				//Check if rate limit reached and opt out
				
				if (mWebApiException != null) {
					// A 429 carrying the reset header triggers another task; a header of "30"
					// gives tryAgain(30 * 1000L) = 30000.
					if (mWebApiException.getStatusCode() == 429 && mWebApiException.getOption() != null) {
						tryAgain(Long.parseLong(mWebApiException.getOption()) * 1000L);
					} else {
						Log.d(TAG, "FriendListLoadTask : Failed with status code (" + mWebApiException.getStatusCode() + ")");
						synchronized (mLock) { mFriendAsyncStatus = ASYNC_STATUS_FAILED; }
					}
				} else if (mCompanionUtilWebApiException != null) {
		            // Either server-side rate-limit code counts as rate limiting.
		            int error = mCompanionUtilWebApiException.getError();
		            if (error == ERROR_RATE_LIMIT_EXCEEDED_CODE_BY_SERVER_ERROR || 
		                error == ERROR_RATE_LIMIT_EXCEEDED_CODE_BY_HTTP_STATUS) {
		                String option = mCompanionUtilWebApiException.getOption();
		                // Retry after the number of seconds given in the option
		                if (option != null) {
		                    tryAgain(Long.parseLong(option) * 1000L);
		                } else {
		                	Log.d(TAG, "FriendListLoadTask : Exceeded rate limit, but no option giving so not trying again");
		                	synchronized (mLock) { mFriendAsyncStatus = ASYNC_STATUS_FAILED; }
		                }
		            } else {
					Log.d(TAG, "FriendListLoadTask : Failed with error code (" + mCompanionUtilWebApiException.getError() + ")");
					synchronized (mLock) { mFriendAsyncStatus = CDSonyCompGlue.ASYNC_STATUS_FAILED; }
		            }
				} else {
					// Reached for a null connection, a not-signed-in, protocol or other IO
					// exception, and a 200 response whose body was empty.
					Log.d(TAG, "FriendListLoadTask : Failed with unknown error");
					synchronized (mLock) { mFriendAsyncStatus = CDSonyCompGlue.ASYNC_STATUS_FAILED; }
				}
			}
			
			// Clears the reference only if no newer task has replaced this one.
			synchronized (mLock) {
				if (mFriendListLoadTask == this) {
					mFriendListLoadTask = null;
				}
			}
		}
		
		@Override
		public void onCancelled(String result) {
			// The one-argument onCancelled callback exists from API 11, so super is called only
			// there; both variants clear the reference the same way.
			if (Build.VERSION.SDK_INT >= 11) {
				super.onCancelled(result);
			}

			synchronized (mLock) {
				if (mFriendListLoadTask == this) {
					mFriendListLoadTask = null;
				}
			}
		}
		
		@Override
		public void onCancelled() {
			super.onCancelled();
			
			synchronized (mLock) {
				if (mFriendListLoadTask == this) {
					mFriendListLoadTask = null;
				}
			}
		}
	}

	/**
	 * Turns an HTTP response into the body string or an exception, writing the shared friend state
	 * under mLock along the way.
	 */
	public class MyHttpURLConnectionResponse {
        private FriendListLoadTask mTask;

        public String handleResponse(HttpURLConnection conn) throws IOException {
        	String jsonData = null;
        	int responseCode = conn.getResponseCode();

            // Integer division rounds the status down to its hundred, e.g. 404 / 100 * 100 = 400
            // and 429 gives 400.
            switch (responseCode / 100 * 100) { // switch by http statuscode
            case 200:
                try {
                    jsonData = getResponse(conn.getInputStream());
                    if (jsonData != null) {
                        synchronized (mLock) {
                            // The task being null or still active is required before storing, so a
                            // cancelled request cannot overwrite newer results.
                            if (mTask == null || !mTask.isCancelled()) {
	                		mFriendsResponseJSON = jsonData;
    						mFriendAsyncStatus = CDSonyCompGlue.ASYNC_STATUS_SUCCESS;
                            }
        				}
                    } else {
                        // An empty 200 body is recorded as a failure, and null is returned.
                        synchronized (mLock) {
                            mFriendsErrorCode = "";
                            mFriendsErrorMessage = "jsonData == null";
                            mFriendsErrorStatusCode = responseCode;
    						mFriendAsyncStatus = CDSonyCompGlue.ASYNC_STATUS_FAILED;
                        }
                    }
                } catch (Exception e) {
                    // Any exception while reading is logged and recorded as a failure with the
                    // same message as an empty body.
                    Log.e(TAG, "Error in FriendListLoadTask");
                    Log.e(TAG, "Error: " + e.getClass().getSimpleName() + ":" + e.getMessage());
                    Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
                    synchronized (mLock) {
	                    mFriendsErrorCode = "";
	                    mFriendsErrorMessage = "jsonData == null";
	                    mFriendsErrorStatusCode = responseCode;
						mFriendAsyncStatus = CDSonyCompGlue.ASYNC_STATUS_FAILED;
                    }
                }
                return jsonData;

            case 100:
            case 400:
            case 300:
            case 500: {
                // Error Code when Exception or Error happens
                String errorCode = "";
                String errorMessage = "";

                // Reads the rate limit header
                String rateLimitReset = getHeader(responseCode, conn);
                try {
                    String json = getResponse(conn.getErrorStream());
                    if (json != null) {
                        // Expects {"error":{"code":..,"message":..}}; if a key is missing, the
                        // JSONException is logged and the fields keep whatever was read so far,
                        // e.g. code set and message still empty.
                        JSONObject dataObject = new JSONObject(json);
                        JSONObject obj = dataObject.getJSONObject("error");
                        errorCode = obj.getString("code");
                        errorMessage = obj.getString("message");
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error in FriendListLoadTask");
                    Log.e(TAG, "Error: " + e.getClass().getSimpleName() + ":" + e.getMessage());
                    Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
                } catch (Exception e) {
                    Log.e(TAG, "Error in FriendListLoadTask");
                    Log.e(TAG, "Error: " + e.getClass().getSimpleName() + ":" + e.getMessage());
                    Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
                }
                // Throwing here skips the status update below, so the status stays PENDING while
                // onPostExecute starts another task.
                if (rateLimitReset != null) {
                    throw new WebApiException(errorMessage, responseCode, rateLimitReset, new WebApiError());
                }
                synchronized (mLock) {
                    mFriendsErrorCode = errorCode;
                    mFriendsErrorMessage = errorMessage;
                    mFriendsErrorStatusCode = responseCode;
					mFriendAsyncStatus = CDSonyCompGlue.ASYNC_STATUS_FAILED;
                }
                return null;
            }
            default:
            	// Covers statuses outside 100 to 599; getResponseCode returns -1 when no valid
            	// status line is read, and -1 / 100 * 100 = 0 lands here.
            	Log.e(TAG, "got invalid response:" + responseCode);
                synchronized (mLock) {
                    mFriendsErrorCode = "";
                    mFriendsErrorMessage = "unknown statusCode";
                    mFriendsErrorStatusCode = responseCode;
					mFriendAsyncStatus = CDSonyCompGlue.ASYNC_STATUS_FAILED;
                }
                // Thrown after the status is set to FAILED; doInBackground stores it and
                // onPostExecute logs the code and sets FAILED again.
                throw new WebApiException("unexpected statuscode", responseCode, new WebApiError());
            }
        }

        /**
         * Reads the whole stream in 1024-byte chunks and decodes it as UTF-8; it returns null for
         * a null stream, an empty body or any read error, and closes both streams in every case.
         */
        private String getResponse(InputStream stream) {
            String response = null;
            if (stream != null) {
                try {
                    byte[] buffer = new byte[1024];
                    int length;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    try {
                        while ((length = stream.read(buffer)) > 0) {
                            baos.write(buffer, 0, length);
                        }
                        if (baos.size() > 0) {
                            byte[] bytes = baos.toByteArray();
                            response = new String(bytes, "UTF-8");
                        }
                    } finally {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            Log.w(TAG, "close(in) failed:" + e.getMessage());
                        }

                        try {
                            baos.close();
                        } catch (IOException e) {
                            Log.w(TAG, "close(out) failed:" + e.getMessage());
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
                }
            }
            return response;
        }

        /**
         * Returns the X-RateLimit-Next-Available header only when the status is 429, and null for
         * other statuses or when the header is absent.
         */
        private String getHeader(int respStatusCode, HttpURLConnection connection) {
            String rateLimitReset = null;
            if (respStatusCode == 429) {
                // rate limit exceeded
                rateLimitReset = connection.getHeaderField("X-RateLimit-Next-Available");
            }
            return rateLimitReset;
        }
    }
}
