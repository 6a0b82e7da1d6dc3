/*
 * Keeps one in-memory copy of the live TV lineup and of the movie and series catalogs, fetched
 * through CaelumClient when it is enabled and otherwise through LiveSources or XtreamClient.
 * Preload methods fetch, store through putLive and putCatalog, set per-section ready flags in
 * preferences and fill a PreloadReport. getLive and getCatalog return data only when the request's
 * key matches. The four cache fields are touched only under LOCK, and stored and returned
 * snapshots are rebuilt element by element, so callers and the cache share no list or element
 * objects.
 */
package com.beldetor.iptv;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

final class PreloadCache {
    /**
     * Guards liveData, moviesData, seriesData and backgroundCatalogKey; PreloadReport locks on
     * itself.
     */
    private static final Object LOCK = new Object();
    /**
     * One thread, so background catalog loads queued here run one after another in submission
     * order.
     */
    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();

    private static LiveData liveData;
    private static CatalogData moviesData;
    private static CatalogData seriesData;
    /**
     * Key of the background catalog load that is queued or running, empty when none is pending; a
     * new request with the same key is dropped.
     */
    private static String backgroundCatalogKey = "";

    private PreloadCache() {
    }

    /**
     * Leaves backgroundCatalogKey untouched, so clearing does not reset the guard of a pending
     * background load.
     */
    static void clear() {
        synchronized (LOCK) {
            liveData = null;
            moviesData = null;
            seriesData = null;
        }
    }

    /**
     * With CaelumClient enabled, its config is refreshed and the cache emptied before loading. One
     * task per enabled section goes to runPreloadTasks, which returns only after every task ends.
     * Each task catches its own failures, so the shared report ends with counts for loaded
     * sections and names of failed ones.
     */
    static PreloadReport preloadAll(SharedPreferences prefs, String liveCacheKey, String server, String user, String password, Progress progress) {
        if (CaelumClient.isEnabled(prefs)) {
            CaelumClient.refreshConfig();
            clear();
        }
        PreloadReport report = new PreloadReport();
        List<Runnable> tasks = new ArrayList<>();
        if (FeatureVisibility.tvEnabled(prefs)) {
            tasks.add(() -> preloadLive(prefs, liveCacheKey, user, password, progress, report));
        }
        if (FeatureVisibility.moviesEnabled(prefs)) {
            tasks.add(() -> preloadCatalog(prefs, "movies", server, user, password, progress, report));
        }
        if (FeatureVisibility.seriesEnabled(prefs)) {
            tasks.add(() -> preloadCatalog(prefs, "series", server, user, password, progress, report));
        }
        runPreloadTasks(tasks);
        return report;
    }

    /**
     * Loads only live TV, on the calling thread. With TV disabled, progress still receives one "TV
     * desactivada" step.
     */
    static PreloadReport preloadStartup(SharedPreferences prefs, String liveCacheKey, String server, String user, String password, Progress progress) {
        if (CaelumClient.isEnabled(prefs)) {
            CaelumClient.refreshConfig();
            clear();
        }
        PreloadReport report = new PreloadReport();
        if (FeatureVisibility.tvEnabled(prefs)) {
            preloadLive(prefs, liveCacheKey, user, password, progress, report);
        } else {
            step(progress, "TV desactivada");
        }
        return report;
    }

    /**
     * Does nothing when prefs is null or both catalogs are disabled. The task key is key(...)
     * plus, for example, "|movies:true|series:false". If that exact key is already pending the
     * call is dropped; otherwise the key is recorded and a job queued.
     */
    static void preloadCatalogsInBackground(SharedPreferences prefs, String server, String user, String password) {
        if (prefs == null) {
            return;
        }
        if (!FeatureVisibility.moviesEnabled(prefs) && !FeatureVisibility.seriesEnabled(prefs)) {
            return;
        }
        if (CaelumClient.isEnabled(prefs)) {
            CaelumClient.refreshConfig();
        }
        String taskKey = key(server, user, password)
                + "|movies:" + FeatureVisibility.moviesEnabled(prefs)
                + "|series:" + FeatureVisibility.seriesEnabled(prefs);
        synchronized (LOCK) {
            if (taskKey.equals(backgroundCatalogKey)) {
                return;
            }
            backgroundCatalogKey = taskKey;
        }
        BACKGROUND.execute(() -> {
            PreloadReport report = new PreloadReport();
            // A catalog is fetched only if it is enabled and not already cached for these
            // credentials, so a repeat after a successful load fetches nothing.
            if (FeatureVisibility.moviesEnabled(prefs) && getCatalog("movies", server, user, password) == null) {
                preloadCatalog(prefs, "movies", server, user, password, null, report);
            }
            if (FeatureVisibility.seriesEnabled(prefs) && getCatalog("series", server, user, password) == null) {
                preloadCatalog(prefs, "series", server, user, password, null, report);
            }
            synchronized (LOCK) {
                // Clears the key only if no later call replaced it, so a newer pending request
                // keeps its guard.
                if (taskKey.equals(backgroundCatalogKey)) {
                    backgroundCatalogKey = "";
                }
            }
        });
    }

