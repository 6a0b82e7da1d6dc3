// Stand-in for androidx.media3 with only the members this app calls.
package androidx.media3.datasource;

import android.net.Uri;

import androidx.media3.common.C;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Reads one URL over HttpURLConnection, following up to 20 redirects itself. */
public class DefaultHttpDataSource implements DataSource {
    public static final class Factory implements DataSource.Factory {
        private int connectTimeoutMs = 8_000;
        private int readTimeoutMs = 8_000;
        private String userAgent;
        private boolean allowCrossProtocolRedirects;
        private Map<String, String> defaultRequestProperties = Collections.emptyMap();

        public Factory() {
        }

        public Factory setConnectTimeoutMs(int connectTimeoutMs) {
            this.connectTimeoutMs = connectTimeoutMs;
            return this;
        }

        public Factory setReadTimeoutMs(int readTimeoutMs) {
            this.readTimeoutMs = readTimeoutMs;
            return this;
        }

        public Factory setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Factory setAllowCrossProtocolRedirects(boolean allowCrossProtocolRedirects) {
            this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
            return this;
        }

        public Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties) {
            this.defaultRequestProperties = new HashMap<>(defaultRequestProperties);
            return this;
        }

        @Override
        public DefaultHttpDataSource createDataSource() {
            return new DefaultHttpDataSource(this);
        }
    }

    private static final int MAX_REDIRECTS = 20;

    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final String userAgent;
    private final boolean allowCrossProtocolRedirects;
    private final Map<String, String> defaultRequestProperties;
    private HttpURLConnection connection;
    private InputStream stream;

    private DefaultHttpDataSource(Factory factory) {
        connectTimeoutMs = factory.connectTimeoutMs;
        readTimeoutMs = factory.readTimeoutMs;
        userAgent = factory.userAgent;
        allowCrossProtocolRedirects = factory.allowCrossProtocolRedirects;
        defaultRequestProperties = factory.defaultRequestProperties;
    }

    /**
     * Empty in this stub, so nothing ever hears of transfers; media3 keeps the listener and
     * reports each transfer's start, bytes and end to it.
     */
    @Override
    public void addTransferListener(TransferListener transferListener) {
    }

    /**
     * Default request properties go first, the spec's headers replace any of the same name, and
     * the user agent, when set, comes last. A position above 0 asks for the rest with Range.
     */
    @Override
    public long open(DataSpec dataSpec) throws IOException {
        URL url = new URL(dataSpec.uri.toString());
        for (int redirects = 0; ; redirects++) {
            // Every request here is a GET with no body, unlike media3, which sends the spec's HTTP
            // method and body.
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            connection.setInstanceFollowRedirects(false);
            Map<String, String> headers = new HashMap<>(defaultRequestProperties);
            headers.putAll(dataSpec.httpRequestHeaders);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Only the start is sent and the spec's length is ignored; media3 also bounds the
            // range by that length, and skips to the position itself when the server answers 200
            // with the whole resource.
            if (dataSpec.position > 0) {
                connection.setRequestProperty("Range", "bytes=" + dataSpec.position + "-");
            }
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code < 300 || code > 399 || location == null) {
                break;
            }
            close();
            URL next = new URL(url, location);
            if (!allowCrossProtocolRedirects && !next.getProtocol().equals(url.getProtocol())) {
                throw new IOException("Disallowed cross-protocol redirect (" + url.getProtocol() + " to "
                        + next.getProtocol() + ")");
            }
            if (redirects == MAX_REDIRECTS) {
                throw new IOException("Too many redirects: " + (redirects + 1));
            }
            url = next;
        }
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            close();
            // A plain IOException here, unlike media3, which throws an
            // InvalidResponseCodeException holding the code and headers.
            throw new IOException("Response code: " + code);
        }
        stream = connection.getInputStream();
        long length = connection.getContentLengthLong();
        return length < 0 ? C.LENGTH_UNSET : length;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        int read = stream.read(buffer, offset, length);
        return read < 0 ? C.RESULT_END_OF_INPUT : read;
    }

    @Override
    public Uri getUri() {
        return connection == null ? null : Uri.parse(connection.getURL().toString());
    }

    /** The status line, which has no header name, is left out. */
    @Override
    public Map<String, List<String>> getResponseHeaders() {
        if (connection == null) {
            return Collections.emptyMap();
        }
        Map<String, List<String>> headers = new HashMap<>(connection.getHeaderFields());
        headers.remove(null);
        return headers;
    }

    @Override
    public void close() throws IOException {
        try {
            if (stream != null) {
                stream.close();
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            stream = null;
            connection = null;
        }
    }
}
