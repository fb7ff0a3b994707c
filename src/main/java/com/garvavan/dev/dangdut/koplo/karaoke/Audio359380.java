/*
 * Shows one audio playlist as a list with music controls, driving a bound AudioService for
 * playback and an AudioCacheService for downloads. A plain playlist is built straight from
 * resource arrays; an expandable one is requested from the Audio359380_PlaylistManager service,
 * whose broadcasts hand over its static loaded playlist for display and for syncing into the
 * player. onStart binds both services and registers three local receivers, and onStop saves,
 * unbinds and unregisters them, so the service fields and broadcasts are live only between those
 * calls. Context menus add track info dialogs, ringtone setting behind two permission steps,
 * sharing and cache actions.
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
import android.graphics.Color;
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

public class Audio359380 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener
{
    /**
     * Keys in the activity's own preferences file (getPreferences(MODE_PRIVATE)):
     * savePlaylistState writes the first fully visible row, the player state name and the current
     * track index under them, and refreshAdapter reads the row back to restore the scroll
     * position.
     */
    private static final String PREF_LISTING = "listIndex";
    private static final String PREF_TRACK = "currentTrack";
    private static final String PREF_STATE = "playerState";
    /**
     * Keys in the PREF_NAME file; their values are enum constant names written by setPlaylistMode
     * and setRepeatMode and read back by getShuffleMode and getRepeatMode.
     */
    private static final String PREF_SHUFFLE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT = "REPEAT_MODE";
    /**
     * File name behind the no-argument getPreferences(), which in this class holds the shuffle and
     * repeat keys.
     */
    private static final String PREF_NAME = "com.garvavan.dev.dangdut.koplo.karaoke.AudioActivity";

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, so the track info
     * dialog, its fetched fields, its scroll offset and the last failed stream address survive
     * activity recreation.
     */
    private static final String LAST_BAD_URL = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String CURRENT_TRACK_INFO_SCROLL = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Further bundle keys: the refresh flags and expandability decide whether the refresh menu
     * item exists and animates, and the status text is pushed back into the title view when the
     * activity is recreated.
     */
    private static final String REFRESH_IN_PROGRESS = "StartProgressWhenActionReady";
    private static final String REFRESH_NEEDED = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * PLAYLIST becomes the playlist id after the "Audio359380/" prefix in both onCreate and
     * expandPlaylist, so the two build paths produce the same id; PLAYLIST_FILENAME names the file
     * the playlist manager loads from and saves to.
     */
    private static final String PLAYLIST = "playlist_827305_495624_359380";
    private static final String PLAYLIST_FILENAME = "Audio359380_playlist.json";

    /**
     * Actions and extras for the Audio359380_PlaylistManager service. LOAD, EXPAND and SAVE are
     * sent with startService; the BROADCAST_ names below are its replies, registered in onStart
     * and handled by PlaylistManagerReceiver.
     */
    private static final String ACTION_PLAYLIST_LOAD = "com.garvavan.dev.dangdut.koplo.karaoke.Audio359380.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_EXPAND = "com.garvavan.dev.dangdut.koplo.karaoke.Audio359380.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE = "com.garvavan.dev.dangdut.koplo.karaoke.Audio359380.PlaylistManager.action.SAVE";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_MAX_AGE = "com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_FILES_ID = "com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_TITLES_ID = "com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PLAYLIST_DESCRIPTIONS_ID = "com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_TYPES_ID = "com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING = "com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_STATUS = "com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.garvavan.dev.dangdut.koplo.karaoke.Audio359380.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garvavan.dev.dangdut.koplo.karaoke.Audio359380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.garvavan.dev.dangdut.koplo.karaoke.Audio359380.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.garvavan.dev.dangdut.koplo.karaoke.Audio359380.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.garvavan.dev.dangdut.koplo.karaoke.Audio359380.PlaylistManager.broadcast.ERROR";

    /**
     * Action and extra names shared with AudioService. START is used for binding, PLAY for the
     * download-then-play PendingIntent, and the BROADCAST_ names are the state, text, position,
     * track and error events that AudioServiceReceiver listens for.
     */
    private static final String ACTION_AUDIO_START = "com.garvavan.dev.dangdut.koplo.karaoke.audio.action.START";
    private static final String ACTION_AUDIO_PLAY = "com.garvavan.dev.dangdut.koplo.karaoke.audio.action.PLAY";
    private static final String EXTRA_TRACK_INDEX = "com.garvavan.dev.dangdut.koplo.karaoke.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.garvavan.dev.dangdut.koplo.karaoke.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.garvavan.dev.dangdut.koplo.karaoke.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.garvavan.dev.dangdut.koplo.karaoke.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.garvavan.dev.dangdut.koplo.karaoke.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.garvavan.dev.dangdut.koplo.karaoke.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_FROM_URI = "com.garvavan.dev.dangdut.koplo.karaoke.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.garvavan.dev.dangdut.koplo.karaoke.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.garvavan.dev.dangdut.koplo.karaoke.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_STATE = "com.garvavan.dev.dangdut.koplo.karaoke.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.garvavan.dev.dangdut.koplo.karaoke.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.garvavan.dev.dangdut.koplo.karaoke.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.garvavan.dev.dangdut.koplo.karaoke.extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = "com.garvavan.dev.dangdut.koplo.karaoke.broadcast.STATE_CHANGED";
    private static final String BROADCAST_TEXT_CHANGED = "com.garvavan.dev.dangdut.koplo.karaoke.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.garvavan.dev.dangdut.koplo.karaoke.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.garvavan.dev.dangdut.koplo.karaoke.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_AUDIO_ERROR = "com.garvavan.dev.dangdut.koplo.karaoke.broadcast.ERROR";

    /**
     * Cache actions sent through startService only when the cache service is not bound; when it is
     * bound, onContextItemSelected calls its methods directly instead.
     */
    private static final String ACTION_CACHE_DOWNLOAD = "com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.action.DELETE";

    /**
     * Extras for SetRingtoneService, filled in setAsRingtone with the item, the playlist folder
     * and the RingtoneManager type; the two broadcasts are the replies that SetRingtoneReceiver is
     * registered for.
     */
    private static final String EXTRA_RINGTONE_AUDIO_ITEM = "com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_RINGTONE_AUDIO_FOLDER = "com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = "com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.ERROR";

    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, passed to loadPlaylist as the
     * maximum age of the saved playlist file.
     */
    private static final long ONE_DAY = 86400000L;

    /**
     * Managed dialog ids. DIALOG_GETTING_TRACK_INFO is the progress dialog shown while metadata is
     * fetched; the fetch callback removes it and opens DIALOG_TRACK_INFO with the fetched fields.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the write-settings screen, checked in onActivityResult. The three codes
     * below double as the kind of pending action and as the runtime permission request code, so
     * onRequestPermissionsResult can map each one back to a RingtoneManager type.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;

    /**
     * Context menu group ids; the menu item id carries the playlist index. onCreateItemContextMenu
     * adds the first four groups and GROUP_TRACK_INFO, while onContextItemSelected also handles
     * the download, playback and cache groups.
     */
    private static final int GROUP_RINGTONES = 1;
    private static final int GROUP_NOTIFICATION_SOUNDS = 2;
    private static final int GROUP_ALARM_SOUNDS = 3;
    private static final int GROUP_SHARES = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE_FROM_CACHE = 19;

    /**
     * layoutManager is the one savePlaylistState asks for the first visible row and refreshAdapter
     * scrolls, so both work with the same positions.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and both share actions use the
     * station name as their fallback text.
     */
    int stationNameId = -1;
    /**
     * The displayed playlist. Manager broadcasts replace it, and onServiceConnected may replace it
     * with the service's own instance when the two match, after which changes made through either
     * field reach the same object.
     */
    private Playlist playlist;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * Each receiver is non-null exactly while it is registered with the local broadcast manager,
     * from onStart until onStop; the null checks in both methods keep each one registered at most
     * once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cached views. onStop clears seekBar and trackTitleView so they are looked up again; a null
     * trackTitleView also makes updateSeekBar reload the title from the service.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Ringtones require storage permission, but we may need to request permission for permission to write settings first
    private int pendingRequestCode = -1;
    /**
     * Both at -1 means nothing is pending. The action code and row are kept across the confirm
     * dialog, the system settings screen and the permission prompt, and onActivityResult resumes
     * only when both are set.
     */
    private int pendingItemIndex = -1;

    /**
     * One Toast reused by showToast, so a new shuffle or repeat message replaces the text of the
     * previous one.
     */
    private Toast toast = null;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistCacheTask playlistCacheTask;

    /**
     * toolbarColor is the controls background taken from the toolbar swatch; normalColor tints
     * most controls and activeColor tints the shuffle and repeat indicators in their idle modes.
     * Both tints are recomputed by applyToolbarColors.
     */
    private int toolbarColor;
    private int normalColor = 0xDFFFFFFF;
    private int activeColor = 0xDFFFFFFF;

    /**
     * playlistExpandable marks a playlist built by the manager rather than from resources;
     * needsRefresh keeps the refresh menu item; refreshInProgress asks onCreateOptionsMenu to
     * start the animation once that item exists.
     */
    private boolean playlistExpandable;
    private boolean needsRefresh;
    private boolean refreshInProgress;
    private MenuItem refreshMenuItem;
    /**
     * needsAutoPlay asks refreshAdapter or onServiceConnected to start track 0, and both clear it
     * after use. retainingInstance is true from onRetainCustomNonConfigurationInstance until the
     * next onPause.
     */
    private boolean needsAutoPlay;
    private boolean retainingInstance;

    /**
     * serviceBindRequested is set before bindService is called, so a second onStart or playTrack
     * does not bind again while the connection is pending; serviceBound becomes true in
     * onServiceConnected. onStop unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    /**
     * cacheBound holds the result of bindService and is set again on connection, so a failed bind
     * is retried on the next onStart.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheApi cacheBinding;

    /**
     * Switches for the context menu entries and the share options item; the context actions check
     * them again when an entry is selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Current phase of the blinking time label; the blink runnable flips it on each run.
     */
    private boolean blinkVisible = false;
    /**
     * Each run flips the time label between visible and invisible; the controller decides how
     * often it runs. Blinking starts on Paused broadcasts (start()) and ends on Preparing, Playing
     * and Stopped ones (stop()).
     */
    private BlinkController blinkRunner = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created on the main thread while the activity is constructed, so posted runnables run on the
     * UI thread; used to move dialog changes out of the current callback.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate, -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * refreshAdapter and onServiceConnected first has both a playlist and a service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean defaultEnabled = true;

    /**
     * Contents of the track info dialog. showingTrackInfo is true from the moment the dialog is
     * opened until OK or cancel, and onCreate uses it to decide how the playlist is loaded after
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * Stream address whose status page failed last; volatile because it is written from the stream
     * task's error callback and read on the UI thread.
     */
    volatile String lastBadUrl;
    private View trackInfoView;
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The running metadata fetch, or null. It is nulled when the result arrives, when the progress
     * dialog is cancelled and in onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Item whose info is being fetched. While it is non-null onSaveInstanceState stores it, so a
     * recreated activity still knows which item the progress dialog was for.
     */
    AudioItem pendingTrackItem;
    /**
     * Last text put in the title view, kept even when the view is missing so onSaveInstanceState
     * can carry it over.
     */
    private String statusText;

    /**----------------------------------------------------------------------------------------
     * @static getEventName
     *
     * @return                  event name for analytics etc.
     *--------------------------------------------------------------------------------------*/
    private static
    String getEventName()
    {
    	// Evaluates to "audio_event".
    	return "Audio".toLowerCase() + "_event";
    }

    /**----------------------------------------------------------------------------------------
     * Format the specified AudioItem to a human-readable string for display to the user.
     * Will show:
     *
     * Track Title (Artist, Album, Year)
     *
     * And if the track has a URI, the URI will be listed at the end of the string.
     *
     * @param item                          item to format
     *
     * @return                              formatted item
     *--------------------------------------------------------------------------------------*/
    private
    String formatTrackLabel(AudioItem item)
    {
        // Stays empty for a null item or one with neither title nor uri, yet the result is still
        // wrapped in the listening_to text at the end, so callers get that text in every case.
        String output = "";
        // The bracketed form needs a non-empty title; an item with only a uri takes the else-if
        // branch and is shown as the bare uri.
        if (item != null && item.title != null && item.title.length() > 0) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            // Only the parts present are joined with commas. Example: title Song, artist A, no
            // album, year 1999 gives "Song (A, 1999)"; with only album B it gives "Song (B)"; with
            // none of the three the brackets are dropped and the result is just "Song".
            if (hasArtist || hasAlbum || hasYear) {
                output = title + " (";
                if (hasArtist) {
                    output += artist;
                    if (hasAlbum) {
                        output += ", " + album;
                    }
                    if (hasYear) {
                        output += ", " + year;
                    }
                }
                else if (hasAlbum) {
                    output += album;
                    if (hasYear) {
                        output += ", " + year;
                    }
                }
                else if (hasYear) {
                    output += year;
                }
                output += ")";
            }
            else {
                output = title;
            }
            // The uri follows after a space even after the bracketed part, so the example above
            // with uri u and hasUri true becomes "Song (A, 1999) u".
            if (item.hasUri()) {
                if (output.length() > 0) {
                    output += " ";
                }
                output += item.uri;
            }
        }
        else if (item != null && item.uri != null && item.uri.length() > 0) {
            output = item.uri;
        }
        return getString( R.string.listening_to, output );
    }

    /**------------------------------------------------------------------------------------------
     * The ImageViews are white in the themes, so this changes them to the normal and active colors
     * based on the toolbar theme attribute
     *
     * @param defaultColor                  default color, or white to use the toolbar theme color
     *----------------------------------------------------------------------------------------*/
    private
    void applyToolbarColors(int defaultColor)
    {
        // Color.WHITE is the signal to derive colors from the theme. If the theme attribute is 0,
        // the colors keep their previous values, at first 0xDFFFFFFF. activeColor equals
        // normalColor unless the theme lets getSecondaryColor compute a separate one.
        int toolbarThemeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (defaultColor == Color.WHITE) {
            if (toolbarThemeId != 0) {
                this.normalColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeWrapper(this, toolbarThemeId));
            }
        }
        else {
            this.normalColor = defaultColor;
        }
        this.activeColor = this.normalColor;
        if (toolbarThemeId != 0)
            this.activeColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeWrapper(this, toolbarThemeId), this.normalColor);

        // Play, pause, previous, next and both time labels take normalColor; the shuffle and
        // repeat indicators take activeColor here and are re-tinted per mode by
        // updateShuffleIndicator and updateRepeatIndicator.
        ImageView play = (ImageView) findViewById( R.id.play );
        if (play != null) {
            play.setColorFilter( this.normalColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView pause = (ImageView) findViewById( R.id.pause );
        if (pause != null) {
            pause.setColorFilter( this.normalColor, PorterDuff.Mode.SRC_IN );
        }

        TextView title = (TextView) findViewById( R.id.track_title );
        if (title != null) {
            title.setTextColor( this.normalColor );
        }

        TextView currentTime = (TextView) findViewById( R.id.time_current );
        if (currentTime != null) {
            currentTime.setTextColor( this.normalColor );
        }

        ImageView prev = (ImageView) findViewById( R.id.prev );
        if (prev != null) {
            prev.setColorFilter( this.normalColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView next = (ImageView) findViewById( R.id.next );
        if (next != null) {
            next.setColorFilter( this.normalColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView shuffle = (ImageView) findViewById( R.id.indicator_shuffle );
        if (shuffle != null) {
            shuffle.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView repeat = (ImageView) findViewById( R.id.indicator_repeat );
        if (repeat != null) {
            repeat.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
        }

        TextView totalTime = (TextView) findViewById( R.id.time_total );
        if (totalTime != null) {
            totalTime.setTextColor( this.normalColor );
        }
    }

    /**----------------------------------------------------------------------------------------
     * @override onToolbarSwatchReady
     *
     * Set the background color of the music controls from the toolbar swatch.
     *
     * @param darkColor
     * @param defaultColor
     *--------------------------------------------------------------------------------------*/
    @Override
    protected
    void onToolbarSwatchReady(int darkColor, int defaultColor)
    {
        // White means no usable dark swatch, so the controls background and toolbarColor stay as
        // they were; the icon and text tints are still applied below.
        if (darkColor != Color.WHITE) {
            this.toolbarColor = darkColor;

            LinearLayout musicControlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsContainer != null) {
                musicControlsContainer.setBackgroundColor(toolbarColor);
            }
        }
        // A white defaultColor is passed through unchanged, which makes applyToolbarColors derive
        // the tints from the toolbar theme.
        applyToolbarColors(defaultColor);
    }

    /**------------------------------------------------------------------------------------------
     * Loads playlist track data giving preference to the saved playlist file.
     *
     * @param maxFileAge            maximum age of saved playlist file in milliseconds - pass 0 to ignore saved playlist
     *----------------------------------------------------------------------------------------*/
    private
    void loadPlaylist(long maxFileAge)
    {
        // The request is asynchronous: the manager answers with BROADCAST_PLAYLIST_LOADED or
        // BROADCAST_PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver installs the loaded list or
        // starts an expansion.
        Intent intent = new Intent( ACTION_PLAYLIST_LOAD, null, this, Audio359380_PlaylistManager.class );
        intent.putExtra( EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME );
        intent.putExtra( EXTRA_PLAYLIST_MAX_AGE, maxFileAge );
        startService( intent );
    }

    /**------------------------------------------------------------------------------------------
     * @override
     *
     * @param savedInstanceState
     *----------------------------------------------------------------------------------------*/
    @SuppressWarnings("deprecation")
    @Override
    public
    void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );
        // Obtained before anything else, because onStart and onStop use it to register and
        // unregister all three receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle( R.string.Audio359380_activity_title );

        // The controls live in a ViewStub that is replaced by music_controls; with View.NO_ID the
        // inflated root keeps the id from its own layout instead of taking one from the stub. If
        // inflation yields nothing the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById( R.id.music_controls );
        if (musicControls != null) {
            musicControls.setLayoutResource( R.layout.music_controls );
            musicControls.setInflatedId( View.NO_ID );
            View view = musicControls.inflate();
            if (view == null)
                musicControls.setVisibility( View.GONE );
        }


        // Each control registers this activity as click listener; onClick tells them apart by view
        // id, so a button missing from the layout simply gets no listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById( R.id.play );

        if (playButton != null) {
            playButton.setOnClickListener( this );
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById( R.id.pause );

        if (pauseButton != null) {
            pauseButton.setOnClickListener( this );
        }

        ImageButton prev = (ImageButton) findViewById( R.id.prev );
        if (prev != null) {
            prev.setOnClickListener( this );
        }

        ImageButton next = (ImageButton) findViewById( R.id.next );
        if (next != null) {
            next.setOnClickListener( this );
        }

        ImageButton shuffle = (ImageButton) findViewById( R.id.indicator_shuffle );
        if (shuffle != null) {
            shuffle.setOnClickListener( this );
        }

        ImageButton repeat = (ImageButton) findViewById( R.id.indicator_repeat );
        if (repeat != null) {
            repeat.setOnClickListener( this );
        }

        // Fixed size tells the RecyclerView that adapter changes never alter its own size; the
        // adapter itself is attached later in refreshAdapter.
        this.recyclerView = (RecyclerView) findViewById( R.id.recycler );
        this.recyclerView.setHasFixedSize( true );
        this.layoutManager = new LinearLayoutManager( this );
        this.recyclerView.setLayoutManager( this.layoutManager );

        // The -1 check keeps a value already set on this instance.
        if (this.stationNameId == -1)
            this.stationNameId = AppInfo.getStationNameId( this );

        // True when the activity is recreated in the middle of a metadata fetch, detected through
        // the saved pending item.
        boolean startingTrackInfoTask = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean( SHOWING_TRACK_INFO );
            this.lastBadUrl = savedInstanceState.getString( LAST_BAD_URL );

            // onSaveInstanceState stores this key only while a fetch is pending, so getParcelable
            // returns null otherwise.
            this.pendingTrackItem = savedInstanceState.getParcelable( GETTING_TRACK_INFO );
            startingTrackInfoTask = this.pendingTrackItem != null;

            this.infoTitle = savedInstanceState.getString( TRACK_INFO_TITLE );
            this.infoAlbum = savedInstanceState.getString( TRACK_INFO_ALBUM );
            this.infoArtist = savedInstanceState.getString( TRACK_INFO_ARTIST );
            this.infoYear = savedInstanceState.getString( TRACK_INFO_YEAR );
            this.infoShoutcast = savedInstanceState.getString( TRACK_INFO_SHOUTCAST );
            this.infoDescription = savedInstanceState.getString( TRACK_INFO_DESCRIPTION );
            this.infoScrollY = savedInstanceState.getInt( CURRENT_TRACK_INFO_SCROLL, 0 );

            // The restored status text goes straight into the title view, so the last shown title
            // or error message survives rotation.
            this.statusText = savedInstanceState.getString( STATUS_TEXT );
            if (this.statusText != null) {
                setTrackTitle( this.statusText );
            }

            // Restoring these before the options menu is built lets onCreateOptionsMenu keep the
            // refresh item and resume its animation.
            this.refreshInProgress = savedInstanceState.getBoolean( REFRESH_IN_PROGRESS );
            this.needsRefresh = savedInstanceState.getBoolean( REFRESH_NEEDED );

            this.playlistExpandable = savedInstanceState.getBoolean( PLAYLIST_EXPANDABLE );
        }

        // Get track info passed to activity from widget, notification, or Intent filter
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was named; a value of 0 or more is played once a playlist and the
            // service are both available.
            this.autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every creation, so an auto-play request never carries over from an earlier
        // instance.
        this.needsAutoPlay = false;

        // If playlist is not loading (in background or foreground) then we can load it
        if (!Audio359380_PlaylistManager.isLoadingOrExpanding( this )) {

            // Whether the playlist must be built by the manager, judged from the track type and
            // file resource arrays.
            this.playlistExpandable = Playlist.isExpandable( this, R.array.Audio359380_track_types, R.array.Audio359380_track_files );
            if (this.playlistExpandable) {
                // Expandable playlists keep the refresh menu item.
                this.needsRefresh = true;

                // Ignore the saved playlist's age while track info is being shown or fetched
                if (!this.showingTrackInfo && !startingTrackInfoTask) {
                    loadPlaylist(ONE_DAY);
                }
                else {
                    loadPlaylist(0);
                }
            }
            else {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // with the stored shuffle and repeat modes applied at build time and this class
                // recorded as owner, and are shown at once without a manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.playlistId = "Audio359380/" + PLAYLIST;
                Playlist.PlaylistExpander resourceExpander = expander.fromResources( this,
                        R.array.Audio359380_track_files,
                        R.array.Audio359380_track_titles,
                        R.array.Audio359380_track_descriptions,
                        R.array.Audio359380_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                this.playlist = resourceExpander.build();

                // audioService is still null during onCreate because binding starts in onStart, so
                // refreshAdapter only installs the adapter and scroll position here; auto-play
                // waits for onServiceConnected.
                refreshAdapter();
            }
        }
        else {
            // After recreation these flags were already restored from the bundle; only a fresh
            // start recomputes them while the manager is busy.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio359380_track_types, R.array.Audio359380_track_files);
                this.needsRefresh = this.playlistExpandable;
            }

            // If the playlist is being expanded, then show the refresh animation on the action bar item
            if (Audio359380_PlaylistManager.isExpanding( this )) {
                startRefreshAnimation();
            }
            // A list the manager already holds is shown until its broadcast brings the next one.
            if (Audio359380_PlaylistManager.getLoadedPlaylist() != null) {
                this.playlist = Audio359380_PlaylistManager.getLoadedPlaylist();
                refreshAdapter();
            }
        }

		// Make sure hardware volume control keys work in this activity
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        final LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd( this, adContainer );

        // Records the current display rotation in lastRotation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // Runs once with white so the theme tints are in place before onToolbarSwatchReady, which
        // may repaint them later.
        this.applyToolbarColors( Color.WHITE );
    }

    /**----------------------------------------------------------------------------------------
     * Format and display a Toast if message is not NULL or empty string (length zero)
     *
     * @param message           string to display. If NULL or empty string, Toast will not be displayed.
     *--------------------------------------------------------------------------------------*/
    private
    void showToast(String message)
    {
        // Null and empty messages are dropped, so the options menu mode changes, which pass null,
        // update without a toast.
        if (message != null && message.length() > 0) {
            // Created lazily with empty text and then reused; setText on the same Toast replaces
            // the previous message.
            if (this.toast == null) {
                this.toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if (this.toast != null) {
                this.toast.setText( message );
                this.toast.show();
            }
        }
    }

    /**----------------------------------------------------------------------------------------
     * Update display: tracks and shuffle mode.
     * Update shared preferences, if message is not null, display Toast.
     *
     * @param newMode           new shuffle mode to apply
     * @param message           message to display. If null or blank (zero length), Toast will not display.
     *--------------------------------------------------------------------------------------*/
    private
    void setPlaylistMode( Playlist.ShuffleMode newMode, String message )
    {
        // Apply current shuffle mode to playlist in application
        if (this.playlist != null) {
            // The local playlist takes the new mode first; SHUFFLE reorders it right away, while
            // SEQUENTIAL only changes the mode field here.
            this.playlist.shuffleMode = newMode;
            switch (newMode) {
                case SEQUENTIAL:
                    break;
                case SHUFFLE:
                    this.playlist.shuffle();
                    break;
            }
        }
        // The service may hold its own playlist object or the very same one this activity shows.
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service's list has the same tracks as ours it is not reshuffled here,
                // which also keeps a shared object from being shuffled twice, as after
                // onServiceConnected adopts the service's playlist.
                if (this.playlist == null || !servicePlaylist.hasSameTracks( this.playlist ))
                    servicePlaylist.shuffle();
            }
        }

        // commit writes the mode synchronously, and getShuffleMode reads this stored value rather
        // than the playlist field, so later toggles, the indicators and the options menu all see
        // it.
        updateShuffleIndicator(newMode);
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString( PREF_SHUFFLE, newMode.name() );
                editor.commit();
            }
        }
        showToast(message);
    }

    /**----------------------------------------------------------------------------------------
     * Change the ImageButton resource based on the specified shuffle mode
     *
     * @param shuffleMode                   mode to update indicator for
     *--------------------------------------------------------------------------------------*/
    private
    void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton) findViewById( R.id.indicator_shuffle );
        if (indicator != null) {
            // SEQUENTIAL and any other mode get the shuffle icon in activeColor; SHUFFLE keeps the
            // current icon and switches to normalColor. When applyToolbarColors left activeColor
            // equal to normalColor, both modes are tinted alike.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    indicator.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
                    break;
                case SHUFFLE:
                    indicator.setColorFilter( this.normalColor, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    indicator.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**----------------------------------------------------------------------------------------
     * Update display: repeat mode.
     * Update shared preferences, if message is not null, display Toast.
     *
     * @param newMode           new repeat mode to apply
     * @param message           message to display. If null or blank (zero length), Toast will not display.
     *--------------------------------------------------------------------------------------*/
    private
    void setRepeatMode( Playlist.RepeatMode newMode, String message )
    {
        // Apply current repeat mode to playlist in application
        if (this.audioService != null) {
            // The service receives the mode through its setter and the local playlist through its
            // field; unlike shuffle, no track comparison is needed because nothing is reordered.
            this.audioService.setRepeatMode( newMode );
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name and read back by getRepeatMode for the indicator, the
                // options menu checkmarks and the next toggle.
                editor.putString( PREF_REPEAT, newMode.name() );
                editor.commit();
            }
        }
        showToast(message);
    }

    /**----------------------------------------------------------------------------------------
     * Change the ImageButton resource based on the specified repeat mode
     *
     * @param repeatMode                    mode to update indicator for
     *--------------------------------------------------------------------------------------*/
    private
    void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView) findViewById( R.id.indicator_repeat );
        if (indicator != null) {
            switch (repeatMode) {
                // OFF uses the plain repeat icon in activeColor, ONE_TRACK the repeat-one icon in
                // normalColor and ALL_TRACKS the plain icon in normalColor, so the icon tells
                // single from all while the tint tells off from on.
                case OFF:
                    indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    indicator.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    indicator.setColorFilter( this.normalColor, PorterDuff.Mode.SRC_IN );
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    indicator.setColorFilter( ThemeUtils.resolveColor(this, R.attr.colorPrimary) );
                    indicator.setColorFilter( this.normalColor, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    indicator.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**----------------------------------------------------------------------------------------
     * Show a confirmation dialog with the specified message.
     *
     * @param message           message text
     * @param onOkListener      button listener
     * @param onCancelListener  cancel listener
     *--------------------------------------------------------------------------------------*/
    private
    void showConfirmDialog(String message, DialogInterface.OnClickListener onOkListener, DialogInterface.OnCancelListener onCancelListener)
    {
        // Callers' listeners clear pendingRequestCode and pendingItemIndex for every outcome
        // except the positive button, so a dismissed dialog leaves nothing pending.
        new android.support.v7.app.AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, onOkListener )
                .setNegativeButton( android.R.string.cancel, onOkListener )
                .setOnCancelListener( onCancelListener )
                .create()
                .show();
    }

    /**----------------------------------------------------------------------------------------
     * Set the specified playlist item as a ringtone, notification sound, or alarm sound based
     * on the specified type id.
     *
     * @param itemIndex         the item to set
     * @param type              one of these: RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
     *                          RingtoneManager.TYPE_ALARM
     *--------------------------------------------------------------------------------------*/
    private
    void setAsRingtone(int itemIndex, int type)
    {
        // Ringtone files need mounted external storage; without it the user gets a message naming
        // the chosen sound type and nothing is sent.
        String extState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals( extState )) {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG ).show();
        }
        else if (this.playlist != null) {
            // isValidIndex guards the lookup, so a stale or -1 pending index ends in the
            // could-not-get-item message instead of an exception.
            AudioItem item = this.playlist.isValidIndex(itemIndex) ? this.playlist.getItem( itemIndex ) : null;
            if (item != null) {
                // Live streams have no file that could be installed as a sound.
                if (item.source.isLiveStream()) {
                    Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG ).show();
                }
                else {
                    // Only the ringtone type needs a phone radio; notification and alarm sounds
                    // are still allowed on devices without telephony.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText( this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                    }
                    else {
                        // Copying and the system setting happen in SetRingtoneService; it gets the
                        // item, the playlist folder and the type, and replies with the
                        // RINGTONE_SET or ERROR broadcast.
                        Intent intent = new Intent( this, SetRingtoneService.class );
                        intent.putExtra( EXTRA_RINGTONE_AUDIO_ITEM, item );
                        intent.putExtra( EXTRA_RINGTONE_AUDIO_FOLDER, this.playlist.folder );
                        intent.putExtra( EXTRA_RINGTONE_TYPE, type );
                        startService( intent );
                    }
                }
            }
            else {
                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
            }
        }
        else {
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
        }
    }

    /**----------------------------------------------------------------------------------------
     * Get the display name of the specified ringtone type.
     *
     * @param type              RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
     *
     * @return                  type name
     *--------------------------------------------------------------------------------------*/
    private
    String getRingtoneTypeName(int type)
    {
        int resId;
        // TYPE_ALARM is handled outside the switch; RINGTONE and NOTIFICATION map inside it, and
        // any other value throws IllegalArgumentException, so callers must pass one of the three
        // RingtoneManager types.
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**----------------------------------------------------------------------------------------
     * Get whether we can write settings. With Android 6+ (API 23), we need permission to write system
     * settings, such as the ringtone or notification sound or alarm sound.
     *
     * @return      true if unable to request or if we've been granted permission
     *--------------------------------------------------------------------------------------*/
    private
    boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        // Before API 23 there is no separate write-settings grant, so the answer is always true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**----------------------------------------------------------------------------------------
     * @override onActivityResult
     *--------------------------------------------------------------------------------------*/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Return from the write-settings screen. The permission is re-checked with
        // canWriteSettings rather than read from resultCode; if granted, the stored action
        // continues at the storage permission step.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    requestStoragePermissionAndSet( this.pendingRequestCode, this.pendingItemIndex );
                }
            }
            else {
                // Still not allowed, so the pending action is dropped.
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**----------------------------------------------------------------------------------------
     * If we cannot write to system settings, we must request permission before we can set something
     * as the ringtone or notification sound or alarm sound. A dialog explains the request and,
     * if confirmed, opens the system screen where the user can allow writing system settings.
     *
     * @param requestCode                   request code of the pending action
     * @param itemIndex                     index of the item to set
     *--------------------------------------------------------------------------------------*/
    private
    void requestWriteSettingsPermission( final int requestCode, final int itemIndex )
    {
        // Stored before the dialog because the grant arrives later through onActivityResult, which
        // reads these fields.
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;

        showConfirmDialog( this.getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen for this package; the pending fields
                                // stay set so onActivityResult can resume under
                                // WRITE_SETTINGS_REQUEST_CODE.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.garvavan.dev.dangdut.koplo.karaoke"));
                                Audio359380.this.startActivityForResult( intent, WRITE_SETTINGS_REQUEST_CODE );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio359380.this.pendingRequestCode = -1;
                                Audio359380.this.pendingItemIndex = -1;
                                break;
                            default:
                                Audio359380.this.pendingRequestCode = -1;
                                Audio359380.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio359380.this.pendingRequestCode = -1;
                        Audio359380.this.pendingItemIndex = -1;
                    }
                }
        );
    }

    /**----------------------------------------------------------------------------------------
     * If we have the WRITE_EXTERNAL_STORAGE permission, then set specified item directly.
     * Otherwise, if a rationale should be shown, show a dialog with the permission explanation
     * (text string: file_save_permission_request) before requesting the permission; else request
     * the permission directly.
     *--------------------------------------------------------------------------------------*/
    private
    void requestStoragePermissionAndSet(final int requestCode, final int itemIndex)
    {
        // Recorded for onRequestPermissionsResult, which learns only the request code and needs
        // the row as well.
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE )
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale check returns true when the user has declined before without blocking
            // further prompts; then the explanation dialog comes first and its positive button
            // requests the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE )) {
                String message;
                message = getString( R.string.file_save_permission_request );

                showConfirmDialog( message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode still equals requestCode here, so the
                                    // result comes back under 1, 2 or 3 and maps to the right
                                    // sound type.
                                    ActivityCompat.requestPermissions(
                                            Audio359380.this,
                                            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            Audio359380.this.pendingRequestCode
                                    );
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Audio359380.this.pendingRequestCode = -1;
                                    Audio359380.this.pendingItemIndex = -1;
                                    break;
                                default:
                                    Audio359380.this.pendingRequestCode = -1;
                                    Audio359380.this.pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio359380.this.pendingRequestCode = -1;
                            Audio359380.this.pendingItemIndex = -1;
                        }
                    }
                );
            }
            else {
                // No explanation is needed, so the permission is asked for at once; the answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode
                );
            }
        }
        else {
            // Permission already held: act now, mapping the request code to the sound type; an
            // unknown code does nothing, and the pending fields are cleared either way.
            switch (requestCode) {
                case RINGTONE_REQUEST_CODE:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST_CODE:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**----------------------------------------------------------------------------------------
     * Displays context menu for list items.
     *
     * @param menu                  menu to update
     * @param id                    item id (in array, 0-based)
     *--------------------------------------------------------------------------------------*/
    @Override
    public
    void onCreateItemContextMenu(ContextMenu menu, int id)
    {
        // id is the row's index in the playlist; for an invalid index the menu gets no entries at
        // all. Each entry reuses the index as its item id and the action as its group id.
        if (this.playlist != null && this.playlist.isValidIndex(id)) {
            AudioItem item = this.playlist.getItem( id );
            if (item != null) {
                // A row with an item gets its title as header plus a track info entry; a null item
                // gets the generic header and only the sound and share entries.
                menu.setHeaderTitle( item.title );
                menu.add(GROUP_TRACK_INFO, id, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            // The ringtone entry also needs telephony, matching the check in setAsRingtone.
            if (this.ringtoneEnabled && hasTelephony())
                menu.add( GROUP_RINGTONES, id, 0, R.string.audio_context_menu_ringtone );

            if (this.notificationEnabled)
                menu.add( GROUP_NOTIFICATION_SOUNDS, id, 0, R.string.audio_context_menu_notification_sound );

            if (this.alarmEnabled)
                menu.add( GROUP_ALARM_SOUNDS, id, 0, R.string.audio_context_menu_alarm_sound );

            if (this.shareEnabled)
                menu.add( GROUP_SHARES, id, 0, R.string.audio_context_menu_share );
        }
    }

    /**----------------------------------------------------------------------------------------
     * @override
     *
     * @param item              selected item
     *--------------------------------------------------------------------------------------*/
    @Override
    public
    boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist index set in onCreateItemContextMenu; -1 goes straight to
        // the superclass.
        int id = item.getItemId();
        if (id != -1) {
            Intent intent = null;

            AudioItem audioItem;
            int groupId = item.getGroupId();
            switch (groupId) {
                // Track info only records the item and opens the progress dialog; onPrepareDialog
                // then chooses stream, asset or URL fetching from the item's source.
                case GROUP_TRACK_INFO:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem( id );
                        if (audioItem != null) {
                            if (audioItem.source.isLiveStream()) {
                                this.pendingTrackItem = audioItem;
                                showDialog( DIALOG_GETTING_TRACK_INFO );
                            }
                            else {
                                this.pendingTrackItem = audioItem;
                                showDialog( DIALOG_GETTING_TRACK_INFO );
                            }
                        }
                    }
                    break;
                // Sound actions first need system-settings write access; with it they go to the
                // storage permission step, without it to the write-settings screen, and both paths
                // record the action and row as pending.
                case GROUP_RINGTONES:
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet( RINGTONE_REQUEST_CODE, id );
                        }
                        else {
                            requestWriteSettingsPermission( RINGTONE_REQUEST_CODE, id );
                        }
                    }
                    break;
                case GROUP_NOTIFICATION_SOUNDS:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet( NOTIFICATION_REQUEST_CODE, id );
                        }
                        else {
                            requestWriteSettingsPermission( NOTIFICATION_REQUEST_CODE, id );
                        }
                    }
                    break;
                case GROUP_ALARM_SOUNDS:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet( ALARM_REQUEST_CODE, id );
                        }
                        else {
                            requestWriteSettingsPermission( ALARM_REQUEST_CODE, id );
                        }
                    }
                    break;
                // Sharing sends the formatted label as plain text with ACTION_SEND; a missing
                // playlist or item shows a message instead and then falls through to return true.
                case GROUP_SHARES:
                    if (this.shareEnabled) {
                        String message = "";
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem( id );
                            if (audioItem != null) {
                                message = formatTrackLabel( audioItem );
                                // A zero-length label is replaced by the station-name text.
                                if (message.length() == 0)
                                    message = getString( R.string.listening_to, AppInfo.getStationName(this, this.stationNameId));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                            }
                        }
                        else {
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                // Download and play: only cacheable, non-live items qualify. The cache service
                // receives a PendingIntent that, when fired, starts AudioService with the PLAY
                // action for this index, playlist id and title, plus a second PendingIntent
                // wrapping the manager's load intent for the playlist file.
                case GROUP_DOWNLOAD_AND_PLAY:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem( id );
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            // PendingIntent.getService with flags 0 returns an existing
                            // PendingIntent when the request code and intent match, keeping its
                            // old extras; fresh codes from IdGenerator keep each download's index
                            // and title separate.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent( ACTION_AUDIO_PLAY, null, this, AudioService.class );
                            playIntent.putExtra( EXTRA_TRACK_INDEX, id );
                            playIntent.putExtra( EXTRA_PLAYER_TYPE, 0 );
                            if (currentPlaylist != null) {
                                playIntent.putExtra( EXTRA_PLAYLIST_ID, currentPlaylist.id );
                            }
                            playIntent.putExtra( EXTRA_PLAYLIST_MANAGER_PREFIX, Audio359380_PlaylistManager.getIntentPrefix() );
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra( EXTRA_TITLE, title );
                            }
                            Intent loadIntent = Audio359380_PlaylistManager.loadIntent( this, PLAYLIST_FILENAME );
                            playIntent.putExtra( EXTRA_PLAYLIST_LOAD_INTENT,
                                    PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0 ) );
                            PendingIntent autoplayIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as an intent so the service starts and
                                // downloads on its own.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download( audioItem.uri, false, true, autoplayIntent );
                                }
                                else {
                                    intent = new Intent( ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class );
                                    intent.putExtra( EXTRA_FROM_URI, audioItem.uri );
                                    intent.putExtra( EXTRA_AUTOPLAY, true );
                                    intent.putExtra( EXTRA_AUTOPLAY_INTENT, autoplayIntent );
                                    startService( intent );
                                }
                                getEventName();getActivityTitleForAnalytics();
                                return true;
                            }
                            // If no PendingIntent was obtained, the user gets the
                            // cannot-start-service message; the selection still counts as handled.
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                            return true;
                        }
                    }
                    break;
                // Download only: the same bound-or-intent split, with auto-play off and no
                // PendingIntent.
                case GROUP_DOWNLOAD:
                    if (this.playlist != null) {
                        AudioItem playlistItem = this.playlist.getItem(id);
                        if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.source.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(playlistItem.uri);
                                return true;
                            }
                            intent = new Intent( ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class );
                            intent.putExtra( EXTRA_FROM_URI, playlistItem.uri );
                            intent.putExtra( EXTRA_AUTOPLAY, false );
                            startService( intent );
                            return true;
                        }
                    }
                    break;
                // Cancelling works only through a bound cache service; otherwise nothing happens,
                // but the item still counts as handled.
                case GROUP_CANCEL_DOWNLOAD:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem playlistItem = this.playlist.getItem(id);
                        if (playlistItem != null) {
                            this.audioCacheService.cancelDownload( playlistItem.uri );
                            return true;
                        }
                    }
                    break;
                // Play and resume both go through playTrack, which makes the row current and sends
                // the service a play action for it.
                case GROUP_PLAY:
                case GROUP_RESUME:
                    playTrack(id);
                    getEventName();getActivityTitleForAnalytics();
                    return true;
                // Pause and stop act only when the service is playing this playlist and the row is
                // its current track; startIndex and auto-play are reset before the action intent
                // is sent.
                case GROUP_PAUSE:
                    if (this.audioService != null
                            && this.playlist != null
                            && this.playlist.matches( this.audioService.getPlaylist() )
                            && this.playlist.isCurrentIndex(id)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay( false );
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService( intent );
                        return true;
                    }
                    break;
                case GROUP_STOP:
                    if (this.audioService != null
                            && this.playlist != null
                            && this.playlist.matches( this.audioService.getPlaylist() )
                            && this.playlist.isCurrentIndex(id)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay( false );
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService( intent );
                        return true;
                    }
                    break;
                // Rewind on the current track seeks the player to 0 and zeroes its cached
                // progress; on any other row only the cached progress is zeroed, which needs the
                // cache service. The list is then redrawn to show the new progress.
                case GROUP_REWIND:
                    if (this.audioService != null && this.playlist != null) {
                        boolean updated = false;
                        if (this.playlist.matches( this.audioService.getPlaylist() ) && this.playlist.isCurrentIndex(id)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay( false );
                            this.audioService.seekTo( 0 );
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress( this.playlist.getTrackUrl( id ), 0 );
                            }
                            updated = true;
                        }
                        else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress( this.playlist.getTrackUrl( id ), 0 );
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Cache deletion follows the same bound-or-intent split as downloading.
                case GROUP_DELETE_FROM_CACHE:
                    if (this.playlist != null) {
                        AudioItem playlistItem = this.playlist.getItem(id);
                        if (playlistItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.delete( playlistItem.uri );
                                return true;
                            }
                            intent = new Intent( ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class );
                            intent.putExtra( EXTRA_FROM_URI, playlistItem.uri );
                            startService( intent );
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group that breaks instead of returning ends here, so the selection is
            // consumed even when its action did nothing.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**----------------------------------------------------------------------------------------
     * @override onCreateDialog
     *
     * @param id
     *--------------------------------------------------------------------------------------*/
    @Override
    protected
    Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            // The inflated view is kept in trackInfoView because onPrepareDialog fills its
            // children and onSaveInstanceState reads its scroll offset; a managed dialog is
            // created once and prepared again on every show.
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                final android.support.v7.app.AlertDialog.Builder trackInfoDialogBuilder = new android.support.v7.app.AlertDialog.Builder( this )
                        .setCancelable(true)
                        .setView( this.trackInfoView )
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK and on cancel keeps a later recreation
                                // from reopening the dialog.
                                Audio359380.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio359380.this.showingTrackInfo = false;
                            }
                        });
                return trackInfoDialogBuilder.create();
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate progress shown while metadata is fetched; the fetch itself starts
                // in onPrepareDialog.
                ProgressDialog progress = new ProgressDialog( this );
                progress.setMessage( getString( R.string.getting_track_info ) );
                progress.setIndeterminate( true );
                progress.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the running fetch and forgets the pending item, so it
                        // is neither saved nor resumed; removeDialog discards the managed instance
                        // so it is not restored later.
                        if (Audio359380.this.metadataTask != null) {
                            Audio359380.this.metadataTask.cancel(true);
                            Audio359380.this.metadataTask = null;
                            Audio359380.this.pendingTrackItem = null;
                            removeDialog( DIALOG_GETTING_TRACK_INFO );
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);

        }
        return dialog;
    }

    /**----------------------------------------------------------------------------------------
     * @override
     * @param menu
     *--------------------------------------------------------------------------------------*/
    @Override
    public
    boolean onCreateOptionsMenu(Menu menu)
    {
        boolean output;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );
        // When enabled, the share item is forced into the action bar with its own icon; otherwise
        // it is removed.
        if (this.shareMenuEnabled) {
            MenuItem shareItem;
            shareItem = menu.findItem( R.id.share );
            if (shareItem != null) {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if (shareItem != null) {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else {
            menu.removeItem( R.id.share );
        }

        // The refresh item stays only for playlists that need it; a refresh requested before the
        // menu existed starts animating now that the item is known.
        if (this.needsRefresh) {
            this.refreshMenuItem = menu.findItem( R.id.refresh );
            if (this.refreshInProgress) {
                startRefreshAnimation();
            }
        }
        else {
            // With no item stored, startRefreshAnimation and stopRefreshAnimation only touch the
            // flag.
            this.refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        // The superclass variant receives the inflater and the menu to add its own items.
        output = super.onCreateOptionsMenu( inflater, menu, false );
        return output;
    }

    /**----------------------------------------------------------------------------------------
     * Show banner ad.
     *--------------------------------------------------------------------------------------*/
    @Override
    public
    void onDelayedAdLoad()
    {
        // The content ad is loaded again into the same container once the superclass has done its
        // delayed load.
        super.onDelayedAdLoad();
        final LinearLayout adContainer = (LinearLayout) findViewById( R.id.contentAdLayout );
        AdManager.loadContentAd( this, adContainer );
    }

    /**-----------------------------------------------------------------------------------------
     * Cancel a running track info task and release the AudioService reference.
     *--------------------------------------------------------------------------------------*/
    @Override
	protected
    void onDestroy()
    {
        // The fetch is cancelled and cleared together with the pending item; the service binding
        // was already released in onStop, so only the reference is dropped here.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**----------------------------------------------------------------------------------------
     * @override onOptionsItemSelected
     *
     * @param   item                        options menu item selected
     *
     * @return                              whether event has been handled
     *--------------------------------------------------------------------------------------*/
    @Override
    public
    boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            // Always answers with the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistState();    // Save listing index and playlist info

                // Expand playlist to refresh
                expandPlaylist();

                getEventName();getActivityTitleForAnalytics();
                handled = true;
                break;
            // Stop goes to the service as an intent with its stop action; without a bound service
            // the item is still consumed.
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService( intent );
                }
                handled = true;
                break;
            // The shuffle items leave handled false, so after the change the superclass also
            // receives the selection and its answer is returned.
            case R.id.shuffle_mode_on:
                setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null );
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;
            case R.id.repeat_mode_off:
                // Repeat items need a playlist; without one they stay unhandled and are passed to
                // the superclass.
                if (this.playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode( repeatMode, null );
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode( repeatMode, null );
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode( repeatMode, null );
                }
                break;
            case R.id.share:
                String message = "";
                // Share text prefers the service's current title, skipping the no_track text, and
                // adds the current item's uri; without a service track it uses the local current
                // item's label, and with nothing at all the station name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String szTitle = this.audioService.getCurrentTitle();
                    if (szTitle != null && szTitle.length() > 0 && !szTitle.equals(getString(R.string.no_track))) {
                        message = getString( R.string.listening_to, szTitle );
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (message.length() > 0)
                            message += " ";
                        message += currentItem.uri;
                    }
                }
                else if (this.playlist != null) {
                    int trackIndex = this.playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        message = formatTrackLabel( this.playlist.getCurrentItem() );
                    }
                }
                if (message.length() == 0) {
                    String stationName = AppInfo.getStationName(this, this.stationNameId );
                    message = getString( R.string.listening_to, stationName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        }
        return true;
    }

    /**----------------------------------------------------------------------------------------
     * Save the current playlist state (list index, player state) to shared preferences.
     *--------------------------------------------------------------------------------------*/
    private
    void savePlaylistState()
    {
        if (this.layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully
            // visible, for example in an empty list, and that is stored as 0.
            int listingIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listingIndex == RecyclerView.NO_POSITION) {
                listingIndex = 0;
            }
            // getPreferences(MODE_PRIVATE) is Activity's own per-activity file. It
            // is not the PREF_NAME file returned by the no-argument getPreferences() below.
            // refreshAdapter reads PREF_LISTING back from this same per-activity file. Shuffle and
            // repeat live in the PREF_NAME file.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt( PREF_LISTING, listingIndex );
                    // Player state and current index are written only when a playlist exists; the
                    // row position is written regardless.
                    if (this.playlist != null) {
                        editor.putString(PREF_STATE, this.playlist.playerState.name());
                        editor.putInt( PREF_TRACK, this.playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    /**----------------------------------------------------------------------------------------
     * Check whether the audio service is playing our displayed playlist.
     *
     * @return                              whether the service playlist is the same as our displayed playlist
     *--------------------------------------------------------------------------------------*/
    private
    boolean isPlayingCurrentPlaylist()
    {
        // False without a service or a playlist; otherwise delegates to Playlist.matches.
        // Controls, receivers and the seek bar all use this to ignore a service busy with another
        // playlist.
        boolean isPlayingPlaylist = false;
        if (this.audioService != null && this.playlist != null) {
            isPlayingPlaylist = this.playlist.matches( this.audioService.getPlaylist() );
        }
        return isPlayingPlaylist;
    }

    /**-----------------------------------------------------------------------------------------
     * @override
     *
     * Saves the list position and player state.
     *--------------------------------------------------------------------------------------*/
    @Override
    protected
    void onPause()
    {
        super.onPause();
        // Saving on every pause keeps the stored row current even if the activity is never
        // resumed.
        savePlaylistState();
        this.retainingInstance = false;
    }

    /**----------------------------------------------------------------------------------------
     * @override
     * @param id                            dialog id
     * @param dialog                        dialog instance
     *--------------------------------------------------------------------------------------*/
    @Override
    protected
    void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog( id, dialog );
        // Every section follows one pattern: a non-empty field shows heading, divider and text; an
        // empty or null field hides all three with GONE, so absent metadata leaves no blank rows.
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView title = (TextView) this.trackInfoView.findViewById( R.id.title_text );
                // A missing title shows the track_has_no_title text instead of an empty header.
                if (title != null)
                    title.setText( this.infoTitle != null && this.infoTitle.length() > 0 ? this.infoTitle : getString( R.string.track_has_no_title ) );

                View artistHeading = this.trackInfoView.findViewById( R.id.artist_heading );
                View artistDivider = this.trackInfoView.findViewById( R.id.artist_line );
                TextView artistText = (TextView) this.trackInfoView.findViewById( R.id.artist_text );
                if (this.infoArtist != null && this.infoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility( View.VISIBLE );
                    if (artistDivider != null)
                        artistDivider.setVisibility( View.VISIBLE );
                    if (artistText != null) {
                        artistText.setText( this.infoArtist );
                        artistText.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility( View.GONE );
                    if (artistDivider != null)
                        artistDivider.setVisibility( View.GONE );
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById( R.id.album_heading );
                View albumDivider = this.trackInfoView.findViewById( R.id.album_line );
                TextView albumText = (TextView) this.trackInfoView.findViewById( R.id.album_text );
                if (this.infoAlbum != null && this.infoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility( View.VISIBLE );
                    if (albumDivider != null)
                        albumDivider.setVisibility( View.VISIBLE );
                    if (albumText != null) {
                        albumText.setText( this.infoAlbum );
                        albumText.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility( View.GONE );
                    if (albumDivider != null)
                        albumDivider.setVisibility( View.GONE );
                    if (albumText != null) {
                        albumText.setVisibility( View.GONE );
                    }
                }

                View yearHeading = this.trackInfoView.findViewById( R.id.year_heading );
                View yearDivider = this.trackInfoView.findViewById( R.id.year_line );
                TextView yearText = (TextView) this.trackInfoView.findViewById( R.id.year_text );
                if (this.infoYear != null && this.infoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility( View.VISIBLE );
                    if (yearDivider != null)
                        yearDivider.setVisibility( View.VISIBLE );
                    if (yearText != null) {
                        yearText.setText( this.infoYear );
                        yearText.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility( View.GONE );
                    if (yearDivider != null)
                        yearDivider.setVisibility( View.GONE );
                    if (yearText != null) {
                        yearText.setVisibility( View.GONE );
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById( R.id.shoutcast_heading );
                View shoutcastDivider = this.trackInfoView.findViewById( R.id.shoutcast_line );
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById( R.id.shoutcast_text );
                if (this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility( View.VISIBLE );
                    if (shoutcastDivider != null)
                        shoutcastDivider.setVisibility( View.VISIBLE );
                    if (shoutcastText != null) {
                        shoutcastText.setText( this.infoShoutcast );
                        shoutcastText.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility( View.GONE );
                    if (shoutcastDivider != null)
                        shoutcastDivider.setVisibility( View.GONE );
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility( View.GONE );
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById( R.id.description_heading );
                View descriptionDivider = this.trackInfoView.findViewById( R.id.description_line );
                TextView descriptionText = (TextView) this.trackInfoView.findViewById( R.id.description_text );
                if (this.infoDescription != null && this.infoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility( View.VISIBLE );
                    if (descriptionDivider != null)
                        descriptionDivider.setVisibility( View.VISIBLE );
                    if (descriptionText != null) {
                        descriptionText.setText( this.infoDescription );
                        descriptionText.setVisibility( View.VISIBLE );

                        // The scroll restore is posted so it runs after the dialog's layout pass,
                        // when the description's height is known.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById( R.id.scrollview );
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio359380.this.infoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility( View.GONE );
                    if (descriptionDivider != null)
                        descriptionDivider.setVisibility( View.GONE );
                    if (descriptionText != null) {
                        descriptionText.setVisibility( View.GONE );
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Copied to a final local so the callbacks below keep the item even after the field is
            // cleared.
            final AudioItem trackItem = this.pendingTrackItem;
            if (trackItem != null) {
                // For streams, the server status page is fetched unless the same uri failed last
                // time (lastBadUrl). In that case the dialog shows the empty metadata at once.
                if (trackItem.source.isLiveStream()) {
                    // Streams get their metadata from the server status page, unless that page failed last time
                    if (hasChangedHtml(trackItem.uri)) {
                        this.pendingTrackItem = trackItem;
                        // Both outcomes open the info dialog; an error also records the url, so
                        // the next request for the same stream skips fetching.
                        StreamInfoTask.DialogCallback listener = new StreamInfoTask.DialogCallback() {
                            @Override
                            public void onMetadata(StreamMetadata metadata) {
                                showTrackInfo(trackItem, metadata);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                Audio359380.this.lastBadUrl = url;
                                showTrackInfo(trackItem, StreamMetadata.empty());
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        // Stored so the progress dialog's cancel listener and onDestroy can cancel
                        // it.
                        this.metadataTask = streamTask;
                        streamTask.execute( new String[]{ trackItem.uri } );
                        return;
                    }
                    // The status page failed last time, so the dialog opens with only the item's
                    // title and description.
                    showTrackInfo(trackItem, StreamMetadata.empty());
                    return;
                }
                this.pendingTrackItem = trackItem;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A null info yields empty strings for all four fields.
                        String title = info != null ? info.title : "", artist = info != null ? info.artist : "", album = info != null ? info.album : "", year = info != null ? info.year : "";
                        Audio359380.this.metadataTask = null;
                        Audio359380.this.pendingTrackItem = null;
                        removeDialog( DIALOG_GETTING_TRACK_INFO );
                        // An empty fetched title falls back to the playlist title, so an untagged
                        // file keeps the name it has in the list.
                        Audio359380.this.infoTitle = title != null && title.length() > 0 ? title : trackItem.title;
                        Audio359380.this.infoArtist = artist;
                        Audio359380.this.infoAlbum = album;
                        Audio359380.this.infoYear = year;
                        // Files have no server status, so that section is blanked and
                        // onPrepareDialog hides it.
                        Audio359380.this.infoShoutcast = "";
                        Audio359380.this.infoDescription = trackItem.description;
                        Audio359380.this.infoScrollY = 0;
                        Audio359380.this.showingTrackInfo = true;
                        showDialog( DIALOG_TRACK_INFO );
                    }
                };
                // Assets are opened through the playlist folder: folder "audio" and uri "a.mp3"
                // give "audio/a.mp3", while a null or empty folder uses the uri alone.
                // After a rotation the list may still be loading, and then has no folder.
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.metadataTask = assetTask;
                    try {
                        String assetUrl = trackItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetUrl : assetUrl;
                        // openFd throws IOException when the asset is missing or stored
                        // compressed; the catch turns that into the dialog with empty metadata.
                        assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingTrackItem = null;

                        // Posting defers the dialog swap until onPrepareDialog has returned.
                        if (this.handler != null)
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(trackItem, StreamMetadata.empty());
                                }
                            });
                    }
                    return;
                }
                // Anything neither a live stream nor an asset is read from its uri.
                UrlInfoTask urlTask = new UrlInfoTask(listener);
                this.metadataTask = urlTask;
                urlTask.execute(new String[]{trackItem.uri});
                return;
            }
            // Reached when the progress dialog is prepared with no pending item; it is removed on
            // the next loop pass instead of staying up with nothing to wait for.
            if (this.handler != null){
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog( DIALOG_GETTING_TRACK_INFO );
                    }
                });
            }
        }
    }

    /**----------------------------------------------------------------------------------------
     * @override onPrepareOptionsMenu
     *
     * @param menu                          menu to prepare for display
     *
     * @return                              whether to show the menu
     *--------------------------------------------------------------------------------------*/
    @Override
    public
    boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checkmarks come from the stored modes, not from the playlist field, so they match the
        // indicators even before a playlist exists.
        MenuItem shuffleItem = menu.findItem( R.id.shuffle_mode );
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = subMenu.findItem( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on );
                if (item != null) {
                    item.setChecked( true );
                }
            }
        }
        MenuItem repeatItem = menu.findItem( R.id.repeat_mode );
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than ONE_TRACK and ALL_TRACKS checks the off item.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem( resId );
                if (item != null) {
                    item.setChecked( true );
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**----------------------------------------------------------------------------------------
     * @override
     *--------------------------------------------------------------------------------------*/
    @Override
    public
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                // An empty grantResults array, as when the request is interrupted, counts as not
                // granted. On grant the stored row is used because the permission callback returns
                // only the code.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone( this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone( this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone( this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes passed to the superclass.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**----------------------------------------------------------------------------------------
     * @override onRestart
     *
     * For expandable playlists, refresh ads and reload or expand the playlist depending on the
     * playlist manager's status.
     *--------------------------------------------------------------------------------------*/
    @Override
    protected
    void onRestart()
    {
        super.onRestart();

        // Only manager-built playlists react: EXPANDED status starts a fresh expansion and SAVED
        // reloads the saved file with a one-day age limit; other statuses leave the list as it is.
        if (this.playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio359380_PlaylistManager.readStatus( this );
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY);
            }
        }
    }

    /**----------------------------------------------------------------------------------------
     * @override onRestoreInstanceState
     *
     * @param savedInstanceState
     *--------------------------------------------------------------------------------------*/
    @Override
    protected
    void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Defers entirely to the superclass, which restores view state and managed dialogs.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**----------------------------------------------------------------------------------------
     * @override
     *--------------------------------------------------------------------------------------*/
    @Override
    protected
    void onResume()
    {
        super.onResume();
    }

    /**------------------------------------------------------------------------------------------
     * @override
     *
     * @return                      retained instance from the superclass
     *----------------------------------------------------------------------------------------*/
    @Override
    public
    Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the activity is about to be recreated for a configuration change; onPause
        // clears it again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**----------------------------------------------------------------------------------------
     * Save track info dialog state, refresh state and status text.
     *
     * @param outState
     *--------------------------------------------------------------------------------------*/
    @Override
    public
    void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Written only while a fetch is pending, so onCreate's getParcelable result doubles as the
        // test for an interrupted fetch.
        if (this.pendingTrackItem != null)
            outState.putParcelable( GETTING_TRACK_INFO, this.pendingTrackItem);
        outState.putString( LAST_BAD_URL, this.lastBadUrl);
        outState.putBoolean( SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is absent and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View v = this.trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                this.infoScrollY = v.getScrollY();
                outState.putInt(CURRENT_TRACK_INFO_SCROLL, this.infoScrollY);
            }
        }

        outState.putString( TRACK_INFO_TITLE, this.infoTitle);
        outState.putString( TRACK_INFO_ALBUM, this.infoAlbum);
        outState.putString( TRACK_INFO_ARTIST, this.infoArtist);
        outState.putString( TRACK_INFO_YEAR, this.infoYear);
        outState.putString( TRACK_INFO_SHOUTCAST, this.infoShoutcast);
        outState.putString( TRACK_INFO_DESCRIPTION, this.infoDescription);

        outState.putBoolean( REFRESH_IN_PROGRESS, this.refreshInProgress );
        outState.putBoolean( REFRESH_NEEDED, this.needsRefresh );
        outState.putBoolean( PLAYLIST_EXPANDABLE, this.playlistExpandable );

        outState.putString( STATUS_TEXT, this.statusText );
    }

    /**-----------------------------------------------------------------------------------------
     * Bind to AudioService and register the broadcast receivers.
     *--------------------------------------------------------------------------------------*/
    @Override
	protected
    void onStart()
    {
        super.onStart();

        // Refreshed on each start, so a preference changed elsewhere applies when the activity
        // returns.
        this.playerType = PodcastPreferences.getPlaybackMode( this );

        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;     // don't allow another onStart to re-attempt a bind while binding is in progress
            Intent intent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
            // The bind intent carries player type 0, as do the other play intents in this class.
            intent.putExtra( EXTRA_PLAYER_TYPE, 0 );
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // bindService returns false when the service cannot be bound, leaving cacheBound false
            // so the next onStart tries again.
            this.cacheBound = bindService(new Intent("com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.action.START", null,
                    this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // All three receivers use LocalBroadcastManager, so only broadcasts sent inside this
        // process reach them, and all are unregistered in onStop.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter( BROADCAST_STATE_CHANGED );
            filter.addAction( BROADCAST_TEXT_CHANGED );
            filter.addAction( BROADCAST_POSITION_CHANGED );
            filter.addAction( BROADCAST_TRACK_CHANGED );
            filter.addAction( BROADCAST_AUDIO_ERROR );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver( this.audioServiceReceiver, filter );
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter( BROADCAST_RINGTONE_SET );
            filter.addAction( BROADCAST_RINGTONE_ERROR );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver( this.ringtoneReceiver, filter );
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter( BROADCAST_PLAYLIST_LOADED );
            filter.addAction( BROADCAST_PLAYLIST_NOT_LOADED );
            filter.addAction( BROADCAST_PLAYLIST_SAVED );
            filter.addAction( BROADCAST_PLAYLIST_EXPANDED );
            filter.addAction( BROADCAST_PLAYLIST_ERROR );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver( this.playlistManagerReceiver, filter );
            }
        }
        // onServiceConnected calls updateSeekBar again once the binding completes, so the controls
        // catch up either way.
        updateSeekBar();
    }

    /**----------------------------------------------------------------------------------------
     * @override
     *
     * Save an expandable playlist, unbind from the service and unregister the receivers.
     *--------------------------------------------------------------------------------------*/
    @Override
    protected
    void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager reports that it is already
        // saving or expanding.
        if (this.playlistExpandable && !Audio359380_PlaylistManager.isSavingOrExpanding( this )) {
            savePlaylist();
        }

        // The cache task is cancelled here; its loop checks isCancelled between items.
        if (this.playlistCacheTask != null) {
            this.playlistCacheTask.cancel( true );
            this.playlistCacheTask = null;
        }

        // Unbinding also covers a bind that was requested but not yet connected; both flags are
        // cleared so the next onStart binds again.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver( this.audioServiceReceiver );
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver( this.ringtoneReceiver );
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver( this.playlistManagerReceiver );
            this.playlistManagerReceiver = null;
        }
        // Dropping these views makes updateSeekBar look them up again and reload the title;
        // stopping the animation leaves refreshInProgress false.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**------------------------------------------------------------------------------------------
     * Refresh the adapter and update the UI with data from the playlist
     *----------------------------------------------------------------------------------------*/
    private
    void refreshAdapter()
    {
        // Without the list view there is nothing to update, and auto-play is left to
        // onServiceConnected.
        if (this.recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as click and menu listener; later
        // calls hand the existing adapter the new playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio359380 ));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
        if (prefs != null) {
            // The row stored by savePlaylistState, default 0, is scrolled into view after every
            // refresh.
            int listingIndex = prefs.getInt( PREF_LISTING, 0 );
            if (layoutManager != null) {
                this.layoutManager.scrollToPosition(listingIndex);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            // A track named by the launching intent starts only when the service is stopped or
            // is paused on a different playlist. Either way the request is used up.
            if (this.autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = this.playlist.matches( this.audioService.getPlaylist() );
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // Nothing to start; returning leaves needsAutoPlay false as it already was.
                if (!this.needsAutoPlay) {
                    return;
                }
                boolean isCurrentPlaylist = this.playlist.matches( this.audioService.getPlaylist() );
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                    // Same service check as above, starting from the first track.
                    playTrack(0);
                }
            }
            this.needsAutoPlay = false;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**----------------------------------------------------------------------------------------
     * Get the shared preferences used in this activity
     *
     * @return                      shared preferences
     *----------------------------------------------------------------------------------------*/
    private SharedPreferences getPreferences() { return getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE); }

    /**----------------------------------------------------------------------------------------
     * Get the stored shuffle mode. If not found in SharedPreferences, retrieve mode from Playlist
     * or the AudioService. If not found on the Service or the Playlist, then SEQUENTIAL is returned.
     *
     * @return                      mode
     *----------------------------------------------------------------------------------------*/
    private
    Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            // getString supplies SEQUENTIAL's name when the key is absent, so the fallback chain
            // below runs only when no preferences object is returned; valueOf throws for a stored
            // name that is not a ShuffleMode constant.
            mode = Playlist.ShuffleMode.valueOf( prefs.getString( PREF_SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL.name() ) );
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**----------------------------------------------------------------------------------------
     * Get the stored repeat mode. If not found in SharedPreferences, retrieve mode from the Playlist
     * or the AudioService. If not found on the Service or the Playlist, then RepeatMode.OFF is returned.
     *
     * @return                      mode
     *----------------------------------------------------------------------------------------*/
    private
    Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            // Same pattern with OFF as the default name; an unknown stored name throws from
            // valueOf.
            mode = Playlist.RepeatMode.valueOf( prefs.getString( PREF_REPEAT, Playlist.RepeatMode.OFF.name() ) );
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**-----------------------------------------------------------------------------------------
     * Check whether the device has a phone radio.
     *
     * @return                                  whether device supports telephony
     *------------------------------------------------------------------------------------*/
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
        // false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**----------------------------------------------------------------------------------------
     * If the refresh ActionBar item exists, start the refresh animation; otherwise remember to
     * start it once the item is available.
     *--------------------------------------------------------------------------------------*/
    private
    void startRefreshAnimation()
    {
        boolean runAnimation;
        // With the item known, its action view is expanded now and the flag cleared; otherwise the
        // flag asks onCreateOptionsMenu to start the animation later.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            runAnimation = false;
        }
        else {
            runAnimation = true;
        }
        this.refreshInProgress = runAnimation;
    }

    /**----------------------------------------------------------------------------------------
     * If the refresh ActionBar item exists, stop the refresh animation.
     *--------------------------------------------------------------------------------------*/
    private
    void stopRefreshAnimation()
    {
        // The flag is cleared even without a menu item, so onCreateOptionsMenu will not start an
        // animation afterwards.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshInProgress = false;
    }

    /**
     * Overridden with an empty body and no super call, so the superclass handling does not run.
     */
    @Override
    protected
    void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView() {
        // Layout for this screen, supplied through the superclass's content hook.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio359380_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**----------------------------------------------------------------------------------------
     * Update the seek bar, the time labels and the play/pause buttons from the service state.
     *--------------------------------------------------------------------------------------*/
    private
    void updateSeekBar()
    {
        // Looked up on every call, since onStop drops the cached reference.
        this.seekBar = (SeekBar) findViewById( R.id.seekbar );
        if (this.seekBar != null) {
            // The bar is enabled only while the service plays this playlist; otherwise it is
            // disabled and the rest is skipped.
            if (this.audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled( true );
                if (this.audioService.hasTrack()) {
                    // Max and progress both come from the service's duration and position, so they
                    // share one unit.
                    this.seekBar.setMax( this.audioService.getDuration() );
                    // A cleared title view, as after playTrack or onStop, is the signal to reload
                    // the title from the service.
                    if (this.trackTitleView == null) {
                        setTrackTitle(this.audioService.getCurrentTitle());
                    }

                    int seekPos = this.audioService.getPosition();
                    // A position or duration of -1 means unknown and is shown as 0:00.
                    if (seekPos != -1) {
                        this.seekBar.setProgress( seekPos );
                        setCurrentTime(TimeFormatter.format( seekPos ));
                    }
                    else {
                        this.seekBar.setProgress( 0 );
                        setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format( duration ) : "0:00");

                    // Starts the one-second seekBarUpdater chain only while playing; each run
                    // reposts itself while playback continues.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed( this.seekBarUpdater, 1000 );
                    }
                }
                else {
                    this.seekBar.setProgress( 0 );
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist; the
                        // time label follows the thumb in either case.
                        if (fromUser && Audio359380.this.audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                Audio359380.this.audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format( progress ));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Buttons follow the service's playing state, filtered again by
                // isPlayingCurrentPlaylist inside updatePlayPauseButtons.
                updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**----------------------------------------------------------------------------------------
     * Ask the playlist manager to save the current playlist.
     *--------------------------------------------------------------------------------------*/
    private
    void savePlaylist()
    {
        Intent intent = new Intent( ACTION_PLAYLIST_SAVE, null, this, Audio359380_PlaylistManager.class );
        intent.putExtra( EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME );
        // The intent names only the file; the playlist itself is handed over through the manager's
        // static setLoadedPlaylist before the service starts.
        Audio359380_PlaylistManager.setLoadedPlaylist( this.playlist );
        startService( intent );
    }

    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null)
            this.trackTitleView = (TextView) findViewById( R.id.track_title );
        if (this.trackTitleView != null)
            this.trackTitleView.setText( title );
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null)
            this.currentTimeView = (TextView) findViewById( R.id.time_current );
        if (this.currentTimeView != null)
            this.currentTimeView.setText( time );
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null)
            this.totalTimeView = (TextView) findViewById( R.id.time_total );
        if (this.totalTimeView != null)
            this.totalTimeView.setText( time );
    }

    /**----------------------------------------------------------------------------------------
     * Start playing the specified track of our playlist on the audio service.
     *
     * @param listIndex                     index of the track in the list
     *--------------------------------------------------------------------------------------*/
    private
    void playTrack(int listIndex)
    {
        if (this.playlist != null) {
            // The local current index is set first, so the list and later state saves show the
            // chosen row even when playback cannot start.
            this.playlist.setCurrentIndex(listIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The adapter's item doubles as the index check: without an adapter or an item nothing is
        // sent.
        AudioItem itemInfo = adapter != null ? adapter.getItem( listIndex ) : null;
        if (itemInfo != null && this.audioService != null) {
            // The service is handed this playlist and a play action for the index, with startIndex
            // and auto-play reset.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay( false );
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass() );
            intent.putExtra( EXTRA_TRACK_INDEX, listIndex );
            startService( intent );

            // Cleared so updateSeekBar reloads the title of the new track.
            this.trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind;
            // onServiceConnected then refreshes the controls, so updateSeekBar is skipped here.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**----------------------------------------------------------------------------------------
     * Play the clicked track
     *
     * @param id                    item index in the list
     *--------------------------------------------------------------------------------------*/
    @Override
    public void onItemClick(int id) {
        // Negative ids are ignored.
        if (id < 0) {
            return;
        }
        playTrack(id);
        getEventName();getActivityTitleForAnalytics();
    }

    /**-----------------------------------------------------------------------------------------
     * @override
     *------------------------------------------------------------------------------------*/
    @Override
    protected
    boolean isParentReachable()
    {
        return parentChecker.isReachable( this, "material" );
    }

    /**-----------------------------------------------------------------------------------------
     * @override
     *------------------------------------------------------------------------------------*/
    @Override
    protected
    boolean isToolbarEnabled()
    {
        return true;
    }

    /**-----------------------------------------------------------------------------------------
     * @override
     *------------------------------------------------------------------------------------*/
    @Override
    public
    String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**----------------------------------------------------------------------------------------
     * Update the SeekBar position every second while the service is playing.
     *--------------------------------------------------------------------------------------*/
    private
    Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run()
        {
            // Stops rescheduling when the service or the bar is gone, as after onStop, or when
            // playback has stopped.
            if (Audio359380.this.audioService != null) {
                if (Audio359380.this.seekBar != null) {
                    int seekPos = Audio359380.this.audioService.getPosition();
                    if (seekPos != -1) {
                        Audio359380.this.seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format( seekPos ));
                    } else {
                        Audio359380.this.seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }
                    if (Audio359380.this.audioService.isPlaying()) {
                        Audio359380.this.seekBar.postDelayed(Audio359380.this.seekBarUpdater, 1000);
                    }
                }
            }
        }
    };

    /**----------------------------------------------------------------------------------------
     * Receiver class to listen for ringtone notifications
     *--------------------------------------------------------------------------------------*/
    public
    class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!BROADCAST_RINGTONE_SET.equals( action )) {
                BROADCAST_RINGTONE_ERROR.equals( action );
            }
        }
    }

    /**----------------------------------------------------------------------------------------
     * Ask the playlist manager to expand the playlist and show the refresh animation.
     *--------------------------------------------------------------------------------------*/
    private
    void expandPlaylist()
    {
        // An expander with the playlist id, stored modes and owner but no track arrays is built
        // and published as the manager's loaded playlist; the resource array ids travel in the
        // intent instead.
        Intent intent = new Intent( ACTION_PLAYLIST_EXPAND, null, getApplicationContext(), Audio359380_PlaylistManager.class );
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = "Audio359380/" + PLAYLIST;
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio359380_PlaylistManager.setLoadedPlaylist( playlistExpander.build() );
        intent.putExtra( EXTRA_PLAYLIST_FILES_ID, R.array.Audio359380_track_files);
        intent.putExtra( EXTRA_PLAYLIST_TITLES_ID, R.array.Audio359380_track_titles );
        intent.putExtra( EXTRA_PLAYLIST_DESCRIPTIONS_ID, R.array.Audio359380_track_descriptions);
        intent.putExtra( EXTRA_PLAYLIST_TYPES_ID, R.array.Audio359380_track_types);
        intent.putExtra( EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME );
        // The manager saves right after expanding, so a later start can load the file instead of
        // expanding again.
        intent.putExtra( EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, true );

        startService(intent);
        // The animation runs until BROADCAST_PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // arrives.
        startRefreshAnimation();
    }

    /**----------------------------------------------------------------------------------------
     * Handle the music control buttons.
     *--------------------------------------------------------------------------------------*/
    @Override
    public void onClick(View view)
    {
        Intent intent;
        if (view != null) {
            int id = view.getId();
            switch (id) {
                case R.id.play:
                    if (this.audioService != null) {
                        // Play hands the service this playlist and plays from the local current
                        // index, or 0 without a playlist.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startIndex = 0;

                        intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass() );
                        intent.putExtra( EXTRA_TRACK_INDEX, this.playlist != null ? this.playlist.getCurrentIndex() : 0 );
                        intent.putExtra( EXTRA_PLAYER_TYPE, 0);
                        startService( intent );

                        getEventName();getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (this.audioService != null) {
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService( intent );
                    }
                    break;
                case R.id.stop:
                    if (this.audioService != null) {
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService( intent );
                    }
                    break;
                case R.id.prev:
                    // While the service plays this playlist it moves the track itself; otherwise
                    // only the local current index moves and the list is redrawn, without starting
                    // playback.
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                        startService( intent );
                    }
                    else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        startService( intent );
                    }
                    else if (this.playlist != null) {
                        this.playlist.advance( Playlist.AdvanceMode.MANUAL );
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode newMode;
                    String message = null;
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    // Toggles between the two modes based on the stored mode and announces the
                    // result.
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        newMode = Playlist.ShuffleMode.SHUFFLE;
                        message = getString(R.string.audio_shuffle_is_on);
                    }
                    else {
                        newMode = Playlist.ShuffleMode.SEQUENTIAL;
                        message = getString(R.string.audio_shuffle_is_off);
                    }
                    setPlaylistMode( newMode, message );
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                    // own message.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song) );
                            break;
                        case ONE_TRACK:
                            setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs) );
                            break;
                        case ALL_TRACKS:
                            setRepeatMode( Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off) );
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**----------------------------------------------------------------------------------------
     * Show the pause button while our playlist is playing, otherwise the play button.
     *
     * @param isPlaying                     whether the service is playing
     *--------------------------------------------------------------------------------------*/
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button shows only when playing and the service plays this playlist; a service
        // playing another list leaves the play button visible.
        if (isPlaying && isPlayingCurrentPlaylist()) {
            if (this.playButton == null)
                this.playButton = (ImageButton) findViewById( R.id.play );
            if (this.playButton != null) {
                this.playButton.setVisibility( View.GONE );
            }
            if (this.pauseButton == null)
                this.pauseButton = (ImageButton) findViewById( R.id.pause );
            if (this.pauseButton != null) {
                this.pauseButton.setVisibility( View.VISIBLE );
            }
        }
        else {
            if (this.playButton == null)
                this.playButton = (ImageButton) findViewById( R.id.play );
            if (this.playButton != null) {
                this.playButton.setVisibility( View.VISIBLE );
            }
            if (this.pauseButton == null)
                this.pauseButton = (ImageButton) findViewById( R.id.pause );
            if (this.pauseButton != null) {
                this.pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**----------------------------------------------------------------------------------------
     * Apply our playlist to the service, keeping the service's current track when the playlists
     * contain the same tracks.
     *
     * @param loadedPlaylist                playlist to apply
     *--------------------------------------------------------------------------------------*/
    private
    void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // Both callers assign this.playlist = loadedPlaylist first, so isEqualTo compares the
        // service's playlist with the loaded one. With no service playlist, the service simply
        // receives loadedPlaylist. With equal playlists, only the player state is copied. With the
        // same playlist (matches) but different content, the service's current track is looked up
        // in loadedPlaylist. With a different playlist altogether, the method returns and the
        // service keeps what it is playing.
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo( this.playlist )) {
                    if (!servicePlaylist.matches( loadedPlaylist )) {
                        return;
                    }
                    // Example: the service's index is 3 but item 3 is not the service's current
                    // item. The current item is then looked up in loadedPlaylist by item and then
                    // by uri; if both give -1, isValidIndex rejects it and loadedPlaylist keeps
                    // its own index.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSameTrack( servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem() )) {
                        AudioItem currentTrack = this.audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = loadedPlaylist.indexOf( currentTrack );
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOf( currentTrack.uri );
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex( currentIndex )) {
                        loadedPlaylist.setCurrentIndex( currentIndex );
                    }
                }
                // Player state is copied whenever the service had a playlist and the method did
                // not return early.
                loadedPlaylist.playerState = this.audioService.getPlayerState();
            }
            this.audioService.setPlaylist( loadedPlaylist );
            this.audioService.startIndex = 0;
        }
    }

    /**----------------------------------------------------------------------------------------
     * Called when the audio service has been connected. Keeps the service and the displayed
     * playlist in sync and starts a requested auto-play track.
     *--------------------------------------------------------------------------------------*/
    private
    ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The binder carries a reference to the service instance; serviceBound is set only
            // here, once the connection exists.
            Audio359380.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio359380.this.serviceBound = true;
            updateSeekBar();

            // A paused service gets a blinking time label rather than a steady one.
            if (Audio359380.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (Audio359380.this.blinkRunner != null)
                    Audio359380.this.blinkRunner.start();
            }

            if (Audio359380.this.playlist != null && Audio359380.this.audioService != null) {
                Playlist servicePlaylist = Audio359380.this.audioService.getPlaylist();
                // An empty or missing service playlist takes ours without playing; a matching one
                // replaces ours, so both then share the service's object and the adapter is
                // pointed at it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio359380.this.audioService.setPlaylist( Audio359380.this.playlist );
                    Audio359380.this.audioService.startIndex = 0;
                    Audio359380.this.audioService.setAutoPlay( false );
                }
                else if (Audio359380.this.playlist.matches( servicePlaylist )) {
                    Audio359380.this.playlist = servicePlaylist;

                    Audio359380.this.audioService.startIndex = 0;
                    Audio359380.this.audioService.setAutoPlay( false );
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist( servicePlaylist );
                    }
                }

                if (Audio359380.this.autoPlayTrack >= 0) {        // passed in an index to play
                    playTrack(Audio359380.this.autoPlayTrack);
                    Audio359380.this.autoPlayTrack = -1;
                    Audio359380.this.needsAutoPlay = false;
                }
                else if (Audio359380.this.needsAutoPlay) {        // start playing from index 0
                    playTrack(0);
                    Audio359380.this.needsAutoPlay = false;
                }
            }

            // Indicators are redrawn from the stored modes after any swap above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; the audioService reference stays, and onStop still unbinds
            // while serviceBindRequested is set.
            Audio359380.this.serviceBound = false;
        }
    };

    /**----------------------------------------------------------------------------------------
     * Called when the audio cache service has been connected.
     *--------------------------------------------------------------------------------------*/
    private
    ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder service) {
            // Same binder pattern as the audio service; cacheBound is confirmed on connection.
            Audio359380.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio359380.this.cacheBound = true;
            Audio359380.this.audioCacheService.setCurrentFile( "audio_cache.dat" );
            Audio359380.this.audioCacheService.mergeAndDelete( "Audio359380_cache.dat" );
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            Audio359380.this.cacheBound = false;
            Audio359380.this.cacheBinding = null;
        }
    };


    /**----------------------------------------------------------------------------------------
     * Receiver class to listen for broadcast events from the audio service
     *--------------------------------------------------------------------------------------*/
    public
    class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // For this receiver we only care if it was from the current playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if (BROADCAST_STATE_CHANGED.equals( action )) {
                // The extra must hold a PlayerState name; valueOf throws for a missing or unknown
                // label.
                String stateLabel = intent.getStringExtra( EXTRA_STATE );
                intent.getIntExtra( EXTRA_PLAYER_TYPE, 0 );

                switch (AudioService.PlayerState.valueOf( stateLabel )) {
                    // Preparing shows the new title, the pause button and a steady time label
                    // reset to 0:00.
                    case Preparing:
                        if (Audio359380.this.audioService != null) {
                            setTrackTitle( Audio359380.this.audioService.getCurrentTitle() );
                        }
                        updatePlayPauseButtons(true);

                        if (Audio359380.this.blinkRunner != null && Audio359380.this.currentTimeView != null) {
                            Audio359380.this.blinkRunner.stop();
                            Audio359380.this.currentTimeView.setVisibility( View.VISIBLE );
                        }
                        if (Audio359380.this.seekBar != null) {
                            Audio359380.this.seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar and label, shows the play button, and blanks the
                    // title unless it already shows the no_track text.
                    case Stopped:
                        if (Audio359380.this.seekBar == null) {
                            Audio359380.this.seekBar = (SeekBar) findViewById( R.id.seekbar );
                        }
                        if (Audio359380.this.seekBar != null) {
                            Audio359380.this.seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if (Audio359380.this.blinkRunner != null && Audio359380.this.currentTimeView != null) {
                            Audio359380.this.blinkRunner.stop();
                            Audio359380.this.currentTimeView.setVisibility( View.VISIBLE );
                        }
                        if (Audio359380.this.statusText != null && !Audio359380.this.statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle( "" );
                        }
                        break;
                    // Playing restarts the seek updater through updateSeekBar and ends any
                    // blinking.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (Audio359380.this.blinkRunner != null && Audio359380.this.currentTimeView != null) {
                            Audio359380.this.blinkRunner.stop();
                            currentTimeView.setVisibility( View.VISIBLE );
                        }
                        break;
                    // Paused starts blinking the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (Audio359380.this.blinkRunner != null) {
                            Audio359380.this.blinkRunner.start();
                        }
                        break;
                    default:
                        break;
                }

                // The list is redrawn after any state change so rows can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (BROADCAST_POSITION_CHANGED.equals( action )) {
                // Position broadcasts move the bar and label without touching the updater chain.
                if (Audio359380.this.seekBar != null) {
                    int position = intent.getIntExtra( EXTRA_SEEK_POSITION, 0 );
                    Audio359380.this.seekBar.setProgress( position );
                    setCurrentTime( TimeFormatter.format( position ));
                }
            }
            else if (BROADCAST_TEXT_CHANGED.equals( action )) {
                String text = intent.getStringExtra( EXTRA_NOW_PLAYING_TEXT );
                // Empty text shows no_track. Non-empty text while stopped is blanked unless the
                // title is no_track; for example, after Stopped set the title to "", a later text
                // broadcast keeps it blank.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (Audio359380.this.audioService != null && Audio359380.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";     // keep the cleared title while stopped
                }
                setTrackTitle( text );
            } else if (BROADCAST_TRACK_CHANGED.equals( action )) {
                // Nothing to do
            } else if (BROADCAST_AUDIO_ERROR.equals( action )) {
                // Error messages replace the title text.
                String message = intent.getStringExtra( EXTRA_ERROR_MESSAGE );
                if (message != null) {
                    setTrackTitle( message );
                }
            }
        }
    }

    /**----------------------------------------------------------------------------------------
     * Receiver class for broadcast events from the audio cache service
     *--------------------------------------------------------------------------------------*/
    public
    class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**----------------------------------------------------------------------------------------
     * Receiver class for broadcast events from the playlist manager: loaded, not loaded,
     * expanded, saved and errors.
     *--------------------------------------------------------------------------------------*/
    public
    class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (BROADCAST_PLAYLIST_LOADED.equals( action )) {
                // Computed before the field is replaced: true when a service exists and has no
                // playlist or one matching the list shown so far.
                boolean reloading = Audio359380.this.audioService != null && (Audio359380.this.audioService.getPlaylist() == null || Audio359380.this.audioService.getPlaylist().matches( Audio359380.this.playlist ));
                // Stored modes are read first and forced onto the loaded playlist, so the file's
                // own modes never override the stored choice.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio359380_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio359380.this.playlist = loadedPlaylist;

                    // Apply saved shuffle, repeat mode
                    Audio359380.this.playlist.repeatMode = savedRepeatMode;
                    Audio359380.this.playlist.shuffleMode = savedShuffleMode;

                    // The service is synced before the adapter refresh, so refreshAdapter's
                    // auto-play check sees the synced service playlist.
                    syncServicePlaylist( Audio359380.this.playlist );

                    refreshAdapter();

                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );

                    // Saves the loaded list straight back, now carrying the stored modes.
                    savePlaylist();

                    // When the service was idle or on the previous copy of this list, it is
                    // pointed at the new object outright.
                    if (reloading) {
                        Audio359380.this.audioService.setPlaylist(Audio359380.this.playlist);
                        Audio359380.this.audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused service still blinks the label after the swap.
                    if (Audio359380.this.audioService != null && isPlayingCurrentPlaylist()) {
                        if (Audio359380.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (Audio359380.this.blinkRunner != null)
                                Audio359380.this.blinkRunner.start();
                        }
                    }
                }
            }
            else if (BROADCAST_PLAYLIST_NOT_LOADED.equals( action )) {
                // No usable saved file, so the playlist is built by expansion instead.
                expandPlaylist();
            }
            else if (BROADCAST_PLAYLIST_EXPANDED.equals( action )) {
                boolean reloading = Audio359380.this.audioService != null && (Audio359380.this.audioService.getPlaylist() == null || Audio359380.this.audioService.getPlaylist().matches( Audio359380.this.playlist ));

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio359380_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio359380.this.playlist = loadedPlaylist;
                    Audio359380.this.playlist.repeatMode = savedRepeatMode;
                    Audio359380.this.playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist( Audio359380.this.playlist );

                    refreshAdapter();

                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );

                    if (reloading) {
                        Audio359380.this.audioService.setPlaylist(Audio359380.this.playlist);
                        Audio359380.this.audioService.startIndex = 0;
                    }
                }

                // Stops the animation whether or not a playlist was delivered.
                stopRefreshAnimation();
            }
            else if (BROADCAST_PLAYLIST_SAVED.equals( action )) {
                // Do nothing
            }
            else if (BROADCAST_PLAYLIST_ERROR.equals( action )) {
                PlaylistStatus status;
                String result = intent.getStringExtra( EXTRA_PLAYLIST_STATUS );
                if (result != null) {
                    // Status names must be PlaylistStatus constants; only ERROR_EXPANDING stops
                    // the animation, the other errors leave the screen as it is.
                    status = PlaylistStatus.valueOf(result);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * False for a null uri and for the uri whose status page failed last, so that stream is not
     * fetched again; any other uri is fetched. Example: lastBadUrl = U and uri = U gives false.
     */
    private boolean hasChangedHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadUrl);
    }

    /**----------------------------------------------------------------------------------------
     * Fill the track info fields from the item and the stream metadata and show the track info dialog.
     *
     * @param item                  track
     * @param metadata              stream metadata, or the empty metadata
     *--------------------------------------------------------------------------------------*/
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Fields are cleared at once; the dialog swap is posted, so it runs after the current
        // callback even when called from onPrepareDialog.
        this.metadataTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog( DIALOG_GETTING_TRACK_INFO );
                    String output = "";
                    String newline = System.getProperty("line.separator");
                    // null and the shared empty() object both mean no metadata; the comparison is
                    // by reference.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        // The metadata description goes under the title after a blank line, so
                        // title Song with description Live gives Song, a blank line, then Live; an
                        // empty description leaves just the title.
                        Audio359380.this.infoTitle = metadata.getDescription();
                        if (Audio359380.this.infoTitle.length() > 0)
                            Audio359380.this.infoTitle = item.title + newline + newline + Audio359380.this.infoTitle;
                        else
                            Audio359380.this.infoTitle = item.title;
                        // The status block lists online state, current and unique listeners, peak,
                        // maximum and bitrate, one per line, and goes into infoShoutcast.
                        output += getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        output += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline;
                        output += getString( R.string.metadata_peak_listeners, metadata.peakListeners ) + newline;
                        output += getString( R.string.metadata_max_listeners, metadata.maxListeners ) + newline;
                        output += getString( R.string.metadata_bitrate, metadata.bitrate );
                    } else {
                        Audio359380.this.infoTitle = item.title;
                    }
                    Audio359380.this.infoShoutcast = output;
                    // Artist, album and year stay blank for streams, so onPrepareDialog hides
                    // those sections.
                    Audio359380.this.infoArtist = "";
                    Audio359380.this.infoAlbum = "";
                    Audio359380.this.infoYear = "";
                    Audio359380.this.infoDescription = item.description;
                    Audio359380.this.infoScrollY = 0;
                    Audio359380.this.showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

