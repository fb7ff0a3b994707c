/*
 * Runs as an IntentService that loads, expands and saves a Playlist one intent at a time on its
 * worker thread. The intent's action picks a branch in onHandleIntent, and results go out as local
 * broadcasts for loaded, not loaded, expanded, saved or error, carrying the filename, playlist id
 * or status name. Each step's PlaylistStatus is also written to a private SharedPreferences file,
 * so other components can poll it through readStatus and the is* helpers. The latest loaded or
 * expanded playlist sits in a static field that callers share. A cancel intent is intercepted in
 * onStartCommand so it can stop work already running on the worker thread.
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

public class Audio359376_PlaylistManager
extends IntentService {
    /**
     * Request actions for onHandleIntent; the cancel action is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.garvavan.dev.dangdut.koplo.karaoke.Audio359376.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = "com.garvavan.dev.dangdut.koplo.karaoke.Audio359376.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = "com.garvavan.dev.dangdut.koplo.karaoke.Audio359376.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL_LOAD_OR_SAVE = "com.garvavan.dev.dangdut.koplo.karaoke.Audio359376.PlaylistManager.action.CANCEL";
    /**
     * Result broadcasts sent through the local broadcast manager; receivers filter on these exact
     * actions with the DEFAULT category.
     */
    private static final String ERROR_BROADCAST = "com.garvavan.dev.dangdut.koplo.karaoke.Audio359376.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_LOADED_BROADCAST = "com.garvavan.dev.dangdut.koplo.karaoke.Audio359376.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.garvavan.dev.dangdut.koplo.karaoke.Audio359376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_BROADCAST = "com.garvavan.dev.dangdut.koplo.karaoke.Audio359376.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = "com.garvavan.dev.dangdut.koplo.karaoke.Audio359376.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so senders and receivers
     * must use these constants rather than getActionPrefix.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.STATUS";
    /**
     * Volatile because the worker thread assigns these tasks while onStartCommand and onDestroy
     * cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Set only by the cancel action and never cleared, so every later intent handled by this
     * service instance sees it as true.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * In-memory copy of the last persisted status; broadcasts send its name so receivers learn why
     * a step ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a service instance and is shared with callers through the getter and
     * setter.
     */
    private static Playlist currentPlaylist;

    public Audio359376_PlaylistManager() {
        super("Audio359376_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio359376_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; stored values come from setStatus, which
     * writes enum names that valueOf maps back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.garvavan.dev.dangdut.koplo.karaoke.Audio359376.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * EXPANDING counts as both loading and saving because an expansion may end with a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Common prefix of the action and broadcast strings.
     */
    public static String getActionPrefix() {
        return "com.garvavan.dev.dangdut.koplo.karaoke.Audio359376.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader held while status is SAVING is doing a write, so it is not marked cancelled; a
        // loading task is stopped by setting its state field directly.
        if (this.status != PlaylistStatus.SAVING && this.loadTask != null && (this.loadTask.isRunning() || this.loadTask.isPending())) {
            this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expandTask != null && (this.expandTask.isRunning() || this.expandTask.isPending())) {
            this.expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so cancellation
        // reaches the loader or expander while the worker thread is still busy with an earlier
        // intent. The cancel intent is queued anyway and ignored in onHandleIntent.
        if (intent != null && ACTION_CANCEL_LOAD_OR_SAVE.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loadTask != null) {
                this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expandTask != null) {
                this.expandTask.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                Playlist playlist;
                this.setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the maximum age is 86400000 ms, one day; createLoadIntent
                // sends 0, which turns the staleness check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING and nothing is
                // read.
                if (fileName != null && !"".equals(fileName)) {
                    playlist = this.loadPlaylist(fileName, maxAgeMillis);
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                // Cancellation is checked after loadPlaylist returns because it can arrive
                // mid-load; any of the three signals turns the result into CANCELLED_LOADING.
                if (this.cancelled || this.loadTask != null && this.loadTask.isCancelled() || this.expandTask != null && this.expandTask.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                // The status here was set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING), or
                // it is still LOADING when the loader failed without throwing. Receivers use it to
                // tell the cause.
                if (playlist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    this.localBroadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
                if (playlist == null) return;
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // The static playlist is replaced before the broadcast, so a receiver calling
                // getCurrentPlaylist gets the new one.
                currentPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.localBroadcastManager.sendBroadcast(loadedIntent);
                return;
            }
            if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the current static playlist; with none, the branch
                // ends at ERROR_EXPANDING with no filename or id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Resource ids default to 0, which is not a valid resource, so callers must
                    // send all four array ids or getStringArray will throw.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A save needs a non-empty filename and the flag set; a missing filename
                    // passes this check, but savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander takes the current playlist's id and name and copies its
                            // metadata fields, then expands the four parallel resource arrays
                            // before building.
                            this.expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expandTask != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = this.expandTask;
                                expander.description = playlist.description;
                                expander.ownerClassName = playlist.ownerClassName;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand because the main thread can cancel the expander while
                    // it runs.
                    if (this.expandTask != null && this.expandTask.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist before the broadcast
                        // and before the static field is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.localBroadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs right away on the same worker thread, so the status moves
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, fileName);
                            return;
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            if (ACTION_SAVE_PLAYLIST.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static playlist holds; if it is null or the filename is
                // missing, the result is ERROR_SAVING.
                this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            // Cancelling is handled in onStartCommand.
            if (ACTION_CANCEL_LOAD_OR_SAVE.equals(action)) return;
        }
    }

    /**
     * Returns null when the loader is cancelled, fails, the file is stale or missing, or an
     * IOException occurs. Only the success path sets FRESH and notifies AudioService. A cancelled
     * or failed load leaves the status unchanged.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.loadTask = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loadTask == null) return playlist;
        PlaylistStatus errorStatus;
        try {
            // The time is taken before loading, so age is measured from when the request started.
            long now = System.currentTimeMillis();
            this.loadTask.load(this, fileName);
            if (!this.loadTask.isCancelled() && !this.loadTask.hasFailed()) {
                // For example, with a max age of 86400000 a file stamped 7200000 ms earlier has an
                // age of 7200000 and is fresh; one stamped 90000000 ms earlier is stale, and a
                // future stamp gives a negative age, which is also stale.
                long age = now - this.loadTask.timestamp;
                // With a positive max age, files that are too old or dated in the future are stale.
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.loadTask.createPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            return playlist;
        }
        catch (FileNotFoundException fileNotFoundException) {
            // Caught before IOException because FileNotFoundException is a subclass of it; it maps
            // to NOT_FOUND instead of a generic load error.
            errorStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        this.setStatus(errorStatus);
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The loadTask field holds the saving loader, and the SAVING status set just above
            // keeps onDestroy from marking it cancelled mid-write.
            this.loadTask = new Playlist.PlaylistLoader(playlist);
            if (this.loadTask == null) {
                return;
            }
            try {
                this.loadTask.save(this, fileName);
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(fileName, null);
                return;
            }
            // SAVED is set only after save returns without an IOException.
            this.setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction(PLAYLIST_SAVED_BROADCAST);
            savedIntent.addCategory("android.intent.category.DEFAULT");
            savedIntent.putExtra(EXTRA_FILENAME, fileName);
            this.localBroadcastManager.sendBroadcast(savedIntent);
            return;
        }
        // Reached when the playlist is null or the filename is null or empty.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * The field is set first so broadcasts read the new value; commit writes synchronously, so
     * readStatus from another component sees the value once this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.garvavan.dev.dangdut.koplo.karaoke.Audio359376.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status name; the filename and playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Max age 0 disables the staleness check, so a saved file of any age loads.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio359376_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
