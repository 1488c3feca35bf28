/*
 * Describes the SSO-service option: it accepts only an SSO_SERVICE spec and judges availability
 * from the installed service APK's information. checkAvailable loads that information into
 * serviceInfo. It returns false when nothing loads or the APK is not installed and available, and
 * it throws when the APK is malformed or its capability version is below the spec's. instantiate
 * expects that check to have run first.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.service;

import android.content.Context;

import com.draratro.snei.np.android.sso.client.InsufficientApkCapabilityException;
import com.draratro.snei.np.android.sso.client.MalformedApkException;
import com.draratro.snei.np.android.sso.client.SsoServiceInstallationStatus;
import com.draratro.snei.np.android.sso.client.SsoSpec;
import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateCallback;
import com.draratro.snei.np.android.sso.client.internal.delegate.SsoDelegate;
import com.draratro.snei.np.android.sso.client.internal.delegate.SsoDelegateSpec;
import com.draratro.snei.np.android.sso.client.internal.util.ServiceApkInfo;
import com.draratro.snei.np.android.sso.client.internal.util.ServiceApkInfo.Info;
import com.draratro.snei.np.android.sso.client.internal.util.options.DelegateOptions;
import com.draratro.snei.np.android.sso.share.util.NpLog;

import java.util.List;

/**
 * Delegate processor for the SSO operation using an SSO based module.
 */
public final class SsoServiceDelegate2 extends SsoDelegateSpec {
    public final static String TAG = SsoServiceDelegate2.class.getSimpleName();

    // 情報を保存しておくフィールド
    public Info serviceInfo = null;

    /**
     * Constructor.
     * @param context {@link Context}
     */
    public SsoServiceDelegate2(Context context, SsoSpec ssoSpec) {
        super(ssoSpec, null);
        if (ssoSpec.getSsoType() != SsoType.SSO_SERVICE) {
            throw new IllegalArgumentException("SSO Type is invalid in SSO Spec.");
        }
    }

    @Override
    public boolean hasCapabilityVersion() {
        return true;
    }

    @Override
    public boolean checkAvailable(Context context) throws MalformedApkException, InsufficientApkCapabilityException {
        // SSO Service APKの存在確認
        if (!verifyServiceApk(context)) {
            return false;
        }
        return true;
    }

    @Override
    public SsoDelegate instantiate(Context context, List<SsoDelegateSpec> ssoSpecs, int index, DelegateCallback callback) {
        // serviceInfo is set only by verifyServiceApk, so checkAvailable must be called before
        // this; the loaded info is not passed to the new delegate.
        assert serviceInfo != null;
        return new SsoServiceDelegate(context, ssoSpecs, index, callback, new DelegateOptions());
    }

    public final boolean verifyServiceApk(Context context)
            throws MalformedApkException, InsufficientApkCapabilityException {
        try {
            // Each check that loads without throwing overwrites serviceInfo, with null included,
            // so it reflects the latest load.
            serviceInfo = ServiceApkInfo.load(context);
        } catch (MalformedApkException ex) {
            NpLog.w(TAG, "Malformed SSO Service APK has been detected.", ex);
            // A malformed APK is logged and rethrown rather than reported as unavailable.
            throw ex;
        }

        if (serviceInfo == null) {
            return false;
        }

        if (!SsoServiceInstallationStatus.INSTALLED_AVAILABLE.equals(serviceInfo.installationStatus)) {
            NpLog.trace(TAG, "SSO service APK not installed. (status=%s)", serviceInfo.installationStatus);
            return false;
        }

        // ステータスチェック
        if (serviceInfo.capabilityVersion < getSsoSpec().getCapabilityVersion()) {
            // A lower version is an error, not unavailability: required 3 with actual 2 throws,
            // while actual 3 or 4 passes. The exception carries the APK version, not the
            // capability version.
            NpLog.trace(TAG, "Capability version is low. (required=%d, actual=%d)",
                    getSsoSpec().getCapabilityVersion(), serviceInfo.capabilityVersion);
            throw new InsufficientApkCapabilityException(serviceInfo.apkVersion, SsoType.SSO_SERVICE);
        }

        return true;
    }
}
