// Stand-in for androidx.media3 with only the members this app calls.
package androidx.media3.exoplayer;

/** The player here reads each stream straight through, so buffer sizes are taken and not kept. */
public class DefaultLoadControl implements LoadControl {
    private DefaultLoadControl() {
    }

    public static final class Builder {
        public Builder() {
        }

        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
                                            int bufferForPlaybackAfterRebufferMs) {
            return this;
        }

        public DefaultLoadControl build() {
            return new DefaultLoadControl();
        }
    }
}
