package com.draratro.snei.np.android.sso.client.internal.util;

import android.text.TextUtils;

/**
 * The session id of the process: the name of the account network that every URL is built for.
 */
public final class SessionInfo {

    private static final SessionInfo INSTANCE = new SessionInfo();

    public String sessionId = "";

    private SessionInfo() {
    }

    public static SessionInfo getInstance() {
        return INSTANCE;
    }

    /**
     * Never null; empty until the first update.
     */
    public synchronized String getSessionId() {
        return sessionId;
    }

    /**
     * An empty id is refused.
     */
    public synchronized boolean update(String sessionId) {
        if (TextUtils.isEmpty(sessionId)) {
            return false;
        }
        this.sessionId = sessionId;
        return true;
    }
}
