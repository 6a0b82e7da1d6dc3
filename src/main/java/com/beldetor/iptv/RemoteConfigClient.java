/*
 * Downloads a JSON configuration document from a panel URL kept in SharedPreferences and copies
 * its settings into those same preferences. fetchAndApply resolves the URL through configUrl and
 * normalizeConfigUrl, asks shouldAutoSync whether a sync is due, and downloads with retries in
 * get. It then maps many alternative key spellings onto single preference keys through firstText,
 * firstBoolean and hasAny, writing through one editor that is committed at the end. The
 * preferences hold the shared state: last attempt and sync times, local override flags that block
 * some panel values, and the accepted-update record checked by isUpdateAvailable. Errors are
 * stored under last_panel_error and returned in the Result, not thrown.
 */
package com.beldetor.iptv;

import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only helper; the private constructor prevents instances.
 */
final class RemoteConfigClient {
    private RemoteConfigClient() {
    }

    /**
     * Falls back to AppConfig.DEFAULT_PANEL_CONFIG_URL only when panel_config_url is absent. An
     * empty result means no panel is configured, which makes fetchAndApply return an empty Result
     * and shouldAutoSync return false.
     */
    static String configUrl(SharedPreferences prefs) {
        String saved = prefs.getString("panel_config_url", AppConfig.DEFAULT_PANEL_CONFIG_URL);
        return normalizeConfigUrl(saved);
    }

    /**
     * Turns a panel base address into the config endpoint. A value ending in panel/index.php/
     * loses the trailing slash, then /index.php, and becomes .../panel/api/config.php. Values
     * already ending in /api/config.php or .json are returned unchanged. Null or blank input gives
     * "".
     */
    static String normalizeConfigUrl(String raw) {
        String url = raw == null ? "" : raw.trim();
        if (url.length() == 0) return "";
        // Strips every trailing slash, so a value ending in "//" is cleaned before the exact
        // suffix checks below.
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        if (url.endsWith("/index.php")) {
            url = url.substring(0, url.length() - "/index.php".length());
        }
        if (url.endsWith("/api/config.php") || url.endsWith(".json")) return url;
        return url + "/api/config.php";
    }

    /**
     * Uses the sync throttle, so this call may return a skipped Result without touching the
     * network.
     */
    static Result fetchAndApply(SharedPreferences prefs) {
        return fetchAndApply(prefs, false);
    }

