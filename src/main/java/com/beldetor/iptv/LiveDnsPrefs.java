/*
 * Defines the DNS provider choices for live streams as stored keys and display labels in two
 * index-aligned arrays, and maps free-form stored values onto one key. Empty or unknown values
 * fall back to "system", which means the default resolver.
 */
package com.beldetor.iptv;

import android.content.SharedPreferences;

import java.util.Locale;

final class LiveDnsPrefs {
    static final String SYSTEM = "system";
    static final String CLOUDFLARE = "cloudflare";
    static final String GOOGLE = "google";
    static final String ADGUARD = "adguard";
    static final String QUAD9 = "quad9";
    static final String OPENDNS = "opendns";

    private static final String[] VALUES = {
            SYSTEM,
            CLOUDFLARE,
            GOOGLE,
            ADGUARD,
            QUAD9,
            OPENDNS
    };

    private static final String[] LABELS = {
            "Sistema",
            "Cloudflare 1.1.1.1",
            "Google 8.8.8.8",
            "AdGuard 94.140.14.14",
            "Quad9 9.9.9.9",
            "OpenDNS 208.67.222.222"
    };

    private LiveDnsPrefs() {
    }

    static String provider(SharedPreferences store) {
        return normalize(store == null ? SYSTEM
                : store.getString("live_dns_provider", SYSTEM));
    }

    static String normalize(String raw) {
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.US);
        if (value.length() == 0) {
            return SYSTEM;
        }
        if (value.contains("1.1.1.1") || value.contains(CLOUDFLARE)) {
            return CLOUDFLARE;
        }
        if (value.contains("8.8.8.8") || value.contains(GOOGLE)) {
            return GOOGLE;
        }
        if (value.contains("94.140") || value.contains(ADGUARD)) {
            return ADGUARD;
        }
        if (value.contains("9.9.9.9") || value.contains(QUAD9)) {
            return QUAD9;
        }
        if (value.contains("208.67") || value.contains(OPENDNS) || value.contains("open_dns")) {
            return OPENDNS;
        }
        for (String candidate : VALUES) {
            if (candidate.equals(value)) {
                return candidate;
            }
        }
        return SYSTEM;
    }

    static boolean usesCustomDns(String provider) {
        return !SYSTEM.equals(normalize(provider));
    }

    /**
     * Relies on VALUES and LABELS staying in the same order; an index with no match falls back to
     * the first label.
     */
    static String label(String provider) {
        String normalized = normalize(provider);
        for (int i = 0; i < VALUES.length; i++) {
            if (VALUES[i].equals(normalized)) {
                return LABELS[i];
            }
        }
        return LABELS[0];
    }

    /**
     * Returns copies so callers cannot change the shared arrays.
     */
    static String[] values() {
        return VALUES.clone();
    }

    static String[] labels() {
        return LABELS.clone();
    }
}
