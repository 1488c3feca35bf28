package com.draratro.snei.np.android.sso.client;

public class InvalidSsoTypeException extends Exception {

    public static final long serialVersionUID = 1L;

    public InvalidSsoTypeException() {
    }
}
