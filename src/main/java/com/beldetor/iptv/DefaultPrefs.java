package com.beldetor.iptv;

import android.content.SharedPreferences;

/**
 * Stores the AppConfig defaults on first start. Runs on every create of the start, login and
 * movie screens, so it only adds keys that are absent: a value the panel or the user wrote, even
 * a blank one, is never replaced.
 */
final class DefaultPrefs {
    private DefaultPrefs() {
    }

    /**
     * Nothing here marks the device mode as chosen, records a panel sync, sets a local override or
     * a fixed login, or hides a section. The panel URL is left out too, so configUrl keeps
     * following this build's default.
     */
    static void ensure(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        put(prefs, editor, AppConfig.PREF_SERVER, AppConfig.DEFAULT_SERVER);
        put(prefs, editor, AppConfig.PREF_LIVE_SERVER, AppConfig.DEFAULT_LIVE_SERVER);
        put(prefs, editor, AppConfig.PREF_VOD_SERVER, AppConfig.DEFAULT_VOD_SERVER);
        put(prefs, editor, AppConfig.PREF_ACTIVE_SERVICE, ServicePrefs.PRIMARY);
        put(prefs, editor, AppConfig.PREF_ADULT_PIN, AppConfig.DEFAULT_ADULT_PIN);
        put(prefs, editor, AppConfig.PREF_BUFFER_MODE, AppConfig.BUFFER_NORMAL);
        put(prefs, editor, AppConfig.PREF_TV_PLAYER, AppConfig.PLAYER_INTERNAL);
        put(prefs, editor, AppConfig.PREF_VOD_PLAYER, AppConfig.PLAYER_VLC);
        put(prefs, editor, AppConfig.PREF_LIVE_DNS_PROVIDER, LiveDnsPrefs.SYSTEM);
        put(prefs, editor, AppConfig.PREF_CONTENT_SOURCE, AppConfig.SOURCE_XUI);
        put(prefs, editor, AppConfig.PREF_REMOTE_LOGIN_MODE, AppConfig.LOGIN_CLIENT);
        put(prefs, editor, AppConfig.PREF_HOME_DISPLAY_MODE, AppConfig.HOME_MODE_CAROUSEL);
        put(prefs, editor, AppConfig.PREF_HOME_CAROUSEL_URL, AppConfig.DEFAULT_HOME_CAROUSEL_FEED_URL);
        put(prefs, editor, AppConfig.PREF_TMDB_IMAGE_BASE_URL, AppConfig.DEFAULT_TMDB_IMAGE_BASE_URL);
        put(prefs, editor, AppConfig.PREF_TMDB_POSTER_SIZE, AppConfig.DEFAULT_TMDB_POSTER_SIZE);
        put(prefs, editor, AppConfig.PREF_TMDB_BACKDROP_SIZE, AppConfig.DEFAULT_TMDB_BACKDROP_SIZE);
        editor.apply();
    }

    private static void put(SharedPreferences prefs, SharedPreferences.Editor editor, String key, String value) {
        if (!prefs.contains(key)) {
            editor.putString(key, value);
        }
    }
}
