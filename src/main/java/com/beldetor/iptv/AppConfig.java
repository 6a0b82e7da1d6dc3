/*
 * Central holder of fixed settings for the app: preference key names, option values, default
 * servers and image settings, plus a few values computed while the class initializes. Several
 * constants are written as 'label|value' markers and pass through small static parsers that keep
 * only the text after the first '|'. The color tuning defaults are parsed from one ';'-separated
 * marker of key=value pairs. These parsers fall back to a given value when the marker or number
 * cannot be read.
 */
package com.beldetor.iptv;

final class AppConfig {
    /**
     * Private constructor, so no instance can be created from outside the class; every member is
     * static.
     */
    private AppConfig() {
    }

    static final String PREFS = "lmz_iptv_config";

    static final String PREF_SERVER = "server_url";
    static final String PREF_USERNAME = "username";
    static final String PREF_PASSWORD = "password";
    static final String PREF_ACTIVE_SERVICE = "active_service";
    static final String PREF_REMOTE_LOGO_URL = "remote_logo_url";
    static final String PREF_REMOTE_APP_NAME = "remote_app_name";
    static final String PREF_ADULT_PIN = "adult_pin";
    static final String PREF_HOME_BACKDROP_URL = "home_backdrop_url";
    static final String PREF_HOME_LATEST_CACHE_JSON = "home_latest_cache_json";
    static final String PREF_SELLER_CONTACT_TEXT = "seller_contact_text";
    static final String PREF_BUFFER_MODE = "buffer_mode";
    static final String PREF_BUFFER_MODE_LOCAL_OVERRIDE = "buffer_mode_local_override";
    static final String PREF_TV_PLAYER = "tv_player";
    static final String PREF_TV_PLAYER_LOCAL_OVERRIDE = "tv_player_local_override";
    static final String PREF_VOD_PLAYER = "vod_player";
    static final String PREF_VOD_PLAYER_LOCAL_OVERRIDE = "vod_player_local_override";
    static final String PREF_ADULT_PIN_LOCAL_OVERRIDE = "adult_pin_local_override";
    static final String PREF_VOD_SERVER = "vod_server_url";
    static final String PREF_LAST_CHANNEL_ID = "last_channel_id";
    static final String PREF_LAST_CHANNEL_TITLE = "last_channel_title";
    static final String PREF_RECENT_CHANNELS = "recent_channels";
    static final String PREF_FAVORITE_CHANNELS = "favorite_channels";
    static final String PREF_RECENT_MOVIES = "recent_movies";
    static final String PREF_FAVORITE_MOVIES = "favorite_movies";
    static final String PREF_RECENT_SERIES = "recent_series";
    static final String PREF_FAVORITE_SERIES = "favorite_series";

    static final String PREF_CONTENT_SOURCE = "content_source";
    static final String SOURCE_XUI = "xui";
    static final String SOURCE_CAELUM = "caelum";
    static final String PREF_APP_THEME = "app_theme";
    /**
     * 3 × 60 × 1000 = 180,000 ms, or three minutes; the L suffixes make the multiplication run in
     * long arithmetic.
     */
    static final long PANEL_RETRY_INTERVAL_MS = 3L * 60L * 1000L;
    /**
     * 10 × 60 × 1000 = 600,000 ms, or ten minutes.
     */
    static final long PANEL_AUTO_SYNC_INTERVAL_MS = 10L * 60L * 1000L;

