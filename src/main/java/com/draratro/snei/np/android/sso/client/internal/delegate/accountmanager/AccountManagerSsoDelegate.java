/*
 * Decides whether account-manager SSO can run and builds the operation that performs it. The
 * constructor accepts only an account-manager SsoSpec. checkAvailable defers to isNpamCompatible,
 * which inspects the installed NPAM APK. A missing APK, wrong installation status or wrong
 * protocol yields false. A malformed APK or too low a capability version throws instead, so
 * callers can tell "absent" from "present but unusable".
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.accountmanager;

import android.content.Context;
import android.os.Build;

import com.draratro.snei.np.android.sso.client.InsufficientApkCapabilityException;
import com.draratro.snei.np.android.sso.client.MalformedApkException;
import com.draratro.snei.np.android.sso.client.NpamInstallationStatus;
import com.draratro.snei.np.android.sso.client.SsoSpec;
import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.client.internal.delegate.SsoDelegate;
import com.draratro.snei.np.android.sso.client.internal.delegate.SsoDelegateSpec;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateCallback;
import com.draratro.snei.np.android.sso.client.internal.npam.NpamApkInspector;
import com.draratro.snei.np.android.sso.share.util.NpLog;

import java.util.List;

public final class AccountManagerSsoDelegate extends SsoDelegateSpec {

    /**
     * Tag passed to every NpLog call in this class.
     */
    public static final String logTag = "c";

    public AccountManagerSsoDelegate(Context context, SsoSpec ssoSpec) {
        super(ssoSpec, null);
        // Rejecting other types here guarantees that getSsoSpec() in isNpamCompatible describes an
        // account-manager spec.
        if (ssoSpec.getSsoType() != SsoType.ACCOUNT_MANAGER) {
            throw new IllegalArgumentException("SSO Type is invalid in SSO Spec.");
        }
    }

    @Override
    public String[] getExtraPermissions(Context context) {
        // A fresh array is built on each call, so callers may modify the result.
        return new String[] {
                "android.permission.GET_ACCOUNTS"
        };
    }

    @Override
    public boolean hasCapabilityVersion() {
        return true;
    }

    @Override
    public boolean checkAvailable(Context context) throws MalformedApkException,
            InsufficientApkCapabilityException {
        // Exceptions from the NPAM check are not caught here and reach the caller of
        // checkAvailable.
        if (isNpamCompatible(context)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public SsoDelegate instantiate(Context context, List<SsoDelegateSpec> 
            delegateSpecList, int flags, DelegateCallback callback) {
        // The spec list, flags and callback are handed to the operation unchanged.
        return new AccountManagerOperation(context, delegateSpecList, flags, callback);
    }

    /*
     * NPAM Interface
     */

    public final boolean isNpamCompatible(Context context) throws MalformedApkException,
            InsufficientApkCapabilityException {
        NpamApkInspector.ApkInfo npamInfo = null;
        try {
            npamInfo = NpamApkInspector.inspect(context);
        } catch (MalformedApkException e) {
            NpLog.w(logTag, "Malformed NPAM APK has been detected.", e);
            // Logged and then rethrown, so the caller still receives the original exception.
            throw e;
        }

        // A null result from the inspector means "unavailable" rather than an error.
        if (npamInfo == null) {
            return false;
        }

        // installation status
        final NpamInstallationStatus requiredStatus = NpamInstallationStatus.INSTALLED_3;
        // Calling equals on the constant keeps a null installationStatus from throwing; it simply
        // fails the check.
        if (!requiredStatus.equals(npamInfo.installationStatus)) {
            NpLog.trace(logTag, "NPAM 3.x not installed. (status=%s)", npamInfo.installationStatus);
            return false;
        }

        // protocol version
        final int requiredProtocolVersion = 3;
        if (!(npamInfo.protocolVersion == requiredProtocolVersion)) {
            NpLog.trace(logTag, "Protocol version mismatch. (required=%d, actual=%d)",
                    requiredProtocolVersion, npamInfo.protocolVersion);
            return false;
        }

        // capability version
        final int requiredCapabilityVersion = getSsoSpec().getCapabilityVersion();
        // Example: if the spec requires 4 and the APK reports 3, this throws rather than returning
        // false.
        if (requiredCapabilityVersion > npamInfo.capabilityVersion) {
            NpLog.trace(logTag, "Capability version is low. (required=%d, actual=%d)",
                    requiredCapabilityVersion, npamInfo.capabilityVersion);
            throw new InsufficientApkCapabilityException(npamInfo.versionName,
                    SsoType.ACCOUNT_MANAGER);
        }
        // Example: on SDK 23 or later, an APK with capability 2 throws even when the spec requires
        // only 1. On older SDKs the same APK passes.
        if (Build.VERSION.SDK_INT >= 23) {
            final int requiredBottomCapabilityVersion = 3;
            if (npamInfo.capabilityVersion < requiredBottomCapabilityVersion) {
                // Devices on SDK 23 or later need at least the bottom capability version
                NpLog.trace(logTag, "Capability version is low for the device. " +
                        "(required=%d, actual=%d, bottom=%d, sdk=%d)",
                        requiredCapabilityVersion, npamInfo.capabilityVersion,
                        requiredBottomCapabilityVersion, Build.VERSION.SDK_INT);
                throw new InsufficientApkCapabilityException(npamInfo.versionName,
                        SsoType.ACCOUNT_MANAGER);
            }
        }

        // Reached only when status, protocol and both capability checks have passed.
        return true;
    }
}
