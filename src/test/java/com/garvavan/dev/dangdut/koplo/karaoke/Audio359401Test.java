/*
 * Drives the Audio359401 playlist screen under Robolectric against a local HTTP server. Most tests
 * save a three-item playlist of an asset, a remote file and a stream before opening the screen, so
 * it loads without the podcast feed. setUp creates the audio and cache services and registers them
 * so that the screen's binds connect to those same instances. After each action host plays the
 * platform's part, draining the main looper and dispatching each queued start intent to a bound
 * service or to a fresh IntentService until the queue is empty. tearDown destroys the screen, then
 * the services, then the server.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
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
import android.view.MenuItem;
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
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist screen Audio359401 as the launcher opens it. The tests do the host's part: they hand
 * the bound services to the screen, run the services it starts and deliver the main looper's work.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio359401Test
{
    /**
     * Package prefix of the app's intent actions.
     */
    private static final String X = "com.garvavan.dev.dangdut.koplo.karaoke.";
    /** The row's context menu groups. */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, INFO = 6, DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12,
            CANCEL = 13, REWIND = 18, DELETE = 19;
    /**
     * The application every service and screen in a test shares.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The exact intents the screen binds with; host compares queued intents against them, so a
     * bind the shadow queues is never run as a start.
     */
    private final Intent bindAudio = new Intent(X + "audio.action.START", null, app, AudioService.class);
    private final Intent bindCache = new Intent(app, AudioCacheService.class);
    private StubServer server;
    /**
     * Created in setUp and shared: the instance handed out on bind is the one host starts and the
     * tests inspect.
     */
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    /**
     * Null until a test builds a screen.
     */
    private ActivityController<Audio359401> screen;

    @Before
    public void setUp() throws Exception
    {
        server = new StubServer(0).start();
        // Every source lasts 5000 ms, giving a seekbar maximum of 5000 and a total of 0:05.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerMap("audio_cache.dat", null);
        // Clears the manager's loaded playlist, which is held at class level and so outlives a
        // test.
        Audio359401_PlaylistManager.setLoadedPlaylist(null);
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // The screen's binds with these intents receive the binders of the services created above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindAudio, new ComponentName(app, AudioService.class),
                audio.get().onBind(bindAudio));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, new ComponentName(app, AudioCacheService.class),
                cache.get().onBind(bindCache));
    }

    /** LocalBroadcastManager outlives a test: the screen's receivers and the services go with it. */
    @After
    public void tearDown()
    {
        // screen is null when no screen was built, and a destroyed screen must not be destroyed
        // twice.
        if (screen != null && !screen.get().isDestroyed())
        {
            screen.pause().stop().destroy();
        }
        audio.destroy();
        cache.destroy();
        server.stop();
        DataSource.reset();
    }

    /** Runs the services the app started, as Android would; a bind starts nothing. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void host() throws Exception
    {
        idle();
        // The update step idles after each service so that its posted replies arrive before the
        // next poll; the loop ends once idling leaves nothing queued.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle())
        {
            final Class type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class && !intent.filterEquals(bindAudio))
            {
                // Start commands go through the bound instance's controller, so onStartCommand
                // runs on the object the screen uses.
                audio.withIntent(intent).startCommand(0, 1);
            }
            else if (type == AudioCacheService.class && !intent.filterEquals(bindCache))
            {
                cache.withIntent(intent).startCommand(0, 1);
            }
            else if (IntentService.class.isAssignableFrom(type))
            {
                // Every other IntentService, FileDownloader and SetRingtoneService included, gets
                // a new instance per intent and handles it on this thread.
                Robolectric.buildIntentService(type, intent).create().handleIntent();
            }
        }
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen's list as the app saved it before: an asset, a remote file and a stream. */
    private Audio359401 open(String asset, Intent intent) throws Exception
    {
        // Entry i of each array describes one item: the given asset as Intro, the remote song as
        // Song and the stream as Live, each with its description and type.
        final Playlist list = new Playlist.PlaylistExpander("Audio359401/playlist_827305_495624_359401", null).expand(
                new String[] {asset, server.url("/files/song.mp3"), server.url("/stream")}, new String[] {"Intro", "Song",
                "Live"}, new String[] {"Opening", "Remote", "On air"}, new String[] {"asset", "file", "stream"}).build();
        // Saving under the screen's playlist file makes it show this list instead of building one
        // from the feed.
        new Playlist.PlaylistLoader(list).save(app, "Audio359401_playlist.json");
        return open(intent);
    }

    private Audio359401 open(Intent intent) throws Exception
    {
        // setup runs create through resume; host then runs whatever the screen started while
        // loading.
        screen = Robolectric.buildActivity(Audio359401.class, intent).setup();
        host();
        return screen.get();
    }

    private Audio359401 open() throws Exception
    {
        // intro.wav is the readable asset; other tests pass gone.wav for an asset that cannot be
        // read.
        return open("intro.wav", launch());
    }

    /** Taps the screen's row in the launcher; the intent the tap starts. */
    private Intent launch()
    {
        final MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The item click needs only the position, so no row view is passed.
        final int row = java.util.Arrays.asList(launcher.getResources().getStringArray(R.array.main_classes))
                .indexOf(Audio359401.class.getName());
        ((ListView) launcher.findViewById(R.id.list)).performItemClick(null, row, row);
        final Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio359401.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private List<String> rows()
    {
        final List<String> rows = new ArrayList<>();
        // Each row is scrolled into view and laid out before it is read, since the recycler keeps
        // holders only for laid-out positions.
        for (int i = 0; i < ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter().getItemCount(); i++)
        {
            ((RecyclerView) screen.get().findViewById(R.id.recycler)).scrollToPosition(i);
            idle();
            rows.add(text(row(i), R.id.row_title));
        }
        return rows;
    }

    private View row(int position)
    {
        // The position must be laid out, or there is no holder to read.
        return ((RecyclerView) screen.get().findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String text(int id)
    {
        // The content view holds both the toolbar and the player controls.
        return text(screen.get().findViewById(android.R.id.content), id);
    }

    private boolean shown(int id)
    {
        return screen.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception
    {
        screen.get().findViewById(id).performClick();
        host();
    }

    private void menu(int id) throws Exception
    {
        shadowOf(screen.get()).clickMenuItem(id);
        host();
    }

    /** Long-presses a row and picks the context menu's item of the group. */
    private void choose(int position, int group)
    {
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
        row(position).createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++)
        {
            // Keeps the last item in the group; chosen stays null when the group is absent.
            chosen = menu.getItem(i).getGroupId() == group ? menu.getItem(i) : chosen;
        }
        screen.get().onContextItemSelected(chosen);
        // Only the looper runs here; tests call host themselves when the item starts a service.
        idle();
    }

    private static String toast()
    {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String info(int id)
    {
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        final TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // Returning null for a hidden line lets one list assert both shown and hidden fields.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void showsItsArraysExpandedByItsManagerAndRefreshes() throws Exception
    {
        StubServer feed = null;   // the arrays' podcast feed, on the stand-in's own port
        // Up to 600 tries 200 ms apart, about two minutes, waiting for the fixed port.
        for (int tries = 0; feed == null && tries < 600; tries++)
        {
            try
            {
                feed = new StubServer(8765).start();
            }
            catch (BindException e)
            {
                Thread.sleep(200);   // another run's stand-in holds the port for a while
            }
        }
        assertTrue("port 8765 stayed busy", feed != null);
        try
        {
            // No playlist is saved here, so the screen's manager builds it from its arrays and the
            // feed: Intro followed by the three episodes.
            final Audio359401 activity = open(launch());
            assertEquals(Arrays.asList("Intro", "Episode 1", "Episode 2", "Episode 3"), rows());
            assertEquals(activity.getString(R.string.Audio359401_activity_title), activity.getTitle().toString());
            shadowOf(activity).clickMenuItem(R.id.refresh);
            final MenuItem refresh = activity.toolbar.getMenu().findItem(R.id.refresh);
            // The refresh item's action view stays expanded while the refresh is pending and
            // collapses once host has run it.
            assertTrue(refresh.isActionViewExpanded());
            host();
            assertFalse(refresh.isActionViewExpanded());
            assertEquals(PlaylistStatus.SAVED, Audio359401_PlaylistManager.readStatus(activity));
        }
        finally
        {
            feed.stop();
        }
    }

    @Test
    public void playsATappedRowPausesAndPlaysOnWithThePlayButton() throws Exception
    {
        open();
        assertEquals(Arrays.asList("Intro", "Song", "Live"), rows());
        row(1).performClick();
        host();
        // The tapped Song plays for 5000 ms, shown as 0:05, and its row reports Playing.
        assertEquals(Arrays.asList("Song", "0:05", "Playing"), Arrays.asList(text(R.id.track_title), text(R.id.time_total),
                text(row(1), R.id.row_state)));
        assertFalse(shown(R.id.play));
        // Two seconds of playback put the pause position past zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(R.id.pause);
        final int pausedAt = audio.get().getPosition();
        assertTrue(audio.get().isPaused() && shown(R.id.play));
        assertFalse(shown(R.id.time_current));   // the paused time blinks
        click(R.id.play);
        // A position at or past the pause point shows play went on from there rather than from the
        // start.
        assertTrue(audio.get().isPlaying() && audio.get().getPosition() >= pausedAt && shown(R.id.time_current));
        assertEquals("Song", audio.get().getCurrentTitle());
    }

    @Test
    public void nextPreviousSeekAndStopFollowTheService() throws Exception
    {
        final Audio359401 activity = open();
        row(0).performClick();
        host();
        click(R.id.next);
        assertEquals("Song", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Intro", text(R.id.track_title));
        final SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The seekbar's maximum is the track length reported by the media info provider.
        assertEquals(5000, seekBar.getMax());
        // Progress 3000 of 5000 with fromUser true is a user seek; idling alone brings the
        // position to 3000, shown as 0:03.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        idle();
        assertEquals(3000, audio.get().getPosition());
        assertEquals("0:03", text(R.id.time_current));
        menu(R.id.stop);
        assertTrue(audio.get().isStopped() && shown(R.id.play));
        // After stop the title falls back to no_track and the time resets to 0:00.
        assertEquals(Arrays.asList(app.getString(R.string.no_track), "0:00"), Arrays.asList(text(R.id.track_title),
                text(R.id.time_current)));
    }

    @Test
    public void shuffleAndRepeatFromSubmenusAndButtonsAreKeptAcrossARestartAndGoToCurrentTrack() throws Exception
    {
        open();
        menu(R.id.shuffle_mode_on);
        // The menu turned shuffle on, so the indicator tap turns it off again.
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), toast());
        click(R.id.indicator_repeat);
        // After two repeat taps the toast reports that all songs repeat; the menu then sets
        // single-track repeat.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), toast());
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
        // The screen is rebuilt through the launcher; its checked menu items come from the kept
        // modes.
        screen.pause().stop().destroy();
        final Audio359401 restarted = open(launch());
        assertTrue(restarted.toolbar.getMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(restarted.toolbar.getMenu().findItem(R.id.shuffle_mode_off).isChecked());
        menu(R.id.goto_current_track);
        // Nothing has been played, so there is no current track to go to.
        assertEquals(app.getString(R.string.no_current_track), toast());
    }

    @Test
    public void trackInfoShowsTheStatusOfAStreamAndTheTagsOfAnAssetAndARemoteFile() throws Exception
    {
        // The asset's file descriptor maps to the key "asset" so its artist tag can be found.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST,
                "Via Vallen");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(server.url("/files/song.mp3")),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Koplo Hits");
        open();
        choose(2, INFO);
        // The stream's title line is its own title, a blank line, then the song its status page
        // reports.
        assertEquals("Live\n\nPlaceholder Song", info(R.id.title_text));
        assertTrue(info(R.id.shoutcast_text).startsWith("Online\nListeners: 3 (2 unique)"));
        choose(0, INFO);
        // The asset shows its tag and description, and its status line is hidden.
        assertEquals(Arrays.asList("Intro", "Via Vallen", "Opening", null), Arrays.asList(info(R.id.title_text),
                info(R.id.artist_text), info(R.id.description_text), info(R.id.shoutcast_text)));
        choose(1, INFO);
        // The remote file shows its album tag and hides the artist line it has no tag for.
        assertEquals(Arrays.asList("Koplo Hits", null), Arrays.asList(info(R.id.album_text), info(R.id.artist_text)));
    }

    private void writeSettings(int mode)
    {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), mode);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionSteps() throws Exception
    {
        // The MediaStore authority is served by a provider class from SetRingtoneServiceTest, so
        // the ringtone service's inserts have somewhere to go.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // With leave to write settings refused, the ringtone choice first shows a dialog whose
        // positive button opens the system page.
        writeSettings(AppOpsManager.MODE_ERRORED);
        final Audio359401 activity = open();
        choose(0, RINGTONE);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        final Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);   // granted on the system page
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // Back from the system page with leave granted, the screen asks for storage, using the
        // group number as request code.
        assertEquals(RINGTONE, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(RINGTONE, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // With both granted, notification and alarm need no prompts, and one host runs all three
        // SetRingtoneService intents.
        choose(0, NOTIFICATION);
        choose(0, ALARM);
        host();
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM})
        {
            // Each default sound now points into the external MediaStore audio table.
            assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, type).toString().startsWith(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
        }
    }

    @Test
    public void sharesATrackAndTheApp() throws Exception
    {
        final Audio359401 activity = open();
        choose(1, SHARE);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text carries the item's URL, here the server's real URL.
        assertEquals("Listening to Song " + server.url("/files/song.mp3"), sent.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.share);
        sent = shadowOf(activity).getNextStartedActivity();
        // The app share names the station from AppInfo.
        assertEquals(app.getString(R.string.listening_to, AppInfo.getStationName(app, AppInfo.getStationNameId(app))),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsCancelsDownloadsAndPlaysRewindsAndDeletesARemoteTrack() throws Exception
    {
        final String song = server.url("/files/song.mp3");
        open();
        choose(1, DOWNLOAD);
        // The download intent is taken off the queue without being run, so it can be handled after
        // the cancel.
        final Intent download = shadowOf(app).getNextStartedService();
        choose(1, CANCEL);
        // Android hands the downloader the cancel at once, while the download waits in its queue.
        final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // The same downloader gets the cancel through onStartCommand before the queued download is
        // handled.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        downloader.onHandleIntent(download);
        host();
        // The cache records the cancelled download.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.get().getItem(song).state);
        choose(1, DOWNLOAD_AND_PLAY);
        host();
        // The cached copy is a real file, checked again after the delete.
        final File copy = new File(cache.get().getCachePath(song));
        assertTrue(cache.get().isCached(song) && copy.exists());
        assertTrue(audio.get().isPlaying() && audio.get().getCurrentTitle().equals("Song"));
        // Two seconds in, rewinding brings the position back under one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        choose(1, REWIND);
        assertTrue(audio.get().getPosition() < 1000);
        choose(1, DELETE);
        host();
        assertFalse(cache.get().isCached(song) || copy.exists());
    }

    @Test
    public void autoplaysTheTrackOfTheIntentsExtra() throws Exception
    {
        // AutoPlayTrack 1 plays Song once the playlist loads.
        open("intro.wav", launch().putExtra("AutoPlayTrack", 1));
        assertEquals("Song", text(R.id.track_title));
        assertTrue(audio.get().isPlaying());
    }

    @Test
    public void survivesARotationPlayingWithTheTrackInfoShown() throws Exception
    {
        open();
        row(0).performClick();
        host();
        choose(2, INFO);
        host();
        // recreate rebuilds the screen as a rotation would while a track plays and the stream's
        // info dialog is open.
        screen.recreate();
        host();
        assertEquals(Arrays.asList("Intro", "Song", "Live"), rows());
        assertEquals("Intro", text(R.id.track_title));
        assertTrue(shown(R.id.pause) && audio.get().isPlaying());
        assertEquals("Live\n\nPlaceholder Song", info(R.id.title_text));
    }

    @Test
    public void withoutItsPlaylistYetTheControlsSaySo() throws Exception
    {
        screen = Robolectric.buildActivity(Audio359401.class, launch()).setup();   // its manager has not answered yet
        // No host call, so the click meets the playlist still unloaded.
        screen.get().findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.error_no_playlist), toast());
    }

    @Test
    public void aTrackThatCantBeReadIsReported() throws Exception
    {
        // gone.wav cannot be read, so info fails with a toast and playback reports an error.
        open("gone.wav", launch());
        choose(0, INFO);
        assertEquals(app.getString(R.string.error_could_not_get_selected_item), toast());
        row(0).performClick();
        host();
        assertEquals(app.getString(R.string.audio_service_error, "Intro"), text(R.id.track_title));
        // A failed play leaves the service stopped, with the error in the title.
        assertTrue(audio.get().isStopped());
    }

    @Test
    public void aDeniedPermissionOrALiveStreamSetsNoSound() throws Exception
    {
        final Audio359401 activity = open();
        choose(0, ALARM);
        // The storage request for the alarm is denied, so nothing is set.
        activity.onRequestPermissionsResult(ALARM, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage granted, an alarm on the live stream is refused at once with a toast.
        choose(2, ALARM);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), toast());
        host();
        // Neither the denied request nor the stream has set a default alarm sound.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
