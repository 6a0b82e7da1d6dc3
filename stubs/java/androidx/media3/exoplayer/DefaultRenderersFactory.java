// Stand-in for androidx.media3 with only the members this app calls.
package androidx.media3.exoplayer;

import android.content.Context;

/** Nothing is rendered here, so the mode is taken and not kept. */
public class DefaultRenderersFactory implements RenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_PREFER = 2;

    public DefaultRenderersFactory(Context context) {
    }

    public DefaultRenderersFactory setExtensionRendererMode(int extensionRendererMode) {
        return this;
    }
}
