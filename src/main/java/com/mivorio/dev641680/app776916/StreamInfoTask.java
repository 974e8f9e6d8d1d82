package com.mivorio.dev641680.app776916;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its Shoutcast server's /7.html page.
 */
public class StreamInfoTask extends InfoTask<String, StreamMetadata> {

    /** Told the outcome on the UI thread; not at all once the task is cancelled. */
    public interface DialogListener {
        void onResult(StreamMetadata metadata);

        /** The page could not be read: html is the stream's URL; code is -1, -2 or -3. */
        void onError(String html, int code);
    }

    /** The page is not a status page. */
    static final int ERROR_NOT_STATUS_PAGE = -1;
    /** The server answered with an HTTP error status. */
    private static final int ERROR_HTTP_STATUS = -2;
    /** The server could not be reached or the page could not be read. */
    static final int ERROR_CONNECTION = -3;

    /** Shoutcast servers only serve the status page to browsers. */
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
    private static final int TIMEOUT_MS = 10000;
    /** More than any status page; a server that sends the audio instead is cut off here. */
    private static final int MAX_PAGE_BYTES = 16384;

    private final DialogListener listener;
    private String streamUrl;
    private int errorCode;

    public StreamInfoTask(DialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        // Kept for onError, which reports the stream URL rather than the page's.
        streamUrl = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP_STATUS;
                return null;
            }
            StreamMetadata metadata = parse(read(connection.getInputStream()));
            if (metadata == null)
                errorCode = ERROR_NOT_STATUS_PAGE;
            return metadata;
        } catch (IOException e) {
            errorCode = ERROR_CONNECTION;
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // The listener always gets onResult; after an error it gets the shared empty metadata.
        if (metadata == null) {
            listener.onError(streamUrl, errorCode);
            metadata = StreamMetadata.empty();
        }
        listener.onResult(metadata);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // The cap is checked before each read, so up to one buffer more can arrive: from 16383
            // bytes, one more read ends at no more than 20479.
            while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            // A cut that splits a multibyte character leaves a replacement character at the end.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The metadata in a page "<html><body>current,status,peak,max,unique,bitrate,title</body></html>"; null when it is not one. */
    private static StreamMetadata parse(String html) {
        // Tags are stripped first. The limit of 7 keeps commas in the title:
        // "5,1,10,100,4,128,Artist, Song" gives the title "Artist, Song".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return null;
        try {
            StreamMetadata metadata = new StreamMetadata(fields[6].trim());
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
