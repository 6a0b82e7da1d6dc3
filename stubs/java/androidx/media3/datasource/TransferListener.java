// Stand-in for androidx.media3 with only the members this app calls.
package androidx.media3.datasource;

/** Only handed through; nothing here reports transfers. */
public interface TransferListener {
}
