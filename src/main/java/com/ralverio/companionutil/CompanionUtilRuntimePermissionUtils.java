package com.ralverio.companionutil;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runtime Permission
 */
public abstract class CompanionUtilRuntimePermissionUtils {
    public static final String TAG = "CompanionUtilRuntimePermissionUtils";
    /**
     * A process-wide cache of the rationale state per permission, filled by _checkSelfPermission.
     * isAlreadySetNeverAskAgain compares it with the state after a request.
     */
    public static final Map<String, Boolean> mRequestPermissionRationale = new HashMap<String, Boolean>();

    /**
     * @param grantResults grant results
     * @return true: all granted false: otherwise
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // An empty result means the request was interrupted.
        if (grantResults.length < 1) {
            CompanionUtilLogUtil.w(TAG, "verifyPermissions(" + false + ")");
            return false;
        }

        // A single non-granted entry makes the whole result false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                CompanionUtilLogUtil.w(TAG, "verifyPermissions(" + false + ")");
                return false;
            }
        }
        CompanionUtilLogUtil.d(TAG, "verifyPermissions(" + true + ")");
        return true;
    }

    /**
     * @param context Context
     * @param permissionsSet Permission
     * @return true: all granted false: otherwise
     */
    public static boolean checkSelfPermissions(Context context, Set<String> permissionsSet) {
        boolean hasAllPermissions = true;
        // An empty set returns true. The loop stops at the first missing permission.
        for (String permission: permissionsSet) {
            if (!checkSelfPermission(context, permission)) {
                hasAllPermissions = false;
                break;
            }
        }
        CompanionUtilLogUtil.d(TAG, "checkSelfPermissions(" + hasAllPermissions + ")");
        return hasAllPermissions;
    }

    /**
     * @param context Context
     * @param permission permission
     * @return true: granted false: not granted
     */
    public static boolean checkSelfPermission(Context context, String permission) {
        if (PermissionChecker.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        return false;
    }

    /**
     * Caches the rationale state, then checks the permission.
     * @param activity Activity
     * @param permission permission
     * @return true: granted false: not granted
     */
    public static boolean _checkSelfPermission(Activity activity, String permission){
        setShouldShowRequestPermissionRationale(activity, permission);

        return checkSelfPermission(activity, permission);
    }

    /**
     * @param activity Activity
     * @param permissionsSet Permission
     * @return true: all granted false: otherwise
     */
    public static boolean checkSelfPermissions(Activity activity, Set<String> permissionsSet) {
        boolean hasAllPermissions = true;
        // The rationale state is cached only for permissions up to the first missing one, because
        // of the break.
        for (String permission: permissionsSet) {
            if (!_checkSelfPermission(activity, permission)) {
                hasAllPermissions = false;
                break;
            }
        }
        CompanionUtilLogUtil.d(TAG, "checkSelfPermissions(" + hasAllPermissions + ")");
        return hasAllPermissions;
    }

    /**
     * @param activity Activity
     * @param permissions Permissions
     * @return true: "Never ask again" is set false: otherwise
     */
    public static boolean isAlreadySetNeverAskAgain(Activity activity, String[] permissions) {
        // Stays true only if every non-granted permission shows no rationale now and had none
        // cached before. An empty array gives false.
        boolean hasNewerBeenSet = true;

        if (permissions.length <= 0) {
            hasNewerBeenSet = false;
        } else {
            for (String permission : permissions) {
                boolean showReqPermission = CompanionUtilRuntimePermissionUtils
                        .shouldShowRequestPermissionRationale(activity, permission);
                boolean beforeShowReqPermission = getShouldShowRequestPermissionRationale(permission);
                boolean checkSelfPermissionResult = (PackageManager.PERMISSION_GRANTED ==
                        PermissionChecker.checkSelfPermission(activity, permission)) ? true : false;

                // Not granted, but a rationale can still be shown now or could before.
                if (!checkSelfPermissionResult && (showReqPermission || beforeShowReqPermission)) {
                    hasNewerBeenSet = false;
                }
            }
        }
        return hasNewerBeenSet;
    }

    /**
     * @param activity Activity
     * @param permission permission
     * @return result of ActivityCompat.shouldShowRequestPermissionRationale
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission){
        boolean result = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        CompanionUtilLogUtil.d(TAG, "shouldShowRequestPermissionRationale(" + result + "):" + permission);
        return result;
    }

    /**
     * Requests the permissions that are not granted yet.
     * @param activity Activity
     * @param permissionsSet Permission
     * @param requestCode request code
     */
    public static void requestPermissions(Activity activity, Set<String> permissionsSet, final int requestCode) {
        List<String> permissions = new ArrayList<String>();

        for (String permission : permissionsSet) {
            // Null entries are skipped and never requested.
            if (null == permission) {
                continue;
            }
            // Caches the rationale state before the request, so isAlreadySetNeverAskAgain can
            // later compare against it.
            if (!_checkSelfPermission(activity, permission)) {
                permissions.add(permission);
            }
        }
        // Nothing is requested when everything is already granted, so no result callback follows
        // in that case.
        if (permissions.size() > 0) {
            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), requestCode);
        }
    }

    /**
     * @param context Context
     * @return true: target SDK is 23 or later false: otherwise
     */
    public static boolean enableRuntimePermission(Context context) {
        final int SDK_VER_23 = 23;

        // Defaults to 23 when there is no ApplicationInfo, so runtime permissions count as
        // enabled.
        int targetSdkVer = SDK_VER_23;
        ApplicationInfo appInfo = context.getApplicationInfo();
        if (appInfo != null) {
            targetSdkVer = appInfo.targetSdkVersion;
        }
        return (SDK_VER_23 <= targetSdkVer) ? true : false;
    }

    /**
     * Caches the rationale state of the permission.
     * @param activity Activity
     * @param permission permission
     */
    public static void setShouldShowRequestPermissionRationale(Activity activity, String permission) {
        mRequestPermissionRationale.put(permission, shouldShowRequestPermissionRationale(activity, permission));
    }

    /**
     * @param permission permission
     * @return cached rationale state, false if not cached
     */
    public static boolean getShouldShowRequestPermissionRationale(String permission){
        // A permission that was never cached reads as false.
        if (mRequestPermissionRationale.containsKey(permission)) {
            return mRequestPermissionRationale.get(permission);
        }
        return false;
    }
}
