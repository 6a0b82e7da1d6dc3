// Stand-in for libVLC with only the members this app reaches; it decodes and renders nothing.
package org.videolan.libvlc;

import android.content.Context;

import org.videolan.libvlc.interfaces.ILibVLC;

import java.util.List;

/**
 * The library-wide options only tune decoding, which this stand-in does not do, and there is no
 * native library to load or free.
 */
public class LibVLC implements ILibVLC {
    public LibVLC(Context context, List<String> options) {
    }

    @Override
    public void release() {
    }
}
