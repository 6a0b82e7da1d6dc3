// Stand-in for androidx.media3 with only the members this app calls.
package androidx.media3.common;

import android.net.Uri;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class MediaItem {
    /** Null when the item was built without a URI. */
    public final LocalConfiguration localConfiguration;

    private MediaItem(LocalConfiguration localConfiguration) {
        this.localConfiguration = localConfiguration;
    }

    public static MediaItem fromUri(String uri) {
        return new Builder().setUri(uri).build();
    }

    public static MediaItem fromUri(Uri uri) {
        Builder builder = new Builder();
        builder.uri = uri;
        return builder.build();
    }

    public static final class Builder {
        private Uri uri;
        private String mimeType;
        private DrmConfiguration drmConfiguration;

        public Builder() {
        }

        public Builder setUri(String uri) {
            this.uri = uri == null ? null : Uri.parse(uri);
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setDrmConfiguration(DrmConfiguration drmConfiguration) {
            this.drmConfiguration = drmConfiguration;
            return this;
        }

        public MediaItem build() {
            return new MediaItem(uri == null ? null : new LocalConfiguration(uri, mimeType, drmConfiguration));
        }
    }

    public static final class LocalConfiguration {
        public final Uri uri;
        public final String mimeType;
        public final DrmConfiguration drmConfiguration;

        private LocalConfiguration(Uri uri, String mimeType, DrmConfiguration drmConfiguration) {
            this.uri = uri;
            this.mimeType = mimeType;
            this.drmConfiguration = drmConfiguration;
        }
    }

    /** Carried with the item only: nothing is decrypted here, so no licence is requested. */
    public static final class DrmConfiguration {
        public final UUID scheme;
        public final Uri licenseUri;
        public final Map<String, String> licenseRequestHeaders;

        private DrmConfiguration(Builder builder) {
            scheme = builder.scheme;
            licenseUri = builder.licenseUri;
            licenseRequestHeaders = Collections.unmodifiableMap(new HashMap<>(builder.licenseRequestHeaders));
        }

        public static final class Builder {
            private final UUID scheme;
            private Uri licenseUri;
            private Map<String, String> licenseRequestHeaders = Collections.emptyMap();

            public Builder(UUID scheme) {
                this.scheme = scheme;
            }

            public Builder setLicenseUri(String licenseUri) {
                this.licenseUri = licenseUri == null ? null : Uri.parse(licenseUri);
                return this;
            }

            /**
             * The caller's map is kept until build copies it, so later changes to it still count.
             * media3 copies it in this call.
             */
            public Builder setLicenseRequestHeaders(Map<String, String> licenseRequestHeaders) {
                this.licenseRequestHeaders = licenseRequestHeaders;
                return this;
            }

            public DrmConfiguration build() {
                return new DrmConfiguration(this);
            }
        }
    }
}
