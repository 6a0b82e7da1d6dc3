/*
 * Loads images from URLs into ImageViews through a shared in-memory cache and four background
 * threads. Each view's tag holds the URL it currently wants, and a result for an older URL is
 * dropped once the tag has changed, which matters for recycled views. Until a bitmap arrives, the
 * view shows a fallback resource or a rounded placeholder.
 */
package com.beldetor.iptv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ImageLoader {
    /**
     * sizeOf returns 1, so the limit of 240 counts bitmaps, not bytes.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(240) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return 1;
        }
    };
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4);

    private ImageLoader() {
    }

    static void clear() {
        CACHE.evictAll();
    }

    static void load(ImageView view, String url) {
        load(view, url, 0);
    }

    static void load(ImageView view, String url, int fallbackResId) {
        loadInternal(view, url, fallbackResId, true);
    }

    static void loadKeepingCurrent(ImageView view, String url, int fallbackResId) {
        loadInternal(view, url, fallbackResId, false);
    }

    /**
     * With clearWhileLoading false, the current picture stays until the new one arrives unless the
     * view shows nothing. The view is touched directly here, so calls belong on the UI thread;
     * background results come back through view.post.
     */
    private static void loadInternal(ImageView view, String url, int fallbackResId, boolean clearWhileLoading) {
        String clean = url == null ? "" : url.trim();
        // The tag is set before any early return so that a pending load for an older URL sees the
        // change and does not overwrite the view.
        view.setTag(clean);
        if (clearWhileLoading || view.getDrawable() == null) {
            setFallback(view, fallbackResId);
        }
        if (clean.length() == 0) {
            return;
        }

        Bitmap cached = CACHE.get(clean);
        if (cached != null) {
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setImageBitmap(cached);
            return;
        }

        final String finalUrl = clean;
        EXECUTOR.execute(() -> {
            Bitmap bitmap = fetch(finalUrl);
            if (bitmap == null) {
                view.post(() -> {
                    // After a failed fetch, the fallback is applied only if the view still wants
                    // this URL and shows nothing.
                    if (finalUrl.equals(view.getTag()) && view.getDrawable() == null) {
                        setFallback(view, fallbackResId);
                    }
                });
                return;
            }
            // Cached even if the view has moved on, so a later request for the same URL is served
            // without a fetch.
            CACHE.put(finalUrl, bitmap);
            view.post(() -> {
                if (finalUrl.equals(view.getTag())) {
                    view.setBackgroundColor(Color.TRANSPARENT);
                    view.setImageBitmap(bitmap);
                }
            });
        });
    }

    private static void setFallback(ImageView view, int fallbackResId) {
        if (fallbackResId != 0) {
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setImageResource(fallbackResId);
        } else {
            view.setImageDrawable(null);
            view.setBackground(Ui.rounded(Ui.PANEL_SOFT, Ui.dp(view.getContext(), 6), Ui.PANEL_SOFT));
        }
    }

    /**
     * Returns null on any exception, HTTP error or undecodable data, with an 8 s connect and 12 s
     * read timeout. The connection is disconnected in finally on both paths.
     */
    private static Bitmap fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            connection.setRequestProperty("User-Agent", "LMZ-IPTV/1.0");
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            }
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
