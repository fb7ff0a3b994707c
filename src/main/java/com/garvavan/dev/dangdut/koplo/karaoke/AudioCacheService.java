/*
 * Runs an Android service that keeps the audio cache entries for one current cache file in an
 * AudioCacheMap. It queues downloads through FileDownloader and saves or loads that map through
 * AudioCacheSaver and AudioCacheLoader. Requests come in as calls on the bound service or as start
 * intents in onStartCommand. Results come back as local broadcasts to four inner receivers, which
 * update the entries, the pending-download set and the active-download count, then re-send
 * matching AudioCache broadcasts. A static registry of maps keyed by cache file name is filled
 * before a save starts, because the save intent carries only the name. onCreate must run first: it
 * creates the broadcaster and receivers and sets savingFile and loadingFile to empty.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by passing entry queries and updates to the map in cache. Each query
 * returns a neutral value (false, an empty string or an empty item) once onDestroy has set cache
 * to null.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Handles the five FileDownloader broadcasts registered in onCreate. A broadcast changes the
     * current map only when its cache file name is currentFile or its URI is tracked by the
     * current map. A DOWNLOADED result for another cache file is still passed on to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.AUDIO_CACHE_FILENAME");
            // download() stamps currentFile into each request, so this is false once the current
            // file has changed since the request was sent. A missing name also counts as not
            // current.
            boolean forCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFile);
            if ("com.garvavan.dev.dangdut.koplo.karaoke.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    (forCurrent || cache.isTracked(fromUri))
                    ) {
                    String toPath = intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.TO_PATH");
                    // The status change goes through the map's status listener, which stamps
                    // lastChangeTime and sends STATUS_CHANGE. The pending mark lets a later result
                    // know it must lower the active count. A repeated DOWNLOADING adds nothing,
                    // because pending is a set.
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.garvavan.dev.dangdut.koplo.karaoke.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean markCurrentDownloaded = false;
                    if (forCurrent || cache.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.TO_PATH");
                        // The entry is marked cached first (the same flag setProtected writes) and
                        // then moved to DOWNLOADED.
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // An autoplay request that travelled with the download fires here. A
                        // cancelled PendingIntent is ignored so the rest of the bookkeeping still
                        // runs.
                        if (intent.getBooleanExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Read before removePendingDownload below, because after the removal
                        // isPending reports false and a pending download of a tracked URI would
                        // never lower the count.
                        markCurrentDownloaded = forCurrent || isPending(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        // The count drops only after the entry and broadcast are done, because
                        // reaching zero saves the current map. A result that is neither for the
                        // current file nor pending leaves the count alone.
                        if (markCurrentDownloaded) {
                            decrementActive();
                        }
                    }
                    // Any DOWNLOADED result for another cache file, tracked here or not, goes to
                    // AudioCacheUpdater as a SET_DOWNLOADED request naming that file. startUpdater
                    // does nothing if the name, URI or path is null or empty.
                    if (!forCurrent) {
                        String toPath = intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.TO_PATH");
                        startUpdater(audioCacheFilename, fromUri, toPath, intent);
                    }
                }
            }
            if ("com.garvavan.dev.dangdut.koplo.karaoke.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    (forCurrent || cache.isTracked(fromUri))
                    ) {
                    // Missing byte counts default to 0.
                    long read = intent.getLongExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.TOTAL_BYTES", 0L);
                    String fileName = "";
                    String path = intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.TO_PATH");
                    if (path != null) {
                        // Only the last path segment is shown, for example "/files/audio/song.mp3"
                        // becomes "song.mp3".
                        fileName = baseName(path);
                    }
                    // The shared builder is reused, so this overwrites the text and progress of
                    // the previous update. Posting under the same id as startForeground replaces
                    // the foreground notification in place instead of adding a second one.
                    Notification downloadProgress = getNotificationBuilder().setContentText(fileName).setProgress((int) total, (int) read, false).build();
                    notificationManager.notify(R.id.audio_download_notification, downloadProgress);
                }
            }
            if ("com.garvavan.dev.dangdut.koplo.karaoke.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    (forCurrent || cache.isTracked(fromUri))
                    ) {
                    // Unlike DOWNLOADED, a cancelled download for another cache file is not
                    // forwarded anywhere; only the status changes.
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    // The count drops only for the current file or a URI this service marked
                    // pending, which matches the rule used for DOWNLOADED.
                    if (forCurrent || isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        decrementActive();
                    }
                }
            }
            if ("com.garvavan.dev.dangdut.koplo.karaoke.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    (forCurrent || cache.isTracked(fromUri))
                    ) {
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.ERROR_MESSAGE");
                    // A non-empty message travels in the FILE extra of the error broadcast.
                    // Without one, broadcastError sends an empty FILE.
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FILE", message);
                        broadcaster.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (forCurrent || isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        decrementActive();
                    }
                }
            }
        }
    }
    /**
     * Acts only on results for the name in savingFile, so a result for a save that was replaced is
     * ignored. Each of the three outcomes clears savingFile, which lets startSaver accept that
     * name again, and then starts a load of pendingFile if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvavan.dev.dangdut.koplo.karaoke.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // Only a successful save moves lastSaveTime. After a cancelled or failed save,
                    // hasChanged stays true and the next saveCurrent tries again.
                    lastSaveTime = System.nanoTime();
                    broadcastSaved(fileName);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        // loadFile clears pendingFile itself only when it actually starts a load.
                        // Clearing it here also covers the case where loadFile skipped because
                        // that file was already loading.
                        pendingFile = "";
                    }
                }
            }
            if ("com.garvavan.dev.dangdut.koplo.karaoke.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // A cancelled save is reported under its file name, but lastSaveTime stays
                    // unchanged.
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            if ("com.garvavan.dev.dangdut.koplo.karaoke.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // A failed save sends broadcastError, whose FILE extra is empty rather than
                    // the file name.
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results for two kinds of request. Merge loads come from mergeAndDelete and
     * carry MERGE_AND_DELETE true. Ordinary loads come from loadFile and are tracked by
     * loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvavan.dev.dangdut.koplo.karaoke.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Only when mergeCache finds the loaded map does the merge count as a
                        // change, which makes hasChanged true so the combined map gets saved.
                        // loadingFile is left alone because merge loads never set it.
                        if (mergeCache(fileName)) {
                            lastChangeTime = System.nanoTime();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFile)) {
                        // If a map is registered under this name, switchCurrent merges the
                        // in-memory map into it and makes it current. If none is, it builds a
                        // fresh map holding the current entries, and its loadFile call is skipped
                        // while loadingFile still names this file.
                        switchCurrent(fileName, true);
                        if (fileName.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.nanoTime();
                        broadcastLoaded(fileName);
                        // Cleared only after switchCurrent, so a loadFile call made inside it for
                        // the same name is skipped instead of starting the load again.
                        loadingFile = "";
                    } else if (fileName.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
            }
            if ("com.garvavan.dev.dangdut.koplo.karaoke.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    // Checked only against loadingFile, whether or not the request was a merge
                    // load.
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }
            if ("com.garvavan.dev.dangdut.koplo.karaoke.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // For a merge request, a missing file is recorded in preferences, so later
                    // mergeAndDelete calls for that name start no load.
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    // A missing file for an ordinary load is reported only if it is still the
                    // tracked load.
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            if ("com.garvavan.dev.dangdut.koplo.karaoke.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.MERGE_AND_DELETE", false);
                // A failed merge load is dropped with no broadcast and no marker, so
                // mergeAndDelete will try that file again.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of the SET_DOWNLOADED requests sent by startUpdater, keyed by the download
     * URI. A download started for a file that later stopped being current, and not tracked by the
     * new map, is still pending after the downloader's DOWNLOADED. These results are where it is
     * removed and counted down.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvavan.dev.dangdut.koplo.karaoke.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.PATH");
                    if (intent.getBooleanExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Both branches send DOWNLOADED. The pending branch also clears the key and
                    // lowers the count, and it does so after the broadcast.
                    if (isPending(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        decrementActive();
                    } else {
                        broadcastDownloaded(key, path);

                    }
                }
            }
            if ("com.garvavan.dev.dangdut.koplo.karaoke.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled or failed update is not broadcast; only pending bookkeeping is
                    // undone.
                    if (isPending(key)) {
                        removePendingDownload(key);
                        decrementActive();
                    }
                }
            }
            if ("com.garvavan.dev.dangdut.koplo.karaoke.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePendingDownload(key);
                        decrementActive();
                    }
                }
            }
        }
    }

    /**
     * Copies every extra of the downloader broadcast, including any autoplay flag and
     * PendingIntent. The cache file name, key and path are then set on top, replacing copied
     * values stored under the same names. ContextCompat.startForegroundService calls
     * startForegroundService on Android O and later and startService before that.
     */
    private void startUpdater(String audioCacheFilename,
                              String fromUri,
                              String toPath,
                              Intent intent) {
        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
            && fromUri != null && !fromUri.isEmpty()
            && toPath != null && !toPath.isEmpty()) {
            Intent updateIntent = new Intent("com.garvavan.dev.dangdut.koplo.karaoke.AudioCacheUpdater.action.SET_DOWNLOADED",
                                              null,
                                              getApplicationContext(),
                                              AudioCacheUpdater.class);
            if (intent != null) {
                updateIntent.putExtras(intent.getExtras());
            }
            updateIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
            updateIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.KEY", fromUri);
            updateIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.PATH", toPath);
            ContextCompat.startForegroundService(this, updateIntent);
        }
    }

