package com.ixlerel.dev500880.app740109;

/**
 * The tags of an audio file. A tag the file does not have is null.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String genre;
    public String year;
}
