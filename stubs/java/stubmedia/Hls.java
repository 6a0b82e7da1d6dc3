// Stand-in helper shared by the media3 and libVLC stand-ins, not part of either library.
package stubmedia;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

/**
 * Reads an HLS stream to its end: the playlist, then each of its segments in turn. A master
 * playlist plays its first variant. Every other line that is not a tag is a segment URI, relative
 * to the playlist.
 */
public final class Hls {
    /** Reads one address to its end, keeping the bytes only when asked. */
    public interface Fetcher {
        byte[] fetch(URL url, boolean keep) throws IOException;
    }

    private Hls() {
    }

    public static boolean isPlaylist(String path) {
        return path != null && path.toLowerCase(Locale.ROOT).endsWith(".m3u8");
    }

    /**
     * Once the media playlist is read, onLength hears the stream's length in ms: for an ended
     * playlist (#EXT-X-ENDLIST) the sum of its #EXTINF durations, else -1 (live).
     */
    public static void read(URL playlist, Fetcher fetcher, LongConsumer onLength, BooleanSupplier canceled)
            throws IOException {
        String text = new String(fetcher.fetch(playlist, true), StandardCharsets.UTF_8);
        List<URL> uris = new ArrayList<>();
        boolean variants = false;
        boolean endList = false;
        long totalMs = 0;
        for (String raw : text.split("\n")) {
            String line = raw.trim();
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                variants = true;
            } else if (line.startsWith("#EXTINF:")) {
                totalMs += Math.round(1000 * Double.parseDouble(line.substring(8).split(",")[0].trim()));
            } else if (line.equals("#EXT-X-ENDLIST")) {
                endList = true;
            } else if (line.length() > 0 && !line.startsWith("#")) {
                uris.add(new URL(playlist, line));
            }
        }
        if (variants && !uris.isEmpty()) {
            read(uris.get(0), fetcher, onLength, canceled);
            return;
        }
        onLength.accept(endList ? totalMs : -1);
        for (URL segment : uris) {
            if (canceled.getAsBoolean()) {
                return;
            }
            fetcher.fetch(segment, false);
        }
    }
}
