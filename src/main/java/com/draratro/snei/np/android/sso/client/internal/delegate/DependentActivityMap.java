/*
 * Resolves each target activity class to its dependent activity through a
 * DependentActivityResolver, once at construction, and logs every pair. It then answers lookups
 * and whether all dependents were found; a null value marks a missing dependent.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate;

import android.app.Activity;

import com.draratro.snei.np.android.sso.client.internal.util.DependentActivityResolver;
import com.draratro.snei.np.android.sso.share.util.NpLog;

import java.util.List;
import java.util.Map;

/**
 * {@link DependentActivityResolver#resolve(java.util.List)} の結果を保持するためのヘルパークラスです。
 */
public abstract class DependentActivityMap {

    public static final String TAG = "c";

    public final Map<Class<? extends Activity>, Class<? extends Activity>> activityMap;

    /**
     * 各インスタンスを初期化します。
     *
     * @param activityResolver アクティビティリゾルバ
     * @param targetActivities 検査するアクティビティクラスリスト
     */
    public DependentActivityMap(final DependentActivityResolver activityResolver,
                                final List<Class<? extends Activity>> targetActivities) {
        activityMap = activityResolver.resolve(targetActivities);
        logMappings();
    }

    public Class<? extends Activity> getDependentActivity(Class<? extends Activity> clazz) {
        // Returns null both for a class that was not a target and for one whose dependent was not
        // found.
        return activityMap.get(clazz);
    }

    public boolean allDependentsFound() {
        // A single missing dependent makes the whole map fail; an empty map passes.
        if (activityMap.containsValue(null)) {
            NpLog.debug(TAG, "Dependent activity is not found.");
            return false;
        }
        return true;
    }

    /**
     * Final, so the call from the constructor cannot run a subclass override before that
     * subclass's fields are set.
     */
    public final void logMappings() {
        for (Map.Entry<Class<? extends Activity>, Class<? extends Activity>> entry : activityMap.entrySet()) {
            Class<? extends Activity> ourClass = entry.getKey();
            Class<? extends Activity> dependentActivity = entry.getValue();
            if (dependentActivity == null) {
                NpLog.debug(TAG, "[NG] %s --> (not found)", ourClass.getSimpleName());
            } else {
                NpLog.debug(TAG, "[OK] %s --> %s", ourClass.getSimpleName(), dependentActivity.getSimpleName());
            }
        }
    }
}
