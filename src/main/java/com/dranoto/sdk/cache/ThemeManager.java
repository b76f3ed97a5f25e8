/*
 * Builds Toggle objects by int id and caches them in a process-wide singleton. Each id is built
 * once until clear empties the cache.
 */
package com.dranoto.sdk.cache;

import android.util.SparseArray;

import com.dranoto.sdk.PangSdkActivity;
import com.dranoto.sdk.R;
import com.dranoto.sdk.permission.PermissionTheme;

public class ThemeManager {

    private SparseArray<Toggle> themes = new SparseArray<>();

    public static ThemeManager getInstance() {
        return Holder.instance;
    }

    /**
     * The holder class is loaded on the first getInstance call, so the JVM creates the single
     * instance then, and only once.
     */
    private static class Holder {
        private static final ThemeManager instance = new ThemeManager();
    }

    private ThemeManager() {

    }

    /**
     * An id with no theme yields null. That null is stored too, and since get returns null again,
     * creation is retried on every call.
     */
    public Toggle getTheme(PangSdkActivity act, int themeId) {
        Toggle theme = themes.get(themeId);
        if (theme == null) {
            theme = createTheme(act, themeId);
            themes.put(themeId, theme);
        }
        return theme;
    }

    private Toggle createTheme(PangSdkActivity act, int themeId) {
        // Only id 11 maps to a theme, built from the given activity and an XML resource.
        switch (themeId) {
        case 11:
            return new PermissionTheme(act, R.xml.permission_theme);
        }
        return null;
    }

    public void clear() {
        themes.clear();
    }
}
