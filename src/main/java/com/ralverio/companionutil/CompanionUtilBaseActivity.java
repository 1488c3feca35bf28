/*
 * Base AppCompat activity that picks a translucent or opaque theme for each subclass, looks up
 * resources by type and name at runtime, and offers status bar colour helpers that later checks
 * can detect with hasStatusBarColor.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public abstract class CompanionUtilBaseActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Class clazz = getClass();

        // The three listed classes get the translucent theme and every other subclass gets the
        // opaque one; the class is compared exactly, so subclasses of those three get the opaque
        // theme.
        if (clazz.equals(CompanionUtilDummyActivity.class) ||
                clazz.equals(CompanionUtilAuthorizeTransparentActivity.class) ||
                clazz.equals(CompanionUtilSigninTransparentActivity.class)
                ) {
           setTheme(R.style.CompanionUtil_Theme_NoActionBar_Translucent);
        } else {
           setTheme(R.style.CompanionUtil_Theme_NoActionBar);
        }

    }

    /**
     * These lookups go through CompanionUtilResource with the given type and name, instead of
     * compile-time R fields.
     */
    public int R_anim(String key) {
        return CompanionUtilResource.getResourceId(this, "anim", key);
    }

    public int R_drawable(String key) {
        return CompanionUtilResource.getResourceId(this, "drawable", key);
    }

    public int R_id(String key) {
        return CompanionUtilResource.getResourceId(this, "id", key);
    }

    public int R_layout(String key) {
        return CompanionUtilResource.getResourceId(this, "layout", key);
    }
    public int R_string(String key) {
        return CompanionUtilResource.getResourceId(this, "string", key);
    }

    public void setStatusBarColor() {
        setStatusBarColor(this, getWindow());
    }

    public static void setStatusBarColor(Context context, Window window) {
        int color = ContextCompat.getColor(context, R.color.companionutil_status_bar_background);
        setStatusBarColor(context, window, color);
    }

    public void setStatusBarFullScreenDialogColor() {
        setStatusBarColor(this, getWindow(),
                ContextCompat.getColor(this, R.color.companionutil_status_bar_background_fullscreen_dialog));
    }

    /**
     * Does nothing below API 21 or with a null window. Otherwise it clears the translucent flag
     * and enables drawing the system bar background, both of which the colour needs in order to
     * show.
     */
    public static void setStatusBarColor(Context context, Window window, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    public static boolean hasStatusBarColor(Window window) {
        boolean hasStatusBarColor = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && window != null) {
            int flags = window.getAttributes().flags;
            // True only in the state that setStatusBarColor leaves: translucent status off and
            // system bar background drawing on.
            hasStatusBarColor = !((flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0)
                    && (flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0;
        }
        return hasStatusBarColor;
    }
}
