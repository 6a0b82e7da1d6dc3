package com.beldetor.iptv;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.ResolvingDataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Builds the media source for a channel that brings its own stream URL, DRM licence and request
 * headers.
 */
final class CaelumPlayback {
    private CaelumPlayback() {
    }

    /**
     * The header fields are JSON objects of header name to value. headers, headers2 and
     * headers_url go with every request, in that order, so a later one wins on the same name;
     * headers_m3u8 is added to playlist (.m3u8) requests only. A licence URI turns DRM on, with the
     * scheme named by drmType (Widevine unless it names ClearKey or PlayReady) and the common
     * headers on the licence request.
     */
    static MediaSource mediaSource(XtreamClient.Channel channel) {
        Map<String, String> headers = new HashMap<>();
        putHeaders(headers, channel.headersJson);
        putHeaders(headers, channel.headers2Json);
        putHeaders(headers, channel.headersUrlJson);
        Map<String, String> playlistHeaders = new HashMap<>();
        putHeaders(playlistHeaders, channel.headersM3u8Json);

        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setDefaultRequestProperties(headers);
        DataSource.Factory factory = playlistHeaders.isEmpty()
                ? httpFactory
                : new ResolvingDataSource.Factory(httpFactory, dataSpec -> isPlaylist(dataSpec.uri)
                        ? dataSpec.withAdditionalHeaders(playlistHeaders)
                        : dataSpec);

        MediaItem.Builder item = new MediaItem.Builder().setUri(channel.directUrl.trim());
        String licenseUri = channel.drmLicenseUri == null ? "" : channel.drmLicenseUri.trim();
        if (licenseUri.length() > 0) {
            item.setDrmConfiguration(new MediaItem.DrmConfiguration.Builder(drmScheme(channel.drmType))
                    .setLicenseUri(licenseUri)
                    .setLicenseRequestHeaders(headers)
                    .build());
        }
        return new DefaultMediaSourceFactory(factory).createMediaSource(item.build());
    }

    /**
     * Blank or malformed JSON adds nothing; values that are not strings are added as their text.
     */
    private static void putHeaders(Map<String, String> target, String json) {
        if (json == null || json.trim().length() == 0) {
            return;
        }
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> names = object.keys();
            while (names.hasNext()) {
                String name = names.next();
                target.put(name, object.optString(name));
            }
        } catch (JSONException ignored) {
            // A field that is not a JSON object carries no headers.
        }
    }

    private static boolean isPlaylist(Uri uri) {
        return uri != null && uri.toString().toLowerCase(Locale.US).contains(".m3u8");
    }

    private static UUID drmScheme(String drmType) {
        String type = drmType == null ? "" : drmType.toLowerCase(Locale.US);
        if (type.contains("clearkey")) {
            return C.CLEARKEY_UUID;
        }
        if (type.contains("playready")) {
            return C.PLAYREADY_UUID;
        }
        return C.WIDEVINE_UUID;
    }
}
