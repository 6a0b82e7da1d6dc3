// Stand-in for libVLC with only the members this app reaches; it decodes and renders nothing.
package org.videolan.libvlc.interfaces;

/**
 * The library instance a player and its media are created from.
 */
public interface ILibVLC {
    void release();
}
