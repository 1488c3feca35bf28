/*
 * Keeps a name and a server id copied from the initial-info store. getNpName refreshes both
 * through updateNpInfo on each call, so the values follow the store at call time.
 */
package com.ralverio.companionutil;

import android.content.Context;

public final class CompanionUtilNpConfig {

    /* NP name */
    public String mNpName = null;
    /* 参照サーバーID */
    public int mUsedServer = 0;

    public String getNpName(Context context) {
        updateNpInfo();
        return mNpName;
    }

    public final void updateNpInfo() {
        final CompanionUtilStoreInitialInfo initialInfoStore = CompanionUtilStoreInitialInfo.getInstance();
        mNpName = CompanionUtilTokenUtil.invert(initialInfoStore.getServerName());
        mUsedServer = initialInfoStore.getServer();
    }
}
