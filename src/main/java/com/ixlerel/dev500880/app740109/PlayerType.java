package com.ixlerel.dev500880.app740109;

/**
 * How the players play remote tracks: streamed from the server.
 */
public enum PlayerType {
    STREAM
}
