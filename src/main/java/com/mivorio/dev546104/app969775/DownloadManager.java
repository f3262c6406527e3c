package com.mivorio.dev546104.app969775;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file for FileDownloader, reporting progress as it goes. The file appears
 * only once it is complete, because FileDownloader treats an existing file as done.
 */
final class DownloadManager {
    interface ProgressListener {
        /** Bytes between progress reports. */
        int getChunkSize();

        /** @return true if cancelled: the download stops and leaves no file. */
        boolean reportProgress(long bytesTransferred);

        /** Called before the first report; 0 when the size is unknown. */
        void setTotalBytes(long totalBytes);
    }

    private DownloadManager() {
    }

    /**
     * @throws IOException on an HTTP error, a content type listed in unacceptableMimetypes, or a
     *                     failed read or write
     */
    static void download(String fromUri, File file, String acceptHeader,
                         Collection<String> unacceptableMimetypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        File tempFile = new File(file.getPath() + ".part");
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int responseCode = connection.getResponseCode();
            if (responseCode >= 300)
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);
            String contentType = connection.getContentType();
            String mimeType = contentType != null ? contentType.split(";")[0].trim() : "";
            if (unacceptableMimetypes != null && unacceptableMimetypes.contains(mimeType))
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);

            long total = Math.max(connection.getContentLength(), 0);
            listener.setTotalBytes(total);
            long transferred = 0;
            long reported = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    transferred += count;
                    if (transferred - reported >= listener.getChunkSize()) {
                        reported = transferred;
                        cancelled = listener.reportProgress(transferred);
                    }
                }
            }
            if (!cancelled)
                cancelled = listener.reportProgress(transferred);
            if (!cancelled && !tempFile.renameTo(file))
                throw new IOException("Unable to write " + file);
        } finally {
            connection.disconnect();
            tempFile.delete();
        }
    }
}
