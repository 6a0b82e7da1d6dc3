/*
 * Talks to an Xtream-style player API over HTTP. It builds player_api.php query URLs from a
 * server, username and password, fetches JSON through a retrying GET, and maps the arrays and
 * objects it gets back into small value classes for categories, live channels, movies, series,
 * seasons and episodes. Authentication turns user_info into an AuthResult with a user-facing
 * message and does not throw, while the fetch methods pass network and JSON errors on to the
 * caller. Parsing is lenient: helpers try several alternative keys and fall back to empty strings
 * or zero. The build*Url methods produce direct stream URLs with the credentials in the path.
 */
package com.beldetor.iptv;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only helper; the private constructor keeps it from being instantiated, and no method
 * keeps state between calls.
 */
final class XtreamClient {
    private static final String TAG = "LMZ-XtreamClient";

    private XtreamClient() {
    }

    /**
     * Calls the API with no action, which returns the account block. Checks run in this order: an
     * HTML body fails, a missing user_info fails, active and not expired succeeds, expiry beats
     * any status, a non-empty status gives a "not active" message, and anything else is treated as
     * bad credentials. Example: auth 1 with a past exp_date gives the expired message; auth 0 with
     * status "Banned" and no exp_date gives the not-active message with "Banned" appended. A
     * missing or zero exp_date means the account never expires.
     */
    static AuthResult authenticate(String server, String username, String password) {
        try {
            String response = get(apiUrl(server, username, password, null));
            // An HTML page is reported as a credentials problem here. Left to the JSON parser, it
            // would land in the JSONException branch and produce a different message.
            if (looksLikeHtml(response)) {
                Log.w(TAG, "XUI auth returned HTML instead of JSON: " + preview(response));
                return new AuthResult(false, "Usuario o contraseña incorrectos o cuenta vencida.", "", "");
            }
            JSONObject root = new JSONObject(response);
            JSONObject userInfo = root.optJSONObject("user_info");
            if (userInfo == null) {
                Log.w(TAG, "XUI auth missing user_info: " + preview(response));
                return new AuthResult(false, "El servidor respondió de forma inesperada. Contactá a tu proveedor.", "", "");
            }

            int auth = userInfo.optInt("auth", 0);
            String status = userInfo.optString("status", "");
            String expiration = formatExpiration(userInfo.optString("exp_date", ""));
            String trial = userInfo.optString("is_trial", "");
            String activeConnections = userInfo.optString("active_cons", "");
            String created = formatAccountDate(userInfo.optString("created_at", ""));
            String maxConnections = userInfo.optString("max_connections", "");
            // The raw exp_date is read again because formatExpiration returns display text, while
            // isExpired needs the numeric seconds.
            boolean expired = isExpired(userInfo.optString("exp_date", ""));
            boolean active = auth == 1 || "Active".equalsIgnoreCase(status);
            if (active && !expired) {
                return new AuthResult(true, "Conectado", status, expiration, trial, activeConnections, created, maxConnections);
            }
            if (expired) {
                return new AuthResult(false, "Cuenta vencida. Revise usuario y contrasena.", status, expiration, trial, activeConnections, created, maxConnections);
            }
            if (status.length() > 0) {
                return new AuthResult(false, "Cuenta no activa: " + status, status, expiration, trial, activeConnections, created, maxConnections);
            }
            return new AuthResult(false, "Usuario o contraseña incorrectos.", status, expiration, trial, activeConnections, created, maxConnections);
        } catch (JSONException e) {
            Log.w(TAG, "XUI auth JSON parse error", e);
            return new AuthResult(false, "El servidor respondió de forma inesperada. Contactá a tu proveedor.", "", "");
        } catch (Exception e) {
            Log.w(TAG, "XUI auth connection error", e);
            return new AuthResult(false, cleanError(e), "", "");
        }
    }

    /**
     * This overload uses the "system" DNS mode. Only live categories and live streams let the
     * caller pick a mode; VOD and series always pass "system".
     */
    static List<Category> fetchCategories(String server, String username, String password) throws Exception {
        return fetchCategories(server, username, password, "system");
    }

    static List<Category> fetchCategories(String server, String username, String password, String liveDnsMode) throws Exception {
        return fetchCategoriesFor(server, username, password, "get_live_categories", liveDnsMode);
    }

    static List<Category> fetchVodCategories(String server, String username, String password) throws Exception {
        return fetchCategoriesFor(server, username, password, "get_vod_categories", "system");
    }

    static List<Category> fetchSeriesCategories(String server, String username, String password) throws Exception {
        return fetchCategoriesFor(server, username, password, "get_series_categories", "system");
    }

