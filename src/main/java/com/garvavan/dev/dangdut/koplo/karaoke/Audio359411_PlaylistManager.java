/*
 * Runs playlist work on one background worker thread: load intents read a saved playlist file and
 * check its age, expand intents build a full playlist from string-array resources, and save
 * intents write the current playlist to a file. Results go into the static currentPlaylist and are
 * announced through local broadcasts that carry the filename, playlist id or status name. Each
 * step records a PlaylistStatus in shared preferences, so the static query helpers work without a
 * running instance. Cancel intents are caught in onStartCommand on the main thread, which flags
 * the active loader or expander and stops the service.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, queued intents are handled one at a time, in arrival order, on a single
 * worker thread.
 */
public class Audio359411_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.garvavan.dev.dangdut.koplo.karaoke.Audio359411.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * The same extra keys are read from incoming intents and written onto outgoing broadcasts;
     * EXTRA_FILENAME serves both.
     */
    private static final String EXTRA_PREFIX = "com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Each resource id extra is read with a default of 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * These two extras are only set on outgoing broadcasts; EXTRA_STATUS carries a PlaylistStatus
     * constant name.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String PREFS_PLAYLIST_MGR = "com.garvavan.dev.dangdut.koplo.karaoke.Audio359411.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Shared by every instance in the process: load and expand write it, expand and save read it
     * as their input, and callers reach it through the static accessors.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the status; setStatus also persists it for the static helpers.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true in this code, so once a cancel arrives, later load or expand handling
     * on this instance reports cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    public Audio359411_PlaylistManager() {
        super("Audio359411_PlaylistManager");
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Counts EXPANDING as loading too, so callers treat an expansion as an unfinished load.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sets the maximum age to 0, which loadFromFile treats as accepting a file of any age; without
     * this extra, onHandleIntent falls back to 86400000 ms, which is 24 hours.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio359411_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) { Audio359411_PlaylistManager.currentPlaylist = playlist; }

    // Returns PlaylistStatus.UNKNOWN or the previously saved value of the status.
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_MGR, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            // valueOf throws on a string that is not a constant name, but setStatus only ever
            // stores name() values.
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get the local broadcast manager instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone (status SAVING), while loads and expansions are
        // cancelled; the loader is cancelled by setting its state field directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Persisted before reading the file, so isLoading returns true for the whole read.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMilliseconds =
                intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A null or empty filename gives ERROR_LOADING, and the error broadcast then carries
            // no filename extra because broadcastError skips null values.
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadFromFile(filename, maxAgeMilliseconds);
                // Cancellation wins over a returned playlist; in that case AudioService was
                // already told of the load inside loadFromFile, but currentPlaylist is left
                // unchanged.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before sending, so a receiver that calls getCurrentPlaylist
                        // sees the new playlist.
                        Audio359411_PlaylistManager.currentPlaylist = playlist;
                        String playlistId = playlist.id;
                        playlistIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                        localBroadcastManager.sendBroadcast(playlistIntent);
                    }
                }
                else {
                    // EXTRA_STATUS tells receivers why nothing loaded: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the loader failed or was cancelled
                    // without throwing. For example, a two-day-old file with the one-day default
                    // gives STALE.
                    Intent playlistIntent = new Intent();
                    playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(playlistIntent);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            // Expansion works on whatever load left in currentPlaylist; with none, it ends in
            // ERROR_EXPANDING and an error broadcast with neither filename nor id.
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist incompletePlaylist = Audio359411_PlaylistManager.currentPlaylist;
            if (incompletePlaylist != null) {
                final String playlistId = incompletePlaylist.id;

                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, but savePlaylist then rejects it and records
                // ERROR_SAVING.
                final boolean savePlaylist =
                    (!"".equals(saveFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist completePlaylist = null;
                // Checked before any resource work, so an earlier cancel returns without building
                // anything.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, incompletePlaylist.id);
                    return;
                }
                else if (incompletePlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field so onStartCommand and onDestroy can cancel it while
                        // expand runs.
                        expander =
                            new Playlist.PlaylistExpander(
                                incompletePlaylist.id, incompletePlaylist.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResourceId);
                            final String[] titles = resources.getStringArray(titlesResourceId);
                            final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            final String[] types = resources.getStringArray(trackTypesResourceId);

                            // The expander constructor takes only id and name, so the remaining
                            // metadata is copied across by hand.
                            expander.description = incompletePlaylist.description;
                            expander.ownerClassName = incompletePlaylist.ownerClassName;
                            expander.imageUrl = incompletePlaylist.imageUrl;
                            expander.author = incompletePlaylist.author;
                            expander.category = incompletePlaylist.category;

                            completePlaylist = expander.expand(files, titles, descriptions, types).build();
                        }
                    }
                }

                // Cancellation is checked before the result, so a cancelled expander reports
                // CANCELLED_EXPANDING even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (completePlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told with the complete playlist, before currentPlaylist is
                    // swapped.
                    AudioService.onPlaylistExpanded(completePlaylist);
                    if (completePlaylist != null) {
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Swapped before the broadcast, so receivers read the complete playlist.
                        Audio359411_PlaylistManager.currentPlaylist = completePlaylist;
                        playlistIntent.putExtra(EXTRA_PLAYLIST_ID, completePlaylist.id);
                        localBroadcastManager.sendBroadcast(playlistIntent);
                    }
                    // Save the playlist if requested
                    if (savePlaylist) {
                        // Runs after the expanded broadcast, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(completePlaylist, saveFilename);
                    }
                }
                else {
                    // Reached when resources or the expander are null, or when build returned
                    // null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        }
        else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds; a null playlist or filename ends in
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(
                Audio359411_PlaylistManager.currentPlaylist,
                intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
            // Don't do anything in onHandleIntent for this action.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        final String action = intent.getAction();
        // onStartCommand runs on the main thread before the intent is queued, so the cancel takes
        // effect while the worker is still busy with earlier work.
        if (ACTION_CANCEL.equals(action)) {
            // Handle cancellation here so it takes effect on a different thread
            // from the thread that is busy loading or expanding the playlist.

            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service also runs onDestroy, which cancels the loader or expander again
            // unless a save is under way.
            stopSelf();
        }

        // Every intent, including cancel, is passed to super, which queues it for onHandleIntent;
        // there, cancel is ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadFromFile(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        // A new loader for each load, kept in the field so a cancel reaches the one currently
        // reading.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so time spent loading is not added to the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load that does not throw leaves playlist null and the
                // status unchanged.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A max age of 0 or less accepts any age. Otherwise the age must lie between 0
                    // and the max: for example, a timestamp 1000 ms before now with a max of
                    // 86400000 is FRESH, and a timestamp in the future (negative age) is STALE.
                    if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before the caller stores it in
                        // currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // Save the status in shared preferences so it can be read
        // even when no instance of this service is running.
        SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MGR, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, newStatus.name());
                // commit writes synchronously, so readStatus from another component sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the status set just before the call; a null filename or id is simply
     * left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set again here because expand calls this directly while the status is still
            // EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist; onDestroy skips cancelling
            // it because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, filename);
                // broadcast the intent to interested receivers in the application
                localBroadcastManager.sendBroadcast(localIntent);

                // Returning here skips the ERROR_SAVING tail, which is reached only after a
                // rejected argument or an IOException.
                return;
            }
            catch (IOException ie) {
                // The exception is only logged; control falls through to record ERROR_SAVING and
                // broadcast the error.
                ie.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