/**----------------------------------------------------------------------------------------
 * Updates the cache states of the playlist items from the cache files and the player state.
 *--------------------------------------------------------------------------------------*/
final
class PlaylistCacheTask extends AsyncTask
{
    /**
     * The activity whose playlist and services are read; it has to be set before execute.
     */
    Audio359380 activity;

    /**
     * @override doInBackground
     *
     * @param params
     *
     * @return                  whether any item was updated
     */
    @Override
    protected final
    Object doInBackground(Object[] params)
    {
        // Runs on a background thread and reads the activity's fields directly; the result says
        // whether any cache state changed, so onPostExecute knows whether to redraw.
        Playlist playlist = this.activity.playlist;
        boolean itemListUpdated = false;
        if (playlist != null && this.activity.audioCacheService != null) {
            boolean isCacheEnabled = CacheSettings.isCacheEnabled();
            boolean isQueueEnabled = CacheSettings.isQueueEnabled();

            if (this.activity.audioService != null) {
                // isSamePlaylist decides whether the service's current item is compared at all.
                boolean isSamePlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                // empty() stands for "no current item" when the service plays another playlist,
                // so the current-track rules do not fire.
                AudioItem current = isSamePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                int maxCount = this.activity.playlist.size();
                for (int idx = 0; idx < maxCount && !isCancelled(); idx++) {
                    AudioItem playlistItem = this.activity.playlist.getItem( idx );
                    if (playlistItem != null) {
                        String identifier = playlistItem.uri;
                        boolean isSame = playlistItem.isSameTrack( current );

                        // Tracked items are reconciled with the disk: a protected item loses
                        // protection when caching is off or its file is gone; an unprotected
                        // DOWNLOADED item is protected when its file exists, else reset to NONE.
                        if (this.activity.audioCacheService.isTracked( identifier )) {
                            CacheItem itemInfo = this.activity.audioCacheService.getItem( identifier );
                            if (itemInfo.isProtected) {
                                if (!(isCacheEnabled && this.activity.cacheFileExists( itemInfo.path ))) {
                                    this.activity.audioCacheService.setProtected(identifier, false);
                                    itemListUpdated = true;
                                }
                            }
                            else if (itemInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isCacheEnabled && this.activity.cacheFileExists( itemInfo.path )) {
                                    this.activity.audioCacheService.setProtected(identifier, true);
                                }
                                else {
                                    this.activity.audioCacheService.setStatus(identifier, CacheItem.CacheState.NONE);
                                }
                                itemListUpdated = true;
                            }

                            CacheItem.CacheState state = itemInfo.state;
                            // Queued items are downloaded when queueing is on and the item is
                            // cacheable and not live.
                            if (isQueueEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (playlistItem.isCacheable() && !playlistItem.source.isLiveStream()) {
                                    this.activity.audioCacheService.download( playlistItem.uri );
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isSame)) {
                                this.activity.audioCacheService.setStatus(identifier, CacheItem.CacheState.STOPPED);
                                itemListUpdated = true;
                            }
                        }

                        // The current item is marked STREAMING or PLAYING while playing, PAUSED
                        // while paused, and left alone otherwise.
                        if (isSamePlaylist && isSame) {
                            CacheItem.CacheState playingState;
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    playingState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    playingState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else {
                                if (!this.activity.audioService.isPaused()) {
                                    continue;
                                }
                                playingState = CacheItem.CacheState.PAUSED;
                            }
                            this.activity.audioCacheService.setStatus(identifier, playingState);
                            itemListUpdated = true;
                        }
                    }
                }
            }
            else {
                // Without a service only the disk reconciliation runs; items needing no change are
                // skipped with continue.
                int maxCount = this.activity.playlist.size();
                for (int idx = 0; idx < maxCount && !isCancelled(); idx++) {
                    AudioItem playlistItem = this.activity.playlist.getItem( idx );
                    if (playlistItem != null) {
                        String identifier = playlistItem.uri;
                        if (this.activity.audioCacheService.isTracked( identifier )) {
                            CacheItem itemInfo = this.activity.audioCacheService.getItem( identifier );
                            if (itemInfo.isProtected) {
                                if (isCacheEnabled && this.activity.cacheFileExists( itemInfo.path )) {
                                    continue;
                                }
                                this.activity.audioCacheService.setProtected(identifier, false);
                            }
                            else {
                                if (itemInfo.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (isCacheEnabled && this.activity.cacheFileExists( itemInfo.path )) {
                                    this.activity.audioCacheService.setProtected(identifier, true);
                                }
                                else {
                                    this.activity.audioCacheService.setStatus(identifier, CacheItem.CacheState.NONE);
                                }
                            }
                            itemListUpdated = true;
                        }
                    }
                }
            }
        }
        else if (this.activity.playlist != null) {
            AudioCacheService cacheService = this.activity.audioCacheService;
        }

        // Boxed to fit the raw AsyncTask signature.
        return new Boolean( itemListUpdated );
    }

    @Override
    protected final
    void onCancelled()
    {
    }

    /**
     * @override onPostExecute
     *
     * @param result
     */
    @Override
    protected final
    void onPostExecute(Object result)
    {
        // Runs on the UI thread; the list is redrawn only if the task was not cancelled and
        // something changed.
        Boolean itemListUpdated = (Boolean) result;
        if (!isCancelled() && itemListUpdated && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}

    /**----------------------------------------------------------------------------------------
     * Check whether the cached file for the specified path exists.
     *
     * @param filePath              cache file path
     *
     * @return                      whether the file exists
     *--------------------------------------------------------------------------------------*/
    private boolean cacheFileExists(String filePath) {
        // False without a bound cache service, for a null or empty path, or when the resolved
        // cache file is absent.
        return this.audioCacheService != null && filePath != null && filePath.length() > 0
                && new File( this.audioCacheService.getCachePath( filePath ) ).exists();
    }

}
