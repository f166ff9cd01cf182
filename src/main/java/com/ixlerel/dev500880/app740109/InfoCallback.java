package com.ixlerel.dev500880.app740109;

/**
 * Receives the tags read for a track; null when none could be read.
 */
interface InfoCallback {
    void onInfo(TrackInfo info);
}
