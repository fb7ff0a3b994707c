/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread. It records each
 * step's PlaylistStatus in shared preferences and reports results through local broadcasts. LOAD
 * reads a file through Playlist.PlaylistLoader, turns it away when it is older than a maximum age,
 * then passes it to AudioService and keeps it as the static current playlist. EXPAND builds a new
 * playlist from the current one plus four string-array resources through Playlist.PlaylistExpander
 * and can save it afterwards, while SAVE writes the current playlist. CANCEL is acted on in
 * onStartCommand on the main thread, which reaches into the same loader and expander fields the
 * worker thread is using.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio360438_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives a single service instance. Successful LOAD and EXPAND set it, as does
     * setCurrentPlaylist, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Mirrors the last value written by updateStatus. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy change its state from the main thread while
     * onHandleIntent uses it on the worker thread; load and save both replace it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by onStartCommand on a CANCEL intent; the LOAD and EXPAND branches check it before
     * reporting success.
     */
    private volatile boolean cancelRequested;
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds a LOAD intent whose action is getActionNamespace() plus "action.LOAD", so
     * onHandleIntent's LOAD branch matches it.
     */
    static Intent createLoadIntent(Context ctx, String fn)
    {
        Intent intent = new Intent(ctx, Audio360438_PlaylistManager.class);
        intent.setAction("com.garvavan.dev.dangdut.koplo.karaoke.Audio360438.PlaylistManager.action.LOAD");
        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.FILENAME", fn);
        // a maximum age of 0 disables the staleness check
        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Loads a playlist from the file with the given name and records the resulting status.
     * @param fn the name of the playlist file
     * @param maxAge the maximum age in milliseconds; 0 or less disables the check
     * @return the loaded {@link Playlist}, or {@code null} if the file is missing, too old,
     * could not be read or loading was cancelled
     */
    private Playlist loadPlaylist(String fn, long maxAge)
    {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // The start time is taken before loading so it can be compared with the timestamp
                // the loader reads from the file.
                long tsStart = System.currentTimeMillis();
                loader.load(this, fn);

                // When the loader was cancelled or failed without an exception, pl stays null and
                // no status is written here, so the caller's LOADING status is left in place.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: a file stamped 1,000 ms before tsStart with maxAge 500 gives
                    // elapsed 1,000 > 500 and is STALE. A stamp later than tsStart gives a
                    // negative elapsed, which is also treated as stale.
                    long elapsed = tsStart - loader.timestamp;

                    if (maxAge > 0 && (elapsed < 0 || elapsed > maxAge))
                    {
                        updateStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // The Playlist is only built after the freshness check passes, so a stale file
                    // never reaches AudioService.
                    pl = loader.createPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(pl);
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // FileNotFoundException is a subclass of IOException and must be caught first, or
                // a missing file would be reported as ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    /**
     * Reads the last stored playlist status from the shared preferences.
     *
     * @param wr a {@link android.content.ContextWrapper} to allow access to the shared
     *           preferences
     * @return an {@link PlaylistStatus} enum value of the status of the playlist or
     * '{@link PlaylistStatus#UNKNOWN}' if no status has been stored
     */
    static PlaylistStatus readStatus(ContextWrapper wr)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPref = wr.getSharedPreferences(
                "com.garvavan.dev.dangdut.koplo.karaoke.Audio360438.PlaylistManager", Context.MODE_PRIVATE);

        // The contains check keeps UNKNOWN when nothing is stored. valueOf throws
        // IllegalArgumentException for a string that is not a constant name, but updateStatus only
        // ever stores name() values.
        if (sharedPref != null && sharedPref.contains("STATUS"))
        {
            status  = PlaylistStatus.valueOf(sharedPref.
                    getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Prefix for every action and broadcast name; it ends with a dot so suffixes such as
     * "action.LOAD" are appended directly.
     */
    public static String getActionNamespace()
    {
        return "com.garvavan.dev.dangdut.koplo.karaoke.Audio360438.PlaylistManager.";
    }

    /**
     * Replaces the playlist that the EXPAND and SAVE actions work on.
     */
    static void setCurrentPlaylist(Playlist pl)
    {
        currentPlaylist = pl;
    }

    private void savePlaylist(Playlist pl, String fn)
    {
        // A null playlist or a null or empty name gives ERROR_SAVING. The error broadcast then
        // leaves out the FILENAME extra when fn is null.
        if (pl == null || fn == null || "".equals(fn))
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fn, null);
        }
        else
        {
            updateStatus(PlaylistStatus.SAVING);
            // The loader field is replaced with one wrapping pl. Because status is SAVING during
            // this call, onDestroy leaves this loader running.
            loader = new Playlist.PlaylistLoader(pl);

            if (loader != null)
            {
                try
                {
                    loader.save(this, fn);
                    // SAVED is stored before the broadcast, so receivers that call readStatus see
                    // the final state.
                    updateStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio360438_PlaylistManager.
                            getActionNamespace() + "broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.FILENAME", fn);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fn, null);
                }
            }
        }
    }

    static boolean isExpanding(ContextWrapper wr)
    {
        return readStatus(wr) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks the stored status to see if a playlist is being loaded or expanded.
     * @param wr a {@link ContextWrapper} to read the stored status with
     * @return {@code true} if the stored status is loading or expanding, {@code false} otherwise
     */
    static boolean isLoading(ContextWrapper wr)
    {
        PlaylistStatus status = readStatus(wr);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wr)
    {
        PlaylistStatus status = readStatus(wr);

        // EXPANDING also counts here, so this returns true during any expansion, not only while
        // writing a file.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void updateStatus(PlaylistStatus newStatus)
    {
        // The field is set before persisting so a following broadcastError reports this value.
        status = newStatus;
        SharedPreferences sharedPref = getSharedPreferences(
                "com.garvavan.dev.dangdut.koplo.karaoke.Audio360438.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPref != null)
        {
            SharedPreferences.Editor editor = sharedPref.edit();

            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so readStatus called from other components sees the
                // new value once this returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fn, String playlistId)
    {
        // build and send broadcast error message with the status string and, when given,
        // the file name and the playlist id
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio360438_PlaylistManager.
                getActionNamespace() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field, so callers must call updateStatus first; every caller shown does.
        broadcastIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.STATUS", this.status.name());

        if (fn != null)
            broadcastIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.FILENAME", fn);
        if (playlistId != null)
            broadcastIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public Audio360438_PlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super("Audio360438_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast goes through this manager, which is set up here before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The loader is only cancelled when no save is underway, so an interrupted service does
        // not cut off a file being written. The expander is cancelled whenever it is running or
        // pending.
        if (this.status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions on the worker thread and broadcasts the result.
     *
     * @param intent a {@link Intent} with the action and its extra parameters
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ((Audio360438_PlaylistManager.getActionNamespace() + "action.LOAD").equals(action))
            {
                // LOADING is stored first so isLoading returns true for the whole load.
                updateStatus(PlaylistStatus.LOADING);
                String fn = intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.FILENAME");
                // One day is the default only when the extra is absent; createLoadIntent always
                // passes 0, which turns the age check off.
                long maxAge = intent.getLongExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (fn == null || "".equals(fn))
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fn, null);
                    return;
                }

                Playlist pl = loadPlaylist(fn, maxAge);

                // Cancellation is checked after loading and wins even when pl is non-null, so a
                // cancelled load is reported as CANCELLED_LOADING and never as loaded. A cancelled
                // expander left over from an earlier EXPAND on this instance also counts.
                if (this.cancelRequested || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
                {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fn, null);
                }
                else if (pl != null)
                {
                    if (pl != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio360438_PlaylistManager.getActionNamespace() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so receivers can fetch it
                        // with getCurrentPlaylist.
                        currentPlaylist = pl;
                        broadcastIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.FILENAME", fn);
                        broadcastIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio360438_PlaylistManager.getActionNamespace() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                    // when the loader failed without throwing.
                    broadcastIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.FILENAME", fn);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if ((Audio360438_PlaylistManager.getActionNamespace() + "action.EXPAND").equals(action))
            {
                // EXPANDING is stored first so isExpanding, isLoading and isSaving all report true
                // during the expansion.
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist pl = Audio360438_PlaylistManager.getCurrentPlaylist();
                String playlistId = null;
                Playlist newPl = null;

                if (pl != null)
                {
                    int filesId = 0, titlesId = 0, descsId = 0, typesId = 0;
                    String fn = null;
                    playlistId = pl.id;
                    boolean saveNewPl = false;
                    // Each id defaults to 0, which is not a valid resource id, so
                    // res.getStringArray fails unless the caller supplies all four.
                    filesId = intent.getIntExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesId = intent.getIntExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descsId = intent.getIntExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    typesId = intent.getIntExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    fn = intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.FILENAME");
                    // With fn null, !"".equals(null) is true, so saving then depends only on
                    // SAVE_AFTER_EXPANDING. savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    saveNewPl = !"".equals(fn);
                    saveNewPl = saveNewPl && intent.getBooleanExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read.
                    if (this.cancelRequested)
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    }
                    else if (pl != null)
                    {
                        Resources res = getResources();

                        if (res != null)
                        {
                            // instantiate expander with corresponding copies of fields to expand
                            expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                            String[] files = null, titles = null, descs = null, types = null;

                            if (expander != null)
                            {
                                files = res.getStringArray(filesId);
                                titles = res.getStringArray(titlesId);
                                descs = res.getStringArray(descsId);
                                types = res.getStringArray(typesId);

                                expander.description = pl.description;
                                expander.ownerClassName = pl.ownerClassName;
                                expander.imageUrl = pl.imageUrl;
                                expander.author = pl.author;
                                expander.category = pl.category;
                                // only reference to the expanded playlist is returned
                                newPl = expander.expand(files, titles, descs, types).build();
                            }
                        }
                    }

                    // A cancelled expander takes precedence over a built playlist, so a partial
                    // result is never published.
                    if (expander != null && expander.isCancelled())
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                    }
                    else if (newPl != null)
                    {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast, and currentPlaylist is
                        // replaced only inside the broadcast block below.
                        AudioService.onPlaylistExpanded(newPl);

                        if (newPl != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio360438_PlaylistManager.getActionNamespace() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPl;
                            broadcastIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.PLAYLIST_ID", newPl.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, moving the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveNewPl)
                            savePlaylist(newPl, fn);
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no current playlist, playlistId is still null, so the error broadcast
                    // has no PLAYLIST_ID extra.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ((Audio360438_PlaylistManager.getActionNamespace() + "action.SAVE").equals(action))
            {
                updateStatus(PlaylistStatus.SAVING);
                // Writes whatever currentPlaylist holds; with none loaded, savePlaylist records
                // ERROR_SAVING instead.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.FILENAME"));
            }
            else if ((Audio360438_PlaylistManager.getActionNamespace() + "action.CANCEL").equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Handles a cancel request right away by flagging it and cancelling any running loader or
     * expander, then stopping the service.
     *
     * @param intent the {@link Intent} to process
     * @param flags the passed flags
     * @param startId the created start id
     *
     * @return the value returned by {@link IntentService#onStartCommand}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker thread is still busy with an earlier request.
        if (intent != null && (Audio360438_PlaylistManager.getActionNamespace() + "action.CANCEL").equals(intent.getAction()))
        {
            // just note cancel was requested; let threads with a running loader or expander cancel or return in normal exec time
            cancelRequested = true;

            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();

            // stopSelf ends the service, which leads to onDestroy and its own checks on the loader
            // and expander.
            stopSelf();
        }

        // The CANCEL intent is still handed to the superclass and queued, where onHandleIntent's
        // CANCEL branch does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
