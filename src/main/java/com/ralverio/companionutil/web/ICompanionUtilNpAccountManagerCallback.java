package com.ralverio.companionutil.web;

import android.os.Bundle;

/**
 * Receives the account events of CompanionUtilNpAccountManager.
 */
public interface ICompanionUtilNpAccountManagerCallback {
    public void handleEvent(CompanionUtilNpAccountManager.EventType type, Bundle bundle);
}
