/*
 * Bridges SSO client events and account broadcasts to a single callback. initialize starts the
 * shared OAuth client with this object's SSO listener and then registers a receiver for account
 * added, changed and removed actions. terminate reverses both, so each initialize should be paired
 * with one terminate on the same context. The SSO listener handles instance invalidation and
 * sign-out, and the receiver forwards account broadcasts only when the current SSO type is the
 * service type; both paths go through notifyEvent to the callback. setConfigAttribute is static
 * and keeps the last configured attribute in a static field shared by every instance, pushing a
 * new one to the SSO configuration only when it differs.
 */
package com.ralverio.companionutil.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.ralverio.companionutil.CompanionUtilLogUtil;
import com.draratro.snei.np.android.sso.client.OnExternalSsoEventListener;
import com.draratro.snei.np.android.sso.client.SsoClientAttribute;
import com.draratro.snei.np.android.sso.client.SsoClientConfiguration;
import com.draratro.snei.np.android.sso.client.SsoClientManager;
import com.draratro.snei.np.android.sso.client.SsoType;

import java.util.HashSet;
import java.util.Set;

public class CompanionUtilNpAccountManager {

    public static final String TAG = "CompanionUtilNpAccountManager";

    /**
     * Manager event type.
     */
    public static enum EventType {
        /**
         * The first two values are raised by the SSO listener, the last three by account-change
         * broadcasts.
         */
        INSTANCE_INVALIDATED, ACCOUNT_SIGNED_OUT, ACCOUNT_ADDED, ACCOUNT_CHANGED, ACCOUNT_REMOVED,
    }

    public Context mContext;

    /**
     * Static, so it is shared across all manager instances; it holds the attribute last passed to
     * SsoClientConfiguration.setAttribute and is null until setConfigAttribute first runs.
     */
    public static NpSsoClientAttribute mNpSsoClientAttribute;

    /**
     * Event types other than the two handled cases are logged and otherwise ignored.
     */
    public final OnExternalSsoEventListener mExternalSsoEventListener = new OnExternalSsoEventListener() {
        @Override
        public void onExternalSsoEvent(SsoClientManager.SsoEventType type, Bundle bundle) {
            CompanionUtilLogUtil.i(TAG, "onSsoEvent type: " + type);
            switch (type) {
                case INSTANCE_INVALIDATED: {
                    // The client instance is refreshed before the callback hears of the
                    // invalidation, so a callback that uses the client sees the updated instance.
                    updateInstance();
                    notifyEvent(EventType.INSTANCE_INVALIDATED, bundle);
                    break;
                }
                case ACCOUNT_SIGNED_OUT: {
                    notifyEvent(EventType.ACCOUNT_SIGNED_OUT, bundle);
                    break;
                }
                default:
                    break;
            }
        }

    };

    /**
     * Constructor
     * @param context
     * @param callback
     */
    public CompanionUtilNpAccountManager(Context context, ICompanionUtilNpAccountManagerCallback callback) {
        this.mContext = context;
        // notifyEvent calls the callback without a null check, so it must be non-null by the time
        // any event arrives.
        this.mCallback = callback;
    }

    /**
     * Callback
     */
    public ICompanionUtilNpAccountManagerCallback mCallback;

    /**
     * Initialize
     * @param environment
     */
    public void initialize(int environment) {
        // The receiver is registered after the client is initialized, so a broadcast handled right
        // away can already query the client's SSO type.
        CompanionUtilOAuthClient.INSTANCE.initialize(mContext, mExternalSsoEventListener, null, environment);
        registerAccountChangeReceiver();
    }

    /**
     * Change SsoType
     * @param ssoTypes
     */
    public void changeSsoType(int ssoTypes) {
        // The receiver reads the SSO type from this shared client on each broadcast, so changing
        // it here alters which broadcasts are forwarded.
        CompanionUtilOAuthClient.INSTANCE.changeSsoTypes(ssoTypes);
    }

    /**
     * Terminate
     */
    public void terminate() {
        CompanionUtilOAuthClient.INSTANCE.terminate();
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, so terminate must follow exactly one initialize on the same context.
        unregisterAccountChangeReceiver();
    }

    /**
     * Static so that setConfigAttribute, which has no instance, can also refresh the client.
     */
    public static void updateInstance() {
        CompanionUtilOAuthClient.INSTANCE.updateInstance();
    }



    public final void registerAccountChangeReceiver() {

    	IntentFilter intentFilter = new IntentFilter();
    	intentFilter.addAction("com.draratro.snei.np.android.sso.service.action.ACCOUNT_ADDED");
    	intentFilter.addAction("com.draratro.snei.np.android.sso.service.action.ACCOUNT_CHANGED");
    	intentFilter.addAction("com.draratro.snei.np.android.sso.service.action.ACCOUNT_REMOVED");
    	// With a null handler, onReceive runs on the main thread of the process.
    	mContext.registerReceiver(mAccountChangeReceiver, intentFilter, null, null);
    }


    public final void unregisterAccountChangeReceiver() {
    	mContext.unregisterReceiver(mAccountChangeReceiver);
    }


    public final BroadcastReceiver mAccountChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            Bundle bundle = intent.getExtras();

