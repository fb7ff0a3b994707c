/*
 * Drives the playlist activity Audio359380 under Robolectric the way the launcher and the platform
 * would. Each test opens it through MainActivity's list, then taps rows, toolbar entries and
 * context-menu entries, and checks the views and the AudioService and AudioCacheService objects.
 * setUp creates those two services once per test and registers their binders for bindService, so
 * the screen and the test share the same player and cache. Robolectric only records startService
 * calls, so runServices replays each recorded intent into its service, and every simulated user
 * action is followed by it. tearDown ends the screen before the services, then stops any server.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.time.Duration;
import java.util.Arrays;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The playlist screen Audio359380 as the launcher opens it; the tests do the host's part only. */
@RunWith(RobolectricTestRunner.class)
public class Audio359380Test
{
    /**
     * Remote URL of the second playlist row. Metadata, player errors, share text and cache entries
     * are all keyed to this exact string, and stub() binds the same port so the cache test can
     * really download it.
     */
    private static final String SONG = "http://localhost:8765/files/song2.mp3";
    /**
     * The request the screen makes and the reply built in answer() both carry this one permission,
     * so assertArrayEquals can compare them element by element.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until open() runs, so tearDown skips it when a test fails earlier.
     */
    private ActivityController<Audio359380> screen;
    private ServiceController<AudioService> playerHost;
    private ServiceController<AudioCacheService> cacheHost;
    /**
     * Kept from setUp. The screen binds to these same objects, so assertions see the state its
     * actions change.
     */
    private AudioService player;
    private AudioCacheService cache;
    /**
     * Set only by tests that need HTTP. tearDown stops it when not null, which is why the stream
     * test nulls it after stopping it itself.
     */
    private StubServer server;

