package com.ixlerel.dev500880.app740109;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Which track is cached where: entries by cache key (the track's URI) with their status, cached
 * flag, file path and saved play position. Every method locks the map, so the cache service, the
 * screens' tasks and the saver's worker can share one. It holds at most its size in entries; the
 * one used longest ago goes first, with its downloaded file (told to deleteListener).
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String cacheKey, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static String directory = "";

    public volatile DeleteListener deleteListener;
    public volatile StatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                DeleteListener listener = AudioCacheMap.this.deleteListener;
                if (item.downloaded && item.path.length() > 0) {
                    boolean success = new File(item.path).delete();
                    if (listener != null) {
                        listener.onDeleted(eldest.getKey(), item.path, success);
                    }
                }
                return true;
            }
        };
    }

    /** Hands over where the audio files go; AudioCacheService calls it when it is created. */
    static void init(Context context) {
        directory = new File(context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /** The entry of a key, made if missing; the caller holds the lock. */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private static void place(CacheItem item, String path) {
        item.path = path;
        item.fileName = new File(path).getName();
    }

    public synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized void setCached(String key, boolean cached) {
        entry(key).downloaded = cached;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /** Makes the entry if missing, then tells statusListener on this thread. */
    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            entry(key).status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /** The path of a key's file, or of a file name (CacheItem.fileName) in the directory; else "". */
    public synchronized String getPath(String keyOrName) {
        CacheItem item = items.get(keyOrName);
        if (item != null) {
            return item.path;
        }
        return keyOrName == null || keyOrName.isEmpty() || keyOrName.contains("/") ? ""
                : new File(directory, keyOrName).getPath();
    }

    public synchronized void setPath(String key, String path) {
        place(entry(key), path);
    }

    /** The same path for the same key, in the directory, named after the URL's file. */
    public String createPath(String key) {
        String name = String.format(Locale.US, "%08x-%s", key.hashCode(), URLUtil.guessFileName(key, null, null));
        return new File(directory, name).getPath();
    }

    public String getDirectory() {
        return directory;
    }

    /** A copy, as other threads change the entry; CacheItem.empty() for an unknown key. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized String getKey(String key) {
        return items.containsKey(key) ? key : "";
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public void setProgress(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /** Copies the other map's entries in; they win over this map's. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy = other.snapshot();
        synchronized (this) {
            items.putAll(copy);
        }
    }

    /**
     * Replaces the entries by those saved in the app-private file. A missing file throws
     * FileNotFoundException; a cancel returns early and leaves the map as it was.
     */
    public void load(Context context, String filename, Cancelable cancelable) throws IOException {
        Map<String, CacheItem> loaded = new LinkedHashMap<>();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            for (int count = in.readInt(); count > 0; count--) {
                if (cancelable.isCancelled()) {
                    return;
                }
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                place(item, in.readUTF());
                item.downloaded = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                loaded.put(key, item);
            }
        }
        synchronized (this) {
            items.clear();
            items.putAll(loaded);
        }
    }

    /**
     * Writes the entries to a temporary file that then replaces the app-private file, so a reader
     * never sees half a map; a cancel leaves the old file.
     */
    public void save(Context context, String filename, Cancelable cancelable) throws IOException {
        Map<String, CacheItem> copy = snapshot();
        File temporary = File.createTempFile(filename, ".tmp", context.getFilesDir());
        try {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temporary)))) {
                out.writeInt(copy.size());
                for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                    if (cancelable.isCancelled()) {
                        return;
                    }
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.path);
                    out.writeBoolean(item.downloaded);
                    out.writeUTF(item.status.name());
                    out.writeInt(item.progress);
                }
            }
            if (!temporary.renameTo(context.getFileStreamPath(filename))) {
                throw new IOException("Cannot write " + filename);
            }
        } finally {
            temporary.delete();
        }
    }
}
