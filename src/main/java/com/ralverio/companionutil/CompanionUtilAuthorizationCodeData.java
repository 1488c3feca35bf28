/*
 * Serializable holder for one authorization result: an auth code string plus error, detail-error
 * and PSN error numbers, each set through setters; until set, the code stays null and every error
 * number stays 0.
 */
package com.ralverio.companionutil;

import java.io.Serializable;

/**
 * This class holds Authorization code data which include AuthCode, Error, DetailError, PSNError.
 *
 */
public class CompanionUtilAuthorizationCodeData implements Serializable {

    /**
     * Fixed serial id, so serialized instances keep matching this class while its fields stay
     * compatible.
     */
    public static final long serialVersionUID = 607148368211962425L;
    public String mAuthCode = null;
    public int mError = 0;
    public int mDetailError = 0;
    public int psnError = 0;

    public String getAuthCode() {
        return mAuthCode;
    }

    public int getDetailError() {
        return mDetailError;
    }

    public int getError() {
        return mError;
    }

    public void setAuthCode(final String authCode) {
        this.mAuthCode = authCode;
    }

    public void setDetailError(int detailError) {
        this.mDetailError = detailError;
    }

    public void setError(int error) {
        this.mError = error;
    }

    public void setPsnError(int psnError) {
        this.psnError = psnError;
    }

    @Override
    public String toString() {
        // A fresh object prints as "authCode[null],error[0],detailError[0]"; psnError is not
        // included in the text.
        StringBuffer outString = new StringBuffer();
        outString.append("authCode[" + getAuthCode() + "],");
        outString.append("error[" + getError() + "],");
        outString.append("detailError[" + getDetailError() + "]");
        return outString.toString();
    }
}
