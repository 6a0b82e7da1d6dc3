// Stand-in for libVLC with only the members this app reaches; it decodes and renders nothing.
package org.videolan.libvlc;

import android.os.SystemClock;
import android.view.SurfaceView;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Keeps the state of a player without decoding: playing or not, a clock that runs at the chosen
 * rate while playing, and the selected audio and subtitle tracks. Nothing is parsed, so the
 * length stays unknown (0) and the track lists are empty.
 */
public class MediaPlayer {
    private final VideoOutput vout = new VideoOutput();
    private Media media;
    private boolean playing;
    private long time;
    private long clockStart;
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
     * Does nothing without a media with an address.
     */
    public void play() {
        if (playing || media == null || media.uri == null) {
            return;
        }
        clockStart = SystemClock.elapsedRealtime();
        playing = true;
    }

    public void pause() {
        time = getTime();
        playing = false;
    }

    public void stop() {
        playing = false;
        time = 0L;
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getTime() {
        return playing ? time + (long) ((SystemClock.elapsedRealtime() - clockStart) * rate) : time;
    }

    public void setTime(long time) {
        this.time = Math.max(0L, time);
        clockStart = SystemClock.elapsedRealtime();
    }

    public long getLength() {
        return 0L;
    }

    /**
     * The time played so far is kept, and the clock runs at the new rate from here on.
     */
    public void setRate(float rate) {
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
