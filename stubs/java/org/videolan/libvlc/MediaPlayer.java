// Stand-in for libVLC with only the members this app reaches; it decodes and renders nothing.
package org.videolan.libvlc;

import android.os.SystemClock;
import android.view.SurfaceView;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import stubmedia.Hls;

/**
 * Plays without decoding: play() reads the media's address to its end on a worker thread (for HLS
 * the playlist, then its segments), while a clock runs at the chosen rate. An ended HLS playlist
 * states the length, the sum of its segment durations; other streams state none, so the length
 * stays 0 (live). The clock stops at a known length, and the player is then no longer playing. A
 * failed open or read leaves the player not playing. The track lists are empty.
 */
public class MediaPlayer {
    private final VideoOutput vout = new VideoOutput();
    private Media media;
    private Load load;
    private boolean playing;
    private long time;
    private long clockStart;
    private long length;
    private float rate = 1f;
    private int audioTrack = -1;
    private int spuTrack = -1;

    public MediaPlayer(ILibVLC libVlc) {
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(IMedia media) {
        stop();
        this.media = (Media) media;
    }

    /**
     * Does nothing without a media with an address. The media is read once, and again after a
     * stop or a failure.
     */
    public synchronized void play() {
        if (playing || media == null || media.uri == null) {
            return;
        }
        clockStart = SystemClock.elapsedRealtime();
        playing = true;
        if (load == null) {
            load = new Load(media.uri.toString());
            Thread thread = new Thread(load, "VLC:Loader");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public synchronized void pause() {
        time = getTime();
        playing = false;
    }

    public synchronized void stop() {
        if (load != null) {
            load.canceled = true;
            load = null;
        }
        playing = false;
        time = 0L;
        length = 0L;
    }

    public synchronized boolean isPlaying() {
        getTime();
        return playing;
    }

    public synchronized long getTime() {
        if (!playing) {
            return time;
        }
        long now = time + (long) ((SystemClock.elapsedRealtime() - clockStart) * rate);
        if (length > 0L && now >= length) {
            time = length;
            playing = false;
            return length;
        }
        return now;
    }

    public synchronized void setTime(long time) {
        this.time = Math.max(0L, time);
        clockStart = SystemClock.elapsedRealtime();
    }

    public synchronized long getLength() {
        return length;
    }

    /**
     * The time played so far is kept, and the clock runs at the new rate from here on.
     */
    public synchronized void setRate(float rate) {
        setTime(getTime());
        this.rate = rate;
    }

    /**
     * Aspect and scale only shape the picture, which is not drawn.
     */
    public void setAspectRatio(String aspect) {
    }

    public void setScale(float scale) {
    }

    public TrackDescription[] getAudioTracks() {
        return new TrackDescription[0];
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    public void setAudioTrack(int id) {
        audioTrack = id;
    }

    public TrackDescription[] getSpuTracks() {
        return new TrackDescription[0];
    }

    public int getSpuTrack() {
        return spuTrack;
    }

    public void setSpuTrack(int id) {
        spuTrack = id;
    }

    public void detachViews() {
        vout.detachViews();
    }

    public void release() {
        stop();
        media = null;
    }

    private synchronized void loaded(Load load, long length) {
        if (this.load == load && length > 0L) {
            this.length = length;
        }
    }

    private synchronized void failed(Load load) {
        if (this.load == load) {
            time = getTime();
            playing = false;
            this.load = null;
        }
    }

    /** One read of the media's address, on its own thread. A canceled load reports nothing. */
    private final class Load implements Runnable {
        private final String address;
        volatile boolean canceled;

        Load(String address) {
            this.address = address;
        }

        @Override
        public void run() {
            try {
                URL url = new URL(address);
                if (Hls.isPlaylist(url.getPath())) {
                    Hls.read(url, this::fetch, length -> loaded(this, length), () -> canceled);
                } else {
                    fetch(url, false);
                }
            } catch (IOException | RuntimeException e) {
                failed(this);
            }
        }

        private byte[] fetch(URL url, boolean keep) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = url.openStream()) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while (!canceled && (read = in.read(buffer)) != -1) {
                    if (keep) {
                        bytes.write(buffer, 0, read);
                    }
                }
            }
            return bytes.toByteArray();
        }
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        public TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * With no frames to draw, the view, the layout listener and the window size go unused.
     */
    public static class VideoOutput implements IVLCVout {
        @Override
        public void setVideoView(SurfaceView view) {
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener listener) {
        }

        @Override
        public void detachViews() {
        }

        @Override
        public void setWindowSize(int width, int height) {
        }
    }
}
