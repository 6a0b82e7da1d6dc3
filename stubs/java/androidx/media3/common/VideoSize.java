// Stand-in for androidx.media3 with only the members this app calls.
package androidx.media3.common;

public final class VideoSize {
    public final int width;
    public final int height;
    public final float pixelWidthHeightRatio;

    public VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixelWidthHeightRatio = 1f;
    }
}
