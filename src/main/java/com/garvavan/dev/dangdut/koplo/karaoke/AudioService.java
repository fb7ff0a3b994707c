/*
 * Plays a playlist's tracks through one MediaPlayer in a foreground service. Commands arrive as
 * Intents in onStartCommand. A play command for a playlist the service doesn't hold stores that
 * playlist's id and fires the screen's load PendingIntent, and handOver later delivers the loaded
 * list on the main thread and plays from startIndex. play() builds a fresh player per track from
 * an asset, a downloaded copy or the uri and prepares it asynchronously, after which onPrepared,
 * onCompletion and onError carry playback on. Every state change goes through setState, which
 * mirrors it into the playlist, broadcasts it and moves the notification, while bound screens read
 * the same fields through the getters.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The one player of the app, for every screen. Screens bind it to read its state and hand it
 * their playlist, and command it with Intents; it tells them what happens by local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Preparing lasts from play() until onPrepared; Paused is reached only from Playing through a
     * pause command.
     */
    public enum PlayerState
    {
        Playing, Paused, Stopped, Preparing
    }

    private static final String PACKAGE = "com.garvavan.dev.dangdut.koplo.karaoke";
    /**
     * Commands that onStartCommand understands and that the notification buttons send; screens get
     * them through the get...Action methods.
     */
    private static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    private static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    private static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    private static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
    /**
     * Extras of a play command: the track to start at, the player type echoed in state broadcasts,
     * the playlist to play, the title shown while it loads, and the PendingIntent that makes its
     * manager load it.
     */
    private static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE + ".extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PACKAGE + ".extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + ".extra.PLAYLIST_LOAD_INTENT";
    /**
     * The channel is created in onCreate; the one notification id is shared by startForeground and
     * the paused notify, so a paused notification replaces the playing one.
     */
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;
    /** The cache file that every screen makes the cache service's current one. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The running service, if any. */
    private static AudioService instance;

    /**
     * The track that playback starts at when a play command names none, and the one a playlist
     * that the service waits for starts at.
     */
    public int startIndex;

    /**
     * Set by a bound screen or by handOver; while it is null, next, previous and a play command
     * without a playlist id do nothing.
     */
    private Playlist playlist;
    /** The id of the playlist that a play command waits for its manager to load. */
    private String pendingPlaylistId;
    /** Whether the playlist the service waits for starts playing when it arrives. */
    private boolean autoPlay;
    /**
     * Mirrored into playlist.playerState by setState.
     */
    private PlayerState state = PlayerState.Stopped;
    /**
     * Kept from the last play command that carried the extra and sent with every state broadcast.
     */
    private int playerType;
    /**
     * A new MediaPlayer for each track; null after releasePlayer.
     */
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer, and it gates position, duration and
     * seeking, which the player can't answer before it is prepared.
     */
    private boolean prepared;
    private AudioItem currentItem;
    /** Whether the current track plays from the network, not from a downloaded copy. */
    private boolean streaming;
    private String nowPlayingText = "";

    /**
     * Called by a playlist manager on its worker thread when it has loaded a playlist file: a
     * service waiting for that playlist takes it.
     */
    static void onPlaylistLoaded(Playlist playlist)
    {
        handOver(playlist);
    }

    /**
     * Called by a playlist manager on its worker thread when it has expanded a playlist: a
     * service waiting for that playlist takes it.
     */
    static void onPlaylistExpanded(Playlist playlist)
    {
        handOver(playlist);
    }

    private static void handOver(final Playlist loaded)
    {
        // Posted to the main looper because the manager calls from its worker thread while the
        // service's fields are used on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                final AudioService service = instance;
                // Only the playlist whose id matches the awaited one is taken: a result for an
                // earlier request, or one arriving when no service runs, is dropped.
                if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId))
                {
                    service.setPlaylist(loaded);
                    if (service.autoPlay)
                    {
                        // Cleared before playing, so only this handover starts playback; the track
                        // is the startIndex that waitForPlaylist took from the command.
                        service.autoPlay = false;
                        service.play(service.startIndex);
                    }
                }
            }
        });
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Lets the static handOver reach the running service.
        instance = this;
        // Notification channels exist only from API 26; on older systems the builder's channel id
        // is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_service_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy()
    {
        // Clears the static reference only if it still points here, so a newer instance isn't
        // lost.
        if (instance == this)
        {
            instance = null;
        }
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent counts as no action.
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
        {
            // A command without the extra keeps the previous type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A playlist id other than the held one, or any id while none is held, means waiting
            // for that list; without an id the held playlist is resumed or played, and with
            // neither the command does nothing.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
            {
                waitForPlaylist(intent, playlistId);
            }
            else if (playlist != null)
            {
                resumeOrPlay(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            }
        }
        else if (ACTION_PAUSE.equals(action) && state == PlayerState.Playing)
        {
            // The Playing check guarantees a live player here.
            player.pause();
            setState(PlayerState.Paused);
        }
        else if (ACTION_STOP.equals(action))
        {
            // Stopping also ends the service; the next play command starts it again.
            stop();
            stopSelf();
        }
        else if (ACTION_NEXT.equals(action) && playlist != null)
        {
            // A MANUAL advance; when the playlist has nowhere to go, playback stops but the
            // service keeps running, unlike at the end of a track.
            if (playlist.advance(Playlist.AdvanceMode.MANUAL))
            {
                play(playlist.getCurrentIndex());
            }
            else
            {
                stop();
            }
        }
        else if (ACTION_PREVIOUS.equals(action) && playlist != null && playlist.previous())
        {
            // When previous() returns false, playback is left as it is.
            play(playlist.getCurrentIndex());
        }
        // START_NOT_STICKY: a service the system kills isn't restarted without a new command.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at the index, or the current one, or the start index: a paused track goes
     * on where it was.
     */
    private void resumeOrPlay(int index)
    {
        // Example: a command without a track index gives -1, so the current index, say 3, is used
        // if valid, and otherwise startIndex.
        if (!playlist.isValidIndex(index))
        {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : startIndex;
        }
        // Resumes only when paused on the same track, so the prepared player continues from its
        // position; any other case rebuilds the player from the start of the track.
        if (state == PlayerState.Paused && playlist.getItem(index) != null && playlist.getItem(index).isSameTrack(currentItem))
        {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlayerState.Playing);
        }
        else
        {
            play(index);
        }
    }

    /**
     * A play command for a playlist the service doesn't hold: asks the screen's playlist manager
     * for it, and plays the track when the list arrives.
     */
    private void waitForPlaylist(Intent intent, String playlistId)
    {
        // The current track stops first so nothing plays while the new list loads, and the
        // command's title is shown meanwhile.
        stop();
        pendingPlaylistId = playlistId;
        // Defaults to 0 when the command names no track.
        startIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
        autoPlay = true;
        setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
        final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        try
        {
            // Without a load intent the service just waits for a playlist manager to hand the list
            // over.
            if (loadIntent != null)
            {
                loadIntent.send();
            }
        }
        catch (PendingIntent.CanceledException e)
        {
            // A cancelled PendingIntent means nothing will load the list, so the service stops
            // waiting for it.
            pendingPlaylistId = null;
        }
    }

    private void play(int index)
    {
        // Reset first, so a missing or failing track never reports streaming.
        streaming = false;
        final AudioItem item = playlist.getItem(index);
        if (item == null)
        {
            stop();
            return;
        }
        // The old player is released before a new one is made, so only one player exists at a
        // time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setNowPlayingText(item.title);
        // Screens are told of the new track and the Preparing state before preparation begins.
        broadcast(new Intent(PACKAGE + ".broadcast.TRACK_CHANGED"));
        setState(PlayerState.Preparing);
        try
        {
            if (item.isAsset())
            {
                final String folder = playlist.folder;
                // Example: with folder "songs" and uri "a.mp3" the asset "songs/a.mp3" is opened;
                // a null or empty folder opens the uri as it is.
                final AssetFileDescriptor descriptor = getAssets().openFd(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
                try
                {
                    // Offset and length are needed because an asset's descriptor can point into
                    // the app package rather than to a file of its own.
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
                finally
                {
                    // The descriptor is needed only during setDataSource, so it is closed right
                    // after.
                    descriptor.close();
                }
            }
            else
            {
                // A downloaded copy wins over the network; streaming is set only when there is no
                // copy and the item has a uri.
                final String cached = cachedCopy(item);
                streaming = cached == null && item.hasUri();
                player.setDataSource(cached != null ? cached : item.uri);
            }
            // Preparing asynchronously keeps the main thread free, and onPrepared starts the
            // track.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // A setup failure takes the same path as a player error: playback stops and an ERROR
            // broadcast names the track.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /** Ends playback and drops the track; the playlist keeps its current index. */
    private void stop()
    {
        releasePlayer();
        currentItem = null;
        setNowPlayingText("");
        // setState(Stopped) also removes the foreground notification.
        setState(PlayerState.Stopped);
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
        // Cleared even when there was no player.
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        prepared = true;
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    /**
     * At a track's end the playlist moves on by its repeat and shuffle rules.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        // An AUTOMATIC advance follows repeat and shuffle; when it returns false, or there is no
        // playlist, the service stops and ends itself.
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC))
        {
            play(playlist.getCurrentIndex());
        }
        else
        {
            stop();
            stopSelf();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        // The title is read before stop() clears currentItem.
        final String title = currentItem != null ? currentItem.title : "";
        stop();
        broadcast(new Intent(PACKAGE + ".broadcast.ERROR").putExtra(PACKAGE + ".extra.ERROR_MESSAGE",
                getString(R.string.audio_service_error, title)));
        // Returning true marks the error as handled, so MediaPlayer doesn't also call
        // onCompletion.
        return true;
    }

    private void setState(PlayerState newState)
    {
        state = newState;
        if (playlist != null)
        {
            // Copied into the playlist so that screens holding it see the state without asking the
            // service.
            playlist.playerState = newState;
        }
        broadcast(new Intent(PACKAGE + ".broadcast.STATE_CHANGED").putExtra(PACKAGE + ".extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        // Stopped removes the notification; Paused leaves the foreground but posts a notification
        // the user can dismiss; Playing and Preparing keep the service in the foreground with an
        // ongoing notification.
        if (newState == PlayerState.Stopped)
        {
            stopForeground(true);
        }
        else if (newState == PlayerState.Paused)
        {
            stopForeground(false);
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, buildNotification());
        }
        else
        {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private void setNowPlayingText(String text)
    {
        // Null becomes empty, so getCurrentTitle and the notification never get null.
        nowPlayingText = text != null ? text : "";
        broadcast(new Intent(PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PACKAGE + ".extra.NOW_PLAYING_TEXT", nowPlayingText));
    }

    private void broadcast(Intent intent)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The playback notification: the track, the controls as the service's own actions, and the
     * screen of the playlist to open.
     */
    private Notification buildNotification()
    {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist != null ? playlist.name : null)
                .setOngoing(state != PlayerState.Paused)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_service_previous), command(ACTION_PREVIOUS));
        if (state == PlayerState.Paused)
        {
            // The paused Play button sends a play command with no playlist id, which resumeOrPlay
            // turns into a resume of the held playlist.
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_service_play), command(ACTION_PLAY));
        }
        else
        {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_service_pause), command(ACTION_PAUSE));
        }
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_service_stop), command(ACTION_STOP))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_service_next), command(ACTION_NEXT));
        if (playlist != null && playlist.ownerClassName != null)
        {
            // SINGLE_TOP reuses the screen when it is already on top, and the fromNotification
            // extra tells it where it was opened from.
            final Intent screen = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // With request code 0 and FLAG_UPDATE_CURRENT there is one such PendingIntent, whose
            // extras each new notification replaces.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private PendingIntent command(String action)
    {
        // The intents differ in action, so request code 0 still gives a separate PendingIntent for
        // each button.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Hands the service a screen's playlist; a playlist the service waited for is no longer
     * awaited.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        pendingPlaylistId = null;
    }

    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    /** The title of the track being played, empty when stopped. */
    public String getCurrentTitle()
    {
        return nowPlayingText;
    }

    public PlayerState getPlayerState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlayerState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlayerState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlayerState.Stopped;
    }

    /** True when a track is ready: its position and duration are known. */
    public boolean hasTrack()
    {
        return prepared;
    }

    /** True when the track plays over the network rather than from the app or a file. */
    public boolean isStreaming()
    {
        return currentItem != null && streaming;
    }

    /**
     * The downloaded copy of a remote track in the screens' shared cache, if there is one.
     */
    private static String cachedCopy(AudioItem item)
    {
        final AudioCacheMap cache = AudioCacheService.getMap(CACHE_FILE);
        final String path = cache != null && item.isCacheable() ? cache.getPath(item.uri) : null;
        // Returns a path only when it is non-empty and names an existing file, so an entry whose
        // file is gone falls back to the uri.
        return path != null && path.length() > 0 && new File(path).isFile() ? path : null;
    }

    /** The position in the track in milliseconds; -1 without a track. */
    public int getPosition()
    {
        // Gated on prepared because the player can't report a position before it is prepared.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds; -1 without a track. */
    public int getDuration()
    {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position)
    {
        if (prepared)
        {
            player.seekTo(position);
            // POSITION_CHANGED is broadcast only after an actual seek.
            broadcast(new Intent(PACKAGE + ".broadcast.POSITION_CHANGED").putExtra(PACKAGE + ".extra.SEEK_POSITION", position));
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // Without a playlist, OFF is reported.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null)
        {
            // Without a playlist the new mode is dropped.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPrevAction()
    {
        return ACTION_PREVIOUS;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }
}