    /**
     * The top-level response must be a JSON array, or the JSONArray constructor throws
     * JSONException to the caller. Entries that are not objects are skipped. category_id has no
     * fallback, so optString yields "" when it is absent. The adult flag comes from boolean-like
     * keys or from keywords in the name.
     */
    private static List<Category> fetchCategoriesFor(String server, String username, String password, String action, String liveDnsMode) throws Exception {
        JSONArray array = new JSONArray(get(apiUrl(server, username, password, action), liveDnsMode));
        List<Category> categories = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String name = item.optString("category_name", "Sin categoria");
            categories.add(new Category(
                    item.optString("category_id"),
                    name,
                    isAdultCategory(item, name)));
        }
        return categories;
    }

    static List<Channel> fetchLiveStreams(String server, String username, String password) throws Exception {
        return fetchLiveStreams(server, username, password, "system");
    }

    /**
     * stream_id is read with optInt, so numeric strings are also accepted. A missing or
     * non-numeric id yields -1 and the entry is skipped. The same id becomes both streamId and
     * rawStreamId, and the channel remembers the server it came from.
     */
    static List<Channel> fetchLiveStreams(String server, String username, String password, String liveDnsMode) throws Exception {
        JSONArray array = new JSONArray(get(apiUrl(server, username, password, "get_live_streams"), liveDnsMode));
        List<Channel> channels = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String id = String.valueOf(item.optInt("stream_id", -1));
            if ("-1".equals(id)) {
                continue;
            }
            channels.add(new Channel(
                    id,
                    item.optString("name", "Canal " + id),
                    item.optString("category_id", ""),
                    item.optString("stream_icon", ""),
                    server,
                    id));
        }
        return channels;
    }

    /**
     * Unlike live streams, ids go through optId, so non-numeric ids are kept. The icon is taken
     * from the first usable of stream_icon, cover and movie_image. The extension defaults to mp4
     * when the key is absent. num falls back to the 1-based position in the array. added and
     * rating become 0 when they are missing or do not parse.
     */
    static List<ContentItem> fetchVodStreams(String server, String username, String password) throws Exception {
        JSONArray array = new JSONArray(get(apiUrl(server, username, password, "get_vod_streams")));
        List<ContentItem> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String id = optId(item, "stream_id");
            if (id.length() == 0 || "-1".equals(id)) {
                continue;
            }
            items.add(new ContentItem(
                    id,
                    item.optString("name", "Pelicula " + id),
                    item.optString("category_id", ""),
                    firstText(item, "stream_icon", "cover", "movie_image"),
                    item.optString("container_extension", "mp4"),
                    0,
                    "Pelicula",
                    item.optInt("num", i + 1),
                    parseLong(item.optString("added", "")),
                    parseDouble(firstText(item, "rating", "rating_5based"))));
        }
        return items;
    }

    /**
     * Series use series_id and prefer cover over stream_icon. The extension is left empty because
     * episodes carry their own. The timestamp prefers last_modified over added.
     */
    static List<ContentItem> fetchSeries(String server, String username, String password) throws Exception {
        JSONArray array = new JSONArray(get(apiUrl(server, username, password, "get_series")));
        List<ContentItem> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String id = optId(item, "series_id");
            if (id.length() == 0 || "-1".equals(id)) {
                continue;
            }
            items.add(new ContentItem(
                    id,
                    item.optString("name", "Serie " + id),
                    item.optString("category_id", ""),
                    firstText(item, "cover", "stream_icon", "movie_image"),
                    "",
                    0,
                    "Serie",
                    item.optInt("num", i + 1),
                    parseLong(firstText(item, "last_modified", "added")),
                    parseDouble(firstText(item, "rating", "rating_5based"))));
        }
        return items;
    }

    /**
     * Flattens the sorted episodes from fetchSeriesInfo into ContentItems. categoryId carries the
     * season number as text, so it can be used to group by season. Example: season 2, episode 5
     * gives categoryId "2", episodeNumber 5 and subtitle "Temporada 2".
     */
    static List<ContentItem> fetchSeriesEpisodes(String server, String username, String password, String seriesId) throws Exception {
        SeriesInfo info = fetchSeriesInfo(server, username, password, seriesId);
        List<ContentItem> items = new ArrayList<>();
        for (SeriesEpisode episode : info.episodes) {
            items.add(new ContentItem(
                    episode.id,
                    episode.title,
                    String.valueOf(episode.seasonNumber),
                    episode.image,
                    episode.extension,
                    episode.episodeNumber,
                    episode.seasonNumber > 0 ? "Temporada " + episode.seasonNumber : "Temporada"));
        }
        return items;
    }

    /**
     * Reads three parts of one response: the info object for series-level fields, the seasons
     * array for named seasons, and the episodes object whose keys are season numbers. A missing
     * info object is replaced by an empty one, so every firstText lookup on it yields "".
     */
    static SeriesInfo fetchSeriesInfo(String server, String username, String password, String seriesId) throws Exception {
        JSONObject root = new JSONObject(get(apiUrl(server, username, password, "get_series_info", "series_id", seriesId)));
        JSONObject info = root.optJSONObject("info");
        if (info == null) {
            info = new JSONObject();
        }
        List<Season> seasons = new ArrayList<>();
        JSONArray seasonArray = root.optJSONArray("seasons");
        if (seasonArray != null) {
            for (int i = 0; i < seasonArray.length(); i++) {
                JSONObject item = seasonArray.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                // season_number wins when it is present. Otherwise the text of "season" is parsed,
                // and a result of 0 or less falls back to the 1-based position. Example: the third
                // entry with season_number 0 becomes season 3.
                int season = item.optInt("season_number", parseInt(firstText(item, "season")));
                if (season <= 0) {
                    season = i + 1;
                }
                String seasonName = firstText(item, "name", "title");
                if (seasonName.length() == 0) {
                    seasonName = "Temporada " + season;
                }
                // Seasons from this array are added before any seasons derived from episode keys.
                // Because addSeasonIfMissing keeps the first entry for a number, their names and
                // covers win.
                addSeasonIfMissing(seasons, new Season(season, seasonName, firstImage(item, "cover", "cover_big", "poster_path", "movie_image"), item.optInt("episode_count", 0)));
            }
        }

        // The order of key iteration depends on JSONObject and is not guaranteed. That is why both
        // lists are sorted before they are returned.
        JSONObject episodesRoot = root.optJSONObject("episodes");
        List<SeriesEpisode> episodes = new ArrayList<>();
        if (episodesRoot != null) {
            Iterator<String> keys = episodesRoot.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray seasonEpisodes = episodesRoot.optJSONArray(key);
                if (seasonEpisodes == null) {
                    continue;
                }
                // A key that is not numeric parses to 0 and is clamped to season 1. Example: key
                // "3" gives season 3, and key "x" gives season 1.
                int season = parseInt(key);
                if (season <= 0) {
                    season = 1;
                }
                // Makes sure every season that has episodes appears in the seasons list even when
                // the seasons array left it out. The count is the array length, which includes
                // entries skipped below.
                addSeasonIfMissing(seasons, new Season(season, "Temporada " + season, "", seasonEpisodes.length()));
                for (int i = 0; i < seasonEpisodes.length(); i++) {
                    JSONObject item = seasonEpisodes.optJSONObject(i);
                    if (item == null) {
                        continue;
                    }
                    String id = optId(item, "id");
                    if (id.length() == 0 || "-1".equals(id)) {
                        continue;
                    }
                    // episode_num falls back to the 1-based position in that season's array. Image
                    // and extension are looked up on the episode first, then in its nested info
                    // object.
                    int episodeNumber = item.optInt("episode_num", i + 1);
                    String title = firstText(item, "title", "name");
                    if (title.length() == 0) {
                        title = "Episodio " + episodeNumber;
                    }
                    JSONObject details = item.optJSONObject("info");
                    if (details == null) {
                        details = new JSONObject();
                    }
                    String image = firstImage(item, "movie_image", "cover", "stream_icon", "poster_path");
                    if (image.length() == 0) {
                        image = firstImage(details, "movie_image", "cover", "stream_icon", "poster_path");
                    }
                    String extension = firstText(item, "container_extension", "extension");
                    if (extension.length() == 0) {
                        extension = firstText(details, "container_extension", "extension");
                    }
                    // mp4 is used only when neither the episode nor its info object gives an
                    // extension.
                    if (extension.length() == 0) {
                        extension = "mp4";
                    }
                    episodes.add(new SeriesEpisode(
                            id,
                            title,
                            season,
                            episodeNumber,
                            image,
                            extension,
                            firstText(details, "plot", "description", "overview"),
                            firstText(details, "duration", "duration_secs"),
                            parseDouble(firstText(details, "rating", "rating_5based")),
                            firstText(details, "releasedate", "releaseDate", "release_date", "air_date")));
                }
            }
        }

        // Seasons are sorted ascending by number, and episodes by season and then episode number.
        // Collections.sort is stable, so episodes with equal numbers keep their insertion order.
        Collections.sort(seasons, new Comparator<Season>() {
            @Override
            public int compare(Season a, Season b) {
                return a.number - b.number;
            }
        });
        Collections.sort(episodes, new Comparator<SeriesEpisode>() {
            @Override
            public int compare(SeriesEpisode a, SeriesEpisode b) {
                int season = a.seasonNumber - b.seasonNumber;
                return season != 0 ? season : a.episodeNumber - b.episodeNumber;
            }
        });

        // Series-level fields come only from info. The rating is 0 when neither rating key parses.
        return new SeriesInfo(
                firstText(info, "name", "title"),
                firstImage(info, "cover", "movie_image", "poster_path", "stream_icon"),
                firstImage(info, "backdrop_path", "backdrop", "background_url"),
                firstText(info, "plot", "description", "overview"),
                firstText(info, "genre"),
                firstText(info, "releasedate", "releaseDate", "release_date"),
                firstText(info, "cast", "actors", "casting"),
                firstText(info, "director"),
                parseDouble(firstText(info, "rating", "rating_5based")),
                seasons,
                episodes);
    }

    /**
     * Ignores null and non-positive numbers, and does a linear scan so that the first Season
     * stored for a number is the one kept.
     */
    private static void addSeasonIfMissing(List<Season> seasons, Season candidate) {
        if (candidate == null || candidate.number <= 0) {
            return;
        }
        for (Season season : seasons) {
            if (season.number == candidate.number) {
                return;
            }
        }
        seasons.add(candidate);
    }

    /**
     * Title, poster and backdrop are taken from info first and from movie_data if info has none.
     * The descriptive fields come only from info, and the extension only from movie_data; it may
     * be "", which buildMovieUrl later turns into mp4.
     */
    static MovieInfo fetchVodInfo(String server, String username, String password, String vodId) throws Exception {
        JSONObject root = new JSONObject(get(apiUrl(server, username, password, "get_vod_info", "vod_id", vodId)));
        JSONObject info = root.optJSONObject("info");
        JSONObject movieData = root.optJSONObject("movie_data");
        if (info == null) {
            info = new JSONObject();
        }
        if (movieData == null) {
            movieData = new JSONObject();
        }
        String title = firstText(info, "name", "title");
        if (title.length() == 0) {
            title = firstText(movieData, "name", "title");
        }
        String poster = firstImage(info, "movie_image", "cover", "poster_path", "stream_icon");
        if (poster.length() == 0) {
            poster = firstImage(movieData, "movie_image", "cover", "poster_path", "stream_icon");
        }
        String backdrop = firstImage(info, "backdrop_path", "backdrop", "background_url");
        if (backdrop.length() == 0) {
            backdrop = firstImage(movieData, "backdrop_path", "backdrop", "background_url");
        }
        String extension = firstText(movieData, "container_extension", "extension");
        return new MovieInfo(
                title,
                poster,
                backdrop,
                firstText(info, "plot", "description", "overview"),
                firstText(info, "genre"),
                firstText(info, "releasedate", "releaseDate", "release_date"),
                firstText(info, "cast", "actors", "casting"),
                firstText(info, "director"),
                firstText(info, "duration", "duration_secs"),
                parseDouble(firstText(info, "rating", "rating_5based")),
                firstText(info, "youtube_trailer", "youtube", "trailer"),
                parseLong(parseLong(firstText(movieData, "added")) > 0 ? firstText(movieData, "added") : firstText(info, "added")),
                extension);
    }

    /**
     * Every path segment is percent-encoded, and live streams always end in .ts. Example: server
     * "h/", user "a b", password "p", stream "7" gives "h/live/a%20b/p/7.ts".
     */
    static String buildLiveUrl(String server, String username, String password, String streamId) {
        return normalizeServer(server) + "/live/" + path(username) + "/" + path(password) + "/" + path(streamId) + ".ts";
    }

    /**
     * mediaExtension turns an empty extension, or one containing a slash, into mp4. The same
     * applies to buildSeriesUrl.
     */
    static String buildMovieUrl(String server, String username, String password, String streamId, String extension) {
        return normalizeServer(server) + "/movie/" + path(username) + "/" + path(password) + "/" + path(streamId) + "." + mediaExtension(extension);
    }

    static String buildSeriesUrl(String server, String username, String password, String streamId, String extension) {
        return normalizeServer(server) + "/series/" + path(username) + "/" + path(password) + "/" + path(streamId) + "." + mediaExtension(extension);
    }

    /**
     * Trims whitespace and strips every trailing slash, so concatenating "/..." never produces a
     * doubled slash. Null becomes "". Example: " h// " becomes "h".
     */
    static String normalizeServer(String server) {
        String clean = server == null ? "" : server.trim();
        while (clean.endsWith("/")) {
            clean = clean.substring(0, clean.length() - 1);
        }
        return clean;
    }

    /**
     * Lowercases with Locale.US so the result does not depend on the device language. Matching is
     * by substring, so a keyword inside a longer word also counts.
     */
    static boolean looksAdult(String value) {
        String normalized = value == null ? "" : value.toLowerCase(Locale.US);
        return normalized.contains("adult")
                || normalized.contains("xxx")
                || normalized.contains("+18")
                || normalized.contains("18+")
                || normalized.contains("erotic")
                || normalized.contains("porn")
                || normalized.contains("para adultos");
    }

    private static String apiUrl(String server, String username, String password, String action) {
        return apiUrl(server, username, password, action, null, null);
    }

    /**
     * All values are form-encoded. The action parameter is left out when it is null, which is how
     * authenticate asks for account info. The extra parameter is added only when its name is
     * non-empty. Example: get_series_info with series_id 12 appends
     * "&action=get_series_info&series_id=12".
     */
    private static String apiUrl(String server, String username, String password, String action, String extraName, String extraValue) {
        String url = normalizeServer(server)
                + "/player_api.php?username=" + query(username)
                + "&password=" + query(password);
        if (action != null) {
            url += "&action=" + query(action);
        }
        if (extraName != null && extraName.length() > 0) {
            url += "&" + query(extraName) + "=" + query(extraValue);
        }
        return url;
    }

    /**
     * Delegates with the "system" DNS mode.
     */
    private static String get(String urlValue) throws Exception {
        return get(urlValue, "system");
    }

    // Up to three attempts, waiting a little longer before each retry.
    private static String get(String urlValue, String liveDnsMode) throws Exception {
        // lastError is always set before the throw, because the loop only ends without returning
        // after an exception has been caught.
        Exception lastError = null;
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                return getOnce(urlValue, liveDnsMode);
            } catch (Exception e) {
                lastError = e;
                if (attempt == 2) {
                    break;
                }
                try {
                    // Waits 450 ms after the first failure and 900 ms after the second, so three
                    // failed attempts spend about 1.35 s sleeping.
                    Thread.sleep(450L * (attempt + 1L));
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag and stops retrying; the last network error is
                    // then thrown.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        throw lastError;
    }

    /**
     * Uses a 12 s connect timeout and an 18 s read timeout. The body is read before the status is
     * checked, which uses the error stream for non-2xx replies. Any non-2xx status becomes an
     * IOException carrying the code, which get then retries. The connection is always disconnected
     * in the finally block.
     */
    private static String getOnce(String urlValue, String liveDnsMode) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = LiveDnsHttp.openConnection(urlValue, liveDnsMode);
            connection.setUseCaches(false);
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(18000);
            connection.setRequestProperty("User-Agent", "LMZ-IPTV/1.0");
            int status = connection.getResponseCode();
            // getErrorStream can return null, and read handles that by returning "".
            InputStream stream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
            String body = read(stream);
            if (status < 200 || status >= 300) {
                throw new IOException("Respuesta del servidor: " + status);
            }
            return body;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Lines are concatenated with no separator, so any line breaks inside the response are
     * dropped. That does not affect JSON structure. InputStreamReader uses the platform default
     * charset.
     */
    private static String read(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        reader.close();
        return builder.toString();
    }

    /**
     * Compares Unix seconds against the current time. A missing, zero or unparseable value counts
     * as not expired.
     */
    private static boolean isExpired(String expRaw) {
        long exp = parseLong(expRaw);
        long now = System.currentTimeMillis() / 1000L;
        return exp > 0 && exp < now;
    }

    /**
     * Multiplies seconds by 1000 to build a Date and formats it as day/month/year in the device
     * locale and time zone. A value of 0 or less gives the no-expiration label.
     */
    private static String formatExpiration(String expRaw) {
        long exp = parseLong(expRaw);
        if (exp <= 0) {
            return "Sin vencimiento";
        }
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        return format.format(new Date(exp * 1000L));
    }

    /**
     * Same conversion as formatExpiration, but a missing date gives an empty string instead of a
     * label.
     */
    private static String formatAccountDate(String raw) {
        long value = parseLong(raw);
        if (value <= 0) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        return format.format(new Date(value * 1000L));
    }

    /**
     * Returns 0 for null, empty, a literal "null" or unparseable text such as "12.5". Callers
     * treat 0 as meaning absent.
     */
    private static long parseLong(String value) {
        if (value == null || value.length() == 0 || "null".equalsIgnoreCase(value)) {
            return 0L;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Like parseLong, but returns an int. A literal "null" also ends as 0, through
     * NumberFormatException.
     */
    private static int parseInt(String value) {
        if (value == null || value.length() == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Returns 0 for null, empty, "null" or text that does not parse. Double.parseDouble tolerates
     * surrounding whitespace, so " 4.5" gives 4.5.
     */
    private static double parseDouble(String value) {
        if (value == null || value.length() == 0 || "null".equalsIgnoreCase(value)) {
            return 0D;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0D;
        }
    }

    /**
     * Any one of the four keys, or a keyword in the name, is enough to mark the category as adult.
     */
    private static boolean isAdultCategory(JSONObject item, String name) {
        return optBoolean(item, "is_adult")
                || optBoolean(item, "adult")
                || optBoolean(item, "adult_category")
                || optBoolean(item, "is_adult_category")
                || looksAdult(name);
    }

    /**
     * An absent key is false, a Boolean is used as is, and a number is true when its int value is
     * nonzero. Anything else is compared as text. Example: the number 2 is true but the string "2"
     * is false, and "Yes" is true. JSON null becomes the text "null", which is false.
     */
    private static boolean optBoolean(JSONObject item, String key) {
        if (!item.has(key)) {
            return false;
        }
        Object value = item.opt(key);
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = String.valueOf(value);
        return "1".equals(text)
                || "true".equalsIgnoreCase(text)
                || "yes".equalsIgnoreCase(text)
                || "on".equalsIgnoreCase(text);
    }

    /**
     * Form-encodes as UTF-8, so a space becomes "+" and null is encoded as "".
     */
    private static String query(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * In a URL path "+" is a literal plus, so the form-encoded "+" for a space is rewritten to
     * %20. A real plus in the input is already %2B and is left alone. Example: "a b+c" becomes
     * "a%20b%2Bc".
     */
    private static String path(String value) {
        return query(value).replace("+", "%20");
    }

    /**
     * Strips one leading dot and rejects empty values or values containing slashes. Examples:
     * ".mkv" gives "mkv", and "" or "a/b" gives "mp4".
     */
    private static String mediaExtension(String value) {
        String extension = value == null ? "" : value.trim();
        if (extension.startsWith(".")) {
            extension = extension.substring(1);
        }
        if (extension.length() == 0 || extension.contains("/") || extension.contains("\\")) {
            return "mp4";
        }
        return extension;
    }

    /**
     * Accepts numeric or string ids by converting with String.valueOf. Absent keys and JSON null
     * both give "", which callers skip.
     */
    private static String optId(JSONObject item, String key) {
        Object value = item.opt(key);
        return value == null || JSONObject.NULL.equals(value) ? "" : String.valueOf(value);
    }

    /**
     * Returns the trimmed value of the first key whose text is non-blank and not a literal "null".
     * optString converts numbers to text, so a numeric rating such as 4.5 comes back as "4.5".
     */
    private static String firstText(JSONObject item, String... keys) {
        for (String key : keys) {
            String value = item.optString(key, "");
            if (value != null && value.trim().length() > 0 && !"null".equalsIgnoreCase(value.trim())) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Also handles values stored as arrays by taking the first usable element. An empty array,
     * JSON null, blank text, "null" or the text "[]" all move on to the next key.
     */
    private static String firstImage(JSONObject item, String... keys) {
        for (String key : keys) {
            Object raw = item.opt(key);
            if (raw instanceof JSONArray) {
                JSONArray array = (JSONArray) raw;
                for (int i = 0; i < array.length(); i++) {
                    String value = array.optString(i, "").trim();
                    if (value.length() > 0 && !"null".equalsIgnoreCase(value)) {
                        return value;
                    }
                }
                continue;
            }
            if (raw == null || JSONObject.NULL.equals(raw)) {
                continue;
            }
            String value = String.valueOf(raw).trim();
            if (value.length() > 0 && !"null".equalsIgnoreCase(value) && !"[]".equals(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Maps a failed authentication to the connection message that AuthResult shows to the user.
     */
    private static String cleanError(Exception e) {
        if (e instanceof UnknownHostException
                || e instanceof SocketTimeoutException
                || e instanceof ConnectException
                || e instanceof NoRouteToHostException
                || e instanceof SSLException
                || e instanceof IOException) {
            return "No fue posible conectar con el servidor. Intentá nuevamente más tarde.";
        }
        return "No fue posible conectar con el servidor. Intentá nuevamente más tarde.";
    }

    /**
     * Lowercases and trims the text, then looks for an HTML doctype or html tag at the start, or a
     * head or body tag anywhere. Null counts as not HTML.
     */
    private static boolean looksLikeHtml(String value) {
        String trimmed = value == null ? "" : value.trim().toLowerCase(Locale.US);
        return trimmed.startsWith("<!doctype html")
                || trimmed.startsWith("<html")
                || trimmed.contains("<head")
                || trimmed.contains("<body");
    }

    /**
     * Flattens line breaks to spaces and caps the text at 180 characters so log lines stay short.
     */
    private static String preview(String value) {
        if (value == null) {
            return "";
        }
        String clean = value.replace('\n', ' ').replace('\r', ' ').trim();
        return clean.length() > 180 ? clean.substring(0, 180) : clean;
    }

    /**
     * Outcome of authenticate. Every string field except message is normalized to non-null. The
     * four-argument constructor is used for failures that happen before any account data is read,
     * and it leaves those details empty.
     */
    static final class AuthResult {
        final boolean ok;
        final String message;
        final String status;
        final String expiration;
        final String trial;
        final String activeConnections;
        final String created;
        final String maxConnections;

        AuthResult(boolean ok, String message, String status, String expiration) {
            this(ok, message, status, expiration, "", "", "", "");
        }

        AuthResult(boolean ok, String message, String status, String expiration, String trial, String activeConnections, String created, String maxConnections) {
            this.ok = ok;
            this.message = message;
            this.status = status == null ? "" : status;
            this.expiration = expiration == null ? "" : expiration;
            this.trial = trial == null ? "" : trial;
            this.activeConnections = activeConnections == null ? "" : activeConnections;
            this.created = created == null ? "" : created;
            this.maxConnections = maxConnections == null ? "" : maxConnections;
        }
    }

    /**
     * Plain holder for one category. The values are stored exactly as given, and adult comes from
     * isAdultCategory.
     */
    static final class Category {
        final String id;
        final String name;
        final boolean adult;

        Category(String id, String name, boolean adult) {
            this.id = id;
            this.name = name;
            this.adult = adult;
        }
    }

    /**
     * Identity fields are final and normalized to non-null. The playback extras (direct URL, DRM,
     * header JSON, adult) are mutable and start as "" or false for other code to fill in later.
     */
    static final class Channel {
        final String streamId;
        final String name;
        final String categoryId;
        final String iconUrl;
        final String server;
        final String rawStreamId;
        String directUrl;
        String drmLicenseUri;
        String drmType;
        String headersJson;
        String headers2Json;
        String headersM3u8Json;
        String headersUrlJson;
        boolean adult;

        Channel(String streamId, String name, String categoryId, String iconUrl) {
            // Used when there is no source server: the server is empty and the raw id equals the
            // stream id.
            this(streamId, name, categoryId, iconUrl, "", streamId);
        }

        Channel(String streamId, String name, String categoryId, String iconUrl, String server, String rawStreamId) {
            this.streamId = streamId == null ? "" : streamId;
            this.name = name == null ? "" : name;
            this.categoryId = categoryId == null ? "" : categoryId;
            this.iconUrl = iconUrl == null ? "" : iconUrl;
            // The server is normalized so that URLs built from it never get a doubled slash.
            this.server = server == null ? "" : normalizeServer(server);
            this.rawStreamId = rawStreamId == null || rawStreamId.length() == 0 ? this.streamId : rawStreamId;
            this.directUrl = "";
            this.drmLicenseUri = "";
            this.drmType = "";
            this.headersJson = "";
            this.headers2Json = "";
            this.headersM3u8Json = "";
            this.headersUrlJson = "";
            this.adult = false;
        }

        boolean hasDirectPlayback() {
            return directUrl != null && directUrl.trim().length() > 0;
        }

        /**
         * Returns the channel's own server when ServerPrefs.isServer accepts it, and otherwise the
         * caller's fallback.
         */
        String playbackServer(String fallbackServer) {
            return ServerPrefs.isServer(server) ? server : fallbackServer;
        }

        /**
         * Falls back to streamId when the raw id is empty.
         */
        String playbackStreamId() {
            return rawStreamId == null || rawStreamId.length() == 0 ? streamId : rawStreamId;
        }
    }

    /**
     * One type serves movies, series and episodes, with subtitle holding the kind or season label.
     * The episodes list starts empty and belongs to the item. The seven-argument constructor sets
     * number, added and rating to 0.
     */
    static final class ContentItem {
        final String id;
        final String name;
        final String categoryId;
        final String iconUrl;
        final String extension;
        final int episodeNumber;
        final String subtitle;
        final int number;
        final long added;
        final double rating;
        final List<SeriesEpisode> episodes = new ArrayList<>();
        String directUrl;
        String plot;
        String genre;
        String releaseDate;
        boolean adult;

        ContentItem(String id, String name, String categoryId, String iconUrl, String extension, int episodeNumber, String subtitle) {
            this(id, name, categoryId, iconUrl, extension, episodeNumber, subtitle, 0, 0, 0D);
        }

        ContentItem(String id, String name, String categoryId, String iconUrl, String extension, int episodeNumber, String subtitle, int number, long added, double rating) {
            this.id = id == null ? "" : id;
            this.name = name == null ? "" : name;
            this.categoryId = categoryId == null ? "" : categoryId;
            this.iconUrl = iconUrl == null ? "" : iconUrl;
            this.extension = extension == null ? "" : extension;
            this.episodeNumber = episodeNumber;
            this.subtitle = subtitle == null ? "" : subtitle;
            this.number = number;
            this.added = added;
            this.rating = rating;
            this.directUrl = "";
            this.plot = "";
            this.genre = "";
            this.releaseDate = "";
            this.adult = false;
        }

        boolean hasDirectPlayback() {
            return directUrl != null && directUrl.trim().length() > 0;
        }
    }

    /**
     * Series details plus its seasons and episodes. The lists are kept by reference, so these are
     * the same sorted list objects that fetchSeriesInfo built.
     */
    static final class SeriesInfo {
        final String title;
        final String poster;
        final String backdrop;
        final String plot;
        final String genre;
        final String releaseDate;
        final String cast;
        final String director;
        final double rating;
        final List<Season> seasons;
        final List<SeriesEpisode> episodes;

        SeriesInfo(String title, String poster, String backdrop, String plot, String genre, String releaseDate, String cast, String director, double rating, List<Season> seasons, List<SeriesEpisode> episodes) {
            this.title = title == null ? "" : title;
            this.poster = poster == null ? "" : poster;
            this.backdrop = backdrop == null ? "" : backdrop;
            this.plot = plot == null ? "" : plot;
            this.genre = genre == null ? "" : genre;
            this.releaseDate = releaseDate == null ? "" : releaseDate;
            this.cast = cast == null ? "" : cast;
            this.director = director == null ? "" : director;
            this.rating = rating;
            this.seasons = seasons == null ? new ArrayList<Season>() : seasons;
            this.episodes = episodes == null ? new ArrayList<SeriesEpisode>() : episodes;
        }
    }

    /**
     * One playable episode. A blank title becomes "Episodio N", and directUrl starts empty.
     */
    static final class SeriesEpisode {
        final String id;
        final String title;
        final int seasonNumber;
        final int episodeNumber;
        final String image;
        final String extension;
        final String plot;
        final String duration;
        final double rating;
        final String releaseDate;
        String directUrl;

        SeriesEpisode(String id, String title, int seasonNumber, int episodeNumber, String image, String extension, String plot, String duration, double rating, String releaseDate) {
            this.id = id == null ? "" : id;
            this.title = title == null || title.length() == 0 ? "Episodio " + episodeNumber : title;
            this.seasonNumber = seasonNumber;
            this.episodeNumber = episodeNumber;
            this.image = image == null ? "" : image;
            this.extension = extension == null ? "" : extension;
            this.plot = plot == null ? "" : plot;
            this.duration = duration == null ? "" : duration;
            this.rating = rating;
            this.releaseDate = releaseDate == null ? "" : releaseDate;
            this.directUrl = "";
        }

        boolean hasDirectPlayback() {
            return directUrl != null && directUrl.trim().length() > 0;
        }
    }

    /**
     * A null or empty name becomes "Temporada N". episodeCount is whatever the caller passed and
     * is not checked against the episodes actually parsed.
     */
    static final class Season {
        final int number;
        final String name;
        final String cover;
        final int episodeCount;

        Season(int number, String name, String cover, int episodeCount) {
            this.number = number;
            this.name = name == null || name.length() == 0 ? "Temporada " + number : name;
            this.cover = cover == null ? "" : cover;
            this.episodeCount = episodeCount;
        }
    }

    /**
     * Movie details from get_vod_info. extension may be ""; buildMovieUrl turns that into mp4
     * through mediaExtension.
     */
    static final class MovieInfo {
        final String title;
        final String poster;
        final String backdrop;
        final String plot;
        final String genre;
        final String releaseDate;
        final String cast;
        final String director;
        final String duration;
        final double rating;
        final String trailer;
        final long added;
        final String extension;

        MovieInfo(String title, String poster, String backdrop, String plot, String genre, String releaseDate, String cast, String director, String duration, double rating, String trailer, long added, String extension) {
            this.title = title == null ? "" : title;
            this.poster = poster == null ? "" : poster;
            this.backdrop = backdrop == null ? "" : backdrop;
            this.plot = plot == null ? "" : plot;
            this.genre = genre == null ? "" : genre;
            this.releaseDate = releaseDate == null ? "" : releaseDate;
            this.cast = cast == null ? "" : cast;
            this.director = director == null ? "" : director;
            this.duration = duration == null ? "" : duration;
            this.rating = rating;
            this.trailer = trailer == null ? "" : trailer;
            this.added = added;
            this.extension = extension == null ? "" : extension;
        }
    }
}
