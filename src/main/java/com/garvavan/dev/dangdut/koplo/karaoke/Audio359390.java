/*
 * Runs one playlist screen around a shared AudioService. On creation it builds a fixed list from
 * resource arrays, or, for a list with a podcast, asks Audio359390_PlaylistManager to load or
 * expand it and waits for the manager's broadcast. Each list that arrives is shown and, through
 * syncServicePlaylist, handed to the service when the service holds none or plays this list.
 * onStart binds both services and registers three local receivers, and onStop undoes all of it.
 * Controls act on the service only while isPlayingPlaylist is true. Context-menu actions either
 * run the track info lookup through two managed dialogs or set a system sound after the settings
 * and storage permission steps.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Playlist screen. AudioService is bound to read its state and hand it the playlist, and is
 * commanded by Intents; AudioCacheService keeps downloaded copies; Audio359390_PlaylistManager
 * loads, expands and saves the list file. The track info dialog is filled by the helper classes
 * beside this file: Audio359390_StreamInfoCallback (a stream's status), _TrackInfoCallback (a
 * track's tags), _ShowTrackRunnable (the item's own fields) and _ErrorRunnable (nothing to look up).
 */
public class Audio359390
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {
    /**
     * Static, so the package manager's answer is shared by every instance of this screen for the
     * life of the process.
     */
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static final String PACKAGE = "com.garvavan.dev.dangdut.koplo.karaoke";
    /**
     * Actions, extras and broadcast names are all built by appending to these prefixes, for
     * example BROADCAST + "STATE_CHANGED" in onStart's filter.
     */
    private static final String EXTRA = PACKAGE + ".extra.";
    private static final String BROADCAST = PACKAGE + ".broadcast.";
    private static final String CACHE_ACTION = PACKAGE + ".AudioCache.action.";
    /** The manager's actions and broadcasts start with this; its extras with MANAGER_EXTRA. */
    private static final String MANAGER = Audio359390_PlaylistManager.getActionPrefix();
    private static final String MANAGER_EXTRA = PACKAGE + ".PlaylistManager.extra.";
    /**
     * Given to every list that newPlaylistBuilder makes; downloadAndPlay passes it on as
     * playlist.id in the PLAYLIST_ID extra.
     */
    private static final String PLAYLIST_ID = "Audio359390/playlist_827305_495624_359390";
    /**
     * The file that the manager loads, expands into and saves. downloadAndPlay's load
     * PendingIntent names it too.
     */
    private static final String PLAYLIST_FILE = "Audio359390_playlist.json";
    /** 24 hours: the age up to which the saved list is used. */
    private static final long PLAYLIST_MAX_AGE = 86400000L;
    /**
     * The request code of the system's write-settings screen. A storage permission request has the
     * RingtoneManager type of the sound to set (1, 2 or 4) as its code.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /** Managed dialogs; the helper files use these too. */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /** Context menu groups of this screen; PlaylistAdapter adds the cache groups 11 to 19. */
    private static final int GROUP_RINGTONE = 1, GROUP_NOTIFICATION = 2, GROUP_ALARM = 3, GROUP_SHARE = 4,
            GROUP_TRACK_INFO = 6;

    /**
     * The app label's resource id, read in onCreate; share falls back to this name when there is
     * nothing to describe.
     */
    private int stationNameId;
    /** The text of the title line, kept across a rotation. */
    private String statusText;
    /**
     * The sound type and row chosen, carried across the permission steps; -1 when none is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /** The track info dialog's content, kept across a rotation. */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set true just before the info dialog is shown, set false by its OK and cancel, and saved so
     * a recreated screen can prepare the dialog again.
     */
    boolean showingTrackInfo;
    /** The track whose info is being looked up; a recreated screen looks it up again. */
    AudioItem gettingTrackInfo;
    /**
     * The running lookup. It is cancelled when the progress dialog is cancelled or the screen is
     * destroyed, and set to null by clearTrackInfoState.
     */
    TrackInfoTask trackInfoTask;
    /** A stream whose status page is known to be missing; its status is not asked for again. */
    volatile String lastBadUrl;
    /**
     * Inflated in onCreateDialog; null until the info dialog is first made, so refreshInfoViews
     * returns early before then.
     */
    private View trackInfoView;
    /** -1 with bit 29 cleared: not -1, which applyToolbarColors reads as the theme's colour. */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Equal to activeColor until applyToolbarColors reads the toolbar theme's secondary colour.
     */
    private int inactiveColor = activeColor;
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * Set when bindService is called and cleared in onStop. It covers the gap before
     * onServiceConnected sets serviceBound, so onStart does not bind twice.
     */
    private boolean bindRequested;
    private AudioCacheService cacheService;
    /**
     * The result of bindService, so onStop unbinds only a connection that was actually made.
     */
    private boolean cacheBound;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * All three receivers are registered in onStart and unregistered in onStop, so broadcasts
     * reach only a started screen.
     */
    private final BroadcastReceiver audioServiceReceiver = new AudioServiceReceiver();
    private final BroadcastReceiver ringtoneReceiver = new SetRingtoneReceiver();
    private final BroadcastReceiver playlistReceiver = new PlaylistManagerReceiver();
    /**
     * Made once and reused by showToast, so a new message replaces the one showing instead of
     * queueing behind it.
     */
    private Toast toast;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    private View playButton;
    private View pauseButton;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Null until the arrays are built or the manager delivers a list. Every assignment is followed
     * by the adapter taking the list, except the service swap, which hands it to the adapter
     * directly.
     */
    private Playlist playlist;
    /** A list with a podcast, which the manager expands; only it has the Refresh action. */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /** A refresh started before the menu exists shows its spinner once the menu is made. */
    private boolean startProgressWhenReady;
    /** The track that the intent's "AutoPlayTrack" extra asks to play; -1 for none. */
    private int autoPlayTrack = -1;
    /**
     * Read again in every onStart, so a mode changed elsewhere applies when the screen comes back.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    private boolean blinkVisible;
    /** Made on the main thread, so what is posted to it runs there. */
    private final Handler uiHandler = new Handler();

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service object, which this screen then calls
            // directly while bound.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            if (playlist != null) {
                // The service takes our list when it holds none; when it plays our list, we show
                // its instance, with its current track and state. Another screen's list stays.
                Playlist servicePlaylist = audioService.getPlaylist();
                // Example: a fresh service with an empty list takes this one, at startIndex 0 and
                // with auto play off. A service already playing a list that matches lends its own
                // instance instead.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // The adapter already exists here, because every path that sets playlist has
                    // also run refreshAdapter.
                    playlist = servicePlaylist;
                    ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
                }
                // An AutoPlayTrack request may have been waiting for the service; now the list and
                // the service are both present.
                playPendingTrack();
            }
            // Runs even without a list; isPlayingPlaylist is then false, so the seek bar stays
            // disabled and the play button shows.
            bindSeekBar();
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // The cache map is shared by the screens; this screen's own old map is merged into it.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio359390_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /** Blinks the current time while playback is paused. */
    private final BlinkController blinkTimer = new BlinkController(() -> {
        // blinkVisible starts false, so the first tick hides the time and sets it true, the second
        // shows it, and so on while paused.
        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
    });

    /** Follows the position once a second while playing. */
    private final Runnable progressRunnable = () -> {
        if (audioService != null) {
            showPosition(audioService.getPosition());
            if (audioService.isPlaying()) {
                // It reposts itself only while playing, so the chain ends on pause. bindSeekBar
                // and onStop remove it first, so two chains never run at once.
                seekBar.postDelayed(this.progressRunnable, 1000L);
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
        // Answered once per process by the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent classes come from a resource array; AndromoActivity's Up starts the first
        // one.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // False, so AndromoActivity's onCreate calls onToolbarSwatchReady(-1, -1) before the
        // controls are inflated.
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the controls' background as it is.
        if (swatchColor != -1) {
            findViewById(R.id.music_controls).setBackgroundColor(swatchColor);
        }
        applyToolbarColors(textColor);
    }

    /**
     * Colours the controls: -1 takes the toolbar theme's colour. The shuffle and repeat indicators
     * take the theme's secondary colour, shown while their mode is off.
     */
    private void applyToolbarColors(int color) {
        // A toolbarTheme of 0 is treated as none. With a colour of -1, activeColor then keeps its
        // current value and inactiveColor becomes equal to it.
        int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (color != -1) {
            activeColor = color;
        } else if (toolbarTheme != 0) {
            activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeWrapper(this, toolbarTheme));
        }
        inactiveColor = toolbarTheme != 0
                ? ThemeUtils.getSecondaryColor(ThemeUtils.getThemeWrapper(this, toolbarTheme), activeColor) : activeColor;
        // The instanceof checks skip views that are not there yet. During super.onCreate the
        // controls are still a ViewStub, so only the call at the end of onCreate colours them.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            View view = findViewById(id);
            if (view instanceof ImageView) {
                ((ImageView) view).setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }
        for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total}) {
            View view = findViewById(id);
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(activeColor);
            }
        }
        // indicator_shuffle is absent before the stub is inflated, and the indicator methods cast
        // without a null check, so they run only once it exists.
        if (findViewById(R.id.indicator_shuffle) != null) {
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio359390_activity_title);
        // The controls are inflated here, after AndromoActivity's onCreate, so the colouring done
        // there found nothing; the applyToolbarColors(-1) call at the end of this method repeats
        // it.
        ViewStub stub = findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        // With NO_ID the controls keep the id of their own layout.
        stub.setInflatedId(View.NO_ID);
        stub.inflate();
        trackTitleView = findViewById(R.id.track_title);
        timeCurrentView = findViewById(R.id.time_current);
        timeTotalView = findViewById(R.id.time_total);
        playButton = findViewById(R.id.play);
        pauseButton = findViewById(R.id.pause);
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle,
                R.id.indicator_repeat}) {
            // Every control-bar button reports to onClick below.
            findViewById(id).setOnClickListener(this);
        }
        seekBar = findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only a drag seeks, and only in this screen's list; the time follows the drag.
                if (fromUser && isPlayingPlaylist()) {
                    audioService.seekTo(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        stationNameId = AppInfo.getStationNameId(this);
        // While the info dialog shows or is being filled, the saved list is taken at any age.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // These bundle keys are spelled the same way in onSaveInstanceState; renaming one
            // means renaming both.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBadHtml");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = showingTrackInfo || gettingTrackInfo != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
            if (savedInstanceState.getString("StatusText") != null) {
                // The title line is set only when a text was saved; otherwise the layout's own
                // text stays.
                setTrackTitle(savedInstanceState.getString("StatusText"));
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Restored so the menu knows whether to offer Refresh before the manager answers.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            // Only a fresh start plays the track the intent names, not a recreation.
            autoPlayTrack = getIntent().getIntExtra("AutoPlayTrack", -1);
        }
        // An expandable list (one with a podcast) comes from the manager: the saved file, else the
        // arrays expanded. A fixed list is built from the arrays here. While the manager is busy,
        // its broadcast brings the list.
        if (!Audio359390_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio359390_track_types,
                    R.array.Audio359390_track_files);
            if (playlistExpandable) {
                // Example: a list saved 30 hours ago is refused under PLAYLIST_MAX_AGE (24 hours),
                // which leads to a new expansion, but it is accepted with 0.
                loadPlaylist(restoringTrackInfo ? 0L : PLAYLIST_MAX_AGE);
            } else {
                // A fixed list has no podcast to expand, so it is built in place and shown at
                // once, with no manager round trip.
                playlist = newPlaylistBuilder().fromResources(this,
                        R.array.Audio359390_track_files, R.array.Audio359390_track_titles,
                        R.array.Audio359390_track_descriptions, R.array.Audio359390_track_types).build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // A recreated screen already has the flag from the bundle; a fresh one works it
                // out from the arrays.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio359390_track_types, R.array.Audio359390_track_files);
            }
            if (Audio359390_PlaylistManager.isExpanding(this)) {
                // The manager is still expanding, so the spinner starts now or is deferred until
                // the menu exists.
                updateRefreshMenu();
            }
            // A list the manager already holds is shown until its broadcast brings the next one.
            if (Audio359390_PlaylistManager.getCurrentPlaylist() != null) {
                showPlaylist(Audio359390_PlaylistManager.getCurrentPlaylist());
            }
        }
        // The hardware volume keys then change the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Colours the just-inflated controls with the theme's colours; the call made during
        // super.onCreate came too early for them.
        applyToolbarColors(-1);
    }

    /**
     * A builder of this screen's list: its id, this class as owner, the saved modes.
     */
    private Playlist.PlaylistExpander newPlaylistBuilder() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = PLAYLIST_ID;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The modes come from the shared preferences, so a rebuilt list keeps the user's shuffle
        // and repeat settings.
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        return builder;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Runs from AndromoActivity's posted call, after the content is laid out.
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio359390_activity_title);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        outState.putString("LastBadHtml", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog shows; otherwise the last stored
        // value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putString("StatusText", statusText);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read on each start; playTrack consults it to decide between downloading first and
        // playing at once.
        playbackMode = PodcastPreferences.getPlaybackMode(this);
        // bindRequested keeps a second bind out while one is pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running, so the connection arrives
            // even on a cold start.
            bindService(new Intent(PACKAGE + ".audio.action.START", null, this, AudioService.class),
                    serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start and paired with the unbind in onStop.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
        filter.addAction(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(BROADCAST + "POSITION_CHANGED");
        filter.addAction(BROADCAST + "ERROR");
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(MANAGER + "broadcast.ERROR");
        // An intent matches only if all its categories are in this filter; one with no category
        // matches anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
        // Catches up with whatever the service did while this screen was stopped and its receivers
        // were off.
        bindSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An expandable list is read again: expanded again if it was never saved, else loaded.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus listStatus = Audio359390_PlaylistManager.readStatus(this);
            // Any status other than EXPANDED or SAVED leaves the current list as it is.
            if (listStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (listStatus == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Done on every pause, so the row survives even if the screen is then destroyed.
        savePlaylistState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The manager saves an expanded list itself.
        if (playlistExpandable && playlist != null && !Audio359390_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // A bind that is still pending is unbound too, and both flags reset so the next onStart
        // binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        localBroadcastManager.unregisterReceiver(ringtoneReceiver);
        localBroadcastManager.unregisterReceiver(playlistReceiver);
        // Stops the position loop, the blinking and the spinner, which would otherwise keep
        // touching views of a stopped screen.
        seekBar.removeCallbacks(progressRunnable);
        blinkTimer.stop();
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so that it reaches no destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Keeps the first fully shown row, to which refreshAdapter scrolls back.
     */
    private void savePlaylistState() {
        // NO_POSITION, when no row is fully shown or the list is empty, is stored as 0. commit
        // writes the value before returning.
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        getPreferences(Context.MODE_PRIVATE).edit()
                .putInt("listIndex", firstVisible == RecyclerView.NO_POSITION ? 0 : firstVisible).commit();
    }

    /** The preferences of the audio screens: the shuffle and repeat modes. */
    private SharedPreferences getPrefs() {
        // Unlike getPreferences, which holds listIndex for this activity alone, this file is
        // opened by name.
        return getSharedPreferences(PACKAGE + ".AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The controls show the service's track while it plays this screen's list; otherwise the seek
     * bar is disabled.
     */
    private void bindSeekBar() {
        // Removed first so that a second call cannot start a second position loop.
        seekBar.removeCallbacks(progressRunnable);
        boolean ours = isPlayingPlaylist();
        seekBar.setEnabled(ours);
        // ours already implies audioService is not null, so every audioService call guarded by it
        // is safe from null.
        updatePlayButtons(ours && audioService.isPlaying());
        if (ours && audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            setTrackTitle(audioService.getCurrentTitle());
            showPosition(audioService.getPosition());
            setTotalTime(TimeFormatter.format(audioService.getDuration()));
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        } else if (ours) {
            showPosition(0);
        }
        // A paused service shows its time blinking, just as the Paused broadcast does.
        if (ours && audioService.isPaused()) {
            blinkTimer.start();
        }
    }

    /**
     * True when the service plays this screen's list; most controls act on the service only then.
     */
    private boolean isPlayingPlaylist() {
        // Each control checks this before touching the service; it is false before binding and
        // before a list exists.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /** Shows a position; -1, unknown, shows as 0:00. */
    private void showPosition(int position) {
        seekBar.setProgress(Math.max(position, 0));
        setCurrentTime(TimeFormatter.format(position));
    }

    private void setCurrentTime(String time) {
        timeCurrentView.setText(time);
    }

    private void setTotalTime(String time) {
        timeTotalView.setText(time);
    }

    private void setTrackTitle(String title) {
        // Kept in statusText so onSaveInstanceState can restore the title line after a rotation.
        statusText = title;
        trackTitleView.setText(title);
    }

    /** Exactly one of play and pause shows. */
    private void updatePlayButtons(boolean isPlaying) {
        playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ((ImageView) findViewById(R.id.indicator_shuffle)).setColorFilter(
                shuffleMode == Playlist.ShuffleMode.SHUFFLE ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    /** ONE_TRACK shows the repeat-one icon; the others the plain repeat icon. */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        indicator.setImageResource(repeatMode == Playlist.RepeatMode.ONE_TRACK
                ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
        indicator.setColorFilter(repeatMode == Playlist.RepeatMode.OFF ? inactiveColor : activeColor,
                PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the shuffle mode of this screen's list and of the service's, and saves it.
     * @param info The message to show, or null for none
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String info) {
        // Switching shuffle on shuffles again; the service's list only when it is another one.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        // When the service holds this very instance, the first block has already changed it.
        if (servicePlaylist != null && servicePlaylist != playlist) {
            servicePlaylist.shuffleMode = shuffleMode;
            // A different instance holding the same tracks as ours keeps its order; one with other
            // tracks, or any list when ours is null, is reshuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Stored as the enum's name, which getPlaylistMode reads back with valueOf; the default is
        // SEQUENTIAL.
        getPrefs().edit().putString("PLAYLIST_MODE", shuffleMode.name()).commit();
        showToast(info);
    }

    /**
     * Sets the repeat mode of the service and of this screen's list, and saves it.
     * @param info The message to show, or null for none
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String info) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        getPrefs().edit().putString("REPEAT_MODE", repeatMode.name()).commit();
        showToast(info);
    }

    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        return Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    /** The control bar's buttons. */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null && playlist != null) {
                // The service is handed this list first, so it plays from it; a paused track goes on.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
                // The list's current row, so a row reached with prev and next while another list
                // played is where playback starts.
                intent.putExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                sendCommand(audioService.getPauseAction());
            }
        } else if (id == R.id.prev || id == R.id.next) {
            // While the service plays another list, these only move this list's current row.
            if (isPlayingPlaylist()) {
                sendCommand(id == R.id.prev ? audioService.getPrevAction() : audioService.getNextAction());
            } else if (playlist != null) {
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    // MANUAL is the advance mode for a user's step, as opposed to one at the end
                    // of a track.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                longToast(getString(R.string.error_no_playlist));
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                // ALL_TRACKS, or any other mode, goes back to OFF.
                default:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            }
        }
    }

    /** Sends the service a command without extras. */
    private void sendCommand(String action) {
        startService(new Intent(action, null, this, AudioService.class));
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Plays a row: the service is handed this list and told to play it. In the podcast download
     * mode, a remote track not yet downloaded is downloaded first and played when it is there.
     */
    private void playTrack(int index) {
        if (playlist == null) {
            return;
        }
        // The current row moves even when the service is not bound yet; the row is then only
        // marked and nothing plays.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        // Example: in DOWNLOAD mode, a cacheable remote file that is not on disk is downloaded
        // first. A live stream, an uncacheable item or a file already cached plays at once.
        if (playbackMode == PlaybackMode.DOWNLOAD && item.isCacheable() && !item.source.isLiveStream()
                && !cacheFileExists(item.uri)) {
            downloadAndPlay(index, item);
            return;
        }
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", index);
        startService(intent);
        bindSeekBar();
    }

    /**
     * Plays the track that the intent asked for, once the list and the service are both here,
     * unless the service is busy with another list.
     */
    private void playPendingTrack() {
        if (autoPlayTrack >= 0 && playlist != null && audioService != null) {
            // Plays when the service is stopped, or paused on another list. A service that is
            // playing, or paused on this list, is left alone.
            if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist())) {
                playTrack(autoPlayTrack);
            }
            // Cleared either way, so the intent's request runs at most once.
            autoPlayTrack = -1;
        }
    }

    /** True when the cache holds a downloaded file for the uri. */
    private boolean cacheFileExists(String uri) {
        // Both the cache's record and the file on disk must exist; a record whose file is gone
        // counts as not cached.
        return cacheService != null && cacheService.isCached(uri) && new File(cacheService.getCachePath(uri)).exists();
    }

    /**
     * Downloads a track to the cache, and has AudioService play it when the download is done: the
     * play command names this list, and the manager loads the list for a service that lost it.
     */
    private void downloadAndPlay(int index, AudioItem item) {
        Intent playIntent = new Intent(PACKAGE + ".audio.action.PLAY", null, this, AudioService.class);
        playIntent.putExtra(EXTRA + "TRACK_INDEX", index);
        playIntent.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
        playIntent.putExtra(EXTRA + "TITLE", item.title);
        // Request codes of their own keep the two PendingIntents apart.
        playIntent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(),
                Audio359390_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE), PendingIntent.FLAG_IMMUTABLE));
        // The play command rides inside the download command as its AUTOPLAY_INTENT, and the
        // list-load command rides inside the play command.
        startService(cacheIntent("DOWNLOAD", item.uri).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), playIntent, PendingIntent.FLAG_IMMUTABLE)));
    }

    /** A command to AudioCacheService about a track. */
    private Intent cacheIntent(String action, String uri) {
        // Every cache command names its track by the FROM_URI extra.
        return new Intent(CACHE_ACTION + action, null, this, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri);
    }

    /**
     * The group says what to do (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share); the item
     * id is the row.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // A row without an item gets no menu at all.
        if (item == null) {
            return;
        }
        menu.setHeaderTitle(item.title);
        // The row index is stored as the item id, so onContextItemSelected finds the row without
        // keeping any state.
        menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        // Only a phone has a ringtone.
        if (hasTelephony()) {
            menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        menu.add(GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        menu.add(GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
    }

    /**
     * This screen's row actions, and the cache and player actions (11 to 19) that PlaylistAdapter
     * offers for a remote track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        int group = menuItem.getGroupId();
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item == null) {
            longToast(getString(R.string.error_could_not_get_selected_item));
            return true;
        }
        switch (group) {
            case GROUP_TRACK_INFO:
                // Preparing the progress dialog starts the lookup.
                gettingTrackInfo = item;
                // onPrepareDialog starts the lookup for gettingTrackInfo, so the field must be set
                // before this call.
                showDialog(DIALOG_GETTING_TRACK_INFO);
                break;
            case GROUP_RINGTONE:
            case GROUP_NOTIFICATION:
            case GROUP_ALARM:
                // Example: GROUP_ALARM (3) maps to RingtoneManager.TYPE_ALARM; that type is also
                // the permission request code used later.
                int type = group == GROUP_RINGTONE ? RingtoneManager.TYPE_RINGTONE
                        : group == GROUP_NOTIFICATION ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_ALARM;
                // The settings permission is asked for first, then storage.
                if (canWriteSettings()) {
                    setAsSystemSound(type, position);
                } else {
                    requestSettingsPermission(type, position);
                }
                break;
            case GROUP_SHARE:
                share(describeItem(item));
                break;
            // Download, then play when the download is done, as playTrack does in download mode.
            case 11:
                downloadAndPlay(position, item);
                break;
            // Download only, with no play afterwards.
            case 12:
                startService(cacheIntent("DOWNLOAD", item.uri));
                break;
            // Without a bound cache service there is nothing to cancel, and the tap does nothing.
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(item.uri);
                }
                break;
            case 14:
            // Both groups play the row the same way.
            case 15:
                playTrack(position);
                break;
            case 16:
            case 17:
                // Pause and stop act on the row the service plays.
                if (isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
                    sendCommand(group == 16 ? audioService.getPauseAction() : audioService.getStopAction());
                }
                break;
            case 18:
                // Rewind: the row the service plays goes back to its start, and the cache forgets
                // how far the track was played.
                if (isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
                    audioService.seekTo(0);
                }
                // The saved progress is reset even when this row is not the one playing.
                if (cacheService != null) {
                    cacheService.setProgress(item.uri, 0);
                }
                break;
            case 19:
                // The cache service deletes the downloaded copy of the row's track.
                startService(cacheIntent("DELETE", item.uri));
                break;
            default:
                // Any other group goes to the framework.
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets a row's track as a system sound once storage may be written, asking for that first.
     * @param type RingtoneManager's type of sound, also the request code of the permission request
     */
    private void setAsSystemSound(int type, int index) {
        // Stored before any prompt, so the rationale dialog and onRequestPermissionsResult can
        // pick up the sound again.
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            setRingtone(index, type);
            clearPendingSound();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request), (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Same request code as the direct request below: the sound type kept in
                    // pendingType.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            pendingType);
                } else {
                    clearPendingSound();
                }
            });
        } else {
            // The request code is the sound type, which onRequestPermissionsResult compares with
            // pendingType. Example: an alarm gives code 4, and a grant with code 4 sets the alarm
            // sound for pendingIndex.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
    }

    /**
     * Asks the user to let the app change system settings; onActivityResult goes on from there.
     */
    private void requestSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // The package: URI opens this app's page of the system settings screen;
                // onActivityResult continues from REQUEST_WRITE_SETTINGS.
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + getPackageName())), REQUEST_WRITE_SETTINGS);
            } else {
                clearPendingSound();
            }
        });
    }

    private void clearPendingSound() {
        pendingType = -1;
        pendingIndex = -1;
    }

    /** A question whose OK goes on and whose cancel drops the pending sound. */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick) {
        // Both buttons share one listener, which tells them apart by which; dismissing the dialog
        // any other way goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(dialog -> clearPendingSound())
                .create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The permission itself is read again; the result code says nothing of it.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // Goes back into setAsSystemSound, which now moves on to the storage step.
            if (canWriteSettings() && pendingType != -1) {
                setAsSystemSound(pendingType, pendingIndex);
            } else {
                clearPendingSound();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any other request code belongs to a different request and is passed on.
        if (requestCode != pendingType) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty result array, which the system delivers when the request is interrupted, counts
        // as refused.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setRingtone(pendingIndex, pendingType);
        }
        clearPendingSound();
    }

    private boolean canWriteSettings() {
        // Before Android 6 (M) the manifest grant is enough; from then on the user grants this on
        // a settings page.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /** False only for a device that says it has no phone. */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Has SetRingtoneService set a row's track as a system sound; it answers SetRingtoneReceiver.
     */
    private void setRingtone(int index, int ringtoneType) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // The checks run in this order: storage mounted, then a valid row, then not a live stream.
        // Each failure names the sound type in a long toast.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            longToast(getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)));
        } else if (item == null) {
            longToast(getString(R.string.error_could_not_get_selected_item));
        } else if (item.source.isLiveStream()) {
            longToast(getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)));
        } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
            // The list's folder goes along with the item so the service can find the track's file.
            intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, playlist.folder);
            intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, ringtoneType);
            startService(intent);
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Any type other than ringtone and notification is named as an alarm sound.
        return getString(ringtoneType == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone
                : ringtoneType == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound);
    }

    /** Tells the user whether the sound was set. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            longToast(getString(SetRingtoneService.BROADCAST_RINGTONE_SET.equals(intent.getAction())
                    ? R.string.Audio359390_sound_set : R.string.Audio359390_sound_not_set));
        }
    }

    /**
     * Asks the manager for the saved list; it answers PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     * @param maxAgeMillis The oldest list to take; 0 for any
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(MANAGER + "action.LOAD", null, this, Audio359390_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Has the manager build the list again from the arrays, each podcast read anew, and save it;
     * it answers PLAYLIST_EXPANDED or ERROR. The spinner turns meanwhile.
     */
    private void expandPlaylist() {
        // The manager's current list is first replaced by one built only from this screen's id,
        // owner and modes; the arrays travel in the intent.
        Audio359390_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
        Intent intent = new Intent(MANAGER + "action.EXPAND", null, this, Audio359390_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio359390_track_files);
        intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio359390_track_titles);
        intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio359390_track_descriptions);
        intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio359390_track_types);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        // With this set, an expanded list is written to PLAYLIST_FILE, which later loads and
        // onRestart's SAVED status rely on.
        intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

    private void savePlaylist() {
        // The list is passed through the manager's static field, because the SAVE intent carries
        // only the file name.
        Audio359390_PlaylistManager.setCurrentPlaylist(playlist);
        startService(new Intent(MANAGER + "action.SAVE", null, this, Audio359390_PlaylistManager.class)
                .putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE));
    }

    /** Turns the refresh spinner, now or as soon as the menu is made. */
    private void updateRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            // Cleared so that a later onCreateOptionsMenu does not start the spinner again.
            startProgressWhenReady = false;
        } else {
            // Example: an expansion started in onCreate, before onCreateOptionsMenu has run, gets
            // its spinner when the menu is made.
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /** Shows this screen's list in the rows, scrolled to the row shown last. */
    private void refreshAdapter() {
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once; later lists are swapped into it.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio359390));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
        // Returns to the row kept by savePlaylistState, or to 0 when none was kept.
        layoutManager.scrollToPosition(getPreferences(Context.MODE_PRIVATE).getInt("listIndex", 0));
        // The list has just become available, so an AutoPlayTrack request that was waiting for it
        // can run now.
        playPendingTrack();
    }

    /**
     * Shows the list the manager delivered, with the saved modes; the service playing this list
     * goes on with the new copy.
     */
    private void showPlaylist(Playlist loaded) {
        loaded.repeatMode = getRepeatMode();
        loaded.shuffleMode = getPlaylistMode();
        // The playback notification opens this screen for it.
        loaded.ownerClassName = getClass().getName();
        playlist = loaded;
        // Runs before refreshAdapter, so the service and the rows end up showing the same instance
        // with the same current index.
        syncServicePlaylist(loaded);
        refreshAdapter();
        bindSeekBar();
    }

    /**
     * Hands a new copy of this screen's list to the service when it holds none or plays this
     * list; the track it plays, found by item or by uri, stays current with its state.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // A service playing another screen's list keeps that list.
            if (!servicePlaylist.matches(newPlaylist)) {
                return;
            }
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
                // Example: the service plays an item that was row 2 of the old list and is row 5
                // of the new copy, so row 5 becomes current. An item not found as an object is
                // looked up by its uri.
                int index = newPlaylist.indexOf(current);
                newPlaylist.setCurrentIndex(index != -1 ? index : newPlaylist.indexOf(current.uri));
            }
            // The player state is copied so the rows show it on the current row.
            newPlaylist.playerState = audioService.getPlayerState();
        }
        // A service with no list simply takes the new one, with no index or state copied.
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /** The playlist manager's answers. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // Nothing saved, or too old: the arrays are expanded.
                expandPlaylist();
            } else if ((MANAGER + "broadcast.ERROR").equals(action)) {
                // STATUS holds an enum name; error statuses other than these two leave the spinner
                // as it is.
                PlaylistStatus status = PlaylistStatus.valueOf(intent.getStringExtra(MANAGER_EXTRA + "STATUS"));
                if (status == PlaylistStatus.ERROR_EXPANDING || status == PlaylistStatus.CANCELLED_EXPANDING) {
                    stopRefreshAnimation();
                }
            } else {
                // PLAYLIST_LOADED and PLAYLIST_EXPANDED both leave the list in the manager's
                // current playlist.
                Playlist loaded = Audio359390_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    showPlaylist(loaded);
                }
                if ((MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                    stopRefreshAnimation();
                }
            }
        }
    }

    /** Follows the service while it plays this screen's list. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about another screen's list are ignored entirely.
            if (!isPlayingPlaylist()) {
                return;
            }
            String action = intent.getAction();
            if ((BROADCAST + "STATE_CHANGED").equals(action)) {
                // The time blinks while paused only.
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
                // STATE holds the name of an AudioService.PlayerState value.
                switch (AudioService.PlayerState.valueOf(intent.getStringExtra(EXTRA + "STATE"))) {
                    case Preparing:
                        // While preparing, pause shows and the time reads from 0.
                        updatePlayButtons(true);
                        showPosition(0);
                        break;
                    case Playing:
                        // bindSeekBar reads duration and position and restarts the once-a-second
                        // loop.
                        bindSeekBar();
                        break;
                    case Paused:
                        // The progress loop ends by itself, because isPlaying is now false.
                        updatePlayButtons(false);
                        blinkTimer.start();
                        break;
                    default:
                        // Any other state shows play and a position of 0.
                        updatePlayButtons(false);
                        showPosition(0);
                }
                // The rows show the player's state on the current one.
                recyclerView.getAdapter().notifyDataSetChanged();
            } else if ((BROADCAST + "POSITION_CHANGED").equals(action)) {
                // A missing position reads as 0.
                showPosition(intent.getIntExtra(EXTRA + "SEEK_POSITION", 0));
            } else if ((BROADCAST + "NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String text = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
                // A null or empty text shows R.string.no_track instead.
                setTrackTitle(text == null || text.isEmpty() ? getString(R.string.no_track) : text);
            } else if ((BROADCAST + "ERROR").equals(action)) {
                setTrackTitle(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // This override replaces AndromoActivity's, so the three-argument call at the end is what
        // adds About and Settings.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem share = menu.findItem(R.id.share);
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        share.setIcon(R.drawable.ic_share_black_24dp);
        // Only an expandable list can be refreshed; a refresh already running shows its spinner.
        if (playlistExpandable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            // Set to null so that updateRefreshMenu defers instead of touching the removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /** The submenus check the saved modes. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio items are checked from the saved preferences, not from the list, on every menu
        // opening.
        menu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on).setChecked(true);
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Example: ONE_TRACK checks repeat_mode_single, ALL_TRACKS checks repeat_mode_all, and
        // anything else checks repeat_mode_off.
        menu.findItem(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
                : repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off)
                .setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.goto_current_track) {
            if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                longToast(getString(R.string.no_current_track));
            }
        } else if (id == R.id.refresh) {
            // The row position is saved first, so refreshAdapter returns to it when the expanded
            // list arrives.
            savePlaylistState();
            expandPlaylist();
        } else if (id == R.id.shuffle_mode_on || id == R.id.shuffle_mode_off) {
            // A null message means a change from the menu shows no toast.
            setPlaylistMode(id == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL,
                    null);
        } else if (id == R.id.repeat_mode_off || id == R.id.repeat_mode_single || id == R.id.repeat_mode_all) {
            setRepeatMode(id == R.id.repeat_mode_off ? Playlist.RepeatMode.OFF
                    : id == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK : Playlist.RepeatMode.ALL_TRACKS, null);
        } else if (id == R.id.share) {
            share(describePlaying());
        } else if (id == R.id.stop) {
            if (audioService != null) {
                sendCommand(audioService.getStopAction());
            }
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /** Shares "Listening to" what is named, or the app when nothing is. */
    private void share(String what) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // R.string.listening_to is filled with the text; an empty text is replaced by the app's
        // name.
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to,
                what.isEmpty() ? AppInfo.getStationName(this, stationNameId) : what));
        startActivity(intent);
    }

    /** What the service plays, with its address; else this list's current track; else nothing. */
    private String describePlaying() {
        if (audioService != null && audioService.hasTrack()) {
            AudioItem item = audioService.getCurrentItem();
            String what = audioService.getCurrentTitle();
            // Example: title "Live" with an address gives "Live" followed by the address. An empty
            // title leaves just the address once trimmed.
            return item != null && item.hasUri() ? (what + " " + item.uri).trim() : what;
        }
        // With no service track, this list's current item is described; with no list, the text is
        // empty.
        return playlist != null ? describeItem(playlist.getCurrentItem()) : "";
    }

    /**
     * "Title (artist, album, year)" without the empty parts, then the address of a web track; a
     * track without a title is named by its address. Empty for no track.
     */
    private String describeItem(AudioItem item) {
        if (item == null) {
            return "";
        }
        if (item.title == null || item.title.isEmpty()) {
            // A track with no title and no uri is described as empty, so share names the app
            // instead.
            return item.uri != null ? item.uri : "";
        }
        StringBuilder details = new StringBuilder();
        for (String part : new String[]{item.artist, item.album, item.year}) {
            if (part != null && !part.isEmpty()) {
                // Example: artist "A", an empty album and year "1999" give "Song (A, 1999)" for a
                // track titled "Song".
                details.append(details.length() > 0 ? ", " : "").append(part);
            }
        }
        String what = details.length() > 0 ? item.title + " (" + details + ")" : item.title;
        return item.hasUri() ? what + " " + item.uri : what;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_GETTING_TRACK_INFO) {
            // Indeterminate, since the lookup reports no progress.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the lookup.
            progressDialog.setOnCancelListener(dialog -> {
                if (trackInfoTask != null) {
                    trackInfoTask.cancel(true);
                }
                // Cleared so that a recreated screen does not start the lookup again.
                clearTrackInfoState();
                // Removed so that the next request builds a fresh dialog.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
            });
            return progressDialog;
        }
        if (id == DIALOG_TRACK_INFO) {
            // Inflated with each new dialog and kept in trackInfoView for refreshInfoViews and the
            // scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // OK and cancel both clear showingTrackInfo, so a rotation does not prepare the dialog
            // again.
            return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> showingTrackInfo = false)
                    .setOnCancelListener(dialog -> showingTrackInfo = false).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_GETTING_TRACK_INFO) {
            // Each time the progress dialog is prepared, a lookup starts for gettingTrackInfo.
            lookUpTrackInfo(gettingTrackInfo);
        } else if (id == DIALOG_TRACK_INFO && showingTrackInfo) {
            refreshInfoViews();
            // The scroll offset comes back after layout.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            scrollView.post(() -> scrollView.scrollTo(0, trackInfoScrollY));
        }
    }

    /**
     * Looks up a track's info: a stream's status, the tags of an asset or of a remote file. The
     * helper classes take the answer, or its failure, and show the info dialog.
     */
    private void lookUpTrackInfo(AudioItem item) {
        if (item == null) {
            // Posted, like the other fallbacks, so the progress dialog being prepared is shown
            // before the runnable removes it.
            uiHandler.post(new Audio359390_ErrorRunnable(this));
        } else if (item.source.isLiveStream()) {
            // A stream known to have no status page shows its own fields at once.
            if (isNewUrl(item.uri)) {
                StreamInfoTask task = new StreamInfoTask(new Audio359390_StreamInfoCallback(this, item));
                trackInfoTask = task;
                task.execute(item.uri);
            } else {
                // StreamMetadata.empty() makes showTrackInfo show only the item's own fields,
                // without a status block.
                showTrackInfo(item, StreamMetadata.empty());
            }
        } else if (item.isAsset()) {
            String folder = playlist != null ? playlist.folder : null;
            try {
                AssetInfoTask task = new AssetInfoTask(new Audio359390_TrackInfoCallback(this, item));
                // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty
                // folder opens the uri as it is.
                task.execute(getAssets().openFd(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri));
                trackInfoTask = task;
            } catch (IOException e) {
                // An asset that can't be opened shows the item's own fields; posted, so that the
                // progress dialog being prepared is shown before it is removed.
                uiHandler.post(new Audio359390_ShowTrackRunnable(this, item));
            }
        } else {
            UrlInfoTask task = new UrlInfoTask(new Audio359390_TrackInfoCallback(this, item));
            trackInfoTask = task;
            task.execute(item.uri);
        }
    }

    /** False for a stream whose status page is known to be missing, and for no address. */
    private boolean isNewUrl(String url) {
        // Example: with lastBadUrl still null, any non-null address counts as new.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Shows a stream's info: the item's own fields, with the status its server gave, if any.
     * Posted, so that the progress dialog being prepared is shown before it is removed.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        uiHandler.post(() -> {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            // Stale fields and the old task reference are cleared before the new content is filled
            // in.
            clearTrackInfoState();
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
            if (metadata != null && metadata != StreamMetadata.empty()) {
                String separator = System.getProperty("line.separator");
                if (metadata.getDescription().length() > 0) {
                    // Example: a description "Top hits" is appended to the title after two line
                    // separators, so it shows as its own paragraph.
                    trackInfoTitle += separator + separator + metadata.getDescription();
                }
                // The status reads online unless metadata.online is 0. Listeners, peaks, maximum
                // and bitrate follow, one per line.
                trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online
                        : R.string.metadata_status_offline)
                        + separator + getString(R.string.metadata_current_listeners, metadata.currentListeners,
                        metadata.uniqueListeners)
                        + separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                        + separator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                        + separator + getString(R.string.metadata_bitrate, metadata.bitrate);
            }
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
            // This fills a dialog made earlier; the first time, trackInfoView is null and
            // onPrepareDialog fills it instead.
            refreshInfoViews();
            showingTrackInfo = true;
            // Resets the scroll to 0, so onPrepareDialog scrolls the new track's info to the top.
            prepareInfoDialog();
            showDialog(DIALOG_TRACK_INFO);
        });
    }

    /**
     * Forgets the lookup and the info of the last track, so that none of it shows with the next.
     */
    void clearTrackInfoState() {
        // Also forgets the task and the pending item, so a later save does not carry them into a
        // recreated screen.
        trackInfoTask = null;
        gettingTrackInfo = null;
        trackInfoTitle = null;
        trackInfoArtist = null;
        trackInfoAlbum = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
    }

    /** Readies the info dialog for another track: it opens scrolled to its top. */
    void prepareInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the info dialog's views, once made, from the trackInfo fields; an empty part is hidden.
     */
    void refreshInfoViews() {
        // Until the info dialog is created there are no views to fill; the fields are used once it
        // is.
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                trackInfoTitle != null && !trackInfoTitle.isEmpty() ? trackInfoTitle : getString(R.string.track_has_no_title));
        showInfoPart(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showInfoPart(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showInfoPart(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showInfoPart(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showInfoPart(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
    }

    private void showInfoPart(int headingId, int lineId, int textId, String text) {
        // An empty or null part hides its heading, separator line and text together.
        int visibility = text != null && !text.isEmpty() ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /** One toast at a time: a new message replaces the one shown. */
    private void showToast(String message) {
        if (message != null) {
            // Created once, with empty text, then reused for every message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    private void longToast(String message) {
        // A new toast each time, so long messages queue rather than replace each other.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
