/*
 * Describes one candidate delegate: it holds the SsoSpec and an optional DependentActivityMap. It
 * decides availability in two stages, first whether all dependent activities were found, then the
 * subclass's checkAvailable. It also reports extra permissions and builds the delegate through the
 * subclass's instantiate, logging each outcome.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate;

import android.content.Context;

import com.draratro.snei.np.android.sso.client.InsufficientApkCapabilityException;
import com.draratro.snei.np.android.sso.client.MalformedApkException;
import com.draratro.snei.np.android.sso.client.SsoSpec;
import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.share.util.NpLog;

import java.util.List;

/**
 * デリゲートの利用可否の判定と生成に必要な情報を保持します。
 *
 * @see SsoDelegate
 */
public abstract class SsoDelegateSpec {

    public static final String TAG = "e";

    public final SsoSpec ssoSpec;
    public final DependentActivityMap activityMap;

    public SsoDelegateSpec(SsoSpec ssoSpec, DependentActivityMap activityMap) {
        this.ssoSpec = ssoSpec;
        this.activityMap = activityMap;
    }

    public SsoSpec getSsoSpec() {
        return ssoSpec;
    }

    public SsoType getSsoType() {
        return ssoSpec.getSsoType();
    }

    /**
     * Yields the SSO type's string form, followed by a dot and the capability version only when
     * hasCapabilityVersion is true.
     */
    public String getTypeDescription() {
        StringBuilder buf = new StringBuilder();
        buf.append(ssoSpec.getSsoType());
        if (hasCapabilityVersion()) {
            buf.append('.').append(ssoSpec.getCapabilityVersion());
        }
        return buf.toString();
    }

    /**
     * Subclasses add permissions by overriding getExtraPermissions; the default null is treated as
     * none by SsoDelegateFactory.addSpecPermissions.
     */
    public String[] getRequiredPermissions(Context context) {
        return getExtraPermissions(context);
    }

    /**
     * このデリゲートが端末上で利用可能かを判定します。依存アクティビティが全て見つかった場合のみ checkAvailable で判定します。
     *
     * @param context Context インスタンス
     * @return 利用可能な場合は true 、それ以外の場合は false を返します。
     * @throws MalformedApkException デバイスに署名が不正なAPKがインストールされている場合
     * @throws InsufficientApkCapabilityException Authenticatorクライアントアプリの権限が不足の場合
     */
    public boolean isAvailable(Context context) throws MalformedApkException, InsufficientApkCapabilityException {
        boolean available = false;
        DependentActivityMap activityMap = getActivityMap();
        // A null map means there are no dependent activities to check. If any dependent is
        // missing, checkAvailable is never called and the result is false.
        if (activityMap == null || activityMap.allDependentsFound()) {
            // Exceptions from checkAvailable propagate before either log line runs.
            available = checkAvailable(context);
        }
        if (available) {
            NpLog.trace(TAG, "Delegate is available. type=%s", getTypeDescription());
        } else {
            NpLog.trace(TAG, "Delegate is not available. type=%s", getTypeDescription());
        }
        return available;
    }

    /**
     * デリゲートを生成します。
     */
    public SsoDelegate createDelegate(Context context, List<SsoDelegateSpec> specs, int index, DelegateCallback callback) {
        // specs and index are passed through so the built delegate knows the full priority list
        // and its own place in it, as BaseSsoDelegate's SessionWatcher receives them.
        SsoDelegate delegate = instantiate(context, specs, index, callback);
        NpLog.trace(TAG, "SSO delegate created. type=%s", getTypeDescription());
        return delegate;
    }

    public DependentActivityMap getActivityMap() {
        return activityMap;
    }

    public String[] getExtraPermissions(Context context) {
        return null;
    }

    public abstract SsoDelegate instantiate(Context context, List<SsoDelegateSpec> specs, int index, DelegateCallback callback);

    public abstract boolean checkAvailable(Context context) throws MalformedApkException, InsufficientApkCapabilityException;

    public abstract boolean hasCapabilityVersion();
}
