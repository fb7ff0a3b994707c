/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback by sending intents to a bound AudioService while AudioCacheService handles
 * downloads and cached files. The list is either built at once from resource arrays or obtained
 * from Audio360433_PlaylistManager, which loads, expands and saves it and reports back through
 * local broadcasts handled by PlaylistManagerReceiver. onStart binds both services and registers
 * the three receivers, and onStop undoes each step. The shared `playlist` field is compared with
 * the service's list through isPlayingThisPlaylist to decide whether a control talks to the
 * service or only moves the local cursor. Track info dialogs are filled by background lookups
 * whose results land in the trackInfo fields, which are saved and restored across recreation.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/** Audio playlist activity. */
public class Audio360433 extends AndromoActivity
            implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                       PlaylistAdapter.ItemMenuListener {
    private static boolean enabledFlag = true;
    /**
     * Stays -1 until onCreate resolves it through AppInfo.getStationNameId; the share actions use
     * it for their fallback text when no track text could be built.
     */
    int stationNameId = -1;

    // Context menu groups.
    private final static int MENU_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm group values are also used as permission request codes
     * by requestSetAsSound, and onRequestPermissionsResult and onActivityResult map them back, so
     * they must stay distinct from RC_WRITE_SETTINGS_PERMISSIONS (50).
     */
    private final static int MENU_NOTIFICATION = 2;
    private final static int MENU_ALARM = 3;
    private final static int MENU_SHARE = 4;
    private final static int MENU_TRACK_INFO = 6;
    /**
     * Groups from 11 upward are handled in onContextItemSelected like the others: the group picks
     * the action and the menu item id carries the track position.
     */
    private final static int MENU_PLAY = 11;
    private final static int MENU_DOWNLOAD = 12;
    private final static int MENU_CANCEL_DOWNLOAD = 13;
    private final static int MENU_PLAY_STREAM = 14;
    private final static int MENU_PLAY_GROUP = 15;
    private final static int MENU_PAUSE = 16;
    private final static int MENU_STOP = 17;
    private final static int MENU_RESET = 18;
    private final static int MENU_DELETE = 19;

    /**
     * These hold a sound request while a permission dialog or the system settings screen is in
     * front; -1 means nothing is pending, and every outcome (grant, denial, cancel, unrelated
     * result) resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * One Toast is created lazily and reused by showToast, which only replaces its text, so quick
     * repeated mode toggles update a single message.
     */
    private Toast toast = null;
    /**
     * Starting tint for the controls; applyColorTheme overwrites it from the toolbar theme in
     * onCreate and from the palette color in onToolbarSwatchReady.
     */
    private int accentColor = 0xDFFFFFFF;
    private int defaultIconColor = 0xDFFFFFFF;

    /**
     * The list this screen shows; the manager's broadcasts may replace it, and matches() against
     * the service's list decides whether the transport controls drive the service or only this
     * object.
     */
    private Playlist playlist;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton pauseButton;
    /**
     * Last text written by setTrackTitleText; it is saved under STATUS_TEXT and compared with
     * R.string.no_track to decide whether a stop should blank the title.
     */
    private String statusText;
    private View trackInfoView;

    /**
     * Toggled on every blink tick; the visibility applied is the value from before the toggle, so
     * ticks alternate between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * lookup callbacks run on that thread and may touch dialogs and views.
     */
    private final Handler handler = new Handler();

    private ImageButton playButton;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();
    
    /**
     * Each time the controller runs this runnable it flips the elapsed-time text between visible
     * and invisible; startBlinking is used while playback is paused and stopBlinking forces the
     * text back to visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
                        : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Only set between onServiceConnected and onDestroy, so every caller checks it for null before
     * use.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * A receiver field is null whenever it is not registered: onStart creates and registers only
     * null ones and onStop unregisters and nulls them, so the field doubles as the registration
     * flag.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Callbacks for the playback service binding started by onStart or playTrackAt.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                    IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceReference yields the
            // AudioService instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Brings the seek bar, time texts and play/pause buttons in line with the service
            // before the playlist is reconciled below.
            updateSeekBar();

            // A service that was already paused when the screen came back makes the elapsed time
            // start flashing at once.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist =
                        audioService.getPlaylist();
                // If the service holds a non-empty list that matches ours, the service's own
                // instance is adopted so both sides share one object with its current index and
                // state; if the service holds nothing, ours is handed to it; a non-matching list
                // is left alone in the service.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the AUTOPLAY_TRACK extra wins over a pending
                // play-from-start; each request is consumed once so a reconnect does not restart
                // playback.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Shuffle and repeat icons are redrawn from the stored modes, which may differ from
            // what the layout first showed.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference remains until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Callbacks for the cache service binding started in onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                    IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The cache service is pointed at audio_cache.dat first, and then mergeAndDelete is
            // called with the file named after this activity.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio360433_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            progressUpdater = null;
        }
    };

    /**
     * Refreshes the seek bar and elapsed time once a second; it reposts itself only while the
     * service reports playing, so the chain ends on pause or stop and updateSeekBar or a Playing
     * broadcast starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            final int currentPosition = audioService.getPosition();
            // A position of -1 means the service has none; the time text then reads 0:00.
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /** Returns a name for the Audio activity.
      * @return the Audio activity name, as a String. */
    @Override
    protected String getActivityTypeForAnalytics() {
        // Label the base class reports as the activity type.
        return "Audio";
    }

    /** Returns the activity title as a String, for analytics. */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio360433_activity_title);
    }

    /** Returns whether the activity should handle the custom window color. */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * "Audio" lowercased plus "_event" gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /** Returns the name corresponding to the specified sound type, as a
      * String. */
    private String getSoundTypeName(int type) {
        // Only the three RingtoneManager types are mapped; any other value throws
        // IllegalArgumentException, and setTrackAsSound passes only these three.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /** Clears and reloads the playlist View. */
    private void refreshPlaylistView() {
        // The first call creates the adapter with this activity as click and menu listener; later
        // calls only swap the playlist. Nothing happens until onCreate has found the RecyclerView.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this,
                    playlist, R.layout.audio_list_row_audio360433));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position saved by savePlaylistPosition in onPause is restored from the
        // activity's private preferences, defaulting to the top.
        final SharedPreferences prefs =
                getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(SAVED_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play only starts if the service is stopped or is paused on another playlist, so a
        // track that is playing, or this list's own paused track, is never interrupted. For
        // example, with the service playing another list, isStopped and isPaused are both false,
        // nothing starts and autoPlayTrack is still reset to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean ownService = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !ownService)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no explicit track and nothing pending the method ends here, leaving
                // autoPlayPending untouched.
                if (!autoPlayPending) {
                    return;
                }
                boolean ownService = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !ownService)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /** Stops the refresh button animation. */
    private void stopRefreshAnimation() {
        // Collapsing the action view ends the spinner; clearing refreshAnimating keeps
        // onCreateOptionsMenu from restarting it.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Url compared by isNewUrl, saved and restored under LAST_BAD_URL.
     */
    volatile String lastBadUrl;

    /** Returns the share text for the specified track. */
    private String formatTrackTitle(AudioItem item) {
        // Builds "Title (Artist, Album, Year) uri", adding only the non-empty detail fields and
        // the separators between them, then wraps the text in R.string.listening_to. For example,
        // title Song, artist A, no album, year 2001 and a uri gives "Song (A, 2001) " followed by
        // the uri. With no title the uri alone is used, and a null item wraps an empty string.
        String title = "";
        if (item != null) {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                String details = "";
                if (artist != null && artist.length() > 0) {
                    details += artist;
                }
                if (album != null && album.length() > 0) {
                    if (details.length() > 0) {
                        details += ", ";
                    }
                    details += album;
                }
                if (year != null && year.length() > 0) {
                    if (details.length() > 0) {
                        details += ", ";
                    }
                    details += year;
                }
                if (details.length() > 0) {
                    trackName = trackName + " (" + details + ")";
                }
                if (item.hasUri()) {
                    title = (trackName.length() > 0 ? trackName + " " : trackName) + item.uri;
                } else {
                    title = trackName;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /** Fills the track info fields from the item and the stream metadata. */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Empty metadata is detected by comparing with the StreamMetadata.empty() instance by
        // reference, so only that exact object counts as no data.
        String shoutcast;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            // With a non-empty stream description the dialog title becomes the item title, a blank
            // line and the description; the status block lists online state, current and unique
            // listeners, peak, maximum and bitrate on separate lines.
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getDescription().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getDescription()
                    : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(metadata.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared so onPrepareDialog hides those rows for a stream.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Shows the track info dialog for a live stream. */
    void showShoutcastInfo(final AudioItem item, final StreamMetadata metadata) {
        // Runs from the StreamInfoTask callback; clearing the pending task and item first means a
        // later cancel of the progress dialog has nothing left to cancel.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // The dialog swap is posted to the main-thread handler: the progress dialog is
            // removed, the fields are filled, scroll resets to the top and the info dialog is
            // shown.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(ID_GETTING_TRACK_INFO_DIALOG);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(ID_TRACK_INFO_DIALOG);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /** Returns whether the url differs from the last failed one. */
    private boolean isNewUrl(String url) {
        // A null url never counts as new; any other url is new unless it equals lastBadUrl. With
        // lastBadUrl null, a non-null url always counts as new.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Shuffle on only tints the current drawable with the accent; every other mode resets the
     * shuffle drawable and uses the default tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(defaultIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(defaultIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat drawable with the default tint, ONE_TRACK the repeat-one drawable in
     * accent, and ALL_TRACKS the repeat drawable in accent.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(defaultIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(defaultIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both modes are read back through the getters, which prefer the stored preferences.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * The local list takes the mode first and is reshuffled when shuffle is turned on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        // The service's list is reshuffled only when hasSameTracks reports it differs from the
        // local one; when the two fields hold one shared instance it was already shuffled just
        // above.
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean hasDiffs = true;
                if (playlist != null) {
                    hasDiffs = !audioPlaylist.hasSameTracks(playlist);
                }
                if (hasDiffs) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // The mode name is written to the app-wide preferences with commit, which writes
        // synchronously before returning.
        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Menu callers pass null and get no toast; the on-screen indicator passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The mode goes to the service and the local list, then is stored under REPEAT_MODE so
     * getRepeatMode returns it next time.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateSeekBar() {
        // The view is looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // The bar is disabled unless the service is bound and playing this screen's playlist, so
        // dragging cannot seek another list's track.
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            return;
        }
        seekBar.setEnabled(true);

        // The maximum is the track duration, so progress and position share the same unit as the
        // service's getPosition.
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // After playTrackAt nulls trackTitleView, this call writes the new track's title.
            if (trackTitleView == null) {
                setTrackTitleText(audioService.getCurrentTitle());
            }

            final int currentPosition = audioService.getPosition();
            final String currentTime;
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                currentTime = TimeFormatter.format(currentPosition);
            } else {
                seekBar.setProgress(0);
                currentTime = "0:00";
            }
            setCurrentTimeText(currentTime);

            final int totalTime = audioService.getDuration();
            final String totalTimeString;
            // An unknown duration of -1 shows as 0:00 instead of being formatted.
            if (totalTime != -1) {
                totalTimeString = TimeFormatter.format(totalTime);
            } else {
                totalTimeString = "0:00";
            }
            setTotalTimeText(totalTimeString);

            // Starts the once-a-second refresh only when the service is actually playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Only user drags act; when another playlist is playing the drag just changes the
                // shown time and does not seek.
                if (fromUser && audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // audioService is non-null here because of the early return above.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /** Resets the seek bar and the current time text. */
    private void resetSeekBar() {
        // Looks the bar up if onStop cleared the field, then zeroes the progress and time text.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Forcing the text visible keeps it from being left hidden when blinking stops on an invisible
     * tick.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Starts playing the track at the specified position. */
    private void playTrackAt(int position) {
        // The local cursor moves even when nothing else happens; playback needs an adapter row at
        // that position and a bound service.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null
                && audioService != null) {
            // The service gets this list before the play intent so TRACK_INDEX refers to it;
            // startService keeps playback running after the activity unbinds.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the view field makes the next updateSeekBar write the title of the newly
            // started track.
            trackTitleView = null;
            // If the service was never bound, the same intent is used to bind, and
            // onServiceConnected then updates the seek bar.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /** Hands the newly loaded playlist to the audio service, keeping its current track. */
    private void onPlaylistRestored(Playlist newPlaylist) {
        // Nothing happens without a bound service and a new list; with no service list the new
        // list is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list is not the current local one but matches the new one,
                // the service's current track is located in the new list: the service index is
                // kept if it still points at the playing item, otherwise the item is searched for
                // by identity and then by uri. For example, service index 3 holding B while C
                // plays, and C at 5 in the new list, gives 5.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state so rows show the right
                // playing or paused marker.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as the RecyclerView no-position value are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry stores the track position as its item id and the action as its group, which
        // onContextItemSelected reads back; an invalid position gives an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with a phone radio.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_RINGTONE, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_NOTIFICATION, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_ALARM, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_SHARE, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no track position and goes to the base class.
        final int menuId = item.getItemId();
        if (menuId == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        // Track info sets pendingItem and opens the progress dialog; onPrepareDialog starts the
        // actual lookup for that item.
        if (groupId == MENU_TRACK_INFO) {
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(menuId);
                if (audioItem != null) {
                    audioItem.source.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(ID_GETTING_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }

        // On API 23 and above, writing a system sound first needs the write-settings grant from
        // the system screen; after that, or on older versions, requestSetAsSound handles the
        // storage permission.
        switch (groupId) {
            case MENU_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        requestSetAsSound(MENU_RINGTONE, menuId);
                    } else {
                        requestWriteSettingsPermission(MENU_RINGTONE, menuId);
                    }
                    return true;
                }
                break;
            case MENU_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        requestSetAsSound(MENU_NOTIFICATION, menuId);
                    } else {
                        requestWriteSettingsPermission(MENU_NOTIFICATION, menuId);
                    }
                    return true;
                }
                break;
            case MENU_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        requestSetAsSound(MENU_ALARM, menuId);
                    } else {
                        requestWriteSettingsPermission(MENU_ALARM, menuId);
                    }
                    return true;
                }
                break;
            // Shares the formatted track text as a plain-text ACTION_SEND; a null list or missing
            // item shows an error toast and falls through to the final return.
            case MENU_SHARE:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null) {
                            String audioText = formatTrackTitle(audioItem);
                            if (audioText.length() == 0) {
                                audioText = getString(R.string.listening_to,
                                        AppInfo.getStationName(this, stationNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, audioText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Playing a cacheable, non-live track means downloading it first; the play intent is
            // wrapped in a PendingIntent that the cache side fires once the file is ready.
            case MENU_PLAY:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(menuId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        // PendingIntents that differ only in extras are treated as equal, so fresh
                        // request codes from IdGenerator keep each play and load intent separate.
                        final int intentId = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        Intent audioIntent =
                                new Intent("com.garvavan.dev.dangdut.koplo.karaoke.audio.action.PLAY",
                                        null, this, AudioService.class);
                        audioIntent.putExtra(
                                "com.garvavan.dev.dangdut.koplo.karaoke.extra.TRACK_INDEX",
                                menuId);
                        audioIntent.putExtra(
                                "com.garvavan.dev.dangdut.koplo.karaoke.extra.PLAYER_TYPE",
                                0);
                        if (currentPlaylist != null) {
                            audioIntent.putExtra(
                                    "com.garvavan.dev.dangdut.koplo.karaoke.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        audioIntent.putExtra(
                                "com.garvavan.dev.dangdut.koplo.karaoke.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio360433_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra(
                                    "com.garvavan.dev.dangdut.koplo.karaoke.extra.TITLE",
                                    title);
                        }
                        // A nested PendingIntent for a playlist load is attached so the service
                        // can obtain the list when it is started from the download.
                        final Intent load =
                                Audio360433_PlaylistManager.createLoadIntent(this,
                                        PREFS_FILENAME);
                        audioIntent.putExtra(
                                "com.garvavan.dev.dangdut.koplo.karaoke.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), load, 0));
                        final PendingIntent pendingIntent =
                                PendingIntent.getService(this,
                                        intentId, audioIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY set and the play PendingIntent carries the same request.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true,
                                    pendingIntent);
                        } else {
                            final Intent downloadIntent = new Intent(
                                    "com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.garvavan.dev.dangdut.koplo.karaoke.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra(
                                    "com.garvavan.dev.dangdut.koplo.karaoke.extra.AUTOPLAY",
                                    true);
                            downloadIntent.putExtra(
                                    "com.garvavan.dev.dangdut.koplo.karaoke.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(downloadIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            // Same download path as play, but with AUTOPLAY false and no play intent.
            case MENU_DOWNLOAD:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(menuId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                            return true;
                        }
                        final Intent audioIntent = new Intent(
                                "com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        audioIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FROM_URI", audioItem.uri);
                        audioIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.AUTOPLAY", false);
                        startService(audioIntent);
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; otherwise the case breaks out.
            case MENU_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(menuId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case MENU_PLAY_STREAM:
            case MENU_PLAY_GROUP:
                playTrackAt(menuId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the service plays this list and the chosen row is its
            // current track.
            case MENU_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(menuId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                    return true;
                }
                break;
            case MENU_STOP:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(menuId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                    return true;
                }
                break;
            // The current track is rewound in the service; in both branches a bound cache service
            // has the stored progress for that track url set to 0, and the list is redrawn.
            case MENU_RESET:
                if (audioService != null && playlist != null) {
                    boolean updateNeeded = false;
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUrl(menuId), 0);
                        }
                        updateNeeded = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getTrackUrl(menuId), 0);
                        updateNeeded = true;
                    }
                    if (updateNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // A bound cache service deletes directly; otherwise a DELETE intent is started with
            // the track uri.
            case MENU_DELETE:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(menuId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(audioItem.uri);
                            return true;
                        }
                        final Intent audioIntent = new Intent(
                                "com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        audioIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FROM_URI", audioItem.uri);
                        startService(audioIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every case that breaks ends here, so those selections are consumed even when no action
        // ran; only the default case reaches the base class.
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int viewId = view.getId();
        // Play hands this list to the service and starts it at the local current index, or 0
        // without a playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                final Intent intent =
                        new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(
                        "com.garvavan.dev.dangdut.koplo.karaoke.extra.PLAYER_TYPE",
                        0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                final Intent intent =
                        new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                final Intent intent =
                        new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // While the service plays this list, previous and next go to the service; otherwise
            // only the local cursor moves and the list is redrawn, so the next play starts from
            // there.
            if (isPlayingThisPlaylist()) {
                final Intent intent =
                        new Intent(audioService.getPrevAction(),
                                null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent intent =
                        new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The indicator toggles between sequential and shuffle and shows a toast with the new
            // state.
            final Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
            final Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reset to false in onCreate; refreshPlaylistView and onServiceConnected consume it by playing
     * from track 0.
     */
    private boolean autoPlayPending;
    /**
     * Set true when a non-config instance is retained and false again in onPause.
     */
    private boolean retainingInstance;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the receivers and onStop unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio360433_activity_title);

        // The stub is replaced by the music_controls layout; with NO_ID the inflated root keeps
        // the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control routes its clicks to this activity's onClick, which tells them apart by
        // view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }


        // The list keeps a fixed size and a vertical LinearLayoutManager, which
        // savePlaylistPosition and refreshPlaylistView use for the scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationNameId == -1) {
            stationNameId = AppInfo.getStationNameId(this);
        }

        boolean forceRefresh = false;
        // A pending track lookup saved in the bundle sets forceRefresh, so the playlist is
        // reloaded with a max age of 0 below and the lookup resumes in onPrepareDialog.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadUrl = savedInstanceState.getString(LAST_BAD_URL);
            pendingItem = savedInstanceState.getParcelable(GETTING_STATION_INFO);
            if (pendingItem != null) {
                forceRefresh = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESC);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        // AUTOPLAY_TRACK selects a track to start once list and service are ready; -1 means none.
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable list is requested from it with a one-day max
        // age, or 0 while track info is being restored; the answer comes as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast.
        if (!Audio360433_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio360433_track_types,
                    R.array.Audio360433_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                long maxAge;
                if (!showingTrackInfo && !forceRefresh) {
                    maxAge = android.text.format.DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built directly from the resource arrays with the stored
                // modes and shown at once, with no manager round trip.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio360433/playlist_827305_495624_360433";
                final Playlist.PlaylistExpander expander = builder.fromResources(this,
                        R.array.Audio360433_track_files,
                        R.array.Audio360433_track_titles,
                        R.array.Audio360433_track_descriptions,
                        R.array.Audio360433_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is still working, expandability is recomputed only on a fresh
            // start; on recreation the restored value stands.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio360433_track_types,
                                R.array.Audio360433_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio360433_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
            // A list the manager already holds is shown until its broadcast brings the next one.
            if (Audio360433_PlaylistManager.getCurrentPlaylist() != null) {
                playlist = Audio360433_PlaylistManager.getCurrentPlaylist();
                refreshPlaylistView();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyColorTheme to take the color from the toolbar theme.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: the info dialog keeps its inflated view in trackInfoView so
        // onPrepareDialog can fill it each time it is shown.
        switch (id) {
            case ID_TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo so the saved state
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case ID_GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels a running lookup and forgets its
                        // item.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(ID_GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each row group (heading, divider and text) is shown only when its field is non-empty,
        // otherwise all three are hidden; the title falls back to R.string.track_has_no_title.
        if (id == ID_TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll offset saved in onSaveInstanceState is applied in a posted
                        // runnable, after the text has been laid out.
                        if (scrollView != null) {
                            // Restore the scroll position once the text is laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == ID_GETTING_TRACK_INFO_DIALOG) {
            // The progress dialog starts the lookup for pendingItem: live streams query stream
            // metadata, assets read their own file, and anything else is looked up by uri.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // A stream url equal to lastBadUrl gets no new query and shows empty metadata at
                    // once.
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;
                        // The task's callback passes the metadata to showShoutcastInfo, which
                        // swaps the dialogs on the main thread.
                        StreamInfoTask task = new StreamInfoTask(
                                new StreamInfoTask.DialogCallback() {
                                    @Override
                                    public void onMetadata(StreamMetadata metadata) {
                                        showShoutcastInfo(item, metadata);
                                    }
                                });
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showShoutcastInfo(item, StreamMetadata.empty());
                    return;
                }
                pendingItem = item;
                final TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A null info gives empty strings for every field.
                        String title = info != null ? info.title : "", artist = info != null ? info.artist : "", album = info != null ? info.album : "", year = info != null ? info.year : "";
                        removeDialog(ID_GETTING_TRACK_INFO_DIALOG);
                        pendingTask = null;
                        pendingItem = null;
                        // An empty title from the lookup falls back to the item's own title;
                        // description always comes from the item.
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(ID_TRACK_INFO_DIALOG);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;
                    try {
                        final String url = item.uri;
                        final String folder = playlist != null ? playlist.folder : null;
                        // The asset path joins the playlist folder and uri: folder music and uri
                        // a.mp3 give music/a.mp3, while a null or empty folder gives just a.mp3.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(ID_GETTING_TRACK_INFO_DIALOG);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(ID_TRACK_INFO_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }
                UrlInfoTask task = new UrlInfoTask(listener);
                pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to look up, so the progress dialog is removed
            // in a posted runnable that runs after showDialog has returned.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(ID_GETTING_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A cancelled AsyncTask does not reach onPostExecute, so the lookup result is not
        // delivered to this instance.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        // Only managed lists react: an EXPANDED status starts a new expansion and a SAVED status
        // reloads with a one-day max age.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            final PlaylistStatus status =
                    Audio360433_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(android.text.format.DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved so onCreate can reload with max age 0 and onPrepareDialog can
        // restart the lookup.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_STATION_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_URL, lastBadUrl);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESC, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The playback mode is read from the podcast preferences on every start.
        playerType = PodcastPreferences.getPlaybackMode(this);

        // serviceBinding stops a second bind while the first is still pending; a START intent
        // binds with BIND_AUTO_CREATE so the service is created if needed.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent =
                    new Intent("com.garvavan.dev.dangdut.koplo.karaoke.audio.action.START",
                            null, this, AudioService.class);
            intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.PLAYER_TYPE",
                    0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes the return value of bindService, so a bind that cannot start is
            // tried again on the next onStart.
            cacheBound = bindService(new Intent("com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Player broadcasts cover state, now-playing text, position, track change and errors; they
        // are received only between onStart and onStop.
        if (audioReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.STATE_CHANGED");
            filter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
                    new IntentFilter("com.garvavan.dev.dangdut.koplo.karaoke.Audio360433.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.Audio360433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.Audio360433.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.Audio360433.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.Audio360433.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the service may be connected; with no service the bar is just disabled until
        // onServiceConnected calls this again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved only when the manager owns it and is not already saving or expanding.
        if (playlistExpandable &&
                !Audio360433_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that is still pending, and both flags are cleared so
        // onStart binds afresh.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so later calls look them up again in the current layout.
        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int controlsColor) {
        // A toolbar color of -1 leaves the controls background unchanged; the controls color is
        // still applied.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout controls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyColorTheme(controlsColor);
    }

    /** Returns whether the audio service is playing this activity's playlist. */
    private boolean isPlayingThisPlaylist() {
        // True only with a bound service and a local list that matches the one the service holds.
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /** Returns whether the file exists in the cache. */
    private static boolean isCachedFile(Audio360433 activity,
                                        String key) {
        // False when the cache service is unbound or the key is null or empty; otherwise the file
        // at the path the service derives from the key must exist.
        return activity.cacheService != null && key != null && key.length() > 0
                && new File(activity.cacheService.getCachePath(key)).exists();
    }

    /** Updates the cache states of the playlist's tracks. */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Reconciles each tracked cache record with the cache settings, the files on disk and the
         * playing track, and reports true if any record changed so onPostExecute redraws the list.
         */
        Audio360433 activity;

        @Override
        protected final Boolean doInBackground(Void... voids) {
            boolean result = false;
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                final boolean isQueueEnabled = CacheSettings.isQueueEnabled();
                if (activity.audioService != null) {
                    final boolean isAudioServicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // current item for the isSameTrack test.
                    final AudioItem currentItem = isAudioServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    // isCancelled is checked per track so cancelling from onStop stops the loop
                    // between tracks.
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String key = item.uri;
                            final boolean isSameCurrentItem = item.isSameTrack(currentItem);
                            if (activity.cacheService.isTracked(key)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(key);
                                // A protected record loses protection when caching is off or its
                                // file is gone; an unprotected DOWNLOADED record gains protection
                                // when caching is on and its file exists, otherwise it falls back
                                // to NONE.
                                if (cacheItem.isProtected) {
                                    if (!isCacheEnabled ||
                                            !Audio360433.isCachedFile(activity, cacheItem.path)) {
                                        // Remove protection and set as unprotected
                                        activity.cacheService.setProtected(key, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCacheEnabled &&
                                            Audio360433.isCachedFile(activity, cacheItem.path)) {
                                        // Add protection
                                        activity.cacheService.setProtected(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads resume when queueing is enabled, for cacheable
                                // non-live tracks; PLAYING or STREAMING records that are not the
                                // service's current track become STOPPED.
                                if (isQueueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Resume the queued download.
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isAudioServicePlaylist || !isSameCurrentItem)) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing, or PAUSED while paused.
                            if (isAudioServicePlaylist && isSameCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the protection pass runs.
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String key = item.uri;
                            if (activity.cacheService.isTracked(key)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.isProtected) {
                                    if (!isCacheEnabled ||
                                            !Audio360433.isCachedFile(activity, cacheItem.path)) {
                                        // Remove protection and set as unprotected
                                        activity.cacheService.setProtected(key, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCacheEnabled &&
                                            Audio360433.isCachedFile(activity, cacheItem.path)) {
                                        // Add protection
                                        activity.cacheService.setProtected(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn only for an uncancelled run that changed something.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results for load, expand and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.garvavan.dev.dangdut.koplo.karaoke.Audio360433.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the local list is replaced: true when the service is bound and
                // its list is null or matches the old local list. An unbound service gives false.
                boolean isServicePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)) {
                    isServicePlaylist = false;
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist =
                        Audio360433_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list takes the current modes so the stored preferences win over
                    // whatever the file held.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    onPlaylistRestored(playlist);

                    refreshPlaylistView();
                    updateModeIcons();
                    // The adopted list is saved back through the manager, which also makes it the
                    // manager's current list.
                    savePlaylist();
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // With the service already paused on this list, the elapsed time starts
                    // flashing.
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.garvavan.dev.dangdut.koplo.karaoke.Audio360433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is built anew from the resources.
                expandPlaylist();
            } else if ("com.garvavan.dev.dangdut.koplo.karaoke.Audio360433.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isServicePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)) {
                    isServicePlaylist = false;
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist expandedPlaylist =
                        Audio360433_PlaylistManager.getCurrentPlaylist();
                // Same adoption as the load case, without saving, since expandPlaylist asked the
                // manager to save after expanding.
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    onPlaylistRestored(playlist);

                    refreshPlaylistView();
                    updateModeIcons();
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.garvavan.dev.dangdut.koplo.karaoke.Audio360433.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.garvavan.dev.dangdut.koplo.karaoke.Audio360433.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with PlaylistStatus.valueOf, which throws on any name
                // that is not a constant; only an expansion error changes the screen, by stopping
                // the spinner.
                final String status =
                    intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.STATUS");
                if (status == null) {
                    return;
                }
                final PlaylistStatus playlistStatus =
                    PlaylistStatus.valueOf(status);
                switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts about another playlist are ignored so they cannot overwrite this screen's
            // controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.STATE_CHANGED".equals(action)) {
                final String state =
                        intent.getStringExtra(
                                "com.garvavan.dev.dangdut.koplo.karaoke.extra.STATE");
                intent.getIntExtra(
                        "com.garvavan.dev.dangdut.koplo.karaoke.extra.PLAYER_TYPE",
                        0);
                final AudioService.PlayerState playerState =
                        AudioService.PlayerState.valueOf(state);
                // Preparing shows the title and pause button and resets the time; Stopped resets
                // the bar and shows play; Playing restarts the once-a-second refresh; Paused shows
                // play and starts flashing the time.
                switch (playerState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getCurrentTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop unless it already reads R.string.no_track.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their playing markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar and the time text directly, between the
                // once-a-second ticks.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra(
                            "com.garvavan.dev.dangdut.koplo.karaoke.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String nowPlayingText =
                        intent.getStringExtra(
                                "com.garvavan.dev.dangdut.koplo.karaoke.extra.NOW_PLAYING_TEXT");
                String newStatusText;
                // Empty now-playing text shows R.string.no_track; non-empty text is blanked when
                // the service is stopped and the title does not already read no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    newStatusText = nowPlayingText;
                    if (audioService != null &&
                            audioService.getPlayerState() ==
                            AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        newStatusText = "";
                    }
                } else {
                    newStatusText = getString(R.string.no_track);
                }
                setTrackTitleText(newStatusText);
            } else if ("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra(
                                "com.garvavan.dev.dangdut.koplo.karaoke.extra.ERROR_MESSAGE");
                // Error messages replace the track title.
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Track requested through AUTOPLAY_TRACK; -1 means none.
     */
    private int autoPlayTrack = -1;

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position, player state and current track are stored in the activity's private
        // preferences each time the screen pauses.
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * True when the list is built and stored by the playlist manager instead of directly from
     * resources.
     */
    private boolean playlistExpandable;
    /**
     * Set when the spinner should run but the refresh menu item does not exist yet;
     * onCreateOptionsMenu starts it later.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh item in the options menu; only managed lists need it.
     */
    private boolean needRefresh;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi progressUpdater;

    private boolean serviceBound = false;
    /**
     * True from bindService until onStop, so onStart does not bind a second time.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound;

    private CacheSyncTask cacheSyncTask;

    private int toolbarColor;

    /**
     * Display rotation taken in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /** Intent extra with the track to play automatically. */
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
            
    private PlaybackMode playerType = PlaybackMode.STREAM;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The refresh item is kept only when needRefresh is set, and a spinner requested before
        // the menu existed starts now.
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing the
     * dialog calls the cancel listener.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /** Requests permission to set the specified track as a ringtone, notification
      * sound or alarm sound. */
    private void requestSetAsSound(int requestCode, int trackIndex) {
        // The request is stored before any dialog so a later grant can resume it; the menu group
        // is the permission request code, which onRequestPermissionsResult maps back to a sound
        // type.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, OK requests the permission and cancel or dismiss
            // clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(
                    R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio360433.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    return;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    return;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
            return;
        }
        // With storage permission already granted the sound is set at once and the pending request
        // is cleared.
        switch (requestCode) {
            case MENU_RINGTONE:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_NOTIFICATION:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_ALARM:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result names only the request code, so the track comes from pendingTrackIndex; a
        // denial does nothing, and the pending request is cleared for every code.
        switch (requestCode) {
            case MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void setTrackAsSound(int position, int soundType) {
        // Checks run in order: storage mounted, list present, valid index, not a live stream, and
        // for ringtones a phone radio; each failure shows a toast naming the sound type or the
        // error.
        final String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (item.source.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // SetRingtoneService receives the item, the playlist folder and the sound type; it reports
        // back through the broadcasts SetRingtoneReceiver is registered for.
        final Intent ringtoneIntent =
                new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.AUDIO_ITEM",
                item);
        ringtoneIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        ringtoneIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.RINGTONE_TYPE",
                soundType);
        startService(ringtoneIntent);
    }

    /** Returns whether write to system settings is allowed. */
    private boolean canWriteSystemSettings() {
        // Below API 23 the write-settings permission is granted at install time, so only newer
        // versions need the runtime check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /** Requests permission to write to system settings. */
    private void requestWriteSettingsPermission(final int requestCode,
            final int trackIndex) {
        // The system screen gives back no grant result, so onActivityResult checks
        // canWriteSystemSettings again under RC_WRITE_SETTINGS_PERMISSIONS.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent settingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data uri names the package whose write-settings switch the
                                // system screen should show.
                                settingsIntent.setData(
                                        Uri.parse("package:com.garvavan.dev.dangdut.koplo.karaoke"));
                                startActivityForResult(settingsIntent,
                                        RC_WRITE_SETTINGS_PERMISSIONS);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /** Displays the specified message as a Toast. */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }

        // The Toast is created with empty text and then reused; empty or null messages never reach
        // it.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /** Expands the playlist and updates the view. */
    private void expandPlaylist() {
        // The manager's current list is first set to a built playlist carrying the id, modes and
        // owner class, then the EXPAND intent passes the four resource arrays and the file name.
        final Intent intent = new Intent(
                "com.garvavan.dev.dangdut.koplo.karaoke.Audio360433.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio360433_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio360433/playlist_827305_495624_360433";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio360433_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio360433_track_files);
        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio360433_track_titles);
        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio360433_track_descriptions);
        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio360433_track_types);
        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.FILENAME",
                PREFS_FILENAME);
        // Asking the manager to save after expanding is why the PLAYLIST_EXPANDED handler does not
        // save.
        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The spinner starts now, or is deferred until the refresh menu item exists.
        startRefreshAnimation();
    }

    /** Loads the playlist and updates the view. */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; onCreate passes 0 as
        // the max age while track info is being restored.
        final Intent intent = new Intent(
                "com.garvavan.dev.dangdut.koplo.karaoke.Audio360433.PlaylistManager.action.LOAD",
                null, this, Audio360433_PlaylistManager.class);
        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.FILENAME",
                PREFS_FILENAME);
        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /** Saves the playlist. */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.garvavan.dev.dangdut.koplo.karaoke.Audio360433.PlaylistManager.action.SAVE",
                null, this, Audio360433_PlaylistManager.class);
        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.FILENAME",
                PREFS_FILENAME);
        // The list is put into the manager before the SAVE intent starts so the service finds it
        // when it runs.
        Audio360433_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Saves the playlist position as a preference. */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, stored as 0 so refreshPlaylistView scrolls to the
            // top.
            int scrollIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == -1) {
                scrollIndex = 0;
            }
            final SharedPreferences prefs =
                    getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(SAVED_LIST_INDEX, scrollIndex);
                    if (playlist != null) {
                        // playlist.playerState is written by name next to the current index.
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** Returns the audio preferences. */
    private SharedPreferences getAppPreferences() {
        // A named preferences file holds the shuffle and repeat modes, separate from
        // getPreferences, which holds the scroll position.
        return getSharedPreferences("com.garvavan.dev.dangdut.koplo.karaoke.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /** Returns the repeat mode from the preferences, defaulting to Off. */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // Because OFF is the default for getString, a mode is found whenever the preferences
            // exist and the fallbacks below apply only without them; valueOf throws on a stored
            // name that is not a constant.
            final String savedMode =
                    prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(savedMode);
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

    /** Returns the shuffle mode from the preferences, defaulting to Sequential. */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // Same lookup as the repeat mode, with SEQUENTIAL as the default name.
            final String savedMode =
                prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(savedMode);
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

    private MenuItem refreshMenuItem;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This item shows a no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh stores the scroll position, then rebuilds the list through the manager.
                savePlaylistPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                {
                    String audioText = "";

                    // Share prefers the service's current title, unless it is no_track, plus the
                    // current item's uri; without a track it uses the local current item, and
                    // finally the station name.
                    if (audioService != null && audioService.hasTrack()) {
                        String name = audioService.getCurrentTitle();
                        if (name != null && name.length() > 0 &&
                                !name.equals(getString(R.string.no_track))) {
                            audioText = getString(R.string.listening_to, name);
                        }

                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.hasUri()) {
                            if (audioText.length() > 0) {
                                audioText += " ";
                            }
                            audioText += currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        audioText = formatTrackTitle(playlist.getCurrentItem());
                    }
                    if (audioText.length() == 0) {
                        audioText = getString(R.string.listening_to,
                                AppInfo.getStationName(this, stationNameId));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, audioText);
                    startActivity(intent);
                    handled = true;
                }
                break;
            // The shuffle entries leave handled false, so the base class also sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (handled) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu entry matching the stored mode is checked each time the menu opens.
        final int shuffleItemId;
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                final Playlist.ShuffleMode mode = getShuffleMode();
                shuffleItemId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleMenu.findItem(shuffleItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        final int repeatItemId;
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        // The base class asks this to decide whether the parent screen can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent resultData) {
        // Returning from the settings screen resumes the stored request, which goes on to the
        // storage permission, or drops it when writing is still not allowed.
        if (requestCode == RC_WRITE_SETTINGS_PERMISSIONS) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSetAsSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /** Returns whether the device has telephony capability. */
    private boolean hasTelephony() {
        // Defaults to true when no TelephonyManager is available; PHONE_TYPE_NONE means the device
        // has no phone radio.
        boolean result = true;
        final TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            final int phoneType = telephonyManager.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /** Starts the refresh action item animation. */
    private void startRefreshAnimation() {
        boolean animationNeeded = false;

        // Without the menu item the request is remembered in refreshAnimating for
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            animationNeeded = true;
        }

        refreshAnimating = animationNeeded;
    }

    /**
     * The view is found lazily and cached.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void applyColorTheme(int color) {
        // -1 takes the primary color of the toolbar theme; if that theme cannot be resolved the
        // accent keeps its previous value.
        if (color == -1) {
            final int themeResId =
                    ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemeWrapper(this, themeResId));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        // Indicator tint defaults to the accent and becomes the theme's secondary color when the
        // toolbar theme resolves.
        this.defaultIconColor = this.accentColor;
        final int themeResId =
                ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.defaultIconColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemeWrapper(this, themeResId), this.accentColor);
        }

        // Play, pause, previous, next, title and time texts take the accent; shuffle and repeat
        // take the default icon color until updateShuffleIcon or updateRepeatIcon recolors them by
        // mode.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor,
                PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor,
                PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor,
                PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor,
                PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(defaultIconColor,
                PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(defaultIconColor,
                PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /** Sets the specified text as the status text view's text. */
    private void setTrackTitleText(String text) {
        // statusText is stored even when the view is missing, so onSaveInstanceState still keeps
        // it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible; pause only while playing this screen's
        // playlist.
        final boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Saved and restored; while true, onCreate reloads with max age 0 and onPrepareDialog fills
     * the info dialog.
     */
    boolean showingTrackInfo;

    private static final String STATUS_TEXT = "StatusText";

    private static final String REPEAT_MODE = "REPEAT_MODE";

    private static final String SAVED_LIST_INDEX = "listIndex";

    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * File name given to the playlist manager for load, save, expand and the load intent used by
     * context-menu play.
     */
    static final private String PREFS_FILENAME = "Audio360433_playlist.json";

    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * The item whose info is being fetched and its running lookup; both are cleared once results
     * arrive or the dialog is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;

    private static final String GETTING_STATION_INFO = "GettingTrackInfo";

    private static final String LAST_BAD_URL = "LastBad7Html";

    /**
     * Written by setTrackInfo or the lookup listener, read by onPrepareDialog, and saved across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESC = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY =
        "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION =
        "NeedRefreshAction";

    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Request code for the write-settings screen, distinct from the menu group codes 1 to 3 used
     * for permission requests.
     */
    private static final int RC_WRITE_SETTINGS_PERMISSIONS = 50;

    /**
     * Ids for the managed track-info and progress dialogs.
     */
    static final int ID_TRACK_INFO_DIALOG = 2;
    static final int ID_GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Each flag gates one share or sound entry in the options or context menu and the matching
     * case in the selection handlers.
     */
    private boolean shareActionEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;
}