    static final String APP_NAME = "LIKE-Ibo2";
    /**
     * Computed at class initialization: the marker text after '|' is parsed as an int, so
     * 'versioncode|2020' gives 2020, and unparseable text gives 2 through versionCode.
     */
    static final int VERSION_CODE = versionCode("versioncode|2020");
    /**
     * Only the text after the first '|' is kept, here giving 1.4.0; the settings version below is
     * stripped the same way but held separately.
     */
    static final String VERSION_NAME = stripVersionMarker("versionapp|1.4.0");
    static final String SETTINGS_VERSION_NAME = stripVersionMarker("versionajustes|1.8.0");
    /**
     * This default and the VOD and live server defaults hold the same value but are independent
     * constants, so editing one leaves the others unchanged.
     */
    static final String DEFAULT_SERVER = "http://iptv.example:80";
    static final String DEFAULT_VOD_SERVER = "http://iptv.example:80";
    static final String DEFAULT_ADULT_PIN = "0000";
    static final String ADMIN_PIN = "1984";
    /**
     * Passed through stripPanelMarker, so the label before '|' is dropped and the constant holds
     * just the URL; the caelum API URL and the home feed default are derived the same way.
     */
    static final String DEFAULT_PANEL_CONFIG_URL = stripPanelMarker("panelweb|https://panel.example/app/api/config.php");
    static final String CAELUM_API_URL = stripPanelMarker("caelum|https://caelum.example/api/");
    static final String PREF_PANEL_CONFIG_URL = "panel_config_url";
    /**
     * HOME_MODE_FIXED and LOGIN_FIXED further down hold equal strings, so a value check alone
     * cannot tell which setting a stored 'fixed' belongs to.
     */
    static final String HOME_MODE_FIXED = "fixed";
    static final String HOME_MODE_CAROUSEL = "carousel";
    static final String DEFAULT_HOME_CAROUSEL_FEED_URL = stripPanelMarker("homefeed|https://feed.example/app/api/movies.php");
    /**
     * Artwork repeats this base URL and the w500 and w1280 sizes as literals for its fallbacks,
     * and reads the base URL by a literal key rather than PREF_TMDB_IMAGE_BASE_URL, so changing
     * these values or that key here needs a matching change there.
     */
    static final String DEFAULT_TMDB_IMAGE_BASE_URL = "https://image.tmdb.org/t/p/";
    static final String DEFAULT_TMDB_POSTER_SIZE = "w500";
    static final String DEFAULT_TMDB_BACKDROP_SIZE = "w1280";
    static final String PREF_HOME_DISPLAY_MODE = "home_display_mode";
    static final String PREF_HOME_CAROUSEL_URL = "home_carousel_url";
    static final String PREF_HOME_CAROUSEL_INTERVAL_SECONDS = "home_carousel_interval_seconds";
    static final String PREF_TMDB_IMAGE_BASE_URL = "tmdb_image_base_url";
    static final String PREF_TMDB_POSTER_SIZE = "tmdb_poster_size";
    static final String PREF_TMDB_BACKDROP_SIZE = "tmdb_backdrop_size";
    static final String DEFAULT_LIVE_SERVER = "http://iptv.example:80";
    static final String PREF_LIVE_SERVER = "live_server_url";
    static final String PREF_LIVE_COVER_URL = "live_cover_url";
    static final String PREF_MOVIES_COVER_URL = "movies_cover_url";
    static final String PREF_SERIES_COVER_URL = "series_cover_url";
    static final String PREF_LIVE_DNS_PROVIDER = "live_dns_provider";
    static final String PREF_LIVE_DNS_PROVIDER_LOCAL_OVERRIDE = "live_dns_provider_local_override";

    static final String LOGIN_CLIENT = "client";
    static final String LOGIN_FIXED = "fixed";
    static final String PREF_REMOTE_LOGIN_MODE = "remote_login_mode";
    static final String PREF_FIXED_USERNAME = "fixed_username";
    static final String PREF_FIXED_PASSWORD = "fixed_password";
    static final String PREF_FIXED_USERNAME_ENABLED = "fixed_username_enabled";
    static final String PREF_FIXED_PASSWORD_ENABLED = "fixed_password_enabled";
    static final String PREF_PRIMARY_SERVICE_ENABLED = "primary_service_enabled";
    static final String PREF_SECONDARY_SERVICE_ENABLED = "secondary_service_enabled";
    static final String PREF_THIRD_SERVICE_ENABLED = "third_service_enabled";
    static final String PREF_FOURTH_SERVICE_ENABLED = "fourth_service_enabled";
    static final String PREF_PRIMARY_SERVICE_NAME = "primary_service_name";
    static final String PREF_SECONDARY_SERVICE_NAME = "secondary_service_name";
    static final String PREF_THIRD_SERVICE_NAME = "third_service_name";
    static final String PREF_FOURTH_SERVICE_NAME = "fourth_service_name";
    static final String PREF_SECONDARY_SERVICE_SERVER = "secondary_service_server";
    static final String PREF_THIRD_SERVICE_SERVER = "third_service_server";
    static final String PREF_FOURTH_SERVICE_SERVER = "fourth_service_server";
    static final String PREF_PRIMARY_USERNAME = "primary_username";
    static final String PREF_PRIMARY_PASSWORD = "primary_password";
    static final String PREF_SECONDARY_USERNAME = "secondary_username";
    static final String PREF_SECONDARY_PASSWORD = "secondary_password";
    static final String PREF_THIRD_USERNAME = "third_username";
    static final String PREF_THIRD_PASSWORD = "third_password";
    static final String PREF_FOURTH_USERNAME = "fourth_username";
    static final String PREF_FOURTH_PASSWORD = "fourth_password";
    static final String PREF_SECTION_TV_ENABLED = "section_tv_enabled";
    static final String PREF_SECTION_MOVIES_ENABLED = "section_movies_enabled";
    static final String PREF_SECTION_SERIES_ENABLED = "section_series_enabled";
    static final String PREF_YOUTUBE_ENABLED = "youtube_enabled";
    static final String PREF_YOUTUBE_PLAYER_PACKAGE = "youtube_player_package";
    static final String PREF_MOVIES_CONTENT_READY = "movies_content_ready";
    static final String PREF_SERIES_CONTENT_READY = "series_content_ready";
    static final String PREF_LIVE_CONTENT_READY = "live_content_ready";
    static final String PREF_ACCOUNT_STATUS = "account_status";
    static final String PREF_ACCOUNT_EXPIRATION = "account_expiration";
    static final String PREF_ACCOUNT_IS_TRIAL = "account_is_trial";
    static final String PREF_ACCOUNT_CREATED = "account_created";
    static final String PREF_ACCOUNT_ACTIVE_CONNECTIONS = "account_active_connections";
    static final String PREF_ACCOUNT_MAX_CONNECTIONS = "account_max_connections";
    static final String PREF_EXPIRATION_WARNING_ENABLED = "expiration_warning_enabled";
    static final String PREF_LAST_ACTIVE_SERVICE = "last_active_service";
    /**
     * Turns a version marker into an int by stripping the label, trimming and parsing. Any
     * exception returns 2, whether from a non-numeric value or from a null marker whose stripped
     * value is null.
     */
    private static int versionCode(final String marker) {
        final String value = stripVersionMarker(marker);
        try {
            return Integer.parseInt(value.trim());
        } catch (final Exception ignored) {
            return 2;
        }
    }

