/*
 * Reads the TV and VOD player choices from preferences and reduces any stored spelling to "vlc" or
 * "internal"; TV defaults to internal and VOD to vlc.
 */
package com.beldetor.iptv;

import android.content.SharedPreferences;

final class PlayerPrefs {
    private PlayerPrefs() {
    }

    static String tvPlayer(SharedPreferences prefs) {
        return normalize(prefs.getString("tv_player", "internal"), "internal");
    }

    static String vodPlayer(SharedPreferences prefs) {
        return normalize(prefs.getString("vod_player", "vlc"), "vlc");
    }

    /**
     * Trims and lowercases first, so " ExoPlayer " maps to "internal"; an unknown value such as
     * "mpv" returns the fallback, or "internal" when the fallback is null or empty.
     */
    static String normalize(String player, String fallback) {
        String value = player == null ? "" : player.trim().toLowerCase();
        if ("vlc".equals(value) || "external_vlc".equals(value) || "external-vlc".equals(value)) {
            return "vlc";
        }
        if ("internal".equals(value) || "exo".equals(value) || "exoplayer".equals(value) || "interno".equals(value)) {
            return "internal";
        }
        return fallback == null || fallback.length() == 0 ? "internal" : fallback;
    }

    static String label(String player) {
        return "vlc".equals(player) ? "VLC" : "Exo Player";
    }
}
