/*
 * Streams an HTTP response body into a file on the calling thread. download checks the status code
 * and content type before opening the file. It then copies the body in buffer-sized reads, asking
 * the DownloadCallback about cancellation and reporting progress to it. On any exit after writing
 * began that is not a full success, it deletes the partial file.
 */
package com.mivorio.dev677517.app711689;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Blocking HTTP download into a file, for worker threads (FileDownloader).
 */
public final class HttpDownloader {

    public interface DownloadCallback {
        /** The response's Content-Length, or -1 when the server sends none. */
        void setTotalBytes(long totalBytes);

        /** Bytes between two onProgress calls; asked once, after setTotalBytes. */
        int getBufferSize();

        /** Bytes written so far; returning true stops the download. */
        boolean onProgress(long progressBytes);

        /** Asked after every read, so a cancel stops the download within one buffer. */
        boolean isCancelled();
    }

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    private HttpDownloader() {
    }

    /**
     * Downloads fromUri into toFile, replacing it. acceptHeader (sent as Accept) and
     * unacceptableMimeTypes (media types compared without parameters or case) may be null.
     * Returns true when the whole body was written, or false when the callback stopped the
     * download. An HTTP status of 400 or more, an unacceptable content type, a body shorter than
     * its Content-Length and any I/O failure throw IOException. When it does not return true after
     * writing began, the partial toFile is deleted.
     */
    public static boolean download(String fromUri, File toFile, String acceptHeader,
            Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        // openConnection does not connect yet; a non-HTTP scheme gives another URLConnection type
        // and is refused, while https passes because HttpsURLConnection extends HttpURLConnection.
        URLConnection connection = new URL(fromUri).openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + fromUri);
        }
        HttpURLConnection http = (HttpURLConnection) connection;
        // set once toFile is opened for writing; a file not yet touched is left alone
        boolean started = false;
        // Set only after the body is fully written and the final progress report did not ask to
        // stop.
        boolean complete = false;
        try {
            http.setConnectTimeout(CONNECT_TIMEOUT_MS);
            http.setReadTimeout(READ_TIMEOUT_MS);
            if (acceptHeader != null && acceptHeader.length() > 0) {
                http.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request, so the timeouts and the Accept header must be set
            // above it.
            int status = http.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " " + http.getResponseMessage() + ": " + fromUri);
            }
            String mimeType = mediaType(http.getContentType());
            // An absent content type gives an empty media type, which skips the check; each listed
            // type is normalised the same way, so "Text/HTML; charset=UTF-8" in the list still
            // matches a text/html response.
            if (unacceptableMimeTypes != null && mimeType.length() > 0) {
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable != null && mimeType.equals(mediaType(unacceptable))) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                    }
                }
            }
            long total = http.getContentLength();
            callback.setTotalBytes(total);
            // A buffer size of zero or less becomes 1, so progress is reported after every read
            // and the buffer below is one byte; sizes above 65536 keep that step but read in 64
            // KiB chunks.
            long step = Math.max(1, callback.getBufferSize());

            InputStream in = http.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            started = true;
            try {
                byte[] buffer = new byte[(int) Math.min(step, 65536)];
                long written = 0;
                long reported = 0;
                int count;
                // Example with step 10000 and 4096-byte reads: after the third read, written is
                // 12288, so onProgress(12288) runs and reported becomes 12288.
                while ((count = in.read(buffer)) >= 0) {
                    // The cancel check comes before the write, so the chunk just read is dropped.
                    if (callback.isCancelled()) {
                        return false;
                    }
                    out.write(buffer, 0, count);
                    written += count;
                    if (written - reported >= step) {
                        reported = written;
                        if (callback.onProgress(written)) {
                            return false;
                        }
                    }
                }
                out.flush();
                // A short body can only be detected when Content-Length was sent; with -1, the end
                // of the read loop is taken as complete.
                if (total >= 0 && written < total) {
                    throw new IOException("Download incomplete: " + written + " of " + total + " bytes: " + fromUri);
                }
                // Reports the tail once, so the last call carries the full byte count; when the
                // loop already reported exactly that count, or the body was empty, no extra call
                // is made.
                if (written != reported && callback.onProgress(written)) {
                    return false;
                }
                complete = true;
            } finally {
                out.close();
                in.close();
            }
        } finally {
            http.disconnect();
            if (started && !complete) {
                toFile.delete();
            }
        }
        return true;
    }

    // "Text/HTML; charset=UTF-8" gives "text/html"; null gives "".
    private static String mediaType(String contentType) {
        if (contentType == null) {
            return "";
        }
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        return contentType.trim().toLowerCase(Locale.ROOT);
    }
}
