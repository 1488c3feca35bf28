package com.draratro.snei.np.android.sso.client.internal.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds, for each library activity, the activity declared in the app's manifest that is it or
 * extends it.
 */
public class DependentActivityResolver {

    public final Context context;

    public DependentActivityResolver(Context context) {
        this.context = context;
    }

    /**
     * Maps each target to the first declared activity of its type, or to null when none is.
     */
    public Map<Class<? extends Activity>, Class<? extends Activity>> resolve(List<Class<? extends Activity>> targets) {
        Map<Class<? extends Activity>, Class<? extends Activity>> map = new HashMap<Class<? extends Activity>, Class<? extends Activity>>();
        ActivityInfo[] declared = null;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            declared = info.activities;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        for (Class<? extends Activity> target : targets) {
            map.put(target, find(target, declared));
        }
        return map;
    }

    public Class<? extends Activity> find(Class<? extends Activity> target, ActivityInfo[] declared) {
        if (declared != null) {
            for (ActivityInfo activity : declared) {
                try {
                    Class<?> type = Class.forName(activity.name, false, context.getClassLoader());
                    if (target.isAssignableFrom(type)) {
                        return type.asSubclass(Activity.class);
                    }
                } catch (ClassNotFoundException ignored) {
                }
            }
        }
        return null;
    }
}
