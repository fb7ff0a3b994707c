/*
 * Checks the background tasks that read track tags and stream status: AssetInfoTask and
 * UrlInfoTask against Robolectric's shadow metadata retriever, and StreamInfoTask against a local
 * HTTP server. The class itself is the StreamInfoTask callback, and it and the lambda callbacks
 * append every result to heard, so assertions read results in the order they arrived. finish waits
 * for a task's background work and then idles the main looper, so the result is delivered before
 * the asserts.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest implements StreamInfoTask.DialogCallback
{
    /**
     * The shadow retriever answers for this exact string, so the address need not be reachable.
     */
    private static final String URL = "http://127.0.0.1:1/a.mp3";

    private final List<Object> heard = new ArrayList<>();

    @Override
    public void onMetadata(StreamMetadata streamMetadata)
    {
        // Metadata and error answers share heard; an error is kept as the text "url code", so a
        // whole sequence can be compared at once.
        heard.add(streamMetadata);
    }

    @Override
    public void onError(String url, int errorCode)
    {
        heard.add(url + " " + errorCode);
    }

    private void finish(AsyncTask<?, ?, ?> task) throws Exception
    {
        // Waits at most 10 seconds for the background work and throws a TimeoutException after
        // that; results reach the callbacks only once the main looper runs.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheTagsOfAnAsset() throws Exception
    {
        File file = File.createTempFile("track", ".wav");
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The shadow keys metadata by data source, so it is built from the same descriptor, offset
        // 0 and length, that the task will read.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Via Vallen");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        AssetInfoTask task = new AssetInfoTask(heard::add);
        task.execute(new AssetFileDescriptor[] {asset});
        finish(task);
        TrackInfo info = (TrackInfo) heard.get(0);
        // Tags that were not registered come back as empty strings, not null, so title and album
        // are both "".
        assertEquals(Arrays.asList("", "Via Vallen", "", "2018"), Arrays.asList(info.title, info.artist, info.album, info.year));
    }

    @Test
    public void readsTheTagsOfARemoteFileOrNone() throws Exception
    {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(URL),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Koplo Hits");
        // The exception registered for the ?bad URL makes that task hand null to its callback, as
        // the assertion on heard.get(1) checks.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(URL + "?bad"), new IllegalArgumentException());
        finish(new UrlInfoTask(heard::add).execute(URL));
        assertEquals("Koplo Hits", ((TrackInfo) heard.get(0)).album);
        finish(new UrlInfoTask(heard::add).execute(URL + "?bad"));
        assertNull(heard.get(1));
    }

    @Test
    public void readsTheStatusOfAStream() throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/status", exchange ->
        {
            // Label and value sit in two-cell rows; the bold label, the &amp; entity and "128
            // kbps" check that parsing gives "Via & Nella", online 1 and bitrate 128.
            byte[] page = ("<table>"
                    + "<tr><td><b>Stream Status:</b></td><td>Online</td></tr>"
                    + "<tr><td>Current Song:</td><td>Via &amp; Nella</td></tr>"
                    + "<tr><td>Bitrate:</td><td>128 kbps</td></tr><tr><td>Current Listeners:</td><td>5</td></tr>"
                    + "<tr><td>Unique Listeners:</td><td>3</td></tr><tr><td>Peak Listeners:</td><td>12</td></tr>"
                    + "<tr><td>Max Listeners:</td><td>100</td></tr></table>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try
        {
            // The server answers only /status, so the task must reach the status page from the
            // stream URL's host and port.
            finish(new StreamInfoTask(this).execute("http://127.0.0.1:" + server.getAddress().getPort() + "/stream"));
        }
        finally
        {
            // Stopping in finally frees the port even when the task throws.
            server.stop(0);
        }
        StreamMetadata status = (StreamMetadata) heard.get(0);
        assertEquals("Via & Nella", status.getDescription());
        assertEquals(Arrays.asList(1, 128, 5, 3, 12, 100), Arrays.asList(status.online, status.bitrate,
                status.currentListeners, status.uniqueListeners, status.peakListeners, status.maxListeners));
    }

    @Test
    public void tellsNoStatusPageFromNoServer() throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        // The server is up but has no context, so the request gets a 404 and the answers are error
        // -1, then an empty StreamMetadata.
        finish(new StreamInfoTask(this).execute(url));
        server.stop(0);
        // The server is now stopped, so the connection fails and the answers are error -2, then an
        // empty StreamMetadata.
        finish(new StreamInfoTask(this).execute(url));
        assertEquals(Arrays.asList(url + " -1", StreamMetadata.empty(), url + " -2", StreamMetadata.empty()), heard);
    }
}
