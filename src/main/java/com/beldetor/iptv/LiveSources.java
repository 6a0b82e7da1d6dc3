/*
 * Builds the live TV category and channel lists, either from one server or by merging several
 * configured sources read from shared preferences. fetch picks a path: an external client when
 * enabled, a direct fetch when nothing is configured, or a fetch per source. Those per-source
 * results are merged either source by source (mergeSource) or by a global category order
 * (mergeGlobalOrder). Source ids prefix category and channel keys so items from different servers
 * do not collide. Configuration JSON is parsed leniently, skipping bad entries and treating
 * unreadable JSON as empty, and cacheKey changes whenever that configuration does.
 */
package com.beldetor.iptv;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class LiveSources {
    private LiveSources() {
    }

    /**
     * Both JSON settings count only while the primary service is active. With no sources JSON the
     * key is the fallback server, followed by ":order:" and the trimmed order JSON when one is
     * set.
     */
    static String cacheKey(SharedPreferences prefs, String fallbackServer) {
        String sourcesJson = prefs != null && ServicePrefs.isPrimaryActive(prefs)
                ? prefs.getString("live_sources_json", "")
                : "";
        String orderJson = prefs != null && ServicePrefs.isPrimaryActive(prefs)
                ? prefs.getString("live_category_order_json", "")
                : "";
        String orderKey = orderJson != null && orderJson.trim().length() > 0
                ? ":order:" + orderJson.trim()
                : "";
        if (sourcesJson != null && sourcesJson.trim().length() > 0) {
            return "liveSources:" + sourcesJson.trim() + orderKey;
        }
        return fallbackServer + orderKey;
    }

    /**
     * Tolerates failures of single sources: the result holds whatever sources succeeded, and the
     * last error is rethrown only when no channel was produced at all.
     */
    static LiveData fetch(
            SharedPreferences prefs,
            String fallbackServer,
            String username,
            String password
    ) throws Exception {
        // When the external client is enabled, none of the source, order or DNS settings below
        // apply.
        if (CaelumClient.isEnabled(prefs)) {
            return CaelumClient.fetchLive(username, password);
        }
        List<Source> sources = fromPrefs(prefs, fallbackServer);
        String dnsProvider = LiveDnsPrefs.provider(prefs);
        List<GlobalCategoryRule> categoryOrder = ServicePrefs.isPrimaryActive(prefs)
                ? parseGlobalCategoryOrder(prefs)
                : new ArrayList<GlobalCategoryRule>();
        // Only the fallback source built by fromPrefs has an empty id, because parsed sources
        // always get a non-empty id from cleanSourceId. This path returns the server's data with
        // unprefixed keys.
        if (categoryOrder.size() == 0
                && sources.size() == 1
                && sources.get(0).id.length() == 0
                && sources.get(0).categories.size() == 0) {
            String server = sources.get(0).server;
            return new LiveData(
                    XtreamClient.fetchCategories(server, username, password, dnsProvider),
                    XtreamClient.fetchLiveStreams(server, username, password, dnsProvider)
            );
        }
        List<XtreamClient.Category> categories = new ArrayList<>();
        List<XtreamClient.Channel> channels = new ArrayList<>();
        Map<String, SourceData> sourceDataById = new LinkedHashMap<>();
        // Counted before the loop, so displayCategoryName prefixes names whenever more than one
        // source is enabled, even if some of them fail later.
        int enabledCount = enabledSourceCount(sources);
        int attemptedCount = 0;
        Exception lastError = null;
        for (Source source : sources) {
            // Disabled sources and sources without a valid server are neither fetched nor counted
            // as attempts.
            if (!source.enabled || !ServerPrefs.isServer(source.server)) {
                continue;
            }
            attemptedCount++;
            try {
                List<XtreamClient.Category> sourceCategories =
                        XtreamClient.fetchCategories(source.server, username, password, dnsProvider);
                List<XtreamClient.Channel> sourceChannels =
                        XtreamClient.fetchLiveStreams(source.server, username, password, dnsProvider);
                // With a global order, raw data is held by source id for the ordered merge, and a
                // later source with the same id replaces an earlier one. Without an order, each
                // source is merged at once in list order.
                if (categoryOrder.size() > 0) {
                    sourceDataById.put(source.id, new SourceData(source, sourceCategories, sourceChannels));
                } else {
                    mergeSource(source, enabledCount, sourceCategories, sourceChannels, categories, channels);
                }
            } catch (Exception ex) {
                lastError = ex;
            }
        }
        // Reached only when no enabled source had a valid server, so there was nothing to fetch.
        if (attemptedCount == 0) {
            throw new IllegalStateException("No hay DNS de TV configurado.");
        }
        if (categoryOrder.size() > 0) {
            mergeGlobalOrder(categoryOrder, sourceDataById, categories, channels);
        }
        if (channels.size() == 0 && lastError != null) {
            throw lastError;
        }
        return new LiveData(categories, channels);
    }

    /**
     * Always returns at least one source. When the JSON yields none, it builds one enabled source
     * with an empty id, named "TV", from the fallback server, or from the stored live server if
     * the fallback is not a valid server.
     */
    static List<Source> fromPrefs(SharedPreferences prefs, String fallbackServer) {
        List<Source> result = parse(prefs != null && ServicePrefs.isPrimaryActive(prefs)
                ? prefs.getString("live_sources_json", "")
                : "");
        if (result.size() == 0) {
            String server = ServerPrefs.isServer(fallbackServer)
                    ? fallbackServer
                    : (prefs != null ? ServerPrefs.liveServer(prefs) : fallbackServer);
            result.add(new Source(
                    "",
                    "TV",
                    server,
                    true,
                    new ArrayList<CategoryRule>()
            ));
        }
        return result;
    }

    /**
     * An exception anywhere discards every entry, so malformed JSON acts like no configuration and
     * fromPrefs falls back. Entries that are not objects or lack a valid server are skipped one by
     * one.
     */
    private static List<Source> parse(String raw) {
        List<Source> result = new ArrayList<>();
        if (raw == null || raw.trim().length() == 0) {
            return result;
        }
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                // The fallback index is i + 1, so an entry without an id at index 0 becomes "tv1".
                String id = cleanSourceId(item.optString("id", ""), i + 1);
                String name = item.optString("name", "DNS " + (i + 1)).trim();
                String server = XtreamClient.normalizeServer(item.optString("server", ""));
                boolean enabled = optBoolean(item, "enabled", true);
                JSONArray categoriesJson = item.optJSONArray("categories");
                List<CategoryRule> categories = parseCategories(categoriesJson);
                if (ServerPrefs.isServer(server)) {
                    result.add(new Source(id, name, server, enabled, categories));
                }
            }
        } catch (Exception ex) {
            result.clear();
        }
        return result;
    }

    /**
     * Rules keep their JSON order. Entries without an id and repeated ids are skipped, so the
     * first rule for an id wins; a missing name becomes "" and a missing enabled flag counts as
     * true.
     */
    private static List<CategoryRule> parseCategories(JSONArray raw) {
        List<CategoryRule> result = new ArrayList<>();
        if (raw == null) {
            return result;
        }
        Set<String> seen = new HashSet<>();
        for (int j = 0; j < raw.length(); j++) {
            JSONObject category = raw.optJSONObject(j);
            if (category == null) {
                continue;
            }
            String categoryId = category.optString("id", "").trim();
            if (categoryId.length() == 0 || seen.contains(categoryId)) {
                continue;
            }
            seen.add(categoryId);
            result.add(new CategoryRule(
                    categoryId,
                    category.optString("name", "").trim(),
                    optBoolean(category, "enabled", true)
            ));
        }
        return result;
    }

    private static List<GlobalCategoryRule> parseGlobalCategoryOrder(SharedPreferences prefs) {
        return parseGlobalCategoryOrder(prefs != null
                ? prefs.getString("live_category_order_json", "")
                : "");
    }

    /**
     * Takes the source id from "sourceId", "source" or "source_id" and the category id from "id",
     * "categoryId" or "category_id", whichever is first non-blank. A repeated source and category
     * pair is dropped, and any exception empties the whole list.
     */
    private static List<GlobalCategoryRule> parseGlobalCategoryOrder(String raw) {
        List<GlobalCategoryRule> result = new ArrayList<>();
        if (raw == null || raw.trim().length() == 0) {
            return result;
        }
        try {
            JSONArray array = new JSONArray(raw);
            Set<String> seen = new HashSet<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                String sourceId = firstText(item, "sourceId", "source", "source_id");
                if (sourceId.length() == 0) {
                    continue;
                }
                // Cleaned the same way as in parse, so "Main DNS" here matches the source stored
                // as "main_dns".
                sourceId = cleanSourceId(sourceId, i + 1);
                String categoryId = firstText(item, "id", "categoryId", "category_id");
                if (sourceId.length() == 0 || categoryId.length() == 0) {
                    continue;
                }
                String key = sourceId + ":" + categoryId;
                if (seen.contains(key)) {
                    continue;
                }
                seen.add(key);
                result.add(new GlobalCategoryRule(
                        sourceId,
                        categoryId,
                        item.optString("name", "").trim(),
                        optBoolean(item, "enabled", true)
                ));
            }
        } catch (Exception ex) {
            result.clear();
        }
        return result;
    }

    /**
     * Appends one source's categories and channels with source-prefixed keys. With rules,
     * categories no rule names come first under their own names, then enabled rule categories in
     * rule order, using the rule name when set. A disabled rule drops its category and that
     * category's channels. Without rules every category is kept in server order.
     */
    private static void mergeSource(
            Source source,
            int enabledCount,
            List<XtreamClient.Category> categories,
            List<XtreamClient.Channel> channels,
            List<XtreamClient.Category> outCategories,
            List<XtreamClient.Channel> outChannels
    ) {
        Map<String, XtreamClient.Category> categoriesById = new HashMap<>();
        for (XtreamClient.Category category : categories) {
            categoriesById.put(category.id, category);
        }
        Map<String, String> categoryKeysById = new HashMap<>();
        if (source.categories.size() > 0) {
            Set<String> configuredIds = new HashSet<>();
            for (CategoryRule rule : source.categories) {
                configuredIds.add(rule.id);
            }
            for (XtreamClient.Category category : categories) {
                if (configuredIds.contains(category.id)) {
                    continue;
                }
                String key = categoryKey(source, category.id);
                categoryKeysById.put(category.id, key);
                outCategories.add(new XtreamClient.Category(
                        key,
                        displayCategoryName(source, enabledCount, category.name),
                        category.adult
                ));
            }
            // Rules whose category the server no longer reports are skipped without error.
            for (CategoryRule rule : source.categories) {
                if (!rule.enabled) {
                    continue;
                }
                XtreamClient.Category category = categoriesById.get(rule.id);
                if (category == null) {
                    continue;
                }
                String key = categoryKey(source, category.id);
                categoryKeysById.put(category.id, key);
                String name = rule.name.length() > 0
                        ? rule.name
                        : category.name;
                outCategories.add(new XtreamClient.Category(
                        key,
                        name,
                        category.adult
                ));
            }
        } else {
            for (XtreamClient.Category category : categories) {
                String key = categoryKey(source, category.id);
                categoryKeysById.put(category.id, key);
                outCategories.add(new XtreamClient.Category(
                        key,
                        displayCategoryName(source, enabledCount, category.name),
                        category.adult
                ));
            }
        }
        // With rules, channels whose category was not emitted are dropped; without rules, a
        // channel in an unknown category still gets a prefixed category key.
        boolean filtered = source.categories.size() > 0;
        for (XtreamClient.Channel channel : channels) {
            String categoryKey = categoryKeysById.get(channel.categoryId);
            if (filtered && categoryKey == null) {
                continue;
            }
            String fallbackCategoryKey = categoryKey;
            if (fallbackCategoryKey == null) {
                fallbackCategoryKey = categoryKey(source, channel.categoryId);
            }
            // The key is prefixed but the playback stream id is kept, and the channel is bound to
            // this source's server so playback targets the right host.
            XtreamClient.Channel mapped = new XtreamClient.Channel(
                    channelKey(source, channel.streamId),
                    channel.name,
                    fallbackCategoryKey,
                    channel.iconUrl,
                    source.server,
                    channel.playbackStreamId()
            );
            mapped.adult = channel.adult;
            outChannels.add(mapped);
        }
    }

    /**
     * Works in three passes driven only by the order list. First, one shared category for every
     * enabled rule that LpfPlayConfig matches, then each other enabled rule's category in list
     * order, then the channels of those categories in the same order. Categories of fetched
     * sources that no rule names are left out, and this method attaches no channels to the shared
     * category.
     */
    private static void mergeGlobalOrder(
            List<GlobalCategoryRule> order,
            Map<String, SourceData> sourceDataById,
            List<XtreamClient.Category> outCategories,
            List<XtreamClient.Channel> outChannels
    ) {
        Map<String, String> categoryKeysByKey = new HashMap<>();
        Set<String> addedCategoryKeys = new HashSet<>();
        for (GlobalCategoryRule rule : order) {
            if (!rule.enabled) {
                continue;
            }
            if (!LpfPlayConfig.matches(rule.sourceId, rule.id)) {
                continue;
            }
            // The first matching rule decides the shared category's name; later matches stop at
            // the key check below.
            String name = rule.name.length() > 0
                    ? rule.name
                    : "LPF Play / AFA Play";
            if (addedCategoryKeys.contains("lpfplay:__lmz_lpfplay__")) {
                continue;
            }
            addedCategoryKeys.add("lpfplay:__lmz_lpfplay__");
            outCategories.add(new XtreamClient.Category(
                    "lpfplay:__lmz_lpfplay__",
                    name,
                    false
            ));
        }
        for (GlobalCategoryRule rule : order) {
            if (!rule.enabled) {
                continue;
            }
            if (LpfPlayConfig.matches(rule.sourceId, rule.id)) {
                continue;
            }
            // Rules pointing at a source that was not fetched or failed, or at a category that
            // source lacks, add nothing.
            SourceData sourceData = sourceDataById.get(rule.sourceId);
            if (sourceData == null) {
                continue;
            }
            String lookupKey = sourceCategoryLookupKey(sourceData.source.id, rule.id);
            XtreamClient.Category category = sourceData.categoryById.get(rule.id);
            if (category == null) {
                continue;
            }
            String categoryKey = categoryKey(sourceData.source, category.id);
            if (addedCategoryKeys.contains(categoryKey)) {
                continue;
            }
            addedCategoryKeys.add(categoryKey);
            // Only emitted categories get a lookup entry; the channel pass uses these entries to
            // decide which rules carry channels.
            categoryKeysByKey.put(lookupKey, categoryKey);
            String name = rule.name.length() > 0 ? rule.name : category.name;
            outCategories.add(new XtreamClient.Category(
                    categoryKey,
                    name,
                    category.adult
            ));
        }

        Set<String> addedChannelKeys = new HashSet<>();
        for (GlobalCategoryRule rule : order) {
            if (!rule.enabled) {
                continue;
            }
            SourceData sourceData = sourceDataById.get(rule.sourceId);
            if (sourceData == null) {
                continue;
            }
            // Rules for the shared category have no lookup entry, so they are skipped here.
            String categoryKey = categoryKeysByKey.get(sourceCategoryLookupKey(sourceData.source.id, rule.id));
            if (categoryKey == null) {
                continue;
            }
            for (XtreamClient.Channel channel : sourceData.channels) {
                if (!rule.id.equals(channel.categoryId)) {
                    continue;
                }
                String key = channelKey(sourceData.source, channel.streamId);
                // A channel already placed under an earlier rule is not added again, so each
                // stream appears once.
                if (addedChannelKeys.contains(key)) {
                    continue;
                }
                addedChannelKeys.add(key);
                XtreamClient.Channel mapped = new XtreamClient.Channel(
                        key,
                        channel.name,
                        categoryKey,
                        channel.iconUrl,
                        sourceData.source.server,
                        channel.playbackStreamId()
                );
                mapped.adult = channel.adult;
                outChannels.add(mapped);
            }
        }
    }

    /**
     * Prefixes the source name only when more than one source is enabled: "Sports" from source
     * "Home" becomes "Home - Sports". With one source or an empty source name, the category name
     * is unchanged.
     */
    private static String displayCategoryName(Source source, int enabledCount, String categoryName) {
        if (enabledCount > 1 && source.name.length() != 0) {
            return source.name + " - " + categoryName;
        }
        return categoryName;
    }

    private static int enabledSourceCount(List<Source> sources) {
        int count = 0;
        for (Source source : sources) {
            if (source.enabled && ServerPrefs.isServer(source.server)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Source "tv1" and category "5" give "tv1:5". The fallback source's empty id leaves the id
     * unprefixed, matching the single-server path, and a null id becomes "".
     */
    private static String categoryKey(Source source, String categoryId) {
        if (categoryId == null) {
            categoryId = "";
        }
        return source.id.length() != 0
                ? source.id + ":" + categoryId
                : categoryId;
    }

    /**
     * Same scheme for streams, so stream "42" of source "tv2" becomes "tv2:42".
     */
    private static String channelKey(Source source, String streamId) {
        if (streamId == null) {
            streamId = "";
        }
        return source.id.length() != 0
                ? source.id + ":" + streamId
                : streamId;
    }

    /**
     * Unlike categoryKey this always includes the colon, giving ":5" for an empty source id.
     */
    private static String sourceCategoryLookupKey(String sourceId, String categoryId) {
        return (sourceId == null ? "" : sourceId)
                + ":"
                + (categoryId == null ? "" : categoryId);
    }

    /**
     * Lower-cases, turns an empty id into "tv" plus the index, and replaces every character
     * outside a-z, 0-9, '_' and '-' with '_'. So " Main DNS! " becomes "main_dns_".
     */
    private static String cleanSourceId(String raw, int fallbackIndex) {
        String id = raw == null ? "" : raw.trim().toLowerCase(Locale.US);
        if (id.length() == 0) {
            id = "tv" + fallbackIndex;
        }
        id = id.replaceAll("[^a-z0-9_-]", "_");
        return id.length() != 0 ? id : "tv" + fallbackIndex;
    }

    /**
     * Booleans are used as is, numbers are true when nonzero, and text is true only for "1",
     * "true", "yes" or "on" in any case. Other text is false, and a missing key or empty text
     * returns the fallback.
     */
    private static boolean optBoolean(JSONObject object, String name, boolean fallback) {
        Object value = object.opt(name);
        if (value == null) {
            return fallback;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = String.valueOf(value);
        if ("".equals(text)) {
            return fallback;
        }
        return "1".equals(text)
                || "true".equalsIgnoreCase(text)
                || "yes".equalsIgnoreCase(text)
                || "on".equalsIgnoreCase(text);
    }

    /**
     * Returns the trimmed value of the first key whose text is neither blank nor "null", or ""
     * when none qualifies.
     */
    private static String firstText(JSONObject object, String... names) {
        for (String name : names) {
            String value = object.optString(name, "");
            if (value != null && value.trim().length() > 0 && !"null".equalsIgnoreCase(value.trim())) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * One configured server; the server is normalized on construction, and null fields become
     * empty values.
     */
    static final class Source {
        final String id;
        final String name;
        final String server;
        final boolean enabled;
        final List<CategoryRule> categories;

        Source(String id, String name, String server, boolean enabled, List<CategoryRule> categories) {
            this.id = id == null ? "" : id;
            this.name = name == null ? "" : name;
            this.server = XtreamClient.normalizeServer(server);
            this.enabled = enabled;
            this.categories = categories == null ? new ArrayList<CategoryRule>() : categories;
        }
    }

    static final class CategoryRule {
        final String id;
        final String name;
        final boolean enabled;

        CategoryRule(String id, String name, boolean enabled) {
            this.id = id == null ? "" : id;
            this.name = name == null ? "" : name;
            this.enabled = enabled;
        }
    }

    /**
     * One entry of the order that spans all sources, naming a category of one source by id.
     */
    static final class GlobalCategoryRule {
        final String sourceId;
        final String id;
        final String name;
        final boolean enabled;

        GlobalCategoryRule(String sourceId, String id, String name, boolean enabled) {
            this.sourceId = sourceId == null ? "" : sourceId;
            this.id = id == null ? "" : id;
            this.name = name == null ? "" : name;
            this.enabled = enabled;
        }
    }

    /**
     * Fetched data of one source plus a category index by id. Null categories and ids are left out
     * of the index, and a later duplicate id overwrites an earlier one.
     */
    private static final class SourceData {
        final Source source;
        final List<XtreamClient.Category> categories;
        final List<XtreamClient.Channel> channels;
        final Map<String, XtreamClient.Category> categoryById;

        SourceData(
                Source source,
                List<XtreamClient.Category> categories,
                List<XtreamClient.Channel> channels
        ) {
            this.source = source;
            this.categories = categories == null ? new ArrayList<XtreamClient.Category>() : categories;
            this.channels = channels == null ? new ArrayList<XtreamClient.Channel>() : channels;
            this.categoryById = new HashMap<>();
            for (XtreamClient.Category category : this.categories) {
                if (category != null && category.id != null) {
                    categoryById.put(category.id, category);
                }
            }
        }
    }

    /**
     * Null lists become empty lists, so callers can iterate without checks.
     */
    static final class LiveData {
        final List<XtreamClient.Category> categories;
        final List<XtreamClient.Channel> channels;

        LiveData(List<XtreamClient.Category> categories, List<XtreamClient.Channel> channels) {
            this.categories = categories == null ? new ArrayList<XtreamClient.Category>() : categories;
            this.channels = channels == null ? new ArrayList<XtreamClient.Channel>() : channels;
        }
    }
}
