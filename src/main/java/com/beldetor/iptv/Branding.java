/*
 * Supplies the displayed app name and logo, preferring values stored in prefs and falling back to
 * built-in ones; a null prefs counts as nothing stored.
 */
package com.beldetor.iptv;

import android.content.SharedPreferences;
import android.widget.ImageView;

final class Branding {
    private Branding() {
    }

    static String appName(final SharedPreferences prefs) {
        final String value = prefs == null ? "" : prefs.getString(AppConfig.PREF_REMOTE_APP_NAME, "");
        final String clean = value == null ? "" : value.trim();
        // A name made only of whitespace counts as unset.
        return clean.length() == 0 ? AppConfig.APP_NAME : clean;
    }

    static void loadLogo(final ImageView target, final SharedPreferences prefs) {
        if (target == null) {
            return;
        }
        ImageLoader.load(
            target,
            prefs == null ? "" : prefs.getString(AppConfig.PREF_REMOTE_LOGO_URL, ""),
            R.drawable.like_home_logo
        );
    }
}
