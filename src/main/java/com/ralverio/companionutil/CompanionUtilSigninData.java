/*
 * Carries the sign-in outcome back to the caller as three int codes: the result code, a detail
 * error and a server-derived error. It is serializable so it can travel as an intent extra, and
 * each code starts at 0.
 */
package com.ralverio.companionutil;

import java.io.Serializable;

public class CompanionUtilSigninData implements Serializable {
    public static final long serialVersionUID = 1L;
    public int error = 0;
    public int detailError = 0;
    public int psnError = 0;

    public int getDetailError() {
        return detailError;
    }

    public int getError() {
        return error;
    }

    public int getPsnError() {
        return psnError;
    }

    public void setDetailError(int detail_error) {
        this.detailError = detail_error;
    }

    public void setError(int error) {
        this.error = error;
    }

    public void setPsnError(int psn_error) {
        this.psnError = psn_error;
    }

    @Override
    public String toString() {
        // Produces a log line in the form error[3],detailError[5],psnError[7].
        StringBuffer sb = new StringBuffer();
        sb.append("error[" + getError() + "],");
        sb.append("detailError[" + getDetailError() + "],");
        sb.append("psnError[" + getPsnError() + "]");
        return sb.toString();
    }
}
