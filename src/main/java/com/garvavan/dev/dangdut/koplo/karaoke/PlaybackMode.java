/*
 * Names how a podcast episode reaches the player: streamed or downloaded.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

/**
 * How a podcast episode plays: streamed from its uri, or downloaded to the cache first.
 */
public enum PlaybackMode
{
    STREAM, DOWNLOAD
}
