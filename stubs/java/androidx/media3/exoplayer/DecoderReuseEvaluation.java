// Stand-in for androidx.media3 with only the members this app calls.
package androidx.media3.exoplayer;

/** Nothing is decoded here, so none is ever made. */
public final class DecoderReuseEvaluation {
    private DecoderReuseEvaluation() {
    }
}