    /**
     * force skips the shouldAutoSync throttle and makes get bypass HTTP caches from the first
     * attempt.
     */
    static Result fetchAndApply(SharedPreferences prefs, boolean force) {
        Result result = new Result();
        String url = configUrl(prefs);
        if (url.length() == 0) return Result.empty();
        // A skipped Result has skipped set and fetched false, so callers can tell "not due yet"
        // from a failure.
        if (!force && !shouldAutoSync(prefs)) return Result.skipped();
        long now = System.currentTimeMillis();
        // The attempt time is committed synchronously before the network call, so a failed fetch
        // still counts toward the retry window in shouldAutoSync.
        prefs.edit().putLong("last_panel_attempt_ms", now).commit();
        try {
            // Any exception from here on, including a JSON parse error, jumps to the catch. The
            // editor below is then never committed, so no part of the document is applied.
            JSONObject json = new JSONObject(get(url, force));
            SharedPreferences.Editor editor = prefs.edit();
            String legacyServer = json.optString("server", "").trim();
            // Live server precedence is: the explicit live keys, then the first enabled entry of
            // liveSources, then the plain server key further down.
            String liveServer = firstText(json, "liveServer", "tvServer", "liveDns", "tvDns", "dnsLive", "dnsTv");
            JSONArray liveSources = json.optJSONArray("liveSources");
            if (liveSources != null) {
                // The source list is stored verbatim whenever the array is present, even if none
                // of its entries is enabled.
                editor.putString("live_sources_json", liveSources.toString());
                String firstLiveSource = firstLiveSourceServer(liveSources);
                if (liveServer.length() == 0 && firstLiveSource.length() > 0) {
                    liveServer = firstLiveSource;
                }
            }
            JSONArray liveCategoryOrder = json.optJSONArray("liveCategoryOrder");
            // liveCategoryOrder wins over globalLiveCategories. When both are missing, the stored
            // order is removed rather than kept.
            if (liveCategoryOrder == null) liveCategoryOrder = json.optJSONArray("globalLiveCategories");
            if (liveCategoryOrder != null) {
                editor.putString("live_category_order_json", liveCategoryOrder.toString());
            } else {
                editor.remove("live_category_order_json");
            }

            // True if any listed key exists, even with a null value. It gates every lmztube write
            // below: a document with none of these keys leaves all stored lmztube settings
            // untouched.
            boolean hasLegacyLmztube = hasAny(json, "youtubeEnabled", "youtubeFolderEnabled", "youtubeFolderName", "youtubeFolderTitle", "youtubeName", "youtubeSubfolders", "youtubeChannels", "youtubePromoImageUrl", "youtubePromotionImageUrl", "youtubePromoUrl", "lmzTubeChannelsUrl", "lmztubeChannelsUrl", "lmz_channels_url", "lmzChannelsUrl", "lmzTubeReturnCategory", "lmztubeReturnCategory", "lmztube_return_category", "return_category", "returnCategory", "lmzTubeDownloadUrl", "lmztubeDownloadUrl", "lmztube_download_url", "download_url", "downloadUrl", "install_message_lmztube", "lmzTubeInstallMessage", "lmztubeInstallMessage", "lmztube_install_message", "installMessageLmztube", "lmzTubeValidateAccount", "lmztubeValidateAccount", "lmztube_validate_account", "validate_account", "validation_enabled", "lmzTube");
            // Starts from the stored flag; it only matters when hasLegacyLmztube is true, since
            // that is the only case in which it is written.
            boolean lmztubeEnabled = prefs.getBoolean("youtube_enabled", false);
            // An explicit enable key decides outright, and either key being truthy enables.
            // Otherwise the presence of any other lmztube key implies enabled. For example, a
            // document holding only an lmzTube object yields true.
            if (hasAny(json, "youtubeEnabled", "youtubeFolderEnabled")) {
                lmztubeEnabled = optBoolean(json, "youtubeEnabled") || optBoolean(json, "youtubeFolderEnabled");
            } else if (hasLegacyLmztube) {
                lmztubeEnabled = true;
            }
            String lmztubeFolderName = firstText(json, "youtubeFolderName", "youtubeFolderTitle", "youtubeName");
            JSONArray lmztubeSubfolders = json.optJSONArray("youtubeSubfolders");
            JSONArray lmztubeChannels = json.optJSONArray("youtubeChannels");
            String lmztubePromoUrl = firstText(json, "youtubePromoImageUrl", "youtubePromotionImageUrl", "youtubePromoUrl");
            String lmztubeChannelsUrl = firstText(json, "lmzTubeChannelsUrl", "lmztubeChannelsUrl", "lmz_channels_url", "lmzChannelsUrl");
            JSONObject lmzTubeObject = json.optJSONObject("lmzTube");
            String lmztubeReturnCategory = firstText(json, "lmzTubeReturnCategory", "lmztubeReturnCategory", "lmztube_return_category", "return_category", "returnCategory");
            String lmztubeDownloadUrl = firstText(json, "lmzTubeDownloadUrl", "lmztubeDownloadUrl", "lmztube_download_url", "download_url", "downloadUrl");
            String lmztubeInstallMessage = firstText(json, "install_message_lmztube", "lmzTubeInstallMessage", "lmztubeInstallMessage", "lmztube_install_message", "installMessageLmztube");
            // The account check defaults to true when none of these keys holds a recognisable
            // boolean.
            boolean lmztubeValidateAccount = firstBoolean(json, true, "lmzTubeValidateAccount", "lmztubeValidateAccount", "lmztube_validate_account", "validate_account", "validation_enabled");
            // The nested lmzTube object only fills text fields still empty after the top-level
            // keys. For the validation flag, a recognised nested value overrides the top-level
            // result, which remains the fallback.
            if (lmzTubeObject != null) {
                if (lmztubeChannelsUrl.length() == 0) lmztubeChannelsUrl = firstText(lmzTubeObject, "channels_url", "channelsUrl", "lmzTubeChannelsUrl");
                if (lmztubeReturnCategory.length() == 0) lmztubeReturnCategory = firstText(lmzTubeObject, "return_category", "returnCategory");
                if (lmztubeDownloadUrl.length() == 0) lmztubeDownloadUrl = firstText(lmzTubeObject, "download_url", "downloadUrl");
                if (lmztubeInstallMessage.length() == 0) lmztubeInstallMessage = firstText(lmzTubeObject, "install_message", "installMessage", "install_message_lmztube");
                lmztubeValidateAccount = firstBoolean(lmzTubeObject, lmztubeValidateAccount, "validate_account", "validateAccount", "validation_enabled", "validationEnabled");
            }
            if (hasLegacyLmztube) {
                editor.putBoolean("youtube_enabled", lmztubeEnabled);
                // When disabled, the flag is stored as false and the stored folder, list, URL and
                // message values are removed.
                if (!lmztubeEnabled) {
                    editor.remove("youtube_folder_name");
                    editor.remove("youtube_subfolders_json");
                    editor.remove("youtube_channels_json");
                    editor.remove("youtube_promo_image_url");
                    editor.remove("lmztube_channels_url");
                    editor.remove("lmztube_return_category");
                    editor.remove("lmztube_download_url");
                    editor.remove("lmztube_install_message");
                } else {
                    // When enabled, only non-empty values overwrite, so a key missing from this
                    // document keeps its previously stored value. The validation flag is always
                    // written.
                    if (lmztubeFolderName.length() > 0) editor.putString("youtube_folder_name", lmztubeFolderName);
                    if (lmztubeSubfolders != null) editor.putString("youtube_subfolders_json", lmztubeSubfolders.toString());
                    if (lmztubeChannels != null) editor.putString("youtube_channels_json", lmztubeChannels.toString());
                    if (lmztubePromoUrl.length() > 0) editor.putString("youtube_promo_image_url", lmztubePromoUrl);
                    if (lmztubeChannelsUrl.length() > 0) editor.putString("lmztube_channels_url", lmztubeChannelsUrl);
                    if (lmztubeReturnCategory.length() > 0) editor.putString("lmztube_return_category", lmztubeReturnCategory);
                    if (lmztubeDownloadUrl.length() > 0) editor.putString("lmztube_download_url", lmztubeDownloadUrl);
                    if (lmztubeInstallMessage.length() > 0) editor.putString("lmztube_install_message", lmztubeInstallMessage);
                    editor.putBoolean("lmztube_validate_account", lmztubeValidateAccount);
                }
            }

            String vodServer = firstText(json, "vodServer", "moviesServer", "movieServer", "seriesServer", "contentServer", "vodDns", "dnsVod");
            // The plain server key fills the live and VOD servers only when their specific keys
            // and the source list gave nothing.
            if (liveServer.length() == 0 && legacyServer.length() > 0) liveServer = legacyServer;
            if (vodServer.length() == 0 && legacyServer.length() > 0) vodServer = legacyServer;
            // Only values accepted by ServerPrefs.isServer are passed on; anything else leaves the
            // previously stored server in place.
            if (ServerPrefs.isServer(liveServer)) ServerPrefs.saveLiveServer(editor, liveServer);
            if (ServerPrefs.isServer(vodServer)) ServerPrefs.saveVodServer(editor, vodServer);

            // PINs shorter than 4 characters are ignored. A manual PIN exists when the override
            // flag is set or the stored PIN differs from "0000". The panel PIN is applied unless a
            // manual PIN exists and the panel sends "0000". For example, stored "1234" with panel
            // "0000" keeps 1234, while panel "5678" replaces it and clears the override flag.
            String adultPin = json.optString("adultPin", "").trim();
            if (adultPin.length() >= 4) {
                String currentPin = prefs.getString("adult_pin", "0000");
                boolean hasManualPin = prefs.getBoolean("adult_pin_local_override", false)
                        || !"0000".equals(currentPin);
                if (!hasManualPin || !"0000".equals(adultPin)) {
                    editor.putString("adult_pin", adultPin);
                    editor.putBoolean("adult_pin_local_override", false);
                }
            }
            // A missing key defaults to "normal", so absent the local override the stored mode is
            // reset to normal. Unknown values leave it unchanged.
            String bufferMode = json.optString("bufferMode", "normal").trim();
            if ("fast".equals(bufferMode) || "normal".equals(bufferMode) || "stable".equals(bufferMode)) {
                if (!prefs.getBoolean("buffer_mode_local_override", false)) {
                    editor.putString("buffer_mode", bufferMode);
                }
            }
            // Written only when non-empty and not locally overridden, after normalization by
            // LiveDnsPrefs.normalize.
            String liveDnsProvider = firstText(json, "liveDnsProvider", "tvDnsProvider", "streamDnsProvider", "liveDnsResolver", "tvDnsResolver", "dnsProvider");
            if (liveDnsProvider.length() > 0 && !prefs.getBoolean("live_dns_provider_local_override", false)) {
                editor.putString("live_dns_provider", LiveDnsPrefs.normalize(liveDnsProvider));
            }
            String tvPlayer = firstText(json, "tvPlayer", "livePlayer");
            if (tvPlayer.length() > 0 && !prefs.getBoolean("tv_player_local_override", false)) {
                // "internal" here and "vlc" for VOD are passed to PlayerPrefs.normalize as its
                // second argument.
                editor.putString("tv_player", PlayerPrefs.normalize(tvPlayer, "internal"));
            }
            String vodPlayer = firstText(json, "vodPlayer", "moviesPlayer", "moviePlayer", "seriesPlayer", "contentPlayer");
            if (vodPlayer.length() > 0 && !prefs.getBoolean("vod_player_local_override", false)) {
                editor.putString("vod_player", PlayerPrefs.normalize(vodPlayer, "vlc"));
            }
            // Color tuning values are clamped and written only when present; see
            // applyUltraColorConfig.
            applyUltraColorConfig(json, editor);
            String appName = json.optString("appName", "").trim();
            if (appName.length() > 0) editor.putString("remote_app_name", appName);
            // Written unconditionally, so a missing key stores "" and clears the previous text.
            // The logo, theme colors, backdrop, carousel and cover URLs below behave the same way,
            // unlike appName and appTheme, which only overwrite when non-empty.
            editor.putString("seller_contact_text", firstText(json,
                    "sellerContactText", "seller_contact_text", "vendorContactText",
                    "contactoVendedor", "sellerContact"));
            // Defaults to false when no key holds a recognisable boolean.
            editor.putBoolean("expiration_warning_enabled", firstBoolean(json, false,
                    "expirationWarningEnabled", "expiration_warning_enabled",
                    "accountExpirationWarningEnabled", "account_expiration_warning_enabled",
                    "avisoVencimientoCuenta"));
            editor.putString("remote_logo_url", json.optString("logoUrl", "").trim());
            String appTheme = firstText(json, "appTheme", "theme", "themeId");
            if (appTheme.length() > 0) editor.putString("app_theme", appTheme);
            editor.putString("theme_accent_color", firstText(json, "themeAccentColor", "accentColor"));
            editor.putString("theme_background_color", firstText(json, "themeBackgroundColor", "backgroundColor"));
            editor.putString("theme_panel_color", firstText(json, "themePanelColor", "panelColor"));
            editor.putString("theme_panel_soft_color", firstText(json, "themePanelSoftColor", "panelSoftColor"));
            editor.putString("home_backdrop_url", firstText(json, "homeBackdropUrl", "homeBackgroundUrl", "backdropUrl"));
            editor.putString("home_carousel_url", firstText(json, "homeCarouselUrl", "carouselUrl"));
            // The home mode changes only when one of these keys exists. It becomes fixed if the
            // mode text is "fixed" (any case), homeFixedImageEnabled is truthy, or
            // homeCarouselEnabled is present and falsy. For example, {"homeCarouselEnabled":0}
            // gives fixed. Choosing fixed also drops the cached latest-items JSON.
            if (hasAny(json, "homeDisplayMode", "home_display_mode", "homeMode", "homeCarouselEnabled", "homeFixedImageEnabled")) {
                String panelHomeMode = firstText(json, "homeDisplayMode", "home_display_mode", "homeMode");
                boolean fixedHome = "fixed".equalsIgnoreCase(panelHomeMode)
                        || optBoolean(json, "homeFixedImageEnabled")
                        || (json.has("homeCarouselEnabled") && !optBoolean(json, "homeCarouselEnabled"));
                editor.putString("home_display_mode", fixedHome ? "fixed" : "carousel");
                if (fixedHome) editor.remove("home_latest_cache_json");
            }
            // Defaults to 8 seconds when missing or not numeric, then is clamped to 3..60. For
            // example, 1 becomes 3 and 90 becomes 60.
            int interval = json.optInt("homeCarouselIntervalSeconds", 8);
            if (interval < 3) interval = 3;
            if (interval > 60) interval = 60;
            editor.putInt("home_carousel_interval_seconds", interval);
            applySectionVisibility(json, editor);
            applySpecialCategoryConfig(json, editor);
            editor.putString("live_cover_url", firstText(json, "liveCoverUrl", "tvCoverUrl"));
            editor.putString("movies_cover_url", firstText(json, "moviesCoverUrl", "movieCoverUrl", "vodCoverUrl"));
            editor.putString("series_cover_url", firstText(json, "seriesCoverUrl"));
            // The image base URL and the poster and backdrop sizes overwrite only when non-empty;
            // otherwise the stored values remain.
            String tmdbImageBase = firstText(json, "tmdbImageBaseUrl", "tmdbBaseUrl", "posterBaseUrl");
            if (tmdbImageBase.length() > 0) editor.putString("tmdb_image_base_url", tmdbImageBase);
            String tmdbPosterSize = firstText(json, "tmdbPosterSize", "posterSize");
            if (tmdbPosterSize.length() > 0) editor.putString("tmdb_poster_size", tmdbPosterSize);
            String tmdbBackdropSize = firstText(json, "tmdbBackdropSize", "backdropSize");
            if (tmdbBackdropSize.length() > 0) editor.putString("tmdb_backdrop_size", tmdbBackdropSize);
            // loginMode is "fixed" only for the exact lower-case text; anything else, including
            // absence, becomes "client".
            String fixedUsername = json.optString("fixedUsername", "").trim();
            String fixedPassword = json.optString("fixedPassword", "").trim();
            String loginMode = "fixed".equals(json.optString("loginMode", "")) ? "fixed" : "client";
            // A fixed credential is enabled only when its value is non-empty and either its own
            // flag is truthy or the mode is fixed.
            boolean fixedUserEnabled = (optBoolean(json, "fixedUsernameEnabled") || "fixed".equals(loginMode)) && fixedUsername.length() > 0;
            boolean fixedPassEnabled = (optBoolean(json, "fixedPasswordEnabled") || "fixed".equals(loginMode)) && fixedPassword.length() > 0;
            editor.putString("remote_login_mode", loginMode);
            editor.putBoolean("fixed_username_enabled", fixedUserEnabled);
            editor.putBoolean("fixed_password_enabled", fixedPassEnabled);
            if (fixedUserEnabled) {
                // A fixed credential also overwrites the regular username or password entry.
                editor.putString("fixed_username", fixedUsername);
                editor.putString("username", fixedUsername);
            } else {
                // When disabled, only the fixed_* entry is removed; the regular username and
                // password entries are left as they are.
                editor.remove("fixed_username");
            }
            if (fixedPassEnabled) {
                editor.putString("fixed_password", fixedPassword);
                editor.putString("password", fixedPassword);
            } else {
                editor.remove("fixed_password");
            }
            applyServiceConfig(json, editor);
            // On success both timestamps become now and the stored error is cleared, so
            // shouldAutoSync waits a full interval again.
            editor.putLong("last_panel_sync_ms", now);
            editor.putLong("last_panel_attempt_ms", now);
            editor.remove("last_panel_error");
            // This is the only commit of the editor. restoreLastActiveService reads from prefs, so
            // it runs after it and sees the service settings just written.
            editor.commit();
            ServicePrefs.restoreLastActiveService(prefs);

            result.fetched = true;
            // Top-level maintenance and message always come from the document. The update fields
            // are filled only when an "update" object exists.
            result.maintenance = optBoolean(json, "maintenance");
            result.message = json.optString("message", "").trim();
            JSONObject update = json.optJSONObject("update");
            if (update != null) {
                // A missing versionCode defaults to the running AppConfig.VERSION_CODE, which
                // makes the final comparison in isUpdateAvailable false.
                result.versionCode = update.optInt("versionCode", AppConfig.VERSION_CODE);
                result.versionName = update.optString("versionName", "").trim();
                result.apkUrl = update.optString("apkUrl", "").trim();
                result.forceUpdate = optBoolean(update, "forceUpdate");
                result.updateMessage = update.optString("message", "").trim();
                result.updateAvailable = isUpdateAvailable(prefs, result);
            }
            return result;
        } catch (Exception exc) {
            // A null exception message is stored and returned as "". The fallback Result has
            // fetched false and carries the error text.
            prefs.edit().putString("last_panel_error", exc.getMessage() == null ? "" : exc.getMessage()).commit();
            Result fallback = Result.empty();
            fallback.error = exc.getMessage() == null ? "" : exc.getMessage();
            return fallback;
        }
    }

