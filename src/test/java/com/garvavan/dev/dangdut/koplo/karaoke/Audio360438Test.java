/*
 * Drives Audio360438 end to end under Robolectric, with the tests acting as the host. setUp
 * creates the player and cache services once and routes bindService to their binders. launch
 * starts the HTTP server on port 8765 and reaches the screen the way a user would, through
 * MainActivity's list. runServices then hands each queued start intent either to the matching
 * shared service instance or to a fresh IntentService. Every interaction helper (open, choose,
 * click, menu) ends by draining started services and the main looper, so each assertion sees the
 * settled state.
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
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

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
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

/**
 * Audio360438 opened from the launcher; its manager loads, expands and saves its playlist (two
 * assets, a file, a stream, a podcast's three episodes). The tests do the host's part.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio360438Test {
    /**
     * URL of the remote playlist entry on the fixed port 8765. Metadata and errors registered
     * under this exact string reach the same data source the player and the retriever open.
     */
    private static final String SONG = "http://localhost:8765/files/song2.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one created controller per service class. runServices routes start intents to these
     * instances rather than building new ones, so player() and cache() see the state the screen
     * changed, and that state survives restart() and recreate().
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private StubServer server;
    private ActivityController<Audio360438> screen;
    private Audio360438 a;

    @Before
    public void setUp() {
        // Gives every data source a 60000 ms duration; the "1:00" total time and the 30000 ms seek
        // in the playback test depend on it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Runs AsyncTasks synchronously on the calling thread, so background loads finish before
        // the next assertion. One test swaps this executor out to hold a task.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerMap("audio_cache.dat", null);
        for (Class<? extends Service> type : Arrays.asList(AudioService.class, AudioCacheService.class)) {
            // create() runs onCreate only; start commands reach these instances later, through
            // runServices.
            services.put(type, Robolectric.buildService(type).create());
        }
        // Binding: the player's binder by default, the cache's for the cache's bind intent.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.garvavan.dev.dangdut.koplo.karaoke"
                + ".AudioCache.action.START", null, app, AudioCacheService.class), new ComponentName(app, AudioCacheService.class),
                cache().onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        // screen stays null when a test fails before launch, so this check avoids a second
        // exception in teardown.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        // server is only set by launch. Stopping it frees port 8765 for the next test's retry
        // loop.
        if (server != null) {
            server.stop();
        }
    }

    private AudioService player() {
        return (AudioService) services.get(AudioService.class).get();
    }

    private AudioCacheService cache() {
        return (AudioCacheService) services.get(AudioCacheService.class).get();
    }

    /** Runs each service started, until none is left. */
    private void runServices() throws Exception {
        // Idles first so that work the caller posted, such as a click handler, runs and queues its
        // service starts before the queue is read.
        idle();
        // Idles after each intent, so services started by the one just handled are picked up too.
        // The loop ends only when the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // Services kept in the map get onStartCommand on their shared instance, always with
            // startId 1. An intent for any other kind of Service is dropped.
            if (services.containsKey(type)) {
                services.get(type).get().onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                // onHandleIntent is protected, so it is called by reflection on a fresh instance
                // built with the intent; the IntentService's worker thread never runs.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(Robolectric.buildService(type.asSubclass(Service.class), intent).create().get(), intent);
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the screen's row in the launcher and opens what it starts. */
    private Audio360438 launch(Intent extras) throws Exception {
        // The arrays point at port 8765, which another run may hold a while.
        for (long end = System.currentTimeMillis() + 120000; server == null; Thread.sleep(200)) {
            try {
                server = new StubServer(8765).start();
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
        // setup() carries MainActivity through resume, so the list and its adapter exist before
        // the click.
        ListView list = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.list);
        // The row is the position of Audio360438's class name in main_classes. If the name were
        // missing, indexOf would give -1 and getView would fail.
        int row = Arrays.asList(app.getResources().getStringArray(R.array.main_classes)).indexOf(Audio360438.class.getName());
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Extras are merged into the launcher's own intent, so the screen still receives whatever
        // the list click put there.
        screen = Robolectric.buildActivity(Audio360438.class, extras == null ? intent : intent.putExtras(extras)).setup();
        return a = screen.get();
    }

    /**
     * Adds runServices to launch, so the playlist loading started by the screen completes. The
     * not-ready test calls launch alone to catch the moment before that.
     */
    private Audio360438 open(Intent extras) throws Exception {
        launch(extras);
        runServices();
        return a;
    }

    private Audio360438 restart() throws Exception {
        // Services started during teardown, such as saves, run before the new screen opens. server
        // stays set, so launch does not bind the port again.
        screen.pause().stop().destroy();
        runServices();
        return open(null);
    }

    private RecyclerView rows() {
        RecyclerView recycler = a.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        // Without an explicit measure and a 4000-pixel-high layout the RecyclerView creates no
        // children, and getChildAt returns null for the seven rows.
        recycler.layout(0, 0, 320, 4000);
        return recycler;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** Long-presses a row and picks its context menu's item of that group. */
    private boolean pick(int row, int group) {
        // Builds the context menu a long press would build and passes the first item in the
        // requested group to the screen. It returns false when no item has that group, which makes
        // assertTrue(choose(...)) fail.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        rows().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return a.onContextItemSelected(menu.getItem(i));
            }
        }
        return false;
    }

    private boolean choose(int row, int group) throws Exception {
        boolean handled = pick(row, group);
        runServices();
        return handled;
    }

    private void click(int id) throws Exception {
        a.findViewById(id).performClick();
        runServices();
    }

    private void menu(int id) throws Exception {
        shadowOf(a).clickMenuItem(id);
        runServices();
    }

    private static View infoDialog() {
        // Idles first so a dialog shown from a posted message exists. The search for ids starts at
        // the dialog's scroll view.
        idle();
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    private static void pressOk() {
        // The first idle makes the dialog current; the second runs whatever the OK click posts,
        // such as starting the settings screen.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void allowWriteSettings(boolean allowed) {
        // Sets the write-settings app-op for this uid and package; MODE_ERRORED is how a denial is
        // expressed.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void toast(String text) {
        assertEquals(text, getTextOfLatestToast());
    }

    /** The system's permission screen answers the screen's request. */
    private void answerStoragePermission(int result) throws Exception {
        // Robolectric records the screen's permission request as a started activity for result.
        // The reply carries the permission names and results arrays that the system permission
        // screen returns. For a granted result, the caller must also grant the permission itself,
        // as the sounds test does first.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
        runServices();
    }

    @Test
    public void opensWithThePlaylistItsManagerExpandsSavesAndRefreshes() throws Exception {
        open(null);
        assertEquals(a.getString(R.string.Audio360438_activity_title), a.getTitle().toString());
        // Seven rows: two assets, a file, a stream and a podcast expanded into three episodes; row
        // 3 is the stream and row 6 is the last episode.
        assertEquals(7, rows().getAdapter().getItemCount());
        assertEquals("Dangdut Live", text(rows().getChildAt(3), R.id.row_title));
        assertEquals("Episode 3", text(rows().getChildAt(6), R.id.row_title));
        assertTrue(app.getFileStreamPath("Audio360438_playlist.json").exists());
        menu(R.id.refresh);
        // After a refresh from the menu, the manager's stored status is SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio360438_PlaylistManager.readStatus(a));
        assertEquals(7, rows().getAdapter().getItemCount());
        restart(); // now loaded from the saved file
        assertEquals(7, rows().getAdapter().getItemCount());
    }

    @Test
    public void playsATappedRowWithControlsSeekBarAndTimesFollowing() throws Exception {
        open(null);
        rows().getChildAt(1).performClick();
        runServices();
        assertTrue(player().isPlaying());
        assertEquals("Chorus", text(R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals("1:00", text(R.id.time_total));
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        // Simulates a user drag (fromUser true) to 30000 ms; the player's position and the
        // current-time label both follow, giving "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30000, player().getPosition());
        assertEquals("0:30", text(R.id.time_current));
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player().isPlaying());
        // Row 1 is "Chorus", so next moves to row 2 ("Song Two") and prev comes back.
        click(R.id.next);
        assertEquals("Song Two", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Chorus", text(R.id.track_title));
        menu(R.id.stop);
        assertTrue(player().isStopped());
        assertEquals(a.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatKeptAcrossARestartAndGoToCurrentTrack() throws Exception {
        open(null);
        // One tap on the shuffle indicator turns shuffle on and shows a toast; one tap on the
        // repeat indicator gives ONE_TRACK.
        click(R.id.indicator_shuffle);
        toast(a.getString(R.string.audio_shuffle_is_on));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        // The menu then sets ALL_TRACKS, and shuffle is turned off and on again, so the final
        // modes are ALL_TRACKS and SHUFFLE.
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        menu(R.id.shuffle_mode_on);
        // The player service instance outlives the screen, so the new screen reads the modes back
        // and checks the matching menu items.
        restart();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        MenuBuilder options = new MenuBuilder(a);
        a.onCreateOptionsMenu(options);
        a.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        // Nothing has been played, so going to the current track shows the no-track toast.
        menu(R.id.goto_current_track);
        toast(a.getString(R.string.no_current_track));
    }

    @Test
    public void trackInfoOfAnAssetARemoteFileAndAStream() throws Exception {
        // Asset file descriptors become data-source keys of the form "asset@" plus their offset.
        // Metadata registered under intro.wav's real offset therefore reaches the retriever when
        // it opens that asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        long intro = app.getAssets().openFd("intro.wav").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + intro),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Via Vallen");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SONG), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Koplo Hits");
        open(null);
        assertTrue(choose(0, 6));
        assertEquals("Intro", text(infoDialog(), R.id.title_text));
        assertEquals("Via Vallen", text(infoDialog(), R.id.artist_text));
        // Robolectric prepares a managed dialog only when it creates it: each kind on a new screen.
        restart();
        assertTrue(choose(2, 6));
        assertEquals("Koplo Hits", text(infoDialog(), R.id.album_text));
        assertEquals(View.GONE, infoDialog().findViewById(R.id.artist_text).getVisibility());
        restart();
        // Row 3 is the live stream; its dialog shows an online status line and the playlist's
        // description.
        assertTrue(choose(3, 6));
        assertTrue(text(infoDialog(), R.id.shoutcast_text).startsWith(a.getString(R.string.metadata_status_online)));
        assertEquals("The live stream", text(infoDialog(), R.id.description_text));
    }

    @Test
    public void setsSoundsThroughThePermissionStepsRefusedOrGranted() throws Exception {
        // Registers SetRingtoneServiceTest.MediaStoreStandIn under the MediaStore authority, so
        // setting a sound has a provider to write to.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // With write settings denied, the first try shows a dialog. OK opens the settings screen,
        // and cancelling there ends the flow before any storage permission is requested.
        allowWriteSettings(false);
        open(null);
        assertTrue(choose(0, 1));
        pressOk();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(a).getLastRequestedPermission());
        assertTrue(choose(0, 1));
        pressOk();
        // On the second try the app-op is allowed before the settings screen returns, so the
        // screen goes on to request storage. A denied answer leaves the ringtone unset.
        allowWriteSettings(true);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        answerStoragePermission(PackageManager.PERMISSION_DENIED);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // Write settings is now allowed, so the third try skips the dialog and goes straight to
        // the storage request; granting it sets the ringtone.
        assertTrue(choose(0, 1));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerStoragePermission(PackageManager.PERMISSION_GRANTED);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(choose(1, 2));
        assertTrue(choose(1, 3));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // Row 3 is the stream, which cannot be used as a sound; the screen reports this in a toast
        // naming the alarm sound.
        assertTrue(choose(3, 3)); // a live stream is refused
        toast(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.alarm_sound)));
    }

    @Test
    public void sharesATrackAndTheApp() throws Exception {
        open(null);
        assertTrue(choose(2, 4));
        Intent shared = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // A track is shared as its title and URL joined by one space, inside the listening_to
        // text.
        assertEquals(a.getString(R.string.listening_to, "Song Two " + SONG), shared.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.share);
        assertEquals(a.getString(R.string.listening_to, AppInfo.getStationName(a, AppInfo.getStationNameId(a))),
                shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void cachesARemoteTrackDownloadsAndPlaysRewindsDeletesAndCancels() throws Exception {
        open(null);
        // The copy's path comes from the shared cache instance, so the file checks see exactly
        // what the screen's picks did on disk.
        assertTrue(choose(2, 12));
        File copy = new File(cache().getCachePath(SONG));
        assertTrue(copy.exists());
        assertTrue(choose(2, 19));
        assertFalse(copy.exists());
        assertTrue(choose(2, 11));
        assertTrue(copy.exists());
        assertTrue(player().isPlaying());
        assertEquals("Song Two", text(R.id.track_title));
        // Progress is set to 5000 by hand so the next pick can be seen to reset it to 0.
        cache().setProgress(SONG, 5000);
        assertTrue(choose(2, 18));
        assertEquals(0, cache().getItem(SONG).progress);
        // A queued download cancelled before the downloader gets to it.
        assertTrue(pick(4, 12));
        // The download intent is taken before the cancel, so it is still pending when the cancel
        // arrives.
        Intent download = shadowOf(app).getNextStartedService();
        assertTrue(pick(4, 13));
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // The cancel is delivered through onStartCommand before the queued download is handled, so
        // the downloader already knows about the cancellation; row 4 is episode1.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        downloader.onHandleIntent(download);
        idle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getItem("http://localhost:8765/files/episode1.mp3").state);
    }

    @Test
    public void autoplaysTheTrackOfTheExtraAndSurvivesARotation() throws Exception {
        // AutoPlayTrack 1 selects row 1, so "Chorus" starts without a tap.
        open(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(player().isPlaying());
        assertEquals("Chorus", text(R.id.track_title));
        // recreate() keeps the same service instances, so the new screen rebuilds its rows and
        // shows the track that is still playing, along with the pause control.
        a = screen.recreate().get();
        runServices();
        assertEquals(7, rows().getAdapter().getItemCount());
        assertEquals("Chorus", text(R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void aRotationWhileAnAssetsInfoIsFetchedFetchesItAgain() throws Exception {
        open(null);
        // The executor drops tasks, so the info fetch started by the pick never completes.
        // Restoring it lets the rebuilt screen's fetch run synchronously.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        pick(0, 6);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Bundle state = new Bundle();
        // Saves the state mid-fetch and builds a new screen from it with the same intent, as a
        // rotation would.
        screen.saveInstanceState(state).pause().stop().destroy();
        a = (screen = Robolectric.buildActivity(Audio360438.class, a.getIntent()).setup(state)).get();
        // Android shows the saved progress dialog again; Robolectric keeps no managed dialogs.
        a.showDialog(3);
        runServices();
        assertEquals("Intro", text(infoDialog(), R.id.title_text));
    }

    @Test
    public void beforeItsPlaylistArrivesNextSaysItIsNotReady() throws Exception {
        // launch without runServices, so the playlist load has not run yet when next is tapped.
        launch(null);
        a.findViewById(R.id.next).performClick();
        toast(a.getString(R.string.error_no_playlist));
    }

    @Test
    public void anUnreadableTrackShowsTheErrorAndItsInfoFromThePlaylist() throws Exception {
        // Opening SONG fails in both the player and the retriever, so the title label shows the
        // error, and the info dialog falls back to the playlist's title and hides the album.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SONG), new IOException());
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(SONG), new IllegalArgumentException());
        open(null);
        rows().getChildAt(2).performClick();
        runServices();
        assertEquals(a.getString(R.string.audio_service_error, "Song Two"), text(R.id.track_title));
        assertTrue(choose(2, 6));
        assertEquals("Song Two", text(infoDialog(), R.id.title_text));
        assertEquals(View.GONE, infoDialog().findViewById(R.id.album_text).getVisibility());
    }
}
