/*
 * Picks and builds the SsoDelegate for a priority-ordered list of SsoSpecs. Each spec becomes an
 * SsoDelegateSpec, and the specs are tried in order. The first that reports itself available has
 * its permissions, together with those the device-id generator needs, checked before it builds the
 * delegate. collectPermissions computes the same permission sets without checking or creating
 * anything.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate;

import android.content.Context;
import android.os.Build;

import androidx.core.content.PermissionChecker;

import com.draratro.snei.np.android.sso.client.InsufficientApkCapabilityException;
import com.draratro.snei.np.android.sso.client.InsufficientRuntimePermissionException;
import com.draratro.snei.np.android.sso.client.InvalidSsoTypeException;
import com.draratro.snei.np.android.sso.client.MalformedApkException;
import com.draratro.snei.np.android.sso.client.SsoSpec;
import com.draratro.snei.np.android.sso.client.internal.delegate.accountmanager.AccountManagerSsoDelegate;
import com.draratro.snei.np.android.sso.client.internal.delegate.browser.WebBrowserDelegate2;
import com.draratro.snei.np.android.sso.client.internal.delegate.service.SsoServiceDelegate2;
import com.draratro.snei.np.android.sso.client.internal.delegate.webview.WebViewDelegate;
import com.draratro.snei.np.android.sso.client.internal.util.DependentActivityResolver;
import com.draratro.snei.np.android.sso.share.duid.DuidGeneratorFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * デリゲートファクトリー
 * <p>
 * 優先度順のSsoTypeを受け取り、各SsoType(デリゲート)の差異（生成・権限要件など）を吸収するクラスです。
 */
public class SsoDelegateFactory {

    /**
     * デリゲートを生成します。ssoSpecs に含まれるSsoType を検証順に調べ、最初に利用可能なSsoType について必要権限を検証した上で、そのデリゲートを生成します。
     *
     * @param context Context インスタンス
     * @param sdkCallback {@link DelegateCallback} インスタンス
     * @param ssoSpecs 優先度順のSsoTypeリスト
     * @return {@link SsoDelegate} インスタンス
     * @throws InsufficientApkCapabilityException 端末に適したAPKが見つけられない場合
     * @throws InsufficientRuntimePermissionException 権限不足の場合
     * @throws InvalidSsoTypeException 使用可能なSsoTypeがない場合
     */
    public SsoDelegate createDelegate(final Context context,
                                      final DelegateCallback sdkCallback, final List<SsoSpec> ssoSpecs)
            throws InsufficientApkCapabilityException, InsufficientRuntimePermissionException, InvalidSsoTypeException {
        // A null list skips the loop and ends in InvalidSsoTypeException.
        if (ssoSpecs != null) {
            Set<String> required = addRequiredPermissions(context, new HashSet<String>());
            List<SsoDelegateSpec> delegateSpecs = createDelegateSpecs(context, ssoSpecs);
            // Indexes into delegateSpecs, not ssoSpecs, because unsupported types are dropped. The
            // delegate gets the full list and its own position in it.
            for (int i = 0; i < delegateSpecs.size(); i++) {
                SsoDelegateSpec spec = delegateSpecs.get(i);
                try {
                    // An InsufficientApkCapabilityException from isAvailable is not caught and
                    // ends the search.
                    if (spec.isAvailable(context)) {
                        Set<String> permissions = new HashSet<String>(required);
                        addSpecPermissions(context, permissions, spec);
                        // A missing permission throws here for the first available spec; later
                        // specs are not tried.
                        checkPermissions(context, permissions);
                        return spec.createDelegate(context, delegateSpecs, i, sdkCallback);
                    }
                } catch (MalformedApkException ignored) {
                } // 署名が不正なAPKの場合は次のSsoTypeを試す
            }
        }
        throw new InvalidSsoTypeException(); // 利用可能なSsoTypeがない場合
    }

