/*
 * Runs the audio player screen for one fixed playlist. It builds or loads the playlist, lists it
 * in a RecyclerView, and sends play, pause, stop, seek and skip commands to AudioService as
 * service intents, while reading player state back through a bound connection. Loading, expanding
 * and saving the playlist happen in Audio360438_PlaylistManager, which answers with local
 * broadcasts that PlaylistManagerReceiver turns into a new current playlist; AudioServiceReceiver
 * copies player state into the seek bar, time labels and play/pause buttons. onStart binds both
 * services and registers the receivers, and onStop undoes this, so service callbacks and
 * broadcasts only arrive between the two. Repeat and shuffle modes are kept in SharedPreferences
 * and applied to both the local and the service playlists, and a per-track context menu offers
 * track info, sharing, cache actions and setting a track as ringtone, notification or alarm sound.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Besides the button click handler, this activity is the adapter's row-click and row-menu
 * listener; refreshTrackList passes it to PlaylistAdapter in all three roles, so the callbacks
 * below receive adapter positions.
 */
public class Audio360438 extends AndromoActivity
                       implements View.OnClickListener,
                                  PlaylistAdapter.ItemClickListener,
                                  PlaylistAdapter.ItemMenuListener {
    private static boolean debugMode = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * for the fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Appended to the lowercased analytics category, so getAnalyticsEventName returns "audio" +
     * "_event", which is "audio_event".
     */
    private static final String ANALYTICS_EVENT = "_event";

    /**
     * The single file the playlist manager reads and writes for this screen. Every LOAD, SAVE and
     * EXPAND intent carries it, and so does the load intent built for queued downloads, so
     * changing it moves all of them together.
     */
    private static final String PLAYLIST_FILENAME = "Audio360438_playlist.json";
    /**
     * Preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from getPreferences,
     * which holds the list scroll row and current-track values written by savePlaylistState.
     */
    public static final String PREFS_NAME = "com.garvavan.dev.dangdut.koplo.karaoke.AudioActivity";

    /**
     * Extra keys read by the receiving service; the sender here and the reader there must use the
     * same string, or the value silently arrives as the reader's default.
     */
    private static final String EXTRA_TRACK_INDEX = "com.garvavan.dev.dangdut.koplo.karaoke.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.garvavan.dev.dangdut.koplo.karaoke.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.garvavan.dev.dangdut.koplo.karaoke.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.garvavan.dev.dangdut.koplo.karaoke.extra.AUTOPLAY";
    private static final String EXTRA_PLAYLIST_FILENAME =
        "com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.FILENAME";

    /**
     * Resource id of the station name, used for share text when nothing better is known; -1 means
     * onCreate has not looked it up yet.
     */
    int stationNameId = -1;
    /**
     * Background color copied from the toolbar swatch onto the control bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Permission request code and track index kept across the permission dialogs, the system
     * settings screen and onRequestPermissionsResult. -1 in both means nothing is pending; each
     * outcome path resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Last text written to the title line. It is saved with the instance state and compared with
     * the no_track string to decide whether a stop or a new now-playing text should blank the
     * title.
     */
    private String statusText;
    /**
     * The list this screen shows. It may be swapped for the service's own copy on connect and for
     * the manager's list on PLAYLIST_LOADED or PLAYLIST_EXPANDED, so other holders of the old
     * reference can end up with a different object.
     */
    private Playlist playlist;
    /**
     * Set when the player binding connects and cleared only in onDestroy; it stays null until the
     * first connection, which is why nearly every use checks it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
     * onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * True when the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu starts it once the refresh item is found. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it for expandable playlists;
     * otherwise onCreateOptionsMenu removes the item.
     */
    private boolean needRefreshAction;
    private boolean retainingConfig;
    private boolean autoPlayFirst;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. It decides whether
     * onCreate goes through the playlist manager or builds the list directly, whether onStop saves
     * the list, and whether onRestart re-syncs it.
     */
    private boolean playlistExpandable;
    /**
     * Refresh menu item whose action view is expanded as a progress cue; null before the menu is
     * built or when the menu has no refresh item.
     */
    private MenuItem refreshItem;
    /**
     * The list view and its linear layout manager; savePlaylistState reads the first fully visible
     * row from the manager and refreshTrackList scrolls back to it.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Views cached on first lookup by the helper methods. onStop drops seekBar and trackTitleView,
     * and playTrackAt drops trackTitleView, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlaybackMode streamType = PlaybackMode.STREAM;
    /**
     * One toast reused for every mode message, so a quick series of taps updates one toast's text
     * instead of stacking new toasts.
     */
    private Toast toast = null;
    /**
     * Tints for active and inactive controls. applyThemeColors overwrites both at the end of
     * onCreate and again when the toolbar swatch arrives, so these initial values only show before
     * that.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Bound cache service used for downloads, deletions and saved playback progress. Where it is
     * null, the menu actions either start the service with an intent or do nothing.
     */
    private AudioCacheService cacheService;
    /**
     * Holds the return value of bindService, so it becomes true as soon as the bind request is
     * accepted, before onServiceConnected runs.
     */
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    /**
     * serviceBinding marks a bind request already sent, so onStart and playTrackAt do not bind a
     * second time; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the per-track context menu entries. onCreateItemContextMenu uses them to add
     * entries, and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is pinned to the toolbar with an icon; when false it is removed
     * from the options menu.
     */
    private boolean showShareAction = true;
    /**
     * Flipped on every blink tick; the label is set to the opposite of its previous state, so it
     * alternates between shown and hidden for as long as the blink runs.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the thread that builds the activity, the main thread, so runnables posted from
     * the info lookups change dialogs and fields on that thread.
     */
    private final Handler handler = new Handler();
    private AudioCacheApi playbackWatcher;
    /**
     * Track to start once a service is available, taken from the AutoPlayTrack extra; -1 means
     * none. It is used once, by onServiceConnected or refreshTrackList, whichever runs first with
     * both a playlist and a service, and then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    private int lastRotation = -1;

    /**
     * Content view of the info dialog, inflated in onCreateDialog. onPrepareDialog fills its rows
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Values shown by the info dialog. They go into the instance state so a recreated activity can
     * refill the dialog; a null or empty value hides its whole row.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before the progress dialog is shown and cleared
     * when a result arrives or the lookup is cancelled; it is saved as a parcelable so recreation
     * knows a lookup was running.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Live-stream URI that is not queried for stream status; it is saved and restored with the
     * instance state. Volatile so a write on one thread is visible to reads on another.
     */
    volatile String lastBadUrl;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; both sides must use
     * the same constant.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_URL = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String REFRESH_WHEN_READY = "NeedRefreshAction";
    private static final String EXPANDABLE_PLAYLIST = "PlaylistIsExpandable";
    private static final String PLAYLIST_STATUS_TEXT = "StatusText";

    /**
     * Managed dialog ids. onCreateDialog builds each dialog once, onPrepareDialog runs on every
     * showDialog, and removeDialog discards the dialog so the next showDialog builds it again.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_FETCHING_TRACK_INFO = 3;

    /**
     * Request codes that also name the tone type. The same value routes setAudioWithPermission and
     * onRequestPermissionsResult to a RingtoneManager type, while 50 marks a return from the
     * system write-settings screen in onActivityResult.
     */
    private static final int REQUEST_FILE_PERMISSION_FOR_RINGTONE = 1;
    private static final int REQUEST_FILE_PERMISSION_FOR_NOTIFICATION = 2;
    private static final int REQUEST_FILE_PERMISSION_FOR_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * True while the info dialog is showing. Its OK and cancel handlers clear it; onCreate reads
     * the saved value to ask the manager for the freshest playlist instead of one up to a day old.
     */
    boolean showingTrackInfo;

    /**
     * Context menu group ids. onCreateItemContextMenu puts the action in the group id and the
     * track position in the item id, and onContextItemSelected reads both back the same way.
     */
    private static final int ITEM_RINGTONE = 1;
    private static final int ITEM_NOTIFICATION = 2;
    private static final int ITEM_ALARM = 3;
    private static final int ITEM_SHARE = 4;
    private static final int ITEM_TRACK_INFO = 6;
    private static final int ITEM_QUEUE_DOWNLOAD = 11;
    private static final int ITEM_DOWNLOAD = 12;
    private static final int ITEM_CANCEL_DOWNLOAD = 13;
    private static final int ITEM_PLAY = 14;
    private static final int ITEM_OPEN = 15;
    private static final int ITEM_PAUSE = 16;
    private static final int ITEM_STOP = 17;
    private static final int ITEM_SEEK_TO_START = 18;
    private static final int ITEM_DELETE_TRACK = 19;

    /**
     * Updates the seek bar and current-time label once a second. It reschedules itself on the seek
     * bar only while the service reports playing, so the chain ends at the first tick after
     * playback stops, or when onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when no position is known; then the label shows 0:00
                    // instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Not rescheduled once playback stops; updatePlayerUi posts the updater again
                    // when it finds the service playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Player binding callbacks. On connect the UI is refreshed, the service and local playlists
     * are reconciled, and only then is a pending autoplay started, so the service plays from the
     * list this screen shows.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference; the cast assumes the bound
            // service is an AudioService.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Reads duration, position and title from the service now that it is available; before
            // this the controls cannot show them.
            updatePlayerUi();

            // A paused player starts the time-label blink as the pause cue, the same as the Paused
            // broadcast does.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                // Player is paused with a track
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no list, or an empty one, takes this screen's list without
                // starting playback.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Initialize the service's playlist with ours.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track named in the launch intent wins over playing the first track; both flags
                // are reset so the autoplay happens only once.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    // Finished with autoplay
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            // The indicators show the modes saved in preferences, not the service's own modes.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Cache binding callbacks. On connect, the service is told to use "audio_cache.dat" and to
     * merge and delete "Audio360438_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio360438_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playbackWatcher = null;
        }
    };

    /**
     * Blink for the paused time label. start is called on pause, stop is called on prepare, play
     * and stop, and the runnable only flips the label's visibility each time it runs.
     */
    private BlinkController blinkController =
        new BlinkController(new Runnable() {
            public void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    blinkVisible = !blinkVisible;
                }
            }
        });

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static final String ANALYTICS_CATEGORY =
        "Audio";

    /**
     * Lowercases the category and appends the suffix: "Audio" becomes "audio_event".
     */
    private static String getAnalyticsEventName() {
        return ANALYTICS_CATEGORY.toLowerCase() + ANALYTICS_EVENT;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_CATEGORY;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio360438_activity_title);
    }

    /**
     * Names of the parent screens come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker with the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Looks the label up lazily, because the controls come from a ViewStub inflated in onCreate
     * and may be looked up again after onStop; if the view is missing this does nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total-duration label.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Shows pause only when the service is playing and its playlist matches this screen's; any
     * other case shows play, so playback started from another list leaves this screen showing
     * play. When both buttons exist, exactly one of them is visible after the call.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing =
            (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)
                 findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)
                findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Makes the index current, gives the whole playlist to the service and asks it to play that
     * index with a start-service intent, then binds if needed so the UI can follow. Nothing is
     * sent when the adapter has no item at the index or the service is not connected yet.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The current index changes even when nothing is sent to the service below.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = (adapter != null)
             ? adapter.getItem(index)
            : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent =
                new Intent(audioService.getPlayAction(),
                           null,
                           this,
                           audioService.getClass());
            playIntent.putExtra(EXTRA_TRACK_INDEX, index);

            // Starting the service, not just binding, keeps playback alive after this screen
            // unbinds in onStop; the explicit class routes the intent, and the action selects the
            // command.
            startService(playIntent);
            // Dropping the cached title view makes updatePlayerUi see it as null and reload the
            // title from the service.
            trackTitleView = null;

            // The first connection refreshes the UI in onServiceConnected; an existing connection
            // refreshes it here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the local list, redraws the indicator, stores the
     * enum name under REPEAT_MODE and shows the message if one is given. getSavedRepeatMode reads
     * the name back with valueOf, so renaming an enum constant makes stored values throw.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
                               String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the stored value is already in place when
                // getSavedRepeatMode reads it next.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the shuffle mode on both the local and the service lists and shuffles each when turning
     * shuffle on. The service list is shuffled only when isEqualTo reports it differs from the
     * local list, or when there is no local list. The mode is stored by enum name under
     * PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,
                                String message) {
        Playlist activePlaylist = (playlist != null)
             ? playlist : null;

        Playlist servicePlaylist = (audioService != null)
             ? audioService.getPlaylist() : null;

        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                activePlaylist.shuffle();
            }
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle =
                    (activePlaylist != null)
                    ? !servicePlaylist.isEqualTo(activePlaylist)
                    : true;

                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Chooses icon and tint per mode: OFF uses the plain repeat icon with the inactive tint,
     * ONE_TRACK the repeat-one icon with the active tint, and ALL_TRACKS the plain icon with the
     * active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)
             findViewById(R.id.indicator_repeat);

        int color;

        if (indicator != null) {
            switch (mode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }

                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }

                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }

                // Any other mode returns early with the inactive tint, because no color was chosen
                // for the shared call at the end.
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon and the inactive tint; SHUFFLE only switches to the active
     * tint and keeps the icon already shown.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)
             findViewById(R.id.indicator_shuffle);

        int color;

        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }

                case SHUFFLE: {
                    color = activeColor;
                    break;
                }

                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The text is stored in statusText even when the view is missing, so it still reaches the
     * saved state and the stop and now-playing checks.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)
                findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Sets up the controls, restores saved dialog and refresh state, then gets the playlist in one
     * of three ways: a load request to the manager for expandable lists, a direct build from
     * resources for fixed lists, or the manager's list when a load is already running. Service
     * binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager =
            LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio360438_activity_title);

        // The controls layout replaces the stub at runtime; NO_ID as the inflated id keeps the id
        // declared in the inflated layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every transport and indicator button goes to onClick, which dispatches on the view id.
        if (playButton == null) {
            playButton = (ImageButton)
                 findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)
                 findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)
             findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)
             findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)
             findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)
             findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        trackList.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Looked up once per instance; -1 marks that it has not been resolved yet.
        if (stationNameId == -1) {
            stationNameId = AppInfo.getStationNameId(this);
        }

        // Set when recreation brings back either the info dialog or an unfinished info lookup;
        // either case makes the load below ask for the newest playlist data.
        boolean restoringTrackInfo = false;

        if (savedInstanceState != null) {
            restoringTrackInfo =
                savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl =
                savedInstanceState.getString(LAST_BAD_URL);
            pendingTrackItem =
               savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            // A saved in-flight lookup item also counts as restoring track info.
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle =
               savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum =
                savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist =
               savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear =
               savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast =
                savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription =
                savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY =
                savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // The restored title goes to the view at once, so the title line shows text before the
            // service reports again.
            statusText =
                savedInstanceState.getString(PLAYLIST_STATUS_TEXT);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Spinner and refresh-item state come back from the saved state; onCreateOptionsMenu
            // uses them when the menu is rebuilt.
            startProgressWhenReady =
                savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction =
                savedInstanceState.getBoolean(REFRESH_WHEN_READY);
            playlistExpandable =
                savedInstanceState.getBoolean(EXPANDABLE_PLAYLIST);
        }

        // The AutoPlayTrack extra names a track to start once the service connects; a missing
        // extra gives -1, meaning none.
        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrackIndex =
                intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // A new load is requested only when the manager is not already loading; otherwise the else
        // branch reuses the manager's current list.
        if (!Audio360438_PlaylistManager.isLoading(this)) {
            // Load the playlist
            playlistExpandable =
                Playlist.isExpandable(this,
                                        R.array.Audio360438_track_types,
                                        R.array.Audio360438_track_files);

            // Expandable lists are loaded from the manager's saved file. If the manager answers
            // PLAYLIST_NOT_LOADED, the receiver starts an expand instead.
            if (playlistExpandable) {
                long maxAge;

                needRefreshAction = true;

                if (!showingTrackInfo && !restoringTrackInfo) {
                    // One day is 86,400,000 milliseconds; a saved file older than this maximum age
                    // is passed to the manager as too old.
                    maxAge = DateUtils.DAY_IN_MILLIS;
                } else {
                    // Redisplaying track info: load the most recent changes
                    maxAge = 0;
                }

                // The result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
                // which the receiver handles after onStart registers it.
                requestPlaylistLoad(maxAge);
            } else {
                // A fixed list is built here from the four resource arrays with the saved shuffle
                // and repeat modes, so the screen shows it right away without waiting for a
                // broadcast.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                // expandPlaylist builds its list with this same id string.
                expander.playlistId =
                     "Audio360438/playlist" +
                     "_827305_495624_360438";
                expander = expander.fromResources(this,
                                               R.array.Audio360438_track_files,
                                               R.array.Audio360438_track_titles,
                                               R.array.Audio360438_track_descriptions,
                                               R.array.Audio360438_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.ownerClassName = this.getClass().getName();

                playlist = expander.build();

                refreshTrackList();

            }
        } else {
            // On first creation the flags are computed here; after recreation they were already
            // restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this,
                                            R.array.Audio360438_track_types,
                                            R.array.Audio360438_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio360438_PlaylistManager.isExpanding(this)) {
                // If the playlist is currently expanding, show the
                // Refresh action as "in progress"
                startRefreshAnimation();
            }
            // A list the manager already holds is shown until its broadcast brings the next one.
            if (Audio360438_PlaylistManager.getCurrentPlaylist() != null) {
                playlist = Audio360438_PlaylistManager.getCurrentPlaylist();
                refreshTrackList();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation is stored in lastRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take colors from the toolbar theme, since no swatch has
        // arrived yet.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds each managed dialog once. The content is filled in onPrepareDialog, which runs on
     * every showDialog, so field values set before showDialog show up even in a reused dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Kept in a field because onPrepareDialog and onSaveInstanceState both look up
                // rows and the scroll view inside it.
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Both ways of closing the dialog clear the flag, so the state saved in
                        // onSaveInstanceState no longer reports it as showing.
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }

            case DIALOG_FETCHING_TRACK_INFO: {
                // Indeterminate spinner shown while a lookup runs; the lookup itself starts in
                // onPrepareDialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling stops the running lookup and discards the dialog, so the next
                    // request builds a fresh one; with no task running, the dialog only closes.
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_FETCHING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned with an icon when enabled and removed from the menu when not.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable lists. A spinner requested before the menu
        // existed is started now that the item can be found.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad again when the base activity signals its delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * For the info dialog, fills each row from the trackInfo fields and hides the empty ones. For
     * the progress dialog, starts the lookup for pendingTrackItem: live streams query stream
     * status, asset tracks read the packaged file, and other tracks read their URL. Each path ends
     * in showTrackInfo, the TrackInfoListener callback, or a posted removeDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The dialog is filled only while the flag is set; otherwise it keeps whatever it
            // showed last.
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView textView =
                    (TextView)
                    trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // A null or empty title shows the track_has_no_title string instead.
                    String displayString =
                        ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(displayString);
                }

                View artistHeading =
                    trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                    trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                    (TextView)
                    trackInfoView.findViewById(R.id.artist_text);

                // Each optional field shows or hides its heading, divider line and text together,
                // so a row is either complete or gone; album, year, stream status and description
                // below follow the same pattern.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading =
                    trackInfoView.findViewById(R.id.album_heading);
                View albumLine =
                    trackInfoView.findViewById(R.id.album_line);
                TextView albumText =
                    (TextView)
                    trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading =
                    trackInfoView.findViewById(R.id.year_heading);
                View yearLine =
                    trackInfoView.findViewById(R.id.year_line);
                TextView yearText =
                    (TextView)
                    trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                    trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)
                    trackInfoView.findViewById(R.id.shoutcast_text);

                // The status row shows the multi-line listener and bitrate text that fillTrackInfo
                // builds; the file-based lookups set it to an empty string, which hides the row.
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading =
                    trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                    trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                    (TextView)
                    trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll restore is posted so it runs after the new text is laid out;
                        // a scroll applied before layout is limited to the height of the old
                        // content.
                        final ScrollView scrollView = (ScrollView)
                        trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_FETCHING_TRACK_INFO) {
            // Local final copy, so the callbacks keep the item after pendingTrackItem has been
            // cleared.
            final AudioItem trackItem = pendingTrackItem;

            if (trackItem != null) {
                // Live streams have no file tags, so they ask the stream for status metadata
                // instead.
                if (trackItem.source.isLiveStream()) {
                    // A live stream whose URI equals lastBadUrl is not queried and gets empty
                    // metadata. A null URI is also treated as not different.
                    if (isDifferentFromLastBad(trackItem.uri))
                    {
                        pendingTrackItem = trackItem;
                        StreamInfoTask.DialogCallback callback =
                            new StreamInfoTask.DialogCallback() {
                                @Override
                                public void onMetadata(StreamMetadata metadata) {
                                    showTrackInfo(trackItem, metadata);
                                }
                            };

                        // The lookup runs as a task on the URI; its callback goes through
                        // showTrackInfo, which moves to the info dialog on the main thread.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem,
                            StreamMetadata.empty());
                    }
                } else {
                    // Files and URLs are read for tag info; the listener below turns the result
                    // into dialog fields.
                    pendingTrackItem = trackItem;
                    TrackInfoListener callback =
                        new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // A null info is turned into empty fields, so a failed read still
                                // opens the dialog with the playlist's own text.
                                String title = info != null ? info.title : "", album = info != null ? info.album : "", artist = info != null ? info.artist : "", year = info != null ? info.year : "";
                                // Lookup state is cleared in the callback itself; the dialog and
                                // field changes are posted to the handler so they run on the main
                                // thread.
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_FETCHING_TRACK_INFO);
                                            // An empty tag title falls back to the playlist title:
                                            // a file with no title tag shows the item's title from
                                            // the playlist.
                                            trackInfoTitle =
                                                ((title != null) && (title.length() > 0))
                                                ? title : trackItem.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            // File tags carry no stream status, so that row stays
                                            // hidden.
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = trackItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                    // Packaged assets are opened through the asset manager; everything else goes
                    // through a URL lookup.
                    if (trackItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;

                        try {
                            String filePath = trackItem.uri;
                            // Asset tracks live under the playlist folder when one is set. For
                            // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                            // After a rotation the list may still be loading, and then has no folder.
                            String folder = playlist != null ? playlist.folder : null;

                            if ((folder != null) && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }

                            // openFd only works for assets stored uncompressed in the package;
                            // otherwise it throws an IOException, and the catch below shows the
                            // dialog with the playlist's own text.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(trackItem, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset tracks are read from their URI by a separate task using the
                        // same listener.
                        UrlInfoTask task = new UrlInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed in a posted runnable
                // rather than while it is being prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_FETCHING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved modes each time the menu is about to show;
     * OFF and any other mode check repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode =
                    getSavedShuffleMode();
                int menuId =
                    (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                         ? R.id.shuffle_mode_off
                         : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(menuId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode =
                    getSavedRepeatMode();
                int menuId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK: {
                       menuId = R.id.repeat_mode_single;
                       break;
                    }

                    case ALL_TRACKS: {
                        menuId = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        break;
                    }
                }

                MenuItem item = subMenu.findItem(menuId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Saves the scroll row and current track, then asks the manager to expand the list again;
        // the result comes back as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
        if (id == R.id.refresh) {
            savePlaylistState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this,
                R.string.no_current_track,
                Toast.LENGTH_LONG).show();
            return true;
        } else if (id == R.id.share) {
            // Share text comes from the service's current title and URI first, then from the local
            // current item, and lastly from the station name. A title "X" and URI "u" give the
            // listening_to text for "X", then a space, then "u".
            String listeningTo = "";

            if ((audioService != null) &&
                (audioService.hasTrack())) {
                String stationName = audioService.getCurrentTitle();

                // The service's no_track text is not shared as a title.
                if ((stationName != null) &&
                    (stationName.length() > 0) &&
                    !stationName.equals(getString(R.string.no_track))) {
                    listeningTo =
                        getString(R.string.listening_to,
                                  stationName);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if ((currentItem != null) && (currentItem.hasUri())) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }

                    listeningTo += currentItem.uri;
                }
            } else if ((playlist != null) &&
                       (playlist.getCurrentIndex() != -1)) {
                // buildListeningText already applies the listening_to format to the item's text.
                AudioItem currentItem = playlist.getCurrentItem();
                listeningTo = buildListeningText(currentItem);
            }

            if (listeningTo.length() == 0) {
                String stationName = AppInfo.getStationName(this, stationNameId);
                listeningTo =
                    getString(R.string.listening_to,
                              stationName);
            }

            // A plain-text send intent lets the user pick any app that accepts shared text.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(shareIntent);
            return true;
        } else if (id == R.id.shuffle_mode_on) {
            // The shuffle choices fall through to super after applying the mode, while the repeat
            // choices return true when a playlist exists.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                null);
        } else if (id == R.id.repeat_mode_off) {
            // The repeat choices act only when a playlist exists; without one they fall through to
            // super unchanged.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            }
        } else if (id == R.id.stop) {
            // Stop is sent to the service as an intent; without a connected service the item is
            // still consumed.
            if (audioService != null) {
                Intent intent =
                    new Intent(audioService.getStopAction(),
                               null,
                               this,
                               audioService.getClass());
                startService(intent);
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Scroll row and current track are saved on every pause, so refreshTrackList can restore the
     * scroll row when the list is shown again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores everything onCreate restores. The info dialog's scroll offset is read from the live
     * view only while the dialog is showing; otherwise the key is left out and onCreate restores
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Only a lookup still in progress is saved; onCreate treats its presence as restoring
        // track info.
        if (pendingTrackItem != null) {
            bundle.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }

        bundle.putString(LAST_BAD_URL, lastBadUrl);
        bundle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        bundle.putString(TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        bundle.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        bundle.putBoolean(REFRESH_WHEN_READY, needRefreshAction);
        bundle.putBoolean(EXPANDABLE_PLAYLIST, playlistExpandable);

        bundle.putString(PLAYLIST_STATUS_TEXT, statusText);

    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlaybackMode(this);

        // This intent is only bound, not started; BIND_AUTO_CREATE creates the service if needed,
        // and playTrackAt starts it later for playback.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent =
                new Intent("com.garvavan.dev.dangdut.koplo.karaoke.audio.action.START",
                           null,
                           this,
                           AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // Bound only if not already bound; the flag takes the result of the bind request.
            cacheBound = bindService(new Intent("com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent through it
        // inside this process reach them.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.STATE_CHANGED");
            filter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.garvavan.dev.dangdut.koplo.karaoke.Audio360438.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.Audio360438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.Audio360438.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.Audio360438.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.Audio360438.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Covers a service that is already connected from before; a first connection refreshes the
        // UI in onServiceConnected.
        updatePlayerUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving, cancels the
     * cache sync task, unbinds both services, unregisters the receivers, drops cached views and
     * stops the spinner. Clearing seekBar also ends the progressUpdater chain at its next tick.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved here because the screen may not come back; a save already in progress
        // is left to finish.
        if (playlistExpandable && !Audio360438_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind request that has not connected yet, since a pending bind
        // still holds the connection.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so the first lookup after a restart finds the current views.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running info lookup and drops the service reference before the base class tears
     * the activity down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        // Return from the system write-settings screen. If writing is now allowed, the tone
        // request saved by requestSettingsPermission continues; otherwise the pending pair is
        // dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) &&
                    (pendingTrackIndex != -1)) {
                    setAudioWithPermission(pendingPermissionType,
                                           pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the tone type chosen in setAudioWithPermission, so each code maps back
     * to a RingtoneManager type and retries with the saved track. A denial does nothing more, and
     * the pending pair is cleared after every result, including unknown codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int permissionType,
                                           String permissions[],
                                           int[] grantResults) {
        switch (permissionType) {
            case REQUEST_FILE_PERMISSION_FOR_RINGTONE: {
                // If permission is granted, retry
                if (grantResults.length > 0 &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex,
                                  RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case REQUEST_FILE_PERMISSION_FOR_NOTIFICATION: {
                // If permission is granted, retry
                if (grantResults.length > 0 &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex,
                                  RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case REQUEST_FILE_PERMISSION_FOR_ALARM: {
                // If permission is granted, retry
                if (grantResults.length > 0 &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex,
                                  RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(permissionType,
                                                 permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onItemClick(int position) {
        // A negative position means the click has no adapter position, so it is ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries its action in the group id and the track position in the item id. Nothing
     * is added for an invalid position; the track info entry needs an item, and the ringtone entry
     * also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) &&
            playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ITEM_TRACK_INFO, position, 0,
                         R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                if (hasPhoneRadio()) {
                    menu.add(ITEM_RINGTONE, position, 0,
                             R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationMenuEnabled) {
                menu.add(ITEM_NOTIFICATION, position, 0,
                         R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(ITEM_ALARM, position, 0,
                         R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(ITEM_SHARE, position, 0,
                         R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set when the menu was built.
        int trackIndex = item.getItemId();

        // An item id of -1 carries no track index, so the item goes to the base class.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Disabled or unusable entries break out of the switch and reach the final return true, so
        // the event is consumed without any action.
        switch(item.getGroupId()) {
            case ITEM_RINGTONE: {
                if (!ringtoneMenuEnabled) {
                    break;
                }

                // From Android 6 on, writing system settings needs a grant from the user. Without
                // it the user is sent to the settings screen first, and the request resumes in
                // onActivityResult.
                if (canWriteSettings()) {
                    setAudioWithPermission(REQUEST_FILE_PERMISSION_FOR_RINGTONE, trackIndex);
                } else {
                    requestSettingsPermission(REQUEST_FILE_PERMISSION_FOR_RINGTONE,
                                              trackIndex);
                }

                return true;
            }

            case ITEM_NOTIFICATION: {
                if (!notificationMenuEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    setAudioWithPermission(REQUEST_FILE_PERMISSION_FOR_NOTIFICATION, trackIndex);
                } else {
                    requestSettingsPermission(REQUEST_FILE_PERMISSION_FOR_NOTIFICATION,
                                              trackIndex);
                }

                return true;
            }

            case ITEM_ALARM: {
                if (!alarmMenuEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    setAudioWithPermission(REQUEST_FILE_PERMISSION_FOR_ALARM, trackIndex);
                } else {
                    requestSettingsPermission(REQUEST_FILE_PERMISSION_FOR_ALARM,
                                              trackIndex);
                }

                return true;
            }

            case ITEM_SHARE: {
                if (!shareMenuEnabled) {
                    break;
                }

                // Stays null when there is no playlist or no item; an error toast is shown instead
                // and the event is still consumed below.
                Intent shareIntent = null;

                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);

                    if (trackItem != null) {
                        String shareText =
                            buildListeningText(trackItem);

                        // An empty share text falls back to the station name in the listening_to
                        // format.
                        if (shareText.length() == 0) {
                            String stationName =
                                AppInfo.getStationName(this, stationNameId);
                            shareText =
                                getString(R.string.listening_to,
                                    stationName);
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }

                break;
            }

            // Stores the item and opens the progress dialog; onPrepareDialog starts the lookup for
            // it.
            case ITEM_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);

                    if (trackItem != null) {
                        trackItem.source.isLiveStream();
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_FETCHING_TRACK_INFO);
                    }
                }

                return true;
            }

            case ITEM_PLAY:
            // Row taps and menu play or open both go through playTrackAt, which hands the list to
            // the service.
            case ITEM_OPEN: {
            // Start playing the file at the specified position.
                playTrackAt(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                return true;
            }

            // Downloads without playing. Live streams and items that are not cacheable are
            // skipped. A bound cache service downloads directly; otherwise a DOWNLOAD intent
            // starts the service with autoplay turned off.
            case ITEM_DOWNLOAD: {
            // Download the selected audio file without playing it.
                if (playlist == null) {
                    break;
                }

                AudioItem streamItem =
                    playlist.getItem(trackIndex);

                if ((streamItem == null) || !streamItem.isCacheable() ||
                    streamItem.source.isLiveStream()) {
                    // Can't cache this item; give up
                    break;
                }

                if (cacheService != null) {
                    cacheService.download(streamItem.uri);
                    return true;
                }

                // AudioCacheService isn't bound; start it with an intent.
                Intent intent =
                    new Intent("com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra(EXTRA_FROM_URI,
                    streamItem.uri);
                intent.putExtra(EXTRA_AUTOPLAY, false);

                startService(intent);
                return true;
            }

            // Downloads the track and gives the cache service a PendingIntent that starts
            // AudioService playing this index once it is sent. The play intent also carries a
            // PendingIntent that asks the playlist manager to load this screen's playlist file.
            case ITEM_QUEUE_DOWNLOAD: {
            // Download the selected audio file, and play it when it is saved.
                if (playlist == null) {
                    break;
                }

                AudioItem streamItem =
                    playlist.getItem(trackIndex);

                if ((streamItem == null) || !streamItem.isCacheable() ||
                    streamItem.source.isLiveStream()) {
                    // Can't cache this item; give up
                    break;
                }

                // Each PendingIntent gets a fresh request code, because PendingIntents whose
                // intents differ only in extras are otherwise the same PendingIntent and would
                // share one set of extras.
                int id = IdGenerator.next();

                Playlist currentPlaylist = playlist;
                String title = streamItem.title;

                Intent playIntent =
                    new Intent("com.garvavan.dev.dangdut.koplo.karaoke.audio.action.PLAY",
                               null,
                               this,
                               AudioService.class);
                playIntent.putExtra(EXTRA_TRACK_INDEX,
                                    trackIndex);
                playIntent.putExtra(EXTRA_PLAYER_TYPE,
                                    0);

                if (currentPlaylist != null) {
                    playIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.PLAYLIST_ID",
                        currentPlaylist.id);
                }

                // The manager's action namespace and the playlist id tell the service which
                // playlist the index belongs to.
                playIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio360438_PlaylistManager.getActionNamespace());

                if ((title != null) && !title.isEmpty()) {
                    playIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.TITLE", title);
                }

                Intent intent =
                    Audio360438_PlaylistManager.createLoadIntent(this,
                        PLAYLIST_FILENAME);
                PendingIntent loadIntent =
                    PendingIntent.getService(this, IdGenerator.next(),
                        intent, 0);
                playIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.PLAYLIST_LOAD_INTENT",
                                    loadIntent);

                PendingIntent playPending =
                    PendingIntent.getService(this, id,
                        playIntent, 0);

                if (playPending == null) {
                    Toast.makeText(this,
                        R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG).show();
                    return true;
                }

                // With a bound service the download call carries the play PendingIntent; otherwise
                // the same PendingIntent goes in a DOWNLOAD intent with autoplay turned on.
                if (cacheService != null) {
                    cacheService.download(streamItem.uri, false, true, playPending);
                } else {
                    // AudioCacheService isn't bound; start it with an intent.
                    intent =
                        new Intent("com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra(EXTRA_FROM_URI,
                        streamItem.uri);
                    intent.putExtra(EXTRA_AUTOPLAY, true);
                    intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.AUTOPLAY_INTENT", playPending);

                    startService(intent);
                }

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Needs the bound cache service; unlike download and delete there is no intent to fall
            // back on, so nothing happens while it is unbound.
            case ITEM_CANCEL_DOWNLOAD: {
            // Cancel a pending download.
                if (playlist == null) {
                    break;
                }

                if (cacheService == null) {
                    break;
                }

                AudioItem streamItem =
                    playlist.getItem(trackIndex);

                if (streamItem == null) {
                    break;
                }

                cacheService.cancelDownload(streamItem.uri);
                return true;
            }

            case ITEM_PAUSE: {
                if (audioService == null) {
                    break;
                }

                if (playlist == null) {
                    break;
                }

                // Pause and stop from a row act only when the service plays this playlist and the
                // row is its current index; any other row breaks out of the switch.
                boolean canPause =
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackIndex);

                if (!canPause) {
                    // Only pause if we're currently playing it
                    break;
                }

                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent =
                    new Intent(audioService.getPauseAction(),
                               null,
                               this,
                               audioService.getClass());
                startService(intent);
                return true;
            }

            case ITEM_STOP: {
                if (audioService == null) {
                    break;
                }

                if (playlist == null) {
                    break;
                }

                boolean canStop =
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackIndex);

                if (!canStop) {
                    // Only stop if we're currently playing it
                    break;
                }

                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent =
                    new Intent(audioService.getStopAction(),
                               null,
                               this,
                               audioService.getClass());
                startService(intent);
                return true;
            }

            case ITEM_SEEK_TO_START: {
                if (audioService == null) {
                    break;
                }

                if (playlist == null) {
                    break;
                }

                // For the playing track the service seeks to 0 and the saved cache progress is
                // reset as well. For other tracks only the saved progress is reset, which needs
                // the cache service. The list is redrawn when either change happened.
                boolean movePosition =
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackIndex);

                if (movePosition) {
                    // If the track is currently playing,
                    // seek to its start.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);

                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getTrackUrl(trackIndex), 0);
                    }
                } else {
                    // If not currently playing,
                    // just change the track's saved position.
                    if (cacheService != null) {
                        // Marks the change as made, so the list is redrawn below even though
                        // playback was not touched.
                        cacheService.setProgress(playlist.getTrackUrl(trackIndex), 0);
                        movePosition = true;
                    }
                }

                if (movePosition) {
                    RecyclerView.Adapter adapter = trackList.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }

                break;
            }

            // Deletes the cached copy of the track through the bound service, or with a DELETE
            // intent when the service is not bound.
            case ITEM_DELETE_TRACK: {
                if (playlist == null) {
                    break;
                }

                AudioItem streamItem =
                    playlist.getItem(trackIndex);

                if (streamItem == null) {
                    break;
                }

                if (cacheService != null) {
                    cacheService.delete(streamItem.uri);
                    return true;
                }

                // AudioCacheService isn't bound; start it with an intent.
                Intent intent =
                    new Intent("com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra(EXTRA_FROM_URI,
                    streamItem.uri);

                startService(intent);
                return true;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background equal to 0xFFFFFFFF leaves the control bar color as it is; any other color
        // is copied onto it. The foreground color is applied to the controls in every case.
        if (backgroundColor != 0xFFFFFFFF) {
            toolbarColor = backgroundColor;
            LinearLayout controlLayout = (LinearLayout)
                findViewById(R.id.music_controls);

            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    /**
     * Sets the active tint from the swatch foreground, or, given -1, from the toolbar theme's
     * primary color; with -1 and no resolvable theme the previous active color stays. The inactive
     * tint is the theme's secondary color derived from the active one, or equal to it when no
     * theme resolves.
     */
    private void applyThemeColors(int foregroundColor) {
        int themeId;

        if (foregroundColor == -1) {
            themeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                foregroundColor =
                    ThemeUtils.getPrimaryColor(ThemeUtils.getThemeWrapper(this, themeId));
                activeColor = foregroundColor;
            }
        } else {
            activeColor = foregroundColor;
        }

        // Start from the active color, so a missing theme leaves both tints equal.
        inactiveColor = activeColor;

        themeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            inactiveColor =
                ThemeUtils.getSecondaryColor(ThemeUtils.getThemeWrapper(this, themeId),
                    activeColor);
        }

        // Play, pause, prev, next, title and both times take the active tint; shuffle and repeat
        // take the inactive tint until the indicator updates retint them.
        final ImageView playView = (ImageView)
            findViewById(R.id.play);

        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseView = (ImageView)
            findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitleView = (TextView)
            findViewById(R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }

        final TextView currentView = (TextView)
            findViewById(R.id.time_current);

        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }

        final ImageView prevView = (ImageView)
            findViewById(R.id.prev);

        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextView = (ImageView)
            findViewById(R.id.next);

        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleView = (ImageView)
            findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatView = (ImageView)
            findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalView = (TextView)
            findViewById(R.id.time_total);

        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * True only when the service is connected and its playlist matches this screen's.
     * AudioServiceReceiver drops every broadcast when this is false, and the play/pause and seek
     * controls follow it too.
     */
    private boolean isPlayingCurrentPlaylist() {
        return
            (audioService != null) &&
            (playlist != null) &&
            (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * A null URL returns false, so the live-stream lookup is skipped. With lastBadUrl null, any
     * non-null URL returns true.
     */
    private boolean isDifferentFromLastBad(String url) {
        return (url != null) && !url.equals(lastBadUrl);
    }

    /**
     * Checks the disk for the file at the cache service's path for this name; an unbound service
     * or a null or empty name counts as absent.
     */
    private boolean isCacheFilePresent(String fileName) {
        return (cacheService != null) &&
               (fileName != null) &&
               (fileName.length() > 0) &&
               new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Before Android 6 there is no runtime check for system settings, so writing is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Only the three RingtoneManager types are valid; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                nameId = R.string.alarm_sound;
                break;
            }

            case RingtoneManager.TYPE_RINGTONE: {
                nameId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                nameId = R.string.notification_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(nameId);
    }

    /**
     * Builds "title (album, artist, year)" from the parts that are present, adds a space and the
     * URI, and wraps the result in the listening_to format. Title "A", artist "B", year "C", no
     * album and URI "u" give "A (B, C) u". Without a title the URI alone is used, and with neither
     * the format gets an empty string.
     */
    private String buildListeningText(AudioItem item) {
        String listeningTo = "";

        if (item != null) {
            String trackTitle = item.title;

            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean hasAlbum =
                    ((trackAlbum != null) && (trackAlbum.length() > 0));
                boolean hasArtist =
                    ((trackArtist != null) && (trackArtist.length() > 0));
                boolean hasYear =
                    ((trackYear != null) && (trackYear.length() > 0));

                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";

                    if (hasAlbum) {
                        trackTitle += trackAlbum;

                        if (hasArtist) {
                            trackTitle += ", " + trackArtist;
                        }

                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else {
                        if (hasArtist) {
                            trackTitle += trackArtist;

                            if (hasYear) {
                                trackTitle += ", " + trackYear;
                            }
                        } else {
                            if (hasYear) {
                                trackTitle += trackYear;
                            }
                        }
                    }

                    trackTitle += ")";
                }

                if (item.hasUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }

                    trackTitle += item.uri;
                }

                listeningTo = trackTitle;
            } else if ((item.uri != null) &&
                       (item.uri.length() > 0)) {
                listeningTo = item.uri;
            }
        }

        return
            getString(R.string.listening_to,
                      listeningTo);
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored; every other click dispatches on the view id.
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        if (viewId == R.id.play) {
            // Plays the list's current index, or 0 without a playlist; the service receives the
            // whole list first, so the index refers to it.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent playIntent =
                    new Intent(audioService.getPlayAction(),
                               null,
                               this,
                               audioService.getClass());
                int trackIndex =
                    (playlist != null)
                        ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra(EXTRA_TRACK_INDEX,
                                    trackIndex);
                playIntent.putExtra(EXTRA_PLAYER_TYPE,
                                    0);

                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent =
                    new Intent(audioService.getPauseAction(),
                               null,
                               this,
                               audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent =
                    new Intent(audioService.getStopAction(),
                               null,
                               this,
                               audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            // When the service plays this list it moves to the previous track itself. Otherwise
            // only the local current index moves and the rows are redrawn, without starting
            // playback.
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent =
                    new Intent(audioService.getPrevAction(),
                               null,
                               this,
                               audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter =
                    trackList.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            // Same split as prev: the service skips forward itself, or the local list advances in
            // MANUAL mode and the rows are redrawn.
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent =
                    new Intent(audioService.getNextAction(),
                               null,
                               this,
                               audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter =
                    trackList.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles from the saved mode OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS
            // back to OFF, with a toast for each step.
            Playlist.RepeatMode mode = getSavedRepeatMode();
            String toastText = null;

            switch (mode) {
                case OFF: {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    toastText = getString(R.string.repeating_current_song);
                    setRepeatMode(mode, toastText);
                    break;
                }

                case ONE_TRACK: {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    toastText = getString(R.string.repeating_all_songs);
                    setRepeatMode(mode, toastText);
                    break;
                }

                case ALL_TRACKS: {
                    mode = Playlist.RepeatMode.OFF;
                    toastText = getString(R.string.repeat_is_off);
                    setRepeatMode(mode, toastText);
                    break;
                }

                default: {
                    break;
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode.
            Playlist.ShuffleMode mode = getSavedShuffleMode();
            String toastText = null;

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                toastText = getString(R.string.audio_shuffle_is_on);
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                toastText = getString(R.string.audio_shuffle_is_off);
            }

            setShuffleMode(mode, toastText);
        }
    }

    /**
     * Devices without telephony report PHONE_TYPE_NONE; a missing TelephonyManager is treated as
     * having a radio.
     */
    private boolean hasPhoneRadio() {
        boolean result = true;

        TelephonyManager manager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null) {
            int phoneType = manager.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Remembers the request, explains it in a dialog, and on OK opens the system write-settings
     * screen for this package; onActivityResult continues from there. The negative button and
     * cancelling both clear the pending pair.
     */
    private void requestSettingsPermission(final int permissionType,
                                           int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener buttonListener =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.garvavan.dev.dangdut.koplo.karaoke"));
                            startActivityForResult(intent,
                                REQUEST_WRITE_SETTINGS_PERMISSION);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                public void onCancel (DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            };

        showPermissionDialog(message, buttonListener, cancelListener);
    }

    /**
     * Re-syncs an expandable list with the manager's last status when a stopped screen returns:
     * EXPANDED starts a new expand, and SAVED reloads the file if it is under a day old. Other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status =
                Audio360438_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * One dialog layout for both permission explanations: the same listener receives OK and
     * Cancel, and the cancel listener handles back or a touch outside.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener buttonListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Sets the dialog fields for a stream. With metadata, the title gets two line breaks and the
     * stream description added, and the status text lists online state, current and unique
     * listeners, peak, maximum and bitrate, one per line. Metadata is compared by reference with
     * StreamMetadata.empty(). Artist, album and year are always cleared.
     */
    private void fillTrackInfo(AudioItem item,
                               StreamMetadata metadata) {
        String shoutcastInfo;

        if ((metadata != null) &&
            (metadata != StreamMetadata.empty())) {
            String newline = System.getProperty("line.separator");

            if (metadata.getDescription().length() > 0) {
                trackInfoTitle = item.title +
                                   newline + newline +
                                   metadata.getDescription();
            } else {
                trackInfoTitle = item.title;
            }

            shoutcastInfo =
                getString((metadata.online != 0)
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + newline +
                getString(R.string.metadata_current_listeners,
                    metadata.currentListeners,
                    metadata.uniqueListeners) + newline +
                getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners) + newline +
                getString(R.string.metadata_max_listeners,
                    metadata.maxListeners) + newline +
                getString(R.string.metadata_bitrate,
                    metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state right away and posts the dialog change to the main-thread handler:
     * remove the progress dialog, fill the fields, reset the scroll and show the info dialog.
     */
    void showTrackInfo(final AudioItem item,
                               final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_FETCHING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Needs permission to write external storage. With it, the tone is set and the pending pair
     * cleared. Without it, the system is asked, after a rationale dialog when Android suggests
     * one, with the type as request code; the pending pair stays set so onRequestPermissionsResult
     * can resume.
     */
    private void setAudioWithPermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        boolean hasPermission =
            (ContextCompat.checkSelfPermission(this,
                 Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                     PackageManager.PERMISSION_GRANTED);

        if (!hasPermission) {
            // The rationale dialog's OK button repeats the request using the stored type, because
            // the listener runs after this call has returned.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener buttonListener =
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Audio360438.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;

                                    break;
                                }
                            }
                        }
                    };

                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        public void onCancel (DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                    buttonListener, cancelListener);
                return;
            }

            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionType);
            return;
        }

        // The type picks the RingtoneManager type; any other value does nothing.
        switch (permissionType) {
            case REQUEST_FILE_PERMISSION_FOR_RINGTONE: {
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case REQUEST_FILE_PERMISSION_FOR_NOTIFICATION: {
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case REQUEST_FILE_PERMISSION_FOR_ALARM: {
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            default: {
                break;
            }
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Needs mounted external storage and a valid track. Live streams, and ringtones on devices
     * without a phone radio, are refused with a toast. Otherwise SetRingtoneService receives the
     * item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, final int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
                return;
            }

            // An invalid index gives a null item, which shows the could-not-get-item toast.
            AudioItem item = playlist.isValidIndex(trackIndex)
                   ? playlist.getItem(trackIndex) : null;

            if (item != null) {
                if (item.source.isLiveStream()) {
                    String typeName = getRingtoneTypeName(ringtoneType);
                    String message =
                        getString(R.string.unable_to_set_live_stream, typeName);
                    Toast.makeText(this, message,
                        Toast.LENGTH_LONG).show();
                } else if (!hasPhoneRadio() &&
                           (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                } else {
                    Intent intent =
                        new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);

                    // fire and forget
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();

            }
        } else {
                // Without mounted external storage, the message names the tone type that could not
                // be set.
                String typeName = getRingtoneTypeName(ringtoneType);
                String message =
                    getString(R.string.unable_to_set_no_external_storage,
                              typeName);
                Toast.makeText(this, message,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Expands the refresh item's action view as a progress cue. Without a menu item the request is
     * remembered, and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        boolean postpone;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            postpone = false;
        } else {
            // No menu item yet: start once the menu is created
            postpone = true;
        }

        startProgressWhenReady = postpone;
    }

    /**
     * Collapses the action view if there is one and drops any postponed request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again each time. Only when the service plays this playlist does it
     * enable the bar, load duration, position and times, attach the seek listener and update the
     * buttons; otherwise the bar is disabled and the rest is left as it was.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)
            findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService == null) ||
                !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                // Without a track the bar stays at 0 and the time labels keep their old text.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is read from the service only when the cached view was dropped, as
                    // playTrackAt and onStop do.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }

                    int position = audioService.getPosition();

                    // As in progressUpdater, -1 means the service has no position, shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second updater, which stops itself when playback ends.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                                                      int progress,
                                                      boolean fromUser) {
                            // Only user drags seek. setProgress calls from the updater and the
                            // broadcasts also reach this listener and must not send the player
                            // back to a position.
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }

                                    String text = TimeFormatter.format(progress);
                                    setCurrentTimeText(text);
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                        }
                    });

                // Runs only in the branch where the service exists, so isPlaying is safe to call
                // here.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The list itself is passed through the manager's static current-playlist slot, set before the
     * SAVE intent; the intent carries only the file name.
     */
    private void savePlaylistToFile() {
        Intent intent =
            new Intent("com.garvavan.dev.dangdut.koplo.karaoke.Audio360438.PlaylistManager.action.SAVE",
                    null,
                    this,
                    Audio360438_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME,
            PLAYLIST_FILENAME);
        Audio360438_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved file if it is not older than maxAgeMillis; 0 is passed
     * when fresh data is wanted. The answer comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
     * which makes the receiver expand the list.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent =
            new Intent("com.garvavan.dev.dangdut.koplo.karaoke.Audio360438.PlaylistManager.action.LOAD",
                    null,
                    this,
                    Audio360438_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME,
            PLAYLIST_FILENAME);
        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);

        startService(intent);
    }

    /**
     * Carries the service's current track and player state into a newly loaded list, then gives
     * that list to the service. When the service holds a list that is not equal to the new one and
     * does not match it either, the method returns and the service keeps its own list.
     */
    private void mergePlaylistState(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // Callers assign the new list to playlist before calling, so this compares the
                // service's list with the new one; an equal list needs no index transfer.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Keep the track the service is on as the current one
                    int index = servicePlaylist.getCurrentIndex();

                    // When the service's index no longer points at the item it is playing, that
                    // item is searched in the new list, first as an item and then by URI: a track
                    // that moved from index 2 to index 5 is found at 5.
                    if ((index == -1) ||
                        !AudioItem.areSameTrack(servicePlaylist.getItem(index),
                                                audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the player state, so the rows can show what the service is
                // doing.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Preferences win whenever a preferences object exists; an unset key defaults to OFF, and a
     * stored name that is no enum constant makes valueOf throw. The playlist and service fallbacks
     * apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            String value =
                prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getSavedRepeatMode: stored name under PLAYLIST_MODE, defaulting to SEQUENTIAL,
     * with the list and service modes used only without preferences.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            String value =
                prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private SharedPreferences getAppPreferences() {
        return
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores in this activity's own preferences the first fully visible row, 0 when none is fully
     * visible, and, with a playlist, its player state name and current index. refreshTrackList
     * reads listIndex back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int position =
                layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds a list with only the id, modes and owner, publishes it through the manager's static
     * slot, and sends EXPAND with the four resource array ids, asking the manager to save
     * afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent =
            new Intent("com.garvavan.dev.dangdut.koplo.karaoke.Audio360438.PlaylistManager.action.EXPAND",
                    null,
                    this.getApplicationContext(),
                    Audio360438_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.playlistId =
            "Audio360438/playlist" +
            "_827305_495624_360438";
        expander.expandMode =
            Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // The local variable hides the field, so the list on screen stays as it is until the
        // expanded one arrives by broadcast.
        Playlist playlist =
            expander.build();
        Audio360438_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.FILES_RES_ID",
             R.array.Audio360438_track_files);
        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.TITLES_RES_ID",
             R.array.Audio360438_track_titles);
        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
             R.array.Audio360438_track_descriptions);
        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.TRACK_TYPES_RES_ID",
             R.array.Audio360438_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME,
             PLAYLIST_FILENAME);
        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or gives the existing one the current list, scrolls back to
     * the saved row, then handles a pending autoplay. Autoplay starts only when the service is
     * stopped, or paused on a different list, so it does not interrupt playback of this list; the
     * pending index is used up either way.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }

        RecyclerView.Adapter adapter = trackList.getAdapter();

        if (adapter == null) {
            adapter =
                new PlaylistAdapter(this,
                                      this,
                                      this,
                                      playlist,
                                      R.layout.audio_list_row_audio360438);
            // The activity is passed as context, click listener and row-menu listener.
            trackList.setAdapter(adapter);
        } else {
            PlaylistAdapter audioAdapter = (PlaylistAdapter)adapter;

            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // Row 0 is used when no scroll position has been saved yet.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else if (!autoPlayFirst) {
                return;
            } else {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Copies player broadcasts into the controls. Every broadcast is dropped while the service is
     * disconnected or playing a different list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                    intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                AudioService.PlayerState state =
                    AudioService.PlayerState.valueOf(stateName);

                // Preparing resets the time to 0:00 and shows pause right away, before any audio
                // plays.
                if (state == AudioService.PlayerState.Preparing) {
                    if (audioService != null) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }

                    updatePlayPauseButtons(true);

                    if (blinkController != null) {
                        if (currentTimeView != null) {
                            // The blinking ends and the label is made visible here.
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                } else if (state == AudioService.PlayerState.Playing) {
                    updatePlayerUi();
                    updatePlayPauseButtons(true);

                    if (blinkController != null) {
                        if (currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (state == AudioService.PlayerState.Paused) {
                    // Paused shows play and starts the blinking time label.
                    updatePlayPauseButtons(false);

                    if (blinkController != null) {
                        blinkController.start();
                    }
                } else if (state == AudioService.PlayerState.Stopped) {
                    // The seek bar may have been dropped in onStop, so it is looked up again
                    // before being reset.
                    if (seekBar == null) {
                        seekBar = (SeekBar)
                            findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);

                    if (blinkController != null) {
                        if (currentTimeView != null) {
                            // A stopped player shows a steady 0:00 label, as Preparing and
                            // Playing do. Only Paused blinks.
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }

                    // The title is blanked only when it holds real text; a no_track title stays as
                    // it is.
                    if ((statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                }

                // Every state change redraws all rows.
                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.POSITION_CHANGED".equals(action)) {
                // Jumps the bar and label to the position the service reports.
                if (seekBar != null) {
                    int seekPosition =
                        intent.getIntExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String text = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(text);
                }
            } else if ("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String stationName =
                    intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string. Non-empty text is blanked when the
                // player is stopped and the current title is real text.
                if ((stationName == null) || (stationName.length() == 0)) {
                    stationName = getString(R.string.no_track);
                } else if (audioService != null) {
                    if ((audioService.getPlayerState() == AudioService.PlayerState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                        stationName = "";
                    }
                }

                setTrackTitle(stationName);
            } else if ("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.ERROR".equals(action)) {
                // Error messages replace the title line; a missing message leaves it as it was.
                String message =
                    intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns manager results into this screen's list. LOADED and EXPANDED both take the manager's
     * current list, reapply the saved modes, merge the service's position into it and rebuild the
     * rows; LOADED also saves it back. NOT_LOADED falls back to expanding, and among the errors
     * only ERROR_EXPANDING changes anything, by stopping the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvavan.dev.dangdut.koplo.karaoke.Audio360438.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service follows the new list when it
                // has no list or its list matches the old one.
                boolean replace = (audioService != null);

                if (replace && (audioService.getPlaylist() != null)) {
                    replace =
                        audioService.getPlaylist().matches(playlist);
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist newPlaylist = Audio360438_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylistState(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // The loaded list goes back through the manager so the file holds it with the
                    // reapplied modes.
                    savePlaylistToFile();

                    if (replace) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Reloads the controls from the service, and if the service is paused on this
                    // list the blink starts again.
                    updatePlayerUi();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            // Player is paused with current item
                                if (blinkController != null) {
                                    blinkController.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.garvavan.dev.dangdut.koplo.karaoke.Audio360438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is expanded from the resource arrays instead.
                expandPlaylist();
            } else if ("com.garvavan.dev.dangdut.koplo.karaoke.Audio360438.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replace = (audioService != null);

                if (replace && (audioService.getPlaylist() != null)) {
                    replace =
                        audioService.getPlaylist().matches(playlist);
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist newPlaylist = Audio360438_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylistState(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (replace) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager has no list to give.
                stopRefreshAnimation();
            } else if ("com.garvavan.dev.dangdut.koplo.karaoke.Audio360438.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.garvavan.dev.dangdut.koplo.karaoke.Audio360438.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; valueOf throws for a name that is not a
                // PlaylistStatus constant.
                String statusName = intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_SAVING: {
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the toast once with empty text and reuses it; a null or empty message shows nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Background pass that matches the cache service's records against files on disk and the
     * player's state for each track of owner's playlist, then redraws the rows if any record
     * changed. All access goes through owner, which must be set before execute.
     */
    final class CacheSyncTask
                        extends AsyncTask {
        Audio360438 owner;

        @Override
        protected final void onCancelled() {
        // Do nothing
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;

            if ((owner.playlist != null) &&
                (owner.cacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isQueueEnabled();

                // Without a player only protection is checked: downloaded entries whose file
                // exists become protected, missing ones go back to NONE, and protected entries
                // lose protection when caching is off or their file is gone.
                if (owner.audioService == null) {
                    int itemCount = owner.playlist.size();

                    for (int index = 0; index < itemCount; ++index) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item =
                            owner.playlist.getItem(index);

                        if (item != null) {
                            String uri = item.uri;

                            // Only tracks the cache service already knows are checked; all others
                            // are skipped.
                            if (owner.cacheService.isTracked(uri)) {
                                CacheItem cacheItem =
                                    owner.cacheService.getItem(uri);

                                if (!cacheItem.isProtected) {
                                    if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                        boolean verified =
                                            cacheEnabled &&
                                            owner.isCacheFilePresent(cacheItem.path);

                                        if (verified) {
                                            owner.cacheService.setProtected(uri, true);
                                        } else {
                                            owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        result = true;
                                    } else {
                                        continue;
                                    }
                                } else {
                                    boolean keepProtected =
                                        cacheEnabled &&
                                        owner.isCacheFilePresent(cacheItem.path);

                                    if (!keepProtected) {
                                        owner.cacheService.setProtected(uri, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With a player the same protection rules apply. In addition, queued items
                    // start downloading when auto-download is on, and PLAYING or STREAMING marks
                    // on tracks other than the one playing are set to STOPPED. The playing track
                    // is then marked STREAMING, PLAYING or PAUSED from the live player state.
                    Playlist servicePlaylist =
                        owner.audioService.getPlaylist();
                    boolean playingCurrentPlaylist =
                        owner.playlist.matches(servicePlaylist);
                    // AudioItem.empty() stands for no current track, so no row counts as playing
                    // while another list plays.
                    AudioItem currentItem =
                        (playingCurrentPlaylist)
                         ? owner.audioService.getCurrentItem()
                        : AudioItem.empty();

                    int itemCount = owner.playlist.size();

                    for (int index = 0; index < itemCount; ++index) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item =
                            owner.playlist.getItem(index);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingTrack =
                                item.isSameTrack(currentItem);

                            if (owner.cacheService.isTracked(uri)) {
                                CacheItem cacheItem =
                                    owner.cacheService.getItem(uri);

                                if (cacheItem.isProtected) {
                                    boolean keepProtected =
                                        cacheEnabled &&
                                        owner.isCacheFilePresent(cacheItem.path);

                                    if (!keepProtected) {
                                        owner.cacheService.setProtected(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state ==
                                           CacheItem.CacheState.DOWNLOADED) {
                                    boolean verified =
                                        cacheEnabled &&
                                        owner.isCacheFilePresent(cacheItem.path);

                                    if (verified) {
                                        owner.cacheService.setProtected(uri, true);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued, cacheable, non-live items start downloading only when
                                // auto-download is enabled.
                                if (autoDownload &&
                                    (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable()
                                     && !item.source.isLiveStream()) {
                                        owner.cacheService.download(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                            (state == CacheItem.CacheState.STREAMING)) &&
                                           (!playingCurrentPlaylist ||
                                            !isPlayingTrack)) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The playing row's mark is set whether or not the cache already
                            // tracks it; a stopped player leaves the mark unchanged.
                            if (playingCurrentPlaylist && isPlayingTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    result = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            return new Boolean(result);
        }

        /**
         * A cancelled task, or a pass that changed nothing, leaves the rows as they are.
         */
        @Override
        protected final void onPostExecute(Object arg) {
            Boolean update = (Boolean)arg;

            if (!isCancelled() && update) {
                if (owner.trackList != null) {
                    RecyclerView.Adapter adapter = owner.trackList.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
