package com.ixlerel.dev500880.app740109;

/**
 * What a live stream's server reports on its status page: whether the stream is up, its
 * listener counts, its bitrate and the song now playing.
 */
public class AudioData {

    private static final AudioData EMPTY = new AudioData(0, 0, 0, 0, 0, 0, "");

    /** 0 when the stream is offline, any other value when it is online. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String nowPlaying;

    public AudioData(int status, int currentListeners, int uniqueListeners, int peakListeners,
                     int maxListeners, int bitrate, String nowPlaying) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.nowPlaying = nowPlaying;
    }

    /** The one instance that stands for "no data"; callers compare it by reference. */
    public static AudioData empty() {
        return EMPTY;
    }

    /** The title of the song now playing; empty when the server names none. */
    public String getNowPlaying() {
        return nowPlaying;
    }
}