    /**
     * A single task runs on the caller's thread without a pool; otherwise each task gets its own
     * thread. Every future is awaited in turn, and an exception from one get does not stop the
     * waiting for the rest. shutdownNow in finally releases the threads even if submitting fails.
     */
    private static void runPreloadTasks(List<Runnable> tasks) {
        if (tasks == null || tasks.isEmpty()) {
            return;
        }
        if (tasks.size() == 1) {
            tasks.get(0).run();
            return;
        }
        ExecutorService executor = Executors.newFixedThreadPool(tasks.size());
        List<Future<?>> futures = new ArrayList<>();
        try {
            for (Runnable task : tasks) {
                futures.add(executor.submit(task));
            }
            for (Future<?> future : futures) {
                try {
                    future.get();
                } catch (Exception ignored) {
                }
            }
        } finally {
            executor.shutdownNow();
        }
    }

    static LiveData getLive(String sourceUrl, String user, String password) {
        synchronized (LOCK) {
            if (liveData != null && liveData.matches(sourceUrl, user, password)) {
                return liveData.copy();
            }
        }
        return null;
    }

    static CatalogData getCatalog(String contentType, String server, String user, String password) {
        synchronized (LOCK) {
            // Any type other than "series", null included, reads the movies slot; matches then
            // also compares the type, so null only hits data stored as movies.
            CatalogData data = "series".equals(contentType) ? seriesData : moviesData;
            if (data != null && data.matches(contentType, server, user, password)) {
                return data.copy();
            }
        }
        return null;
    }

    /**
     * Replaces any earlier live data whatever its key; the constructor copies the lists, so later
     * changes to the caller's lists do not reach the cache.
     */
    static void putLive(String cacheKey, String user, String password, List<XtreamClient.Category> categories, List<XtreamClient.Channel> channels) {
        synchronized (LOCK) {
            liveData = new LiveData(cacheKey, user, password, categories, channels);
        }
    }

    /**
     * The slot is chosen as in getCatalog: "series" replaces seriesData, anything else replaces
     * moviesData.
     */
    static void putCatalog(String contentType, String server, String user, String password, List<XtreamClient.Category> categories, List<XtreamClient.ContentItem> items) {
        synchronized (LOCK) {
            CatalogData data = new CatalogData(contentType, server, user, password, categories, items);
            if ("series".equals(contentType)) {
                seriesData = data;
            } else {
                moviesData = data;
            }
        }
    }

    /**
     * Fetch failures and a null or empty channel list all land in the catch. It sets the ready
     * flag false, adds "TV" to the report and reports that TV will load when opened.
     */
    private static void preloadLive(SharedPreferences prefs, String liveCacheKey, String user, String password, Progress progress, PreloadReport report) {
        step(progress, "Preparando TV en vivo...");
        try {
            LiveSources.LiveData data;
            if (CaelumClient.isEnabled(prefs)) {
                data = CaelumClient.fetchLive(user, password);
            } else {
                data = LiveSources.fetch(prefs, liveCacheKey, user, password);
            }
            List<XtreamClient.Category> categories = data.categories;
            List<XtreamClient.Channel> channels = data.channels;
            if (channels == null || channels.isEmpty()) {
                throw new IllegalStateException("TV sin canales");
            }
            // Stored under LiveSources.cacheKey, not the raw liveCacheKey, so getLive must be
            // given that derived value to hit.
            putLive(LiveSources.cacheKey(prefs, liveCacheKey), user, password, categories, channels);
            markContentReady(prefs, "live_content_ready", true);
            report.liveCount = channels.size();
            step(progress, "TV lista");
        } catch (Exception ignored) {
            markContentReady(prefs, "live_content_ready", false);
            report.addError("TV");
            step(progress, "TV pendiente: se cargara al abrir");
        }
    }

