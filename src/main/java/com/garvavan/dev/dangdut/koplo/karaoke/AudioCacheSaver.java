/*
 * Writes one registered AudioCacheMap to its file in the app's private storage, on the
 * IntentService worker thread and as a foreground service. The map comes from
 * AudioCacheService.getMap by the FILENAME extra. The answer is a local broadcast that carries
 * only FILENAME back, not the rest of the request.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under a cache filename to that file, and answers with SAVED or
 * ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Started as foreground services, the saver and the updater show this while they write.
     */
    static Notification notification(Context context)
    {
        // Uses the audio_cache channel; saver and updater post it under the same notification id,
        // so one entry stands for both.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        startForeground(R.id.audio_cache_notification, notification(this));
        String fileName = intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        String result = "ERROR";
        // With no map registered under the name, the file is left untouched and ERROR is sent.
        if (map != null)
        {
            try
            {
                map.save(getFileStreamPath(fileName));
                result = "SAVED";
            }
            catch (IOException ignored)
            {
                // answered as ERROR
            }
        }
        Intent answer = new Intent("com.garvavan.dev.dangdut.koplo.karaoke.AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
