package com.garvavan.dev.dangdut.koplo.karaoke;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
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

import java.lang.reflect.Method;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio360433 as the launcher opens it; the test does the host's part (services, media, results). */
@RunWith(RobolectricTestRunner.class)
public class Audio360433Test
{
    private static final String X = "com.garvavan.dev.dangdut.koplo.karaoke.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> started = new ArrayList<>();
    private StubServer server;
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<Audio360433> controller;
    private Audio360433 screen;
    private String episode;
    private Intent extras = new Intent();

    @Before
    public void setUp() throws Exception
    {
        server = new StubServer(0).start();
        episode = server.url("/files/episode1.mp3");
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cache = Robolectric.buildService(AudioCacheService.class).create();
        final Intent bind = new Intent(X + "AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), cache.get().onBind(bind));
    }

    @After
    public void tearDown()
    {
        if (controller != null)
        {
            controller.pause().stop().destroy();
        }
        audio.destroy();
        cache.destroy();
        server.stop();
        DataSource.reset();
    }

    /** The list an earlier visit saved: an asset, a remote file, a stream and an asset that isn't there. */
    private void saved() throws Exception
    {
        final String[] titles = {"Chorus", "Episode 1", "Live", "Missing"};
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("Audio360433/playlist_827305_495624_360433", null)
                .expand(new String[]{"chorus.wav", episode, server.url("/stream"), "missing.wav"}, titles, titles,
                        new String[]{"asset", "file", "stream", "asset"}).build()).save(app, "Audio360433_playlist.json");
    }

    /** Taps the screen's row in the launcher and starts the activity it asks for, with the extras. */
    private void launch()
    {
        final MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = launcher.findViewById(R.id.list);
        final int row = Arrays.asList(app.getResources().getStringArray(R.array.main_classes)).indexOf(Audio360433.class.getName());
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        controller = Robolectric.buildActivity(Audio360433.class, shadowOf(launcher).getNextStartedActivity().putExtras(extras)).setup();
        screen = controller.get();
    }

    private void open()
    {
        launch();
        host();
    }

    private void reopen()
    {
        controller.pause().stop().destroy();
        open();
    }

    /** Android's part: runs the services the app starts (its playlist manager, the player); keeps the others. */
    private void host()
    {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle())
        {
            final String name = intent.getComponent().getClassName();
            if (name.equals(Audio360433_PlaylistManager.class.getName()))
            {
                Robolectric.buildIntentService(Audio360433_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            }
            else if (name.equals(AudioService.class.getName()))
            {
                audio.get().onStartCommand(intent, 0, 1);
            }
            else if (name.equals(AudioCacheService.class.getName()))
            {
                cache.get().onStartCommand(intent, 0, 1);
            }
            else if (name.startsWith(X + "AudioCache") || name.equals(FileDownloader.class.getName()))
            {
                try
                {
                    final Class<? extends IntentService> type = Class.forName(name).asSubclass(IntentService.class);
                    final Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(Robolectric.buildIntentService(type, intent).create().get(), intent);
                }
                catch (ReflectiveOperationException e)
                {
                    throw new AssertionError(e);
                }
            }
            else
            {
                started.add(intent);
            }
        }
    }

    private Intent startedService()
    {
        return started.isEmpty() ? null : started.remove(started.size() - 1);
    }

