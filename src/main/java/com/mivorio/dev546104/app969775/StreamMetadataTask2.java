package com.mivorio.dev546104.app969775;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page (/7.html on the stream's server) and hands its listeners,
 * peak, maximum, bitrate, status and song title to the listener on the UI thread; null on
 * failure, after a DownloadListener2 has been told why.
 */
public final class StreamMetadataTask2 extends TrackInfoTask<String, TrackMetadata> {
    /** No body, not HTTP 200, or fewer than 7 fields: the server has no usable status page. */
    static final int ERROR_NOT_STATUS_PAGE = -1;
    /** I/O error or timeout; may pass. */
    static final int ERROR_NETWORK = -2;
    /** A count in the status line is not a number. */
    static final int ERROR_BAD_NUMBER = -3;

    private static final int TIMEOUT_MS = 10000;
    // Such servers send the audio itself to anything that does not look like a browser.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    public interface Listener {
        void onMetadata(TrackMetadata metadata);
    }

    /** Also told why a fetch failed; may be called on the worker thread. */
    public interface DownloadListener2 extends Listener {
        void onError(String url, int code);
    }

    private final Listener listener;

    public StreamMetadataTask2(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        String url = params[0];
        String[] fields;
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setRequestProperty("User-Agent", USER_AGENT);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return fail(url, ERROR_NOT_STATUS_PAGE);
                fields = readBody(connection.getInputStream()).replaceAll("<[^>]*>", "").trim().split(",", 7);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return fail(url, ERROR_NETWORK);
        }
        if (fields.length < 7)
            return fail(url, ERROR_NOT_STATUS_PAGE);
        try {
            return new TrackMetadata(number(fields[0]), number(fields[1]), number(fields[2]), number(fields[3]),
                    number(fields[4]), number(fields[5]), fields[6].trim());
        } catch (NumberFormatException e) {
            return fail(url, ERROR_BAD_NUMBER);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        listener.onMetadata(result);
    }

    private TrackMetadata fail(String url, int code) {
        if (listener instanceof DownloadListener2)
            ((DownloadListener2) listener).onError(url, code);
        return null;
    }

    private static int number(String field) {
        return Integer.parseInt(field.trim());
    }

    private static String readBody(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; )
                body.write(buffer, 0, n);
            return body.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