    /**
     * Returns true if no successful sync was ever stored. Otherwise it returns false inside
     * PANEL_RETRY_INTERVAL_MS of the last attempt, and true once PANEL_AUTO_SYNC_INTERVAL_MS has
     * passed since the last success. A successful sync also sets the attempt time, so both windows
     * apply after it.
     */
    private static boolean shouldAutoSync(SharedPreferences prefs) {
        if (configUrl(prefs).length() == 0) return false;
        long now = System.currentTimeMillis();
        long lastSync = prefs.getLong("last_panel_sync_ms", 0L);
        long lastAttempt = prefs.getLong("last_panel_attempt_ms", 0L);
        if (lastSync == 0L) return true;
        if (lastAttempt > 0L && now - lastAttempt < AppConfig.PANEL_RETRY_INTERVAL_MS) return false;
        return now - lastSync >= AppConfig.PANEL_AUTO_SYNC_INTERVAL_MS;
    }

    /**
     * Records the offered update so isUpdateAvailable stops reporting it. Nothing is stored
     * without an apkUrl, and the write is asynchronous through apply.
     */
    static void rememberAcceptedUpdate(SharedPreferences prefs, Result result) {
        if (prefs == null || result == null || result.apkUrl.length() == 0) return;
        prefs.edit()
                .putInt("accepted_update_code", result.versionCode)
                .putString("accepted_update_name", normalizeVersionName(result.versionName))
                .putString("accepted_update_url", result.apkUrl)
                .apply();
    }

