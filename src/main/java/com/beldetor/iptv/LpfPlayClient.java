/*
 * Downloads a remote page description as JSON, keeps only items typed "event" or "events", and
 * turns each into an immutable Event. fetchAndCache stores a non-empty result in SharedPreferences
 * as a JSON array with a timestamp, and cachedEvents reads it back through the same
 * Event.fromJson. That round trip works because toJson writes keys ("id", "title", "image",
 * "videoUrl", "date", "hasDrm") that fromJson also accepts. Both paths drop events whose title is
 * blank.
 */
package com.beldetor.iptv;

import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class LpfPlayClient {
    static final String BASE_URL = "https://www.lpfplay.com";
    static final String REFERER = BASE_URL + "/";
    static final String USER_AGENT = "Mozilla/5.0 (Linux; Android TV) LMZ-IPTV/" + AppConfig.VERSION_NAME;

    private static final String API_URL = "https://insight-api-shared.univtec.com/interface/pages/684743a8b6b14151aae96cad";
    private static final String CACHE_JSON = "lpf_play_events_cache_json";
    private static final String CACHE_TIME = "lpf_play_events_cache_time";

    private LpfPlayClient() {
    }

    /**
     * A null prefs gives an empty list rather than an exception, so callers can render an empty
     * screen before storage is ready.
     */
    static List<Event> cachedEvents(SharedPreferences prefs) {
        if (prefs == null) return new ArrayList<Event>();
        return parseCachedArray(prefs.getString(CACHE_JSON, ""));
    }

    /**
     * Returns 0 when nothing was ever cached, which callers can compare against the current time
     * to judge staleness.
     */
    static long cachedAt(SharedPreferences prefs) {
        return prefs == null ? 0 : prefs.getLong(CACHE_TIME, 0);
    }

    /**
     * Runs the network request on the calling thread and throws on connection or JSON failure. An
     * empty result is returned but not written, so a failed or empty fetch never wipes the
     * previous cache.
     */
    static List<Event> fetchAndCache(SharedPreferences prefs) throws Exception {
        List<Event> events = fetchEvents();
        if (prefs != null && !events.isEmpty()) {
            JSONArray arr = new JSONArray();
            for (Event event : events) arr.put(event.toJson());
            prefs.edit()
                    .putString(CACHE_JSON, arr.toString())
                    .putLong(CACHE_TIME, System.currentTimeMillis())
                    .apply();
        }
        return events;
    }

    /**
     * Section titles are lowercased and must contain both "evento" and "vivo", so a title such as
     * "Eventos en Vivo" qualifies while "Eventos" alone does not.
     */
    private static List<Event> fetchEvents() throws Exception {
        JSONObject root = new JSONObject(readUrl(API_URL));
        JSONArray sections = root.optJSONArray("sections");
        List<Event> out = new ArrayList<Event>();
        if (sections == null) return out;

        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.optJSONObject(i);
            if (section == null) continue;
            String title = section.optString("title", "").trim().toLowerCase();
            // Both words are required, so a section with only one of them is skipped.
            if (!title.contains("evento") || !title.contains("vivo")) continue;
            JSONArray items = section.optJSONArray("items");
            if (items != null) appendEvents(out, items);
        }

        // Fallback: si ninguna seccion coincide, busca items tipo evento en todas.
        if (out.isEmpty()) {
            // This second pass visits every section again, including any that matched above but
            // held no event-typed items.
            for (int i = 0; i < sections.length(); i++) {
                JSONObject section = sections.optJSONObject(i);
                JSONArray items = section == null ? null : section.optJSONArray("items");
                if (items != null) appendEvents(out, items);
            }
        }
        return out;
    }

    /**
     * Skips non-objects, items whose type is not "event" or "events", and items without a title.
     * The size check runs after each add, so a call returns right after the list reaches 60.
     */
    private static void appendEvents(List<Event> out, JSONArray items) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            String type = item.optString("type", "").trim().toLowerCase();
            if (!"events".equals(type) && !"event".equals(type)) continue;
            Event event = Event.fromJson(item);
            if (event.title.length() == 0) continue;
            out.add(event);
            if (out.size() >= 60) return;
        }
    }

    /**
     * Any parse failure of the stored string is swallowed and yields an empty list, so a corrupt
     * cache behaves like no cache.
     */
    private static List<Event> parseCachedArray(String raw) {
        List<Event> out = new ArrayList<Event>();
        if (raw == null || raw.trim().length() == 0) return out;
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item == null) continue;
                Event event = Event.fromJson(item);
                if (event.title.length() > 0) out.add(event);
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Sends browser-like headers plus tenant and device headers and gives up after 8 s to connect
     * or 14 s without data. Lines are joined without separators, which is harmless for JSON.
     * HttpURLConnection throws from getInputStream on an error status, so callers see an exception
     * rather than an error body.
     */
    private static String readUrl(String address) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        conn.setUseCaches(false);
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(14000);
        conn.setRequestProperty("User-Agent", USER_AGENT);
        conn.setRequestProperty("Referer", REFERER);
        conn.setRequestProperty("platform", "web");
        conn.setRequestProperty("x-device-type", "web");
        conn.setRequestProperty("x-tenant-id", "lpf");
        try {
            InputStream in = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) builder.append(line);
            reader.close();
            return builder.toString();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * All string fields are normalised to "" in the constructor, so code such as title.length()
     * never meets null.
     */
    static final class Event {
        final String id;
        final String title;
        final String image;
        final String streamUrl;
        final long dateMs;
        final boolean hasDrm;

        Event(String id,
              String title,
              String image,
              String streamUrl,
              long dateMs,
              boolean hasDrm) {
            this.id = id == null ? "" : id;
            this.title = title == null ? "" : title;
            this.image = image == null ? "" : image;
            this.streamUrl = streamUrl == null ? "" : streamUrl;
            this.dateMs = dateMs;
            this.hasDrm = hasDrm;
        }

        boolean canPlayDirect() {
            return !hasDrm && streamUrl.toLowerCase().contains(".m3u8");
        }

        /**
         * With an empty id this yields BASE_URL + "/player/events/".
         */
        String officialUrl() {
            return BASE_URL + "/player/events/" + id;
        }

        JSONObject toJson() {
            JSONObject out = new JSONObject();
            try {
                out.put("id", id);
                out.put("title", title);
                out.put("image", image);
                out.put("videoUrl", streamUrl);
                out.put("date", dateMs);
                out.put("hasDrm", hasDrm);
            } catch (Exception ignored) {
            }
            return out;
        }

        /**
         * Each field takes the first non-blank key in its list. When "days" is present, the chosen
         * day's positive date replaces the item date, but its stream and image only fill fields
         * the item left blank.
         */
        static Event fromJson(JSONObject item) {
            String id = firstText(item, "id", "_id");
            String title = firstText(item, "title", "name");
            String image = firstText(item, "optimizedImage", "image", "poster", "logo");
            String streamUrl = firstText(item, "videoUrl", "streamUrl", "url");
            long dateMs = firstPositiveLong(item, "eventStartDate", "startDate", "date");

            JSONArray days = item.optJSONArray("days");
            if (days != null && days.length() > 0) {
                JSONObject day = bestDay(days);
                if (day != null) {
                    long dayDate = firstPositiveLong(day, "dayTime", "startDate", "date");
                    if (dayDate > 0) dateMs = dayDate;
                    if (streamUrl.length() == 0) streamUrl = firstText(day, "streamUrl", "videoUrl", "url");
                    if (image.length() == 0) image = firstText(day, "image", "poster", "logo");
                }
            }
            // A non-blank "drmUrl" marks the event as DRM even when the "hasDrm" flag is false or
            // absent.
            boolean hasDrm = item.optBoolean("hasDrm", false) || firstText(item, "drmUrl").length() > 0;
            return new Event(id, title, image, streamUrl, dateMs, hasDrm);
        }

        /**
         * Returns the first day flagged live or upcoming. Otherwise it returns the first day that
         * is an object, or null when none is.
         */
        private static JSONObject bestDay(JSONArray days) {
            JSONObject first = null;
            for (int i = 0; i < days.length(); i++) {
                JSONObject day = days.optJSONObject(i);
                if (day == null) continue;
                if (first == null) first = day;
                if (day.optBoolean("isCurrentlyLive", false) || day.optBoolean("isUpcomingDay", false)) {
                    return day;
                }
            }
            return first;
        }

        /**
         * optLong gives 0 for missing or non-numeric values, so those are skipped. For example,
         * {"eventStartDate":0,"startDate":5000} returns 5000.
         */
        private static long firstPositiveLong(JSONObject obj, String... keys) {
            for (String key : keys) {
                long value = obj.optLong(key, 0);
                if (value > 0) return value;
            }
            return 0;
        }

        /**
         * Literal "null" text in any case is treated as absent, as is whitespace-only text.
         */
        private static String firstText(JSONObject obj, String... keys) {
            for (String key : keys) {
                String value = obj.optString(key, "").trim();
                if (value.length() > 0 && !"null".equalsIgnoreCase(value)) return value;
            }
            return "";
        }
    }
}