    @Before
    public void setUp()
    {
        // Every data source reports a 60000 ms duration, which the screen shows as 1:00, and no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // AsyncTask work runs inline on the calling thread, so its results are in place once the
        // main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerMap("audio_cache.dat", null);
        // The player is created but not started. Its onStartCommand calls come later, from
        // runServices.
        player = (playerHost = Robolectric.buildService(AudioService.class).create()).get();
        // Any bindService naming AudioService receives this player's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
        cache = (cacheHost = Robolectric.buildService(AudioCacheService.class).create()).get();
        // The cache binder is registered only for a bind made with this exact action and
        // component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.garvavan.dev.dangdut.koplo.karaoke"
                + ".AudioCache.action.START", null, app, AudioCacheService.class), new ComponentName(app, AudioCacheService.class),
                cache.onBind(null));
    }

    @After
    public void tearDown()
    {
        // The screen is torn down before the services, so its lifecycle ends while they still
        // exist.
        if (screen != null)
        {
            screen.pause().stop().destroy();
        }
        playerHost.destroy();
        cacheHost.destroy();
        if (server != null)
        {
            server.stop();
        }
    }

    /** The stand-in server at the arrays' port, which another run may hold a while. */
    private static StubServer stub() throws Exception
    {
        // Tries to bind once a second for up to 300 tries, about five minutes, then rethrows the
        // last BindException.
        for (int tries = 1; ; tries++)
        {
            try
            {
                return new StubServer(8765).start();
            }
            catch (BindException e)
            {
                if (tries == 300)
                {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    /** The host's part: runs each service started, until none is left. */
    private void runServices() throws Exception
    {
        // Runs posted main-thread work first, since that work may start services.
        shadowOf(Looper.getMainLooper()).idle();
        // Loops until the recorded queue is empty. Services started by a service run here are
        // picked up in the same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
        {
            // Only explicit intents are handled: with no component, getComponent() is null and
            // this throws.
            final Class<?> type = Class.forName(intent.getComponent().getClassName());
            // The two long-lived services get the intent on their shared instance, so their state
            // carries over between commands. The startId is always 1.
            if (type == AudioService.class || type == AudioCacheService.class)
            {
                (type == AudioService.class ? player : cache).onStartCommand(intent, 0, 1);
            }
            else if (IntentService.class.isAssignableFrom(type))
            {
                // Any other IntentService gets a fresh instance per intent. Its protected
                // onHandleIntent is looked up on IntentService and invoked by reflection, which
                // dispatches to the subclass and runs synchronously instead of on a worker thread.
                final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(Robolectric.buildService(type.asSubclass(Service.class), intent).create().get(), intent);
            }
            // Idles after each service so that what it posts reaches the UI before the next intent
            // runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the screen from the launcher, as a user taps its row. */
    private Audio359380 open(Intent extras) throws Exception
    {
        // setup() takes the launcher through create, start and resume, so its list exists before
        // the click.
        final MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tapped position is where Audio359380's full class name sits in main_classes.
        final int row = Arrays.asList(app.getResources().getStringArray(R.array.main_classes)).indexOf(Audio359380.class.getName());
        ((ListView) launcher.findViewById(R.id.list)).performItemClick(null, row, row);
        // Starts from the intent the launcher actually started and adds the test's extras. With no
        // extras, an empty intent adds nothing.
        screen = Robolectric.buildActivity(Audio359380.class, shadowOf(launcher).getNextStartedActivity()
                .putExtras(extras != null ? extras : new Intent())).setup();
        // Lets the services the screen started while opening run before the test looks at it.
        runServices();
        return screen.get();
    }

    private static View row(Audio359380 activity, int index)
    {
        final RecyclerView recycler = activity.findViewById(R.id.recycler);
        // A RecyclerView has no children until it is measured and laid out. The 2000-pixel height
        // holds every row of these short lists, so getChildAt returns null only past the last row.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 320, 2000);
        return recycler.getChildAt(index);
    }

    private static String text(View view, int id)
    {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id)
    {
        return text(activity.getWindow().getDecorView(), id);
    }

    private void tap(View view) throws Exception
    {
        // The click is followed by runServices, so any service it started has run before the test
        // asserts.
        view.performClick();
        runServices();
    }

    private void menu(Audio359380 activity, int id) throws Exception
    {
        // Fires a toolbar entry by id without showing the menu.
        activity.toolbar.getMenu().performIdentifierAction(id, 0);
        runServices();
    }

    /** Long-presses a row and picks its context menu's entry of a group. */
    private void pick(Audio359380 activity, int index, int group, boolean thenHost) throws Exception
    {
        // Builds the menu a long press would, then picks the first entry in the given group, since
        // the tests choose actions by group id.
        final ContextMenu menu = new ContextMenuBuilder(activity);
        row(activity, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getItem(i).getGroupId() == group)
            {
                // The screen must report that it handled the entry.
                assertTrue(activity.onContextItemSelected(menu.getItem(i)));
                // With thenHost false, started intents stay queued. Tests use this to read the
                // started activity or service themselves, or to answer a dialog first.
                if (thenHost)
                {
                    runServices();
                }
                return;
            }
        }
        // Reached only when the row's menu has no entry in that group.
        fail("No entry of group " + group);
    }

    private static View dialog()
    {
        // Fails unless the newest dialog is showing, then returns its view for lookups by id.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void button(int which)
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idles so the button's click handler has run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user closes the track info; Android prepares it again when next shown, Robolectric only when it makes it. */
    private static void closeInfo(Audio359380 activity)
    {
        button(DialogInterface.BUTTON_POSITIVE);
        // Drops managed dialog 2 so the next pick builds it afresh with the newly picked track;
        // otherwise the old content would still be shown.
        activity.removeDialog(2);
    }

    /** The host's part: the user answers the storage permission request. */
    private void answer(Audio359380 activity, int result) throws Exception
    {
        // The permission request was started as an activity. This delivers its result with the
        // names and grants the platform would send, so started() must still hold that request,
        // with nothing else started in between.
        shadowOf(activity).receiveResult(started(), Activity.RESULT_OK, new Intent().putExtra(PackageManager
                .EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
        runServices();
    }

    private Intent started()
    {
        // Pops the next recorded activity start. Each call consumes one, and it returns null when
        // none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    private void writeSettings(int mode)
    {
        // Flips the WRITE_SETTINGS app-op for this uid and package between errored and allowed,
        // which decides whether the screen must first ask for it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), mode);
    }

    @Test
    public void opensFromTheLauncherWithItsPlaylist() throws Exception
    {
        final Audio359380 activity = open(null);
        assertEquals(activity.getString(R.string.Audio359380_activity_title), activity.getTitle().toString());
        assertEquals("Outro", text(row(activity, 0), R.id.row_title));
        assertEquals("Song Two", text(row(activity, 1), R.id.row_title));
        // The list has exactly two rows.
        assertNull(row(activity, 2));
        // A list built from its arrays has nothing to refresh.
        assertNull(activity.toolbar.getMenu().findItem(R.id.refresh));
    }

    @Test
    public void playsATappedRowTheControlsFollowAndGoToCurrentTrackSaysWhenNoneIs() throws Exception
    {
        final Audio359380 activity = open(null);
        // The tap starts playback on the shared player.
        tap(row(activity, 0));
        assertTrue(player.isPlaying());
        assertEquals("Outro", text(activity, R.id.track_title));
        assertEquals("1:00", text(activity, R.id.time_total));
        final SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Three seconds of clock into the 60000 ms track move the seek bar to at least 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), text(activity, R.id.time_current));
        // The user drags the seek bar.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0:30", text(activity, R.id.time_current));
        tap(activity.findViewById(R.id.pause));
        assertTrue(player.isPaused());
        // The paused time blinks.
        final View time = activity.findViewById(R.id.time_current);
        // Right after pausing, the time is hidden, and 500 ms later it is shown again.
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        // The play button goes on where it paused.
        tap(activity.findViewById(R.id.play));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // Resuming keeps the 30000 ms position to within 500 ms.
        assertEquals(30000, player.getPosition(), 500);
        tap(activity.findViewById(R.id.next));
        assertEquals("Song Two", text(activity, R.id.track_title));
        assertEquals("Playing", text(row(activity, 1), R.id.row_state));
        tap(activity.findViewById(R.id.prev));
        assertEquals("Outro", text(activity, R.id.track_title));
        menu(activity, R.id.stop);
        assertTrue(player.isStopped());
        assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // With the player stopped, asking for the current track only shows a toast.
        menu(activity, R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenusAreKeptAcrossARestart() throws Exception
    {
        Audio359380 activity = open(null);
        tap(activity.findViewById(R.id.indicator_shuffle));
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        tap(activity.findViewById(R.id.indicator_repeat));
        // The first repeat tap gives ONE_TRACK.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        menu(activity, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        menu(activity, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        // The first screen is destroyed and a new one is opened against the same services. Its
        // menu checks must show SEQUENTIAL and ALL_TRACKS.
        screen.pause().stop().destroy();
        activity = open(null);
        assertTrue(activity.toolbar.getMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(activity.toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
        // From ALL_TRACKS, one indicator tap turns repeat off.
        tap(activity.findViewById(R.id.indicator_repeat));
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetAndOfARemoteFileOrItsTitleAlone() throws Exception
    {
        // The host reads tags by file descriptor: the only one read here is the asset's.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Tags are registered per data source: the asset's under the name the transform gives, the
        // remote file's under its URL.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Via");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SONG), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hits");
        final Audio359380 activity = open(null);
        pick(activity, 0, 6, true);
        assertEquals("Outro", text(dialog(), R.id.title_text));
        assertEquals("Via", text(dialog(), R.id.artist_text));
        assertEquals("Closing of the set", text(dialog(), R.id.description_text));
        closeInfo(activity);
        pick(activity, 1, 6, true);
        assertEquals("Hits", text(dialog(), R.id.album_text));
        // A tag the source lacks hides its row.
        assertEquals(View.GONE, dialog().findViewById(R.id.artist_text).getVisibility());
        // A file whose tags can't be read shows its own title and description only.
        closeInfo(activity);
        // The retriever now fails for SONG, so only the playlist's own fields are shown.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(SONG), new IllegalArgumentException());
        pick(activity, 1, 6, true);
        assertEquals("Song Two", text(dialog(), R.id.title_text));
        assertEquals(View.GONE, dialog().findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void aListItsManagerExpandsOrLoadsReplacesTheRowsAndAStreamShowsItsStatus() throws Exception
    {
        // Port 0 takes any free port. The saved list below points at it through server.url.
        server = new StubServer(0).start();
        final Audio359380 activity = open(null);
        // As AudioService does for a play command naming this list, it has the manager load the list.
        final Intent load = Audio359380_PlaylistManager.loadIntent(app, "Audio359380_playlist.json");
        app.startService(load);
        runServices();
        // None was saved: the screen has the manager expand its arrays, and save the list.
        assertEquals(PlaylistStatus.SAVED, Audio359380_PlaylistManager.readStatus(app));
        assertSame(Audio359380_PlaylistManager.getLoadedPlaylist(), player.getPlaylist());
        final Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(app);
        saved.playlistId = player.getPlaylist().id;
        // Saves a list whose second item is a stream on the server. The next load reads this list
        // instead of expanding the arrays.
        new Playlist.PlaylistLoader(saved.expand(new String[] {"outro.wav", server.url("/stream")}, new String[] {"Outro", "Live"},
                new String[] {"", ""}, new String[] {"asset", "stream"}).build()).save(app, "Audio359380_playlist.json");
        app.startService(load);
        runServices();
        assertEquals("Live", text(row(activity, 1), R.id.row_title));
        assertEquals("Live", player.getPlaylist().getItem(1).title);
        pick(activity, 1, 6, true);
        // The title shows the item's title and then the song from the status page, possibly on
        // separate lines.
        assertTrue(text(dialog(), R.id.title_text).matches("(?s)Live\\s+Placeholder Song"));
        assertTrue(text(dialog(), R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
        // A stream whose status page can't be had shows its item alone, and isn't asked again.
        closeInfo(activity);
        // With the server stopped, the status fetch fails and its URL ends up in lastBadUrl.
        server.stop();
        pick(activity, 1, 6, true);
        assertEquals("Live", text(dialog(), R.id.title_text));
        assertEquals(server.url("/stream"), activity.lastBadUrl);
        // Already stopped, so it is nulled to keep tearDown from stopping it again.
        server = null;
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionSteps() throws Exception
    {
        // Serves MediaStore from the provider defined in SetRingtoneServiceTest.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // With the app-op errored, the first pick shows the explanation dialog instead of setting
        // anything.
        writeSettings(AppOpsManager.MODE_ERRORED);
        final Audio359380 activity = open(null);
        // The app explains why it must write settings; declined, it does nothing.
        pick(activity, 0, 1, false);
        button(DialogInterface.BUTTON_NEGATIVE);
        assertNull(started());
        // Accepted, it opens the system screen where the user lets it.
        pick(activity, 0, 1, false);
        button(DialogInterface.BUTTON_POSITIVE);
        final Intent settings = started();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Returning from the settings screen with the op now allowed leads straight to the storage
        // request.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // Then it asks for storage: denied, nothing is set.
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answer(activity, PERMISSION_DENIED);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        pick(activity, 0, 1, false);
        // The second attempt is answered with a grant, made after the app really holds the
        // permission, so the ringtone is set.
        shadowOf(app).grantPermissions(STORAGE);
        answer(activity, PERMISSION_GRANTED);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // With both permissions held, the others are set at once.
        pick(activity, 0, 2, true);
        pick(activity, 0, 3, true);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesATrackAndTheApp() throws Exception
    {
        final Audio359380 activity = open(null);
        pick(activity, 1, 4, false);
        final Intent share = started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // A track is shared as "Listening to " plus its title and URL.
        assertEquals("Listening to Song Two " + SONG, share.getStringExtra(Intent.EXTRA_TEXT));
        menu(activity, R.id.share);
        // With nothing playing, the app is shared by name. Once a track plays, it is shared by
        // that track's title.
        assertEquals("Listening to " + activity.getString(R.string.app_name), started().getStringExtra(Intent.EXTRA_TEXT));
        tap(row(activity, 0));
        menu(activity, R.id.share);
        assertEquals("Listening to Outro", started().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void cachesARemoteTrackAndCancelsRewindsAndDeletesIt() throws Exception
    {
        server = stub();
        final Audio359380 activity = open(null);
        // Android hands the downloader a cancel at once, ahead of the download it stops.
        pick(activity, 1, 12, false);
        // Both intents are popped here, so runServices won't run them again. The cancel reaches
        // onStartCommand before onHandleIntent runs the download.
        final Intent download = shadowOf(app).getNextStartedService();
        pick(activity, 1, 13, false);
        final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        downloader.onHandleIntent(download);
        runServices();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(SONG).state);
        // A second download, run through the host, completes and leaves a file at the cache path.
        pick(activity, 1, 12, true);
        final File copy = new File(cache.getCachePath(cache.getItem(SONG).path));
        assertTrue(cache.isCached(SONG) && copy.exists());
        pick(activity, 1, 19, true);
        assertFalse(copy.exists());
        // After this pick, the track is cached again and playing.
        pick(activity, 1, 11, true);
        assertTrue(cache.isCached(SONG) && player.isPlaying());
        assertEquals("Song Two", player.getCurrentTitle());
        // Rewind takes the playing track back to its start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds in, this entry takes the position back to within 100 ms of 0.
        pick(activity, 1, 18, true);
        assertEquals(0, player.getPosition(), 100);
    }

    @Test
    public void playsTheTrackNamedByTheAutoPlayExtra() throws Exception
    {
        // Index 1 names the second row, Song Two.
        open(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(player.isPlaying());
        assertEquals("Song Two", player.getCurrentTitle());
    }

    @Test
    public void survivesARotationWithItsTrackAndDialog() throws Exception
    {
        final Audio359380 activity = open(null);
        tap(row(activity, 1));
        pick(activity, 1, 6, true);
        // recreate() rebuilds the activity as a configuration change would. The track and the open
        // info dialog must come back.
        screen.recreate();
        runServices();
        assertEquals("Song Two", text(screen.get(), R.id.track_title));
        assertEquals("Outro", text(row(screen.get(), 0), R.id.row_title));
        assertTrue(player.isPlaying());
        assertEquals("Song Two", text(dialog(), R.id.title_text));
    }

    @Test
    public void withoutAPlaylistItSaysSo() throws Exception
    {
        // The manager's process died while it expanded: its status still says so, and it holds no list.
        Audio359380_PlaylistManager.setLoadedPlaylist(null);
        // The manager holds no list and its stored status says EXPANDING, so the screen finds
        // neither a list nor a finished expansion.
        app.getSharedPreferences(Audio359380_PlaylistManager.MANAGER_PREF_NAME, 0).edit()
                .putString(Audio359380_PlaylistManager.PLAYLIST_STATUS_PREF, PlaylistStatus.EXPANDING.name()).commit();
        final Audio359380 activity = open(null);
        assertNull(row(activity, 0));
        tap(activity.findViewById(R.id.next));
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsThePlayersErrorForATrackItCantPlay() throws Exception
    {
        // The player throws IOException for SONG's source, so the tap leaves it stopped, and the
        // title shows the error with the track's name.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SONG), new IOException());
        final Audio359380 activity = open(null);
        tap(row(activity, 1));
        assertTrue(player.isStopped());
        assertEquals(activity.getString(R.string.audio_service_error, "Song Two"), text(activity, R.id.track_title));
    }
}