    /**
     * Case-insensitive substring test of an error text; it matches the block messages thrown by
     * validatePanelResponse, whose lower-cased text contains "hosting bloqueo". Null gives false.
     */
    static boolean isPanelBlockedError(String error) {
        String text = error == null ? "" : error.toLowerCase();
        return text.contains("imunify")
                || text.contains("bot-protection")
                || text.contains("hosting bloqueo")
                || text.contains("access denied");
    }

    /**
     * True when prefs is null, no successful sync was ever stored, no live source list is stored,
     * or either stored server fails ServerPrefs.isServer.
     */
    static boolean needsInitialSync(SharedPreferences prefs) {
        if (prefs == null) return true;
        if (prefs.getLong("last_panel_sync_ms", 0L) == 0L) return true;
        String sources = prefs.getString("live_sources_json", "");
        if (sources == null || sources.trim().length() == 0) return true;
        String live = prefs.getString("live_server_url", "");
        String vod = prefs.getString("vod_server_url", "");
        return !ServerPrefs.isServer(live) || !ServerPrefs.isServer(vod);
    }

    /**
     * Without an apkUrl there is nothing to install. A remote name equal to VERSION_NAME or
     * SETTINGS_VERSION_NAME, after trimming and lower-casing, means already installed. A match
     * with the accepted record also gives false. Otherwise the code must exceed VERSION_CODE. For
     * example, remote code 12 against running 11, with accepted code 12, the same name but a
     * different apkUrl, gives true.
     */
    private static boolean isUpdateAvailable(SharedPreferences prefs, Result result) {
        if (result == null || result.apkUrl.length() == 0) return false;
        String remoteName = normalizeVersionName(result.versionName);
        if (remoteName.length() > 0
                && (remoteName.equals(normalizeVersionName(AppConfig.VERSION_NAME))
                || remoteName.equals(normalizeVersionName(AppConfig.SETTINGS_VERSION_NAME)))) {
            return false;
        }
        if (prefs != null) {
            int acceptedCode = prefs.getInt("accepted_update_code", -1);
            String acceptedName = normalizeVersionName(prefs.getString("accepted_update_name", ""));
            String acceptedUrl = prefs.getString("accepted_update_url", "");
            boolean sameCode = acceptedCode == result.versionCode;
            // An empty remote name counts as equal to any accepted name, so only the code and URL
            // then decide.
            boolean sameName = remoteName.length() == 0 || remoteName.equals(acceptedName);
            boolean sameUrl = result.apkUrl.equals(acceptedUrl);
            // The user already accepted this exact update.
            if (sameCode && sameName && sameUrl) return false;
        }
        return result.versionCode > AppConfig.VERSION_CODE;
    }