    /**
     * ContextとSsoSpecからSsoDelegateSpecリストを生成します。
     *
     * @param context Context インスタンス
     * @param ssoSpecs 優先度順のSsoType リスト
     * @return SsoDelegateSpec リスト
     */
    public static List<SsoDelegateSpec> createDelegateSpecs(Context context, List<SsoSpec> ssoSpecs) {
        // One resolver is shared by the browser and WebView specs.
        DependentActivityResolver activityResolver = new DependentActivityResolver(context);
        List<SsoDelegateSpec> specs = new ArrayList<SsoDelegateSpec>(ssoSpecs.size());
        for (SsoSpec ssoSpec : ssoSpecs) {
            switch (ssoSpec.getSsoType()) {
                case SSO_SERVICE:
                    specs.add(new SsoServiceDelegate2(context, ssoSpec));
                    break;
                case ACCOUNT_MANAGER:
                    specs.add(new AccountManagerSsoDelegate(context, ssoSpec));
                    break;
                case WEB_BROWSER:
                    specs.add(new WebBrowserDelegate2(context, ssoSpec, activityResolver));
                    break;
                case INAPP_WEBVIEW:
                    specs.add(new WebViewDelegate(context, ssoSpec, activityResolver));
                    break;
                // Types without a case are skipped, so the result can be shorter than ssoSpecs.
                default:
                    break;
            }
        }
        return specs;
    }

    public static Set<String> addRequiredPermissions(final Context context, final Set<String> permissions) {
        // Adds the permissions the device-id generator needs and returns the same set, so calls
        // can be chained.
        permissions.addAll(DuidGeneratorFactory.getRequiredPermissions(context));
        return permissions;
    }

    public static Set<String> addSpecPermissions(Context context, Set<String> permissions, SsoDelegateSpec spec) {
        // A null spec or a null permission array adds nothing.
        if (spec != null) {
            String[] specPermissions = spec.getRequiredPermissions(context);
            if (specPermissions != null) {
                permissions.addAll(Arrays.asList(specPermissions));
            }
        }
        return permissions;
    }

    public static void checkPermissions(final Context context, final Set<String> permissions)
            throws InsufficientRuntimePermissionException {
        // OS バージョンチェック
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // 未対応のバージョンのため、権限チェックを行わず即抜ける
            return;
        }
        Set<String> rejectedPermissions = new HashSet<String>();
        for (String permission : permissions) {
            // Collects every denied permission rather than stopping at the first, so the exception
            // names all of them; an empty set never throws.
            if (PermissionChecker.checkSelfPermission(context, permission) != PermissionChecker.PERMISSION_GRANTED) {
                rejectedPermissions.add(permission);
            }
        }
        if (rejectedPermissions.size() > 0) {
            throw new InsufficientRuntimePermissionException(rejectedPermissions);
        }
    }
    
    /**
     * With freeWalking true, unions the base permissions with those of every spec. Otherwise it
     * adds only those of the first spec that is available or whose isAvailable throws
     * InsufficientApkCapabilityException, skipping specs with malformed APKs. For example, with
     * specs A (malformed), B (unavailable) and C (available), only C's permissions join the base
     * set; if none qualifies, only the base set is returned.
     */
    public static Set<String> collectPermissions(final Context context, final List<SsoSpec> ssoSpecs, boolean freeWalking) {
        Set<String> perms = new HashSet<String>();
        addRequiredPermissions(context, perms);
        List<SsoDelegateSpec> delegateSpecs = createDelegateSpecs(context, ssoSpecs);
        if (freeWalking) {
            for (SsoDelegateSpec spec : delegateSpecs) {
                addSpecPermissions(context, perms, spec);
            }
        } else {
            for (SsoDelegateSpec spec : delegateSpecs) {
                try {
                    if (spec.isAvailable(context)) {
                        addSpecPermissions(context, perms, spec);
                        break;
                    }
                } catch (MalformedApkException ignored) {
                } catch (InsufficientApkCapabilityException ignored) {
                    // A spec lacking APK capability still counts as the chosen one here, so its
                    // permissions are reported even though createDelegate would throw for it.
                    addSpecPermissions(context, perms, spec);
                    break;
                }
            }
        }
        return perms;
    }
}
