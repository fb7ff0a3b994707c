/*
 * Loads, expands and saves a single Playlist on the IntentService worker thread and reports each
 * outcome as a local broadcast. onHandleIntent picks a path from the intent action: load reads a
 * saved file through PlaylistLoader, expand builds a new playlist from the static loadedPlaylist
 * plus string-array resources, and save writes loadedPlaylist back to a file. Each step goes
 * through setStatus, which also stores the status in SharedPreferences, so the static isLoading,
 * isSaving and isExpanding checks can read it from any component. Cancel requests are handled in
 * onStartCommand on the main thread, which sets the volatile flags that the worker checks after
 * each step.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio359401_PlaylistManager extends IntentService {
    public static final String
        BROADCAST_ACTION_PREFIX =
            "com.garvavan.dev.dangdut.koplo.karaoke.Audio359401.PlaylistManager.broadcast.",
        BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR",
        BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED",
        BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED",
        BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED",
        BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED",
        ACTION_PREFIX =
            "com.garvavan.dev.dangdut.koplo.karaoke.Audio359401.PlaylistManager.action.",
        ACTION_CANCEL = ACTION_PREFIX + "CANCEL",
        ACTION_EXPAND = ACTION_PREFIX + "EXPAND",
        ACTION_LOAD = ACTION_PREFIX + "LOAD",
        ACTION_SAVE = ACTION_PREFIX + "SAVE",
        EXTRA_PREFIX =
            "com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.",
        EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
        EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
        EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
        EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
        EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
        EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
        EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
        EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
        PREFS_NAME = "com.garvavan.dev.dangdut.koplo.karaoke.Audio359401.PlaylistManager",
        PREFS_KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance. It is set after a successful load or expand,
     * or through setLoadedPlaylist, and it is read by expand and save.
     */
    private static Playlist loadedPlaylist = null;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio359401_PlaylistManager() {
        super("Audio359401_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved file of any age. Without the extra,
     * onHandleIntent would use its 86400000 ms default instead.
     */
    static Intent createLoadIntent(final Context context,
                                   final String playlistFilename) {
        final Intent intent = new Intent(Audio359401_PlaylistManager.ACTION_LOAD,
                                null, context, Audio359401_PlaylistManager.class);
        intent.putExtra(Audio359401_PlaylistManager.EXTRA_FILENAME, playlistFilename);
        intent.putExtra(Audio359401_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Returns a playlist only when the loader ends neither cancelled nor failed and the age check
     * passes. Every other case returns null. A cancelled or failed load that throws nothing leaves
     * the status as the caller set it (LOADING).
     */
    private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        /*
         *  Read previously saved playlist file
         */

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before load runs, so the age is measured from the start of the
                // read. For example, with a max age of 1000, a timestamp 500 ms earlier gives an
                // age of 500 and is accepted. A timestamp later than the start gives a negative
                // age, which is rejected as STALE.
                final long currentMillisecs = System.currentTimeMillis();
                this.loader.load(this, playlistFilename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    final long ageMillisecs = currentMillisecs - this.loader.timestamp;
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = this.loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Returns UNKNOWN when the key was never written. A stored string that matches no enum
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(
                Audio359401_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(Audio359401_PlaylistManager.PREFS_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(
                        Audio359401_PlaylistManager.PREFS_KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns only the shared stem, without the "action." or "broadcast." segment that the
     * constants above add.
     */
    public static String getActionPrefix() {
        return "com.garvavan.dev.dangdut.koplo.karaoke.Audio359401.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audio359401_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error broadcast.
     * Otherwise the method swaps in a new loader that wraps the playlist, writes the file, and
     * reports SAVED with the filename.
     */
    private void savePlaylist(final Playlist playlist, final String playlistFilename) {
        if ((playlist == null) || (playlistFilename == null) || ("".equals(playlistFilename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader here is the reason onDestroy checks for SAVING before it cancels
            // the loader.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);

                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFilename, null);
                }
            }
        }
    }


    /**
     * commit() writes synchronously, so once this returns, readStatus in another component sees
     * the new value. The in-memory field is set first because broadcastError reads it.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences(Audio359401_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(Audio359401_PlaylistManager.PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }


    /**
     * The intent carries the current status, so every caller sets the status before calling this.
     * Null arguments are left out of the intent.
     */
    private void broadcastError(final String playlistFilename,
                                final String loadedPlaylistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (playlistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (loadedPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

        static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}


    /**
     * An expansion counts as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * An expansion also counts as saving, because an expand request can end with a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // This is created before any onHandleIntent call, and every broadcast from this service
        // goes through it, so broadcasts reach only receivers registered in this app.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled, so an unfinished write can complete. The
        // loader is stopped by setting its state directly, while the expander is stopped through
        // cancel().
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isRunning() || this.loader.isPending()) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            if (this.expander.isRunning() || this.expander.isPending()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default is 86400000 ms. A value of 0 or less
                // disables the age limit.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if ((playlistFilename == null) || ("".equals(playlistFilename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
                    // Cancellation is checked after loadPlaylist returns and takes precedence over
                    // any playlist it produced.
                    if (this.cancelled ||
                            (this.loader != null && this.loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (playlist == null) {
                        // EXTRA_STATUS tells receivers why nothing loaded: NOT_FOUND, STALE,
                        // ERROR_LOADING, or LOADING if the loader failed without throwing.
                        final Intent notLoadedIntent =
                                new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    } else if (playlist != null){
                        Intent loadedIntent =
                                new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is updated before the broadcast is sent, so receivers
                        // that call getLoadedPlaylist get this playlist.
                        loadedPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The playlist is copied into a local so that later changes to the static field
                // cannot affect this expansion.
                final Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String sourcePlaylistId = sourcePlaylist.id;
                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                    titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                    descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                    trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String playlistFilename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag to be set and the filename to be non-empty. A null
                // filename passes this check, and savePlaylist then turns it into ERROR_SAVING.
                boolean savePlaylist =
                    !"".equals(playlistFilename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;
                // This flag is set by onStartCommand and, within one service instance, is never
                // cleared once true.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the source's id and name, takes its metadata
                        // fields, and then has the four resource arrays merged in by
                        // expand(...).build().
                        this.expander = new Playlist.PlaylistExpander(
                                sourcePlaylist.id,
                                sourcePlaylist.name);
                        if (this.expander != null) {
                            final String[]
                                newFiles = resources.getStringArray(filesResId),
                                newTitles = resources.getStringArray(titlesResId),
                                newDescriptions = resources.getStringArray(descriptionsResId),
                                newTrackTypes = resources.getStringArray(trackTypesResId);
                            // These assign the source's metadata references without copying them.
                            this.expander.imageUrl = sourcePlaylist.imageUrl;
                            this.expander.ownerClassName = sourcePlaylist.ownerClassName;
                            this.expander.description = sourcePlaylist.description;
                            this.expander.author = sourcePlaylist.author;
                            this.expander.category = sourcePlaylist.category;
                            playlist = this.expander.expand(newFiles, newTitles, newDescriptions, newTrackTypes)
                                                .build();
                        }
                    }
                }

                // As with loading, cancellation during the expansion overrides a built playlist.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                } else if (playlist != null) {
                    // AudioService is notified and loadedPlaylist is replaced before the broadcast
                    // is sent, so a later SAVE request writes the expanded playlist.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent expandedIntent =
                                new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // The save runs after the EXPANDED broadcast, and its SAVING and SAVED (or
                    // ERROR_SAVING) statuses replace EXPANDED.
                    if (savePlaylist) {
                        savePlaylist(playlist, playlistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // This saves whatever loadedPlaylist holds at the time. When it is null, the
                // request ends with ERROR_SAVING.
                savePlaylist(loadedPlaylist, playlistFilename);
            }else if (ACTION_CANCEL.equals(action)) {
                // See onStartCommand()
            }
        }
    }


    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
