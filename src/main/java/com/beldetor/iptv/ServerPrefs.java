package com.beldetor.iptv;

import android.content.SharedPreferences;

final class ServerPrefs {
    private ServerPrefs() {
    }

    static String liveServer(SharedPreferences prefs) {
        if (ServicePrefs.isExternalActive(prefs)) {
            String external = ServicePrefs.activeServer(prefs);
            if (isServer(external)) return external;
        }
        String live = prefs.getString("live_server_url", "");
        if (isServer(live)) return XtreamClient.normalizeServer(live);

        String legacy = prefs.getString("server_url", "");
        if (isServer(legacy)) return XtreamClient.normalizeServer(legacy);

        // Reached only when no checked key holds an http or https address.
        return XtreamClient.normalizeServer("http://iptv-server.example:80");
    }

    static String vodServer(SharedPreferences prefs) {
        if (ServicePrefs.isExternalActive(prefs)) {
            String external = ServicePrefs.activeServer(prefs);
            if (isServer(external)) return external;
        }
        String vod = prefs.getString("vod_server_url", "");
        if (isServer(vod)) return XtreamClient.normalizeServer(vod);

        // Sem servidor VOD proprio, usa o servidor TV.
        String live = prefs.getString("live_server_url", "");
        if (isServer(live)) return XtreamClient.normalizeServer(live);

        String legacy = prefs.getString("server_url", "");
        if (isServer(legacy)) return XtreamClient.normalizeServer(legacy);

        return XtreamClient.normalizeServer("http://iptv-server.example:80");
    }

    static void saveLiveServer(SharedPreferences.Editor editor, String value) {
        String normalized = XtreamClient.normalizeServer(value);
        editor.putString("live_server_url", normalized);
        // The older server_url key gets the same value, so it stays in step with live_server_url.
        editor.putString("server_url", normalized);
    }

    static void saveVodServer(SharedPreferences.Editor editor, String value) {
        editor.putString("vod_server_url", XtreamClient.normalizeServer(value));
    }

    static boolean isServer(String value) {
        if (value == null) return false;
        String clean = value.trim();
        return clean.startsWith("http://") || clean.startsWith("https://");
    }
}