    private View row(int position)
    {
        final RecyclerView rows = screen.findViewById(R.id.recycler);
        final int size = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY);
        rows.measure(size, size);
        rows.layout(0, 0, 2000, 2000);
        final RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(position);
        return holder != null ? holder.itemView : null;
    }

    private List<String> titles()
    {
        final List<String> titles = new ArrayList<>();
        for (int i = 0; row(i) != null; i++)
        {
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void tap(int position)
    {
        row(position).performClick();
        host();
    }

    /** A long press: the row builds its context menu as Android has it do; the group's item is picked. */
    private void choose(int position, int group)
    {
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++)
        {
            chosen = menu.getItem(i).getGroupId() == group ? menu.getItem(i) : chosen;
        }
        assertNotNull("group " + group, chosen);
        screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, chosen);
        host();
    }

    private void click(int id)
    {
        screen.findViewById(id).performClick();
        host();
    }

    private void menu(int id)
    {
        shadowOf(screen).clickMenuItem(id);
        host();
    }

    private void seek(int millis)
    {
        final SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, millis, true);
        host();
    }

    /** A view's text in the dialog showing, once the lookup running in the background shows it. */
    private String dialog(int id) throws InterruptedException
    {
        for (int i = 0; i < 200; i++, Thread.sleep(50))
        {
            shadowOf(Looper.getMainLooper()).idle();
            final Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(id) != null)
            {
                return ((TextView) dialog.findViewById(id)).getText().toString();
            }
        }
        throw new AssertionError("no dialog");
    }

    private void answer(int button)
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host();
    }

    /** OK on the info dialog. Android prepares a managed dialog at each show, Robolectric only when it makes
     * one: the host's part is to drop it, so the next show prepares it. */
    private void closeInfo()
    {
        answer(DialogInterface.BUTTON_POSITIVE);
        screen.removeDialog(2);
    }

    private String toast()
    {
        return ShadowToast.getTextOfLatestToast();
    }

    private void writeSettings(int mode)
    {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** The system's permission screen answers as the user did. */
    private void answerStoragePermission(int result)
    {
        final Intent request = shadowOf(screen).getNextStartedActivity();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent(request).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        host();
    }

    private int soundTypeSet()
    {
        return startedService().getIntExtra(X + "SetRingtoneService.RINGTONE_TYPE", -1);
    }

    @Test
    public void firstOpenExpandsThePodcastRefreshExpandsItAndARestartLoadsTheSavedList() throws Exception
    {
        // The arrays name the stand-in server at its set port, where another one may already answer.
        StubServer feed = null;
        try
        {
            feed = new StubServer(Uri.parse(app.getResources().getStringArray(R.array.Audio360433_track_files)[1]).getPort()).start();
        }
        catch (BindException e)
        {
        }
        final List<String> expanded = Arrays.asList("Chorus", "Episode 1", "Episode 2", "Episode 3");
        open();
        assertEquals(expanded, titles());
        menu(R.id.refresh);
        assertEquals(expanded, titles());
        if (feed != null)
        {
            feed.stop();
        }
        reopen();
        assertEquals(expanded, titles());
    }

    @Test
    public void playsARowTappedPausesResumesSkipsSeeksAndStops() throws Exception
    {
        saved();
        open();
        tap(1);
        assertEquals("Episode 1", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", ((TextView) row(1).findViewById(R.id.row_state)).getText());
        click(R.id.pause);
        assertTrue(audio.get().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(audio.get().isPlaying());
        click(R.id.next);
        assertEquals("Live", text(R.id.track_title));
        seek(2000);
        assertEquals(2000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:02", text(R.id.time_current));
        click(R.id.prev);
        assertEquals("Episode 1", text(R.id.track_title));
        menu(R.id.stop);
        assertTrue(audio.get().isStopped());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenusAreKeptAcrossARestart() throws Exception
    {
        saved();
        open();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), toast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        reopen();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.get().getShuffleMode());
        assertTrue(screen.toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
        // This screen's Go to current track only says that there is none.
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), toast());
    }

    @Test
    public void showsTheTrackInfoOfAnAssetARemoteFileAndAStream() throws Exception
    {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Via Vallen");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(episode), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Koplo Hits");
        saved();
        open();
        choose(0, 6);
        assertEquals("Via Vallen", dialog(R.id.artist_text));
        assertEquals("Chorus", dialog(R.id.title_text));
        closeInfo();
        choose(1, 6);
        assertEquals("Koplo Hits", dialog(R.id.album_text));
        closeInfo();
        choose(2, 6);
        assertTrue(dialog(R.id.title_text).endsWith("Placeholder Song"));
        assertTrue(dialog(R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
    }

    @Test
    public void setsARingtoneNotificationAndAlarmSoundThroughThePermissionStepsUnlessDenied() throws Exception
    {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        saved();
        open();
        choose(0, 1);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivity());
        choose(0, 1);
        answer(DialogInterface.BUTTON_POSITIVE);
        final Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        answerStoragePermission(PackageManager.PERMISSION_DENIED);
        assertNull(startedService());
        choose(0, 1);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerStoragePermission(PackageManager.PERMISSION_GRANTED);
        assertEquals(RingtoneManager.TYPE_RINGTONE, soundTypeSet());
        choose(0, 2);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, soundTypeSet());
        choose(0, 3);
        assertEquals(RingtoneManager.TYPE_ALARM, soundTypeSet());
        choose(2, 3);
        assertNull(startedService());
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), toast());
    }

    @Test
    public void sharesATrackAndTheApp() throws Exception
    {
        saved();
        open();
        menu(R.id.share);
        assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        choose(1, 4);
        final Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.listening_to, "Episode 1 " + episode), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsPlaysWhenDownloadedRewindsAndDeletesARemoteTrack() throws Exception
    {
        saved();
        open();
        choose(1, 12);
        host();
        assertTrue(cache.get().isCached(episode));
        // Already downloaded: it plays at once.
        choose(1, 11);
        host();
        assertEquals("Episode 1", text(R.id.track_title));
        // Nothing is downloading, so cancelling leaves the copy.
        choose(1, 13);
        assertTrue(cache.get().isCached(episode));
        seek(3000);
        choose(1, 18);
        assertEquals("0:00", text(R.id.time_current));
        choose(1, 16);
        assertTrue(audio.get().isPaused());
        choose(1, 15);
        assertTrue(audio.get().isPlaying());
        choose(1, 17);
        assertTrue(audio.get().isStopped());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        choose(1, 19);
        host();
        assertFalse(cache.get().isCached(episode));
    }

    @Test
    public void autoplaysTheTrackTheIntentNamesAndSurvivesARotation() throws Exception
    {
        saved();
        extras.putExtra("AutoPlayTrack", 1);
        open();
        assertTrue(audio.get().isPlaying());
        screen = controller.recreate().get();
        host();
        assertEquals(4, titles().size());
        assertEquals("Episode 1", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void withoutAPlaylistYetTheControlsSaySo()
    {
        launch();
        // The playlist manager hasn't answered yet.
        screen.findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.error_no_playlist), toast());
    }

    @Test
    public void anAssetThatCantBeReadShowsItsOwnDataOrAnError() throws Exception
    {
        saved();
        open();
        choose(3, 6);
        assertEquals("Missing", dialog(R.id.title_text));
        closeInfo();
        tap(3);
        assertEquals(app.getString(R.string.audio_service_error, "Missing"), text(R.id.track_title));
    }
}
