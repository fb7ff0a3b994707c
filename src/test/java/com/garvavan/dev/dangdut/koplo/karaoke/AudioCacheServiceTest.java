/*
 * Exercises AudioCacheService through its binder, the way a screen's connection uses it. connect
 * binds the service, makes audio_cache.dat the current file and merges the older
 * Audio359376_cache.dat into it. runStartedServices then runs each queued IntentService (loader,
 * saver, downloader) synchronously and idles after each. Results are read from the local
 * broadcasts collected in heard, from the items' states and from the files on disk. The server
 * listens on an ephemeral port, so every URL comes from server.url.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download cache as a screen uses it, against the stand-in server on an ephemeral port. The
 * tests do the host's part: they create and bind the service, run the IntentServices it starts
 * and deliver the main looper's messages.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Common prefix of every action and extra name the cache sends or reads.
     */
    private static final String X = "com.garvavan.dev.dangdut.koplo.karaoke.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every cache broadcast, in order of arrival; heard(action) returns the latest match.
     */
    private final List<Intent> heard = new ArrayList<>();
    /**
     * Tracks every receiver registered here, so tearDown can unregister it.
     */
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private StubServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cacheService;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system pick a free port, so this class never waits on a busy port as the
        // screen tests do.
        server = new StubServer(0).start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioCacheService.registerMap("audio_cache.dat", null);
        IntentFilter filter = filter("AudioCache.broadcast.DOWNLOADED");
        for (String action : new String[] {"DELETED", "ERROR", "LOADED", "SAVED", "ALREADY_IN_CACHE"})
        {
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        listen(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                heard.add(intent);
            }
        }, filter);
    }

    /** LocalBroadcastManager outlives a test: its receivers and the service go with the test. */
    @After
    public void tearDown()
    {
        for (BroadcastReceiver receiver : receivers)
        {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        if (controller != null)
        {
            controller.destroy();
        }
        server.stop();
    }

    private void listen(BroadcastReceiver receiver, IntentFilter filter)
    {
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** Binds the service and opens the cache files as a screen's connection does. */
    private void connect() throws Exception
    {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The cast goes through ServiceBinder's serviceReference to reach the service instance
        // itself.
        cacheService = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent()))
                .serviceReference.get();
        cacheService.setCurrentFile("audio_cache.dat");
        // Merges the older cache file into the current map; the merge test shows its entries
        // arrive and the file is deleted. The runStartedServices call below runs the loader this
        // queues.
        cacheService.mergeAndDelete("Audio359376_cache.dat");
        runStartedServices();
    }

    /** Runs each started IntentService on its intent; returns an intent for another service. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Intent runStartedServices() throws Exception
    {
        // Stops at the first intent for a service that is not an IntentService and returns it,
        // leaving later intents queued. The autoplay test uses this to catch the start sent to
        // AudioService.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
        {
            Class type = Class.forName(intent.getComponent().getClassName());
            if (!IntentService.class.isAssignableFrom(type))
            {
                return intent;
            }
            Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            // A fresh instance is built for each intent. The idle that follows delivers the
            // broadcasts it posted, before the next intent is handled.
            onHandleIntent.invoke(Robolectric.buildIntentService(type, intent).create().get(), intent);
            idle();
        }
        return null;
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static IntentFilter filter(String action)
    {
        IntentFilter filter = new IntentFilter(X + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private Intent heard(String action)
    {
        // Scans the whole list and keeps the last match, so a later broadcast with the same action
        // wins. Returns null when none arrived.
        Intent last = null;
        for (Intent intent : heard)
        {
            last = intent.getAction().equals(X + "AudioCache.broadcast." + action) ? intent : last;
        }
        return last;
    }

    private String downloaded(String url) throws Exception
    {
        // Asserts the download was accepted and that no non-IntentService start was queued. The
        // path is returned even when the download failed, which the error tests rely on.
        assertTrue(cacheService.download(url));
        assertNull(runStartedServices());
        return cacheService.getCachePath(url);
    }

    private Intent command(String action, String uri)
    {
        // Builds a bare command for onStartCommand carrying the FROM_URI extra.
        return new Intent(X + "AudioCache.action." + action).putExtra(X + "extra.FROM_URI", uri);
    }

    @Test
    public void downloadLandsInTheCacheWithAProgressNotification() throws Exception
    {
        connect();
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final List<Integer> progress = new ArrayList<>();
        listen(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // At each progress broadcast, the receiver reads the download notification as it
                // stands at that moment.
                Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
                progress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS));
                assertEquals(41700, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, filter("FileDownloader.broadcast.PROGRESS"));
        String url = server.url("/files/track1.mp3");
        String path = downloaded(url);
        // The last progress value equals the expected 41700-byte length, and more than one update
        // arrived, so progress moved in steps.
        assertEquals(41700, (int) progress.get(progress.size() - 1));
        assertTrue(progress.size() > 1);
        assertEquals(path, heard("DOWNLOADED").getStringExtra(X + "extra.TO_PATH"));
        assertEquals(41700, new File(path).length());
        assertTrue(cacheService.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cacheService.getItem(url).state);
        // Once the download finishes, the service leaves the foreground, and the map is saved
        // under the current file name.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertEquals("audio_cache.dat", heard("SAVED").getStringExtra(X + "extra.FILENAME"));
    }

    @Test
    public void aDownloadBeforeTheCacheFileIsOpenedIsKept() throws Exception
    {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cacheService = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent())).serviceReference.get();
        String url = server.url("/files/track8.mp3");
        // The download starts before any current file is set; setting the file afterwards must not
        // lose the item's DOWNLOADED state.
        assertTrue(cacheService.download(url));
        cacheService.setCurrentFile("audio_cache.dat");
        runStartedServices();
        assertEquals(CacheItem.CacheState.DOWNLOADED, cacheService.getItem(url).state);
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void aDownloadThatCannotStartEndsTheForeground() throws Exception
    {
        connect();
        // With storage removed, download returns false and no foreground notification is ever
        // posted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(cacheService.download(server.url("/files/track9.mp3")));
        assertNull(shadowOf(controller.get()).getLastForegroundNotification());
    }

    @Test
    public void anotherCacheFileCanBeLoadedAgain() throws Exception
    {
        connect();
        // An empty map is saved as other.dat for the load command to read.
        new AudioCacheMap(null).save(app.getFileStreamPath("other.dat"));
        Intent load = new Intent(X + "AudioCache.action.LOAD_CACHE").putExtra(X + "extra.FILENAME", "other.dat");
        cacheService.onStartCommand(load, 0, 1);
        runStartedServices();
        // Loading the same file a second time (startId 2) queues another AudioCacheLoader instead
        // of skipping it.
        cacheService.onStartCommand(load, 0, 2);
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void downloadAndPlaySendsTheAutoplayIntent() throws Exception
    {
        connect();
        Intent play = new Intent(X + "audio.action.PLAY", null, app, AudioService.class);
        // An immutable PendingIntent that starts AudioService; the cache sends it once the
        // download completes.
        PendingIntent autoplay = PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE);
        String url = server.url("/files/track2.mp3");
        cacheService.onStartCommand(command("DOWNLOAD", url).putExtra(X + "extra.AUTOPLAY", true)
                .putExtra(X + "extra.AUTOPLAY_INTENT", autoplay), 0, 1);
        // The first non-IntentService start returned is the PLAY intent from the PendingIntent.
        Intent started = runStartedServices();
        assertEquals(X + "audio.action.PLAY", started.getAction());
        assertTrue(cacheService.isCached(url));
    }

    @Test
    public void cancelStopsAQueuedDownload() throws Exception
    {
        connect();
        String url = server.url("/files/track3.mp3");
        cacheService.download(url);
        // Same ordering as the screen test: the download is taken first, and the cancel is
        // delivered to the downloader before it handles that download.
        Intent download = shadowOf(app).getNextStartedService();
        cacheService.cancelDownload(url);
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        downloader.onHandleIntent(download);
        idle();
        assertEquals(CacheItem.CacheState.CANCELLED, cacheService.getItem(url).state);
        assertFalse(new File(cacheService.getCachePath(url)).exists());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedCopy() throws Exception
    {
        connect();
        String url = server.url("/files/track4.mp3");
        String path = downloaded(url);
        // Deleting a cached URL returns true and broadcasts the removed path; the entry goes back
        // to READY.
        assertTrue(cacheService.delete(url));
        idle();
        assertEquals(path, heard("DELETED").getStringExtra(X + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cacheService.isCached(url));
        assertEquals(CacheItem.CacheState.READY, cacheService.getItem(url).state);
    }

    @Test
    public void aProtectedCopyIsKeptAndAnUnprotectedOneFetchedAgain() throws Exception
    {
        connect();
        String url = server.url("/files/track5.mp3");
        downloaded(url);
        // A completed download is protected, so downloading it again is a cache hit. That hit
        // broadcasts ALREADY_IN_CACHE and queues only the saver.
        assertTrue(cacheService.getItem(url).isProtected);
        assertTrue(cacheService.download(url));
        idle();
        assertEquals(url, heard("ALREADY_IN_CACHE").getStringExtra(X + "extra.FROM_URI"));
        // Nothing is fetched: the hit ends the foreground and saves the map.
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        // Clearing protection makes isCached false, so the next download queues the FileDownloader
        // again.
        cacheService.setProtected(url, false);
        assertFalse(cacheService.isCached(url));
        assertTrue(cacheService.download(url));
        assertEquals(FileDownloader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        cacheService.setProtected(url, true);
        assertTrue(cacheService.getItem(url).isProtected);
    }

    @Test
    public void cacheMapIsMergedFromAnOlderFileSavedAndReloaded() throws Exception
    {
        String url = server.url("/files/track6.mp3");
        // The older map is saved under the old file name before connect, so the merge inside
        // connect finds it.
        AudioCacheMap older = new AudioCacheMap(null);
        older.setStatus(url, CacheItem.CacheState.DOWNLOADED);
        older.setCached(url, true);
        older.save(app.getFileStreamPath("Audio359376_cache.dat"));
        connect();
        assertEquals("Audio359376_cache.dat", heard("LOADED").getStringExtra(X + "extra.FILENAME"));
        assertFalse(app.getFileStreamPath("Audio359376_cache.dat").exists());
        assertTrue(cacheService.isCached(url));
        cacheService.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE"), 0, 1);
        runStartedServices();
        assertEquals("audio_cache.dat", heard("SAVED").getStringExtra(X + "extra.FILENAME"));

        // Destroys the service, resets the registration and connects again, so the second load has
        // to come from audio_cache.dat alone.
        controller.destroy();
        AudioCacheService.registerMap("audio_cache.dat", null);
        connect();
        assertEquals("audio_cache.dat", heard("LOADED").getStringExtra(X + "extra.FILENAME"));
        assertTrue(cacheService.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cacheService.getItem(url).state);
    }

    @Test
    public void rewindingAPodcastItemMarksTheCacheChanged() throws Exception
    {
        connect();
        String episode = server.url("/files/episode1.mp3");
        // With ONLY_IF_CHANGED, a save is queued only when the map changed since the last save.
        Intent saveIfChanged = new Intent(X + "AudioCache.action.SAVE_CACHE").putExtra(X + "extra.ONLY_IF_CHANGED", true);
        cacheService.setProgress(episode, 90000);
        cacheService.onStartCommand(saveIfChanged, 0, 1);
        runStartedServices();
        // The clock moves forward one second, and nothing has changed since the previous save, so
        // the second request queues no service.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        cacheService.onStartCommand(saveIfChanged, 0, 2);
        assertNull(shadowOf(app).getNextStartedService());
        // Rewinding progress from 90000 to 0 counts as a change, so the third request queues
        // AudioCacheSaver.
        cacheService.setProgress(episode, 0);
        assertEquals(0, cacheService.getItem(episode).progress);
        cacheService.onStartCommand(saveIfChanged, 0, 3);
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void failedDownloadIsReported() throws Exception
    {
        connect();
        String url = server.url("/files/missing.ogg");
        // missing.ogg is not served, so the item ends in ERROR with the download_failed text, and
        // the foreground still stops.
        downloaded(url);
        assertEquals(CacheItem.CacheState.ERROR, cacheService.getItem(url).state);
        assertEquals(app.getString(R.string.download_failed, url), heard("ERROR").getStringExtra(X + "extra.FILE"));
        assertFalse(cacheService.isCached(url));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void refusedMimeTypeLeavesNoFile() throws Exception
    {
        connect();
        String url = server.url("/files/notice.html");
        String path = downloaded(url);
        // An HTML response is refused by its MIME type; the error names both the URL and
        // "text/html", and no file is left at the path.
        assertEquals(app.getString(R.string.download_refused, url, "text/html"), heard("ERROR").getStringExtra(X + "extra.FILE"));
        assertEquals(CacheItem.CacheState.ERROR, cacheService.getItem(url).state);
        assertFalse(new File(path).exists());
    }

    @Test
    public void deletingAMissingFileResetsTheEntry() throws Exception
    {
        connect();
        String url = server.url("/files/track7.mp3");
        // The cached file is removed behind the cache's back. DELETE then sends no DELETED
        // broadcast but still resets the entry to READY.
        assertTrue(new File(downloaded(url)).delete());
        cacheService.onStartCommand(command("DELETE", url), 0, 1);
        idle();
        assertNull(heard("DELETED"));
        assertFalse(cacheService.isCached(url));
        assertEquals(CacheItem.CacheState.READY, cacheService.getItem(url).state);
        // delete returns false for a URL the cache has never tracked.
        assertFalse(cacheService.delete(server.url("/files/untracked.mp3")));
    }
}