    static final String PREF_LAST_PANEL_SYNC = "last_panel_sync_ms";
    static final String PREF_LAST_PANEL_ATTEMPT = "last_panel_attempt_ms";
    static final String PREF_LAST_PANEL_ERROR = "last_panel_error";
    static final String PREF_LIVE_SOURCES = "live_sources_json";
    static final String PREF_LIVE_CATEGORY_ORDER = "live_category_order_json";
    static final String PREF_SPECIAL_CATEGORY_ENABLED = "special_category_enabled";
    static final String PREF_SPECIAL_CATEGORY_NAME = "special_category_name";
    static final String PREF_SPECIAL_CATEGORY_BANNER_URL = "special_category_banner_url";
    static final String PREF_SPECIAL_CATEGORY_BANNER_TEXT = "special_category_banner_text";
    static final String PREF_SPECIAL_CATEGORY_CHANNELS = "special_category_channels_json";
    static final String PREF_YOUTUBE_CHANNELS = "youtube_channels_json";
    static final String PREF_YOUTUBE_SUBFOLDERS = "youtube_subfolders_json";
    static final String PREF_YOUTUBE_FOLDER_NAME = "youtube_folder_name";
    static final String PREF_YOUTUBE_PROMO_IMAGE_URL = "youtube_promo_image_url";

    static final String EXTRA_OPEN_SPECIAL_CATEGORY = "open_special_category";
    static final String EXTRA_FORCE_MANUAL_LOGIN = "force_manual_login";
    static final String PREF_ACCEPTED_UPDATE_CODE = "accepted_update_code";
    static final String PREF_ACCEPTED_UPDATE_NAME = "accepted_update_name";
    static final String PREF_ACCEPTED_UPDATE_URL = "accepted_update_url";

    static final String PREF_THEME_BACKGROUND_COLOR = "theme_background_color";
    static final String PREF_THEME_PANEL_SOFT_COLOR = "theme_panel_soft_color";
    static final String PREF_THEME_PANEL_COLOR = "theme_panel_color";
    static final String PREF_THEME_ACCENT_COLOR = "theme_accent_color";

