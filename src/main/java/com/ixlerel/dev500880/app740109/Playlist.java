package com.ixlerel.dev500880.app740109;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one audio screen, with the current track, the shuffle and repeat modes and the
 * player's state. Bundled tracks open from the assets under {@link #audioFolder}.
 */
public class Playlist {

    /** Order of play: as listed, or shuffled. */
    public enum Mode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How the playlist was made. */
    public enum Type { AUTOMATIC }

    /** Why the playlist moves to the next track: the user asked, or the last one ended. */
    public enum Trigger { MANUAL, COMPLETION }

    public String id;
    public String title;
    public String className;
    public Type type = Type.AUTOMATIC;
    /** The asset folder bundled tracks open from; empty for the asset root. */
    public String audioFolder = "";
    public Mode playlistMode = Mode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;

    final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the item at index, or null for an invalid index. */
    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** The current index, -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the track that plays next: the same one when a track ended under ONE_TRACK, the
     * first after the last under ALL_TRACKS. Returns false, without moving, past the end.
     */
    public boolean moveToNext(Trigger trigger) {
        if (items.isEmpty()) {
            return false;
        }
        if (trigger == Trigger.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Moves to the track before; from the first to the last under ALL_TRACKS, else it stays. */
    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /** Whether other is a playlist with the same id; false for null. */
    public boolean hasSameId(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** Whether other holds the same tracks in the same order. */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Nothing to prepare: contentEquals compares the playlists as they are. */
    public static void prepareCompare() {
    }

    /** Whether other is a playlist with the same id and the same tracks in the same order. */
    public boolean contentEquals(Object other) {
        return other instanceof Playlist && hasSameId((Playlist) other) && hasSameTracks((Playlist) other);
    }
}
