// Stand-in for libVLC with only the members this app reaches; it decodes and renders nothing.
package org.videolan.libvlc;

import android.net.Uri;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

/**
 * Holds the stream address. Decoder settings and per-media options are accepted and have no
 * effect, since nothing is decoded.
 */
public class Media implements IMedia {
    final Uri uri;

    public Media(ILibVLC libVlc, Uri uri) {
        this.uri = uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    public void addOption(String option) {
    }

    /**
     * Releasing the caller's handle leaves the media usable by the player it was given to.
     */
    @Override
    public void release() {
    }
}
