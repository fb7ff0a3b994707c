/*
 * Drives the Audio359411 screen end to end under Robolectric, doing by hand what the platform
 * would do in a running app. setUp starts a local HTTP server on port 8765, makes AsyncTasks run
 * inline and binds real AudioService and AudioCacheService instances, so the screen's bindService
 * calls reach them. Each test opens the screen through the launcher's list. After every user
 * action it calls host(), which empties the started-service queue: player Intents go to
 * onStartCommand and IntentServices run synchronously, then the main looper idles. Assertions then
 * read views, toasts, dialogs and the services' own state.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio359411 as the launcher opens it. The tests do the host's part: they bind the player and the
 * cache, hand the player the Intents the screen starts and run the IntentServices started (the
 * playlist manager, the downloader, SetRingtoneService). The arrays' remote tracks are on port 8765.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio359411Test {
    /**
     * The remote track the tests share. Metadata is attached to this exact data source, and the
     * share text and cache lookups compare against it, so it must match character for character.
     */
    private static final String SONG = "http://localhost:8765/files/song1.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every Intent host() has taken off the queue, in order. ringtoneTypeSet scans it, and tests
     * clear it so they see only what follows.
     */
    private final List<Intent> started = new ArrayList<>();
    private StubServer stub;
    /**
     * At most one of stub and server holds port 8765 at a time, because serve() stops both before
     * binding its own.
     */
    private HttpServer server;
    /**
     * Requests the server from serve() has answered since it started, status page and 404 alike;
     * each serve() call resets it.
     */
    private int asked;
    private ServiceController<AudioService> player;
    private ServiceController<AudioCacheService> cache;
    /**
     * Set by open(). tearDown calls pause on it unconditionally, so every test must open the
     * screen.
     */
    private ActivityController<Audio359411> screen;

    @Before
    public void setUp() throws Exception {
        // Retries while an earlier run still holds the port, so setUp may block for about a
        // minute.
        stub = onPort8765(() -> new StubServer(8765).start());
        // Every data source reports a 5000 ms duration and no preparation delay, which is why a
        // playing track shows a total of 0:05.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // AsyncTasks run on the calling thread, so their results are in place when the call that
        // started them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerMap("audio_cache.dat", null);
        // Created but never started. They only receive what bind() and host() hand them.
        player = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // The binding is registered for this Intent, action included, so the screen's bindService
        // call must build a matching Intent.
        bind(new Intent("com.garvavan.dev.dangdut.koplo.karaoke.audio.action.START", null, app, AudioService.class), player.get());
        bind(new Intent(app, AudioCacheService.class), cache.get());
    }

    @After
    public void tearDown() {
        // Teardown follows the lifecycle order: first the activity, while the services it binds to
        // are still alive, then the services, then the port is freed for the next test.
        screen.pause().stop().destroy();
        player.destroy();
        cache.destroy();
        stopServers();
    }

    /**
     * Stops whichever server runs and nulls both fields, so a second call, as from serve() and
     * then tearDown, does nothing.
     */
    private void stopServers() {
        if (stub != null) {
            stub.stop();
        }
        if (server != null) {
            // A delay of 0 means HttpServer doesn't wait for open exchanges, so the port is freed
            // at once.
            server.stop(0);
        }
        stub = null;
        server = null;
    }

    /** Port 8765 is the one the arrays name; another test run may hold it for a while. */
    private static <T> T onPort8765(Callable<T> start) throws Exception {
        // attempt counts from 0, so the call is tried 601 times with 100 ms sleeps between tries,
        // about 60 seconds, before the last BindException is rethrown. Any other exception passes
        // through at once.
        for (int attempt = 0; ; attempt++) {
            try {
                return start.call();
            } catch (BindException e) {
                if (attempt == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** In place of the stand-in server: a status page if one is given, 404 for anything else. */
    private void serve(String statusPage) throws Exception {
        // Frees port 8765 first. Otherwise the new bind would keep failing and onPort8765 would
        // wait out the whole minute before throwing.
        stopServers();
        // Bound to the loopback address only; a backlog of 0 lets the system pick its default.
        server = onPort8765(() -> HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0));
        asked = 0;
        server.createContext("/", exchange -> {
            asked++;
            // Only the exact path /status gets the page. With statusPage null, /status is answered
            // 404 like every other path.
            byte[] page = exchange.getRequestURI().getPath().equals("/status") && statusPage != null ? statusPage.getBytes() : null;
            // A length of -1 tells HttpServer there is no body, so the empty write below sends
            // nothing.
            exchange.sendResponseHeaders(page != null ? 200 : 404, page != null ? page.length : -1);
            exchange.getResponseBody().write(page != null ? page : new byte[0]);
            exchange.close();
        });
        server.start();
    }

    private void bind(Intent intent, Service service) {
        // onBind runs once, here. Every later bindService for a matching Intent gets this same
        // binder and component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** Taps the screen's row in the launcher; the Intent it starts opens the screen. */
    private Audio359411 open(int autoPlayTrack) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The row is found by the class name's position in R.array.main_classes, so reordering
        // that array needs no change here.
        int row = Arrays.asList(main.getResources().getStringArray(R.array.main_classes)).indexOf(Audio359411.class.getName());
        ((ListView) main.findViewById(R.id.list)).performItemClick(null, row, row);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // A negative autoPlayTrack leaves the launcher's Intent as it is; any other value goes in
        // as the AutoPlayTrack extra. For example, open(1) makes the second row, Song One, play at
        // once.
        screen = Robolectric.buildActivity(Audio359411.class, autoPlayTrack < 0 ? intent : intent.putExtra("AutoPlayTrack", autoPlayTrack)).setup();
        // The services the screen starts while it is being set up run here, before the caller
        // looks at the list.
        host();
        return screen.get();
    }

    /** The host's part for the services started: the player takes its Intents, IntentServices run. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void host() throws Exception {
        // Loops until the queue is empty and idles the main looper after each Intent. That way,
        // services started by another service or by a posted callback are picked up within the
        // same call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            started.add(intent);
            Class type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                // The player was created in setUp, so only onStartCommand runs, with flags 0 and
                // start id 1 for every Intent.
                player.get().onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                // onHandleIntent is protected and normally runs on the IntentService's worker
                // thread. Invoked by reflection on a freshly created instance, the work runs
                // synchronously on the test thread.
                Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(Robolectric.buildIntentService(type, intent).create().get(), intent);
            }
        }
        // One more idle, so work posted by the last service, or by the action itself when no
        // service started, is delivered.
        idle();
    }

    private static void idle() {
        // Moves the paused main looper's clock on by 100 ms and runs the tasks due in that window;
        // longer delays need their own idleFor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private RecyclerView recycler() {
        return screen.get().findViewById(R.id.recycler);
    }

    private View row(int position) {
        // Scrolling first makes the RecyclerView lay the row out. findViewHolderForAdapterPosition
        // gives null for a row off screen, and the dereference would then throw.
        recycler().scrollToPosition(position);
        idle();
        return recycler().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.get().findViewById(id).getVisibility();
    }

    private void click(int id) throws Exception {
        screen.get().findViewById(id).performClick();
        host();
    }

    private MenuItem menuItem(int id) {
        return screen.get().toolbar.getMenu().findItem(id);
    }

    private void choose(int menuItem) throws Exception {
        // Runs the item's handling as if it were tapped, with flags 0; host() then runs the
        // services it started.
        screen.get().toolbar.getMenu().performIdentifierAction(menuItem, 0);
        host();
    }

    /** Long-presses a row and picks the item of the group in its context menu. */
    private void choose(int position, int group) {
        // A fresh menu each time, filled by the row itself; only the first item found in the group
        // is picked.
        ContextMenuBuilder menu = new ContextMenuBuilder(app);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // The choice goes straight to the activity and no host() follows, so callers whose
                // item starts services run host() themselves, as the download test does.
                screen.get().onContextItemSelected(menu.getItem(i));
                idle();
                return;
            }
        }
        throw new AssertionError("No item of group " + group);
    }

    private static void pressOk() {
        // button1 is the latest dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
    }

    /** The track info dialog's title and the texts of the sections given; null for one hidden. */
    private static List<String> info(int... sections) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title comes first. After it, the sections come as pairs: the line container's id,
        // then its text view's id.
        List<String> texts = new ArrayList<>(Arrays.asList(((TextView) dialog.findViewById(R.id.title_text)).getText().toString()));
        for (int i = 0; i < sections.length; i += 2) {
            // Any visibility other than VISIBLE gives null. So info(R.id.artist_line,
            // R.id.artist_text) yields the title, then the artist text or null.
            texts.add(dialog.findViewById(sections[i]).getVisibility() != View.VISIBLE ? null
                    : ((TextView) dialog.findViewById(sections[i + 1])).getText().toString());
        }
        return texts;
    }

    private int ringtoneTypeSet() {
        // Returns the type extra of the last SetRingtoneService Intent in started, or -1 if none
        // was started since the last clear. A later call overrides an earlier type.
        int type = -1;
        for (Intent intent : started) {
            type = intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())
                    ? intent.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1) : type;
        }
        return type;
    }

    @Test
    public void showsItsListWithThePodcastExpandedByItsManagerAndRefreshes() throws Exception {
        open(-1);
        assertEquals("Dangdut Streams", screen.get().getTitle().toString());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler().getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        // The expected titles are in the order the rows are laid out, episodes included, once
        // host() has run the playlist manager.
        assertEquals(Arrays.asList("Outro", "Song One", "Live Radio", "Episode 1", "Episode 2", "Episode 3"), titles);
        assertEquals(PlaylistStatus.SAVED, Audio359411_PlaylistManager.readStatus(screen.get()));
        // Called directly rather than through choose(), so the expanded action view can be checked
        // before host() runs the refresh.
        screen.get().toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(menuItem(R.id.refresh).isActionViewExpanded());
        host();
        // When the refresh has run, the action view collapses again and all six rows remain.
        assertFalse(menuItem(R.id.refresh).isActionViewExpanded());
        assertEquals(6, recycler().getAdapter().getItemCount());
    }

    @Test
    public void playsATappedRowWithTheSeekBarTimesAndTitleFollowing() throws Exception {
        open(-1);
        row(1).performClick();
        host();
        assertEquals(Arrays.asList("Song One", "0:05", "Playing"), Arrays.asList(text(R.id.track_title), text(R.id.time_total),
                ((TextView) row(1).findViewById(R.id.row_state)).getText().toString()));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        // Two seconds of looper time move the position to 2000 ms, shown as 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("0:02", text(R.id.time_current));
        SeekBar seekBar = screen.get().findViewById(R.id.seekbar);
        // fromUser is true, as for a drag; 4000 ms shows as 0:04, and the player's position
        // reaches at least that far.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        idle();
        assertEquals("0:04", text(R.id.time_current));
        assertTrue(player.get().getPosition() >= 4000);
    }

    @Test
    public void playPauseNextPreviousStopAndGoToTheCurrentTrack() throws Exception {
        open(-1);
        choose(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        // With nothing current, play starts the first row.
        click(R.id.play);
        assertEquals("Outro", text(R.id.track_title));
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, player.get().getPlayerState());
        // The play button is back and the paused time blinks.
        assertEquals(Arrays.asList(View.VISIBLE, View.INVISIBLE), Arrays.asList(visibility(R.id.play), visibility(R.id.time_current)));
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, player.get().getPlayerState());
        click(R.id.next);
        assertEquals("Song One", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Outro", text(R.id.track_title));
        // Row 5 plays, then scrolling back to row 0 moves it off screen, so the position check
        // after goto_current_track shows the screen scrolling back to it.
        row(5).performClick();
        host();
        row(0);
        LinearLayoutManager layout = (LinearLayoutManager) recycler().getLayoutManager();
        assertNull(layout.findViewByPosition(5));
        choose(R.id.goto_current_track);
        assertNotNull(layout.findViewByPosition(5));
        choose(R.id.stop);
        assertEquals(Arrays.asList("No track", "0:00"), Arrays.asList(text(R.id.track_title), text(R.id.time_total)));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndSubmenusAreKeptAcrossARestart() throws Exception {
        open(-1);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        ImageView repeat = screen.get().findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        choose(R.id.repeat_mode_all);
        choose(R.id.shuffle_mode_off);
        // The activity is destroyed and opened again, so the checked menu items must come from
        // what was kept, not from the old activity.
        screen.pause().stop().destroy();
        open(-1);
        assertTrue(menuItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menuItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void showsTheTagsOfARemoteFileOfAnAssetAndOfAFileThatCantBeRead() throws Exception {
        // Metadata is keyed by the data source the screen hands MediaMetadataRetriever, so the URL
        // here must equal SONG exactly.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SONG), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Via Vallen");
        // The first episode's source throws on read, and the check further down expects its artist
        // section hidden.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8765/files/episode1.mp3"),
                new IllegalArgumentException());
        open(-1);
        choose(1, 6);
        // Here the artist section is shown, the album section hidden (null) and the description
        // section shown.
        assertEquals(Arrays.asList("Song One", "Via Vallen", null, "A remote track"), info(R.id.artist_line, R.id.artist_text,
                R.id.album_line, R.id.album_text, R.id.description_line, R.id.description_text));
        choose(0, 6);
        assertEquals(Arrays.asList("Outro", "Closing of the set"), info(R.id.description_line, R.id.description_text));
        choose(3, 6);
        assertEquals(Arrays.asList("Episode 1", null), info(R.id.artist_line, R.id.artist_text));
    }

    @Test
    public void showsAStreamsStatusAndDoesNotAskAServerWithoutOneAgain() throws Exception {
        open(-1);
        // Rows are read by label. Peak and max listeners aren't in this table and come out as 0.
        serve("<table><tr><td>Stream Status:</td><td>Online</td></tr><tr><td>Current Song:</td><td>Goyang</td></tr>"
                + "<tr><td>Current Listeners:</td><td>3</td></tr><tr><td>Unique Listeners:</td><td>2</td></tr>"
                + "<tr><td>Bitrate:</td><td>128 kbps</td></tr></table>");
        choose(2, 6);
        // The current song follows the title after a blank line.
        assertEquals(Arrays.asList("Live Radio\n\nGoyang", "Online\nListeners: 3 (2 unique)\nPeak listeners: 0\n"
                + "Max listeners: 0\nBitrate: 128 kbps"), info(R.id.shoutcast_line, R.id.shoutcast_text));
        // A server that can't be reached (-2) is asked again; one without a status page (-1) is not.
        stopServers();
        // With nothing on the port, the status section is hidden, but no URL is recorded as bad.
        choose(2, 6);
        assertEquals(Arrays.asList("Live Radio", null), info(R.id.shoutcast_line, R.id.shoutcast_text));
        assertNull(screen.get().lastBadUrl);
        // Now /status answers 404, and the stream's URL is recorded as bad.
        serve(null);
        choose(2, 6);
        assertEquals("http://localhost:8765/stream", screen.get().lastBadUrl);
        choose(2, 6);
        // The second pick doesn't reach the server, so only one request was made since
        // serve(null).
        assertEquals(1, asked);
        assertEquals(Arrays.asList("Live Radio", "The live stream"), info(R.id.description_line, R.id.description_text));
    }

    @Test
    public void setsASoundThroughTheStorageAndSettingsPermissionSteps() throws Exception {
        // Registers a content provider for the MediaStore authority, so SetRingtoneService's
        // MediaStore calls reach it.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class, MediaStore.AUTHORITY);
        ShadowActivity shadow = shadowOf(open(-1));
        // Storage permission asked for, then granted: the ringtone is set, and the screen says so.
        choose(0, 1);
        // Request code 1 is the code handed back in onRequestPermissionsResult below. The result
        // is delivered by hand, since no system dialog appears.
        assertEquals(1, shadow.getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        screen.get().onRequestPermissionsResult(1, new String[] {WRITE_EXTERNAL_STORAGE}, new int[] {PERMISSION_GRANTED});
        host();
        assertEquals(RingtoneManager.TYPE_RINGTONE, ringtoneTypeSet());
        assertEquals("The sound is set", ShadowToast.getTextOfLatestToast());
        // Without the right to change settings: the system's screen for it first.
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Application.APP_OPS_SERVICE);
        // MODE_ERRORED makes the write-settings check fail, so the screen sends the user toward
        // the system settings screen, behind a dialog.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(0, 3);
        // Emptied so that the Intent read after pressOk is the one the dialog's button starts.
        while (shadow.getNextStartedActivityForResult() != null) {
            // Past the permission request above.
        }
        pressOk();
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The mode was switched to allowed first, and the sound is then set even though the result
        // code is 0 (RESULT_CANCELED) and there is no data.
        shadow.receiveResult(settings.intent, 0, null);
        host();
        assertEquals(RingtoneManager.TYPE_ALARM, ringtoneTypeSet());
        // Storage permission denied, after the reason was given: nothing is set.
        started.clear();
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        // With a rationale due, a dialog comes before the request, hence pressOk before the result
        // below, which comes back with request code 2.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        choose(0, 2);
        pressOk();
        screen.get().onRequestPermissionsResult(2, new String[] {WRITE_EXTERNAL_STORAGE}, new int[] {PERMISSION_DENIED});
        host();
        assertEquals(-1, ringtoneTypeSet());
    }

    @Test
    public void sharesATrackAndTheApp() throws Exception {
        open(-1);
        choose(1, 4);
        // The share text is the prefix, the title and the track's URL, joined by spaces.
        assertEquals("Listening to Song One " + SONG, shadowOf(screen.get()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        choose(R.id.share);
        Intent share = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to " + app.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsAndPlaysRewindsDeletesDownloadsAndCancels() throws Exception {
        open(-1);
        choose(1, 11);
        // Runs the services the chosen item started, after which the song is cached and is the
        // current track.
        host();
        assertTrue(cache.get().isCached(SONG));
        assertEquals("Song One", text(R.id.track_title));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // This menu item brings the position back from about 0:02 to 0:00.
        choose(1, 18);
        assertEquals("0:00", text(R.id.time_current));
        choose(1, 19);
        assertFalse(cache.get().isCached(SONG));
        choose(1, 12);
        assertEquals(CacheItem.CacheState.QUEUED, cache.get().getItem(SONG).state);
        choose(1, 13);
        // The first queued service Intent is skipped; the cancel action is expected on the one
        // after it.
        shadowOf(app).getNextStartedService();
        assertEquals("com.garvavan.dev.dangdut.koplo.karaoke.FileDownloader.action.CANCEL", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void inThePodcastDownloadModeATappedEpisodeIsDownloadedBeforeItPlays() throws Exception {
        // commit() writes synchronously, so the screen reads DOWNLOAD when it opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("podcast_playback_mode", "DOWNLOAD").commit();
        open(-1);
        row(3).performClick();
        // peek leaves the Intent in the queue, so host() below still runs the download before the
        // episode plays.
        assertEquals(FileDownloader.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        host();
        assertEquals("Episode 1", text(R.id.track_title));
    }

    @Test
    public void playsTheTrackTheIntentNamesAndSurvivesARotation() throws Exception {
        open(1);
        assertEquals("Song One", text(R.id.track_title));
        choose(0, 6);
        // recreate() destroys the activity and rebuilds it from saved state, as a rotation would;
        // the services are untouched.
        screen.recreate();
        // Cleared so the check below sees only Intents from the rebuilt screen.
        started.clear();
        host();
        assertEquals(6, recycler().getAdapter().getItemCount());
        assertEquals(Arrays.asList("Song One", View.VISIBLE), Arrays.asList(text(R.id.track_title), visibility(R.id.pause)));
        // The track goes on, not played again; the info dialog is back.
        assertTrue(started.stream().noneMatch(intent -> intent.getAction() != null && intent.getAction().endsWith(".PLAY")));
        assertEquals(Arrays.asList("Outro"), info());
    }

    @Test
    public void errorPaths() throws Exception {
        // The podcast feed can't be read: no playlist.
        serve(null);
        open(-1);
        assertEquals("The playlist is not ready", ShadowToast.getTextOfLatestToast());
        // With no playlist, the RecyclerView never gets an adapter.
        assertNull(recycler().getAdapter());
        ShadowToast.reset();
        click(R.id.play);
        assertEquals("The playlist is not ready", ShadowToast.getTextOfLatestToast());
        // A row gone by the time its context menu item is chosen.
        ContextMenuBuilder menu = new ContextMenuBuilder(app);
        // Items made outside any row leave the screen with no track to find. Groups 4 and 6 reach
        // different checks and show different toasts.
        screen.get().onContextItemSelected(menu.add(4, 9, 0, "gone"));
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        screen.get().onContextItemSelected(menu.add(6, 9, 0, "gone"));
        // The group 6 toast is read only after the looper has run.
        idle();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }
}
