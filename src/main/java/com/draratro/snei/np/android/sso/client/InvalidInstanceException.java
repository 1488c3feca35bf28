package com.draratro.snei.np.android.sso.client;

public class InvalidInstanceException extends Exception {

    public static final long serialVersionUID = 1L;

    public InvalidInstanceException() {
    }
}
