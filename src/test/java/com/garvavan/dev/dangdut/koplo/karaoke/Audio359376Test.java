/*
 * Robolectric end-to-end tests of the Audio359376 screen with its AudioService and
 * AudioCacheService. Each test opens the screen from MainActivity's list, then drives rows,
 * buttons, menus and context menus. It checks the player, the views, toasts, dialogs and started
 * intents. The helpers play the host's part: services are built by hand and bound through the
 * shadow application, runServices delivers started commands, and AsyncTasks run inline. Tracks
 * come from a StubServer on port 8765, which each test starts fresh and tearDown stops.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListView;
import android.widget.TextView;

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

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio359376Test
{
    /**
     * The URL of the playlist's third row, "Song One"; retriever and player setups key on it, and
     * the share test expects it in the text.
     */
    private static final String SONG = "http://localhost:8765/files/song1.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every service controller a test has built, keyed by class. runServices delivers commands to
     * them and tearDown destroys them all.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private StubServer server;
    /**
     * The screen under test; open and launch set it, and tearDown closes it only when one was set.
     */
    private ActivityController<Audio359376> screen;

    @Before
    public void setUp() throws Exception
    {
        // The cache service keeps its maps in a static registry, shared by every test.
        AudioCacheService.registerMap("audio_cache.dat", null);
        // The tracks' address names the stand-in server's own port; another run may hold it a while.
        for (long end = System.nanoTime() + 300_000_000_000L; server == null; Thread.sleep(200))
        {
            // A BindException means the port is still held; any other failure ends setUp at once.
            try
            {
                server = new StubServer(8765).start();
            }
            catch (java.net.BindException e)
            {
                if (System.nanoTime() > end)
                {
                    throw e;
                }
            }
        }
        // Every source reports a 60000 ms length and prepares with no delay, which is why a
        // playing track shows 1:00 as its total.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // AsyncTasks run on the calling thread as soon as they are executed, so info lookups
        // finish inside the action that started them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Built and registered before any screen opens, so a screen binding either service
        // receives these instances' binders.
        bindable(AudioService.class);
        bindable(AudioCacheService.class);
    }

    @After
    public void tearDown()
    {
        if (screen != null)
        {
            // Closed in Android's order before the services go, so the screen is gone before the
            // services it uses are destroyed.
            screen.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : services.values())
        {
            service.destroy();
        }
        server.stop();
        // Clears the file-descriptor transform one test sets, which would otherwise carry into
        // later tests.
        DataSource.reset();
    }

    /** The host's part: a bound service handed to whoever binds it. */
    private void bindable(Class<? extends Service> type)
    {
        final ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
        services.put(type, controller);
        final ComponentName name = new ComponentName(app, type);
        // AudioService's binder is registered by component name. The cache service's binder is
        // registered for one intent, its START action with its component, so only a bind with that
        // intent receives it.
        if (type == AudioService.class)
        {
            shadowOf(app).setComponentNameAndServiceForBindService(name, controller.get().onBind(new Intent(app, type)));
        }
        else
        {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.action.START", null, app, type), name,
                    controller.get().onBind(new Intent(app, type)));
        }
    }

    /**
     * The host's part: hands each started service the commands sent to it, then runs each
     * IntentService's queue on its own worker, until no service is started any more.
     */
    private void runServices() throws Exception
    {
        do
        {
            // Idles first so that work posted by the action under test, such as startService
            // calls, has happened before the queue is read.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            {
                // The class comes from the intent's component, so every started intent must name
                // its service explicitly.
                final Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                if (!services.containsKey(type))
                {
                    // A service that was started but never bound is built on demand. An
                    // IntentService's worker looper is paused at once, so its queue runs only when
                    // this loop idles it.
                    services.put(type, Robolectric.buildService(type).create());
                    if (worker(type) != null)
                    {
                        shadowOf(worker(type)).pause();
                    }
                }
                // startId 1 for every command; for an IntentService this queues the intent on the
                // paused worker instead of handling it.
                services.get(type).get().onStartCommand(intent, 0, 1);
            }
            for (Class<?> type : services.keySet())
            {
                if (worker(type) != null)
                {
                    // Handles every queued command on its worker; whatever the worker posts back
                    // runs in the main idle that follows.
                    shadowOf(worker(type)).idle();
                }
            }
            // The loop repeats while these idles have queued another start, so commands that start
            // further commands all run before the helper returns.
            shadowOf(Looper.getMainLooper()).idle();
        }
        while (shadowOf(app).peekNextStartedService() != null);
    }

    private Looper worker(Class<?> type) throws Exception
    {
        if (!IntentService.class.isAssignableFrom(type))
        {
            return null;
        }
        // IntentService keeps its worker Looper in the private field mServiceLooper; reflection
        // reads it so the test can pause and idle that thread.
        final Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        return (Looper) looper.get(services.get(type).get());
    }

    /** Opens the screen from the launcher, as a user taps its row; the host runs what it starts. */
    private Audio359376 open(Intent extras) throws Exception
    {
        launch(extras);
        runServices();
        return screen.get();
    }

    private void launch(Intent extras)
    {
        // Reached as a user reaches it: MainActivity lists the classes of R.array.main_classes,
        // and the row clicked is at the index of Audio359376's class name in that array.
        final MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = launcher.findViewById(R.id.list);
        final int row = java.util.Arrays.asList(app.getResources().getStringArray(R.array.main_classes))
                .indexOf(Audio359376.class.getName());
        list.performItemClick(list.getChildAt(row), row, row);
        // The launcher's started intent is taken from the shadow, given the extras, and launched
        // by Robolectric, so the extras reach the screen's onCreate.
        final Intent intent = shadowOf(launcher).getNextStartedActivity();
        if (extras != null)
        {
            intent.putExtras(extras);
        }
        // setup runs create, start, postCreate and resume and makes the screen visible; services
        // started meanwhile wait for runServices.
        screen = Robolectric.buildActivity(Audio359376.class, intent).setup();
    }

    private static RecyclerView rows(Audio359376 activity)
    {
        final RecyclerView recycler = activity.findViewById(R.id.recycler);
        // RecyclerView makes row views only in layout; a 2000 px high layout gives room for all
        // seven rows, which the tests then reach by getChildAt with the row index.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 320, 2000);
        return recycler;
    }

    private static String text(Audio359376 activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private AudioService player()
    {
        return (AudioService) services.get(AudioService.class).get();
    }

    private void tap(Audio359376 activity, int id) throws Exception
    {
        activity.findViewById(id).performClick();
        runServices();
    }

    /** Picks an item of the options menu, a submenu's included. */
    private void menu(Audio359376 activity, int id) throws Exception
    {
        // Drives the toolbar's menu directly, without opening the overflow or any submenu on
        // screen.
        activity.toolbar.getMenu().performIdentifierAction(id, 0);
        runServices();
    }

    /** Long-presses a row and picks the item of the given group in its context menu. */
    private void choose(Audio359376 activity, int row, int group) throws Exception
    {
        // ContextMenuBuilder is a hidden platform class, so it is built by reflection; the row
        // then fills it as a long press would.
        final ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(activity);
        rows(activity).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getItem(i).getGroupId() == group)
            {
                // The first item of the group goes straight to onContextItemSelected; a row
                // offering no item of that group fails the test.
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("No item of group " + group);
    }

    private void context(Audio359376 activity, int row, int group) throws Exception
    {
        choose(activity, row, group);
        runServices();
    }

    /**
     * Shows a row's track info. Robolectric prepares a managed dialog only when it makes it, where
     * Android prepares it at each showing: the dialog of an earlier showing is dropped.
     */
    private Dialog info(Audio359376 activity, int row) throws Exception
    {
        activity.removeDialog(2);
        // Group 6 is the track info choice, which shows the dialog read back below.
        context(activity, row, 6);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id)
    {
        final TextView view = dialog.findViewById(id);
        // A hidden field reads as null, so tests can check that a missing tag hides its line, like
        // the artist of the remote track.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void press(int button)
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idles after the click, so the dialog's dismissal and anything it posts are done before
        // the test checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensFromLauncherWithItsExpandedPlaylist() throws Exception
    {
        final Audio359376 activity = open(null);
        assertEquals(activity.getString(R.string.Audio359376_activity_title), activity.getTitle().toString());
        final RecyclerView recycler = rows(activity);
        // Two assets, a file, a stream, and the podcast's three episodes.
        assertEquals(7, recycler.getAdapter().getItemCount());
        assertEquals("Intro", ((TextView) recycler.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Episode 1", ((TextView) recycler.getChildAt(4).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception
    {
        final Audio359376 activity = open(null);
        // Row 1 is "Chorus"; the click sends commands that runServices hands to AudioService.
        rows(activity).getChildAt(1).performClick();
        runServices();
        assertTrue(player().isPlaying());
        assertEquals("Chorus", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // 1:00 comes from the 60000 ms length every source reports in setUp.
        assertEquals("1:00", text(activity, R.id.time_total));
    }

    @Test
    public void pauseBlinksTheTimeThenStopNextPreviousAndSeekFollow() throws Exception
    {
        final Audio359376 activity = open(null);
        rows(activity).getChildAt(1).performClick();
        runServices();
        // idleFor moves the main looper's clock two seconds forward and runs the progress updates
        // due in that time, giving 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("0:02", text(activity, R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        tap(activity, R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // While paused, the current time blinks, so its visibility now and 500 ms later must
        // differ.
        final int shown = activity.findViewById(R.id.time_current).getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(shown == activity.findViewById(R.id.time_current).getVisibility());
        tap(activity, R.id.play);
        assertTrue(player().isPlaying());
        final Bundle progress = new Bundle();
        // The accessibility set-progress action moves the seek bar as a drag would; the value is
        // in milliseconds, so 30000 gives a position of 30 s and "0:30".
        progress.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, 30000f);
        activity.findViewById(R.id.seekbar).performAccessibilityAction(android.R.id.accessibilityActionSetProgress, progress);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, player().getPosition() / 1000);
        assertEquals("0:30", text(activity, R.id.time_current));
        // Next goes from Chorus on row 1 to Song One on row 2, and previous comes back.
        tap(activity, R.id.next);
        assertEquals("Song One", text(activity, R.id.track_title));
        tap(activity, R.id.prev);
        assertEquals("Chorus", text(activity, R.id.track_title));
        // After stop the title shows no_track and the time returns to 0:00; play then starts
        // Chorus again.
        menu(activity, R.id.stop);
        assertTrue(player().isStopped());
        assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        tap(activity, R.id.play);
        assertEquals("Chorus", text(activity, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndSubmenusAreKeptAcrossARestart() throws Exception
    {
        Audio359376 activity = open(null);
        // Each indicator tap changes a mode and shows a toast; the first repeat tap gives
        // ONE_TRACK.
        tap(activity, R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        tap(activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        menu(activity, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        menu(activity, R.id.shuffle_mode_off);
        menu(activity, R.id.shuffle_mode_on);
        // Only the screen is closed; AudioService lives on, so the reopened screen's checked menu
        // items reflect the modes it kept.
        screen.pause().stop().destroy();
        activity = open(null);
        assertTrue(activity.toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(activity.toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        // A repeat tap from ALL_TRACKS turns repeat off, as its toast says.
        tap(activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackSaysNoneIsPlaying() throws Exception
    {
        final Audio359376 activity = open(null);
        menu(activity, R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetARemoteFileAndAStream() throws Exception
    {
        // Every file descriptor resolves to the data source "asset", so the artist added for
        // "asset" is what the asset rows read.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Via Vallen");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SONG), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Koplo Hits");
        final Audio359376 activity = open(null);
        // Row 1 is an asset, row 2 the remote SONG and row 3 the stream, whose info comes from
        // StreamInfoTask reading StubServer's status page.
        Dialog dialog = info(activity, 1);
        assertEquals("Chorus", text(dialog, R.id.title_text));
        assertEquals("Via Vallen", text(dialog, R.id.artist_text));
        assertEquals("Sing along", text(dialog, R.id.description_text));
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        dialog = info(activity, 2);
        assertEquals("Song One", text(dialog, R.id.title_text));
        assertEquals("Koplo Hits", text(dialog, R.id.album_text));
        assertNull(text(dialog, R.id.artist_text));
        dialog = info(activity, 3);
        // The stream's title is joined to the status page's description with a blank line, and its
        // status text includes the peak listener count of 12.
        assertEquals("Live Radio\n\nPlaceholder Song", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_peak_listeners, 12)));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundThroughThePermissionSteps() throws Exception
    {
        // Registers SetRingtoneServiceTest.MediaStoreStandIn under MediaStore.AUTHORITY, so the
        // ringtone commands' MediaStore calls reach a provider inside the test.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class, MediaStore.AUTHORITY);
        final AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // With write-settings denied, the first choice opens a dialog whose positive button starts
        // the system's manage-write-settings screen for a result.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        final Audio359376 activity = open(null);
        context(activity, 0, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        final Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // Allowing it and returning RESULT_OK resumes the steps, which next ask for
        // WRITE_EXTERNAL_STORAGE.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered by calling onRequestPermissionsResult directly; runServices then
        // runs the command it leads to.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        runServices();
        // With both permissions held, the next two choices go straight through, and the loop
        // expects a default sound for ringtone, notification and alarm.
        context(activity, 0, 2);
        context(activity, 1, 3);
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM})
        {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
    }

    @Test
    public void sharesATrackAndTheApp() throws Exception
    {
        final Audio359376 activity = open(null);
        context(activity, 2, 4);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Sharing a track puts its title and URL into the listening_to text; the menu's share
        // names the app instead.
        assertEquals(activity.getString(R.string.listening_to, "Song One " + SONG), share.getStringExtra(Intent.EXTRA_TEXT));
        menu(activity, R.id.share);
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsCancelsRewindsAndDeletesACachedCopy() throws Exception
    {
        final Audio359376 activity = open(null);
        final AudioCacheService cache = (AudioCacheService) services.get(AudioCacheService.class).get();
        // The download fetches SONG from StubServer and finishes within runServices, leaving the
        // item DOWNLOADED with its file at getCachePath.
        context(activity, 2, 12);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(SONG).state);
        final File copy = new File(cache.getCachePath(SONG));
        assertTrue(copy.exists());
        context(activity, 2, 19);
        assertFalse(copy.exists());
        // After the copy was deleted, this choice brings the file back and plays Song One.
        context(activity, 2, 11);
        assertTrue(copy.exists());
        assertTrue(player().isPlaying());
        assertEquals("Song One", text(activity, R.id.track_title));
        // Seeking to 20 s first makes the rewind to 0 and "0:00" meaningful.
        player().seekTo(20000);
        context(activity, 2, 18);
        assertEquals(0, player().getPosition());
        assertEquals("0:00", text(activity, R.id.time_current));
        final String episode = "http://localhost:8765/files/episode2.mp3";
        // choose does not run services, so the download and its cancel are both queued before
        // either runs; the episode then ends CANCELLED with no file.
        choose(activity, 5, 12);
        choose(activity, 5, 13);
        runServices();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(episode).state);
        assertFalse(new File(cache.getCachePath(episode)).exists());
    }

    @Test
    public void playsAnEpisodeInThePodcastPlaybackModeOfTheSettings() throws Exception
    {
        // Written before the screen opens, so the episode click on row 4 is played in DOWNLOAD
        // mode.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("podcast_playback_mode", "DOWNLOAD").commit();
        final Audio359376 activity = open(null);
        rows(activity).getChildAt(4).performClick();
        runServices();
        assertTrue(player().isPlaying());
        assertEquals("Episode 1", text(activity, R.id.track_title));
    }

    @Test
    public void autoPlaysTheTrackOfTheExtra() throws Exception
    {
        final Bundle extras = new Bundle();
        // AutoPlayTrack is a zero-based row index: 2 is Song One.
        extras.putInt("AutoPlayTrack", 2);
        final Audio359376 activity = open(new Intent().putExtras(extras));
        assertTrue(player().isPlaying());
        assertEquals("Song One", text(activity, R.id.track_title));
    }

    @Test
    public void survivesARotationWhilePlaying() throws Exception
    {
        rows(open(null)).getChildAt(1).performClick();
        runServices();
        // recreate rebuilds the activity with its saved state while the services and the player
        // carry on.
        screen.recreate();
        runServices();
        final Audio359376 activity = screen.get();
        assertEquals(7, rows(activity).getAdapter().getItemCount());
        assertEquals("Chorus", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertTrue(player().isPlaying());
    }

    @Test
    public void aRotationWhileAnAssetsInfoIsFetchedFetchesItAgain() throws Exception
    {
        final Audio359376 activity = open(null);
        // A do-nothing executor keeps the info task from ever running, so the screen is saved
        // mid-fetch; the inline executor is restored before the new screen starts.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        choose(activity, 0, 6);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final Bundle state = new Bundle();
        screen.saveInstanceState(state).pause().stop().destroy();
        // Built from the saved Bundle; the new screen must start the lookup again to show row 0's
        // info, "Intro".
        screen = Robolectric.buildActivity(Audio359376.class, activity.getIntent()).setup(state);
        // Android shows the saved progress dialog again; Robolectric keeps no managed dialogs.
        screen.get().showDialog(3);
        runServices();
        assertEquals("Intro", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void openedAgainWhileItsManagerLoadsItShowsTheListTheManagerHolds() throws Exception
    {
        open(null);
        // Closing the screen leaves AudioService and the manager's preferences in place; the write
        // below marks a load as running there.
        screen.pause().stop().destroy();
        // The manager has begun another load, whose broadcast this screen won't hear.
        app.getSharedPreferences("com.garvavan.dev.dangdut.koplo.karaoke.Audio359376.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        launch(null);
        // No runServices here, so the seven rows must come from the list the manager already
        // holds.
        assertEquals(7, rows(screen.get()).getAdapter().getItemCount());
    }

    @Test
    public void beforeItsPlaylistIsReadyThereIsNoTrackToMoveTo() throws Exception
    {
        // launch without runServices leaves the playlist unloaded, so there are no rows and next
        // reports error_no_playlist.
        launch(null);
        final Audio359376 activity = screen.get();
        assertEquals(0, rows(activity).getChildCount());
        activity.findViewById(R.id.next).performClick();
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnreadableItemShowsItsOwnInfoAndAPlaybackError() throws Exception
    {
        // Both the retriever and the player fail for SONG. The info dialog falls back to the row's
        // own title with no tags, and playback stops with audio_service_error in the title view.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(SONG), new IllegalArgumentException());
        ShadowMediaPlayer.addException(DataSource.toDataSource(SONG), new IOException());
        final Audio359376 activity = open(null);
        final Dialog dialog = info(activity, 2);
        assertEquals("Song One", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.album_text));
        rows(activity).getChildAt(2).performClick();
        runServices();
        assertTrue(player().isStopped());
        assertEquals(activity.getString(R.string.audio_service_error, "Song One"), text(activity, R.id.track_title));
    }

    @Test
    public void aDeniedPermissionSetsNoSound() throws Exception
    {
        final Audio359376 activity = open(null);
        context(activity, 0, 3);
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Denying storage access ends the steps, so no alarm sound is set.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        runServices();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // Write-settings is denied this time. Activities started earlier are cleared, so the check
        // after the negative button sees only what that button started, which must be nothing.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ERRORED);
        context(activity, 0, 2);
        shadowOf(activity).clearNextStartedActivities();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
