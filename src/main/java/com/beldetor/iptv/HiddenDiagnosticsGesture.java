/*
 * Counts taps and reports true on the fifth tap within 1800 ms of the first; the count then starts
 * over.
 */
package com.beldetor.iptv;

final class HiddenDiagnosticsGesture {
    private static final int REQUIRED_TAPS = 5;
    private static final long WINDOW_MS = 1800L;

    private int tapCount;
    private long firstTapAt;

    /**
     * A non-positive nowMs falls back to the system clock. Taps at 100, 500, 900, 1300 and 1700
     * return true on the last one; a tap at 2000 after a first tap at 100 restarts the count.
     */
    boolean onTap(long nowMs) {
        long now = nowMs > 0L ? nowMs : System.currentTimeMillis();
        if (firstTapAt <= 0L || now - firstTapAt > WINDOW_MS) {
            firstTapAt = now;
            tapCount = 0;
        }
        tapCount++;
        if (tapCount >= REQUIRED_TAPS) {
            reset();
            return true;
        }
        return false;
    }

    void reset() {
        tapCount = 0;
        firstTapAt = 0L;
    }
}
