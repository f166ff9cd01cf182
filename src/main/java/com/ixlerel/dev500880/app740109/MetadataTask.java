package com.ixlerel.dev500880.app740109;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page into {@link AudioData}. The stream server serves it at /7.html
 * on the stream URL's host and port; its body is one line
 * {@code current,status,peak,max,unique,bitrate,song title}. The result is the AudioData, or on
 * failure one of the Integer codes below.
 */
public class MetadataTask extends BackgroundLoadTask<String> {

    /** Receives the status of a stream, or the URL and the code of a failure. */
    public interface LoadListener {
        void onLoaded(AudioData data);

        void onError(String url, int code);
    }

    /** The page could not be fetched (bad URL, no connection). */
    static final int ERROR_CONNECTION = -1;
    /** The server answered with an HTTP error. */
    static final int ERROR_HTTP = -2;
    /** The page is not a status line. */
    static final int ERROR_FORMAT = -3;

    public MetadataTask(OnTaskCompleted listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... uris) {
        String page;
        try {
            URL stream = new URL(uris[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return ERROR_HTTP;
                }
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return ERROR_CONNECTION;
        }

        // The line sits between <body> and </body>; the title may itself hold commas.
        int start = page.toLowerCase().indexOf("<body>");
        int end = page.toLowerCase().indexOf("</body>");
        if (start < 0 || end < start) {
            return ERROR_FORMAT;
        }
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return ERROR_FORMAT;
        }
        try {
            return new AudioData(
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (NumberFormatException e) {
            return ERROR_FORMAT;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
