/*
 * Framework Activity counterpart of the base activity: it applies the legacy translucent theme to
 * the same three classes, leaves every other subclass on its own theme, and offers the same
 * resource-by-name lookups.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

public abstract class CompanionUtilBaseLegacyActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Class clazz = getClass();

        if (clazz.equals(CompanionUtilDummyActivity.class) ||
                clazz.equals(CompanionUtilAuthorizeTransparentActivity.class) ||
                clazz.equals(CompanionUtilSigninTransparentActivity.class)) {
            setTheme(R.style.CompanionUtil_Legacy_Theme_NoActionBar_Translucent);
        }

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

    /**
     * Reuses the shared static helper with a fully transparent colour, so on API 21 and above the
     * content shows through the status bar area.
     */
    public void setStatusBarTransparentColor() {
        CompanionUtilBaseActivity.setStatusBarColor(
                this, getWindow(), ContextCompat.getColor(this, android.R.color.transparent));
    }

}
