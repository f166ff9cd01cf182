package com.ixlerel.dev500880.app740109;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Its uri is a path under the playlist's audio folder for a bundled
 * track, or a URL for a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The names are the values of the screens' {@code _track_types}
     * arrays; a PODCAST entry is a feed URL that expanding the playlist replaces by its episodes.
     */
    public enum TrackType {
        ASSET, REMOTE_FILE, LIVE_STREAM, LOCAL_FILE, PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public TrackType trackType = TrackType.REMOTE_FILE;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.REMOTE_FILE);
    }

    /** Whether both are the same track; false when either is null. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && trackType == other.trackType && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** A remote file that can be downloaded into the cache. */
    public boolean isDownloadable() {
        return trackType == TrackType.REMOTE_FILE;
    }

    /** Whether the uri is a web address (a remote file or a stream). */
    public boolean isWebLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.uri = in.readString();
            item.description = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
