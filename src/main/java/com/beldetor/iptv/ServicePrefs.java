/*
 * Manages four server services by id, a primary and three external ones, each with its own name,
 * enabled flag, server address and credential keys in preferences. Every lookup maps its id
 * through normalize first, so null or unknown ids act as the primary. activeService resolves the
 * user's last chosen service to one that is available now and writes the result to active_service
 * when it differs, so even read-only checks such as isPrimaryActive can commit a change. An
 * external service is available only when enabled and its stored address starts with http or
 * https; the primary stays available whenever no external one is.
 */
package com.beldetor.iptv;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

final class ServicePrefs {
    static final String PRIMARY = "primary";
    static final String SECONDARY = "secondary";
    static final String THIRD = "third";
    static final String FOURTH = "fourth";

    /**
     * This order sets the order of availableChoices and therefore which service replaces an
     * unavailable request.
     */
    private static final String[] IDS = new String[]{PRIMARY, SECONDARY, THIRD, FOURTH};

    private ServicePrefs() {
    }

    static String normalize(String value) {
        String clean = value == null ? "" : value.trim();
        for (String id : IDS) {
            // Example: " Third " gives "third"; "fifth", "" and null give "primary".
            if (id.equalsIgnoreCase(clean)) return id;
        }
        return PRIMARY;
    }

    static String activeService(SharedPreferences prefs) {
        if (prefs == null) return PRIMARY;
        String desired = preferredService(prefs);
        String resolved = availableService(prefs, desired);
        String cached = prefs.getString("active_service", "");
        // Writing only on change avoids a synchronous commit on every read; commit blocks the
        // calling thread until the write finishes.
        if (!resolved.equals(cached)) {
            prefs.edit().putString("active_service", resolved).commit();
        }
        return resolved;
    }

    /** Ultimo servidor escolhido pelo usuario. */
    static String preferredService(SharedPreferences prefs) {
        if (prefs == null) return PRIMARY;
        // last_active_service wins when present, then active_service, then PRIMARY.
        return normalize(prefs.getString(
                "last_active_service", prefs.getString("active_service", PRIMARY)));
    }

    static String availableService(SharedPreferences prefs, String requested) {
        String service = normalize(requested);
        if (serviceAvailable(prefs, service)) return service;
        List<Choice> choices = availableChoices(prefs);
        // Example: secondary requested but disabled, primary disabled and third available gives
        // third.
        return choices.isEmpty() ? PRIMARY : choices.get(0).id;
    }

    static void saveActiveService(SharedPreferences prefs, String value) {
        if (prefs == null) return;
        String service = normalize(value);
        String resolved = availableService(prefs, service);
        // The requested id and the resolved id are kept apart, so the user's pick is remembered
        // and comes back once that service is available again.
        prefs.edit()
                .putString("last_active_service", service)
                .putString("active_service", resolved)
                .commit();
    }

    /** Restaura o ultimo servidor escolhido pelo usuario. */
    static void restoreLastActiveService(SharedPreferences prefs) {
        if (prefs == null) return;
        // Re-resolves the stored pick against current availability and writes both keys again.
        saveActiveService(prefs, preferredService(prefs));
    }

    static boolean isPrimaryActive(SharedPreferences prefs) {
        return PRIMARY.equals(activeService(prefs));
    }

    static boolean isExternalActive(SharedPreferences prefs) {
        return !isPrimaryActive(prefs);
    }

    static boolean isSecondaryActive(SharedPreferences prefs) {
        return SECONDARY.equals(activeService(prefs)) && secondaryAvailable(prefs);
    }

    static String activeName(SharedPreferences prefs) {
        return serviceName(prefs, activeService(prefs));
    }

    static String activeServer(SharedPreferences prefs) {
        return serviceServer(prefs, activeService(prefs));
    }

    static String primaryName(SharedPreferences prefs) {
        return serviceName(prefs, PRIMARY);
    }

    static String secondaryName(SharedPreferences prefs) {
        return serviceName(prefs, SECONDARY);
    }

    static boolean primaryEnabled(SharedPreferences prefs) {
        if (prefs == null) return true;
        boolean enabled = prefs.getBoolean("primary_service_enabled", true);
        // Sem servidores extras disponiveis, o servidor principal continua ativo.
        return enabled || !(anyExternalAvailable(prefs));
    }

    static boolean secondaryAvailable(SharedPreferences prefs) {
        return serviceAvailable(prefs, SECONDARY);
    }

    static String secondaryServer(SharedPreferences prefs) {
        return serviceServer(prefs, SECONDARY);
    }

    static String serviceName(SharedPreferences prefs, String requested) {
        String service = normalize(requested);
        // A blank stored name counts as missing; an unnamed secondary becomes "SERVIDOR 2".
        return nonEmpty(prefs != null ? prefs.getString(serviceNameKey(service), "") : "",
                defaultName(service));
    }

    static String serviceServer(SharedPreferences prefs, String requested) {
        String service = normalize(requested);
        // The primary has no address here; ServerPrefs reads its addresses from its own keys.
        return PRIMARY.equals(service)
                ? ""
                : XtreamClient.normalizeServer(prefs != null
                        ? prefs.getString(serviceServerKey(service), "")
                        : "");
    }

