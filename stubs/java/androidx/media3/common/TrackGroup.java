// Stand-in for androidx.media3 with only the members this app calls.
package androidx.media3.common;

public final class TrackGroup {
    public final int length;
    public final int type;
    private final Format[] formats;

    public TrackGroup(Format... formats) {
        this.formats = formats;
        this.length = formats.length;
        String mime = length == 0 ? null : formats[0].sampleMimeType;
        // Non-audio, non-video mime types all count as text here, unlike media3.
        this.type = mime == null ? C.TRACK_TYPE_UNKNOWN
                : mime.startsWith("audio/") ? C.TRACK_TYPE_AUDIO
                : mime.startsWith("video/") ? C.TRACK_TYPE_VIDEO
                : C.TRACK_TYPE_TEXT;
    }

    public Format getFormat(int index) {
        return formats[index];
    }
}