    private static String normalizeVersionName(String value) {
        return value == null ? "" : value.trim().toLowerCase();
    }

    /**
     * Makes at most 3 attempts. Attempt 0 uses HTTP caches unless forced; every retry adds a
     * cache-busting query and no-cache headers. Failures sleep 700 ms, then 1400 ms, with no sleep
     * after the third. The last exception is rethrown.
     */
    private static String get(String rawUrl, boolean force) throws Exception {
        Exception last = null;
        for (int attempt = 0; attempt < 3; attempt++) {
            HttpURLConnection conn = null;
            try {
                boolean bypassCache = force || attempt > 0;
                URL target = new URL(bypassCache ? withCacheBuster(rawUrl) : rawUrl);
                conn = (HttpURLConnection) target.openConnection();
                conn.setUseCaches(!bypassCache);
                conn.setConnectTimeout(9000);
                conn.setReadTimeout(12000);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", "LMZ-IPTV/" + AppConfig.VERSION_NAME);
                if (bypassCache) {
                    conn.setRequestProperty("Cache-Control", "no-cache");
                    conn.setRequestProperty("Pragma", "no-cache");
                }
                int code = conn.getResponseCode();
                // For non-2xx codes the body comes from the error stream, and read returns "" if
                // that stream is null.
                String payload = read(code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream());
                if (code >= 200 && code < 300) {
                    String clean = payload == null ? "" : payload.trim();
                    // A 2xx body that does not start with "{" fails this attempt, which is then
                    // retried like any other failure.
                    if (!clean.startsWith("{")) {
                        throw new IllegalStateException("El panel no devolvio JSON. Revisa proteccion del hosting/API.");
                    }
                    validatePanelResponse(clean);
                    // The untrimmed payload is returned; the JSON parser in fetchAndApply ignores
                    // surrounding whitespace.
                    return payload;
                }
                throw new IllegalStateException("Respuesta del panel: " + code);
            } catch (Exception exc) {
                last = exc;
                if (attempt < 2) {
                    try {
                        // An interrupt restores the thread's interrupt flag and propagates out of
                        // get, ending the retries at once.
                        Thread.sleep(700L * (attempt + 1));
                    } catch (InterruptedException sleepExc) {
                        Thread.currentThread().interrupt();
                        throw sleepExc;
                    }
                }
            } finally {
                // Each attempt's connection is closed here, after the body was read on success as
                // well as on failure.
                if (conn != null) conn.disconnect();
            }
        }
        if (last != null) throw last;
        throw new IllegalStateException("No se pudo leer el panel");
    }

    /**
     * Appends t=<current millis> with "?" or, when a query already exists, with "&". For example,
     * .../config.php becomes .../config.php?t=<ms>.
     */
    private static String withCacheBuster(String rawUrl) {
        String separator = rawUrl.contains("?") ? "&" : "?";
        return rawUrl + separator + "t=" + System.currentTimeMillis();
    }

    /**
     * Checks the raw body text and then the parsed message field for the host block markers below,
     * throwing the same text for both. A body that fails to parse as JSON also throws, so get
     * retries it.
     */
    private static void validatePanelResponse(String payload) throws Exception {
        String clean = payload == null ? "" : payload.toLowerCase();
        if (clean.contains("access denied by imunify")
                || clean.contains("imunify360")
                || clean.contains("bot-protection")) {
            throw new IllegalStateException("El hosting bloqueo el API del panel. Liberar /api/config.php y /api/lmz/channels.php en Imunify.");
        }
        JSONObject json = new JSONObject(payload);
        String message = json.optString("message", "").toLowerCase();
        if (message.contains("access denied")
                || message.contains("imunify")
                || message.contains("bot-protection")) {
            throw new IllegalStateException("El hosting bloqueo el API del panel. Liberar /api/config.php y /api/lmz/channels.php en Imunify.");
        }
    }

    /**
     * Line breaks are dropped while joining. This does not affect JSON, where whitespace between
     * tokens is insignificant. A null stream yields "".
     */
    private static String read(InputStream input) throws Exception {
        if (input == null) return "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        StringBuilder out = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) out.append(line);
        reader.close();
        return out.toString();
    }

