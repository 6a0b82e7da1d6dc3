// Stand-in for androidx.media3 with only the members this app calls.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;

public interface MediaSource {
    interface Factory {
        MediaSource createMediaSource(MediaItem mediaItem);
    }

    MediaItem getMediaItem();
}
