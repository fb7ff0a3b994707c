/*
 * Records a finished download for one key. It uses the map registered under the
 * AUDIO_CACHE_FILENAME extra, else loads that file, else starts an empty map. It then sets the
 * key's path, marks the key cached and DOWNLOADED, and writes the whole map back. Its filename
 * extra differs from the FILENAME read by the loader and saver.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a track downloaded (SET_DOWNLOADED) in a cache file that is not the service's current one:
 * in the map registered under that filename, or else in the file itself. Answers with SAVED or
 * ERROR, carrying the request's KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        String fileName = intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.KEY");
        File file = getFileStreamPath(fileName);
        String result = "SAVED";
        try
        {
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            // A registered map is changed in place, so its statusListener hears of the new state;
            // a map made here lives only until the save below.
            if (map == null)
            {
                map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
            }
            map.setPath(key, intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.PATH"));
            // An empty or missing KEY turns these setters into no-ops, yet the map is still saved
            // and SAVED sent.
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(file);
        }
        catch (IOException e)
        {
            result = "ERROR";
        }
        Intent answer = new Intent("com.garvavan.dev.dangdut.koplo.karaoke.AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
