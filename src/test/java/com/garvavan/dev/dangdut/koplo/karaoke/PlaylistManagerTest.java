/*
 * Exercises several PlaylistManager intent services through the Intents screens send. Each test
 * builds a manager with Robolectric and calls onHandleIntent directly, or onStartCommand for
 * CANCEL, so the work runs on the test thread; it then checks the local broadcasts and the status
 * each manager records. The shared receiver listens under a manager's own prefix, and got idles
 * the main looper and renders each broadcast as its name plus STATUS, so a whole sequence compares
 * as one string. Lists go to and from app files through Playlist.PlaylistLoader, and the podcast
 * test serves its feed from a local HTTP server.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The playlist managers, run from the Intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Extra keys share this one prefix for every manager, while actions use each manager's own
     * prefix.
     */
    private static final String X = "com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.";
    private final Application ctx = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            received.add(intent);
        }
    };

    private void listen(String prefix)
    {
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
        {
            filter.addAction(prefix + "broadcast." + name);
        }
        // A broadcast that carries the default category only matches a filter that lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, filter);
    }

    private String got()
    {
        shadowOf(Looper.getMainLooper()).idle();
        final List<String> names = new ArrayList<>();
        for (Intent intent : received)
        {
            final String status = intent.getStringExtra(X + "STATUS");
            // The greedy pattern strips everything up to the last broadcast., so a
            // PLAYLIST_NOT_LOADED broadcast with STATUS STALE renders as PLAYLIST_NOT_LOADED
            // STALE.
            names.add(intent.getAction().replaceAll(".*broadcast\\.", "") + (status == null ? "" : " " + status));
        }
        return names.toString();
    }

    @After
    public void unregister()
    {
        // Removed after each test so the receiver does not stay registered while later tests run.
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
    }

    private Playlist fromArrays()
    {
        final Playlist playlist = new Playlist.PlaylistExpander(ctx).fromResources(ctx, R.array.Audio359376_track_files,
                R.array.Audio359376_track_titles, R.array.Audio359376_track_descriptions, R.array.Audio359376_track_types).build();
        // The id is set after building; the load test expects it back in the PLAYLIST_ID extra.
        playlist.id = "Audio359376/list";
        return playlist;
    }

    private void write(String fileName, String text) throws IOException
    {
        // Mode 0 is private and replaces any earlier file of the same name.
        try (OutputStream out = ctx.openFileOutput(fileName, 0))
        {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void loadsASavedPlaylistAndBroadcastsIt() throws IOException
    {
        final Playlist saved = fromArrays();
        new Playlist.PlaylistLoader(saved).save(ctx, "a.json");
        listen(Audio359376_PlaylistManager.getActionPrefix());
        final Intent load = Audio359376_PlaylistManager.createLoadIntent(ctx, "a.json");
        // Called directly rather than through a start, so the load finishes before got is read.
        Robolectric.buildIntentService(Audio359376_PlaylistManager.class, load).create().get().onHandleIntent(load);
        assertEquals("[PLAYLIST_LOADED]", got());
        assertEquals(saved.id, received.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertTrue(Audio359376_PlaylistManager.getCurrentPlaylist().isEqualTo(saved));
        // A file saved moments ago must count as FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio359376_PlaylistManager.readStatus(ctx));
    }

    @Test
    public void expandsAScreensArraysAndSavesTheResult() throws IOException
    {
        // As the screen does: the list's id goes to the manager, then the EXPAND intent.
        final Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander("Audio359380/list", null);
        placeholder.ownerClassName = "com.garvavan.dev.dangdut.koplo.karaoke.Audio359380";
        // The list holds only an id and an owner class; expansion must keep both on the full list.
        Audio359380_PlaylistManager.setLoadedPlaylist(placeholder.build());
        listen(Audio359380_PlaylistManager.getIntentPrefix());
        // A playback service waits for this list, as after a tap on the notification.
        final AudioService player = Robolectric.buildService(AudioService.class).create().get();
        // The service is asked to play a list id that nothing has loaded yet, so the expansion
        // below has to hand the result over to it.
        player.onStartCommand(new Intent(player.getPlayAction(), null, ctx, AudioService.class)
                .putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.PLAYLIST_ID", "Audio359380/list"), 0, 1);
        final Intent expand = new Intent(Audio359380_PlaylistManager.getIntentPrefix() + "action.EXPAND", null, ctx,
                Audio359380_PlaylistManager.class).putExtra(X + "FILES_RES_ID", R.array.Audio359380_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio359380_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio359380_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio359380_track_types)
                .putExtra(X + "FILENAME", "b.json").putExtra(X + "SAVE_AFTER_EXPANDING", true);
        Robolectric.buildIntentService(Audio359380_PlaylistManager.class, expand).create().get().onHandleIntent(expand);
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", got());
        final Playlist expanded = Audio359380_PlaylistManager.getLoadedPlaylist();
        assertEquals("Audio359380/list", expanded.id);
        // The screen that owns the list stays known, for the playback notification to open it.
        assertEquals(placeholder.ownerClassName, expanded.ownerClassName);
        // Two tracks come from the Audio359380 arrays.
        assertEquals(2, expanded.size());
        assertEquals(expanded, player.getPlaylist());
        player.onDestroy();
        assertEquals(PlaylistStatus.SAVED, Audio359380_PlaylistManager.readStatus(ctx));
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(ctx, "b.json");
        // The file written after expanding must load back into a list equal to the expanded one.
        assertTrue(loader.createPlaylist(ctx).isEqualTo(expanded));
    }

    @Test
    public void expandTurnsAPodcastFeedIntoItsEpisodes() throws IOException
    {
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // One episode has an enclosure and one has none.
        final byte[] rss = ("<rss><channel><title>Pod</title><item><title>Ep 1</title><enclosure url=\"" + base
                + "/files/1.mp3\"/></item><item><title>Ep 2</title></item></channel></rss>").getBytes(StandardCharsets.UTF_8);
        server.createContext("/podcast.xml", exchange -> {
            exchange.sendResponseHeaders(200, rss.length);
            exchange.getResponseBody().write(rss);
            exchange.close();
        });
        server.start();
        // The asset entry stays a single track while the podcast entry is replaced by its
        // episodes, giving Intro then Ep 1.
        final String[] files = {"intro.wav", base + "/podcast.xml"};
        final String[] texts = {"Intro", "Pod"};
        final String[] types = {"asset", "podcast"};
        final Playlist list = new Playlist.PlaylistExpander("p", "P").expand(files, texts, texts, types).build();
        // The server is stopped here, so the same expansion below can no longer fetch the feed.
        server.stop(0);
        // The episode without an enclosure is left out.
        assertEquals(2, list.size());
        assertEquals("Ep 1", list.getItem(1).title);
        assertTrue(list.getItem(1).isCacheable());
        // A feed that can't be read fails the expansion.
        assertNull(new Playlist.PlaylistExpander("p", "P").expand(files, texts, texts, types).build());
    }

    @Test
    public void reportsAMissingStaleOrUnreadableFile() throws IOException
    {
        // A timestamp 25 hours old, that is 90,000,000 ms back, which the manager must report as
        // STALE.
        write("old.json", "{\"timestamp\":" + (System.currentTimeMillis() - 25 * 3600 * 1000L) + "}");
        // Malformed JSON, expected to report ERROR_LOADING.
        write("bad.json", "{oops");
        listen(Audio359401_PlaylistManager.getActionPrefix());
        final Audio359401_PlaylistManager manager = Robolectric.buildIntentService(Audio359401_PlaylistManager.class).create().get();
        for (String fileName : new String[]{"none.json", "old.json", "bad.json"})
        {
                manager.onHandleIntent(new Intent(Audio359401_PlaylistManager.getActionPrefix() + "action.LOAD", null, ctx,
                    Audio359401_PlaylistManager.class).putExtra(X + "FILENAME", fileName));
        }
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_NOT_LOADED STALE, PLAYLIST_NOT_LOADED ERROR_LOADING]", got());
        // The stored status keeps only the last outcome, the failed parse of bad.json.
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio359401_PlaylistManager.readStatus(ctx));
    }

    @Test
    public void aCancelDropsTheLoad() throws IOException
    {
        new Playlist.PlaylistLoader(fromArrays()).save(ctx, "c.json");
        final String prefix = Audio360438_PlaylistManager.getActionNamespace();
        listen(prefix);
        final Audio360438_PlaylistManager manager = Robolectric.buildIntentService(Audio360438_PlaylistManager.class).create().get();
        // Android hands a started service each Intent through onStartCommand, where CANCEL acts.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL", null, ctx, Audio360438_PlaylistManager.class), 0, 1);
        // The load handled after CANCEL is dropped: it broadcasts ERROR with CANCELLED_LOADING,
        // records that status and leaves no current playlist.
        manager.onHandleIntent(Audio360438_PlaylistManager.createLoadIntent(ctx, "c.json"));
        assertEquals("[ERROR CANCELLED_LOADING]", got());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio360438_PlaylistManager.readStatus(ctx));
        assertNull(Audio360438_PlaylistManager.getCurrentPlaylist());
    }
}
