package com.draratro.snei.np.android.sso.client.internal.npam;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.draratro.snei.np.android.sso.client.MalformedApkException;
import com.draratro.snei.np.android.sso.client.NpamInstallationStatus;
import com.draratro.snei.np.android.sso.client.internal.attributes.AttributeRegistry;
import com.draratro.snei.np.android.sso.client.internal.attributes.SignerRegistry;
import com.draratro.snei.np.android.sso.client.internal.util.ApkSigners;

/**
 * Inspects the account-manager app: installed, signed by a trusted signer, its major version
 * (from the version name), and its protocol and capability versions (its "protocol_version" and
 * "capability_version" meta-data).
 */
public final class NpamApkInspector {

    public static class ApkInfo {
        public NpamInstallationStatus installationStatus;
        public int protocolVersion;
        public int capabilityVersion;
        public String versionName;
    }

    private NpamApkInspector() {
    }

    public static ApkInfo inspect(Context context) throws MalformedApkException {
        SignerRegistry signers = AttributeRegistry.getSignerRegistry();
        PackageManager pm = context.getPackageManager();
        ApkInfo info = new ApkInfo();
        PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo(signers.getPackageName(), PackageManager.GET_SIGNATURES | PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            info.installationStatus = NpamInstallationStatus.NOT_INSTALLED;
            return info;
        }
        if (!ApkSigners.isTrusted(packageInfo, signers.getSignatureHashes())) {
            throw new MalformedApkException(signers.getPackageName());
        }
        info.versionName = packageInfo.versionName;
        info.installationStatus = info.versionName != null && info.versionName.startsWith("3.")
                ? NpamInstallationStatus.INSTALLED_3 : NpamInstallationStatus.INSTALLED_OLD;
        ApplicationInfo app = packageInfo.applicationInfo;
        if (app != null && app.metaData != null) {
            info.protocolVersion = app.metaData.getInt("protocol_version", 0);
            info.capabilityVersion = app.metaData.getInt("capability_version", 0);
        }
        return info;
    }
}
