/*
 * Drives the Audio359390 screen end to end under Robolectric. Each test opens it through the
 * launcher's list, then taps rows, buttons, menu items and context-menu items, and checks views,
 * toasts, dialogs and the two bound services. setUp starts a local HTTP server, routes the app's
 * HTTP traffic to it through the JVM proxy properties, fixes media durations, runs AsyncTasks
 * inline and registers both services for binding before any screen opens. Every action is followed
 * by runServices, which drains the main looper and feeds each started service its intent, so tests
 * keep the order act, run services, assert.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio359390 as the launcher opens it: Chorus (asset), Live Radio (stream), Episode 1 to 3 (the
 * podcast's). The tests do the host's part: they bind the services, run those started and deliver
 * the main looper's messages; the stand-in server, on a port of its own, is the JVM's HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio359390Test
{
    /**
     * Package prefix of the app's intent actions, joined to short names such as
     * audio.action.START.
     */
    private static final String X = "com.garvavan.dev.dangdut.koplo.karaoke.";
    /**
     * The single permission the ringtone tests grant or deny through onRequestPermissionsResult.
     */
    private static final String[] STORAGE = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Intents runServices has dispatched, oldest first; lastStarted reads the newest of a given
     * class from here, including SetRingtoneService intents that are recorded but never run.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * Bind intents from bindable, wrapped in FilterComparison so that equality follows
     * Intent.filterEquals and ignores extras; a queued intent equal to one of these counts as a
     * bind, not a start.
     */
    private final List<Intent.FilterComparison> binds = new ArrayList<>();
    /**
     * Created once per test, and the same instance both answers binds and receives onStartCommand,
     * so assertions on player.get() see what the screen drove.
     */
    private ServiceController<AudioService> player;
    private ServiceController<AudioCacheService> cache;
    private StubServer server;
    /**
     * URL of episode 1 on the local server; it keys the metadata stubs and the cache checks.
     */
    private String episode;
    /**
     * Set by open; tearDown dereferences it, so every test must open a screen.
     */
    private ActivityController<Audio359390> screen;

    @Before
    public void setUp() throws Exception
    {
        // StubServer(0) takes the port that getPort then reports; route aims the proxy at it.
        server = new StubServer(0).start();
        route(server.getPort());
        episode = server.url("/files/episode1.mp3");
        // Every source reports 60000 ms, which the playback test sees as the total time 1:00.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // AsyncTasks run on the calling thread, so a lookup such as track info is done before the
        // next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Code that checks the external storage state sees it as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Asset file descriptors map to the data source key "asset", the key the asset metadata is
        // registered under.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        AudioCacheService.registerMap("audio_cache.dat", null);
        // The audio service is bound with the START action; only an intent that matches it in
        // action and component is skipped as a bind.
        player = bindable(AudioService.class, new Intent(X + "audio.action.START", null, app, AudioService.class));
        cache = bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    @After
    public void tearDown()
    {
        // The screen is taken down before the services it bound.
        screen.pause().stop().destroy();
        player.destroy();
        cache.destroy();
        // Clearing the proxy properties keeps later tests in this JVM from sending HTTP to a
        // stopped port.
        server.stop();
        // Removes the file descriptor transform set in setUp.
        DataSource.reset();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
    }

    /** Sends the app's HTTP requests, to localhost too, to the server on the port. */
    private static void route(int port)
    {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        // An empty list lets no host bypass the proxy, so URLs naming localhost still reach the
        // server.
        System.setProperty("http.nonProxyHosts", "");
    }

    /** The host's part: the service handed to whoever binds it with this intent. */
    private <S extends Service> ServiceController<S> bindable(Class<S> type, Intent bind)
    {
        // create runs onCreate once; the controller is kept so tests call onStartCommand and
        // destroy on this same instance.
        final ServiceController<S> controller = Robolectric.buildService(type).create();
        binds.add(new Intent.FilterComparison(bind));
        // A bindService with this intent is answered with the binder from onBind, so the screen
        // talks to the instance the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), controller.get().onBind(bind));
        return controller;
    }

    /** Runs each service started (the host lists bound ones too) until none is left; not SetRingtoneService. */
    private void runServices() throws Exception
    {
        // Draining first delivers messages posted by the last action, which may queue more service
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
        // The loop ends only when the queue is empty after idling, so services started by other
        // services, or by their posted messages, run too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
        {
            final Class<?> type = Class.forName(intent.getComponent().getClassName());
            // The shadow queues bindService calls as well, so intents equal to a registered bind
            // are skipped; the add records every other intent before it is run.
            if (!binds.contains(new Intent.FilterComparison(intent)) && started.add(intent))
            {
                // Start commands go to the bound instances so their effect shows on the objects
                // the screen uses.
                if (type == AudioService.class || type == AudioCacheService.class)
                {
                    (type == AudioService.class ? player : cache).get().onStartCommand(intent, 0, 1);
                }
                else if (IntentService.class.isAssignableFrom(type) && type != SetRingtoneService.class)
                {
                    // onHandleIntent is protected, so it is invoked by reflection on a fresh
                    // instance, on this thread.
                    final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(Robolectric.buildService(type.asSubclass(Service.class), intent).create().get(), intent);
                }
            }
            // Idling after each service delivers its replies before the next intent is polled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Intent lastStarted(Class<?> type)
    {
        // reduce keeps the later of each pair, leaving the newest match, or null when none
        // matched, as the denied permission test expects.
        return started.stream().filter(intent -> intent.getComponent().getClassName().equals(type.getName()))
                .reduce((first, second) -> second).orElse(null);
    }

    /** The next activity the screen started with the action. */
    private static Intent started(Audio359390 activity, String action)
    {
        Intent intent;
        // Consumes and skips started activities with other actions until one with the wanted
        // action appears; one must have been started.
        while (!action.equals((intent = shadowOf(activity).getNextStartedActivity()).getAction()))
        {
        }
        return intent;
    }

    /** Taps the screen's row in the launcher and opens the screen it starts. */
    private Audio359390 open(int autoPlayTrack) throws Exception
    {
        // The launcher is fully set up so its list has laid-out children to click.
        final MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = launcher.findViewById(R.id.list);
        // The row is this class's position in main_classes, so the test follows the array if its
        // order changes.
        final int row = Arrays.asList(launcher.getResources().getStringArray(R.array.main_classes))
                .indexOf(Audio359390.class.getName());
        list.performItemClick(list.getChildAt(row), row, row);
        final Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio359390.class.getName(), intent.getComponent().getClassName());
        // The tests pass -1 when nothing should autoplay; open(1) starts row 1, Live Radio.
        screen = Robolectric.buildActivity(Audio359390.class, intent.putExtra("AutoPlayTrack", autoPlayTrack)).setup();
        // Running services lets the binds and the playlist load settle before the first assertion.
        runServices();
        return screen.get();
    }

    private void reopen() throws Exception
    {
        // The old screen goes first, because open overwrites screen and tearDown only reaches the
        // newest one.
        screen.pause().stop().destroy();
        open(-1);
    }

    /** The rows, laid out in a screen as high as given, 0 for all. */
    private static RecyclerView rows(Audio359390 activity, int height)
    {
        final RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Width is exactly 320; a height of 0 measures UNSPECIFIED so every row is laid out, while
        // a height such as 150 lays out only the rows that fit.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, height > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED));
        recycler.layout(0, 0, 320, height > 0 ? height : recycler.getMeasuredHeight());
        return recycler;
    }

    private static String text(View root, int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id)
    {
        // The decor view reaches views anywhere in the window, toolbar and controls included.
        return text(activity.getWindow().getDecorView(), id);
    }

    private void tap(Audio359390 activity, int id) throws Exception
    {
        activity.findViewById(id).performClick();
        runServices();
    }

    private void menu(Audio359390 activity, int id) throws Exception
    {
        // The item goes straight to the activity without the menu being opened.
        shadowOf(activity).clickMenuItem(id);
        runServices();
    }

    /** Long-presses a row and picks the item of the group from its context menu. */
    private void select(Audio359390 activity, int row, int group)
    {
        // A fresh menu filled by the row's own context-menu code replaces a real long press.
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        rows(activity, 0).getChildAt(row).createContextMenu(menu);
        int i = 0;
        // Finds the first item in the group; a group that is not in the menu ends the test with an
        // exception from getItem.
        while (menu.getItem(i).getGroupId() != group)
        {
            i++;
        }
        // The assert proves the screen handled the item; select runs no services, and pick adds
        // that step.
        assertTrue(activity.onContextItemSelected(menu.getItem(i)));
    }

    private void pick(Audio359390 activity, int row, int group) throws Exception
    {
        select(activity, row, group);
        runServices();
    }

    /** The track info dialog's view once the lookup is done. */
    private View trackInfo() throws Exception
    {
        // Running services first lets the lookup's result reach the dialog; the latest dialog must
        // be a showing support AlertDialog, whose scrollview holds the fields.
        runServices();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void opensWithItsExpandedPlaylistRefreshesItAndLoadsItLater() throws Exception
    {
        Audio359390 activity = open(-1);
        assertEquals("Dangdut Live Radio", activity.getTitle().toString());
        RecyclerView recycler = rows(activity, 0);
        // Five rows: Chorus, Live Radio, then the three episodes taken from the server's feed.
        assertEquals(5, recycler.getChildCount());
        assertEquals("Live Radio", text(recycler.getChildAt(1), R.id.row_title));
        assertEquals("Episode 3", text(recycler.getChildAt(4), R.id.row_title));
        menu(activity, R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Audio359390_PlaylistManager.readStatus(activity));
        // With the server stopped, five rows after reopening show that the refreshed list was
        // saved and loads without the network.
        server.stop();
        reopen();
        assertEquals(5, rows(screen.get(), 0).getChildCount());
    }

    @Test
    public void playsARowOrTheCurrentOneAndPausesStopsMovesAndSeeks() throws Exception
    {
        Audio359390 activity = open(-1);
        rows(activity, 0).getChildAt(1).performClick();
        runServices();
        assertEquals("Live Radio", text(activity, R.id.track_title));
        // 60000 ms from the media info provider shows as 1:00.
        assertEquals("1:00", text(activity, R.id.time_total));
        assertEquals("Playing", text(rows(activity, 0).getChildAt(1), R.id.row_state));
        tap(activity, R.id.pause);
        assertTrue(player.get().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Right after the pause the current time is in its hidden phase.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        tap(activity, R.id.play);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // Previous from Live Radio lands on Chorus and next returns; the second check reads the
        // service instead of the view.
        tap(activity, R.id.prev);
        assertEquals("Chorus", text(activity, R.id.track_title));
        tap(activity, R.id.next);
        assertEquals("Live Radio", player.get().getCurrentTitle());
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Progress 30000 with fromUser true is a seek by the user, shown as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        runServices();
        assertEquals("0:30", text(activity, R.id.time_current));
        menu(activity, R.id.stop);
        assertTrue(player.get().isStopped());
        assertEquals("No track", text(activity, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenusAreKeptAcrossARestart() throws Exception
    {
        Audio359390 activity = open(-1);
        tap(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        tap(activity, R.id.indicator_repeat);
        // The repeat indicator was tapped first, so ALL_TRACKS here comes from the menu item.
        menu(activity, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());
        reopen();
        Menu menu = screen.get().toolbar.getMenu();
        // The reopened screen's menu is prepared by hand so its checked items reflect the kept
        // modes.
        screen.get().onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        menu(screen.get(), R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.get().getShuffleMode());
    }

    @Test
    public void goesToTheCurrentTrack() throws Exception
    {
        Audio359390 activity = open(-1);
        menu(activity, R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        // Row 4 is Episode 3, now the current track.
        rows(activity, 0).getChildAt(4).performClick();
        activity.<RecyclerView>findViewById(R.id.recycler).scrollToPosition(0);
        // In a 150 pixel viewport scrolled to the top only rows 0 and 1 are visible, so Episode 3
        // is off screen.
        assertEquals(1, ((LinearLayoutManager) rows(activity, 150).getLayoutManager()).findLastVisibleItemPosition());
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // The last visible position 4 shows the list scrolled down to Episode 3 without any
        // services being run.
        assertEquals(4, ((LinearLayoutManager) rows(activity, 150).getLayoutManager()).findLastVisibleItemPosition());
    }

    @Test
    public void trackInfoOfAnAssetARemoteFileAndAStream() throws Exception
    {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Via Vallen");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(episode), MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Audio359390 activity = open(-1);
        // Row 0 is Chorus from the assets; group 6 opens the info dialog that trackInfo reads.
        pick(activity, 0, 6);
        assertEquals("Via Vallen", text(trackInfo(), R.id.artist_text));
        // Missing tags hide their lines: Chorus has no album, Episode 1 no artist.
        assertEquals(View.GONE, trackInfo().findViewById(R.id.album_line).getVisibility());
        pick(activity, 2, 6);
        assertEquals("2019", text(trackInfo(), R.id.year_text));
        assertEquals(View.GONE, trackInfo().findViewById(R.id.artist_line).getVisibility());
        pick(activity, 1, 6);
        // The stream's title joins its own title and the song from its status page, with
        // whitespace between.
        assertTrue(text(trackInfo(), R.id.title_text).matches("(?s)Live Radio\\s+Placeholder Song"));
        assertTrue(text(trackInfo(), R.id.shoutcast_text).contains("Max listeners: "));
        assertEquals("The live stream", text(trackInfo(), R.id.description_text));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionSteps() throws Exception
    {
        Audio359390 activity = open(-1);
        // The ringtone group on Chorus first asks for storage, with request code 1.
        pick(activity, 0, 1);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        runServices();
        assertEquals("Chorus", ((AudioItem) lastStarted(SetRingtoneService.class).getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
        // runServices never runs SetRingtoneService, so the test sends its completion broadcast
        // itself.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(SetRingtoneService.BROADCAST_RINGTONE_SET));
        runServices();
        assertEquals("The sound is set", ShadowToast.getTextOfLatestToast());
        // Without leave to change settings, the user is asked, then sent to the system's screen.
        shadowOf(app).grantPermissions(STORAGE);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED takes away leave to write settings.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        pick(activity, 2, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Consumes started activities up to the system's write settings screen.
        Intent settings = started(activity, Settings.ACTION_MANAGE_WRITE_SETTINGS);
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        runServices();
        // After returning from settings with leave granted, the type sent is 2,
        // RingtoneManager.TYPE_NOTIFICATION.
        assertEquals(2, lastStarted(SetRingtoneService.class).getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        pick(activity, 3, 3);
        // Group 3 on Episode 2 now needs no prompts and sends 4, RingtoneManager.TYPE_ALARM.
        assertEquals(4, lastStarted(SetRingtoneService.class).getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
    }

    @Test
    public void aDeniedPermissionSetsNoSound() throws Exception
    {
        Audio359390 activity = open(-1);
        pick(activity, 0, 3);
        // The request is answered with a denial under code 4, and no SetRingtoneService intent
        // follows.
        activity.onRequestPermissionsResult(4, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        runServices();
        assertNull(lastStarted(SetRingtoneService.class));
    }

    @Test
    public void sharesATrackAndTheApp() throws Exception
    {
        Audio359390 activity = open(-1);
        pick(activity, 1, 4);
        // The shared text holds the stream URL as the playlist names it, not the server's real
        // port, since requests reach the server through the proxy.
        assertEquals("Listening to Live Radio http://localhost:8765/stream", started(activity, Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_TEXT));
        menu(activity, R.id.share);
        assertEquals("Listening to Dangdut Koplo Karaoke", started(activity, Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsPlaysRewindsCancelsAndDeletesACachedCopy() throws Exception
    {
        Audio359390 activity = open(-1);
        // On Episode 1, group 12 downloads a copy, 19 deletes it and 11 downloads and plays it.
        pick(activity, 2, 12);
        assertTrue(cache.get().isCached(episode));
        pick(activity, 2, 19);
        assertFalse(cache.get().isCached(episode));
        pick(activity, 2, 11);
        assertTrue(cache.get().isCached(episode));
        assertEquals("Episode 1", player.get().getCurrentTitle());
        // A position of 30000 gives the rewind something to undo.
        player.get().seekTo(30000);
        pick(activity, 2, 18);
        assertEquals(0, player.get().getPosition());
        pick(activity, 2, 16);
        assertTrue(player.get().isPaused());
        pick(activity, 2, 17);
        assertTrue(player.get().isStopped());
        select(activity, 3, 12);
        // The download intent is taken off the queue and given to the cache service by hand,
        // skipping runServices, before the cancel is picked.
        cache.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        pick(activity, 3, 13);
        // The cancel reaches FileDownloader as an intent with the CANCEL action.
        assertEquals(X + "FileDownloader.action.CANCEL", lastStarted(FileDownloader.class).getAction());
    }

    @Test
    public void podcastDownloadModeDownloadsATrackBeforePlayingIt() throws Exception
    {
        // In DOWNLOAD mode a podcast row tap starts a cache download rather than playing at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("podcast_playback_mode", "DOWNLOAD").commit();
        Audio359390 activity = open(-1);
        rows(activity, 0).getChildAt(3).performClick();
        // peek leaves the intent queued for runServices, which downloads Episode 2 and then plays
        // it.
        assertEquals(X + "AudioCache.action.DOWNLOAD", shadowOf(app).peekNextStartedService().getAction());
        runServices();
        assertEquals("Episode 2", player.get().getCurrentTitle());
    }

    @Test
    public void autoplaysTheTrackTheIntentNamesAndSurvivesARotation() throws Exception
    {
        Audio359390 activity = open(1);
        assertEquals("Live Radio", player.get().getCurrentTitle());
        pick(activity, 1, 6);
        trackInfo();
        // recreate rebuilds the screen as a rotation would, with the track info dialog open.
        screen.recreate();
        runServices();
        activity = screen.get();
        assertEquals(5, rows(activity, 0).getChildCount());
        assertEquals("Live Radio", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("The live stream", text(trackInfo(), R.id.description_text));
        assertTrue(player.get().isPlaying());
    }

    @Test
    public void withoutAPlaylistTheControlsSaySo() throws Exception
    {
        // With the server stopped before opening, no playlist can be loaded.
        server.stop();
        Audio359390 activity = open(-1);
        assertEquals(0, rows(activity, 0).getChildCount());
        tap(activity, R.id.next);
        assertEquals("The playlist is not ready", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStreamWithoutAStatusPageIsNotAskedAgainButAnUnreachableOneIs() throws Exception
    {
        Audio359390 activity = open(-1);
        // Stopping the server makes the status lookup fail to connect: only the title shows and
        // the URL is not marked bad.
        server.stop();
        pick(activity, 1, 6);
        assertEquals("Live Radio", text(trackInfo(), R.id.title_text));
        assertNull(activity.lastBadUrl);
        // An HttpServer with no handlers answers every path with an error, so the stream has no
        // status page.
        HttpServer noStatus = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noStatus.start();
        route(noStatus.getAddress().getPort());
        pick(activity, 1, 6);
        noStatus.stop(0);
        // A reachable server without a status page marks the URL bad and hides the status line.
        assertEquals("http://localhost:8765/stream", activity.lastBadUrl);
        assertEquals(View.GONE, trackInfo().findViewById(R.id.shoutcast_line).getVisibility());
        select(activity, 1, 6);
        // The bad URL is not asked again, so selecting the stream starts no lookup task.
        assertNull(activity.trackInfoTask);
    }

    @Test
    public void unreadableItemsShowTheirOwnFieldsAndNoItemShowsAnError() throws Exception
    {
        // Reading episode 1's tags throws, so its dialog falls back to the item's own fields.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(episode), new IllegalArgumentException());
        Audio359390 activity = open(-1);
        pick(activity, 2, 6);
        assertEquals("Episode 1", text(trackInfo(), R.id.title_text));
        assertEquals(View.GONE, trackInfo().findViewById(R.id.year_line).getVisibility());
        // Pointing the playlist at a missing folder makes the asset unreadable; its description
        // still comes from the item.
        Audio359390_PlaylistManager.getCurrentPlaylist().folder = "missing";
        pick(activity, 0, 6);
        assertEquals("Sing along", text(trackInfo(), R.id.description_text));
        // Dialog 3 with no selected item ends in the error toast.
        activity.showDialog(3);
        runServices();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }
}