    /**
     * Runs on the calling thread. With CaelumClient enabled, both lists come from one fetchCatalog
     * call; otherwise two XtreamClient calls are chosen by type. Only a null or empty item list
     * counts as failure; a null category list is stored as empty.
     */
    static void preloadCatalog(SharedPreferences prefs, String contentType, String server, String user, String password, Progress progress, PreloadReport report) {
        boolean series = "series".equals(contentType);
        step(progress, series ? "Preparando series..." : "Preparando peliculas...");
        try {
            List<XtreamClient.Category> categories;
            List<XtreamClient.ContentItem> items;
            if (CaelumClient.isEnabled(prefs)) {
                CaelumClient.CatalogData data = CaelumClient.fetchCatalog(contentType, user, password);
                categories = data.categories;
                items = data.items;
            } else if (series) {
                categories = XtreamClient.fetchSeriesCategories(server, user, password);
                items = XtreamClient.fetchSeries(server, user, password);
            } else {
                categories = XtreamClient.fetchVodCategories(server, user, password);
                items = XtreamClient.fetchVodStreams(server, user, password);
            }
            if (items == null || items.isEmpty()) {
                throw new IllegalStateException(series ? "Series sin contenido" : "Peliculas sin contenido");
            }
            putCatalog(contentType, server, user, password, categories, items);
            if (series) {
                markContentReady(prefs, "series_content_ready", true);
            } else {
                markContentReady(prefs, "movies_content_ready", true);
            }
            if (series) {
                report.seriesCount = items.size();
                step(progress, "Series listas");
            } else {
                report.moviesCount = items.size();
                step(progress, "Peliculas listas");
            }
        } catch (Exception ignored) {
            if (series) {
                markContentReady(prefs, "series_content_ready", false);
            } else {
                markContentReady(prefs, "movies_content_ready", false);
            }
            report.addError(series ? "Series" : "Peliculas");
            step(progress, (series ? "Series" : "Peliculas") + " pendiente: se cargara al abrir");
        }
    }

    private static void markContentReady(SharedPreferences prefs, String key, boolean ready) {
        if (prefs != null) {
            // apply() updates the in-memory preferences at once and writes to disk asynchronously,
            // so callers do not wait on storage.
            prefs.edit().putBoolean(key, ready).apply();
        }
    }

    private static void step(Progress progress, String text) {
        if (progress != null) {
            progress.onStep(text);
        }
    }

    /**
     * Shared by both snapshot classes and the background task key; a null user or password becomes
     * empty, so null and "" give the same key.
     */
    private static String key(String server, String user, String password) {
        return XtreamClient.normalizeServer(server)
                + "|" + clean(user)
                + "|" + clean(password);
    }

    private static String clean(String value) {
        return value == null ? "" : value;
    }

    private static List<XtreamClient.Category> copyCategories(List<XtreamClient.Category> source) {
        List<XtreamClient.Category> copy = new ArrayList<>();
        if (source == null) {
            return copy;
        }
        for (XtreamClient.Category item : source) {
            copy.add(new XtreamClient.Category(item.id, item.name, item.adult));
        }
        return copy;
    }

    private static List<XtreamClient.Channel> copyChannels(List<XtreamClient.Channel> source) {
        List<XtreamClient.Channel> copy = new ArrayList<>();
        if (source == null) {
            return copy;
        }
        for (XtreamClient.Channel item : source) {
            XtreamClient.Channel channel = new XtreamClient.Channel(
                    item.streamId,
                    item.name,
                    item.categoryId,
                    item.iconUrl,
                    item.server,
                    item.rawStreamId);
            // Fields outside the constructor arguments are copied one by one; a Channel field
            // missing from this list is dropped from every cached copy.
            channel.directUrl = item.directUrl;
            channel.drmLicenseUri = item.drmLicenseUri;
            channel.drmType = item.drmType;
            channel.headersJson = item.headersJson;
            channel.headers2Json = item.headers2Json;
            channel.headersM3u8Json = item.headersM3u8Json;
            channel.headersUrlJson = item.headersUrlJson;
            channel.adult = item.adult;
            copy.add(channel);
        }
        return copy;
    }

