/*
 * Holds a Remote OSK result as an error code and a detail error code, both 0 by default, and is
 * serializable so it can be passed between components.
 */
package com.ralverio.companionutil;

import java.io.Serializable;

/**
 * Result data of Remote OSK.
 */
public class CompanionUtilRemoteOskData implements Serializable {
    public static final long serialVersionUID = 1L;

    public int error = 0;
    public int detailError = 0;

    public int getDetailError() {
        return detailError;
    }

    public int getError() {
        return error;
    }

    public void setDetailError(int detailError) {
        this.detailError = detailError;
    }

    public void setError(int error)
    {
        this.error = error;
    }

    @Override
    public String toString() {
        // With error 1 and detailError 2, the result is "error[1],detailError[2]".
        StringBuffer result = new StringBuffer();
        result.append("error[" + getError() + "],");
        result.append("detailError[" + getDetailError() + "]");
        return result.toString();
    }
}
