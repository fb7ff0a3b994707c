/*
 * Runs an audio playlist screen whose transport controls, seek bar and list rows follow a bound
 * AudioService, and which also works with a bound AudioCacheService and with
 * Audio359376_PlaylistManager broadcasts. onCreate builds the playlist from resource arrays or
 * asks the manager to load it. onStart binds both services and registers three local broadcast
 * receivers, and onStop saves the list, unbinds and unregisters them. A new list reaches the
 * player through syncServicePlaylist or a direct setPlaylist call and reaches the screen through
 * refreshAdapter, while AudioServiceReceiver copies player state into the buttons, time labels and
 * title. Context-menu actions start the system-sound, share, cache and track-info flows, and
 * pendingType with pendingIndex carry a system-sound request across the permission prompts.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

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
 * Passes itself as the click listener for the control buttons and, three times over, to the
 * PlaylistAdapter built in refreshAdapter, so row clicks and row context menus come back to
 * onItemClick and onCreateItemContextMenu.
 */
public class Audio359376
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * Codes 1 to 3 serve three purposes at once: they are the pendingType values, the request
     * codes given to requestPermissions, and the keys that setAsSystemSound and
     * onRequestPermissionsResult map to RingtoneManager types.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;
    /**
     * Used only as the startActivityForResult code for the system settings screen, and set apart
     * from 1 to 3 so onActivityResult can tell that screen's result from the others.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog calls. They are a separate
     * numbering from the permission codes, so DIALOG_TRACK_INFO sharing the value 2 with the
     * notification code has no effect.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * -1 means the station name has not been looked up yet; onCreate fills it once and the share
     * fallbacks pass it to AppInfo.getStationName.
     */
    int stationNameId = -1;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * -1 in pendingType or pendingIndex means no system-sound request is waiting. Each path that
     * shows a prompt sets both fields, and each path that finishes or declines the request resets
     * both to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Vertical scroll of the track-info dialog. It is saved only while that dialog is showing,
     * restored in onPrepareDialog, and reset to 0 whenever new info is filled in.
     */
    int trackInfoScrollY;
    /**
     * The info fields are the text of DIALOG_TRACK_INFO; onPrepareDialog hides a section whenever
     * its field is null or empty.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Track whose info is being fetched. If it is non-null when state is saved, onCreate treats
     * the restart as restoring track info and loads the playlist with a maximum age of 0.
     */
    AudioItem gettingTrackInfo;
    /**
     * Reference to current track info task.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a write made on another thread is visible to isNewUrl. A live stream whose URL
     * equals this value is not queried for metadata.
     */
    volatile String lastBadUrl;
    /**
     * Both colours start at the same value until applyToolbarColors derives them from the theme or
     * the palette swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private int swatchColor;
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested becomes true as
     * soon as bindService is called. onStart checks both flags so it never binds twice, and onStop
     * unbinds when either is set, which also releases a bind whose callback has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private Toast toast = null;
    private AudioCacheService cacheService;
    /**
     * Holds the bindService result from onStart until the connection callbacks update it.
     */
    private boolean cacheBound;
    private AudioCacheApi pendingCacheHandle;
    /**
     * These four flags decide which entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Do we need a "refresh" action?
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * If refreshing playlist when action is not available, do it when the action is ready.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the track resources need the playlist manager to expand them. It is saved in the
     * bundle so the restart and save paths do not have to recompute it.
     */
    private boolean playlistExpandable;
    /**
     * Track index for autoplay after activity is created.
     */
    private int autoPlayTrack = -1;
    /**
     * Do we auto-play first existing entry in newly-loaded playlist?
     */
    private boolean autoPlayFirst;
    private int displayRotation = -1;
    /**
     * Flipped on every blink tick, so the time label alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    private View trackInfoView;
    /**
     * True while the track-info dialog is open. It is cleared by the dialog's OK and cancel
     * handlers, and it stops onCreate from using the 24-hour cache age when the activity is
     * recreated.
     */
    boolean showingTrackInfo;
    private CacheSyncTask cacheTask;
    /**
     * Constructed with the activity on the main thread, so the runnables posted to it by
     * showTrackInfo and onPrepareDialog run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Unwraps the service instance through the ServiceBinder's serviceReference; the code
            // below uses audioService without re-checking it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Must come after audioService is set, because bindSeekBar reads duration, position
            // and play state from the service.
            bindSeekBar();
            // When the service is already paused, the blinking time label resumes so the paused
            // state stays visible after the screen is recreated.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds a matching non-empty list, this screen adopts
                    // the service's instance, so both sides share one current index and player
                    // state. A non-empty service list that does not match is left alone, and this
                    // screen's list is not handed over.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every handover in this class resets startIndex to 0 and turns autoplay
                        // off, so the service plays only what an explicit play intent asks for.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no list or an empty one, so it is given this screen's list
                    // without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An AutoPlayTrack index from the launching intent takes precedence over
                // autoPlayFirst. Both flags are cleared after use so a later reconnect does not
                // start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The indicators are redrawn from getPlaylistMode and getRepeatMode, which read the
            // saved preferences.
            updateShuffleIndicator(Audio359376.this.getPlaylistMode());
            updateRepeatIndicator(Audio359376.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Sets audio_cache.dat as the service's current file, then passes the
            // activity-specific file name to mergeAndDelete.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio359376_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // pendingCacheHandle is dropped together with the binding it came from.
            pendingCacheHandle = null;
        }
    };
    /**
     * Blinks the current time while playback is paused.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // timeCurrentView is looked up lazily by setCurrentTime, so ticks that arrive before
            // that lookup do nothing.
            if (timeCurrentView != null) {
                // The view is set from the current blinkVisible value before the flag is flipped.
                // Starting from false, the ticks give invisible, visible, invisible, and so on.
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once per second while it plays and reposts itself only when isPlaying is
     * true, so the loop ends by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // onStop sets seekBar to null, which ends the loop on its next tick even if playback
            // continues.
            if (audioService == null || seekBar == null) {
                return;
            }
            int progressPosition = audioService.getPosition();
            // -1 means the service has no position. The bar is still given -1 while the label
            // shows 0:00.
            if (progressPosition != -1) {
                seekBar.setProgress(progressPosition);
                setCurrentTime(TimeFormatter.format(progressPosition));
            } else {
                seekBar.setProgress(progressPosition);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * -1 means that no colour was supplied and the colour should come from the toolbar theme. If
     * the theme attribute does not resolve, activeColor keeps its previous value.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeWrapper(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        // inactiveColor starts equal to activeColor and is replaced by the theme's secondary
        // colour only when the toolbar theme resolves.
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeWrapper(this, theme), activeColor);
        }
        // The play, pause, prev and next icons, the title and both time labels use activeColor.
        // The shuffle and repeat indicators get inactiveColor here, and updateShuffleIndicator and
        // updateRepeatIndicator later replace that according to the mode.
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch, so the controls background is left as it is. The text colour is
        // still applied, and if it is also -1 it falls back to the theme.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which uses it to register all three receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio359376_activity_title);
        // The controls layout is inflated into the stub. Because the inflated id is NO_ID, the
        // inflated view keeps the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are cached in fields because updatePlayButtons toggles their visibility;
        // every control routes its taps to onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list uses a fixed size and a vertical LinearLayoutManager. savePlaylistState and
        // refreshAdapter read and restore its scroll position.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Looks up the station name id once per instance.
        if (stationNameId == -1) {
            stationNameId = AppInfo.getStationNameId(this);
        }
        boolean restoringTrackInfo;
        // Restores the fields written by onSaveInstanceState. restoringTrackInfo becomes true if
        // the dialog was showing or if a fetch was in progress.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress counts as restoring track info, so that it forces the
            // maxAge of 0 below.
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status line back into the title view after recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay was requested; refreshAdapter or onServiceConnected consumes
            // the value.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // There are three start paths. With no saved playlist and an expandable source, the list
        // is loaded from the saved file. With no saved playlist and a fixed source, the list is
        // built directly from the resource arrays. While the manager is loading or expanding,
        // nothing is loaded here.
        if (!Audio359376_PlaylistManager.isLoading(this)) {
            // An expandable source always shows the refresh action and goes through the manager,
            // while a fixed source is built right here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio359376_track_types,
                    R.array.Audio359376_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start accepts a saved list up to 86400000 ms (24 hours) old. Showing or
                // fetching track info forces 0, which reloads the list.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // The fixed list takes the same playlistId and owner class as expandPlaylist, with
                // shuffle and repeat modes taken from the saved preferences.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio359376/playlist_827305_495624_359376";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio359376_track_files,
                        R.array.Audio359376_track_titles, R.array.Audio359376_track_descriptions,
                        R.array.Audio359376_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                // refreshAdapter may start autoplay right away if the service is already bound; if
                // not, onServiceConnected handles it.
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // When there is no saved state, expandability is worked out again; otherwise the
            // bundle values restored above are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio359376_track_types, R.array.Audio359376_track_files);
            }
            // The progress action starts now if the menu exists, or it is deferred through
            // startProgressWhenReady until onCreateOptionsMenu runs.
            if (Audio359376_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
            // A list the manager already holds is shown until its broadcast brings the next one.
            if (Audio359376_PlaylistManager.getCurrentPlaylist() != null) {
                // The same instance is shown that the manager hands out, and its later broadcasts
                // replace it.
                playlist = Audio359376_PlaylistManager.getCurrentPlaylist();
                refreshAdapter();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // No palette swatch exists yet, so the colours come from the toolbar theme.
        applyToolbarColors(-1);
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // Records the first fully visible row, or 0 when no row is fully visible;
            // refreshAdapter scrolls back to this row.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            // Uses the activity-private preferences, which are a different file from the one
            // getPrefs uses for shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes to disk synchronously before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    private void updateRefreshMenu() {
        // Expanding the refresh action view shows the progress indicator. If the menu has not been
        // created yet, the request is stored in startProgressWhenReady.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The flag is cleared even when no menu item exists, so a menu created later does not
        // start the animation again.
        startProgressWhenReady = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the item being fetched lets onCreate treat the recreation as restoring track
        // info.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is written only while the dialog is shown; otherwise onCreate
                // reads the default of 0.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void bindSeekBar() {
        // The seek bar is looked up again on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is disabled unless the bound service is playing this screen's list, so
            // dragging cannot seek another screen's track.
            if (audioService == null || ! isPlayingPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when the cached view was cleared, which
                    // playTrack and onStop do.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    String currentTime;
                    int position = audioService.getPosition();
                    // A position of -1 is shown as progress 0 and 0:00. The same fallback applies
                    // to the total time below.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        position = 0;
                        seekBar.setProgress(position);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    String totalTime;
                    position = audioService.getDuration();
                    if (position != -1) {
                        totalTime = TimeFormatter.format(position);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTime(totalTime);
                    // Starts the one-second polling loop only while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only touches from the user seek, and only while this screen's list is
                        // the one playing. Programmatic setProgress calls never reach seekTo.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                // The play and pause buttons are brought in line with the service every time the
                // bar is rebound.
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * This check gates the transport actions, the seek bar and every AudioServiceReceiver
     * broadcast. It is false while the service is unbound or is playing a list that does not match
     * this one.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Does the cached file at the given path exist?
     */
    private boolean cacheFileExists(String path) {
        // A null or empty path, or an unbound cache service, counts as no file. Otherwise the path
        // is resolved through getCachePath and checked on disk.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Hands the given playlist to the service, carrying over the service's current track and state.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // When the service holds no list, the new list is handed over as it is, without any
            // index or state carried over.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // At every call site this.playlist already equals newPlaylist, so isEqualTo compares
                // the service's list with the incoming one. When they are the same, the index
                // lookup below is skipped and only the player state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service list that does not match the incoming one is left playing, and the
                    // new list is not handed over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is used when its item is the track the
                    // service is actually playing. Otherwise the playing item is searched for in
                    // the new list, first as an item and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // For example, if the service is playing track X and X sits at row 5
                            // of the new list, index becomes 5.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a list, even when the index
                // lookup was skipped.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Reached only when the service has no list or has one that matches.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Set current time display.
     * @param time How much time?
     */
    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Set total time display.
     * @param time How much time?
     */
    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Update shuffle indicator icon to indicate current shuffle mode.
     * @param shuffleMode Playlist shuffle mode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int color;
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SHUFFLE keeps whatever drawable is already set and uses the active colour.
            // SEQUENTIAL resets the drawable and uses the inactive colour. Any other mode gets the
            // reset drawable with the inactive colour and returns early.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Switch playlist play mode.
     * @param shuffleMode New playlist shuffle mode
     * @param info The info message, or empty to use no message
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String info) {
        Playlist servicePlaylist;
        if (playlist != null) {
            // The local list is reshuffled only when switching to SHUFFLE; switching to SEQUENTIAL
            // just changes the mode field.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when it does not hold the same tracks as this
            // screen's list, which has just been shuffled above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The mode is stored under PLAYLIST_MODE in the shared preferences file, which is where
        // getPlaylistMode reads it back.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu callers pass null, so only the indicator button shows a toast.
        if (info != null && info.length() > 0) {
            showToast(info);
        }
    }

    /**
     * Update repeat indicator icon to indicate current repeat mode.
     * @param repeatMode Playlist repeat mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (repeatMode) {
                // OFF and ONE_TRACK both end with the colour filter applied after the switch. Only
                // an unknown mode returns early with the inactive colour.
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Switch playlist repeat mode.
     * @param repeatMode New play mode
     * @param info The info message to show, or empty to use none
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String info) {
        // The service is told first so that it plays by the new mode even when this screen's list
        // is not the one it holds.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under REPEAT_MODE, which getRepeatMode reads back.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (info != null && info.length() > 0) {
            showToast(info);
        }
    }

    /**
     * Get previously-saved playlist repeat mode.
     * @return Repeat mode saved in preferences if any, else the playlist's mode if {@code playlist} is
     * not null, else {@link AudioService}'s mode if any, else OFF
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Because the default passed to getString is the name of OFF, the result is non-null
            // whenever preferences exist, so the fallbacks below run only when getPrefs returns
            // null. A stored string that names no constant makes valueOf throw.
            repeatMode = Playlist.RepeatMode.
                    valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Get previously-saved playlist shuffle mode.
     * @return Shuffle mode saved in preferences if any, else the playlist's mode if {@code playlist} is
     * not null, else {@link AudioService}'s mode if any, else SEQUENTIAL
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Works like getRepeatMode, with SEQUENTIAL as the stored default, so the fallbacks
            // run only without preferences.
            shuffleMode =
                    Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.
                            name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Update play/pause buttons when service play state changes.
     * @param isPlaying Is playing?
     */
    private void updatePlayButtons(boolean isPlaying) {
        // Pause is shown only when the service is playing this screen's list. If it is playing a
        // different list, play is shown, so a tap hands this list over.
        boolean inPlaylist = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (inPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (inPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this list to the service and then sends a play intent with the current
            // row and player type 0. The intent carries getCurrentIndex, which may be -1 when no
            // row is current, or 0 when there is no list. Nothing happens while the service is
            // unbound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(Audio359376.this.playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio359376.this, audioService.getClass());
                    int index = (playlist != null)?playlist.getCurrentIndex():0;
                    intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.TRACK_INDEX", index);
                    intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause, and stop below, go as intents to the bound service's class and do nothing
                // while it is unbound.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio359376.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio359376.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While this list is playing, prev and next are sent to the service. Otherwise
                // only the local cursor moves and the rows are redrawn, which marks the new row
                // without starting playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, Audio359376.this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Audio359376.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two states, each with a toast; any mode other than
                // SEQUENTIAL counts as on.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as a row that is no longer bound, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int index) {
        // The index is set on the list before the handover, so the service receives the list with
        // the row already current. This also happens when the steps below do nothing.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at that index and the service is
        // bound.
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio359376.this, audioService.getClass());
            intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes bindSeekBar read the new track's title from the
            // service.
            trackTitleView = null;
            // When not bound, the play intent doubles as the bind intent, and onServiceConnected
            // later repeats the handover and rebinds the seek bar.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                bindSeekBar();
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Invalid rows get no menu. Each entry uses the row index as its item id, which
        // onContextItemSelected reads back through getItemId.
        if (playlist == null || ! playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 is track info and is offered only for a real item. Groups 1, 2, 3 and 4
            // follow for ringtone, notification, alarm and share.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            // A ringtone entry is offered only on devices with a phone type.
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the playlist row index set when the menu was built; -1 is left to the
        // superclass.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        track.source.isLiveStream();
                        // Storing the item and showing the progress dialog is enough:
                        // onPrepareDialog for that dialog starts the matching fetch.
                        gettingTrackInfo = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 1:
                if (ringtoneEnabled) {
                    // The settings-write permission is checked first. setAsSystemSound then checks
                    // the storage permission, so a full request can pass through two prompts.
                    if (canWriteSettings()) {
                        setAsSystemSound(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
                    } else {
                        requestSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSystemSound(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, position);
                    } else {
                        requestSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSystemSound(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, position);
                    } else {
                        requestSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The share text describes the chosen row, or names the station when
                            // the row has neither title nor URI.
                            String what = describeItem(audioItem);
                            if (what.length() == 0) {
                                what = getString(R.string.listening_to, AppInfo.getStationName(this, stationNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, what);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Downloads the row into the cache and plays it when finished, through a PendingIntent
            // that also carries the list id, the manager prefix, the title and a PendingIntent
            // that reloads the saved list.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Live streams and items that are not cacheable are skipped without any
                    // message.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        // Two separate IdGenerator.next() values keep the play and load
                        // PendingIntents distinct. PendingIntents with the same request code and
                        // equal intents would be matched to one another.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.garvavan.dev.dangdut.koplo.karaoke.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio359376_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio359376_PlaylistManager.createLoadIntent(this,
                                "Audio359376_playlist.json");
                        playIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // When bound, the cache service is called directly; otherwise a
                            // DOWNLOAD intent with the same URI and autoplay intent starts it.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheDownloadIntent = new Intent(
                                        "com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheDownloadIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FROM_URI",
                                        audioItem.uri);
                                cacheDownloadIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.AUTOPLAY", true);
                                cacheDownloadIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(cacheDownloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same as group 11, but without autoplay and without any PendingIntent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent cacheDownloadIntent =
                                    new Intent("com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                            cacheDownloadIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FROM_URI",
                                    audioItem.uri);
                            cacheDownloadIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.AUTOPLAY", false);
                            startService(cacheDownloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling requires the bound cache service; there is no intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row exactly as a row tap does.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the row is the current track of the list the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio359376.this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio359376.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    // Rewind seeks the player to 0 when the row is the one playing. In either case
                    // the cached playback position for the row's URL is reset to 0, and the rows
                    // are redrawn only if something was done.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUrl(position), 0);
                        }
                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getTrackUrl(position), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deleting from the cache goes straight to the bound service, or through a
                        // DELETE intent when it is unbound.
                        if (cacheService != null) {
                            cacheService.delete(audioItem.uri);
                        } else {
                            Intent cacheDeleteIntent = new Intent(
                                    "com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheDeleteIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheDeleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every group handled above consumes the event, even when its checks stopped it from
        // acting.
        return true;
    }

    /**
     * Sets a file as a system ring/alarm/notification tone, asking for storage permission first.
     * @param type Request code: 1 ringtone, 2 notification, 3 alarm
     * @param index Index of item to set.
     */
    private void setAsSystemSound(int type, int index) {
        // The request is stored before any prompt so that the dialog and the permission callback
        // know what to apply.
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The system reports that a rationale should be shown, so a confirm dialog comes
            // first. Its positive button requests the permission using pendingType as the request
            // code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio359376.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio359376.this.pendingType);
                                        break;
                                    // The cancel button shares this listener, so this branch
                                    // clears the pending request when the user declines.
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the permission is requested directly with type as the
                // request code, and onRequestPermissionsResult finishes the job.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            // The pending request stays stored while a prompt is open.
            return;
        }
        // With storage permission already granted, the request is applied right away and then
        // cleared.
        switch (type) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Asks the user to allow changing system settings.
     * @param type Request code: 1 ringtone, 2 notification, 3 alarm
     * @param index Index of item to set.
     */
    private void requestSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        // Shows the same style of confirm dialog as setAsSystemSound, with the same clearing on
        // decline or cancel.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen that lets this package write settings;
                                // the answer comes back in onActivityResult with code 50.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.garvavan.dev.dangdut.koplo.karaoke"));
                                Audio359376.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Can app change system settings?
     * @return {@code true} if may write settings
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        // Before API 23 the permission is granted at install time, so the check always passes on
        // those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * Does device have telephony capability?
     * @return {@code true} if device has telephony hardware
     */
    private boolean hasTelephony() {
        // When TelephonyManager is unavailable, the device counts as having telephony; only
        // PHONE_TYPE_NONE returns false.
        boolean has = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                has = false;
            }
        }
        return has;
    }

    /**
     * Starts a background service to set the item specified by the index as a system sound.
     * @param index Index of item in current list
     */
    private void setRingtone(int index, int ringtoneType) {
        // The checks run in this order, and each failure shows its own toast: storage mounted, a
        // list exists, the index is valid, the item is not a live stream, and ringtones need
        // telephony.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (audioItem != null) {
                if (audioItem.source.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else {
                    if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // The item, the list's folder and the sound type go to SetRingtoneService,
                        // which reports back through the actions that SetRingtoneReceiver listens
                        // for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent
                                .putExtra("com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.AUDIO_ITEM",
                                        audioItem);
                        intent
                                .putExtra("com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.folder);
                        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Translate ringtone type to descriptive localized string.
     * @param ringtoneType Type of sound: ring tone, alarm, or notification
     * @return String: "ring tone" or "alarm" or "notification sound"
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            // Callers pass only the three RingtoneManager types mapped above; any other value
            // throws.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * Starts list-refresh task.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.garvavan.dev.dangdut.koplo.karaoke.Audio359376.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio359376_PlaylistManager.class);
        // The list built here is given no resource arrays. Only its id, modes and owner are set,
        // and it becomes the manager's current list before the EXPAND intent starts.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio359376/playlist_827305_495624_359376";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio359376_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio359376_track_files);
        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio359376_track_titles);
        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio359376_track_descriptions);
        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio359376_track_types);
        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.FILENAME",
                "Audio359376_playlist.json");
        // Asks the manager to save the expanded list to the JSON file; because of that, the
        // EXPANDED branch of the receiver does not call savePlaylist.
        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the refresh animation, which the EXPANDED broadcast or an ERROR_EXPANDING status
        // stops.
        updateRefreshMenu();
    }

    /**
     * Re-initialize with new list.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and later gets the new list, so the RecyclerView keeps its
        // adapter across reloads.
        if (recyclerView.getAdapter() == null) {
            recyclerView
                    .setAdapter(new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio359376));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row saved by savePlaylistState, defaulting to 0.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Autoplay waits here until both a list and a bound service exist; otherwise
        // onServiceConnected handles it.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                // Autoplay starts only if the service is stopped, or paused on a different list,
                // so a track already playing or paused from this list is not restarted.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! matches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                // autoPlayFirst follows the same rule as autoPlayTrack, but starts row 0.
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! matches)) {
                    playTrack(0);
                }
            } else {
                // Neither flag is set, so the autoplay flags are left as they are.
                return;
            }
            // After an attempt, both flags end up cleared whether or not playback started.
            autoPlayFirst = false;
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so the title survives until the
        // view exists.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file for the shuffle and repeat modes, separate from the
        // activity-private file used for the scroll position and player state.
        return getSharedPreferences("com.garvavan.dev.dangdut.koplo.karaoke.AudioActivity",
                Context.MODE_PRIVATE);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();
            if ("com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Broadcast receiver for playlist manager broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's results: a loaded or expanded list replaces the current one, a
         * missing list triggers expansion, and an expansion error stops the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();
            if ("com.garvavan.dev.dangdut.koplo.karaoke.Audio359376.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Evaluated before the list is replaced, so it refers to the old list. It is true
                // when the service is bound and either holds no list or holds one that matches the
                // old list.
                boolean playing = audioService != null &&
                        ! (audioService.getPlaylist() != null && ! audioService.getPlaylist().matches(playlist));
                // The saved modes are read before the swap and override whatever modes the loaded
                // list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Audio359376_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service receives the list through syncServicePlaylist, which keeps its
                    // current track and state when the lists match.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(Audio359376.this.getPlaylistMode());
                    updateRepeatIndicator(Audio359376.this.getRepeatMode());
                    // Writes the loaded list back through the manager.
                    savePlaylist();
                    // A service that was playing the old list is given the new instance even if
                    // syncServicePlaylist returned early.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The seek bar is rebound, and blinking resumes when the service is paused on
                    // this list.
                    bindSeekBar();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.garvavan.dev.dangdut.koplo.karaoke.Audio359376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When the manager could not load a saved list, expansion starts.
                expandPlaylist();
            } else if ("com.garvavan.dev.dangdut.koplo.karaoke.Audio359376.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same as the LOADED branch, but without savePlaylist and without rebinding the
                // seek bar, and it always ends the refresh animation.
                boolean playing = audioService != null &&
                        ! (audioService.getPlaylist() != null && ! audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Audio359376_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(Audio359376.this.getPlaylistMode());
                    updateRepeatIndicator(Audio359376.this.getRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.garvavan.dev.dangdut.koplo.karaoke.Audio359376.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.garvavan.dev.dangdut.koplo.karaoke.Audio359376.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                PlaylistStatus status;
                String statusName = receivedIntent.getStringExtra(
                        "com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // changes the screen, by stopping the progress action.
                    status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                    }
                }
            }
        }
    }

    /**
     * Save current playlist.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.garvavan.dev.dangdut.koplo.karaoke.Audio359376.PlaylistManager.action.SAVE", null,
                        this, Audio359376_PlaylistManager.class);
        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.FILENAME",
                "Audio359376_playlist.json");
        // The manager saves whatever list is set as its current one, so this screen's list is
        // installed before the SAVE intent starts.
        Audio359376_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts a background service that reads the saved list.
     *
     * @param maxAgeMillis Maximum age of the saved list; 0 to always reload.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent =
                new Intent("com.garvavan.dev.dangdut.koplo.karaoke.Audio359376.PlaylistManager.action.LOAD", null,
                        this, Audio359376_PlaylistManager.class);
        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.FILENAME",
                "Audio359376_playlist.json");
        // The manager receives the maximum age in milliseconds along with the file name.
        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // The stored request is resumed only if the permission is now granted and a request is
            // still pending; setAsSystemSound may then ask for storage permission.
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setAsSystemSound(pendingType, pendingIndex);
                }
            } else {
                // A refusal drops the stored request.
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    // The stored pendingIndex identifies the row, because the permission callback
                    // does not carry it.
                    setRingtone(pendingIndex, ringtoneType);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(pendingIndex, ringtoneType);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(pendingIndex, ringtoneType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, whether granted, denied or passed to
        // the superclass.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are checked on restart: an EXPANDED status triggers a new
        // expansion, SAVED reloads with the 24-hour age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus listStatus = Audio359376_PlaylistManager.readStatus(this);
            if (listStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (listStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row and player state each time the screen loses focus, to be read back
        // by refreshAdapter.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlaybackMode(this);
        // Binds with the START action and player type 0. bindRequested is set at once so a second
        // onStart before the callback does not bind again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.garvavan.dev.dangdut.koplo.karaoke.audio.action.START", null,
                    Audio359376.this, AudioService.class);
            intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound receives the result of bindService, which is true once the bind request
            // is accepted and before the connection arrives.
            cacheBound = bindService(new Intent("com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when its field is null; onStop unregisters it and sets the
        // field back to null.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.garvavan.dev.dangdut.koplo.karaoke.Audio359376.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.garvavan.dev.dangdut.koplo.karaoke.Audio359376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.garvavan.dev.dangdut.koplo.karaoke.Audio359376.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.garvavan.dev.dangdut.koplo.karaoke.Audio359376.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.garvavan.dev.dangdut.koplo.karaoke.Audio359376.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // This runs before any connection callback. It disables the bar unless a service is
        // already playing this list, and onServiceConnected calls it again.
        bindSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving.
        if (playlistExpandable && ! Audio359376_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds when either flag is set, so a bind still waiting for its callback is also
        // released.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing seekBar ends progressRunnable on its next tick, and clearing trackTitleView
        // makes the next bindSeekBar refresh the title.
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so the animation is not left pending for a later
        // menu.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch so its callback does not show a dialog on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem menuItem;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is always shown in the toolbar with its own icon; otherwise it is
        // removed from the menu.
        if (showShareAction) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept only when the refresh action exists, and a request deferred in
        // startProgressWhenReady is carried out now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;
        // The submenu radio items are checked from the saved modes each time the menu opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                menuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off item.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                // The shuffle items change the mode and also return unhandled, so the superclass
                // sees them too.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Without a list the repeat mode does not change and the item passes to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                Intent intent;
                String what = "";
                // The share text prefers the service's current title, skipping the no_track
                // placeholder, followed by the item URI. Without a service track it uses
                // describeItem on the list's current item, and last of all it names the station.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 &&
                            ! title.equals(getString(R.string.no_track))) {
                        what = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUri()) {
                        if (what.length() > 0) {
                            what += " ";
                        }
                        what += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    what = describeItem(playlist.getCurrentItem());
                }
                if (what.length() == 0) {
                    what = getString(R.string.listening_to, AppInfo.getStationName(this, stationNameId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, what);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Audio359376.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
        }
        // Unhandled items, including the shuffle items above, go to the superclass.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts. For example, title "Song",
     * artist "A", no album and year "1999" give "Song (A, 1999)", with the URI appended when
     * showsUri is true. Without a title only the URI is used. The result is wrapped in
     * listening_to; with neither title nor URI it is "", so the callers fall back to the source.
     */
    private String describeItem(AudioItem audioItem) {
        String what = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                what = title;
                // The parentheses are added only when at least one of artist, album and year is
                // present; the title alone gives just "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    what += " (";
                }
                if (hasArtist) {
                    what += artist;
                    if (hasAlbum) {
                        what += ", " + album;
                    }
                    if (hasYear) {
                        what += ", " + year;
                    }
                } else if (hasAlbum) {
                    what += album;
                    if (hasYear) {
                        what += ", " + year;
                    }
                } else if (hasYear) {
                    what += year;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    what += ")";
                }
                if (audioItem.hasUri()) {
                    if (what.length() > 0) {
                        what += " ";
                    }
                    what += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    what = audioItem.uri;
                }
            }
        }
        return what.length() > 0 ? getString(R.string.listening_to, what) : what;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                // The progress dialog is indeterminate. Cancelling it cancels the running fetch,
                // and removeDialog discards the cached instance so the next showDialog builds a
                // new one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(Audio359376.this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Audio359376.this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both the OK button and cancelling clear showingTrackInfo, so a
                                // recreated activity does not restore the dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        // Fields are cleared on the calling thread, and all dialog work is posted to uiHandler so
        // it runs on the main thread.
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String separator = System.getProperty("line.separator");
                    // Metadata counts only when it is not the shared empty instance. The
                    // description is appended to the title after two line separators, and the
                    // infoShoutcast section lists online status, listeners, peak, maximum and
                    // bitrate, one per line.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        infoTitle = audioItem.title;
                        if (metadata.getDescription().length() > 0) {
                            infoTitle += separator + separator + metadata.getDescription();
                        }
                        infoShoutcast = getString(metadata.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        infoShoutcast += separator + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        infoShoutcast += separator + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners);
                        infoShoutcast += separator + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners);
                        infoShoutcast += separator + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        infoTitle = audioItem.title;
                        infoShoutcast = "";
                    }
                    // Artist, album and year are always blank for streams, so onPrepareDialog
                    // hides those sections.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio359376.this.showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialogs prepared with no fetch running are simply shown with their current content.
        super.onPrepareDialog(id, dialog);
        View view;
        TextView textView;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                // Picks the fetch by source: live streams use StreamInfoTask, assets use
                // AssetInfoTask and other items use UrlInfoTask. With no item, an error toast is
                // posted.
                AudioItem audioItem = gettingTrackInfo;
                if (audioItem != null) {
                    // A stream whose URL equals lastBadUrl is not queried. Its item data is shown
                    // at once.
                    if (audioItem.source.isLiveStream()) {
                        if (isNewUrl(audioItem.uri)) {
                            gettingTrackInfo = audioItem;
                            StreamInfoCallback callback = new StreamInfoCallback(this, audioItem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            // A known bad URL skips the query and shows the item's own data
                            // through the empty metadata.
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    } else {
                        gettingTrackInfo = audioItem;
                        TrackInfoCallback callback = new TrackInfoCallback(this, audioItem);
                        String uri;
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                uri = audioItem.uri;
                                // An asset path gets the playlist folder as a prefix, for example
                                // folder "music" and uri "a.mp3" give "music/a.mp3". After a
                                // rotation the list may still be loading, and then has no folder.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && ! "".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                // openFd throws IOException when the asset cannot be opened, and
                                // that leads to the fallback below.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                // The fallback fills the dialog from the item's own title, artist,
                                // album, year and description.
                                if (uiHandler != null) {
                                    uiHandler.post(new ShowTrackRunnable(this, audioItem));
                                }
                            }
                        } else {
                            UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
                            trackInfoTask = urlInfoTask;
                            uri = audioItem.uri;
                            urlInfoTask.execute(new String[] { uri });
                        }
                    }
                } else {
                    if (uiHandler != null) {
                        uiHandler.post(new ErrorRunnable(this));
                    }
                }
                break;
            case DIALOG_TRACK_INFO:
                // Each optional section has a heading, a line and a text view. All three are shown
                // when the field is non-empty and hidden together otherwise, in the same way for
                // artist, album, year, infoShoutcast and description.
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title;
                        // The title row is always shown, with a placeholder string when no title
                        // is known.
                        if (infoTitle != null && infoTitle.length() > 0) {
                            title = infoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View subLayout = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (subLayout != null) {
                            subLayout.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (subLayout != null) {
                            subLayout.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    subLayout = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (subLayout != null) {
                            subLayout.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (subLayout != null) {
                            subLayout.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    subLayout = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (subLayout != null) {
                            subLayout.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (subLayout != null) {
                            subLayout.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    subLayout = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (subLayout != null) {
                            subLayout.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (subLayout != null) {
                            subLayout.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    subLayout = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (subLayout != null) {
                            subLayout.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView
                                    = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so that it runs after the text is laid out;
                                // an immediate scrollTo would be limited by the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (subLayout != null) {
                            subLayout.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            default:
        }
    }

    /**
     * Aligns track cache item states with the playlist contents and the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the playlist and both services
         * through it.
         */
        Audio359376 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean dirty = false;
            // Does nothing without a list and a bound cache service. Otherwise it walks every row,
            // stops early if cancelled, and reports whether any cache record changed.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isQueueEnabled();
                if (activity.audioService != null) {
                    // Playback states are reconciled only when the service is playing this list;
                    // when it is not, currentItem is the empty item, so no row counts as current.
                    boolean playlistIsCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistIsCurrent
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && ! isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean current = item.isSameTrack(currentItem);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem track = activity.cacheService.getItem(uri);
                                // A protected track loses its protection when caching is off or
                                // its file is gone.
                                if (track.isProtected) {
                                    if (!(cacheEnabled && activity.cacheFileExists(track.path))) {
                                        activity.cacheService.setProtected(uri, false);
                                        dirty = true;
                                    }
                                } else if (track.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED track becomes protected when caching is on and
                                    // its file exists; otherwise it is reset to NONE. Either way
                                    // the row is marked dirty.
                                    if (cacheEnabled && activity.cacheFileExists(track.path)) {
                                        activity.cacheService.setProtected(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheState state = track.state;
                                // With queueing enabled, QUEUED cacheable tracks that are not live
                                // streams are sent to download. PLAYING or STREAMING records that
                                // are no longer current are set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && ! item.source.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (! playlistIsCurrent || ! current)) {
                                    // The track is no longer the one being played.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING while the service plays,
                            // or PAUSED while it is paused.
                            if (playlistIsCurrent && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the protection and DOWNLOADED rules apply, and
                    // playback states are left alone.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && ! isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem track = activity.cacheService.getItem(uri);
                                if (track.isProtected) {
                                    if (!(cacheEnabled && activity.cacheFileExists(track.path))) {
                                        activity.cacheService.setProtected(uri, false);
                                        dirty = true;
                                    }
                                } else if (track.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(track.path)) {
                                        activity.cacheService.setProtected(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean) result;
            // The rows are redrawn only when something changed and the task was not cancelled.
            if (! isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();
            // Every broadcast is ignored unless the service is playing this screen's list, so
            // another screen's playback never changes these controls.
            if (! isPlayingPlaylist()) {
                return;
            }
            if ("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.STATE_CHANGED".equals(action)) {
                String state = receivedIntent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.STATE");
                receivedIntent.getIntExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.PLAYER_TYPE", 0);
                // The extra must name a PlayerState constant, because valueOf throws for any other
                // value.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar and time, shows play, stops blinking and blanks the
                    // title unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                                ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing rebinds the seek bar, which also restarts the one-second polling.
                    case Playing:
                        bindSeekBar();
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts the blinking time label.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                }
                // The rows are redrawn after any state change so the row markers follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = receivedIntent.getIntExtra(
                            "com.garvavan.dev.dangdut.koplo.karaoke.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = receivedIntent.getStringExtra(
                        "com.garvavan.dev.dangdut.koplo.karaoke.extra.NOW_PLAYING_TEXT");
                // An empty message becomes no_track. A non-empty message while the player is
                // stopped blanks the title, unless the title is already no_track.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && ! statusText.equals(getString(R.string.no_track))) {
                    message = "";
                }
                setTrackTitle(message);
            } else if ("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.ERROR".equals(action)) {
                // Error messages replace the title, and a missing message leaves it unchanged.
                String message = receivedIntent.getStringExtra(
                        "com.garvavan.dev.dangdut.koplo.karaoke.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so rapid mode taps replace its text instead of queueing several
            // toasts.
            if (toast == null){ toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickYes,
                                           DialogInterface.OnCancelListener onCancel) {
        // Both buttons share onClickYes, which tells them apart by the which argument; dismissing
        // the dialog goes to onCancel.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickYes).setNegativeButton(android.R.string.cancel, onClickYes).
                setOnCancelListener(onCancel).create().show();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio359376_activity_title);
    }

    private static String getEventName() {
        // Lower-cases the fixed prefix, giving "audio_event".
        return "Audio" .toLowerCase() + "_event";
    }

    private boolean isNewUrl(String url) {
        // A null URL is never new. Any other URL is new unless it equals lastBadUrl, and while
        // lastBadUrl is null every non-null URL counts as new.
        if (url != null) {
            return ! url.equals(lastBadUrl);
        }
        return false;
    }

    /**
     * Receives stream metadata and shows the track-info dialog.
     */
    private static class StreamInfoCallback implements StreamInfoTask.DialogCallback {
        private final Audio359376 activity;
        private final AudioItem audioItem;

        StreamInfoCallback(Audio359376 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void onMetadata(StreamMetadata metadata) {
            // showTrackInfo posts the dialog work to the UI handler, whichever thread delivers the
            // metadata.
            activity.showTrackInfo(audioItem, metadata);
        }
    }

    /**
     * Receives tag data of a file or asset track and shows the track-info dialog.
     */
    private static class TrackInfoCallback implements TrackInfoListener {
        private final Audio359376 activity;
        private final AudioItem audioItem;

        TrackInfoCallback(Audio359376 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            // A null info gives empty strings. The title falls back to the item's title when the
            // tag title is empty, so title "" with item title "Song" shows "Song".
            String title = info != null ? info.title : "", album = info != null ? info.album : "", artist = info != null ? info.artist : "", year = info != null ? info.year : "";
            activity.trackInfoTask = null;
            activity.gettingTrackInfo = null;
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            activity.infoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
            activity.infoAlbum = album;
            activity.infoArtist = artist;
            activity.infoYear = year;
            activity.infoShoutcast = "";
            activity.infoDescription = audioItem.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            // The fetch state is cleared and the progress dialog removed before the info dialog
            // opens.
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Shows track info from the item itself when its file could not be read.
     */
    private static class ShowTrackRunnable implements Runnable {
        private final Audio359376 activity;
        private final AudioItem track;

        ShowTrackRunnable(Audio359376 activity, AudioItem track) {
            this.activity = activity;
            this.track = track;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            activity.infoTitle = track.title;
            // Unlike the stream path, which blanks them, this runnable uses the item's own artist,
            // album and year.
            activity.infoArtist = track.artist;
            activity.infoAlbum = track.album;
            activity.infoYear = track.year;
            activity.infoShoutcast = "";
            activity.infoDescription = track.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Closes the progress dialog when there is no track to get info for.
     */
    private static class ErrorRunnable implements Runnable {
        private final Audio359376 activity;

        ErrorRunnable(Audio359376 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Removes the progress dialog before the toast so the screen is not left waiting for a
            // fetch that never started.
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(activity, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        }
    }
}
