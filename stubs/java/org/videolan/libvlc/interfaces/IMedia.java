// Stand-in for libVLC with only the members this app reaches; it decodes and renders nothing.
package org.videolan.libvlc.interfaces;

/**
 * One playable item, handed to a player with setMedia.
 */
public interface IMedia {
    void release();
}
