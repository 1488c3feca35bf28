package com.draratro.snei.np.android.sso.client.internal.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.draratro.snei.np.android.sso.client.MalformedApkException;
import com.draratro.snei.np.android.sso.client.SsoClientAttribute;
import com.draratro.snei.np.android.sso.client.SsoServiceInstallationStatus;
import com.draratro.snei.np.android.sso.client.internal.attributes.AttributeRegistry;

/**
 * What is installed of the SSO service app that the attribute names: whether it is there, signed
 * by a trusted signer and offers the service, and its capability version (the service's
 * "capability_version" meta-data).
 */
public final class ServiceApkInfo {

    public static class Info {
        public SsoServiceInstallationStatus installationStatus;
        public int capabilityVersion;
        public String apkVersion;
    }

    private ServiceApkInfo() {
    }

    public static Info load(Context context) throws MalformedApkException {
        SsoClientAttribute attribute = AttributeRegistry.getAttribute();
        PackageManager pm = context.getPackageManager();
        Info info = new Info();
        PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo(attribute.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            info.installationStatus = SsoServiceInstallationStatus.NOT_INSTALLED;
            return info;
        }
        if (!ApkSigners.isTrusted(packageInfo, attribute.getSignatureFingerprintSet())) {
            throw new MalformedApkException(attribute.getPackageName());
        }
        info.apkVersion = packageInfo.versionName;
        Intent service = new Intent(attribute.getServiceActionName()).setClassName(attribute.getPackageName(),
                attribute.getServiceClassName());
        ResolveInfo resolved = pm.resolveService(service, PackageManager.GET_META_DATA);
        if (resolved == null || resolved.serviceInfo == null) {
            info.installationStatus = SsoServiceInstallationStatus.INSTALLED_UNAVAILABLE;
            return info;
        }
        info.installationStatus = SsoServiceInstallationStatus.INSTALLED_AVAILABLE;
        if (resolved.serviceInfo.metaData != null) {
            info.capabilityVersion = resolved.serviceInfo.metaData.getInt("capability_version", 0);
        }
        return info;
    }
}