    static final String PREF_ULTRA_COLOR_SATURATION = "ultra_color_saturation";
    static final String PREF_ULTRA_COLOR_CONTRAST = "ultra_color_contrast";
    static final String PREF_ULTRA_COLOR_BRIGHTNESS = "ultra_color_brightness";
    static final String PREF_ULTRA_COLOR_GAMMA = "ultra_color_gamma";
    /**
     * One marker carries all four color defaults as ';'-separated key=value pairs after the
     * 'ultracolor|' label; ultraColorDefault looks each key up here, and the literal second
     * argument at each use applies only when the key is absent or its number is unreadable.
     */
    static final String ULTRA_COLOR_DEFAULTS_MARKER = "ultracolor|saturacion=1.55;contraste=1.18;brillo=1.04;gamma=0.92";
    /**
     * The marker above is a constant string, so it is already set when these initializers run.
     * Each default is normalized through Float.toString, so '1.55' stays '1.55'.
     */
    static final String DEFAULT_ULTRA_COLOR_SATURATION =
            ultraColorDefault("saturacion", "1.55");
    static final String DEFAULT_ULTRA_COLOR_CONTRAST =
            ultraColorDefault("contraste", "1.18");
    static final String DEFAULT_ULTRA_COLOR_BRIGHTNESS =
            ultraColorDefault("brillo", "1.04");
    static final String DEFAULT_ULTRA_COLOR_GAMMA =
            ultraColorDefault("gamma", "0.92");

    static final String BUFFER_FAST = "fast";
    static final String BUFFER_STABLE = "stable";
    static final String BUFFER_NORMAL = "normal";

    static final String PLAYER_INTERNAL = "internal";
    static final String PLAYER_VLC = "vlc";

    static final String PREF_EXTERNAL_VLC_ENABLED = "external_vlc_enabled";

    static final String PREF_LMZTUBE_DOWNLOAD_URL = "lmztube_download_url";
    static final String PREF_LMZTUBE_INSTALL_MESSAGE = "lmztube_install_message";
    static final String PREF_LMZTUBE_CHANNELS_URL = "lmztube_channels_url";
    static final String PREF_LMZTUBE_VALIDATE_ACCOUNT = "lmztube_validate_account";
    static final String PREF_LMZTUBE_RETURN_CATEGORY = "lmztube_return_category";

    static final String PREF_DEVICE_MODE = "device_mode";
    static final String PREF_DEVICE_MODE_SELECTED = "device_mode_selected";
    static final String DEVICE_MODE_TV = "tv";
    static final String DEVICE_MODE_MOBILE = "mobile";

    /**
     * Returns the text after the first '|', so 'a|b|c' gives 'b|c'; a string with no '|' comes
     * back unchanged, and null stays null.
     */
    private static String stripVersionMarker(final String markerValue) {
        final int separator = markerValue == null ? -1 : markerValue.indexOf('|');
        return separator >= 0 ? markerValue.substring(separator + 1) : markerValue;
    }

    /**
     * Same logic as stripVersionMarker, kept as a separate method for the URL markers.
     */
    private static String stripPanelMarker(final String markerValue) {
        final int separator = markerValue == null ? -1 : markerValue.indexOf('|');
        return separator >= 0 ? markerValue.substring(separator + 1) : markerValue;
    }

    /**
     * Looks a key up in the color marker: strips the label, splits on ';', and returns the value
     * of the first part whose text before '=' equals the key, ignoring case and surrounding
     * spaces. For key 'gamma', the part 'gamma=0.92' matches and decimalText('0.92') returns
     * '0.92'. An empty marker, a missing key or a bad number yields fallback.
     */
    private static String ultraColorDefault(final String key, final String fallback) {
        final String markerValue = stripVersionMarker(ULTRA_COLOR_DEFAULTS_MARKER);
        if (markerValue == null || markerValue.length() == 0) {
            return fallback;
        }
        final String[] parts = markerValue.split(";");
        for (final String part : parts) {
            final int equals = part == null ? -1 : part.indexOf('=');
            // The check equals > 0 skips parts with no '=' and parts that start with '=', so an
            // empty key never matches.
            if (equals > 0 && key.equalsIgnoreCase(part.substring(0, equals).trim())) {
                return decimalText(part.substring(equals + 1), fallback);
            }
        }
        return fallback;
    }

    /**
     * Validates a decimal string and returns it in Float.toString form, or returns fallback if it
     * is blank, unparseable, NaN or infinite.
     */
    private static String decimalText(final String value, final String fallback) {
        // Commas become dots, so '1,18' is accepted as 1.18.
        final String clean = value == null ? "" : value.trim().replace(',', '.');
        if (clean.length() == 0) {
            return fallback;
        }
        try {
            final float parsed = Float.parseFloat(clean);
            // Float.parseFloat accepts the words NaN and Infinity, so they are rejected explicitly
            // here.
            if (Float.isNaN(parsed) || Float.isInfinite(parsed)) {
                return fallback;
            }
        } catch (final Exception ignored) {
            return fallback;
        }
        // Parses again to normalize the text: '1.5' stays '1.5' while '2' becomes '2.0'.
        return Float.toString(Float.parseFloat(clean));
    }
}
