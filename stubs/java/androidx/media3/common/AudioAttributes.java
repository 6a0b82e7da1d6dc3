// Stand-in for androidx.media3 with only the members this app calls.
package androidx.media3.common;

/** Nothing plays sound here, so the attributes are taken and not kept. */
public final class AudioAttributes {
    private AudioAttributes() {
    }

    public static final class Builder {
        public Builder() {
        }

        public Builder setUsage(int usage) {
            return this;
        }

        public Builder setContentType(int contentType) {
            return this;
        }

        public AudioAttributes build() {
            return new AudioAttributes();
        }
    }
}
