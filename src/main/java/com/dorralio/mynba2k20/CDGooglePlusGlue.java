/*
 * Connects an Android activity to Google Play Games sign-in, achievements and leaderboards, and
 * reports the outcomes to native code through the CDAndroidNativeCalls deliver methods. The host
 * must call onCreate first, which stores the activity and loads the persisted silent-login flag.
 * It then calls initGlue, which builds mGoogleSignInClient when Play Services is available, and it
 * must forward onActivityResult. signIn either tries a silent sign-in or launches the interactive
 * intent. The interactive path comes back through onActivityResult, which delivers player info
 * through deliverPlayerInfo, starts a resolution screen, or records a cancel. mAllowSilentLogins
 * is shared state mirrored into SharedPreferences: a cancel turns it off and an explicit
 * interactive sign-in turns it back on.
 */
package com.dorralio.mynba2k20;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class CDGooglePlusGlue {

	public static final boolean DEBUG = false;

	public static final String TAG = "CDGooglePlusGlue";
	/**
	 * Preference key, in the preferences file named TAG, under which mAllowSilentLogins is stored
	 * so the user's choice survives app restarts.
	 */
	public static final String ALLOW_SILENT = TAG + "_GooglePlus_Silent";

	/**
	 * These request codes let onActivityResult tell apart the interactive sign-in intent, the
	 * resolution screen for a failed sign-in, and the Games UI screens launched by the show
	 * methods.
	 */
	public static final int REQUEST_CODE_SIGN_IN = 26141;
	public static final int REQUEST_CODE_RESOLVE_ERR = 26142;
	public static final int REQUEST_CODE_GPLUS_INTENT = 26143;


	/**
	 * Set only by onCreate; nearly every other method dereferences it, so onCreate must run before
	 * any of them.
	 */
	public Activity mActivity = null;
	/**
	 * When false, signIn(true) attempts nothing and returns false; only signIn(false) sets it back
	 * to true.
	 */
	public boolean mAllowSilentLogins = true;
	/**
	 * Stays null until initGlue finds Play Services available; signIn and the sign-in branch of
	 * onActivityResult check for null and do nothing without it.
	 */
	public GoogleSignInClient mGoogleSignInClient;

	public CDGooglePlusGlue() {
	}

	public void onStart() {
	}

	public void onStop() {
	}

	/**
	 * On first run the key is absent, so true is written back; later launches then read the stored
	 * value, which may since have been set to false by a cancel.
	 */
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		mActivity = activity;

		// check for silent login preference, else default to true...
		SharedPreferences settings = mActivity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		if (settings.contains(ALLOW_SILENT)) {
			mAllowSilentLogins = settings.getBoolean(ALLOW_SILENT, true);
		}
		else {
			mAllowSilentLogins = true;

			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(ALLOW_SILENT, mAllowSilentLogins);
			editor.commit();
		}
	}

	/**
	 * Null player yields an empty Bundle; the URL keys exist only when the matching has* flag is
	 * true, so readers should test the flag before reading the URL.
	 */
	private Bundle bundlePlayerInfo(Player player){
		Bundle playerBundle = new Bundle();
		if (player != null) {
			playerBundle.putString("displayName", player.getDisplayName());
			playerBundle.putString("playerId", player.getPlayerId());

			playerBundle.putBoolean("hasIconImage", player.hasIconImage());
			if (player.hasIconImage()) {
				String iconImageURL = player.getIconImageUri().toString();
				playerBundle.putString("iconImageURL", iconImageURL);
			}

			playerBundle.putBoolean("hasHiResImage", player.hasHiResImage());
			if (player.hasHiResImage()) {
				String hiResImageURL = player.getHiResImageUri().toString();
				playerBundle.putString("hiResImageURL", hiResImageURL);
			}
		}
		return playerBundle;
	}

	/**
	 * Fetches the current Player asynchronously for the given account; success delivers the bundle
	 * as GAME_CONNECTED, failure delivers "Code: -2", distinct from the "Code: -1" used for a null
	 * account.
	 */
	private void deliverPlayerInfo(GoogleSignInAccount account) {
		Games.getPlayersClient(mActivity, account)
				.getCurrentPlayer()
				.addOnCompleteListener(mActivity, new OnCompleteListener<Player>() {
					@Override
					public void onComplete(Task<Player> task) {
						if (task.isSuccessful()) {
							Player player = task.getResult();
							Bundle theInfo = bundlePlayerInfo(player);
							CDAndroidNativeCalls.deliverObject(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_GAME_CONNECTED, theInfo);
						}
						else {
							CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_GAME_CONNECTION_FAILED, "Code: -2");
						}
					}
				});
	}

	/**
	 * Request codes other than the three constants fall through every branch and are ignored.
	 */
	public void onActivityResult(Activity activity, int requestCode, int responseCode, Intent intent) {
		if (requestCode == REQUEST_CODE_RESOLVE_ERR) {
			switch (responseCode) {
				case Activity.RESULT_OK:
					Log.d(TAG, "onActivityResult(): Connecting!");

					// A completed resolution retries sign-in silently, and only when the client
					// exists and silent logins are still allowed; signIn(true) then does the
					// delivering.
					if (mGoogleSignInClient != null && mAllowSilentLogins) {
						signIn(true);
					}
					break;
				case Activity.RESULT_CANCELED:
					Log.d(TAG, "onActivityResult(): Canceled Google+ login");
					// Cancelling turns silent logins off and persists that, so later launches do
					// not retry silently until the user calls signIn(false).
					SharedPreferences settings = mActivity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
					mAllowSilentLogins = false;
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean(ALLOW_SILENT, mAllowSilentLogins);
					editor.commit();

					CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_LOGIN_CANCELED, true);
					break;
				// Reconnect-required is only logged; native code receives no delivery for it.
				case GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED:
					Log.d(TAG, "onActivityResult(): RESULT_RECONNECT_REQUIRED");
					break;
				case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED:
				case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED:
					Log.e(TAG, "onActivityResult(): Sign-in failed response code = " + responseCode);
					// The raw result code is sent as text, e.g. a code of 10002 is delivered as
					// "Code: 10002".
					CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_GAME_CONNECTION_FAILED, "Code: " + Integer.toString(responseCode));
					break;
				default:
					Log.e(TAG, "onActivityResult(): Unknown response code! responseCode = " + responseCode);
					break;
			}
		}
		else if (requestCode == REQUEST_CODE_GPLUS_INTENT) {
			// delivered from showAchievements, showLeaderboard or showLeaderboards intent....
		}
		else if(requestCode == REQUEST_CODE_SIGN_IN) {
			// Sign-in results arriving before initGlue has built the client are dropped without
			// any delivery.
			if (mGoogleSignInClient != null) {

				GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
				if (result.isSuccess()) {
					GoogleSignInAccount signedInAccount = result.getSignInAccount();
					if (signedInAccount != null) {
						deliverPlayerInfo(signedInAccount);
					}
					else {
						Log.e(TAG, "onActivityResult(): Google SignIn failed, account is null");
						CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_GAME_CONNECTION_FAILED, "Code: -1");
					}
				}
				else {
					Status status = result.getStatus();
					// A resolvable failure opens the resolution screen; its result returns under
					// REQUEST_CODE_RESOLVE_ERR above, which can then loop back into a silent
					// signIn.
					if (status.hasResolution()) {
						try {
							status.startResolutionForResult(mActivity, REQUEST_CODE_RESOLVE_ERR);
						}
						catch (IntentSender.SendIntentException e) {
							Log.e(TAG, "onActivityResult(): Failed to send resolution intent");
							CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_GAME_CONNECTION_FAILED, "Code: Failed to send resolution intent");
						}
					}
					else if (status.isCanceled()) {
						Log.d(TAG, "onActivityResult(): Canceled Google+ login");
						SharedPreferences settings = mActivity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
						mAllowSilentLogins = false;
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean(ALLOW_SILENT, mAllowSilentLogins);
						editor.commit();

						CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_LOGIN_CANCELED, true);
					}
                    else {
                        Log.e(TAG, "onActivityResult(): Sign-in failed response code = " + status.getStatusCode());

                        String statusMessage = status.getStatusMessage();
                        // The status message is preferred; when it is null the numeric status code
                        // is sent instead, e.g. "Code: 8".
                        CDAndroidNativeCalls.deliverString(
                                CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_GAME_CONNECTION_FAILED,
                                statusMessage == null ? ("Code: " + Integer.toString(status.getStatusCode())) : statusMessage
                        );
                    }
				}
			}
		}
	}

	/**
	 * Must run after onCreate. Without Play Services it shows the platform install/update dialog
	 * and leaves mGoogleSignInClient null, so signIn will return false; the dialog's request code
	 * 0 matches no branch in onActivityResult.
	 */
	public void initGlue() {
		int checkGooglePlayServiceAvail = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mActivity);
		if (checkGooglePlayServiceAvail != ConnectionResult.SUCCESS) {
			// This brings up a dialog to install Google Play Services.
			Dialog errorDlg = GoogleApiAvailability.getInstance().getErrorDialog(mActivity, checkGooglePlayServiceAvail, 0 /* requestCode */);
			if (errorDlg != null) {
				errorDlg.show();
			}
		}
		else {
			// Initialize the GoogleSignInClient.
			GoogleSignInOptions signInOptions =
					new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
							.build();
			mGoogleSignInClient = GoogleSignIn.getClient(mActivity, signInOptions);
		}
	}

	/**
	 * Checks only whether Play Services is available on the device, not whether a user is signed
	 * in; loadAchievements uses it as its gate.
	 */
	public boolean isConnected() {
        return (isGooglePlayServicesAvailable() == ConnectionResult.SUCCESS);
	}

	public boolean isConnecting() {
		return false;
	}

	/**
	 * Returns true when a silent check or the interactive intent was started, false when nothing
	 * was attempted. For example, after a cancel has cleared mAllowSilentLogins, signIn(true)
	 * skips both branches and returns false with no delivery.
	 */
	public boolean signIn(boolean silentLogin) {
		// An explicit interactive request re-enables and persists silent logins, undoing an
		// earlier cancel.
		if (!silentLogin && !mAllowSilentLogins) {
			SharedPreferences settings = mActivity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
			mAllowSilentLogins = true;
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(ALLOW_SILENT, mAllowSilentLogins);
			editor.commit();
		}

		if (silentLogin && mAllowSilentLogins && mGoogleSignInClient != null) {

			// check if we are already signed in...
			Task<GoogleSignInAccount> task = mGoogleSignInClient.silentSignIn();
			// silentSignIn can return an already completed task when a cached account is valid; an
			// unfinished or failed task gets a listener, which for an already failed task fires at
			// once with the failure.
			if (task.isSuccessful() == false) {
				// we are not signed in!
				task.addOnCompleteListener( new OnCompleteListener<GoogleSignInAccount>() {
					@Override
					public void onComplete(Task<GoogleSignInAccount> task) {
						if (task.isSuccessful() == true) {
							// we are signed in...get account info...
							GoogleSignInAccount signedInAccount = task.getResult();
							deliverPlayerInfo(signedInAccount);
						}
						else {
							// sign failed...
							Exception e = task.getException();
							if (e != null && e instanceof ApiException) {
								ApiException apiException = (ApiException) e;
							}
							CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_GAME_CONNECTION_FAILED, "Failed delayed silent login");
						}
					}
				});
				// True here only means an attempt is running; the real outcome arrives later as
				// GAME_CONNECTED or CONNECTION_FAILED.
				return true;
			}
			else {
				// we are already signed in...get account info...
				GoogleSignInAccount signedInAccount = task.getResult();
				// A completed task with a null account falls through to return false.
				if (signedInAccount != null) {
					deliverPlayerInfo(signedInAccount);
					return true;
				}
			}
		}
		else if (silentLogin == false && mGoogleSignInClient != null) {
			// start a signIn intent....
			Intent signInIntent = mGoogleSignInClient.getSignInIntent();
			mActivity.startActivityForResult(signInIntent, REQUEST_CODE_SIGN_IN);
			return true;
		}
		return false;
	}

	/**
	 * Builds a fresh client from the default games options on the UI thread rather than using
	 * mGoogleSignInClient, and reports success or failure as SIGNED_OUT; mAllowSilentLogins is
	 * left unchanged.
	 */
	public void signOut() {
		final Activity fActivity = mActivity;
		final GoogleSignInOptions signInOptions = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(fActivity, signInOptions);
				googleSignInClient.signOut().addOnCompleteListener(fActivity, new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
						CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_SIGNED_OUT, task.isSuccessful());
					}
				});
			}
		});
	}

	public int isGooglePlayServicesAvailable() {
		// Before onCreate sets the activity this stays SERVICE_INVALID, so isConnected is false.
		int available = ConnectionResult.SERVICE_INVALID; // 9
		if (mActivity != null) {
			available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mActivity);
		}
		return available;
	}

	/**
	 * Does nothing when isConnected is false. On success it delivers one bundle per non-null
	 * achievement, releases the buffer, then delivers LOADED_ACHIEVEMENTS with 0 as the end
	 * marker; forceReload is passed straight to load.
	 */
	public void loadAchievements(boolean forceReload) {
		if (isConnected()) {
			try {
				AchievementsClient achievementsClient = Games.getAchievementsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));
				Task<AnnotatedData<AchievementBuffer>> loadAchievements = achievementsClient.load(forceReload);
				loadAchievements.addOnCompleteListener(mActivity, new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
					@Override
					public void onComplete(Task<AnnotatedData<AchievementBuffer>> task) {
						if (task.isSuccessful() == true) {
							// get buffer
							AchievementBuffer ach = task.getResult().get();
							for (Achievement achievement : ach) {
								if (achievement == null)
									continue;

								Bundle achInfo = new Bundle();
								achInfo.putString("name", achievement.getName());
								achInfo.putString("id", achievement.getAchievementId());
								achInfo.putInt("state", achievement.getState());
								achInfo.putInt("type", achievement.getType());

								// Step counts are added only for incremental achievements, so
								// readers should check "type" before reading "currentSteps" or
								// "totalSteps".
								if (achievement.getType() == Achievement.TYPE_INCREMENTAL) {
									achInfo.putInt("currentSteps", achievement.getCurrentSteps());
									achInfo.putInt("totalSteps", achievement.getTotalSteps());
								}
								CDAndroidNativeCalls.deliverObject(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_ACHIEVEMENT, achInfo);
							}
							// Releasing frees the buffer's data, so no achievement from it may be
							// touched after this line.
							ach.release();
							CDAndroidNativeCalls.deliverLong(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_LOADED_ACHIEVEMENTS, 0);
						}
						else {
							CDAndroidNativeCalls.deliverLong(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_ACHIEVEMENT, -1);
						}
					}
				});

			}
			catch (Exception e) {
				Log.e(TAG, "Error in loadAchievements()");
				Log.e(TAG, "Error: " + e.toString());
				Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
			}
		}
	}

	/**
	 * ACHIEVEMENT_UPDATED is delivered with the id whether or not the increment succeeded, so
	 * native code gets no success flag; amount is passed unchanged to incrementImmediate.
	 */
	public void incrementAchievement(final String achId, int amount) {
		Games.getAchievementsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity))
				.incrementImmediate(achId, amount)
				.addOnCompleteListener(mActivity, new OnCompleteListener<Boolean>() {
			@Override
			public void onComplete(Task<Boolean> task) {
				CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_ACHIEVEMENT_UPDATED, achId);
			}
		});
	}

	/**
	 * As with incrementAchievement, the id is delivered once the task completes, regardless of
	 * success.
	 */
	public void unlockAchievement(final String achId) {
		Games.getAchievementsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity))
				.unlockImmediate(achId)
				.addOnCompleteListener(mActivity, new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_ACHIEVEMENT_UPDATED, achId);
			}
		});

	}

	/**
	 * The achievements screen is launched under REQUEST_CODE_GPLUS_INTENT, whose result
	 * onActivityResult ignores; if fetching the intent fails, nothing is shown and nothing is
	 * delivered.
	 */
	public void showAchievements() {
		AchievementsClient achievementsClient = Games.getAchievementsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));
		try {
			Task<Intent> showIntent = achievementsClient.getAchievementsIntent();
			showIntent.addOnCompleteListener(mActivity, new OnCompleteListener<Intent>() {
				@Override
				public void onComplete(Task<Intent> task) {
					if (task.isSuccessful() == true) {
						Intent intent = task.getResult();
						mActivity.startActivityForResult(intent, REQUEST_CODE_GPLUS_INTENT);
					}
				}
			});
		}
		catch (Exception e) {
			Log.e(TAG, "Error in showAchievements()");
			Log.e(TAG, "Error: " + e.toString());
			Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
		}
	}

	/**
	 * Submits the score immediately for the last signed-in account; native code receives no notice
	 * of the submission's outcome.
	 */
	public void submitLeaderboardScore(final String leaderboardId, long score) {
		Games.getLeaderboardsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity)).submitScoreImmediate(leaderboardId, score)
				.addOnCompleteListener(mActivity, new OnCompleteListener<ScoreSubmissionData>() {
					@Override
					public void onComplete(Task<ScoreSubmissionData> task) {
						if (task.isSuccessful() == true) {
							ScoreSubmissionData data = task.getResult();
						}
					}
				});
	}

	/**
	 * Opens the list of all leaderboards the same way showAchievements opens its screen, with
	 * failures only logged or silent.
	 */
	public void showLeaderboards() {
		LeaderboardsClient leaderboardsClient = Games.getLeaderboardsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));
		try {
			Task<Intent> showIntent = leaderboardsClient.getAllLeaderboardsIntent();
			showIntent.addOnCompleteListener(mActivity, new OnCompleteListener<Intent>() {
				@Override
				public void onComplete(Task<Intent> task) {
					if (task.isSuccessful() == true) {
						Intent intent = task.getResult();
						mActivity.startActivityForResult(intent, REQUEST_CODE_GPLUS_INTENT);
					}
				}
			});
		}
		catch (Exception e) {
			Log.e(TAG, "Error in showLeaderboards()");
			Log.e(TAG, "Error: " + e.toString());
			Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
		}
	}

	/**
	 * Same flow as showLeaderboards, but opens the single leaderboard named by leaderboardId.
	 */
	public void showLeaderboard(final String leaderboardId) {
		LeaderboardsClient leaderboardsClient = Games.getLeaderboardsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));
		try {
			Task<Intent> showIntent = leaderboardsClient.getLeaderboardIntent(leaderboardId);
			showIntent.addOnCompleteListener(mActivity, new OnCompleteListener<Intent>() {
				@Override
				public void onComplete(Task<Intent> task) {
					if (task.isSuccessful() == true) {
						Intent intent = task.getResult();
						mActivity.startActivityForResult(intent, REQUEST_CODE_GPLUS_INTENT);
					}
				}
			});
		}
		catch (Exception e) {
			Log.e(TAG, "Error in showLeaderboards()");
			Log.e(TAG, "Error: " + e.toString());
			Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
		}
	}

	/**
	 * Reports friend loading as finished with true straight away, without querying any players.
	 */
	public void loadInvitablePlayers() {
		CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_GAME_FRIENDS_DONE, true);
	}
}
