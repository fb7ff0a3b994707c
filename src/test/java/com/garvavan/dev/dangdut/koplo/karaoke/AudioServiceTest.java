package com.garvavan.dev.dangdut.koplo.karaoke;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    private static final String PREFIX = "com.garvavan.dev.dangdut.koplo.karaoke.";
    private static final String[] URIS = {"http://localhost/a.mp3", "http://localhost/b.mp3", "http://localhost/c.mp3"};

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> heard = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp()
    {
        for (String uri : URIS)
        {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                heard.add(intent);
            }
        }, filter("STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"));
        controller = Robolectric.buildService(AudioService.class).create();
        service = (AudioService) ((ServiceBinder) controller.get().onBind(new Intent(PREFIX + "audio.action.START"))).serviceReference.get();
        playlist = list("hits");
        service.setPlaylist(playlist);
    }

    private static IntentFilter filter(String... actions)
    {
        final IntentFilter filter = new IntentFilter();
        for (String action : actions)
        {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        return filter;
    }

    private Playlist list(String id)
    {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.playlistId = id;
        expander.ownerClassName = MainActivity.class.getName();
        return expander.expand(URIS, new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"file", "file", "file"}).build();
    }

    /** Sends a command as a screen does, and lets the host prepare the track. */
    private void command(Intent intent)
    {
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index)
    {
        command(new Intent(service.getPlayAction(), null, context, AudioService.class).putExtra(PREFIX + "extra.TRACK_INDEX", index));
    }

    private List<String> states()
    {
        final List<String> states = new ArrayList<>();
        for (Intent intent : heard)
        {
            if (intent.getAction().endsWith("STATE_CHANGED"))
            {
                states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
            }
        }
        return states;
    }

    @Test
    public void playsATrackOfThePlaylist()
    {
        play(1);
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("B", service.getCurrentItem().title);
        assertEquals("B", service.getCurrentTitle());
        assertTrue(service.hasTrack() && service.isStreaming());
        assertEquals(5000, service.getDuration());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void playsTheDownloadedCopyOfARemoteTrack() throws IOException
    {
        final java.io.File copy = new java.io.File(context.getFilesDir(), "a.mp3");
        assertTrue(copy.createNewFile());
        final AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath(URIS[0], copy.getPath());
        AudioCacheService.registerMap("audio_cache.dat", cache);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new ShadowMediaPlayer.MediaInfo(7000, 0));
        play(0);
        AudioCacheService.registerMap("audio_cache.dat", new AudioCacheMap(null));
        assertFalse(service.isStreaming());
        assertEquals(7000, service.getDuration());
    }

    @Test
    public void pausesAndResumesWhereItWas()
    {
        play(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        command(new Intent(service.getPauseAction(), null, context, AudioService.class));
        assertTrue(service.isPaused());
        play(0);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());
        assertEquals(1000, service.getPosition());
    }

    @Test
    public void stopsAndDropsTheTrack()
    {
        play(0);
        command(new Intent(service.getStopAction(), null, context, AudioService.class));
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        assertFalse(service.hasTrack());
        assertEquals("", service.getCurrentTitle());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist()
    {
        play(0);
        command(new Intent(service.getNextAction(), null, context, AudioService.class));
        assertEquals("B", service.getCurrentItem().title);
        command(new Intent(service.getPrevAction(), null, context, AudioService.class));
        assertEquals("A", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void seekMovesThePositionAndTellsTheScreens()
    {
        play(0);
        service.seekTo(3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3000, service.getPosition());
        final Intent last = heard.get(heard.size() - 1);
        assertEquals(PREFIX + "broadcast.POSITION_CHANGED", last.getAction());
        assertEquals(3000, last.getIntExtra(PREFIX + "extra.SEEK_POSITION", 0));
    }

    /** Plays the last track to its end under the repeat mode, and returns what plays then. */
    private AudioItem endOfLastTrack(Playlist.RepeatMode mode)
    {
        service.setRepeatMode(mode);
        play(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        return service.getCurrentItem();
    }

    @Test
    public void endOfTrackWithRepeatOffStops()
    {
        assertNull(endOfLastTrack(Playlist.RepeatMode.OFF));
        assertTrue(service.isStopped());
    }

    @Test
    public void endOfTrackWithRepeatOneTrackPlaysItAgain()
    {
        assertEquals("C", endOfLastTrack(Playlist.RepeatMode.ONE_TRACK).title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void endOfTrackWithRepeatAllTracksStartsAgain()
    {
        assertEquals("A", endOfLastTrack(Playlist.RepeatMode.ALL_TRACKS).title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void notificationControlsCommandTheServiceAndOpenTheScreen()
    {
        play(0);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(4, notification.actions.length);
        command(shadowOf(notification.actions[1].actionIntent).getSavedIntent());
        assertTrue(service.isPaused());
        notification = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        command(shadowOf(notification.actions[1].actionIntent).getSavedIntent());
        assertTrue(service.isPlaying());
        command(shadowOf(notification.actions[3].actionIntent).getSavedIntent());
        assertEquals("B", service.getCurrentItem().title);
        final Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));
        command(shadowOf(notification.actions[2].actionIntent).getSavedIntent());
        assertTrue(service.isStopped());
    }

    @Test
    public void playCommandForAnotherPlaylistWaitsForItsManager()
    {
        final Intent load = new Intent("load", null, context, AudioService.class);
        command(new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 2).putExtra(PREFIX + "extra.PLAYLIST_ID", "other")
                .putExtra(PREFIX + "extra.TITLE", "C")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, load, 0)));
        assertEquals("load", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertEquals("C", service.getCurrentTitle());
        final Playlist other = list("other");
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(other, service.getPlaylist());
        assertEquals("C", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void unplayableTrackReportsAnError()
    {
        ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[1]), new IOException("gone"));
        play(1);
        assertTrue(service.isStopped());
        final Intent last = heard.get(heard.size() - 1);
        assertEquals(PREFIX + "broadcast.ERROR", last.getAction());
        assertEquals(context.getString(R.string.audio_service_error, "B"), last.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    }
}
