/*
 * Builds the SharedPreferences keys for saved playback positions and per-series resume records,
 * and reads or removes those records through a preferences object or editor passed in by the
 * caller. Each series id yields one prefix from its hash, and its url, title, position and updated
 * keys all share it, so clearSeries removes every value the other series helpers read.
 */
package com.beldetor.iptv;

import android.content.SharedPreferences;

final class ResumePrefs {
    static final long MIN_POSITION_MS = 15_000L;

    private ResumePrefs() {
    }

    /**
     * The key hashes contentType and url together, with "vod" for a null contentType and "" for a
     * null url. Different pairs can hash alike and then share one key.
     */
    static String playbackPositionKey(String contentType, String url) {
        // Example: a null contentType with url "x" gives source "vod|x", and the hex hash keeps
        // the key short whatever the url length.
        String source = (contentType == null ? "vod" : contentType) + "|" + clean(url);
        return "playback_position_" + Integer.toHexString(source.hashCode());
    }

    static String seriesUrlKey(String seriesId) {
        return seriesPrefix(seriesId) + "url";
    }

    static String seriesTitleKey(String seriesId) {
        return seriesPrefix(seriesId) + "title";
    }

    static String seriesPositionKey(String seriesId) {
        return seriesPrefix(seriesId) + "position";
    }

    static String seriesUpdatedKey(String seriesId) {
        return seriesPrefix(seriesId) + "updated";
    }

    static void clearSeries(SharedPreferences.Editor editor, String seriesId) {
        editor.remove(seriesUrlKey(seriesId));
        editor.remove(seriesTitleKey(seriesId));
        editor.remove(seriesPositionKey(seriesId));
        editor.remove(seriesUpdatedKey(seriesId));
    }

    static long seriesPosition(SharedPreferences prefs, String seriesId) {
        // Returns 0 when nothing was stored, the same value as a series never played.
        return prefs.getLong(seriesPositionKey(seriesId), 0L);
    }

    static String seriesUrl(SharedPreferences prefs, String seriesId) {
        return prefs.getString(seriesUrlKey(seriesId), "");
    }

    private static String seriesPrefix(String seriesId) {
        // A null id is cleaned to "", so it gets the same prefix as an empty id.
        return "series_resume_" + Integer.toHexString(clean(seriesId).hashCode()) + "_";
    }

    private static String clean(String value) {
        return value == null ? "" : value;
    }
}
