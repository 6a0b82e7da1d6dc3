package com.beldetor.iptv;

import android.content.SharedPreferences;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-user lists of recent and favorite ids, the last TV channel, and the buffer mode the
 * players read. Each user's values live under the key plus "_" plus the username, so accounts on
 * one device never see each other's lists.
 */
final class ChannelPrefs {
    private static final String PREF_LAST_CHANNEL_GROUP = "last_channel_group";

    private ChannelPrefs() {
    }

    /**
     * "fast", "normal" or "stable"; missing means "normal".
     */
    static String bufferMode(SharedPreferences prefs) {
        return prefs.getString(AppConfig.PREF_BUFFER_MODE, AppConfig.BUFFER_NORMAL);
    }

    /**
     * Returns a new mutable list in the stored order, empty when nothing or something unreadable
     * is stored. The callers keep the order (recents newest first) and the caps.
     */
    static ArrayList<String> loadIds(SharedPreferences prefs, String key, String username) {
        ArrayList<String> ids = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(prefs.getString(userKey(key, username), "[]"));
            for (int i = 0; i < array.length(); i++) {
                String id = array.optString(i, "");
                if (id.length() > 0) {
                    ids.add(id);
                }
            }
        } catch (Exception ignored) {
        }
        return ids;
    }

    static void saveIds(SharedPreferences prefs, String key, String username, List<String> ids) {
        JSONArray array = new JSONArray();
        for (String id : ids) {
            if (id != null && id.length() > 0) {
                array.put(id);
            }
        }
        prefs.edit().putString(userKey(key, username), array.toString()).apply();
    }

    /**
     * Remembers the channel and the group it was tuned from, so startup can return to TV.
     */
    static void saveLastTvState(SharedPreferences prefs, String username, String groupId, XtreamClient.Channel channel) {
        prefs.edit()
                .putString(userKey(AppConfig.PREF_LAST_CHANNEL_ID, username), channel.streamId)
                .putString(userKey(AppConfig.PREF_LAST_CHANNEL_TITLE, username), channel.name)
                .putString(userKey(PREF_LAST_CHANNEL_GROUP, username), groupId == null ? "" : groupId)
                .apply();
    }

    /**
     * The group and channel saveLastTvState stored, "" when none; the TV screen reopens them.
     */
    static String lastGroupId(SharedPreferences prefs, String username) {
        return prefs.getString(userKey(PREF_LAST_CHANNEL_GROUP, username), "");
    }

    static String lastChannelId(SharedPreferences prefs, String username) {
        return prefs.getString(userKey(AppConfig.PREF_LAST_CHANNEL_ID, username), "");
    }

    /**
     * Clears the last TV state only when it is this stream, so dropping one adult id from the
     * recents leaves another saved channel in place.
     */
    static void clearLastChannel(SharedPreferences prefs, String username, String streamId) {
        String saved = prefs.getString(userKey(AppConfig.PREF_LAST_CHANNEL_ID, username), "");
        if (saved.length() == 0 || !saved.equals(streamId)) {
            return;
        }
        prefs.edit()
                .remove(userKey(AppConfig.PREF_LAST_CHANNEL_ID, username))
                .remove(userKey(AppConfig.PREF_LAST_CHANNEL_TITLE, username))
                .remove(userKey(PREF_LAST_CHANNEL_GROUP, username))
                .apply();
    }

    /**
     * True when TV is enabled and this user has a last channel saved. Adult channels are never
     * saved, so they never bring startup back to TV.
     */
    static boolean shouldResumeTv(SharedPreferences prefs, String username) {
        return FeatureVisibility.tvEnabled(prefs)
                && prefs.getString(userKey(AppConfig.PREF_LAST_CHANNEL_ID, username), "").length() > 0;
    }

    /**
     * A null username is stored as "", the same as a blank one.
     */
    private static String userKey(String key, String username) {
        return key + "_" + (username == null ? "" : username);
    }
}
