// Stand-in for androidx.media3 with only the members this app calls.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;

public final class DefaultMediaSourceFactory implements MediaSource.Factory {
    private final DataSource.Factory dataSourceFactory;

    public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public MediaSource createMediaSource(MediaItem mediaItem) {
        return new Source(mediaItem, dataSourceFactory);
    }

    /**
     * The player here loads a source by opening its item through the source's own data source
     * chain, so the source hands that chain out as a DataSource.Factory.
     */
    private static final class Source implements MediaSource, DataSource.Factory {
        private final MediaItem mediaItem;
        private final DataSource.Factory dataSourceFactory;

        Source(MediaItem mediaItem, DataSource.Factory dataSourceFactory) {
            this.mediaItem = mediaItem;
            this.dataSourceFactory = dataSourceFactory;
        }

        @Override
        public MediaItem getMediaItem() {
            return mediaItem;
        }

        @Override
        public DataSource createDataSource() {
            return dataSourceFactory.createDataSource();
        }
    }
}
