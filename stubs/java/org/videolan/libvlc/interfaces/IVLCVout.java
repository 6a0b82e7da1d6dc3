// Stand-in for libVLC with only the members this app reaches; it decodes and renders nothing.
package org.videolan.libvlc.interfaces;

import android.view.SurfaceView;

/**
 * The video output of a player: the view it draws into and the listener told about the video
 * size.
 */
public interface IVLCVout {
    void setVideoView(SurfaceView view);

    void attachViews(OnNewVideoLayoutListener listener);

    void detachViews();

    void setWindowSize(int width, int height);

    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vlcVout, int width, int height,
                              int visibleWidth, int visibleHeight, int sarNum, int sarDen);
    }
}
