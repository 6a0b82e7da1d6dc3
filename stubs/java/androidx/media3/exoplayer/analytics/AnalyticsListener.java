// Stand-in for androidx.media3 with only the members this app calls.
package androidx.media3.exoplayer.analytics;

import androidx.media3.common.Format;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.DecoderReuseEvaluation;

/** Nothing is decoded here, so the player never calls these. */
public interface AnalyticsListener {
    /**
     * Empty and not constructible here; media3's EventTime is public and carries the event's time,
     * timeline and playback position.
     */
    final class EventTime {
        private EventTime() {
        }
    }

    default void onAudioDecoderInitialized(EventTime eventTime, String decoderName,
                                           long initializedTimestampMs, long initializationDurationMs) {
    }

    default void onVideoDecoderInitialized(EventTime eventTime, String decoderName,
                                           long initializedTimestampMs, long initializationDurationMs) {
    }

    default void onAudioInputFormatChanged(EventTime eventTime, Format format,
                                           DecoderReuseEvaluation decoderReuseEvaluation) {
    }

    default void onVideoInputFormatChanged(EventTime eventTime, Format format,
                                           DecoderReuseEvaluation decoderReuseEvaluation) {
    }

    default void onTracksChanged(EventTime eventTime, Tracks tracks) {
    }

    default void onAudioSinkError(EventTime eventTime, Exception audioSinkError) {
    }

    default void onAudioCodecError(EventTime eventTime, Exception audioCodecError) {
    }

    default void onVideoCodecError(EventTime eventTime, Exception videoCodecError) {
    }
}