    /**
     * For each section, top-level keys take precedence over the features object. If neither has a
     * key for the section, its stored flag is left unchanged. firstBoolean falls back to true, so
     * a present but unrecognised value like "maybe" enables the section.
     */
    private static void applySectionVisibility(JSONObject json, SharedPreferences.Editor editor) {
        JSONObject features = json.optJSONObject("features");
        boolean hasTop = hasAny(json, "sectionTvEnabled", "tvSectionEnabled", "tvEnabled", "showTv", "liveEnabled", "showLive");
        if (hasTop) {
            editor.putBoolean("section_tv_enabled", firstBoolean(json, true,
                    "sectionTvEnabled", "tvSectionEnabled", "tvEnabled", "showTv", "liveEnabled", "showLive"));
        } else if (features != null && hasAny(features, "tv", "live", "television")) {
            editor.putBoolean("section_tv_enabled", firstBoolean(features, true, "tv", "live", "television"));
        }

        hasTop = hasAny(json, "sectionMoviesEnabled", "moviesSectionEnabled", "moviesEnabled", "movieEnabled", "showMovies", "vodEnabled", "showVod");
        if (hasTop) {
            editor.putBoolean("section_movies_enabled", firstBoolean(json, true,
                    "sectionMoviesEnabled", "moviesSectionEnabled", "moviesEnabled", "movieEnabled", "showMovies", "vodEnabled", "showVod"));
        } else if (features != null && hasAny(features, "movies", "movie", "vod")) {
            editor.putBoolean("section_movies_enabled", firstBoolean(features, true, "movies", "movie", "vod"));
        }

        hasTop = hasAny(json, "sectionSeriesEnabled", "seriesSectionEnabled", "seriesEnabled", "showSeries");
        if (hasTop) {
            editor.putBoolean("section_series_enabled", firstBoolean(json, true,
                    "sectionSeriesEnabled", "seriesSectionEnabled", "seriesEnabled", "showSeries"));
        } else if (features != null && hasAny(features, "series")) {
            editor.putBoolean("section_series_enabled", firstBoolean(features, true, "series"));
        }
    }

    /**
     * Returns without writing anything unless a specialCategory object or one of these top-level
     * keys exists. Otherwise all five preferences are overwritten, with empty values for missing
     * fields.
     */
    private static void applySpecialCategoryConfig(JSONObject json, SharedPreferences.Editor editor) {
        JSONObject special = json.optJSONObject("specialCategory");
        boolean hasConfig = special != null || hasAny(json,
                "specialCategoryEnabled", "special_category_enabled",
                "specialCategoryName", "special_category_name",
                "specialCategoryBannerUrl", "special_category_banner_url",
                "specialCategoryBannerText", "special_category_banner_text",
                "specialCategoryChannels", "special_category_channels",
                "specialCategoryChannelsText", "special_category_channels_text");
        if (!hasConfig) return;

        // Enabled comes from the nested object's flag keys first, then the top-level flag keys,
        // and is false when neither has one.
        boolean enabled = special != null && hasAny(special, "enabled", "active", "show", "visible")
                ? firstBoolean(special, false, "enabled", "active", "show", "visible")
                : hasAny(json, "specialCategoryEnabled", "special_category_enabled")
                ? firstBoolean(json, false, "specialCategoryEnabled", "special_category_enabled")
                : false;

        // Top-level text keys win for each field; the nested object is consulted only when the
        // top-level result is empty.
        String name = firstText(json, "specialCategoryName", "special_category_name");
        if (name.length() == 0 && special != null) name = firstText(special, "name", "title", "label", "categoryName");

        String banner = firstText(json, "specialCategoryBannerUrl", "special_category_banner_url", "specialCategoryImageUrl", "special_category_image_url");
        if (banner.length() == 0 && special != null) banner = firstText(special, "bannerUrl", "banner_url", "imageUrl", "image_url", "image");

        String bannerText = firstText(json, "specialCategoryBannerText", "special_category_banner_text", "specialCategoryText", "special_category_text");
        if (bannerText.length() == 0 && special != null) bannerText = firstText(special, "bannerText", "banner_text", "text", "description", "subtitle");

        JSONArray channels = firstArray(json, "specialCategoryChannels", "special_category_channels");
        if (channels == null && special != null) channels = firstArray(special, "channels", "channelNames", "channel_names", "items");

        String textChannels = firstText(json, "specialCategoryChannelsText", "special_category_channels_text");
        if (textChannels.length() == 0 && special != null) textChannels = firstText(special, "channelsText", "channels_text", "channelNamesText", "channel_names_text");

        // Merges the channel array and the newline-separated text into one de-duplicated list.
        JSONArray names = normalizeStringArray(channels, textChannels);
        editor.putBoolean("special_category_enabled", enabled);
        editor.putString("special_category_name", name);
        editor.putString("special_category_banner_url", banner);
        editor.putString("special_category_banner_text", bannerText);
        editor.putString("special_category_channels_json", names.toString());
    }

