/*
 * Holds the outcome of one account-manager request. parse reads the future's result bundle into
 * public fields, collecting the error, reason and service error codes every time but the tokens
 * and account data only when booleanResult is true. The predicates then classify the stored codes
 * as canceled, failed, unresolvable, maintenance and so on. parse should run once before any
 * getter, since fields otherwise keep their initial defaults, and toString masks token values so
 * the result can be logged.
 */
package com.ralverio.companionutil.web;

import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;

import com.ralverio.companionutil.CompanionUtilLogUtil;

import java.io.IOException;
import java.util.Date;

public class CompanionUtilNpAccountManagerResult {

    public static final String TAG = "CompanionUtilNpAccountManagerResult";

    /**
     * With these defaults an unparsed result counts as failed: mBooleanResult is false and no
     * cancel condition holds, so isFailed returns true.
     */
    public int mErrorCode = 0;
    public String mErrorMessage = "";

    public boolean mBooleanResult = false;
    public boolean mHasIntent = false;

    public int mReasonCode = 0;

    public int mVersaErrorHttpStatusCode = 0;
    /**
     * Stays 0 until parse runs; parse defaults a missing key to -1, so 0 and -1 tell an unparsed
     * result from a bundle lacking the key.
     */
    public int mVersaErrorCode = 0;
    public String mVersaError = "";
    public String mVersaErrorDescription = "";
    public boolean mIsCanceled = false;

    public String mAccessToken = "";
    public String mIdToken = null;
    public String mExpirationDate = "";
    public String mDigest = "";
    public String mAuthToken = null;
    public String mAuthAccount = null;
    public String mAuthAccountType = null;

    public CompanionUtilNpAccountManagerResult() {
    }

    /**
     * A null future or a null result bundle throws IOException; cancellation, before or during
     * getResult, only sets mIsCanceled and returns with every other field at its default.
     * getResult blocks until the request completes, so this must not run on the main thread.
     */
    public void parse(AccountManagerFuture<Bundle> amFuture) throws AuthenticatorException, IOException {

        Bundle bundle = null;

        if (amFuture == null) {
            throw new IOException("future is null");
        }

        if (amFuture.isCancelled()) {
            this.mIsCanceled = true;
            return;
        }

        try {
            bundle = amFuture.getResult();
        } catch (OperationCanceledException e) {
            this.mIsCanceled = true;
            return;
        }

        if (bundle == null) {
            throw new IOException("bundle is null");
        }

        // only the keys are logged, the values hold tokens
        CompanionUtilLogUtil.d(TAG, "input: " + bundle.keySet());

        // Intent
        if (bundle.containsKey("intent")) {
            // Only the presence of the intent is recorded, not the intent itself.
            this.mHasIntent = true;
        }

        this.mBooleanResult = bundle.getBoolean("booleanResult", false);

        this.mErrorCode = bundle.getInt("errorCode", 0);

        this.mErrorMessage = bundle.getString("errorMessage", "");

        this.mReasonCode = bundle.getInt("9qz", 0);

        this.mVersaErrorHttpStatusCode = bundle.getInt("ndb", 0);
        this.mVersaErrorCode = bundle.getInt("Lqz", -1);
        this.mVersaError = bundle.getString("RhP", "");
        this.mVersaErrorDescription = bundle.getString("pob", "");

        // Token fields are filled only on success; otherwise access token, expiration and digest
        // stay empty strings and the rest stay null.
        if (this.mBooleanResult) {
            this.mAccessToken = bundle.getString("authtoken");
            this.mIdToken = bundle.getString("V4e", null);
            // A missing expiry key reads as 0, which lies in the past, so the fallback in
            // getExpiresIn applies.
            this.mExpirationDate = getExpiresIn(bundle.getLong("SRQ"));
            this.mDigest = bundle.getString("pl1", "");

            // Reads the same key as mAccessToken, so both fields hold the same value.
            this.mAuthToken = bundle.getString("authtoken", null);
            this.mAuthAccount = bundle.getString("authAccount", null);
            this.mAuthAccountType = bundle.getString("accountType", null);
        }

        CompanionUtilLogUtil.d(TAG, "output:" + this.toString());
    }

    public boolean getHasIntent() {
        return this.mHasIntent;
    }

    public int getReasonCode() {
        return this.mReasonCode;
    }

    public int getVersaErrorCode() {
        return this.mVersaErrorCode;
    }

    public int getVersaErrorHttpStatusCode() {
        return this.mVersaErrorHttpStatusCode;
    }

    /**
     * Cancellation takes priority: a canceled request is neither success nor failure.
     */
    public boolean isFailed() {
        return !this.mBooleanResult && !isCanceled();
    }

