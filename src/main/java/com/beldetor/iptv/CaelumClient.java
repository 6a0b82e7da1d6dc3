/*
 * Fetches login, live-channel and catalog data from a JSON backend and maps the replies into
 * XtreamClient result objects. Every request goes through endpoint, which loads the config through
 * refreshConfig on first use, resolves the named path against CAELUM_API_URL and appends
 * URL-encoded credentials. get then makes one HTTP GET and returns the body. The only shared state
 * is the volatile config, which is replaced whole. authenticate turns every failure into a failed
 * AuthResult, while fetchLive and fetchCatalog pass exceptions to the caller; missing JSON fields
 * fall back to "", 0 or false.
 */
package com.beldetor.iptv;

import android.content.SharedPreferences;
import android.util.Log;
import android.util.Patterns;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the Caelum backend, the second content source beside Xtream/XUI. AppConfig.CAELUM_API_URL
 * serves a JSON config naming the "login", "live" and "catalog" endpoints (absolute, or relative to
 * that URL). Each takes username and password as query parameters, and its JSON uses the field names
 * of the XtreamClient classes it fills.
 */
final class CaelumClient {
    private static final String TAG = "LMZ-CaelumClient";
    /**
     * Replaced whole by refreshConfig, so threads reading it always see one complete config.
     */
    private static volatile JSONObject config;

    private CaelumClient() {
    }

    /**
     * True only when the stored source equals SOURCE_CAELUM; a missing preference reads as
     * SOURCE_XUI and gives false, and so do null prefs.
     */
    static boolean isEnabled(SharedPreferences prefs) {
        return prefs != null && AppConfig.SOURCE_CAELUM.equals(prefs.getString(AppConfig.PREF_CONTENT_SOURCE, AppConfig.SOURCE_XUI));
    }

    /**
     * Only the e-mail shape (name@domain.tld), so ordinary Xtream user names never take this path.
     */
    static boolean looksLikeAccount(String username) {
        return username != null && Patterns.EMAIL_ADDRESS.matcher(username).matches();
    }

    /**
     * Never throws. On failure the config loaded before stays; with none yet, the next request
     * tries again.
     */
    static void refreshConfig() {
        try {
            // config is assigned only after both the GET and the parse succeed, so a failed fetch
            // or a non-object body never overwrites the previous config with null or a partial
            // value.
            config = new JSONObject(get(AppConfig.CAELUM_API_URL));
        } catch (Exception e) {
            Log.w(TAG, "Caelum config not loaded", e);
        }
    }

    /**
     * This never throws, like XtreamClient.authenticate. The server decides ok; the expiration is
     * passed on as sent (dd/MM/yyyy or "Sin vencimiento").
     */
    static XtreamClient.AuthResult authenticate(String username, String password) {
        try {
            // A missing config or endpoint (IOException from endpoint), a non-2xx reply (from get)
            // and an unparsable body all end in the catch blocks below.
            JSONObject root = new JSONObject(get(endpoint("login", credentials(username, password))));
            boolean ok = root.optBoolean("ok", false);
            String message = root.optString("message", "");
            // An absent or empty server message is replaced by a default text, chosen by ok.
            if (message.length() == 0) {
                message = ok ? "Conectado" : "Usuario o contraseña incorrectos.";
            }
            // Each missing field becomes "", so callers never get null strings from a successful
            // parse.
            return new XtreamClient.AuthResult(ok, message, root.optString("status", ""), root.optString("expiration", ""),
                    root.optString("trial", ""), root.optString("activeConnections", ""),
                    root.optString("created", ""), root.optString("maxConnections", ""));
        } catch (JSONException e) {
            // JSONException must be caught before the general Exception; here the server answered,
            // but the body is not a JSON object.
            Log.w(TAG, "Caelum auth JSON parse error", e);
            return new XtreamClient.AuthResult(false, "El servidor respondió de forma inesperada. Contactá a tu proveedor.", "", "");
        } catch (Exception e) {
            Log.w(TAG, "Caelum auth connection error", e);
            return new XtreamClient.AuthResult(false, "No fue posible conectar con el servidor. Intentá nuevamente más tarde.", "", "");
        }
    }

