/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader, checks its age and stores the result in the static currentPlaylist. An
 * expand builds a new playlist from four string-array resources plus the metadata of
 * currentPlaylist, so it needs an earlier load or setCurrentPlaylist. A save writes
 * currentPlaylist. Every status change goes through setStatus, which also writes it to shared
 * preferences so the static getters can read it from another context. A cancel request is caught
 * in onStartCommand, which sets volatile flags that the worker checks between steps.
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
 * Service that loads, expands and saves playlists.
 * This is done in a separate thread in order not to block the UI.
 * Results are broadcast locally.
 * <ul>
 *     <li>You can find out whether the PlaylistManager is currently busy expanding or loading a
 *     playlist using {@link #isExpanding} or {@link #isLoading}.</li>
 *     <li>Filename and/or playlist ID are included in the extras of the broadcasts, using keys such as
 *     {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID}.
 *     For load and expand results you can use the {@link #getCurrentPlaylist()} static method to retrieve
 *     the current playlist.</li>
 *     <li>Status changes, being set via {@link #setStatus}, are also persisted in shared preferences,
 *     hence the status can be queried from a different context.</li>
 * </ul>
 */
public class Audio360433_PlaylistManager extends IntentService {

    /**
     * Prefix for the action and broadcast strings, and also the name of the shared preferences
     * file that holds the status.
     */
    private static final String PREFIX = "com.garvavan.dev.dangdut.koplo.karaoke.Audio360433.PlaylistManager.";
    /**
     * Differs from PREFIX by the missing Audio360433 segment, so receivers must use the EXTRA_
     * constants rather than building keys from PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    /**
     * Key of the status entry inside the PREFIX preferences file; the value stored is the enum
     * constant's name.
     */
    private static final String STATUS = "STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * A value of zero or less means no age limit; when the extra is absent, a load uses
     * DEFAULT_MAX_PLAYLIST_AGE_MILISECS, which is 1000*60*60*24 = 86,400,000 ms (one day) and fits
     * in an int before widening.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Default maximum age of a loaded playlist.
     */
    public static final long DEFAULT_MAX_PLAYLIST_AGE_MILISECS = 1000*60*60*24;
    /**
     * Each of these broadcasts carries CATEGORY_DEFAULT; ERROR and NOT_LOADED also carry
     * EXTRA_STATUS so receivers can tell why.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast path can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and never reset in this class, so any later intent this instance
     * handles also sees it as true.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each load and each save; onStartCommand and onDestroy mark whichever instance
     * is current as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives this service instance and can be read through
     * getCurrentPlaylist; it is the input to both expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * A maximum age of 0 turns off the age check, so a playlist loaded through this intent is
     * accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent launchIntent = new Intent(ACTION_LOAD,
                null,
                context,
                Audio360433_PlaylistManager.class);
        launchIntent.putExtra(EXTRA_FILENAME, filename);
        launchIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return launchIntent;
    }

    /**
     * Returns null when the loader is cancelled or fails, when the playlist is stale, when the
     * file is missing or when an IOException is thrown. Status tells these cases apart. Example:
     * with a limit of 86,400,000 ms and a timestamp 90,000,000 ms before now, the age exceeds the
     * limit, so the status becomes STALE and the method returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the time spent reading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader reports cancellation or failure without throwing, the status stays
                // at the LOADING value that the caller set.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Age is measured against the timestamp recorded in the loaded data. A
                    // negative age, meaning a timestamp in the future, counts as stale whenever a
                    // limit is set.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        //load if there is no age limit or the playlist is within the age limit
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before onHandleIntent stores the playlist in
                        // currentPlaylist and sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        //stale
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This handler must come before the IOException one, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * IntentService needs a no-argument constructor so the platform can create the service; the
     * string names its worker thread.
     */
    public Audio360433_PlaylistManager() {
        super("Audio360433_PlaylistManager");
    }

    /**
     * Persists a playlist if possible, changing the status as it goes and
     * broadcasting a SAVED or ERROR message on completion.
     * @param playlist The playlist to save.
     * @param filename The filename to give this file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist for writing and replaces any load loader. While status is SAVING,
            // onDestroy leaves this loader running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here keeps a successful save out of the error path below.
                return;
            } catch (IOException e) {
                //print the stack trace as it wont be shown otherwise
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * This will set the status of the PlaylistManager both internally for quick check and persist
     * it into a shared preference store as well.  The latter can be retrieved from different
     * contexts and hence is more lasting.
     * @param newStatus The latest status to set.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Uses commit rather than apply, so the value is written synchronously before the caller
        // goes on and other contexts reading through getStatus see it.
        SharedPreferences playlistManagerPrefs = getSharedPreferences(
                PREFIX, Context.MODE_PRIVATE);
        if (playlistManagerPrefs != null) {
            SharedPreferences.Editor playlistEditor = playlistManagerPrefs.edit();
            if (playlistEditor != null) {
                playlistEditor.putString(STATUS, newStatus.name());
                playlistEditor.commit();
            }
        }
    }

    /**
     * Broadcasts an error with the current status and, where given, the filename and playlist ID.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field, so callers must call setStatus before broadcastError for the broadcast
        // to carry the right reason.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. valueOf throws IllegalArgumentException
     * if the stored string is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextContainer) {
        PlaylistStatus playlistStatus=PlaylistStatus.UNKNOWN;
        SharedPreferences playlistPrefs =
                contextContainer.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (playlistPrefs != null && playlistPrefs.contains(STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(playlistPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }


    static boolean isExpanding(ContextWrapper contextContainer) {
        return getStatus(contextContainer).equals(PlaylistStatus.EXPANDING);
    }
    /**
     * Also true while expanding, since an expand counts as a form of loading here.
     */
    static boolean isLoading(ContextWrapper contextContainer) {
        PlaylistStatus status = getStatus(contextContainer);
        return status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING);

    }
    static boolean isSavingOrExpanding(ContextWrapper contextContainer) {
        PlaylistStatus status = getStatus(contextContainer);
        return status.equals(PlaylistStatus.SAVING)|| status.equals(PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts reach only receivers registered in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while a save is under way, so a save in progress can finish
        // writing its file.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Status is set to LOADING before the filename is checked, so an empty request briefly
            // shows LOADING and then ERROR_LOADING.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                String playlistID = null;
                // The default applies only when the extra is absent; createLoadIntent always
                // supplies 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILISECS);
                if (filename != null && !"".equals(filename) ) {
                    //load the playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel can come from onStartCommand at any point during the load, so all
                    // three sources are checked only after loadPlaylist returns.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, playlistID);
                        return;
                    }
                    // The status in this broadcast may be STALE, NOT_FOUND or ERROR_LOADING, or
                    // LOADING when the loader failed without throwing.
                    if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // Reached when the filename extra is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, playlistID);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The current playlist supplies the id, name and metadata for the expanded one;
                // when it is null, the outer else reports ERROR_EXPANDING.
                Playlist playlistToExpand = currentPlaylist;
                String playlistID = null;
                if (playlistToExpand != null) {
                    playlistID = playlistToExpand.id;
                    // Each ID defaults to 0, which is not a valid resource ID, so getStringArray
                    // below will throw unless all four extras are supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Save only when the flag is true and the filename is not empty. A null
                    // filename still passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean savePlaylistAfterExpanding =
                            !"".equals(savePlaylistFilename)
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // Checked before any resources are read, so a cancel sent earlier prevents the
                    // expansion from starting.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                final String[] filesArray = res.getStringArray(filesResId);
                                final String[] titlesArray = res.getStringArray(titlesResId);
                                final String[] descriptionsArray = res.getStringArray(descriptionsResId);
                                final String[] trackTypesArray = res.getStringArray(trackTypesResId);
                                // Copies the source playlist's metadata onto the expander so the
                                // built playlist keeps it.
                                expander.description = playlistToExpand.description;
                                expander.ownerClassName = playlistToExpand.ownerClassName;
                                expander.category = playlistToExpand.category;
                                expander.author = playlistToExpand.author;
                                expander.imageUrl = playlistToExpand.imageUrl;
                                playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // expand may stop early when cancelled, so the result is discarded and
                    // reported as CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return; //quit by user
                    }
                    if (playlist != null) {
                        //expanded playlist created (not loaded)
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before currentPlaylist is
                        // replaced and the broadcast is sent.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the loaded playlist, so a later SAVE or EXPAND works on the
                            // expanded version.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so listeners then see the
                        // status move to SAVING and end at SAVED or ERROR_SAVING.
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(playlist, savePlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // No current playlist, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. If currentPlaylist is null, savePlaylist ends at
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, savePlaylistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                //cancelling is handled in onStartCommand
            }
        }
    }

    //the cancel action is handled here so that it takes effect while another intent is being processed
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
        // effect while the worker is still inside a load or expand.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service without waiting for queued intents, which leads to onDestroy.
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Exposes the shared preferences file name and action prefix to other classes.
     */
    public static String getPrefix() { return PREFIX; }
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Lets callers supply the playlist that a later expand or save will use without first loading
     * a file.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
}
