// Stand-in for androidx.media3 with only the members this app calls.
package androidx.media3.exoplayer;

public interface LoadControl {
}
