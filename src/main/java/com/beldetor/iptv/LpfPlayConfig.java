/*
 * Identifies one built-in live category for this source and reads the user's rule for it from a
 * JSON array stored under "live_category_order_json". The rule's "name" can rename the folder and
 * its "enabled" flag can hide it. Parse errors are swallowed, so a missing or broken setting means
 * the default name and a visible folder.
 */
package com.beldetor.iptv;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

final class LpfPlayConfig {
    static final String SOURCE_ID = "lpfplay";
    static final String CATEGORY_ID = "__lmz_lpfplay__";
    static final String CATEGORY_KEY = SOURCE_ID + ":" + CATEGORY_ID;
    static final String DEFAULT_NAME = "LPF Play / AFA Play";

    private LpfPlayConfig() {
    }

    /**
     * The source id is compared ignoring case and the category id exactly, both after trimming, so
     * " LPFPLAY " matches but "__LMZ_LPFPLAY__" does not.
     */
    static boolean matches(String sourceId, String categoryId) {
        return SOURCE_ID.equalsIgnoreCase(sourceId == null ? "" : sourceId.trim())
                && CATEGORY_ID.equals(categoryId == null ? "" : categoryId.trim());
    }

    /**
     * Accepts either the composite "lpfplay:__lmz_lpfplay__" or the bare category id.
     */
    static boolean isCategoryKey(String key) {
        String safeKey = key == null ? "" : key.trim();
        return CATEGORY_KEY.equals(safeKey) || CATEGORY_ID.equals(safeKey);
    }

    static String folderName(SharedPreferences prefs) {
        JSONObject rule = globalRule(prefs);
        if (rule != null) {
            String name = rule.optString("name", "").trim();
            if (name.length() > 0) return name;
        }
        return DEFAULT_NAME;
    }

    /**
     * The folder is hidden only when a matching rule exists and sets "enabled" to false. A rule
     * without that key defaults to true.
     */
    static boolean hiddenByGlobalOrder(SharedPreferences prefs) {
        JSONObject rule = globalRule(prefs);
        return rule != null && !rule.optBoolean("enabled", true);
    }

    /**
     * The first entry whose source and category match wins. Each field is looked up under three
     * alternative key spellings.
     */
    private static JSONObject globalRule(SharedPreferences prefs) {
        if (prefs == null) return null;
        String raw = prefs.getString("live_category_order_json", "");
        if (raw == null || raw.trim().length() == 0) return null;
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.optJSONObject(i);
                if (obj == null) continue;
                String source = firstText(obj, "sourceId", "source", "source_id");
                String category = firstText(obj, "id", "categoryId", "category_id");
                if (matches(source, category)) return obj;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private static String firstText(JSONObject obj, String... keys) {
        for (String key : keys) {
            String value = obj.optString(key, "").trim();
            if (value.length() > 0 && !"null".equalsIgnoreCase(value)) return value;
        }
        return "";
    }
}
