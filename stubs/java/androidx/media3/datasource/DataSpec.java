// Stand-in for androidx.media3 with only the members this app calls.
package androidx.media3.datasource;

import android.net.Uri;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class DataSpec {
    public final Uri uri;
    public final long position;
    public final Map<String, String> httpRequestHeaders;

    public DataSpec(Uri uri) {
        this(uri, 0, Collections.emptyMap());
    }

    private DataSpec(Uri uri, long position, Map<String, String> httpRequestHeaders) {
        this.uri = uri;
        this.position = position;
        this.httpRequestHeaders = Collections.unmodifiableMap(new HashMap<>(httpRequestHeaders));
    }

    public DataSpec withUri(Uri uri) {
        return new DataSpec(uri, position, httpRequestHeaders);
    }

    /** The given headers are added to this spec's, replacing any of the same name. */
    public DataSpec withAdditionalHeaders(Map<String, String> additionalHttpRequestHeaders) {
        Map<String, String> headers = new HashMap<>(httpRequestHeaders);
        headers.putAll(additionalHttpRequestHeaders);
        return new DataSpec(uri, position, headers);
    }
}
