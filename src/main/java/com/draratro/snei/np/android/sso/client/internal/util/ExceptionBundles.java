package com.draratro.snei.np.android.sso.client.internal.util;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;
import com.draratro.snei.np.android.sso.share.oauth.exception.AccountWebAppException;
import com.draratro.snei.np.android.sso.share.oauth.exception.NpamReasonCodeException;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaNetworkException;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaProtocolException;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaServerException;

import java.io.IOException;

/**
 * Result bundles for failures, in AccountManager's form: booleanResult false, errorCode and
 * errorMessage, the reason code under "9qz", and for an OAuth server error its HTTP status
 * ("ndb"), code ("Lqz"), error ("RhP") and description ("pob").
 */
public final class ExceptionBundles {

    /** Category of failures that carry no other reason. */
    public static final int GENERIC = -1895825153;
    /** Category of the account web app's (sign-in pages') errors. */
    public static final int ACCOUNT_WEB_APP = -2146238464;

    private ExceptionBundles() {
    }

    /**
     * A failure bundle with the given entries.
     */
    public static Bundle create(Bundle extras) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        if (extras != null) {
            bundle.putAll(extras);
        }
        return bundle;
    }

    /**
     * A partner app's result, as it is.
     */
    public static Bundle fromResult(Bundle result) {
        return result;
    }

    public static Bundle fromException(Exception e) throws Exception {
        return toBundle(e);
    }

    public static Bundle toBundle(Exception e) {
        Bundle bundle = create(null);
        int errorCode = AccountManager.ERROR_CODE_REMOTE_EXCEPTION;
        int reasonCode = GENERIC;
        if (e instanceof OperationCanceledException) {
            errorCode = AccountManager.ERROR_CODE_CANCELED;
            reasonCode = CommonReasonCode.CANCELED;
        } else if (e instanceof VersaServerException) {
            VersaServerException server = (VersaServerException) e;
            errorCode = AccountManager.ERROR_CODE_INVALID_RESPONSE;
            reasonCode = CommonReasonCode.makeReasonCode(CommonReasonCode.VERSA_SERVER, server.getErrorCode());
            bundle.putInt("ndb", server.getStatusCode());
            bundle.putInt("Lqz", server.getErrorCode());
            bundle.putString("RhP", server.getError());
            bundle.putString("pob", server.getErrorDescription());
        } else if (e instanceof VersaProtocolException) {
            errorCode = AccountManager.ERROR_CODE_INVALID_RESPONSE;
            bundle.putInt("ndb", ((VersaProtocolException) e).getStatusCode());
        } else if (e instanceof AccountWebAppException) {
            errorCode = AccountManager.ERROR_CODE_INVALID_RESPONSE;
            reasonCode = CommonReasonCode.makeReasonCode(ACCOUNT_WEB_APP, ((AccountWebAppException) e).getPdrErrorCode());
        } else if (e instanceof NpamReasonCodeException) {
            reasonCode = ((NpamReasonCodeException) e).getReasonCode();
            if (CommonReasonCode.isUserCancel(reasonCode)) {
                errorCode = AccountManager.ERROR_CODE_CANCELED;
            }
        } else if (e instanceof VersaNetworkException || e instanceof IOException) {
            errorCode = AccountManager.ERROR_CODE_NETWORK_ERROR;
        } else if (e instanceof IllegalArgumentException) {
            errorCode = AccountManager.ERROR_CODE_BAD_ARGUMENTS;
        } else if (e instanceof AuthenticatorException) {
            errorCode = AccountManager.ERROR_CODE_INVALID_RESPONSE;
        }
        bundle.putInt(AccountManager.KEY_ERROR_CODE, errorCode);
        bundle.putString(AccountManager.KEY_ERROR_MESSAGE, String.valueOf(e));
        bundle.putInt("9qz", reasonCode);
        return bundle;
    }
}
