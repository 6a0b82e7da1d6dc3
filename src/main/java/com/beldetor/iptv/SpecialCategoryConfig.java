/*
 * Reads the settings of a single special live TV category from preferences: whether it is shown,
 * its name, banner url and text, and a JSON list of channel names. It is shown only when its flag
 * is on, its name is non-blank, and the live category order JSON has no matching rule with enabled
 * false. Fixed ids plus matches, isGroup and matchKey let callers recognize the category and
 * compare channel names with the configured ones. Malformed JSON yields an empty name list or no
 * rule instead of an exception.
 */
package com.beldetor.iptv;

import android.content.SharedPreferences;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Configuracao da categoria especial de canais TV. */
final class SpecialCategoryConfig {
    static final String SOURCE_ID = "special";
    static final String CATEGORY_ID = "__lmz_special_category__";
    /**
     * Compared exactly by isGroup, after trimming the given id.
     */
    static final String GROUP_ID = "category:" + CATEGORY_ID;

    private SpecialCategoryConfig() {
    }

    static boolean enabled(SharedPreferences prefs) {
        return prefs != null
                && prefs.getBoolean("special_category_enabled", false)
                && name(prefs).length() > 0
                && !hiddenByGlobalOrder(prefs);
    }

    static boolean hasConfiguredChannels(SharedPreferences prefs) {
        return channelNames(prefs).size() > 0;
    }

    static String name(SharedPreferences prefs) {
        return prefs == null ? "" : clean(prefs.getString("special_category_name", ""));
    }

    static String bannerUrl(SharedPreferences prefs) {
        return prefs == null ? "" : clean(prefs.getString("special_category_banner_url", ""));
    }

    static String bannerText(SharedPreferences prefs) {
        return prefs == null ? "" : clean(prefs.getString("special_category_banner_text", ""));
    }

    static boolean hasHomeBanner(SharedPreferences prefs) {
        return enabled(prefs)
                && (bannerUrl(prefs).length() > 0 || bannerText(prefs).length() > 0);
    }

    static ArrayList<String> channelNames(SharedPreferences prefs) {
        ArrayList<String> names = new ArrayList<>();
        if (prefs == null) return names;
        String raw = prefs.getString("special_category_channels_json", "");
        if (raw == null || raw.trim().length() == 0) return names;
        LinkedHashSet<String> unique = new LinkedHashSet<>();
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                // Entries may be objects or plain strings; for objects the first non-blank of five
                // keys is used.
                String name = item != null
                        ? firstText(item, "name", "title", "channel", "channelName", "label")
                        : array.optString(i, "");
                name = name == null ? "" : name.trim();
                // Example: [{"title":"A"},"B",{"name":"A"}] gives ["A","B"]; duplicates are
                // dropped by exact, case-sensitive text and the first occurrence keeps its place.
                if (name.length() > 0) unique.add(name);
            }
        } catch (Exception ignored) {
            // A parse error discards names already read, so a partial list is never returned.
            unique.clear();
        }
        names.addAll(unique);
        return names;
    }

    static boolean matches(String sourceId, String categoryId) {
        // The source id is compared ignoring case, the category id exactly.
        return SOURCE_ID.equalsIgnoreCase(clean(sourceId))
                && CATEGORY_ID.equals(clean(categoryId));
    }

    static boolean isGroup(String groupId) {
        return GROUP_ID.equals(clean(groupId));
    }

    /**
     * Normaliza nomes para comparacao sem diferenciar maiúsculas,
     * acentos ou espaços duplicados.
     */
    static String matchKey(String value) {
        String clean = value == null ? "" : value.trim();
        if (clean.length() == 0) return "";
        try {
            // Example: "  Canal   Ação " becomes "Canal   Acao" here, and the next line makes it
            // "canal acao".
            clean = Normalizer.normalize(clean, Normalizer.Form.NFD)
                    .replaceAll("\\p{M}+", "");
        } catch (Exception ignored) {
            // Em caso de falha, mantém a comparação textual simples.
        }
        // Locale.US keeps the lowercasing the same whatever the device locale.
        return clean.replaceAll("\\s+", " ").toLowerCase(Locale.US);
    }

    private static boolean hiddenByGlobalOrder(SharedPreferences prefs) {
        JSONObject rule = globalRule(prefs);
        // A missing rule, or one without an enabled key, leaves the category visible.
        return rule != null && !rule.optBoolean("enabled", true);
    }

    private static JSONObject globalRule(SharedPreferences prefs) {
        if (prefs == null) return null;
        String raw = prefs.getString("live_category_order_json", "");
        if (raw == null || raw.trim().length() == 0) return null;
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                String source = firstText(item, "sourceId", "source", "source_id");
                String id = firstText(item, "id", "categoryId", "category_id");
                // The first entry whose source and id match wins; later ones are ignored.
                if (matches(source, id)) return item;
            }
        } catch (Exception ignored) {
            // JSON inválido: nenhuma regra aplicada.
        }
        return null;
    }

    private static String firstText(JSONObject object, String... names) {
        for (String name : names) {
            String value = object.optString(name, "").trim();
            // optString returns the text "null" for a JSON null, so that value is treated as
            // absent too.
            if (value.length() > 0 && !"null".equalsIgnoreCase(value)) return value;
        }
        return "";
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
