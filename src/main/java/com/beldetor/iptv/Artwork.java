/*
 * Turns an artwork reference into a loadable image URL. poster and backdrop read a size from
 * prefs, which must not be null, and delegate to resolve. resolve keeps absolute URLs, adds https
 * to '//' ones, joins '/'-rooted paths to the image base plus size, and joins other relative paths
 * to the panel base.
 */
package com.beldetor.iptv;

import android.content.SharedPreferences;

final class Artwork {
    private Artwork() {
    }

    static String poster(final SharedPreferences prefs, final String value) {
        return resolve(prefs, value, prefs.getString(AppConfig.PREF_TMDB_POSTER_SIZE, "w500"));
    }

    static String backdrop(final SharedPreferences prefs, final String value) {
        return resolve(prefs, value, prefs.getString(AppConfig.PREF_TMDB_BACKDROP_SIZE, "w1280"));
    }

    static String resolve(
        final SharedPreferences prefs,
        final String value,
        final String preferredSize
    ) {
        final String source = value == null ? "" : value.trim();
        // Blank input and the literal text 'null' both give an empty string.
        if (source.length() == 0 || "null".equalsIgnoreCase(source)) {
            return "";
        }
        if (source.startsWith("http://") || source.startsWith("https://")) {
            return source;
        }
        if (source.startsWith("//")) {
            return "https:" + source;
        }
        if (source.startsWith("/")) {
            String base = prefs.getString("tmdb_image_base_url", "https://image.tmdb.org/t/p/");
            if (base == null || base.trim().length() == 0) {
                base = "https://image.tmdb.org/t/p/";
            }
            // Trailing slashes are trimmed so that joining with '/' + size never doubles them:
            // base 'x/t/p/' and path '/a.jpg' give 'x/t/p/w500/a.jpg'.
            while (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }
            final String size = preferredSize == null || preferredSize.trim().length() == 0
                ? "w500"
                : preferredSize.trim();
            return base + "/" + size + source;
        }

        final String panelBase = panelBaseUrl(prefs);
        if (panelBase.length() > 0) {
            return panelBase + "/" + source;
        }
        return source;
    }

    private static String panelBaseUrl(final SharedPreferences prefs) {
        final String configUrl = RemoteConfigClient.configUrl(prefs);
        if (configUrl.length() == 0 || !configUrl.startsWith("http")) {
            return "";
        }
        final int apiIndex = configUrl.indexOf("/api/config.php");
        if (apiIndex >= 0) {
            return trimSlash(configUrl.substring(0, apiIndex));
        }
        final int slash = configUrl.lastIndexOf('/');
        if (slash > "https://".length()) {
            return trimSlash(configUrl.substring(0, slash));
        }
        return trimSlash(configUrl);
    }

    private static String trimSlash(final String value) {
        String result = value == null ? "" : value.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
