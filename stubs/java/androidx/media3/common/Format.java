// Stand-in for androidx.media3 with only the members this app calls.
package androidx.media3.common;

/** Nothing is decoded here, so no Format is ever made; the fields exist for the app's readers. */
public final class Format {
    public final String id;
    public final String label;
    public final String language;
    public final String containerMimeType;
    public final String sampleMimeType;
    public final String codecs;
    public final int bitrate;
    public final int width;
    public final int height;
    public final int channelCount;
    public final int sampleRate;

    private Format() {
        id = label = language = containerMimeType = sampleMimeType = codecs = null;
        bitrate = width = height = channelCount = sampleRate = -1;
    }
}