// data

    // receivers

    private FileDownloaderReceiver      downloaderReceiver;
    private AudioCacheSaverReceiver     saverReceiver;
    private AudioCacheLoaderReceiver    loaderReceiver;
    private AudioCacheUpdaterReceiver   updaterReceiver;
    /**
     * Used only for progress updates; startForeground posts the first notification itself.
     */
    private NotificationManager         notificationManager;
    private NotificationCompat.Builder  notificationBuilder;

    /**
     * Counts download requests that download() accepted and that have not yet ended.
     * decrementActive keeps it from going below 0 and leaves the foreground when it reaches 0.
     */
    private int                         activeDownloads;
    /**
     * URIs queued or downloading through this service. It is null rather than empty when there are
     * none, so reads go through isPending.
     */
    private Set<String>                 pendingDownloads;

    /**
     * System.nanoTime stamps compared by hasChanged. The first is moved by status changes and
     * merges, the second only by a successful save.
     */
    private long                        lastChangeTime;
    private long                        lastSaveTime;
    /**
     * The cache file whose entries are in cache. Empty until setCurrentFile picks one.
     */
    private String                      currentFile = "";
    private String                      pendingFile = "";
    /**
     * Names of the save and load now in flight, or empty. They stay null until onCreate registers
     * the receivers and sets them to empty.
     */
    private String                      savingFile;
    private String                      loadingFile;

    /**
     * Turns the result of a delete inside an AudioCacheMap into a DELETED or error broadcast. It
     * is attached to every map that becomes current, whether created in switchCurrent or onCreate
     * or adopted in switchCurrent or mergeCache.
     */
    private AudioCacheMap.CacheListener mapListener = new AudioCacheMap.CacheListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                // The error text is the unable_to_delete_file string formatted with the path.
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // application cache
    AudioCacheMap cache = new AudioCacheMap(mapListener);

    /**
     * Every status change in the current map stamps lastChangeTime, which keeps hasChanged true
     * until the next successful save. It also sends a STATUS_CHANGE broadcast and is passed to
     * listener when one is set.
     */
    private StatusListener      statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.nanoTime();
            broadcastLocalChange(key, state);
            if (listener != null)
                listener.onStatusChanged(key, state);
        }
    };
    private StatusListener      listener;

    /**
     * Static, so registered maps outlive any one service instance. It is created on first
     * registration as a ConcurrentHashMap, which rejects null keys and values; registerMap
     * therefore filters out a null name and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> maps;

    /**
     * An empty or null name is ignored. A null map removes whatever is registered under the name.
     */
    public static void registerMap(String audioCacheFileName, AudioCacheMap map) {
        if (audioCacheFileName != null && audioCacheFileName.length() > 0) {
            if (maps == null)
                maps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (maps != null) {
                if (map != null)
                    maps.put(audioCacheFileName, map);
                else
                    maps.remove(audioCacheFileName);
            }
        }
    }

    public static AudioCacheMap getMap(String audioCacheFileName) {
        // Returns null for an empty name, before any registration, or when nothing is registered
        // under the name.
        if (audioCacheFileName != null && audioCacheFileName.length() > 0 && maps != null) {
            return maps.get(audioCacheFileName);
        }
        return null;
    }

    private void saveCurrent() {
        // Saves only when hasChanged. startSaver then ignores an empty currentFile and a save of
        // the same name already in flight.
        if (hasChanged()) {
            long now = System.currentTimeMillis();
            startSaver(currentFile, cache);
        }
    }

    /**
     * Stores a notfound_ flag per cache file name in the AudioCacheService preferences. apply
     * writes it to disk in the background. mergeAndDelete reads the flag to skip files that were
     * already merged or were found missing.
     */
    private static void markNotFound(Context context, String audioCacheFileName) {
        if (audioCacheFileName != null && audioCacheFileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + audioCacheFileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the file name before starting the save, because the intent carries
     * only the name. A request for the name already in savingFile is dropped. A request for a
     * different name replaces savingFile, so the earlier save's result is then ignored by
     * AudioCacheSaverReceiver.
     */
    private void startSaver(String audioCacheFileName, AudioCacheMap map) {
        if (audioCacheFileName != null && audioCacheFileName.length() > 0 && map != null) {
            if (!audioCacheFileName.equals(savingFile)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.registerMap(audioCacheFileName, map);
                saveIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FILENAME", audioCacheFileName);
                savingFile = audioCacheFileName;
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * With no registered map for newCurrent, a fresh map becomes current right away (holding the
     * current entries when merge is true) and a load is started. Its LOADED result calls back
     * here with merge true. currentFile is updated in both branches.
     */
    private void switchCurrent(String newCurrent, boolean merge) {
        AudioCacheMap newCache = getMap(newCurrent);
        if (newCache == null) {
            AudioCacheMap previous = cache;
            cache = new AudioCacheMap(mapListener);
            // A null previous map gives an empty current map.
            if (merge && previous != null) {
                cache.merge(previous);
            }
            cache.statusListener = statusListener;
            // Registering first means a later LOADED for this name, which calls switchCurrent
            // again, takes the else branch and keeps this map instead of creating another.
            registerMap(newCurrent, cache);
            loadFile(newCurrent);
        } else {
            // An adopted map gets this service's listeners, so its deletes and status changes
            // report here.
            newCache.cacheListener = mapListener;
            newCache.statusListener = statusListener;
            if (merge) {
                // Skipping the merge when newCache is already cache keeps a map from merging into
                // itself.
                if (newCache != cache && cache != null) {
                    newCache.merge(cache);
                }
            }
            cache = newCache;
        }
        currentFile = newCurrent;
    }

    /**
     * True while a status change is newer than the last successful save. Both values start at 0,
     * so a fresh service reports no change. They are System.nanoTime() values, because in
     * milliseconds a change in the same millisecond as a save's answer would count as saved.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Adopts the map registered under another file's name as the current map, after merging the
     * in-memory entries into it, and registers it under currentFile. It then retires the other
     * name: the stored file is deleted in the background, the name is marked not found, and its
     * registry entry is removed. Returns false and changes nothing when the name is empty, is the
     * current file, or has no registered map.
     */
    private boolean mergeCache(String audioCacheFileName) {
        boolean ret = false;
        if (audioCacheFileName != null && audioCacheFileName.length() > 0) {
            if (!audioCacheFileName.equals(currentFile)) {
                AudioCacheMap mergeWith = getMap(audioCacheFileName);
                if (mergeWith != null) {
                    if (mergeWith != null) {
                        mergeWith.cacheListener = mapListener;
                        mergeWith.statusListener = statusListener;
                        if (mergeWith != cache && cache != null) {
                            mergeWith.merge(cache);
                        }
                        cache = mergeWith;
                    }
                    // Registered under currentFile before the other name is removed, so the
                    // adopted map stays reachable under the current name.
                    registerMap(currentFile, cache);
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory, where the stored cache file is looked for.
                    File file = getFileStreamPath(audioCacheFileName);
                    String pathName = file.getAbsolutePath();
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleteFinished(boolean success) {
                            }
                        });
                        task.execute(pathName);
                    }
                    // The marker stops mergeAndDelete from loading this name again, even if the
                    // background delete fails.
                    markNotFound(this, audioCacheFileName);
                    if (audioCacheFileName != null && audioCacheFileName.length() > 0 && maps != null)
                        maps.remove(audioCacheFileName);
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Built once and shared by the foreground notification and every progress update, so each
     * setContentText or setProgress call changes the same builder. It uses the audio_cache channel
     * that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("") // no ticker
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Drops the set once it is empty, keeping null as the only empty state that isPending and
     * addPending deal with.
     */
    private void removePendingDownload(String path) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(path);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Example: with activeDownloads at 1, a finished download brings it to 0, which saves the
     * current map if it changed and removes the foreground notification. A further call at 0 goes
     * to -1, is reset to 0, and saves and leaves the foreground again.
     */
    private void decrementActive() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrent();
            stopForeground(true);
        }
    }

    /**
     * Uses a backslash only when there is no forward slash, so "a/b\c.mp3" gives "b\c.mp3". A name
     * with neither separator is returned whole, and null gives "".
     */
    private static String baseName(String pathName) {
        if (pathName == null) {
            return "";
        }
        int lastSlash = pathName.lastIndexOf('/');
        if (lastSlash < 0) {
            lastSlash = pathName.lastIndexOf('\\');
        }
        String fileName = pathName;
        if (lastSlash >= 0) {
            fileName = pathName.substring(lastSlash + 1);
        }
        return fileName;
    }

    /**
     * Unlike saveCurrent it does not check hasChanged. It saves whichever map is current under the
     * given name.
     */
    private void saveFile(String audioCacheFileName) {
        startSaver(audioCacheFileName, cache);
    }

    private void addPending(String path) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        // Adding a URI twice keeps one entry.
        pendingDownloads.add(path);
    }

// broadcasters

    LocalBroadcastManager broadcaster;

    /**
     * All broadcasts here go through LocalBroadcastManager, so only receivers in this app's
     * process see them, and each carries CATEGORY_DEFAULT. sendBroadcast returns at once and
     * delivers later on the main thread.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Carries both ERROR_MESSAGE and FILE, while broadcastError sends only an empty FILE.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FILE", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FILENAME", file);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromPath, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FROM_URI", fromPath);
        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Also sent for updater results, where FROM_URI is the updater key and TO_PATH its path.
     */
    final void broadcastDownloaded(String fromPath, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FROM_URI", fromPath);
        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The state is sent as its enum name, so a receiver reads it back with CacheState.valueOf.
     */
    final void broadcastLocalChange(String key, CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.STATUS", state.name());
        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FILE", key);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * FROM_URI holds the cache key and TO_PATH the deleted file, the same layout as DOWNLOADED.
     */
    final void broadcastDeleted(String file, String path) {
        Intent intent = new Intent();
        intent.setAction("com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FROM_URI", file);
        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * False for a null path and whenever the set has been dropped.
     */
    final boolean isPending(String path) {
        return (pendingDownloads != null && path != null && pendingDownloads.contains(path));
    }


// API

    final void loadFile(String audioCacheFileName) {
        // A load of the name already in loadingFile is skipped. Starting a load clears pendingFile
        // if it names the same file. The result reaches AudioCacheLoaderReceiver without the merge
        // flag.
        if (audioCacheFileName != null && audioCacheFileName.length() > 0) {
            if (!audioCacheFileName.equals(loadingFile)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FILENAME", audioCacheFileName);
                loadingFile = audioCacheFileName;
                startService(loadIntent);
                if (audioCacheFileName.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    @Override
    public boolean download(String path) {
        // Reuses any cached copy and plays nothing.
        return download(path, false, false, null);
    }

    /**
     * Returns true when the path is already pending, is served from the cache, or has been queued.
     * Returns false for a null or empty path, a null cache, or unavailable storage.
     */
    @Override
    public boolean download(String path, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        Notification downloadProgress;
        if (isPending(path)) { // already queued or downloading
            return true;
        }
        // The shared builder's text is cleared so the foreground notification does not show the
        // file name left by the last progress update.
        downloadProgress = getNotificationBuilder().setContentText("").build();
        // Every call past the pending check raises activeDownloads and enters the foreground
        // before the path and the cache are checked; a copy already in the cache lowers it again.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, downloadProgress);
        if (cache != null && path != null && path.length() > 0) {
            // A cached entry is reused only if its file still exists. A missing file falls through
            // to a fresh download into a newly created path.
            if (!overwrite && cache.isCached(path)) {
                String fromPath = cache.getPath(path);
                File file = new File(fromPath);
                if (file.exists()) {
                    // Marking the entry READY fires STATUS_CHANGE through the status listener
                    // before ALREADY_IN_CACHE is sent.
                    cache.setStatus(path, CacheItem.CacheState.READY);
                    Intent cachedIntent = new Intent();
                    cachedIntent.setAction("com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cachedIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FROM_URI", path);
                    cachedIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.TO_PATH", fromPath);
                    broadcaster.sendBroadcast(cachedIntent);
                    // Nothing is downloaded, so the count raised above is lowered again, and a
                    // download-and-play plays the copy at once.
                    decrementActive();
                    if (autoPlay && autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                    return true;
                }
            }
            if (CacheSettings.isStorageAvailable()) {
                cache.setStatus(path, CacheItem.CacheState.QUEUED);
                // Creates the cache directory and any missing parents before the target path is
                // chosen.
                new File(cache.getDirectory()).mkdirs();
                // The created path is stored on the entry and read back with getPath for the
                // request, so the downloader gets the path the entry records.
                String toPath = cache.createPath(path);
                cache.setPath(path, toPath);
                Intent dlIntent = new Intent(this, FileDownloader.class);
                dlIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FROM_URI", path);
                dlIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.TO_PATH", cache.getPath(path));
                dlIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.ACCEPT_HEADER", "audio/*");
                dlIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.AUTOPLAY", autoPlay);
                // The current file name is stamped into the request, so the receiver can tell
                // through forCurrent whether the result still belongs to the current map.
                dlIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.AUDIO_CACHE_FILENAME", currentFile);
                dlIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    dlIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                // The overwrite argument only decides above whether an existing copy is reused;
                // the request itself carries false.
                dlIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                dlIntent.putStringArrayListExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(dlIntent);
                // Marked pending so a repeated call returns at the top, and so the result lowers
                // the count.
                addPending(path);
                return true;
            }
        }
        // Nothing is queued, so the count raised above is lowered again.
        decrementActive();
        return false;
    }

    /**
     * A null cache after onDestroy makes this a no-op.
     */
    public void setProgress(String path, int progress) {
        if (cache != null) {
            cache.setProgress(path, progress);
        }
    }

    /**
     * isProtected is stored as the cached flag of the entry.
     */
    public void setProtected(String path, boolean isProtected) {
        if (cache != null) {
            cache.setCached(path, isProtected);
        }
    }

    /**
     * Choosing the file that is already current returns at once. When a current file exists, its
     * map is registered and saved under the old name, without the hasChanged check, before
     * switching without merge, so the old entries stay with that file. With cache null the switch
     * runs without merge or save.
     */
    public void setCurrentFile(String path) {
        if (path.length() > 0) {
            if (cache != null) {
                if (path.equals(currentFile)) {
                    return;
                }
                if (currentFile != null && currentFile.length() > 0) {
                    registerMap(currentFile, cache);
                    saveFile(currentFile);
                } else {
                    // no current file yet, so merge the current map into the new one
                    switchCurrent(path, true);
                    return;
                }
            }
            switchCurrent(path, false);
        }
    }

    public CacheItem getItem(String path) {
        // A null cache yields CacheItem.empty() instead of null.
        if (cache != null) {
            return cache.getItem(path);
        }
        return CacheItem.empty();
    }

    public boolean isTracked(String path) {
        if (cache != null) {
            return cache.isTracked(path);
        }
        return false;
    }

    public boolean isCached(String path) {
        if (cache != null) {
            return cache.isCached(path);
        }
        return false;
    }

    /**
     * Starts a merge load of another cache file unless it is the current file or its notfound_
     * marker is set. The result reaches AudioCacheLoaderReceiver with MERGE_AND_DELETE set, where
     * mergeCache folds the current entries into that map and deletes the file. Unlike loadFile,
     * nothing tracks the request, so two calls start two loads.
     */
    public void mergeAndDelete(String audioCacheFileName) {
        if (audioCacheFileName.length() > 0) {
            boolean hasMarker = false;
            if (audioCacheFileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    hasMarker = prefs.getBoolean("notfound_" + audioCacheFileName, false);
                }
            }
            if (!hasMarker) {
                if (!audioCacheFileName.equals(currentFile)) {
                    Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                    loadIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FILENAME", audioCacheFileName);
                    loadIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.MERGE_AND_DELETE", true);
                    startService(loadIntent);
                }
            }
        }
    }

    public final String getCachePath(String path) {
        // Returns "" once cache is null.
        if (cache != null) {
            return cache.getPath(path);
        }
        return "";
    }

    public void setStatus(String path, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setStatus(path, state);
        }
    }

    /**
     * Asks the downloader to cancel only entries that the current map has QUEUED or DOWNLOADING.
     * Pending and the active count change later, when the CANCELLED broadcast arrives.
     */
    public void cancelDownload(String path) {
        if (cache != null && path != null && path.length() > 0) {
            CacheItem.CacheState state = cache.getStatus(path);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.garvavan.dev.dangdut.koplo.karaoke.FileDownloader.action.CANCEL",
                                            null,
                                            getApplicationContext(),
                                            FileDownloader.class);
                intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FROM_URI", path);
                intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the entry is cached in the current map, whether its file is deleted in
     * the background, is already missing, or has an empty path. Returns false for an empty path,
     * unavailable storage, or an entry not cached. With the file present, the entry and broadcasts
     * change only in the callback.
     */
    public boolean delete(String path) {
        if (cache != null && path != null && path.length() > 0) {
            if (CacheSettings.isStorageAvailable()) {
                if (cache.isCached(path)) {
                    String subject = cache.getPath(path);
                    if (subject != null && subject.length() > 0) {
                        File file = new File(subject);
                        if (file.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleteFinished(boolean success) {
                                    // The callback reads the cache field when it runs, so it
                                    // updates whichever map is current by then.
                                    if (success) {
                                        cache.setCached(path, false);
                                        cache.setStatus(path, CacheItem.CacheState.READY);
                                        broadcastDeleted(path, subject);
                                    } else {
                                        broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, subject));
                                    }
                                }
                            });
                            task.execute(subject);
                            return true;
                        } else {
                            // A file that is already gone counts as deleted at once, and no
                            // DELETED broadcast is sent.
                            cache.setCached(path, false);
                            cache.setStatus(path, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made for each bind and wraps this service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Runs in this order: the broadcaster that every other method uses, the notification channel,
     * the current map with its status listener, and then the four receivers. Registering the saver
     * and loader receivers also sets savingFile and loadingFile to empty.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The audio_cache id must match the one
        // getNotificationBuilder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The shared AudioCacheMap.DEFAULT is never used as the current map; it and a null cache
        // are replaced by a fresh map carrying this service's delete listener.
        if (cache == null || cache == AudioCacheMap.DEFAULT) {
            cache = new AudioCacheMap(mapListener);
        }
        cache.statusListener = statusListener;
        // Register for downloads
        if (downloaderReceiver == null) {
            // Must list every FileDownloader action that FileDownloaderReceiver checks, or those
            // results never arrive.
            IntentFilter filter = new IntentFilter("com.garvavan.dev.dangdut.koplo.karaoke.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }
        // Register for cache saver events
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvavan.dev.dangdut.koplo.karaoke.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }
        // Register for cache loader events
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvavan.dev.dangdut.koplo.karaoke.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        // Register for cache updater events
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvavan.dev.dangdut.koplo.karaoke.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Every branch returns START_NOT_STICKY, so the system does not recreate the service after
     * killing it unless start requests are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.action.SAVE_CACHE")) {
                String audioCacheFileName = intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FILENAME");
                // An empty or missing FILENAME falls back to currentFile. If both are empty,
                // startSaver ignores the request.
                if ((audioCacheFileName == null || audioCacheFileName.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                    audioCacheFileName = currentFile;
                }
                boolean onlyIfChanged = intent.getBooleanExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.ONLY_IF_CHANGED", false);
                // ONLY_IF_CHANGED makes the save depend on hasChanged. Without it the map is saved
                // even when nothing changed.
                if (!onlyIfChanged || hasChanged()) {
                    saveFile(audioCacheFileName);
                }
        } else if (action.equals("com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.action.LOAD_CACHE")) {
            String audioCacheFileName = intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FILENAME");
            // Same fallback as SAVE_CACHE; loadFile ignores a name that is still empty.
            if ((audioCacheFileName == null || audioCacheFileName.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                audioCacheFileName = currentFile;
            }
            loadFile(audioCacheFileName);
        } else if (action.equals("com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.action.DOWNLOAD")) {
            String path = intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.AUTOPLAY_INTENT");
            // The result of download is dropped. Callers of this action learn the outcome only
            // from broadcasts.
            download(path, overwrite, autoPlay, autoplayIntent);
        } else if (action.equals("com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.action.DELETE")) {
            String path = intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FROM_URI");
            delete(path);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    /**
     * Unregisters all receivers first, so results arriving during or after shutdown are not
     * received here. savingFile is cleared before saveCurrent, so that save starts even if an
     * earlier one for the same name is still running, and its result reaches no receiver.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrent();
        if (cache != null) {
            // Listeners are detached because the map can stay in the static registry after the
            // service is gone.
            cache.statusListener = null;
            cache.cacheListener = null;
        }
        cache = null;
        super.onDestroy();
    }

}
