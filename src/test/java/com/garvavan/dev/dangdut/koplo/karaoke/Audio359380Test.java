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
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The playlist screen Audio359380 as the launcher opens it; the tests do the host's part only. */
@RunWith(RobolectricTestRunner.class)
public class Audio359380Test
{
    private static final String SONG = "http://localhost:8765/files/song2.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private ActivityController<Audio359380> screen;
    private AudioService player;
    private AudioCacheService cache;
    private StubServer server;

    @Before
    public void setUp()
    {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The cache's maps outlive a test.
        AudioCacheService.registerMap("audio_cache.dat", null);
        // The host hands each bound service to whoever binds it.
        player = (AudioService) start(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.onBind(new Intent()));
        cache = (AudioCacheService) start(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.garvavan.dev.dangdut.koplo.karaoke"
                + ".AudioCache.action.START", null, app, AudioCacheService.class), new ComponentName(app, AudioCacheService.class),
                cache.onBind(new Intent()));
    }

    @After
    public void tearDown()
    {
        if (screen != null)
        {
            screen.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : services.values())
        {
            service.destroy();
        }
        if (server != null)
        {
            server.stop();
        }
    }

    /** The stand-in server; another run may hold the port the arrays name for a while. */
    private static StubServer stub(int port) throws Exception
    {
        for (int tries = 1; ; tries++)
        {
            try
            {
                return new StubServer(port).start();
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

    private Service start(Class<? extends Service> type)
    {
        final ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
        services.put(type, controller);
        return controller.get();
    }

    /** The host's part: runs each service started, until none is left. */
    private void runServices() throws Exception
    {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
        {
            final Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (services.containsKey(type))
            {
                services.get(type).get().onStartCommand(intent, 0, 1);
            }
            else if (IntentService.class.isAssignableFrom(type))
            {
                final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(Robolectric.buildService(type.asSubclass(Service.class), intent).create().get(), intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the screen from the launcher, as a user taps its row. */
    private Audio359380 open(Intent extras) throws Exception
    {
        final MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = launcher.findViewById(R.id.list);
        list.performItemClick(list.getChildAt(1), 1, 1);
        final Intent intent = shadowOf(launcher).getNextStartedActivity();
        if (extras != null)
        {
            intent.putExtras(extras);
        }
        screen = Robolectric.buildActivity(Audio359380.class, intent).setup();
        runServices();
        return screen.get();
    }

    private static RecyclerView rows(Audio359380 activity)
    {
        final RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 320, 2000);
        return recycler;
    }

    private static String text(View view, int id)
    {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id)
    {
        return text(activity.getWindow().getDecorView(), id);
    }

    private void click(Audio359380 activity, int id) throws Exception
    {
        activity.findViewById(id).performClick();
        runServices();
    }

    private void menu(Audio359380 activity, int id) throws Exception
    {
        activity.toolbar.getMenu().performIdentifierAction(id, 0);
        runServices();
    }

    /** Long-presses a row and picks the entry of a group from its context menu. */
    private static boolean pick(Audio359380 activity, int row, int group)
    {
        final ContextMenu menu = new ContextMenuBuilder(activity);
        rows(activity).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getItem(i).getGroupId() == group)
            {
                return activity.onContextItemSelected(menu.getItem(i));
            }
        }
        return false;
    }

    private static View shownDialog()
    {
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void button(int which)
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user closes the track info with OK. */
    private static void closeInfo(Audio359380 activity)
    {
        button(DialogInterface.BUTTON_POSITIVE);
        // Android prepares a managed dialog each time it shows it; Robolectric only when it makes it.
        activity.removeDialog(2);
    }

    private Intent startedActivity()
    {
        return shadowOf(app).getNextStartedActivity();
    }

    private void writeSettings(int mode)
    {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), mode);
    }

    @Test
    public void opensFromTheLauncherWithItsPlaylist() throws Exception
    {
        final Audio359380 activity = open(null);
        assertEquals(activity.getString(R.string.Audio359380_activity_title), activity.getTitle().toString());
        final RecyclerView recycler = rows(activity);
        assertEquals(2, recycler.getAdapter().getItemCount());
        assertEquals("Outro", text(recycler.getChildAt(0), R.id.row_title));
        assertEquals("Song Two", text(recycler.getChildAt(1), R.id.row_title));
        assertEquals("Audio359380/playlist_827305_495624_359380", player.getPlaylist().id);
        // A list built from its arrays has nothing to refresh.
        assertNull(activity.toolbar.getMenu().findItem(R.id.refresh));
    }

    @Test
    public void playsATappedRowAndTheControlsFollow() throws Exception
    {
        final Audio359380 activity = open(null);
        rows(activity).getChildAt(0).performClick();
        runServices();
        assertTrue(player.isPlaying());
        assertEquals("Outro", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("1:00", text(activity, R.id.time_total));
        final SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), text(activity, R.id.time_current));
        // The user drags the seek bar.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, player.getPosition(), 500);
        assertEquals("0:30", text(activity, R.id.time_current));
        click(activity, R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // The play button goes on where it paused.
        click(activity, R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(30000, player.getPosition(), 500);
    }

    @Test
    public void nextPreviousAndStop() throws Exception
    {
        final Audio359380 activity = open(null);
        rows(activity).getChildAt(0).performClick();
        click(activity, R.id.next);
        assertEquals("Song Two", text(activity, R.id.track_title));
        assertEquals("Playing", text(rows(activity).getChildAt(1), R.id.row_state));
        click(activity, R.id.prev);
        assertEquals("Outro", text(activity, R.id.track_title));
        menu(activity, R.id.stop);
        assertTrue(player.isStopped());
        assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenusAreKeptAcrossARestart() throws Exception
    {
        Audio359380 activity = open(null);
        click(activity, R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        click(activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        menu(activity, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        menu(activity, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        click(activity, R.id.indicator_shuffle);
        screen.pause().stop().destroy();
        activity = open(null);
        assertTrue(activity.toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(activity.toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
        click(activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackSaysNoneIsPlaying() throws Exception
    {
        final Audio359380 activity = open(null);
        menu(activity, R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetAndOfARemoteFileOrItsTitleAlone() throws Exception
    {
        // The host reads tags by file descriptor: here the only one read is the asset's.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Via Vallen");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SONG), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Koplo Hits");
        final Audio359380 activity = open(null);
        assertTrue(pick(activity, 0, 6));
        runServices();
        View dialog = shownDialog();
        assertEquals("Outro", text(dialog, R.id.title_text));
        assertEquals("Via Vallen", text(dialog, R.id.artist_text));
        assertEquals("Closing of the set", text(dialog, R.id.description_text));
        closeInfo(activity);
        pick(activity, 1, 6);
        runServices();
        dialog = shownDialog();
        assertEquals("Koplo Hits", text(dialog, R.id.album_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        // A file whose tags can't be read shows its own title and description only.
        closeInfo(activity);
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(SONG), new IllegalArgumentException());
        pick(activity, 1, 6);
        runServices();
        dialog = shownDialog();
        assertEquals("Song Two", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void aListItsManagerExpandsOrLoadsReplacesTheRowsAndAStreamShowsItsStatus() throws Exception
    {
        server = stub(0);
        final Audio359380 activity = open(null);
        // As AudioService does for a play command naming this list: it has the manager load it.
        app.startService(Audio359380_PlaylistManager.loadIntent(app, "Audio359380_playlist.json"));
        runServices();
        // None was saved: the screen has the manager expand its arrays, and save the list.
        assertEquals(PlaylistStatus.SAVED, Audio359380_PlaylistManager.readStatus(app));
        assertSame(Audio359380_PlaylistManager.getLoadedPlaylist(), player.getPlaylist());
        assertEquals(2, rows(activity).getAdapter().getItemCount());
        // A list saved with a stream of the stand-in server.
        final Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(app);
        saved.playlistId = player.getPlaylist().id;
        new Playlist.PlaylistLoader(saved.expand(new String[] {"outro.wav", server.url("/stream")}, new String[] {"Outro", "Live"},
                new String[] {"", "On air"}, new String[] {"asset", "stream"}).build()).save(app, "Audio359380_playlist.json");
        app.startService(Audio359380_PlaylistManager.loadIntent(app, "Audio359380_playlist.json"));
        runServices();
        assertEquals("Live", text(rows(activity).getChildAt(1), R.id.row_title));
        assertEquals("Live", player.getPlaylist().getItem(1).title);
        pick(activity, 1, 6);
        runServices();
        View dialog = shownDialog();
        assertTrue(text(dialog, R.id.title_text).matches("(?s)Live\\s+Placeholder Song"));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
        // A stream whose status page can't be had shows its item alone, and isn't asked again.
        closeInfo(activity);
        server.stop();
        pick(activity, 1, 6);
        runServices();
        assertEquals("Live", text(shownDialog(), R.id.title_text));
        assertEquals(server.url("/stream"), activity.lastBadHtml);
        server = null;
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionSteps() throws Exception
    {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class, MediaStore.AUTHORITY);
        writeSettings(AppOpsManager.MODE_ERRORED);
        final Audio359380 activity = open(null);
        pick(activity, 0, 1);
        // The app explains, then opens the system screen where the user lets it write settings.
        button(DialogInterface.BUTTON_POSITIVE);
        final Intent settings = startedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // Then it asks for storage.
        final String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(storage[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(storage);
        activity.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // With both permissions held, the others are set at once.
        pick(activity, 0, 2);
        runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        pick(activity, 0, 3);
        runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aDeniedPermissionSetsNothing() throws Exception
    {
        writeSettings(AppOpsManager.MODE_ERRORED);
        final Audio359380 activity = open(null);
        pick(activity, 0, 3);
        button(DialogInterface.BUTTON_NEGATIVE);
        assertNull(startedActivity());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        pick(activity, 0, 3);
        activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        runServices();
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesATrackAndTheApp() throws Exception
    {
        final Audio359380 activity = open(null);
        pick(activity, 1, 4);
        final Intent share = startedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Song Two " + SONG, share.getStringExtra(Intent.EXTRA_TEXT));
        menu(activity, R.id.share);
        assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)),
                startedActivity().getStringExtra(Intent.EXTRA_TEXT));
        rows(activity).getChildAt(0).performClick();
        menu(activity, R.id.share);
        assertEquals("Listening to Outro", startedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void cachesARemoteTrackAndCancelsRewindsAndDeletesIt() throws Exception
    {
        server = stub(8765);
        final Audio359380 activity = open(null);
        // Cancel, as Android hands it over: at once, before the download it stops.
        pick(activity, 1, 12);
        final Intent download = shadowOf(app).getNextStartedService();
        pick(activity, 1, 13);
        final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        downloader.onHandleIntent(download);
        runServices();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(SONG).state);
        assertTrue(pick(activity, 1, 12));
        runServices();
        assertTrue(cache.isCached(SONG));
        final File copy = new File(cache.getCachePath(cache.getItem(SONG).path));
        assertTrue(copy.exists());
        assertTrue(pick(activity, 1, 19));
        runServices();
        assertFalse(copy.exists());
        assertTrue(pick(activity, 1, 11));
        runServices();
        assertTrue(cache.isCached(SONG));
        assertTrue(player.isPlaying());
        assertEquals("Song Two", player.getCurrentTitle());
        // Rewind takes the playing track back to its start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(pick(activity, 1, 18));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, player.getPosition(), 100);
    }

    @Test
    public void playsTheTrackNamedByTheAutoPlayExtra() throws Exception
    {
        open(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(player.isPlaying());
        assertEquals("Song Two", player.getCurrentTitle());
    }

    @Test
    public void survivesARotationWithItsTrackAndDialog() throws Exception
    {
        Audio359380 activity = open(null);
        rows(activity).getChildAt(1).performClick();
        runServices();
        pick(activity, 1, 6);
        runServices();
        screen.recreate();
        runServices();
        activity = screen.get();
        assertEquals("Song Two", text(activity, R.id.track_title));
        assertEquals(2, rows(activity).getAdapter().getItemCount());
        assertTrue(player.isPlaying());
        assertEquals("Song Two", text(shownDialog(), R.id.title_text));
    }

    @Test
    public void withoutAPlaylistItSaysSo() throws Exception
    {
        // The manager's process died while it expanded: its status still says so.
        app.getSharedPreferences(Audio359380_PlaylistManager.MANAGER_PREF_NAME, 0).edit()
                .putString(Audio359380_PlaylistManager.PLAYLIST_STATUS_PREF, PlaylistStatus.EXPANDING.name()).commit();
        final Audio359380 activity = open(null);
        assertNull(rows(activity).getAdapter());
        click(activity, R.id.next);
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsThePlayersErrorForATrackItCantPlay() throws Exception
    {
        ShadowMediaPlayer.addException(DataSource.toDataSource(SONG), new IOException("gone"));
        final Audio359380 activity = open(null);
        rows(activity).getChildAt(1).performClick();
        runServices();
        assertTrue(player.isStopped());
        assertEquals(activity.getString(R.string.audio_service_error, "Song Two"), text(activity, R.id.track_title));
    }
}
