// Stand-in for androidx.media3 with only the members this app calls.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;

public interface ExoPlayer extends Player {
    /**
     * The player reports to its listeners on the looper of the thread that made this builder, or
     * on the main looper when that thread has none. Without a media source factory, items are
     * opened over plain HTTP.
     */
    final class Builder {
        final Context context;
        final Looper looper;
        MediaSource.Factory mediaSourceFactory =
                new DefaultMediaSourceFactory(new DefaultHttpDataSource.Factory());

        public Builder(Context context, RenderersFactory renderersFactory) {
            this.context = context;
            Looper current = Looper.myLooper();
            this.looper = current != null ? current : Looper.getMainLooper();
        }

        public Builder setMediaSourceFactory(MediaSource.Factory mediaSourceFactory) {
            this.mediaSourceFactory = mediaSourceFactory;
            return this;
        }

        public Builder setLoadControl(LoadControl loadControl) {
            return this;
        }

        public Builder setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
            return this;
        }

        public Builder setHandleAudioBecomingNoisy(boolean handleAudioBecomingNoisy) {
            return this;
        }

        public ExoPlayer build() {
            return new ExoPlayerImpl(this);
        }
    }

    void addAnalyticsListener(AnalyticsListener listener);

    void setMediaSource(MediaSource mediaSource);

    void setVideoScalingMode(int videoScalingMode);

    int getRendererCount();

    int getRendererType(int index);
}
