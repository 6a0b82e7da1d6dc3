/*
 * Chooses the activity that plays a stream from the stored player preferences and starts it. VOD
 * first tries the external VLC path, then the internal VLC screen or the internal VOD screen. TV
 * either starts the caller's prepared intent unchanged or moves its extras into an internal VLC
 * intent.
 */
package com.beldetor.iptv;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

final class PlaybackLauncher {
    private PlaybackLauncher() {
    }

    static void playVod(Activity activity, SharedPreferences prefs, String title, String url) {
        // Falls through to the internal players when external VLC is disabled or its play call
        // returns false.
        if (ExternalVlcPlayer.enabled(prefs) && ExternalVlcPlayer.play(activity, title, url)) {
            return;
        }
        String player = PlayerPrefs.vodPlayer(prefs);
        if ("vlc".equals(player)) {
            openInternalVlc(activity, title, url, "vod");
        } else {
            openInternalVod(activity, title, url);
        }
    }

    static void playTv(Activity activity, SharedPreferences prefs, Intent intent, String title, String url) {
        String player = PlayerPrefs.tvPlayer(prefs);
        if ("vlc".equals(player)) {
            openInternalVlc(activity, title, url, "tv", intent);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Same choice as playTv, but the result and requestCode return to the calling activity
     * whichever screen opens.
     */
    static void playTvForResult(Activity activity, SharedPreferences prefs, Intent intent, String title, String url, int requestCode) {
        String player = PlayerPrefs.tvPlayer(prefs);
        if ("vlc".equals(player)) {
            activity.startActivityForResult(internalVlcIntent(activity, title, url, "tv", intent), requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    private static void openInternalVlc(Activity activity, String title, String url, String contentType) {
        openInternalVlc(activity, title, url, contentType, null);
    }

    private static void openInternalVlc(Activity activity, String title, String url, String contentType, Intent sourceIntent) {
        activity.startActivity(internalVlcIntent(activity, title, url, contentType, sourceIntent));
    }

    private static Intent internalVlcIntent(Activity activity, String title, String url, String contentType, Intent sourceIntent) {
        Intent intent = new Intent(activity, VlcPlayerActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("stream_url", url);
        intent.putExtra("content_type", contentType);
        // When the source intent has extras, all of them are copied in. Title, stream_url and
        // content_type are then written again, so copied extras with those keys cannot replace the
        // values passed here.
        if (sourceIntent != null && sourceIntent.getExtras() != null) {
            intent.putExtras(sourceIntent);
            intent.putExtra("title", title);
            intent.putExtra("stream_url", url);
            intent.putExtra("content_type", contentType);
        }
        return intent;
    }

    /**
     * Only title and stream_url are sent; unlike the VLC intent there is no content_type extra.
     */
    private static void openInternalVod(Activity activity, String title, String url) {
        Intent intent = new Intent(activity, VodPlayerActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("stream_url", url);
        activity.startActivity(intent);
    }
}
