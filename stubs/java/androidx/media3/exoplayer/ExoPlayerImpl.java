// Stand-in for androidx.media3 with only the members this app calls.
package androidx.media3.exoplayer;

import android.net.Uri;
import android.os.Handler;
import android.view.SurfaceView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.MediaSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubmedia.Hls;

/**
 * Decodes and renders nothing. prepare() reads the current item to its end through the data
 * source chain of its media source, on a worker thread. Listeners hear STATE_BUFFERING at once,
 * STATE_READY once the item is open (for HLS, once the media playlist is read; its segments are
 * then read in turn, and an ended playlist gives the duration), then STATE_ENDED after the last
 * byte while playWhenReady, or on the next play(). A failed open or read gives onPlayerError and
 * STATE_IDLE. Everything after BUFFERING arrives through the player's looper. The position is
 * the last one sought to.
 */
final class ExoPlayerImpl implements ExoPlayer {
    private static final Tracks NO_TRACKS = new Tracks(Collections.emptyList());

    private final Handler handler;
    private final MediaSource.Factory mediaSourceFactory;
    private final List<Player.Listener> listeners = new CopyOnWriteArrayList<>();
    private TrackSelectionParameters trackSelectionParameters;
    private MediaSource mediaSource;
    private Load load;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private boolean endPending;
    private long positionMs;
    private long durationMs = C.TIME_UNSET;

    ExoPlayerImpl(Builder builder) {
        handler = new Handler(builder.looper);
        mediaSourceFactory = builder.mediaSourceFactory;
        trackSelectionParameters = TrackSelectionParameters.getDefaults(builder.context);
    }

    @Override
    public void addListener(Player.Listener listener) {
        listeners.add(listener);
    }

    /** Nothing is decoded, so there are no analytics events to report. */
    @Override
    public void addAnalyticsListener(AnalyticsListener listener) {
    }

    @Override
    public void setMediaItem(MediaItem mediaItem) {
        setMediaSource(mediaSourceFactory.createMediaSource(mediaItem));
    }

    /** A prepared player goes on with the new item at once. */
    @Override
    public void setMediaSource(MediaSource mediaSource) {
        cancelLoad();
        this.mediaSource = mediaSource;
        resetItem();
        if (playbackState != STATE_IDLE) {
            startLoad();
        }
    }

    @Override
    public void clearMediaItems() {
        cancelLoad();
        mediaSource = null;
        resetItem();
        if (playbackState != STATE_IDLE) {
            setPlaybackState(STATE_ENDED);
        }
    }

    @Override
    public int getMediaItemCount() {
        return mediaSource == null ? 0 : 1;
    }

    /** Acts only when idle, that is before the first prepare and after stop() or an error. */
    @Override
    public void prepare() {
        if (playbackState != STATE_IDLE) {
            return;
        }
        if (mediaSource == null) {
            setPlaybackState(STATE_ENDED);
        } else {
            startLoad();
        }
    }

    @Override
    public void play() {
        setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        setPlayWhenReady(false);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (playWhenReady && endPending) {
            endPending = false;
            setPlaybackState(STATE_ENDED);
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public boolean isPlaying() {
        return playWhenReady && playbackState == STATE_READY;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void seekTo(long positionMs) {
        this.positionMs = positionMs;
    }

    @Override
    public long getCurrentPosition() {
        return positionMs;
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public void stop() {
        cancelLoad();
        endPending = false;
        setPlaybackState(STATE_IDLE);
    }

    @Override
    public void release() {
        cancelLoad();
        listeners.clear();
        mediaSource = null;
        playbackState = STATE_IDLE;
    }

    @Override
    public Tracks getCurrentTracks() {
        return NO_TRACKS;
    }

    @Override
    public TrackSelectionParameters getTrackSelectionParameters() {
        return trackSelectionParameters;
    }

    @Override
    public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        trackSelectionParameters = parameters;
    }

    @Override
    public int getRendererCount() {
        return 0;
    }

    @Override
    public int getRendererType(int index) {
        throw new IndexOutOfBoundsException("No renderer " + index);
    }

    @Override
    public void setPlaybackSpeed(float speed) {
    }

    @Override
    public void setVideoScalingMode(int videoScalingMode) {
    }

    @Override
    public void setVideoSurfaceView(SurfaceView surfaceView) {
    }

    private void resetItem() {
        positionMs = 0;
        durationMs = C.TIME_UNSET;
        endPending = false;
    }

    private void startLoad() {
        load = new Load(mediaSource);
        Thread thread = new Thread(load, "ExoPlayer:Loader");
        thread.setDaemon(true);
        thread.start();
        setPlaybackState(STATE_BUFFERING);
    }

    private void cancelLoad() {
        if (load != null) {
            load.canceled = true;
            load = null;
        }
    }

    private void setPlaybackState(int state) {
        if (playbackState == state) {
            return;
        }
        playbackState = state;
        for (Player.Listener listener : listeners) {
            listener.onPlaybackStateChanged(state);
        }
    }

    private void onReady(long durationMs) {
        this.durationMs = durationMs;
        setPlaybackState(STATE_READY);
    }

    private void onEnded() {
        load = null;
        if (playWhenReady) {
            setPlaybackState(STATE_ENDED);
        } else {
            endPending = true;
        }
    }

    private void onError(Exception cause) {
        load = null;
        PlaybackException error = new PlaybackException("Source error", cause,
                PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
        for (Player.Listener listener : listeners) {
            listener.onPlayerError(error);
        }
        setPlaybackState(STATE_IDLE);
    }

    /** One prepared item, read on its own thread. A canceled load reports nothing more. */
    private final class Load implements Runnable {
        private final MediaSource source;
        volatile boolean canceled;

        Load(MediaSource source) {
            this.source = source;
        }

        @Override
        public void run() {
            try {
                MediaItem.LocalConfiguration item = source.getMediaItem().localConfiguration;
                if (MimeTypes.APPLICATION_M3U8.equals(item.mimeType) || Hls.isPlaylist(item.uri.getPath())) {
                    Hls.read(new URL(item.uri.toString()), (url, keep) -> fetch(Uri.parse(url.toString()), keep, null),
                            length -> post(() -> onReady(length < 0 ? C.TIME_UNSET : length)), () -> canceled);
                } else {
                    fetch(item.uri, false, () -> onReady(C.TIME_UNSET));
                }
                post(ExoPlayerImpl.this::onEnded);
            } catch (IOException | RuntimeException e) {
                post(() -> onError(e));
            }
        }

        /** Opens uri through a new data source of the item's chain and reads it to its end. */
        private byte[] fetch(Uri uri, boolean keep, Runnable afterOpen) throws IOException {
            DataSource dataSource = ((DataSource.Factory) source).createDataSource();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                dataSource.open(new DataSpec(uri));
                if (afterOpen != null) {
                    post(afterOpen);
                }
                byte[] buffer = new byte[16 * 1024];
                int read;
                while (!canceled && (read = dataSource.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
                    if (keep) {
                        bytes.write(buffer, 0, read);
                    }
                }
            } finally {
                dataSource.close();
            }
            return bytes.toByteArray();
        }

        private void post(Runnable event) {
            handler.post(() -> {
                if (!canceled && load == this) {
                    event.run();
                }
            });
        }
    }
}