    /**
     * Returns the first key whose value is a JSON array; keys holding other types are skipped.
     * Null input or no match gives null.
     */
    private static JSONArray firstArray(JSONObject json, String... keys) {
        if (json == null || keys == null) return null;
        for (String key : keys) {
            JSONArray found = json.optJSONArray(key);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Uses a LinkedHashSet so values keep first-seen order and duplicates drop out after trimming.
     * Object entries take their first name-like field. For example, array ["A"," B "] with text
     * "B\r\nC\n\n" gives ["A","B","C"].
     */
    private static JSONArray normalizeStringArray(JSONArray source, String textSource) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        if (source != null) {
            for (int i = 0; i < source.length(); i++) {
                JSONObject obj = source.optJSONObject(i);
                String value = obj != null
                        ? firstText(obj, "name", "title", "channel", "channelName", "label")
                        : source.optString(i, "");
                if (value != null && value.trim().length() > 0) values.add(value.trim());
            }
        }
        if (textSource != null && textSource.trim().length() > 0) {
            String[] lines = textSource.split("\\r?\\n");
            for (String line : lines) {
                String value = line == null ? "" : line.trim();
                if (value.length() > 0) values.add(value);
            }
        }
        JSONArray out = new JSONArray();
        for (String value : values) out.put(value);
        return out;
    }

    /**
     * Builds four services. Only the primary one defaults to enabled, as "SERVIDOR 1". It has no
     * server keys, so it is never disabled by the server check and no primary server is stored.
     */
    private static void applyServiceConfig(JSONObject json, SharedPreferences.Editor editor) {
        JSONObject services = json.optJSONObject("services");
        ServiceConfig primary = readServiceConfig(json,
                serviceObject(services, "primary", "main", "service1", "server1"),
                "SERVIDOR 1", true,
                new String[]{"primaryServiceName", "primaryServiceLabel", "mainServiceName", "service1Name", "server1Name"},
                new String[]{"primaryServiceEnabled", "primaryButtonEnabled", "mainServiceEnabled", "service1Enabled", "server1Enabled"},
                null);
        ServiceConfig secondary = readServiceConfig(json,
                serviceObject(services, "secondary", "second", "service2", "server2"),
                "SERVIDOR 2", false,
                new String[]{"secondaryServiceName", "secondaryServiceLabel", "secondServiceName", "secondServiceLabel", "service2Name", "server2Name"},
                new String[]{"secondaryServiceEnabled", "secondaryButtonEnabled", "secondServiceEnabled", "service2Enabled", "server2Enabled"},
                new String[]{"secondaryServiceServer", "secondaryServiceDns", "secondServiceServer", "secondServiceDns", "service2Server", "service2Dns", "server2Dns"});
        ServiceConfig third = readServiceConfig(json,
                serviceObject(services, "third", "tertiary", "service3", "server3"),
                "SERVIDOR 3", false,
                new String[]{"thirdServiceName", "thirdServiceLabel", "tertiaryServiceName", "service3Name", "server3Name"},
                new String[]{"thirdServiceEnabled", "tertiaryServiceEnabled", "service3Enabled", "server3Enabled"},
                new String[]{"thirdServiceServer", "thirdServiceDns", "tertiaryServiceServer", "tertiaryServiceDns", "service3Server", "service3Dns", "server3Dns"});
        ServiceConfig fourth = readServiceConfig(json,
                serviceObject(services, "fourth", "service4", "server4"),
                "SERVIDOR 4", false,
                new String[]{"fourthServiceName", "fourthServiceLabel", "service4Name", "server4Name"},
                new String[]{"fourthServiceEnabled", "service4Enabled", "server4Enabled"},
                new String[]{"fourthServiceServer", "fourthServiceDns", "service4Server", "service4Dns", "server4Dns"});
        // At least one service must stay selectable.
        if (!primary.enabled && !secondary.enabled && !third.enabled && !fourth.enabled) primary.enabled = true;
        editor.putString("primary_service_name", primary.name);
        editor.putBoolean("primary_service_enabled", primary.enabled);
        editor.putString("secondary_service_name", secondary.name);
        editor.putBoolean("secondary_service_enabled", secondary.enabled);
        editor.putString("secondary_service_server", secondary.server);
        editor.putString("third_service_name", third.name);
        editor.putBoolean("third_service_enabled", third.enabled);
        editor.putString("third_service_server", third.server);
        editor.putString("fourth_service_name", fourth.name);
        editor.putBoolean("fourth_service_enabled", fourth.enabled);
        editor.putString("fourth_service_server", fourth.server);
    }

    /**
     * Returns the first nested object found under any of the alias keys, or null when services is
     * null or none matches.
     */
    private static JSONObject serviceObject(JSONObject services, String... keys) {
        if (services == null || keys == null) return null;
        for (String key : keys) {
            JSONObject found = services.optJSONObject(key);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The name comes from top-level keys, then the nested object, then fallbackName. Enabled comes
     * from the nested flags first, then the top-level flags, else fallbackEnabled. When serverKeys
     * is given, the server is normalized by XtreamClient.normalizeServer; if it then fails
     * ServerPrefs.isServer, the service is disabled even if its flags say enabled.
     */
    private static ServiceConfig readServiceConfig(JSONObject json, JSONObject service, String fallbackName, boolean fallbackEnabled, String[] nameKeys, String[] enabledKeys, String[] serverKeys) {
        ServiceConfig config = new ServiceConfig();
        config.name = firstText(json, nameKeys);
        if (config.name.length() == 0 && service != null) config.name = firstText(service, "name", "label", "buttonName", "title");
        if (config.name.length() == 0) config.name = fallbackName;
        config.enabled = fallbackEnabled;
        if (service != null && hasAny(service, "enabled", "visible", "show")) {
            config.enabled = firstBoolean(service, fallbackEnabled, "enabled", "visible", "show");
        } else if (hasAny(json, enabledKeys)) {
            config.enabled = firstBoolean(json, fallbackEnabled, enabledKeys);
        }
        config.server = "";
        if (serverKeys != null) {
            config.server = firstText(json, serverKeys);
            if (config.server.length() == 0 && service != null) config.server = firstText(service, "server", "dns", "liveServer", "vodServer");
            config.server = XtreamClient.normalizeServer(config.server);
            if (!ServerPrefs.isServer(config.server)) config.enabled = false;
        }
        return config;
    }

    /**
     * Per-service values collected by readServiceConfig before they are written to the editor.
     */
    private static final class ServiceConfig {
        String name = "";
        boolean enabled = false;
        String server = "";
    }

    /**
     * A missing key yields the text "null" and so false. Numbers are truncated first, so 0.5 gives
     * false. Strings are not trimmed, unlike in firstBoolean, so " true" gives false.
     */
    private static boolean optBoolean(JSONObject json, String key) {
        Object value = json.opt(key);
        if (value instanceof Boolean) return ((Boolean) value).booleanValue();
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        String text = String.valueOf(value);
        return "1".equals(text) || "true".equalsIgnoreCase(text) || "yes".equalsIgnoreCase(text) || "on".equalsIgnoreCase(text);
    }

    /**
     * A key holding JSON null still counts as present. Null input gives false.
     */
    private static boolean hasAny(JSONObject json, String... keys) {
        if (json == null || keys == null) return false;
        for (String key : keys) {
            if (json.has(key)) return true;
        }
        return false;
    }

    /**
     * Keys whose values are not recognisable booleans are skipped and the next key is tried. For
     * example, {"a":"maybe","b":"off"} with keys a, b gives false, and gives fallback if b is also
     * absent.
     */
    private static boolean firstBoolean(JSONObject json, boolean fallback, String... keys) {
        if (json == null || keys == null) return fallback;
        for (String key : keys) {
            if (!json.has(key)) continue;
            Object value = json.opt(key);
            if (value instanceof Boolean) return ((Boolean) value).booleanValue();
            if (value instanceof Number) return ((Number) value).intValue() != 0;
            String text = String.valueOf(value).trim();
            if ("1".equals(text) || "true".equalsIgnoreCase(text) || "yes".equalsIgnoreCase(text) || "on".equalsIgnoreCase(text)) return true;
            if ("0".equals(text) || "false".equalsIgnoreCase(text) || "no".equalsIgnoreCase(text) || "off".equalsIgnoreCase(text)) return false;
        }
        return fallback;
    }

    /**
     * Blank values and the text "null" count as empty, and numbers arrive as their text form. json
     * must be non-null here, unlike in hasAny and firstBoolean.
     */
    private static String firstText(JSONObject json, String... keys) {
        for (String key : keys) {
            String value = json.optString(key, "").trim();
            if (value.length() > 0 && !"null".equalsIgnoreCase(value)) return value;
        }
        return "";
    }

    /**
     * Each value is read from top-level keys first, then from the nested ultraColor object, and
     * clamped: saturation 0.5 to 4.0, contrast 0.5 to 3.0, brightness 0.5 to 2.0, gamma 0.1 to
     * 3.0.
     */
    private static void applyUltraColorConfig(JSONObject json, SharedPreferences.Editor editor) {
        JSONObject nested = json.optJSONObject("ultraColor");
        putUltraColor(editor, "ultra_color_saturation", firstTextWithNested(json, nested,
                "ultraColorSaturation", "ultra_color_saturation", "vividSaturation", "saturation"),
                AppConfig.DEFAULT_ULTRA_COLOR_SATURATION, 0.5f, 4.0f);
        putUltraColor(editor, "ultra_color_contrast", firstTextWithNested(json, nested,
                "ultraColorContrast", "ultra_color_contrast", "vividContrast", "contrast"),
                AppConfig.DEFAULT_ULTRA_COLOR_CONTRAST, 0.5f, 3.0f);
        putUltraColor(editor, "ultra_color_brightness", firstTextWithNested(json, nested,
                "ultraColorBrightness", "ultra_color_brightness", "vividBrightness", "brightness"),
                AppConfig.DEFAULT_ULTRA_COLOR_BRIGHTNESS, 0.5f, 2.0f);
        putUltraColor(editor, "ultra_color_gamma", firstTextWithNested(json, nested,
                "ultraColorGamma", "ultra_color_gamma", "vividGamma", "gamma"),
                AppConfig.DEFAULT_ULTRA_COLOR_GAMMA, 0.1f, 3.0f);
    }

    /**
     * The nested object is consulted only when no top-level key has text.
     */
    private static String firstTextWithNested(JSONObject json, JSONObject nested, String... keys) {
        String value = firstText(json, keys);
        if (value.length() > 0 || nested == null) return value;
        return firstText(nested, keys);
    }

    /**
     * Writes only when normalization yields text, so an absent value keeps the stored setting.
     */
    private static void putUltraColor(SharedPreferences.Editor editor, String key, String rawValue,
                                      String fallback, float min, float max) {
        String normalized = normalizeUltraColor(rawValue, fallback, min, max);
        if (normalized.length() > 0) editor.putString(key, normalized);
    }

    /**
     * Accepts a comma decimal, so "1,25" becomes "1.25". Out-of-range values are clamped; for
     * contrast, "9" becomes "3.0". Unparsable text returns fallback as given. NaN or infinity
     * switches to the parsed fallback, which is then clamped.
     */
    private static String normalizeUltraColor(String rawValue, String fallback, float min, float max) {
        String clean = rawValue == null ? "" : rawValue.trim().replace(',', '.');
        if (clean.length() == 0) return "";
        try {
            float value = Float.parseFloat(clean);
            if (Float.isNaN(value) || Float.isInfinite(value)) value = Float.parseFloat(fallback);
            if (value < min) value = min;
            if (value > max) value = max;
            return Float.toString(value);
        } catch (Exception exc) {
            return fallback;
        }
    }

    /**
     * Returns the server of the first entry that is an object, has a truthy enabled value and
     * passes ServerPrefs.isServer. Entries without an enabled key are skipped.
     */
    private static String firstLiveSourceServer(JSONArray sources) {
        for (int i = 0; i < sources.length(); i++) {
            JSONObject item = sources.optJSONObject(i);
            if (item == null || !optBoolean(item, "enabled")) continue;
            String server = item.optString("server", "").trim();
            if (ServerPrefs.isServer(server)) return server;
        }
        return "";
    }

    /**
     * Outcome of fetchAndApply. Defaults are false, 0 and "", which empty() returns unchanged;
     * skipped() only sets skipped.
     */
    static final class Result {
        boolean fetched;
        boolean skipped;
        boolean maintenance;
        boolean updateAvailable;
        boolean forceUpdate;
        int versionCode;
        String versionName = "";
        String apkUrl = "";
        String message = "";
        String updateMessage = "";
        String error = "";

        static Result empty() {
            return new Result();
        }

        static Result skipped() {
            Result result = new Result();
            result.skipped = true;
            return result;
        }
    }
}