    static boolean serviceAvailable(SharedPreferences prefs, String requested) {
        String service = normalize(requested);
        if (PRIMARY.equals(service)) return primaryEnabled(prefs);
        // With null prefs every external service is unavailable.
        return prefs != null
                && prefs.getBoolean(serviceEnabledKey(service), false)
                && ServerPrefs.isServer(serviceServer(prefs, service));
    }

    static List<Choice> availableChoices(SharedPreferences prefs) {
        List<Choice> choices = new ArrayList<>();
        for (String service : IDS) {
            if (serviceAvailable(prefs, service)) {
                choices.add(new Choice(service, serviceName(prefs, service)));
            }
        }
        if (choices.isEmpty()) {
            // Keeps the list non-empty even when the primary itself is not available.
            choices.add(new Choice(PRIMARY, serviceName(prefs, PRIMARY)));
        }
        return choices;
    }

    static String savedUsername(SharedPreferences prefs, String requested) {
        String service = normalize(requested);
        String value = clean(prefs == null ? "" : prefs.getString(usernameKey(service), ""));
        // Only the primary falls back to the shared username key when its own key is blank.
        if (PRIMARY.equals(service) && value.length() == 0) {
            value = clean(prefs == null ? "" : prefs.getString("username", ""));
        }
        return value;
    }

    static String savedPassword(SharedPreferences prefs, String requested) {
        String service = normalize(requested);
        String value = clean(prefs == null ? "" : prefs.getString(passwordKey(service), ""));
        if (PRIMARY.equals(service) && value.length() == 0) {
            value = clean(prefs == null ? "" : prefs.getString("password", ""));
        }
        return value;
    }

    static void saveCredentials(SharedPreferences.Editor editor,
                                String requested,
                                String username,
                                String password) {
        if (editor == null) return;
        String service = normalize(requested);
        // The service becomes both active and preferred without an availability check, and the
        // shared username and password keys take this service's values whatever service it is.
        editor.putString("active_service", service);
        editor.putString("last_active_service", service);
        editor.putString("username", username);
        editor.putString("password", password);
        editor.putString(usernameKey(service), username);
        editor.putString(passwordKey(service), password);
    }

    static void clearCredentials(SharedPreferences.Editor editor, String requested) {
        if (editor == null) return;
        String service = normalize(requested);
        // Other services' per-service credentials are kept; account fields and content-ready flags
        // are dropped along with the shared keys.
        editor.remove("username")
                .remove("password")
                .remove(usernameKey(service))
                .remove(passwordKey(service))
                .remove("account_status")
                .remove("account_expiration")
                .remove("account_is_trial")
                .remove("account_active_connections")
                .remove("account_created")
                .remove("account_max_connections")
                .remove("live_content_ready")
                .remove("movies_content_ready")
                .remove("series_content_ready");
    }

    private static boolean anyExternalAvailable(SharedPreferences prefs) {
        // Only the three external ids are checked, so primaryEnabled calling this never reaches
        // serviceAvailable for the primary again.
        return serviceAvailable(prefs, SECONDARY)
                || serviceAvailable(prefs, THIRD)
                || serviceAvailable(prefs, FOURTH);
    }

    private static String serviceNameKey(String service) {
        return SECONDARY.equals(service) ? "secondary_service_name"
                : THIRD.equals(service) ? "third_service_name"
                : FOURTH.equals(service) ? "fourth_service_name"
                : "primary_service_name";
    }

    private static String serviceEnabledKey(String service) {
        return SECONDARY.equals(service) ? "secondary_service_enabled"
                : THIRD.equals(service) ? "third_service_enabled"
                : FOURTH.equals(service) ? "fourth_service_enabled"
                : "primary_service_enabled";
    }

    private static String serviceServerKey(String service) {
        // Any id other than secondary or third maps to the fourth key; serviceServer returns
        // before calling this for the primary.
        return SECONDARY.equals(service) ? "secondary_service_server"
                : THIRD.equals(service) ? "third_service_server" : "fourth_service_server";
    }

    private static String usernameKey(String service) {
        return SECONDARY.equals(service) ? "secondary_username"
                : THIRD.equals(service) ? "third_username"
                : FOURTH.equals(service) ? "fourth_username" : "primary_username";
    }

    private static String passwordKey(String service) {
        return SECONDARY.equals(service) ? "secondary_password"
                : THIRD.equals(service) ? "third_password"
                : FOURTH.equals(service) ? "fourth_password" : "primary_password";
    }

    private static String defaultName(String service) {
        return SECONDARY.equals(service) ? "SERVIDOR 2"
                : THIRD.equals(service) ? "SERVIDOR 3"
                : FOURTH.equals(service) ? "SERVIDOR 4" : "SERVIDOR 1";
    }

    private static String nonEmpty(String value, String fallback) {
        String clean = clean(value);
        return clean.length() == 0 ? fallback : clean;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * One selectable service: its normalized id and the display name from serviceName.
     */
    static final class Choice {
        final String id;
        final String name;

        Choice(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }
}
