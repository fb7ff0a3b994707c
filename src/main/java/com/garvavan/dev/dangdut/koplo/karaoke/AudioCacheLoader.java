/*
 * Runs on the IntentService worker thread. It looks up the FILENAME extra among the app's private
 * files, loads the file with AudioCacheMap.load and registers the result with AudioCacheService
 * under that name. The outcome goes out as a local broadcast whose action ends in the result word
 * and which carries every extra of the request.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file into a map registered under its filename, and answers with LOADED,
 * FILE_NOT_FOUND or ERROR, carrying the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FILENAME");
        File file = getFileStreamPath(fileName);
        String result = "FILE_NOT_FOUND";
        if (file.exists())
        {
            try
            {
                AudioCacheService.registerMap(fileName, AudioCacheMap.load(file));
                result = "LOADED";
            }
            catch (IOException e)
            {
                // Covers read errors and unknown state names, which load rethrows as IOException;
                // no map is registered.
                result = "ERROR";
            }
        }
        Intent answer = new Intent("com.garvavan.dev.dangdut.koplo.karaoke.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
