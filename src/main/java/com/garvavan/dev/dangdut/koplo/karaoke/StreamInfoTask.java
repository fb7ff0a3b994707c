/*
 * Fetches a stream's status page in the background and turns it into StreamMetadata.
 * doInBackground resolves "/status" against the stream URL and reads the page over HTTP with
 * ten-second timeouts, then parses it. On failure it returns null and leaves an error code in a
 * field. onPostExecute runs on the main thread and reports that code with the URL through onError.
 * It then always delivers metadata, using the empty instance where the result was null.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from the status page of its server, /status on the stream's host
 * (format: StreamMetadata), and hands it to its callback.
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamMetadata>
{
    /** The server answered, but with no status page: an HTTP error, or a page without a status. */
    static final int ERROR_NO_STATUS_PAGE = -1;
    /** The server could not be reached or stopped answering; it may answer another time. */
    static final int ERROR_UNREACHABLE = -2;
    /** The stream's address is no http(s) URL, so it has no status page. */
    static final int ERROR_BAD_URL = -3;

    /**
     * Used for both the connect and the read timeout, so a silent server is given about ten
     * seconds per phase before the lookup ends as ERROR_UNREACHABLE.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * Hears a stream's status. When there is none, onError comes first, then onMetadata with
     * StreamMetadata.empty().
     */
    public interface DialogCallback
    {
        void onMetadata(StreamMetadata streamMetadata);

        /**
         * @param url the stream's URL
         * @param errorCode one of ERROR_NO_STATUS_PAGE (-1) and ERROR_BAD_URL (-3), which won't
         *        change when asked again, or ERROR_UNREACHABLE (-2), which may
         */
        default void onError(String url, int errorCode)
        {
        }
    }

    private final DialogCallback callback;
    /**
     * url and errorCode are set by doInBackground and read by onPostExecute to report a failure;
     * errorCode stays 0 when a page parsed.
     */
    private String url;
    private int errorCode;

    public StreamInfoTask(DialogCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls)
    {
        url = urls[0];
        try
        {
            final URLConnection connection = new URL(new URL(url), "/status").openConnection();
            if (!(connection instanceof HttpURLConnection))
            {
                errorCode = ERROR_BAD_URL;
                return null;
            }
            final HttpURLConnection http = (HttpURLConnection) connection;
            http.setConnectTimeout(TIMEOUT_MILLIS);
            http.setReadTimeout(TIMEOUT_MILLIS);
            try
            {
                // getResponseCode opens the connection, so a refused or timed-out request throws
                // IOException here. Any status but 200, and a 200 page without a Stream Status
                // row, both end as ERROR_NO_STATUS_PAGE.
                if (http.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    final StreamMetadata metadata = StreamMetadata.parse(read(http.getInputStream()));
                    if (metadata != null)
                    {
                        return metadata;
                    }
                }
                errorCode = ERROR_NO_STATUS_PAGE;
                return null;
            }
            finally
            {
                // Runs on every way out of the inner try, including a thrown IOException, which
                // then reaches the outer catch.
                http.disconnect();
            }
        }
        catch (MalformedURLException e)
        {
            errorCode = ERROR_BAD_URL;
        }
        catch (IOException e)
        {
            errorCode = ERROR_UNREACHABLE;
        }
        // Reached only from the two catch blocks; every other path returns inside the try.
        return null;
    }

    /**
     * Buffers the whole body in memory and decodes it as UTF-8 whatever charset the response
     * declares. try-with-resources closes the stream even when a read fails.
     */
    private static String read(InputStream in) throws IOException
    {
        try (InputStream page = in)
        {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            for (int n; (n = page.read(buffer)) != -1; )
            {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata)
    {
        if (metadata == null)
        {
            callback.onError(url, errorCode);
            // onError comes before onMetadata, so the callback knows the error when it receives
            // the empty status, which callers recognise by identity.
            metadata = StreamMetadata.empty();
        }
        callback.onMetadata(metadata);
    }
}