    private static List<XtreamClient.ContentItem> copyItems(List<XtreamClient.ContentItem> source) {
        List<XtreamClient.ContentItem> copy = new ArrayList<>();
        if (source == null) {
            return copy;
        }
        for (XtreamClient.ContentItem item : source) {
            XtreamClient.ContentItem content = new XtreamClient.ContentItem(
                    item.id,
                    item.name,
                    item.categoryId,
                    item.iconUrl,
                    item.extension,
                    item.episodeNumber,
                    item.subtitle,
                    item.number,
                    item.added,
                    item.rating);
            content.directUrl = item.directUrl;
            content.plot = item.plot;
            content.genre = item.genre;
            content.releaseDate = item.releaseDate;
            // Episodes are rebuilt into the new item's list, so the copy shares no episode objects
            // with the source.
            for (XtreamClient.SeriesEpisode episode : item.episodes) {
                XtreamClient.SeriesEpisode ep = new XtreamClient.SeriesEpisode(
                        episode.id,
                        episode.title,
                        episode.seasonNumber,
                        episode.episodeNumber,
                        episode.image,
                        episode.extension,
                        episode.plot,
                        episode.duration,
                        episode.rating,
                        episode.releaseDate);
                ep.directUrl = episode.directUrl;
                content.episodes.add(ep);
            }
            content.adult = item.adult;
            copy.add(content);
        }
        return copy;
    }

    /**
     * Live snapshot keyed by the live source key plus the credentials; its lists are copies owned
     * by this object.
     */
    static final class LiveData {
        private final String key;
        final List<XtreamClient.Category> categories;
        final List<XtreamClient.Channel> channels;

        LiveData(String cacheKey, String user, String password, List<XtreamClient.Category> categories, List<XtreamClient.Channel> channels) {
            this.key = key(cacheKey, user, password);
            this.categories = copyCategories(categories);
            this.channels = copyChannels(channels);
        }

        /**
         * Used by copy with the already built key, so the key is not recomputed; the lists are
         * copied again.
         */
        private LiveData(List<XtreamClient.Category> categories, List<XtreamClient.Channel> channels, String key) {
            this.key = key;
            this.categories = copyCategories(categories);
            this.channels = copyChannels(channels);
        }

        boolean matches(String cacheKey, String user, String password) {
            return key.equals(key(cacheKey, user, password));
        }

        LiveData copy() {
            return new LiveData(categories, channels, key);
        }
    }

    static final class CatalogData {
        private final String type;
        private final String key;
        final List<XtreamClient.Category> categories;
        final List<XtreamClient.ContentItem> items;

        CatalogData(String type, String server, String user, String password, List<XtreamClient.Category> categories, List<XtreamClient.ContentItem> items) {
            // A null type is stored as "movies", the same default that matches applies.
            this.type = type == null ? "movies" : type;
            this.key = key(server, user, password);
            this.categories = copyCategories(categories);
            this.items = copyItems(items);
        }

        private CatalogData(List<XtreamClient.Category> categories, List<XtreamClient.ContentItem> items, String key, String type) {
            this.type = type == null ? "movies" : type;
            this.key = key;
            this.categories = copyCategories(categories);
            this.items = copyItems(items);
        }

        boolean matches(String type, String server, String user, String password) {
            String safeType = type == null ? "movies" : type;
            return this.type.equals(safeType) && key.equals(key(server, user, password));
        }

        CatalogData copy() {
            return new CatalogData(categories, items, key, type);
        }
    }

    /**
     * Each count is written by only one section's task. The error list is reached only through
     * synchronized methods because parallel tasks add to it.
     */
    static final class PreloadReport {
        int liveCount;
        int moviesCount;
        int seriesCount;
        private final List<String> errors = new ArrayList<>();

        synchronized boolean hasErrors() {
            return !errors.isEmpty();
        }

        /**
         * Joins section names in the order they were added, e.g. "TV, Series"; empty when nothing
         * failed.
         */
        synchronized String errorSummary() {
            if (errors.isEmpty()) {
                return "";
            }
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < errors.size(); i++) {
                if (i > 0) {
                    out.append(", ");
                }
                out.append(errors.get(i));
            }
            return out.toString();
        }

        /**
         * Compares ignoring case against the recorded names "TV", "Peliculas" and "Series".
         */
        synchronized boolean failed(String section) {
            for (String error : errors) {
                if (error.equalsIgnoreCase(section)) {
                    return true;
                }
            }
            return false;
        }

        private synchronized void addError(String section) {
            errors.add(section);
        }
    }

    /**
     * Receives short status texts; the preload methods skip it when null.
     */
    interface Progress {
        void onStep(String text);
    }
}
