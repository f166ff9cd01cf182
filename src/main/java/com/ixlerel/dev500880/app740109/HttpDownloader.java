package com.ixlerel.dev500880.app740109;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file. The body goes into a ".part" file beside the target, which is renamed
 * to the target only when the whole body has arrived, so a cancel or an error leaves nothing.
 */
public final class HttpDownloader {

    /**
     * Told the total length first (0 if unknown), then the bytes so far after each chunk of
     * getChunkSize bytes and at the end; onProgress returning true stops the download.
     */
    public interface DownloadListener {
        int getChunkSize();

        boolean onProgress(long downloadedBytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Sends acceptHeader as Accept and refuses an answer whose Content-Type is one of
     * unacceptableMimeTypes. Returns normally when the listener stops it; throws on any failure.
     */
    public static void download(String url, File target, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        File part = new File(target.getPath() + ".part");
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + ": " + url);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type + ": " + url);
            }
            listener.setTotalBytes(Math.max(0, connection.getContentLength()));
            long downloaded = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    downloaded += count;
                    if (downloaded - reported >= listener.getChunkSize()) {
                        reported = downloaded;
                        if (listener.onProgress(downloaded)) {
                            return;
                        }
                    }
                }
            }
            if (listener.onProgress(downloaded)) {
                return;
            }
            if (!part.renameTo(target)) {
                throw new IOException("Cannot write " + target);
            }
        } finally {
            connection.disconnect();
            part.delete();
        }
    }
}