    public boolean isCanceled() {

        // Any one of the stored cancel flag, the specific reason code, errorCode 4 or service
        // error code 4170 marks the result canceled; the chain stops at the first match, but every
        // branch sets the same value.
        boolean isCanceled = this.mIsCanceled;

        if (this.mReasonCode == -2146500607) {
            isCanceled = true;
        } else if (this.mErrorCode == 4) {
            isCanceled = true;
        } else if (this.mVersaErrorCode == 4170) {
            isCanceled = true;
        }
        return isCanceled;
    }

    public boolean isServiceGone() {
        // Requires errorCode 0, so a 400 that also carries an error code does not count here.
        return this.mVersaErrorHttpStatusCode == 400 && this.mErrorCode == 0;
    }

    public boolean isMaintenance() {
        return this.mVersaErrorHttpStatusCode == 503;
    }

    /**
     * True only for a failed, non-canceled result whose HTTP status and service code pair appears
     * in the lists below; for example status 400 with code 27 or status 401 with code 4167 returns
     * true, while status 400 with code 4167 returns false.
     */
    public boolean isUnResolvableFailed() {
        boolean isFailed = false;

        if (isFailed()) {

            switch (this.mVersaErrorHttpStatusCode) {
                case 400:
                switch (this.mVersaErrorCode) {
                    case 20:
                    case 27:
                    case 28:
                    case 29:
                    case 100:
                    case 103:
                    case 4159:
                    case 4162:
                    case 4165:
                    case 4176:
                        isFailed = true;
                        break;
                    default:
                        // do nothing
                        break;
                }
                break;
                case 401:
                switch (this.mVersaErrorCode) {
                    case 4167:
                        isFailed = true;
                        break;
                    default:
                        // do nothing
                        break;
                }
                break;
                default:
                // do nothing
                break;
            }
        }
        return isFailed;
    }

    public boolean isLowPowerConsumption() {
        return isFailed() && this.mReasonCode == -2146369535;
    }

    /**
     * Turns an absolute expiry in epoch milliseconds into seconds remaining from now, truncated
     * toward zero; an expiry 90500 ms ahead gives "90". A past expiry yields "3599" instead of a
     * negative count.
     */
    public final String getExpiresIn(long expiration_date) {
        long expiresIn;
        Date date = new Date();
        long currentTime = date.getTime();

        expiresIn = expiration_date - currentTime;
        if (expiresIn >= 0) {
            // milli seconds to seconds.
            expiresIn /= 1000;
        } else {
            expiresIn = 60 * 60 - 1;
        }

        return Long.toString(expiresIn);
    }

    public String getAccessToken() {
        return this.mAccessToken;
    }

    public String getIdToken() {
        return this.mIdToken;
    }

    public String getAuthToken() {
        return this.mAuthToken;
    }

    public String getExpirationDate() {
        return this.mExpirationDate;
    }

    public String getDigest() {
        return this.mDigest;
    }

    @Override
    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append("mErrorCode[" + this.mErrorCode + "],");
        s.append("mErrorMessage[" + this.mErrorMessage + "],");
        s.append("mBooleanResult[" + this.mBooleanResult + "],");
        s.append("mHasIntent[" + this.mHasIntent + "],");
        s.append("mReasonCode[" + this.mReasonCode + "],");
        s.append("mVersaErrorHttpStatusCode[" + this.mVersaErrorHttpStatusCode + "],");
        s.append("mVersaErrorCode[" + this.mVersaErrorCode + "],");
        s.append("mVersaError[" + this.mVersaError + "],");
        s.append("mVersaErrorDescription[" + this.mVersaErrorDescription + "]");
        s.append("mIsCanceled[" + this.mIsCanceled + "]");
        // Tokens are masked because this string is written to the debug log at the end of parse.
        s.append("mAccessToken[" + maskToken(this.mAccessToken) + "]");
        s.append("mIdToken[" + maskToken(this.mIdToken) + "]");
        s.append("mAuthToken[" + maskToken(this.mAuthToken) + "]");
        s.append("mAuthAccount[" + this.mAuthAccount + "]");
        s.append("mAuthAccountType[" + this.mAuthAccountType + "]");
        s.append("mExpirationDate[" + this.mExpirationDate + "]");
        s.append("mDigest[" + this.mDigest + "]");

        return s.toString();
    }

    // Hides a token's value, keeping whether it is null or empty.
    private static String maskToken(String token) {
        // For example null prints as null, an empty string stays empty, and "abc" prints as ***.
        if (token == null || token.isEmpty()) {
            return token;
        }
        return "***";
    }
}
