package com.ixlerel.dev500880.app740109;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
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
    /** What a podcast feed tells of the playlist; the playlist manager carries these across EXPAND. */
    public String artist;
    public String image;
    public String album;
    public String genre;
    public String description;
    public String link;
    public String language;
    public String date;
    public String password;
    public String filesRoot;
    public String descriptionsRoot;
    public String titlesRoot;
    public String trackTypesRoot;

    final List<AudioItem> items = new ArrayList<>();
    /** The items' indices in the order SHUFFLE plays them. */
    private final List<Integer> playOrder = new ArrayList<>();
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

    /** Under SHUFFLE a newly chosen track starts a new order of play. */
    public void setCurrentIndex(int index) {
        boolean chosen = index != currentIndex;
        currentIndex = isValidIndex(index) ? index : -1;
        if (chosen && playlistMode == Mode.SHUFFLE) {
            shuffle();
        }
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
        int position = playPosition();
        if (position + 1 < items.size()) {
            currentIndex = playIndex(position + 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = playIndex(0);
            return true;
        }
        return false;
    }

    /** Moves to the track before; from the first to the last under ALL_TRACKS, else it stays. */
    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        int position = playPosition();
        if (position > 0) {
            currentIndex = playIndex(position - 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = playIndex(items.size() - 1);
            return true;
        }
        return false;
    }

    /**
     * Makes a random order of play that starts at the current track; the items keep their listed
     * order, which SEQUENTIAL plays.
     */
    public void shuffle() {
        playOrder.clear();
        for (int i = 0; i < items.size(); i++) {
            playOrder.add(i);
        }
        Collections.shuffle(playOrder);
        if (isValidIndex(currentIndex)) {
            playOrder.remove(Integer.valueOf(currentIndex));
            playOrder.add(0, currentIndex);
        }
    }

    /** The current track's place in the order of play; under SHUFFLE a playlist without one gets one. */
    private int playPosition() {
        if (playlistMode != Mode.SHUFFLE) {
            return currentIndex;
        }
        if (playOrder.size() != items.size()) {
            shuffle();
        }
        return playOrder.indexOf(currentIndex);
    }

    /** The index of the item at a place in the order of play. */
    private int playIndex(int position) {
        return playlistMode == Mode.SHUFFLE ? playOrder.get(position) : position;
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

    /** Whether an entry of the track types array is a podcast feed, which EXPAND replaces by its episodes. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        return Arrays.asList(context.getResources().getStringArray(typesRes)).contains(AudioItem.TrackType.PODCAST.name());
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files. A playlist manager cancels a
     * load by setting {@link #state}; a save always finishes, so no file is left half written.
     */
    public static class PlaylistLoader {

        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        /** The last-modified time of the file load() read, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none, IOException when it is no playlist. */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            StringBuilder json = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                timestamp = context.getFileStreamPath(filename).lastModified();
                for (String line; (line = reader.readLine()) != null; ) {
                    json.append(line);
                }
            }
            try {
                playlist = fromJson(new JSONObject(json.toString()));
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            finish();
        }

        /** The playlist read by load(). */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            finish();
        }

        private void finish() {
            if (state == State.RUNNING) {
                state = State.DONE;
            }
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /** Null fields are left out. */
        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("trackType", item.trackType.name())
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            return new JSONObject().put("id", p.id).put("title", p.title).put("className", p.className)
                    .put("type", p.type.name()).put("playlistMode", p.playlistMode.name())
                    .put("repeatMode", p.repeatMode.name()).put("currentIndex", p.currentIndex)
                    .put("artist", p.artist).put("image", p.image).put("album", p.album).put("genre", p.genre)
                    .put("description", p.description).put("link", p.link).put("language", p.language)
                    .put("date", p.date).put("password", p.password).put("filesRoot", p.filesRoot)
                    .put("descriptionsRoot", p.descriptionsRoot).put("titlesRoot", p.titlesRoot)
                    .put("trackTypesRoot", p.trackTypesRoot).put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            PlaylistExpander e = new PlaylistExpander(json.optString("id", null), json.optString("title", null));
            e.className = json.optString("className", null);
            e.type = Type.valueOf(json.getString("type"));
            e.playlistMode = Mode.valueOf(json.getString("playlistMode"));
            e.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            e.artist = json.optString("artist", null);
            e.image = json.optString("image", null);
            e.album = json.optString("album", null);
            e.genre = json.optString("genre", null);
            e.description = json.optString("description", null);
            e.link = json.optString("link", null);
            e.language = json.optString("language", null);
            e.date = json.optString("date", null);
            e.password = json.optString("password", null);
            e.filesRoot = json.optString("filesRoot", null);
            e.descriptionsRoot = json.optString("descriptionsRoot", null);
            e.titlesRoot = json.optString("titlesRoot", null);
            e.trackTypesRoot = json.optString("trackTypesRoot", null);
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                        o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("trackType")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                e.items.add(item);
            }
            Playlist playlist = e.build();
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }

    /**
     * Makes a playlist from a screen's four track arrays (file, title, description and track type of
     * each entry). A screen seeds it with its id and modes; a playlist manager with the id, title
     * and metadata of the playlist it expands. Expanding fetches each podcast feed entry and puts
     * the feed's episodes in its place; cancel() stops it while it reads. build() hands it on as
     * the playlist it has made.
     */
    public static class PlaylistExpander extends Playlist {
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander(Context context) {
        }

        /** Adds the entries as they are; it fetches nothing, so it may run on the main thread. */
        public PlaylistExpander loadResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
            }
            return this;
        }

        /** Adds the entries, each podcast feed replaced by its episodes; on a feed that cannot be read build() gives null. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistLoader.State.RUNNING;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                    if (type == AudioItem.TrackType.PODCAST) {
                        addFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                state = PlaylistLoader.State.DONE;
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                state = PlaylistLoader.State.FAILED;
            }
            return this;
        }

        /** Reads the feed until its end or a cancel, then adds its episodes and takes the channel's metadata. */
        private void addFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            ByteArrayOutputStream feed = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    feed.write(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }
            if (cancelled) {
                return;
            }
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new ByteArrayInputStream(feed.toByteArray()), null);
            AudioItem episode = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                    if (episode.uri != null) {
                        items.add(episode);
                    }
                    episode = null;
                } else if (event != XmlPullParser.START_TAG) {
                    // text and other end tags are read with their start tag
                } else if ("item".equals(name)) {
                    episode = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE_FILE);
                } else if (episode != null) {
                    if ("enclosure".equals(name)) {
                        episode.uri = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(name)) {
                        episode.title = parser.nextText();
                    } else if ("description".equals(name)) {
                        episode.description = parser.nextText();
                    }
                } else if (parser.getDepth() == 4 && "url".equals(name)) {
                    image = parser.nextText();
                } else if (parser.getDepth() == 3) {
                    channel(name, parser);
                }
            }
        }

        /** Takes one element of the channel (rss/channel/NAME); itunes:author is the artist. */
        private void channel(String name, XmlPullParser parser) throws IOException, XmlPullParserException {
            switch (name) {
                case "title": title = parser.nextText(); break;
                case "author": artist = parser.nextText(); break;
                case "description": description = parser.nextText(); break;
                case "link": link = parser.nextText(); break;
                case "language": language = parser.nextText(); break;
                case "category": genre = parser.nextText(); break;
                case "pubDate": date = parser.nextText(); break;
                default: break;
            }
        }

        /** The playlist; null when a feed could not be read. Its asset folder is the id's part before the first "/". */
        public Playlist build() {
            if (state == PlaylistLoader.State.FAILED) {
                return null;
            }
            audioFolder = id != null && id.contains("/") ? id.substring(0, id.indexOf('/')) : "";
            return this;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }
    }
}
