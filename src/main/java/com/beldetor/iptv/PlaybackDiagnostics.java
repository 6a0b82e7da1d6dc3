/*
 * Builds the plain-text pieces of a playback diagnostic report and copies a finished report to the
 * clipboard. A caller fills its own StringBuilder with appendDevice and appendPlayerConfiguration
 * and adds the strings returned by tracksSummary, errorSummary, playerState and formatSummary,
 * then passes the text to copy. Null formats, errors, tracks and build strings become empty or
 * placeholder text instead of being dereferenced.
 */
package com.beldetor.iptv;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.Toast;

import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;

final class PlaybackDiagnostics {
    private PlaybackDiagnostics() {
    }

    /**
     * A long toast is shown in both branches, so the user learns whether the copy worked;
     * getSystemService can return null, which takes the failure branch.
     */
    static void copy(Context context, String text) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager != null) {
            manager.setPrimaryClip(ClipData.newPlainText("Diagnostico LMZ IBO", text));
            Toast.makeText(context, "Diagnostico copiado", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, "No se pudo copiar el diagnostico", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes four lines: version name with the code in parentheses, SDK level, "manufacturer model
     * / device", and package name; Build fields pass through safe so a null prints as empty.
     */
    static void appendDevice(StringBuilder message, Context context) {
        message.append("App: ").append(AppConfig.VERSION_NAME)
                .append(" (").append(AppConfig.VERSION_CODE).append(")\n");
        message.append("Android SDK: ").append(Build.VERSION.SDK_INT).append('\n');
        message.append("Dispositivo: ").append(safe(Build.MANUFACTURER)).append(' ')
                .append(safe(Build.MODEL)).append(" / ").append(safe(Build.DEVICE)).append('\n');
        message.append("Paquete: ").append(context.getPackageName()).append('\n');
    }

    static void appendPlayerConfiguration(
            StringBuilder message,
            Context context,
            String contentType,
            String activePlayer,
            String activePlayerClass,
            String fallbackReason) {
        SharedPreferences prefs = context.getSharedPreferences("lmz_iptv_config", Context.MODE_PRIVATE);
        // Any contentType other than "tv", compared ignoring case and including null, is reported
        // under movies/series.
        boolean live = "tv".equalsIgnoreCase(contentType);
        String configured = live ? PlayerPrefs.tvPlayer(prefs) : PlayerPrefs.vodPlayer(prefs);
        // The override flag only changes the suffix: true prints "(manual en app)", false or
        // absent prints "(panel/default)".
        boolean localOverride = prefs.getBoolean(live ? "tv_player_local_override" : "vod_player_local_override", false);

        message.append("Reproductor configurado ").append(live ? "TV" : "Peliculas/Series").append(": ")
                .append(PlayerPrefs.label(configured)).append(localOverride ? " (manual en app)" : " (panel/default)")
                .append('\n');
        message.append("Reproductor real activo: ").append(safe(activePlayer)).append('\n');
        message.append("Clase/player activo: ").append(safe(activePlayerClass)).append('\n');
        // A reason that is null, empty or only whitespace counts as no fallback; for "  timeout "
        // the report shows "si" and then the trimmed "timeout".
        boolean fallbackUsed = fallbackReason != null && fallbackReason.trim().length() > 0;
        message.append("Fallback automatico: ").append(fallbackUsed ? "si" : "no").append('\n');
        if (fallbackUsed) {
            message.append("Motivo fallback: ").append(fallbackReason.trim()).append('\n');
        }
    }

    /**
     * Joins only non-empty fields as key=value pairs separated by ", ", and numeric fields only
     * when positive. Example: id "1", mime "video/avc", width 1920, height 1080 and nothing else
     * set give "id=1, mime=video/avc, size=1920x1080".
     */
    static String formatSummary(Format format) {
        if (format == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        appendPart(out, "id", format.id);
        appendPart(out, "label", format.label);
        appendPart(out, "mime", format.sampleMimeType);
        appendPart(out, "container", format.containerMimeType);
        appendPart(out, "codecs", format.codecs);
        appendPart(out, "lang", format.language);
        if (format.channelCount > 0) {
            appendPart(out, "channels", String.valueOf(format.channelCount));
        }
        if (format.sampleRate > 0) {
            appendPart(out, "sampleRate", String.valueOf(format.sampleRate));
        }
        // One positive dimension is enough, so width 0 with height 720 prints "0x720".
        if (format.width > 0 || format.height > 0) {
            appendPart(out, "size", format.width + "x" + format.height);
        }
        if (format.bitrate > 0) {
            appendPart(out, "bitrate", String.valueOf(format.bitrate));
        }
        return out.toString();
    }

    /**
     * One header line per group with its type, selection, support and track count, then one
     * indented line per track with its index and formatSummary; the final trim drops the trailing
     * newline.
     */
    static String tracksSummary(Tracks tracks) {
        if (tracks == null || tracks.isEmpty()) {
            return "sin pistas detectadas";
        }
        StringBuilder out = new StringBuilder();
        for (Tracks.Group group : tracks.getGroups()) {
            out.append("type=").append(group.getType())
                    .append(" selected=").append(group.isSelected())
                    .append(" supported=").append(group.isSupported())
                    .append(" tracks=").append(group.length)
                    .append('\n');
            for (int i = 0; i < group.length; i++) {
                Format format = group.getTrackFormat(i);
                out.append("  [").append(i).append("] selected=").append(group.isTrackSelected(i))
                        .append(" supported=").append(group.isTrackSupported(i))
                        .append(" ").append(formatSummary(format))
                        .append('\n');
            }
        }
        return out.toString().trim();
    }

    static String errorSummary(Throwable error) {
        if (error == null) {
            return "";
        }
        String message = error.getMessage();
        // An IOException with message "timeout" gives "IOException: timeout"; with a null or empty
        // message only "IOException" is returned.
        return error.getClass().getSimpleName() + (message == null || message.length() == 0 ? "" : ": " + message);
    }

    static String playerState(int state) {
        if (state == Player.STATE_IDLE) {
            return "IDLE";
        }
        if (state == Player.STATE_BUFFERING) {
            return "BUFFERING";
        }
        if (state == Player.STATE_READY) {
            return "READY";
        }
        if (state == Player.STATE_ENDED) {
            return "ENDED";
        }
        // Unknown states come back as their decimal text.
        return String.valueOf(state);
    }

    static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * The separator is added only when out already holds text, so the first pair never starts with
     * ", ".
     */
    private static void appendPart(StringBuilder out, String key, String value) {
        if (value == null || value.length() == 0) {
            return;
        }
        if (out.length() > 0) {
            out.append(", ");
        }
        out.append(key).append('=').append(value);
    }
}
