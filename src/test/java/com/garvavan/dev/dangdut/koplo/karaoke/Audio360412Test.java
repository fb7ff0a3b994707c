package com.garvavan.dev.dangdut.koplo.karaoke;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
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
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio360412 as the launcher opens it. The tests do the host's part: they run the services the
 * screen starts and hand it the bound AudioService; StubServer serves the remote tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio360412Test
{
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private ServiceController<AudioCacheService> cache;
    private ServiceController<AudioService> audio;
    private ActivityController<Audio360412> screen;

    @Before
    public void setUp() throws Exception
    {
        server = new StubServer(0).start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(null));
        cache = Robolectric.buildService(AudioCacheService.class).create();
        final Intent bind = new Intent("com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.action.START", null, app,
                AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), cache.get().onBind(bind));
    }

    @After
    public void tearDown()
    {
        if (screen != null)
        {
            screen.pause().stop().destroy();
        }
        audio.destroy();
        cache.destroy();
        server.stop();
        DataSource.reset();
    }

    private String url(String path)
    {
        return server.url(path);
    }

    /** Opens the screen at a later start: its manager saved the list then (remote tracks on our server). */
    private Audio360412 open(int autoPlayTrack) throws Exception
    {
        final Resources res = app.getResources();
        final String[] files = res.getStringArray(R.array.Audio360412_track_files);
        for (int i = 0; i < files.length; i++)
        {
            files[i] = files[i].replace("http://localhost:8765", url(""));
        }
        final Playlist saved = new Playlist.PlaylistExpander("Audio360412/playlist_827305_495624_360412", null)
                .expand(files, res.getStringArray(R.array.Audio360412_track_titles),
                        res.getStringArray(R.array.Audio360412_track_descriptions),
                        res.getStringArray(R.array.Audio360412_track_types)).build();
        new Playlist.PlaylistLoader(saved).save(app, "Audio360412_playlist.json");
        final Intent intent = launcherIntent();
        if (autoPlayTrack >= 0)
        {
            intent.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        screen = Robolectric.buildActivity(Audio360412.class, intent).setup();
        host();
        return screen.get();
    }

    /** Opens the launcher and taps this screen's row: the intent it starts the screen with. */
    private Intent launcherIntent()
    {
        final MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = launcher.findViewById(R.id.list);
        shadowOf(list).performItemClick(Arrays.asList(app.getResources().getStringArray(R.array.main_classes))
                .indexOf(Audio360412.class.getName()));
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** Runs the services the app started, as Android would; returns a start it left to the test. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Intent host() throws Exception
    {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle())
        {
            final Class type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class)
            {
                audio.withIntent(intent).startCommand(0, 1);
            }
            else if (type == AudioCacheService.class)
            {
                cache.withIntent(intent).startCommand(0, 1);
            }
            else if (IntentService.class.isAssignableFrom(type))
            {
                final Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(Robolectric.buildIntentService(type, intent).create().get(), intent);
            }
            else
            {
                return intent;
            }
        }
        return null;
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list, laid out as its window would. */
    private RecyclerView rows()
    {
        final RecyclerView rows = screen.get().findViewById(R.id.recycler);
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 5000);
        return rows;
    }

    private String text(int id)
    {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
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

    private void reopen() throws Exception
    {
        if (screen != null)
        {
            screen.pause().stop().destroy();
        }
        open(-1);
    }

    /** Opens a row's context menu, as a long press does, and picks its item of the group. */
    private void contextItem(int row, int group) throws Exception
    {
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
        rows().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getItem(i).getGroupId() == group)
            {
                screen.get().onContextItemSelected(menu.getItem(i));
                idle();
                return;
            }
        }
        fail("no item of group " + group);
    }

    /**
     * A text of the track info dialog that a row's context menu opens. Robolectric prepares a
     * managed dialog only when it first creates it, so each is read on a fresh screen.
     */
    private String info(int row, int id) throws Exception
    {
        reopen();
        contextItem(row, 6);
        final TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void firstStartExpandsItsArraysThroughItsManagerAndRefreshExpandsThemAgain() throws Exception
    {
        StubServer arraysHost = null;
        for (int tries = 0; arraysHost == null && tries < 300; tries++)
        {
            try
            {
                arraysHost = new StubServer(Integer.getInteger("stub.server.port", 8765)).start();
            }
            catch (BindException e)
            {
                Thread.sleep(200); // another build's stand-in holds the arrays' port for now
            }
        }
        try
        {
            screen = Robolectric.buildActivity(Audio360412.class, launcherIntent()).setup();
            // Before its manager answers, the screen has no playlist to step through.
            screen.get().findViewById(R.id.next).performClick();
            assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
            host();
            assertEquals(7, rows().getAdapter().getItemCount());
            assertEquals("Episode 3", ((TextView) rows().getChildAt(6).findViewById(R.id.row_title)).getText().toString());
            assertEquals(PlaylistStatus.SAVED, Audio360412_PlaylistManager.readStatus(app));
            shadowOf(screen.get()).clickMenuItem(R.id.refresh);
            final MenuItem refresh = screen.get().toolbar.getMenu().findItem(R.id.refresh);
            assertTrue(refresh.isActionViewExpanded());
            host();
            assertFalse(refresh.isActionViewExpanded());
            assertEquals(PlaylistStatus.SAVED, Audio360412_PlaylistManager.readStatus(app));
        }
        finally
        {
            arraysHost.stop();
        }
    }

    @Test
    public void playsATappedRowAndFromThePlayButtonWithSeekBarTimesAndTitleFollowing() throws Exception
    {
        final Audio360412 activity = open(-1);
        rows().getChildAt(1).performClick();
        host();
        final AudioService service = audio.get();
        assertEquals("Outro", service.getCurrentItem().title);
        assertEquals("Outro", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        final SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        idle();
        assertEquals(3000, service.getPosition());
        assertEquals("0:03", text(R.id.time_current));
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(3, service.getPosition() / 1000);
    }

    @Test
    public void nextPreviousAndStopGoThroughTheService() throws Exception
    {
        open(-1);
        rows().getChildAt(0).performClick();
        host();
        click(R.id.next);
        assertEquals("Outro", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Intro", audio.get().getCurrentItem().title);
        menu(R.id.stop);
        assertTrue(audio.get().isStopped());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndSubmenusAreKeptAcrossARestart() throws Exception
    {
        open(-1);
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.get().getShuffleMode());
        reopen();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
        assertTrue(screen.get().toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(screen.get().toolbar.getMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void sharesATrackOrTheAppAndHasNoCurrentTrackToGoTo() throws Exception
    {
        open(-1);
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        menu(R.id.share);
        assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)),
                shadowOf(screen.get()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        contextItem(3, 4);
        final Intent send = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.listening_to, "Remix One " + url("/files/remix1.mp3")),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetARemoteFileAndAStream() throws Exception
    {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(new FileDescriptor(), 0, 0),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Via Vallen");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url("/files/remix1.mp3")),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Koplo Hits");
        assertEquals("Via Vallen", info(0, R.id.artist_text));
        assertEquals("Koplo Hits", info(3, R.id.album_text));
        assertTrue(info(2, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
    }

    @Test
    public void setsASoundThroughThePermissionStepsAndNoneWhenDeniedOrLive() throws Exception
    {
        final Audio360412 activity = open(-1);
        contextItem(0, 2);
        answerStoragePermission(PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(app).getNextStartedService());
        final ShadowAppOpsManager appOps = shadowOf(app.getSystemService(AppOpsManager.class));
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextItem(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        final Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        answerStoragePermission(PackageManager.PERMISSION_GRANTED);
        assertEquals("Intro 1", soundSet());
        contextItem(1, 2);
        assertEquals("Outro 2", soundSet());
        contextItem(0, 3);
        assertEquals("Intro 4", soundSet());
        contextItem(2, 3);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    /** Answers the screen's request for the storage permission, as the system's dialog does. */
    private void answerStoragePermission(int result)
    {
        final String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(storage[0], shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions[0]);
        Intent request;
        do
        {
            request = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        }
        while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(request.getAction()));
        if (result == PackageManager.PERMISSION_GRANTED)
        {
            shadowOf(app).grantPermissions(storage);
        }
        shadowOf(screen.get()).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", storage)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    /** The track and the sound type that SetRingtoneService was asked to set. */
    private String soundSet()
    {
        final Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        return ((AudioItem) intent.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title + " "
                + intent.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0);
    }

    @Test
    public void downloadsPlaysRewindsAndDeletesACachedCopy() throws Exception
    {
        open(-1);
        contextItem(3, 11);
        host();
        assertTrue(cache.get().isCached(url("/files/remix1.mp3")));
        assertEquals("Remix One", audio.get().getCurrentItem().title);
        audio.get().seekTo(2000);
        contextItem(3, 18);
        assertEquals(0, audio.get().getPosition());
        contextItem(4, 12);
        host();
        assertTrue(cache.get().isCached(url("/files/episode1.mp3")));
        contextItem(4, 19);
        host();
        assertFalse(cache.get().isCached(url("/files/episode1.mp3")));
    }

    @Test
    public void autoplaysTheTrackTheIntentNames() throws Exception
    {
        open(1);
        assertEquals("Outro", audio.get().getCurrentItem().title);
        assertTrue(audio.get().isPlaying());
    }

    @Test
    public void survivesARotationPlayingWithItsTitleAndTrackInfo() throws Exception
    {
        open(-1);
        rows().getChildAt(0).performClick();
        host();
        contextItem(1, 6);
        screen.recreate();
        host();
        assertEquals(7, rows().getAdapter().getItemCount());
        assertEquals("Intro", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.pause).getVisibility());
        assertTrue(screen.get().showingTrackInfo);
        assertEquals("Outro", screen.get().trackInfoTitle);
    }

    @Test
    public void anUnreadableItemIsReported() throws Exception
    {
        open(-1);
        ShadowMediaPlayer.addException(DataSource.toDataSource(url("/files/remix1.mp3")), new IOException("gone"));
        rows().getChildAt(3).performClick();
        host();
        assertEquals(app.getString(R.string.audio_service_error, "Remix One"), text(R.id.track_title));
        audio.get().getPlaylist().folder = "gone";
        contextItem(0, 6);
        assertEquals(app.getString(R.string.audio_file_missing), ShadowToast.getTextOfLatestToast());
    }
}
