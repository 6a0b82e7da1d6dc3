/*
 * Routes plain-HTTP playback and connection requests through a DNS provider chosen in preferences.
 * route is the shared step: for an http URL with a host and a custom provider, it asks
 * LiveDnsResolver for an address, puts it into the URL authority and returns a Host header with
 * the original name. mediaSourceFactory applies this to every Media3 request through
 * ResolvingDataSource, and openConnection applies it to a single HttpURLConnection.
 */
package com.beldetor.iptv;

import android.content.SharedPreferences;
import android.net.Uri;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.ResolvingDataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides Media3 with an alternative DNS resolver for plain HTTP streams.
 *
 * Plain HTTP URLs are rewritten to the address returned by the selected DNS
 * provider, keeping the original host in the Host header. HTTPS requests and
 * the "Sistema" provider are left unchanged and use the default Android resolver.
 */
final class LiveDnsHttp {
    private LiveDnsHttp() {
    }

    /**
     * The Resolver reads the provider from the store on every request, so a changed preference
     * applies to later requests without rebuilding this factory. Cross-protocol redirects are
     * allowed, so a redirect between http and https is followed.
     */
    static DefaultMediaSourceFactory mediaSourceFactory(SharedPreferences store) {
        DefaultHttpDataSource.Factory upstream = new DefaultHttpDataSource.Factory()
                .setConnectTimeoutMs(12_000)
                .setReadTimeoutMs(18_000)
                .setAllowCrossProtocolRedirects(true)
                .setUserAgent("LMZ-IPTV/" + AppConfig.VERSION_NAME);
        DataSource.Factory factory = new ResolvingDataSource.Factory(upstream, new Resolver(store));
        return new DefaultMediaSourceFactory(factory);
    }

    /**
     * Returns an unconnected connection; the caller still connects and reads. A Host header is
     * added only when the URL was rewritten.
     */
    static HttpURLConnection openConnection(String url, String provider) throws IOException {
        Route route = route(Uri.parse(url), provider);
        HttpURLConnection connection = (HttpURLConnection) new URL(route.uri.toString()).openConnection();
        for (Map.Entry<String, String> header : route.headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        return connection;
    }

    /**
     * An unchanged route returns the original DataSpec as is, so no extra headers are added.
     */
    private static DataSpec resolveDataSpec(SharedPreferences store, DataSpec dataSpec) throws IOException {
        Route route = route(dataSpec.uri, LiveDnsPrefs.provider(store));
        if (!route.rewritten) {
            return dataSpec;
        }
        return dataSpec.withUri(route.uri).withAdditionalHeaders(route.headers);
    }

    private static Route route(Uri source, String provider) throws IOException {
        if (source == null) {
            return new Route(Uri.EMPTY, Collections.emptyMap(), false);
        }
        String normalized = LiveDnsPrefs.normalize(provider);
        String scheme = source.getScheme();
        String host = source.getHost();
        if (!"http".equalsIgnoreCase(scheme) || host == null || host.length() == 0
                || !LiveDnsPrefs.usesCustomDns(normalized)) {
            return new Route(source, Collections.emptyMap(), false);
        }
        String address = LiveDnsResolver.resolveA(host, normalized);
        if (address.length() == 0 || address.equals(host)) {
            return new Route(source, Collections.emptyMap(), false);
        }
        int port = source.getPort();
        // getPort is -1 when the URL has no port, so the authority is then just the address.
        String authority = port > 0 ? address + ":" + port : address;
        Uri resolved = source.buildUpon().encodedAuthority(authority).build();
        Map<String, String> headers = new HashMap<>();
        // Keep the original host name in the Host header after replacing it with the resolved address.
        headers.put("Host", hostHeader(source));
        return new Route(resolved, headers, true);
    }

    /**
     * Port 80 is left out because it is the HTTP default: host.example:80 gives "host.example",
     * while :8080 is kept.
     */
    private static String hostHeader(Uri source) {
        String host = source == null || source.getHost() == null ? "" : source.getHost();
        int port = source == null ? -1 : source.getPort();
        if (port > 0 && port != 80) {
            return host + ":" + port;
        }
        return host;
    }

    /**
     * Adapter that lets Media3 call resolveDataSpec before each request opens.
     */
    private static final class Resolver implements ResolvingDataSource.Resolver {
        private final SharedPreferences store;

        Resolver(SharedPreferences store) {
            this.store = store;
        }

        @Override
        public DataSpec resolveDataSpec(DataSpec dataSpec) throws IOException {
            return LiveDnsHttp.resolveDataSpec(store, dataSpec);
        }
    }

    /**
     * Result of route: the URI to request, extra headers, and whether the URI differs from the
     * source. Null headers become an empty map.
     */
    private static final class Route {
        final Uri uri;
        final Map<String, String> headers;
        final boolean rewritten;

        Route(Uri uri, Map<String, String> headers, boolean rewritten) {
            this.uri = uri;
            this.headers = headers == null ? Collections.emptyMap() : headers;
            this.rewritten = rewritten;
        }
    }
}
