/*
 * Reads the on/off switches for the TV, movies and series sections from preferences; each switch
 * defaults to on.
 */
package com.beldetor.iptv;

import android.content.SharedPreferences;

final class FeatureVisibility {
    private FeatureVisibility() {
    }

    static boolean tvEnabled(SharedPreferences store) {
        return enabled(store, "section_tv_enabled");
    }

    static boolean moviesEnabled(SharedPreferences store) {
        return enabled(store, "section_movies_enabled");
    }

    static boolean seriesEnabled(SharedPreferences store) {
        return enabled(store, "section_series_enabled");
    }

    /**
     * Only "series" selects the series switch; any other value, including null, uses the movies
     * switch.
     */
    static boolean catalogEnabled(SharedPreferences store, String section) {
        return "series".equals(section) ? seriesEnabled(store) : moviesEnabled(store);
    }

    static boolean anyContentEnabled(SharedPreferences store) {
        return tvEnabled(store) || moviesEnabled(store) || seriesEnabled(store);
    }

    /**
     * A null store or a missing key both count as enabled.
     */
    private static boolean enabled(SharedPreferences store, String key) {
        return store == null || store.getBoolean(key, true);
    }
}