            // Broadcasts whose extras fail the client's verification are dropped without logging.
            if (CompanionUtilOAuthClient.verifyResponseBundle(bundle)) {
                SsoType ssoType = CompanionUtilOAuthClient.INSTANCE.getSsoType();

                CompanionUtilLogUtil.i(TAG, "onReceive: ssoType = " + ssoType
                                  + " action = " + action);

                // Account broadcasts are forwarded only in SSO_SERVICE mode; for any other SSO
                // type they are logged and ignored.
                if (ssoType == SsoType.SSO_SERVICE) {
                    if (action.equals("com.draratro.snei.np.android.sso.service.action.ACCOUNT_ADDED")) {
                        this.onReceivedAccountAdd(context, bundle);
                    } else if (action.equals("com.draratro.snei.np.android.sso.service.action.ACCOUNT_CHANGED")) {
                        this.onReceivedAccountChange(context, bundle);
                    } else if (action.equals("com.draratro.snei.np.android.sso.service.action.ACCOUNT_REMOVED")) {
                        this.onReceivedAccountRemoval(context, bundle);
                    }
                }
            }
        }

        // Each of the three handlers logs at warning level and passes the broadcast extras on as
        // the event bundle.
        public final void onReceivedAccountAdd(Context context, Bundle bundle) {
            CompanionUtilLogUtil.w(TAG, "onReceivedAccountAdd");
            notifyEvent(EventType.ACCOUNT_ADDED, bundle);
        }

        public final void onReceivedAccountChange(Context context, Bundle bundle) {
            CompanionUtilLogUtil.w(TAG, "onReceivedAccountChange");
            notifyEvent(EventType.ACCOUNT_CHANGED, bundle);
        }

        public final void onReceivedAccountRemoval(Context context, Bundle bundle) {
            CompanionUtilLogUtil.w(TAG, "onReceivedAccountRemoval");
            notifyEvent(EventType.ACCOUNT_REMOVED, bundle);
        }
    };


    /**
     * Environment 1 selects the sample app package and any other value the other package. A fresh
     * attribute is built on each call and compared with the stored one through its equals, which
     * compares effective package name and environment; for example two calls with environment 0
     * set the configuration once. The instance is refreshed only when the new attribute is in
     * debug mode.
     */
    public static void setConfigAttribute(Context context, int environment) {

        String packageName;
        if (environment == 1) {
            packageName = "com.ralverio.systemcompanionappsample";
        } else {
            packageName = "com.scee.psxandroid";
        }

        NpSsoClientAttribute attribute = new NpSsoClientAttribute(packageName, environment);

        // equals returns false for a null argument, so the first call always installs the
        // attribute.
        if (!attribute.equals(mNpSsoClientAttribute)) {
            mNpSsoClientAttribute = attribute;
            SsoClientConfiguration.setAttribute(mNpSsoClientAttribute);

            if (mNpSsoClientAttribute.isDebug()) {
                updateInstance();
            }
        }
    }

    /**
     * The callback runs on the thread that delivered the event, with the bundle passed unchanged.
     */
    public final void notifyEvent(EventType event, Bundle bundle) {

        showToast(event);
        mCallback.handleEvent(event, bundle);
    }

    public final void showToast(EventType event) {

    }

    /**
     * Supplies the package name and signature fingerprints to the SSO client; the overrides
     * replace the base-class defaults only when isDebug is true.
     */
    private static final class NpSsoClientAttribute extends SsoClientAttribute {

        public final String mPackageName;
        public final int mEnvironment;

        /**
         * In debug mode this set is copied before the base fingerprints are added, so the static
         * set itself never gains those entries.
         */
        public static final HashSet<String> mFingerprintSet = new HashSet<String>();

        static {
            mFingerprintSet.add("A8A38AB5211111CB448E2A3732C702D32CFB47E0");
        }

        public NpSsoClientAttribute(String packageName, int environment) {
            this.mPackageName = packageName;
            this.mEnvironment = environment;
        }

        /*
         * @see com.draratro.snei.np.android.sso.client.SsoClientAttribute#getPackageName()
         */
        @Override
        public String getPackageName() {
            String packageName;
            if (isDebug()) {
                packageName = mPackageName;
            } else {
                // default value
                packageName = super.getPackageName();
            }
            return packageName;
        }

        /*
         * @see com.draratro.snei.np.android.sso.client.SsoClientAttribute#getSignatureFingerprintSet()
         */
        @Override
        public Set<String> getSignatureFingerprintSet() {
            Set<String> set;
            if (isDebug()) {
                set = new HashSet<String>(mFingerprintSet);
                set.addAll(super.getSignatureFingerprintSet());
            } else {
                // default value
                set = super.getSignatureFingerprintSet();
            }
            return set;
        }

        /*
         * @see com.draratro.snei.np.android.sso.client.SsoClientAttribute#equals (java.lang.Object)
         */
        @Override
        public boolean equals(final Object object) {
            if (object != null && object instanceof NpSsoClientAttribute) {
                NpSsoClientAttribute that = (NpSsoClientAttribute)object;
                // Compares getPackageName, which falls back to the base value outside debug mode,
                // so two non-debug attributes with different stored package names but equal
                // environments compare equal.
                return that.getPackageName().equals(this.getPackageName())
                        && that.getEnvironment() == this.mEnvironment;
            }

            return false;
        }

        public int getEnvironment() {
            return this.mEnvironment;
        }

        public boolean isDebug() {
            boolean isDebug;
            // The second package is debug for any environment other than 0, the sample package is
            // always debug, and any other name logs a warning and is not debug. Through
            // setConfigAttribute, environment 0 is the only non-debug case.
            if (mPackageName.equals("com.scee.psxandroid")) {
                isDebug = (mEnvironment != 0);
            } else if (mPackageName.equals("com.ralverio.systemcompanionappsample")) {
                isDebug = true;
            } else {
                CompanionUtilLogUtil.w(TAG, "unknown packageName: " + mPackageName);
                isDebug = false;
            }
            return isDebug;
        }
    }
}
