package com.garvavan.dev.dangdut.koplo.karaoke;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * The one player of the app, for every screen.
 */
public class AudioService extends Service
{
    public enum PlayerState
    {
        Playing, Paused, Stopped, Preparing
    }

    /** The running service, if any. */
    private static AudioService instance;

    private Playlist playlist;
    /** The id of the playlist that a play command waits for its manager to load. */
    private String pendingPlaylistId;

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
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                final AudioService service = instance;
                if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId))
                {
                    service.pendingPlaylistId = null;
                    service.playlist = loaded;
                }
            }
        });
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        if (instance == this)
        {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }
}