    /**
     * Throws on any config, network or parse failure. A reply without a "channels" array gives an
     * empty channel list rather than an error.
     */
    static LiveSources.LiveData fetchLive(String username, String password) throws Exception {
        JSONObject root = new JSONObject(get(endpoint("live", credentials(username, password))));
        List<XtreamClient.Channel> channels = new ArrayList<>();
        JSONArray array = root.optJSONArray("channels");
        // The null test sits in the loop condition, so a missing array simply runs zero times;
        // entries that are not objects are skipped by the check below.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            XtreamClient.Channel channel = new XtreamClient.Channel(item.optString("streamId", ""), item.optString("name", ""),
                    item.optString("categoryId", ""), item.optString("iconUrl", ""), item.optString("server", ""),
                    item.optString("rawStreamId", ""));
            // Fields outside the constructor are set afterwards. CaelumPlayback.mediaSource reads
            // directUrl, the DRM fields and the four header fields to build the player source.
            channel.directUrl = item.optString("directUrl", "");
            channel.drmLicenseUri = item.optString("drmLicenseUri", "");
            channel.drmType = item.optString("drmType", "");
            // A header set may be sent as a JSON object; optString keeps it as its JSON text.
            channel.headersJson = item.optString("headersJson", "");
            channel.headers2Json = item.optString("headers2Json", "");
            channel.headersM3u8Json = item.optString("headersM3u8Json", "");
            channel.headersUrlJson = item.optString("headersUrlJson", "");
            channel.adult = item.optBoolean("adult", false);
            channels.add(channel);
        }
        return new LiveSources.LiveData(categories(root), channels);
    }

    /**
     * contentType is "movies" or "series"; series carry their episodes inline.
     */
    static CatalogData fetchCatalog(String contentType, String username, String password) throws Exception {
        // The type goes before the credentials, so a "series" request ends in
        // "?type=series&username=…&password=…", or with "&" first when the endpoint already has a
        // query.
        JSONObject root = new JSONObject(get(endpoint("catalog",
                "type=" + URLEncoder.encode(contentType, "UTF-8") + "&" + credentials(username, password))));
        List<XtreamClient.ContentItem> items = new ArrayList<>();
        JSONArray array = root.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            // "number" defaults to i + 1, the 1-based array index, so for example the third array
            // entry without a number gets 3. Skipped non-object entries still advance i.
            XtreamClient.ContentItem content = new XtreamClient.ContentItem(item.optString("id", ""), item.optString("name", ""),
                    item.optString("categoryId", ""), item.optString("iconUrl", ""), item.optString("extension", ""),
                    item.optInt("episodeNumber", 0), item.optString("subtitle", ""), item.optInt("number", i + 1),
                    item.optLong("added", 0L), item.optDouble("rating", 0D));
            content.directUrl = item.optString("directUrl", "");
            content.plot = item.optString("plot", "");
            content.genre = item.optString("genre", "");
            content.releaseDate = item.optString("releaseDate", "");
            content.adult = item.optBoolean("adult", false);
            JSONArray episodes = item.optJSONArray("episodes");
            for (int e = 0; episodes != null && e < episodes.length(); e++) {
                JSONObject ep = episodes.optJSONObject(e);
                if (ep == null) {
                    continue;
                }
                // A missing season defaults to 1 and a missing episode number to its 1-based
                // position in the episodes array, e.g. the second entry gets 2.
                XtreamClient.SeriesEpisode episode = new XtreamClient.SeriesEpisode(ep.optString("id", ""), ep.optString("title", ""),
                        ep.optInt("seasonNumber", 1), ep.optInt("episodeNumber", e + 1), ep.optString("image", ""),
                        ep.optString("extension", ""), ep.optString("plot", ""), ep.optString("duration", ""),
                        ep.optDouble("rating", 0D), ep.optString("releaseDate", ""));
                episode.directUrl = ep.optString("directUrl", "");
                content.episodes.add(episode);
            }
            items.add(content);
        }
        return new CatalogData(categories(root), items);
    }

    /**
     * Used by both fetchLive and fetchCatalog. A missing "categories" array gives an empty list,
     * and non-object entries are dropped.
     */
    private static List<XtreamClient.Category> categories(JSONObject root) {
        List<XtreamClient.Category> categories = new ArrayList<>();
        JSONArray array = root.optJSONArray("categories");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                categories.add(new XtreamClient.Category(item.optString("id", ""), item.optString("name", ""), item.optBoolean("adult", false)));
            }
        }
        return categories;
    }

    /**
     * The config is loaded on first use, since a login comes before any refreshConfig call.
     */
    private static String endpoint(String name, String query) throws Exception {
        if (config == null) {
            refreshConfig();
        }
        // Reads the volatile field once, so a refresh running at the same time cannot swap the
        // config between the null test and the lookup.
        JSONObject current = config;
        // If refreshConfig failed, current is still null and path stays "", which leads to the
        // IOException below.
        String path = current == null ? "" : current.optString(name, "");
        if (path.length() == 0) {
            throw new IOException("Caelum sin endpoint: " + name);
        }
        // The two-argument URL constructor resolves the path: an absolute URL replaces the base,
        // and a relative one replaces the last path segment of CAELUM_API_URL.
        String url = new URL(new URL(AppConfig.CAELUM_API_URL), path).toString();
        // Picks "&" when the resolved endpoint already carries a query string, so its own
        // parameters are kept.
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    private static String credentials(String username, String password) throws Exception {
        // null becomes "", and URLEncoder form-encodes, so a space becomes "+" and "@" becomes
        // "%40".
        return "username=" + URLEncoder.encode(username == null ? "" : username, "UTF-8")
                + "&password=" + URLEncoder.encode(password == null ? "" : password, "UTF-8");
    }

    /**
     * One attempt; anything but 2xx is an IOException.
     */
    private static String get(String url) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setUseCaches(false);
            // 12 s to connect and 18 s between reads; a timeout surfaces as an exception to the
            // caller.
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(18000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "LMZ-IPTV/" + AppConfig.VERSION_NAME);
            // getResponseCode sends the request, so failures to connect are thrown from this line.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("Respuesta del servidor: " + status);
            }
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // readLine drops the line breaks, so the lines are joined without them; for JSON
                // these are only whitespace between tokens.
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                }
            }
            return body.toString();
        } finally {
            if (connection != null) {
                // Runs on success and on every exception, so the connection is released either
                // way.
                connection.disconnect();
            }
        }
    }

    /**
     * Return value of fetchCatalog: it keeps the two lists it is given, without copying them.
     */
    static final class CatalogData {
        final List<XtreamClient.Category> categories;
        final List<XtreamClient.ContentItem> items;

        CatalogData(List<XtreamClient.Category> categories, List<XtreamClient.ContentItem> items) {
            this.categories = categories;
            this.items = items;
        }
    }
}
