/*
 * Hands a stream URL to the VLC app through a VIEW intent with title and start-position extras.
 * play first targets VLC's video player activity directly, then any VLC activity that accepts the
 * intent; if both fail it shows a toast and returns false. Preferences decide whether the external
 * player is on, and isAvailable checks whether the VLC package is installed.
 */
package com.beldetor.iptv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

final class ExternalVlcPlayer {
    private static final String VLC_PACKAGE = "org.videolan.vlc";
    private static final String VLC_ACTIVITY = "org.videolan.vlc.gui.video.VideoPlayerActivity";

    private ExternalVlcPlayer() {
    }

    /**
     * Off by default; a null store counts as disabled.
     */
    static boolean enabled(SharedPreferences store) {
        return store != null && store.getBoolean("external_vlc_enabled", false);
    }

    static boolean isAvailable(Context context) {
        if (context == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(VLC_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Starts from the beginning, since a position of 0 sets from_start.
     */
    static boolean play(Activity activity, String title, String url) {
        return play(activity, title, url, 0L);
    }

    /**
     * A null activity or a URL that is blank after trimming returns false without launching. Each
     * attempt catches its own launch errors, so the package-only intent is still tried after the
     * direct one fails.
     */
    static boolean play(Activity activity, String title, String url, long startPositionMs) {
        String clean = clean(url);
        if (activity == null || clean.length() == 0) {
            return false;
        }
        if (tryStart(activity, buildIntent(title, clean, startPositionMs, true))) {
            return true;
        }
        if (tryStart(activity, buildIntent(title, clean, startPositionMs, false))) {
            return true;
        }
        Toast.makeText(activity, "Instala VLC oficial para usar reproductor externo.", Toast.LENGTH_LONG).show();
        return false;
    }

    private static Intent buildIntent(String title, String url, long startPositionMs, boolean preferDirectComponent) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The direct form names VLC's player activity; the fallback only restricts the intent to
        // the VLC package and lets the system pick a matching activity.
        if (preferDirectComponent) {
            intent.setClassName(VLC_PACKAGE, VLC_ACTIVITY);
        } else {
            intent.setPackage(VLC_PACKAGE);
        }
        intent.setDataAndType(uri, mimeType(url));
        intent.putExtra("title", clean(title));
        intent.putExtra(Intent.EXTRA_TITLE, clean(title));
        // from_start is true only when there is no positive position. For example, 90000 gives
        // from_start false plus position 90000, while 0 or a negative value sends from_start true
        // and no position.
        intent.putExtra("from_start", startPositionMs <= 0L);
        if (startPositionMs > 0L) {
            intent.putExtra("position", startPositionMs);
        }
        return intent;
    }

    private static boolean tryStart(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            return false;
        }
    }

    private static String mimeType(String url) {
        String lower = clean(url).toLowerCase();
        if (lower.contains(".m3u8")) {
            return "application/x-mpegURL";
        }
        if (lower.contains(".mp4")) {
            return "video/mp4";
        }
        if (lower.contains(".mkv")) {
            return "video/x-matroska";
        }
        if (lower.contains(".ts")) {
            return "video/mp2t";
        }
        return "video/*";
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
