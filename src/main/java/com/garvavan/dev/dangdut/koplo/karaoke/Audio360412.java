/*
 * Runs an audio screen that lists a playlist, mirrors playback of a bound AudioService, and offers
 * per-track actions: track info, sharing, caching, and setting a track as a system sound. onStart
 * binds the audio and cache services and registers three local broadcast receivers; onStop undoes
 * all of it. When the service connects, its callback reconciles the activity's playlist with the
 * one the service holds. onCreate picks the playlist from one of three sources: the playlist
 * manager's last list, a JSON file that Audio360412_PlaylistManager loads or expands, or the track
 * resource arrays built at once. PlaylistManagerReceiver installs whatever list the manager
 * broadcasts later. Commands reach the service as intents, its state broadcasts drive the seek
 * bar, buttons, blinking time and title, and shuffle and repeat choices persist in shared
 * preferences.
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
 * Activity for audio playback.
 */
public class Audio360412 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ItemMenuListener {

  /**
   * Set only by serviceConnection once the bind completes and cleared in onDestroy, so every
   * method that uses it checks for null first. Playback commands still travel as startService
   * intents built from the action strings it reports.
   */
  private AudioService audioService;
  /**
   * Cache service reference from cacheConnection. While it is null, cache actions start
   * AudioCacheService with an intent instead of calling it directly.
   */
  private AudioCacheService audioCacheService;

  /**
   * Last text passed to setTrackTitle. It is saved and restored across recreation, and compared
   * with the no_track string to decide whether a stop blanks the title.
   */
  private String statusText;

  /**
   * Created and registered with the local broadcast manager in onStart, then unregistered and
   * nulled in onStop; the null checks in onStart register each receiver at most once.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  private LocalBroadcastManager broadcastManager;

  /**
   * Swatch colour painted behind the music controls; it stays unchanged when onToolbarSwatchReady
   * receives -1.
   */
  private int toolbarColor;
  /**
   * Content view of track info dialog 2, inflated in onCreateDialog and filled in onPrepareDialog;
   * onSaveInstanceState reads the scroll offset from it.
   */
  private View trackInfoView;

  /**
   * Text and scroll offset backing track info dialog 2. The info callbacks fill them,
   * onSaveInstanceState stores them and onCreate reads them back, so a recreated activity can
   * rebuild the same dialog.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Track whose info is being fetched while progress dialog 3 shows. It is saved as a parcelable
   * so a recreated activity knows a fetch was under way, and cleared when an answer or failure
   * arrives.
   */
  AudioItem pendingItem;
  /**
   * Running info task, kept so that cancelling dialog 3 or destroying the activity can cancel it.
   */
  TrackInfoTask currentTask;
  /**
   * Url of the last live stream whose metadata request answered. It is volatile because the task
   * callbacks write it and isNewUrl reads it.
   */
  volatile String lastUrl;

  /**
   * playlistExpandable switches onRestart and onStop to the playlist manager's load, expand and
   * save paths. startPlayPending asks onServiceConnected or refreshList to play track 0.
   * configRetained is true between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean playlistExpandable;
  private boolean startPlayPending;
  private boolean configRetained;

  /**
   * Cache sync task; onStop cancels it and drops the reference.
   */
  private CacheSyncTask refreshTask;

  /**
   * -1 until onCreate looks the station name id up. The share actions fall back to that station
   * name when they have no track text.
   */
  int stationNameId = -1;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action from the options menu, or null before the menu exists or when the action was
   * removed. refreshProgressShowing records that its spinner should expand once the item exists.
   * needRefreshAction decides whether the menu keeps the action at all.
   */
  private MenuItem refreshMenuItem;
  private boolean refreshProgressShowing;
  private boolean needRefreshAction;

  /**
   * List shown in the recycler view. When it matches the service's list it is replaced by the
   * service's own instance, so index and state changes made on either side are seen by both.
   */
  private Playlist playlist;

  // Reference to cache helper
  private AudioCacheApi cacheHelper;

  /**
   * Views cached lazily by the setters below. onStop nulls seekBar and titleView so they are
   * looked up again after a restart.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * True while track info dialog 2 is open; its OK button and cancel listener reset it.
   */
  boolean showingTrackInfo;
  /**
   * Sound request (1 ringtone, 2 notification, 3 alarm) and track position waiting on a permission
   * answer; -1 in both means nothing is waiting.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlaybackMode playerType = PlaybackMode.STREAM;
  /**
   * Single toast reused by showToast.
   */
  private Toast toast = null;
  /**
   * Tints for the control icons, both replaced by applyToolbarTheme. The active tint marks an
   * enabled shuffle or repeat mode, the inactive tint a disabled one.
   */
  private int activeTint = 0xDFFFFFFF;
  private int inactiveTint = 0xDFFFFFFF;

  /**
   * serviceBound becomes true only in onServiceConnected. serviceStarted becomes true as soon as a
   * bind is requested, so a second onStart does not bind again while the first connection is still
   * pending.
   */
  private boolean serviceBound = false;
  private boolean serviceStarted = false;
  /**
   * Flags that decide which context menu and options menu entries are offered and acted on.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * Visibility the blinker applies on its next tick.
   */
  private boolean flashState = false;
  /**
   * Created while the activity is constructed on the main thread, so runnables posted to it may
   * touch dialogs and views.
   */
  private final Handler handler = new Handler();
  private static boolean defaultEnabled = true;
  /**
   * Display rotation read once in onCreate; it stays -1 if no display was returned.
   */
  private int rotation = -1;

  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Track index from the launching intent's AutoPlayTrack extra; -1 means none. Whichever of
   * onServiceConnected or refreshList first has both a playlist and a service plays it and resets
   * it to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Connection to AudioService. On connect it takes the service from the binder, then reconciles
   * playlists. A service with no list gets this one, a matching list is adopted as the shared
   * instance, and a different list is left alone. Queued play requests are served afterwards.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(final ComponentName name, final IBinder binder) {
      // Get service reference
      final ServiceBinder serviceBinder = (ServiceBinder) binder;
      audioService = (AudioService) serviceBinder.serviceReference.get();
      serviceBound = true;

      updateSeekBar();

      // A service that is already paused when the connection arrives starts the time display
      // blinking.
      if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
        // A service already paused when the connection arrives starts the blinker here.
        if (blinker != null) {
          blinker.start();
        }
      }

      // Reconciliation needs both a playlist and the service. Without a playlist, queued play
      // requests wait for refreshList to install one.
      if (playlist != null && audioService != null) {
        final Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          // service has no playlist, so let's add ours
          audioService.setPlaylist(playlist);
          // startIndex is reset to 0 and auto-play turned off, the same preparation every play
          // request in this class makes before the service is told to play.
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.matches(servicePlaylist)) {
          // make sure activity has same playlist instance
          playlist = servicePlaylist;
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          // The adapter is pointed at the adopted instance too, or the list would keep drawing the
          // old copy.
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // An explicit track from the intent wins over the generic start, and both requests are
        // cleared after one play so a later reconnect does not replay. Example: autoPlayTrack 3
        // with startPlayPending true plays track 3 only.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          startPlayPending = false;
        } else if (startPlayPending) {
          // start play of first track in list
          playTrack(0);
          startPlayPending = false;
        }
      }

      // The indicators follow the stored preferences, so they are right even when the service
      // holds another playlist.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
      serviceBound = false;
    }
  };

  private boolean cacheBound;

  /**
   * Connection to AudioCacheService. After binding, the current cache file is set to
   * audio_cache.dat first, and only then is mergeAndDelete called for Audio360412_cache.dat.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // Get service reference and merge cache settings
      ServiceBinder serviceBinder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
      cacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio360412_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheHelper = null;
    }
  };

  /**
   * Tick run by BlinkController that toggles the current time view. With flashState starting
   * false, the first tick hides the time, the second shows it, and so on until a Playing, Stopped
   * or Preparing broadcast stops it and forces the view visible.
   */
  private BlinkController blinker = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (flashState) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        flashState = !flashState;
      }
    }
  });

  /**
   * Polls the service position and reschedules itself every 1000 ms only while the service reports
   * playing, so the loop ends by itself once playback pauses or stops. A position of -1 resets the
   * label to 0:00.
   */
  private Runnable seekRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null && seekBar != null) {
        int seekPosition = audioService.getPosition();
        if (seekPosition != -1) {
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        } else {
          seekBar.setProgress(seekPosition);
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(seekRunnable, 1000);
        }
      }
    }
  };

  /**
   * Builds share text for a track and wraps it in the listening_to string. With no title the uri
   * alone is used. With a title, artist, album and year follow in parentheses, then the uri when
   * hasUri() is true. Example: title Song, artist Band, empty album, year 1999, uri song.mp3 give
   * Song (Band, 1999) song.mp3. A null track gives listening_to with empty text.
   */
  private String describeTrack(AudioItem track) {
    String msg = "";
    if (track != null) {
      String title = track.title;
      if (title == null || title.length() == 0) {
        title = track.uri;
        if (title != null && title.length() > 0) {
          msg = track.uri;
        }
      } else {
        String artist = track.artist;
        String album = track.album;
        String year = track.year;
        final boolean haveArtist = (artist != null && artist.length() > 0);
        final boolean haveAlbum = (album != null && album.length() > 0);
        final boolean haveYear = (year != null && year.length() > 0);

        if (haveArtist || haveAlbum || haveYear) {
          title += " (";
          if (haveArtist) {
            title += artist;
            if (haveAlbum) {
              title += ", " + album;
            }
            if (haveYear) {
              title += ", " + year;
            }
          } else if (haveAlbum) {
            title += album;
            if (haveYear) {
              title += ", " + year;
            }
          } else if (haveYear) {
            title += year;
          }
          title += ")";
        }

        if (track.hasUri()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += track.uri;
        }
        msg = title;
      }
    }
    return getString(R.string.listening_to, msg);
  }

  /**
   * Callback when a playlist item is clicked.
   *
   * @param position Index of the clicked track
   */
  @Override
  public final void onItemClick(final int position) {
    // A negative position is dropped here, so playTrack only receives indexes of zero or more.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Fill the context menu of a playlist item.
   *
   * @param menu     Context menu to fill
   * @param position Index of the track
   */
  @Override
  public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
    // Each entry carries the track position as its item id and the action as its group id: 6 info,
    // 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both. Nothing is
    // added for an invalid index.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem track = playlist.getItem(position);
      if (track != null) {
        menu.setHeaderTitle(track.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry appears only on devices with a phone type, matching the check
      // setAsSound makes before it sets a ringtone.
      if (ringtoneEnabled && hasPhoneService()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Result callback from the write settings screen.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 is the one requestWriteSettingsPermission uses for the system write-settings
    // screen. The result code is ignored: canWriteSettings is asked again, and only a grant moves
    // on to the storage permission step with the remembered request. A denial clears the
    // remembered request.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestType != -1 && pendingTrackIndex != -1) {
          // permission granted - now request file save permission
          requestSavePermission(pendingRequestType, pendingTrackIndex);
        }
      } else {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Lifecycle callback for back button.
   */
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * OnClickListener callback.
   *
   * @param view View that was clicked
   */
  @Override
  public void onClick(final View view) {
    if (view == null) {
      return;
    }

    final int id = view.getId();
    // Play hands this playlist to the service and asks it to start at the list's current index, or
    // at 0 when there is no list.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.prev) {
      // When the service plays this playlist, prev and next go to the service. Otherwise only the
      // local current index moves and the list redraws; no playback starts.
      if (isPlayingCurrentPlaylist()) {
        final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
          toast.show();
        }
      }
    } else if (id == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.advance(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
          toast.show();
        }
      }
    } else if (id == R.id.indicator_shuffle) {
      // The shuffle button toggles between SEQUENTIAL and SHUFFLE. The repeat button cycles OFF,
      // ONE_TRACK, ALL_TRACKS and back to OFF. Each change shows a toast.
      final Playlist.ShuffleMode mode = getShuffleMode();
      if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      final Playlist.RepeatMode mode = getRepeatMode();
      switch (mode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
      }
    }
  }

  /**
   * Callback when an option is selected from the context menu of a playlist item.
   *
   * @param item Menu item that was selected
   * @return true if menu action was handled, otherwise action will be forwarded to superclass
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    // Item ids carry the track position set when the menu was built, so an id of -1 is not a track
    // entry and goes to the superclass. The group id selects the action.
    final int index = item.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(item);
    }

    switch (item.getGroupId()) {
      case 6:
        // track info
        if (playlist != null) {
          AudioItem track = playlist.getItem(index);
          if (track != null) {
            track.source.isLiveStream();
            // pendingItem must be set before showDialog(3), because onPrepareDialog reads it to
            // start the info fetch.
            pendingItem = track;
            showDialog(3);
          }
        }
        break;
      case 1:
        // ringtone
        if (ringtoneEnabled) {
          // Sound actions need write-settings access and then storage permission.
          // requestSavePermission runs directly when settings access already exists; otherwise
          // requestWriteSettingsPermission asks for it first. The type 1, 2 or 3 later doubles as
          // the permission request code.
          if (canWriteSettings()) {
            requestSavePermission(1, index);
          } else {
            requestWriteSettingsPermission(1, index);
          }
        }
        break;
      case 2:
        // notification sound
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestSavePermission(2, index);
          } else {
            requestWriteSettingsPermission(2, index);
          }
        }
        break;
      case 3:
        // alarm sound
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestSavePermission(3, index);
          } else {
            requestWriteSettingsPermission(3, index);
          }
        }
        break;
      case 4:
        // share
        if (shareEnabled) {
          String desc;
          Intent intent = null;

          if (playlist != null) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
              desc = describeTrack(track);
              if (desc.length() == 0) {
                desc = getString(R.string.listening_to, AppInfo.getStationName(this, stationNameId));
              }
              intent = new Intent(android.content.Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(android.content.Intent.EXTRA_TEXT, desc);
            } else {
              final Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
              toast.show();
            }
          } else {
            final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
          }

          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      // The remaining groups act on the cache or on the service's current track, using the same
      // position-as-item-id rule.
      case 13:
        // cancel download
        if (playlist != null && audioCacheService != null) {
          AudioItem track = playlist.getItem(index);
          if (track != null) {
            audioCacheService.cancelDownload(track.uri);
          }
        }
        break;
      case 17:
        // stop current track
        if (audioService != null && playlist != null) {
          // Stop and pause apply only when the service plays this playlist and the chosen row is
          // its current track; any other row is ignored.
          boolean current = false;
          if (playlist.matches(audioService.getPlaylist())) {
            if (playlist.isCurrentIndex(index)) {
              current = true;
            }
          }
          if (current) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      case 16:
        // pause current track
        if (audioService != null && playlist != null) {
          boolean current = false;
          if (playlist.matches(audioService.getPlaylist())) {
            if (playlist.isCurrentIndex(index)) {
              current = true;
            }
          }
          if (current) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      case 11:
        // play when cached
        if (playlist != null) {
          AudioItem track = playlist.getItem(index);
          if (track != null && track.isCacheable() && !track.source.isLiveStream()) {
            // create intent to execute when track becomes cached
            int requestCode = IdGenerator.next();
            Playlist pl = playlist;
            String title = track.title;

            // create intent to play track
            Intent serviceIntent = new Intent("com.garvavan.dev.dangdut.koplo.karaoke.audio.action.PLAY", null, this,
                AudioService.class);
            // Play intent fired when the download finishes. It carries the track index, the
            // playlist id, the manager's action prefix and, when present, the title.
            serviceIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.TRACK_INDEX", index);
            serviceIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.PLAYER_TYPE", 0);
            if (pl != null) {
              serviceIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.PLAYLIST_ID", pl.id);
            }
            serviceIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.PLAYLIST_MANAGER_PREFIX",
                Audio360412_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              serviceIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.TITLE", title);
            }

            // create intent to reload playlist
            Intent loadIntent = Audio360412_PlaylistManager.createLoadIntent(this, "Audio360412_playlist.json");
            // A nested PendingIntent starts a load of Audio360412_playlist.json through the
            // playlist manager. It travels inside the play intent as an extra.
            serviceIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
            if (autoPlayIntent != null) {
              // A bound cache service is called directly. Otherwise AudioCacheService is started
              // with the DOWNLOAD action, the uri, an autoplay flag and the autoplay
              // PendingIntent.
              if (audioCacheService != null) {
                audioCacheService.download(track.uri, false, true, autoPlayIntent);
              } else {
                // start caching in the background, then launch audio service
                final Intent cacheIntent = new Intent("com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FROM_URI", track.uri);
                cacheIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.AUTOPLAY", true);
                cacheIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.AUTOPLAY_INTENT", autoPlayIntent);
                startService(cacheIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            } else {
              final Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG);
              toast.show();
            }
          }
        }
        break;
      case 12:
        // download
        if (playlist != null) {
          AudioItem track = playlist.getItem(index);
          // Only cacheable tracks that are not live streams are downloaded; other rows are
          // ignored.
          if (track != null && track.isCacheable() && !track.source.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.download(track.uri);
            } else {
              // start caching in the background
              final Intent cacheIntent = new Intent("com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FROM_URI", track.uri);
              cacheIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.AUTOPLAY", false);
              startService(cacheIntent);
            }
          }
        }
        break;
      case 19:
        // delete from cache
        if (playlist != null) {
          AudioItem track = playlist.getItem(index);
          if (track != null) {
            if (audioCacheService != null) {
              audioCacheService.delete(track.uri);
            } else {
              // start cache deletion in the background
              final Intent cacheIntent = new Intent("com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FROM_URI", track.uri);
              startService(cacheIntent);
            }
          }
        }
        break;
      case 14:
      case 15:
        // play selected track
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case 18:
        // restart track
        if (audioService != null && playlist != null) {
          boolean processed = false;
          // The service's current track in this playlist is sought to 0 and its cached progress
          // reset. Any other row only has its saved progress reset, which needs the cache service.
          // The list redraws only if one of these happened.
          if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getTrackUrl(index), 0);
            }
            processed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getTrackUrl(index), 0);
            processed = true;
          }
          if (processed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio360412_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Create the activity.
   *
   * @param savedInstanceState Activity state saved from previous instance
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    // Inflates the music controls stub and wires the buttons. Saved state is restored before the
    // playlist source is chosen, because the restored flags decide that choice.
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio360412_activity_title);

    // Initialize views in toolbar
    final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      viewStub.setInflatedId(View.NO_ID);
      // If the stub inflates to nothing, it is hidden so it takes no space.
      if (viewStub.inflate() == null) {
        viewStub.setVisibility(View.GONE);
      }
    }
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
    final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setOnClickListener(this);
    }
    final ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setOnClickListener(this);
    }

    // Initialize recycler view
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The recycler view is used without a null check here and throughout the class, so the
    // audio_main layout must contain R.id.recycler.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (stationNameId == -1) {
      stationNameId = AppInfo.getStationNameId(this);
    }
    boolean expandList = false;
    boolean loadPlaylistJson = false;
    // Restores what onSaveInstanceState wrote. A saved pendingItem sets loadPlaylistJson, which
    // keeps the playlist load below from using the one-day max age.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastUrl = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        loadPlaylistJson = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshProgressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction", false);
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
    }

    final Intent intent = getIntent();
    if (intent != null) {
      // A missing AutoPlayTrack extra gives -1, meaning no track is queued.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    startPlayPending = false;
    // While the playlist manager is loading or expanding, no new request is sent. Its last
    // playlist is shown if there is one, and PlaylistManagerReceiver installs the finished result.
    if (Audio360412_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        // A fresh start computes expandability again; a recreated instance keeps the flags it
        // restored.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio360412_track_types, R.array.Audio360412_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio360412_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
      // A list the manager already holds is shown until its broadcast brings the next one.
      if (Audio360412_PlaylistManager.getLastPlaylist() != null) {
        playlist = Audio360412_PlaylistManager.getLastPlaylist();
        refreshList();
      }
    } else {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio360412_track_types, R.array.Audio360412_track_files);
      // Expandable lists are loaded from the saved JSON. 86400000 ms is 24 × 60 × 60 × 1000, one
      // day, sent as the max age when the list may expand. While a track info fetch or dialog is
      // being restored, 0 is sent instead. The manager answers with PLAYLIST_LOADED or
      // PLAYLIST_NOT_LOADED.
      if (playlistExpandable) {
        if (!loadPlaylistJson && !showingTrackInfo) {
          expandList = true;
        }
        needRefreshAction = true;
        loadPlaylist(expandList ? 86400000L : 0L);
      } else {
        // create playlist from track resources immediately
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Lists that need no expansion are built synchronously from the four resource arrays,
        // using the stored shuffle and repeat modes.
        builder.playlistId = "Audio360412/playlist_827305_495624_360412";
        final Playlist.PlaylistExpander arrays = builder.fromResources(this, R.array.Audio360412_track_files,
            R.array.Audio360412_track_titles, R.array.Audio360412_track_descriptions, R.array.Audio360412_track_types);
        arrays.expandMode = Playlist.ExpandMode.AUTOMATIC;
        arrays.shuffleMode = getShuffleMode();
        arrays.repeatMode = getRepeatMode();
        arrays.ownerClassName = getClass().getName();
        playlist = arrays.build();
        refreshList();
      }
    }
    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Load ads
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);

    // Rotation is read once. The final applyToolbarTheme(-1) call then tints the controls with the
    // toolbar theme's primary colour until a swatch arrives.
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // Apply default theme color to widgets
    applyToolbarTheme(-1);
  }

  /**
   * Create additional dialogs.
   *
   * @param id Id of dialog to create
   * @return New dialog
   */
  @Override
  protected Dialog onCreateDialog(final int id) {
    // Dialog 2 shows track info and dialog 3 is the indeterminate progress shown during a fetch.
    // Content is applied in onPrepareDialog, and each fetch path removes dialog 3 afterwards so
    // the next request builds it afresh.
    final Dialog dialog;

    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            showingTrackInfo = false;
          }
        }).create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog stops the running fetch, clears the pending item and
        // removes the dialog, but only while a task is running.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (currentTask != null) {
              currentTask.cancel(true);
              currentTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        dialog = progressDialog;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Create the options menu.
   *
   * @param menu Menu that will contain the options
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // With sharing enabled the share action is forced into the toolbar with its icon; otherwise
    // the action is removed from the menu.
    if (shareMenuEnabled) {
      // always show share action in toolbar
      final MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh action exists only when needRefreshAction is set. A spinner that was requested
    // before the menu existed is expanded as soon as the item is found.
    if (needRefreshAction) {
      // get refresh action reference
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshProgressShowing) {
        showRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);
  }

  /**
   * Destroy the activity.
   */
  @Override
  protected void onDestroy() {
    // Cancels any running info task and drops pending info. audioService is nulled so later
    // callbacks find no service.
    if (currentTask != null) {
      currentTask.cancel(true);
      currentTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Callback from options menu when an item is selected.
   *
   * @param item Menu item that was selected
   * @return true if item was handled, otherwise false to forward to superclass
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean processed = false;

    switch (item.getItemId()) {
      case R.id.stop:
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        processed = true;
        break;
      case R.id.share:
        String desc;
        desc = "";
        // Share text prefers the service's current track: its title, unless that is the no_track
        // text, followed by the item uri. Without a service track the playlist's current item is
        // described, and if the text is still empty the station name is used. Example: title Song
        // and uri song.mp3 give listening_to formatted with Song, then a space and song.mp3.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getCurrentTitle();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            desc = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasUri()) {
            if (desc.length() > 0) {
              desc += " ";
            }
            desc += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          desc = describeTrack(playlist.getCurrentItem());
        }
        if (desc.length() == 0) {
          desc = getString(R.string.listening_to, AppInfo.getStationName(this, stationNameId));
        }
        final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, desc);
        startActivity(shareIntent);
        processed = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        processed = true;
        break;
      case R.id.refresh:
        // Refresh stores the list position and playback state before asking the manager to expand
        // again.
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        processed = true;
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          processed = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          processed = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          processed = true;
        }
        break;
    }
    if (!processed) {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /**
   * Lifecycle callback when activity is paused.
   */
  @Override
  protected void onPause() {
    // Saves scroll position and playback state every time the screen leaves the foreground.
    // configRetained is reset so only a retain call after this pause counts.
    super.onPause();
    savePlaybackState();
    configRetained = false;
  }

  /**
   * Lifecycle callback to prepare dialog before it is displayed.
   *
   * @param id     Id or dialog to display
   * @param dialog New dialog
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    TextView textView;

    // Dialog 2: each optional section (artist, album, year, stream status, description) shows its
    // heading, divider and text only when its text is non-empty, and is hidden otherwise. Nothing
    // is filled unless showingTrackInfo is set and the view exists.
    if (id == 2) {
      if (!showingTrackInfo || trackInfoView == null) {
        return;
      }
      textView = (TextView) trackInfoView.findViewById(R.id.title_text);
      if (textView != null) {
        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
            getString(R.string.track_has_no_title));
      }
      final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
      final View artistLine = trackInfoView.findViewById(R.id.artist_line);
      final TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.VISIBLE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.VISIBLE);
        }
        if (artist != null) {
          artist.setText(trackInfoArtist);
          artist.setVisibility(View.VISIBLE);
        }
      } else {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.GONE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.GONE);
        }
        if (artist != null) {
          artist.setVisibility(View.GONE);
        }
      }
      final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
      final View albumLine = trackInfoView.findViewById(R.id.album_line);
      final TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.VISIBLE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.VISIBLE);
        }
        if (album != null) {
          album.setText(trackInfoAlbum);
          album.setVisibility(View.VISIBLE);
        }
      } else {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.GONE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.GONE);
        }
        if (album != null) {
          album.setVisibility(View.GONE);
        }
      }
      final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
      final View yearLine = trackInfoView.findViewById(R.id.year_line);
      final TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.VISIBLE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.VISIBLE);
        }
        if (year != null) {
          year.setText(trackInfoYear);
          year.setVisibility(View.VISIBLE);
        }
      } else {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.GONE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.GONE);
        }
        if (year != null) {
          year.setVisibility(View.GONE);
        }
      }
      final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
      final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
      final TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.VISIBLE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.VISIBLE);
        }
        if (shoutcast != null) {
          shoutcast.setText(trackInfoShoutcast);
          shoutcast.setVisibility(View.VISIBLE);
        }
      } else {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.GONE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.GONE);
        }
        if (shoutcast != null) {
          shoutcast.setVisibility(View.GONE);
        }
      }
      final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
      final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
      textView = (TextView) trackInfoView.findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoDescription);
          textView.setVisibility(View.VISIBLE);

          // after scroll view is (re)displayed, restore position
          final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // The scroll restore is posted so it runs after the scroll view is laid out with the
            // new text; before layout there is no content height to scroll within.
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
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }
    } else if (id == 3) {
      // Dialog 3: preparing the progress dialog is what starts the fetch for pendingItem. With no
      // pending item, a no_track_info toast is posted and nothing is fetched.
      final AudioItem item = pendingItem;
      if (item == null) {
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(Audio360412.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
            }
          });
        }
        return;
      }

      final String url = item.uri;
      // Live streams go to StreamInfoTask. Other tracks go to AssetInfoTask or UrlInfoTask through
      // a TrackInfoListener.
      if (item.source.isLiveStream()) {
        boolean isNewUrl = isNewUrl(url);
        // A live stream whose url equals lastUrl skips the fetch and reopens the dialog with empty
        // metadata. lastUrl is written by every answer, the empty one after a failure too, so the
        // same url is not fetched again. A null url never counts as new.
        if (!isNewUrl) {
          // display last stream metadata
          showTrackInfo(item, StreamMetadata.empty());
          return;
        }

        pendingItem = item;

        // onMetadata records the url, so a repeated request for the same stream skips the fetch.
        // Both callbacks clear currentTask; a failure also removes the progress dialog and shows
        // no_track_info.
        StreamInfoTask.DialogCallback listener = new StreamInfoTask.DialogCallback() {
          public void onMetadata(final StreamMetadata info) {
            currentTask = null;
            lastUrl = url;
            showTrackInfo(pendingItem, info);
          }

          public void infoUnavailable() {
            currentTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(3);
                  Toast toast = Toast.makeText(Audio360412.this, R.string.no_track_info, Toast.LENGTH_LONG);
                  toast.show();
                }
              });
            }
          }
        };

        // The task is stored before execute so the cancel paths in onCreateDialog and onDestroy
        // can reach it.
        final StreamInfoTask task = new StreamInfoTask(listener);
        currentTask = task;
        task.execute(url);
      } else {
        pendingItem = item;

        // Listener shared by the asset and url tasks. Both callbacks clear currentTask and
        // pendingItem at once, then, on the handler, remove progress dialog 3 before showing
        // dialog 2 or a toast.
        final TrackInfoListener listener = new TrackInfoListener() {
          public void onTrackInfo(final TrackInfo info) {
            currentTask = null;
            lastUrl = url;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(3);
                  // A fetched title wins only when it is non-empty. Missing artist, album and year
                  // become empty strings, which hides those sections, and stream status and
                  // description are cleared. Example: info with title null and artist Band shows
                  // the item's own title with only the artist section.
                  trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ?
                      info.title : item.title;
                  trackInfoArtist = info != null && info.artist != null ? info.artist : "";
                  trackInfoAlbum = info != null && info.album != null ? info.album : "";
                  trackInfoYear = info != null && info.year != null ? info.year : "";
                  trackInfoShoutcast = "";
                  trackInfoDescription = "";
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
            }
          }

          public void infoUnavailable() {
            currentTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(3);
                  Toast toast = Toast.makeText(Audio360412.this, R.string.no_track_info, Toast.LENGTH_LONG);
                  toast.show();
                }
              });
            }
          }
        };

        // Assets are opened relative to the playlist folder. Example: folder audio and uri a.mp3
        // open audio/a.mp3, while a null or empty folder opens a.mp3. A missing asset reports
        // audio_file_missing rather than no_track_info.
        if (item.isAsset()) {
          AssetInfoTask task = new AssetInfoTask(listener);
          currentTask = task;
          try {
            String fileName = url;
            String path = playlist != null ? playlist.folder : null;
            if (path != null && !"".equals(path)) {
              fileName = path + "/" + fileName;
            }
            final AssetFileDescriptor descriptor = getAssets().openFd(fileName);
            task.execute(descriptor);
          } catch (IOException e) {
            e.printStackTrace();
            currentTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(3);
                  Toast toast = Toast.makeText(Audio360412.this, R.string.audio_file_missing, Toast.LENGTH_LONG);
                  toast.show();
                }
              });
            }
          }
        } else {
          final UrlInfoTask task = new UrlInfoTask(listener);
          currentTask = task;
          task.execute(url);
        }
      }
    }
  }

  /**
   * Prepare the options menu before it is displayed.
   *
   * @param menu Menu to be displayed
   * @return True to display menu, false to skip displaying menu
   */
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    // Checks the submenu entries matching the stored shuffle and repeat modes. OFF, and any mode
    // not listed, marks repeat_mode_off.
    final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null) {
      SubMenu submenu = shuffleMenu.getSubMenu();
      if (submenu != null) {
        // check playlist shuffle mode
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem item = submenu.findItem(menuId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {
      SubMenu submenu = repeatMenu.getSubMenu();
      if (submenu != null) {
        // check repeat mode
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int menuId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            menuId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            menuId = R.id.repeat_mode_all;
            break;
        }
        MenuItem item = submenu.findItem(menuId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Handle permissions request response. If access is granted, the track is set as the requested sound.
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                         final int[] grantResults) {
    // The request code is the sound request type that requestSavePermission passed in. An empty
    // result array, which arrives when the request is interrupted, counts as a denial. The pending
    // fields are cleared whatever the outcome.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Lifecycle callback when activity is restarting.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    // Expandable lists are refreshed according to the manager's stored status: EXPANDED triggers a
    // new expansion, SAVED a load with the one-day max age, and any other status does nothing.
    if (playlistExpandable) {
      AdManager.onActivityRestart();

      PlaylistStatus status = Audio360412_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long maxAgeMillis = 86400000L;
        loadPlaylist(maxAgeMillis);
      }
    }
  }

  /**
   * Lifecycle callback when instance state is restored.
   *
   * @param savedInstanceState State from which activity will be restored
   */
  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Lifecycle callback when activity is resumed.
   */
  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Lifecycle callback when a configuration change is about to recreate the activity.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that state is being retained for a configuration change; onPause clears the mark.
    configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Lifecycle callback when state is being saved before being destroyed.
   *
   * @param outState Bundle of state variables that are being saved
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The keys written here must match those onCreate reads back.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is saved only while the dialog shows. Otherwise TrackInfoScrollY is absent
    // and onCreate restores 0.
    if (showingTrackInfo && trackInfoView != null) {
      // save scroll position of track info dialog
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    // Save state used to recreate track info dialog, and whether to display progress spinner for refresh action
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshProgressShowing);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Start the major components of the activity: bind to service, register receivers for intent actions from
   * services, and update the seek bar.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlaybackMode(this);

    // Binding with the START action creates the service if needed. serviceStarted is set before
    // the bind so a repeated onStart before onServiceConnected does not bind twice.
    if (!serviceBound && !serviceStarted) {
      serviceStarted = true;
      // Start service and bind so we can communicate with it
      final Intent playIntent = new Intent("com.garvavan.dev.dangdut.koplo.karaoke.audio.action.START", null, this,
          AudioService.class);
      playIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.PLAYER_TYPE", 0);
      bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      // bindService returns false when the service cannot be bound; cacheBound then stays false
      // and the next onStart tries again.
      cacheBound = bindService(new Intent("com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.action.START", null, this,
          AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    // Register for broadcasts from service
    if (audioServiceReceiver == null) {
      // Local broadcasts reach only receivers in this process. The filter lists every service
      // action that AudioServiceReceiver tells apart.
      final IntentFilter serviceFilter = new IntentFilter("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.STATE_CHANGED");
      serviceFilter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.NOW_PLAYING_TEXT_CHANGED");
      serviceFilter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.POSITION_CHANGED");
      serviceFilter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.TRACK_CHANGED");
      serviceFilter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.ERROR");
      serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
      }
    }

    if (ringtoneReceiver == null) {
      // register for ringtone-related broadcasts
      final IntentFilter settingsFilter = new IntentFilter(
          "com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.RINGTONE_SET");
      settingsFilter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.ERROR");
      settingsFilter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, settingsFilter);
      }
    }

    if (playlistReceiver == null) {
      // register for playlist-manager-related broadcasts
      final IntentFilter filter = new IntentFilter(
          "com.garvavan.dev.dangdut.koplo.karaoke.Audio360412.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.Audio360412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.Audio360412.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.Audio360412.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.Audio360412.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Draws the seek bar now if the service is already connected; otherwise onServiceConnected
    // calls it again.
    updateSeekBar();
  }

  /**
   * Called when activity is stopped. Unregister the receivers and unbind from audio service.
   */
  @Override
  protected void onStop() {
    super.onStop();

    // Expandable lists are saved on every stop, unless the manager is already saving or expanding.
    if (playlistExpandable && !Audio360412_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (refreshTask != null) {
      refreshTask.cancel(true);
      refreshTask = null;
    }

    // Unbinds whenever a bind was requested, even if the connection has not arrived yet, and
    // resets both flags so onStart binds again.
    if (serviceBound || serviceStarted) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceStarted = false;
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

    // Dropped so the next updateSeekBar looks them up again and fetches the title from the
    // service.
    titleView = null;
    seekBar = null;

    // Clears the spinner and its pending flag so a stale refresh indicator is not restored on
    // return.
    hideRefreshProgress();
  }

  /**
   * Apply the toolbar swatch color to the music controls.
   *
   * @param swatch      Color value to apply
   * @param foreground  Foreground color to apply to toolbar widgets
   */
  @Override
  protected void onToolbarSwatchReady(final int swatch, final int foreground) {
    // only update backgrounds if swatch color is available
    if (swatch != -1) {
      toolbarColor = swatch;

      final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }

    // apply color to widgets
    applyToolbarTheme(foreground);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Background pass that reconciles the cache service's records for every playlist track with the
   * files on disk and the service's playback state. The activity field is read without a null
   * check, so it must be assigned before execute. doInBackground reports whether any record
   * changed, and onPostExecute redraws the list only then.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio360412 activity;

    @Override
    protected Object doInBackground(Object[] objects) {
      boolean updated = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        // Determine whether cache and download queue are enabled
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean queueEnabled = CacheSettings.isQueueEnabled();
        if (activity.audioService != null) {
          // The service's current item counts only when the service plays this playlist; otherwise
          // the comparison item is AudioItem.empty().
          boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          AudioItem currItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          final int size = activity.playlist.size();
          AudioItem item;
          String uri;
          for (int i = 0; i < size; i++) {
            if (isCancelled()) {
              break;
            }
            item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            uri = item.uri;
            boolean isCurrent = item.isSameTrack(currItem);
            if (activity.audioCacheService.isTracked(uri)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(uri);
              // Protected items keep protection only while their file exists. Unprotected
              // DOWNLOADED items become protected when the file exists and fall back to NONE when
              // it does not.
              if (cacheItem.isProtected) {
                boolean isAvailable = false;
                // With caching disabled (cacheEnabled false), no file counts as available. Every
                // protected item then loses protection, and every downloaded item falls back to
                // NONE.
                if (cacheEnabled && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0) {
                  File file = new File(activity.audioCacheService.getCachePath(cacheItem.path));
                  isAvailable = file.exists();
                }
                if (!isAvailable) {
                  activity.audioCacheService.setProtected(uri, false);
                  updated = true;
                }
              } else {
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean isAvailable = false;
                  if (cacheEnabled && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0) {
                    File file = new File(activity.audioCacheService.getCachePath(cacheItem.path));
                    isAvailable = file.exists();
                  }
                  if (isAvailable) {
                    activity.audioCacheService.setProtected(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  updated = true;
                }
              }
              CacheItem.CacheState state = cacheItem.state;
              // Example: if track 2 is still marked STREAMING but the service now plays track 5 of
              // this playlist, track 2 becomes STOPPED here, and track 5 is then marked from the
              // live player state below.
              if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                // item is queued for download, so start the download now
                if (item.isCacheable() && !item.source.isLiveStream()) {
                  activity.audioCacheService.download(item.uri);
                }
              } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                // reset any cache items that are not currently playing
                if (!isCurrentPlaylist || !isCurrent) {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  updated = true;
                }
              }
            }
            // The current track's record follows the player: STREAMING or PLAYING while playing,
            // PAUSED while paused. A stopped player leaves the record unchanged.
            if (isCurrentPlaylist && isCurrent) {
              if (activity.audioService.isPlaying()) {
                activity.audioCacheService.setStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                updated = true;
              } else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                updated = true;
              }
            }
          }
        } else {
          // audio service not available, so sync just cache items protected or downloaded in playlist
          final int size = activity.playlist.size();
          AudioItem item;
          String uri;
          for (int i = 0; i < size; i++) {
            if (isCancelled()) {
              break;
            }
            item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            uri = item.uri;
            if (activity.audioCacheService.isTracked(uri)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(uri);
              if (cacheItem.isProtected) {
                boolean isAvailable = false;
                if (cacheEnabled && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0) {
                  File file = new File(activity.audioCacheService.getCachePath(cacheItem.path));
                  isAvailable = file.exists();
                }
                if (!isAvailable) {
                  activity.audioCacheService.setProtected(uri, false);
                } else {
                  // These continue statements skip the updated flag when nothing changed, so only
                  // real changes trigger a redraw.
                  continue;
                }
              } else {
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean isAvailable = false;
                  if (cacheEnabled && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0) {
                    File file = new File(activity.audioCacheService.getCachePath(cacheItem.path));
                    isAvailable = file.exists();
                  }
                  if (isAvailable) {
                    activity.audioCacheService.setProtected(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                } else {
                  continue;
                }
              }
              updated = true;
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.audioCacheService;
      }
      // The result is boxed because the raw AsyncTask type returns Object; onPostExecute unboxes
      // it.
      return new Boolean(updated);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
      final boolean updated = ((Boolean) result).booleanValue();

      // refresh the list only if the task changed something and wasn't canceled
      if (!isCancelled() && updated && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Check if url differs from the last url whose stream info was requested.
   *
   * @param url New url to check
   * @return True if new track url, otherwise false
   */
  private boolean isNewUrl(String url) {
    // Example: with lastUrl a.mp3, a.mp3 is not new and b.mp3 is. A null url is never new, and any
    // non-null url is new while lastUrl is null.
    return (url != null && !url.equals(lastUrl));
  }

  /**
   * Launch dialog asking for permission to modify settings, and if user grants it, send intent to launch system
   * activity to display the actual settings modification checkbox.
   *
   * @param requestType Request type code
   * @param trackIndex  Position of track in playlist on which action is requested
   */
  private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
    // The pending fields are stored first, because the dialog, the system screen and
    // onActivityResult all finish later and need them. Negative, back and outside-touch answers
    // clear them again.
    pendingRequestType = requestType;
    pendingTrackIndex = trackIndex;
    final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            // launch activity to display settings UI
            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package uri opens this app's write-settings page. Request code 50 routes the
            // answer to onActivityResult.
            intent.setData(Uri.parse("package:com.garvavan.dev.dangdut.koplo.karaoke"));
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestType = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };

    final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    };

    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message, clickListener, cancelListener);
  }

  /**
   * Check for file save permission. If granted, set the given track as a system sound of the given type. (Ringtone,
   * alarm, notification sound.)
   *
   * @param requestType Request type code
   * @param trackIndex  Position of track in playlist on which action is requested
   */
  private void requestSavePermission(final int requestType, final int trackIndex) {
    // Three paths follow. With storage permission already granted the sound is set at once. After
    // an earlier denial a rationale dialog comes first. Otherwise the system request is made, and
    // onRequestPermissionsResult finishes the job.
    pendingRequestType = requestType;
    pendingTrackIndex = trackIndex;

    final int permission = ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permission != PackageManager.PERMISSION_GRANTED) {
      // request permission callback will set the sound, so we don't have to do it here
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // pendingRequestType is read when the button is clicked. It still holds the type
                // stored above, and it becomes the request code that onRequestPermissionsResult
                // switches on.
                ActivityCompat.requestPermissions(Audio360412.this, new String[]{
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        };

        // show pre-permission message since we've been denied once before
        final String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, clickListener, cancelListener);
      } else {
        // first time asking for permission
        ActivityCompat.requestPermissions(this, new String[]{
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
      }
    } else {
      // we already have permission, so set the sound
      switch (requestType) {
        // Maps request types 1, 2 and 3 to the RingtoneManager ringtone, notification and alarm
        // types; any other value sets nothing. The pending fields are cleared afterwards.
        case 3:
          setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        case 2:
          setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 1:
          setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
      }
      pendingRequestType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Shows stream info in dialog 2. The task fields are cleared at once, and the dialog work is
   * posted to the handler so it runs on the main thread. Metadata is formatted only when info is a
   * different object from StreamMetadata.empty(), compared by reference.
   */
  void showTrackInfo(final AudioItem item, final StreamMetadata info) {
    currentTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          String shoutcast = "";
          String title;
          if (info != null && info != StreamMetadata.empty()) {
            String endline = System.getProperty("line.separator");
            // Example: item title Radio with stream description Hits gives Radio, two line
            // separators, then Hits, while an empty description leaves just Radio. The status line
            // reads online whenever info.online is non-zero.
            title = info.getDescription().length() > 0 ? item.title + endline + endline + info.getDescription() : item.title;
            shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                endline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                endline + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                endline + getString(R.string.metadata_max_listeners, info.maxListeners) +
                endline + getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            title = item.title;
          }

          trackInfoTitle = title;
          trackInfoShoutcast = shoutcast;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          // Artist, album and year are blanked so their sections hide. The description comes from
          // the playlist item, not from the stream.
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewUrl(item.uri);
        }
      });
    }
  }

  /**
   * Update the UI to display the current shuffle mode.
   *
   * @param mode Shuffle mode
   */
  private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
    // SHUFFLE keeps the current icon and takes the active tint. SEQUENTIAL and any other mode
    // reset the icon and take the inactive tint.
    final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      int color;
      switch (mode) {
        case SEQUENTIAL:
          shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveTint;
          break;
        case SHUFFLE:
          color = activeTint;
          break;
        default:
          shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Update the UI to display the playlist shuffle mode.
   *
   * @param mode    Playlist mode
   * @param message Message to display in toast, or null to skip displaying a toast message
   */
  private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
    // The local list is shuffled at once. The service list gets the mode as well, and is shuffled
    // separately only when there is no local list or hasSameTracks reports different tracks.
    if (playlist != null) {
      playlist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    // Set playlist mode in the service if app is connected to it
    final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
          servicePlaylist.shuffle();
        }
      }
    }

    // update shuffle indicator
    updateShuffleIndicator(mode);

    // Save to shared preferences so when app restarts we can reconstitute last mode
    final SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // commit writes synchronously, so getShuffleMode sees the new name as soon as this
        // returns.
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Show a confirmation dialog.
   *
   * @param message           Dialog message to display
   * @param listener          Listener for button presses
   * @param cancelledListener Listener if back button is pressed or dialog otherwise canceled
   */
  private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelledListener) {
    // The same listener receives OK and Cancel and tells them apart by the button constant. Back
    // presses and outside touches reach cancelledListener instead.
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelledListener)
        .create()
        .show();
  }

  /**
   * Update the button UI to match current state for play button.
   *
   * @param playing True if currently playing, otherwise false
   */
  private void updatePlayPauseButtons(final boolean playing) {
    // Pause shows only when the caller reports playing and the service plays this playlist; in
    // every other case play shows. Exactly one of the two is visible afterwards.
    boolean isPlaying = false;
    if (playing && isPlayingCurrentPlaylist()) {
      isPlaying = true;
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Looks the seek bar up anew on each call. It is disabled unless the service plays this
   * playlist. Otherwise max, position, times and title come from the service, polling starts while
   * it plays, and user drags seek the service.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService == null || !isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(false);
      } else {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          int duration = audioService.getDuration();
          seekBar.setMax(duration);

          // The title is fetched only while titleView is null. onStop and playTrack null it so a
          // new track's title appears.
          if (titleView == null) {
            final String title = audioService.getCurrentTitle();
            setTrackTitle(title);
          }

          int position = audioService.getPosition();
          String time;
          if (position != -1) {
            seekBar.setProgress(position);
            time = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            time = "0:00";
          }
          setCurrentTime(time);

          // A duration of -1 shows 0:00 as the total time.
          duration = audioService.getDuration();
          time = "0:00";
          if (duration != -1) {
            time = TimeFormatter.format(duration);
          }
          setTotalTime(time);

          if (audioService.isPlaying()) {
            seekBar.postDelayed(seekRunnable, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek. The setProgress calls from polling and broadcasts also reach
            // this listener and must not send the player back.
            if (!fromUser || audioService == null) {
              return;
            }
            if (isPlayingCurrentPlaylist()) {
              audioService.seekTo(progress);
            }
            setCurrentTime(TimeFormatter.format(progress));
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * Set the track title in the UI.
   *
   * @param title Title of current track
   */
  private void setTrackTitle(final String title) {
    // statusText is kept in step with the label so it can be saved and compared with no_track
    // later.
    statusText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Show a toast message, reusing the same toast.
   *
   * @param text Text to display
   */
  private void showToast(final String text) {
    // Reusing one toast replaces its text in place, so rapid mode changes do not queue several
    // messages. Null or empty text shows nothing.
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * Apply the selected color to different UI elements.
   *
   * @param color Color to apply to elements, or -1 to use the toolbar theme's text color
   */
  private void applyToolbarTheme(int color) {
    // With -1, the toolbar theme's primary colour becomes the active tint; without such a theme,
    // the previous active tint stays. The inactive tint is the theme's secondary colour for that
    // tint, or the tint itself without a theme. Playback controls and time labels take the active
    // tint, while shuffle and repeat take the inactive one until their indicators update.
    if (color == -1) {
      // if no color value was given, then check for a color theme and use its text color if present
      final int themeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        final Context themed = ThemeUtils.getThemeWrapper(this, themeId);
        color = ThemeUtils.getPrimaryColor(themed);
        activeTint = color;
      }
    } else {
      activeTint = color;
    }

    inactiveTint = activeTint;
    final int themeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      final Context themed = ThemeUtils.getThemeWrapper(this, themeId);
      inactiveTint = ThemeUtils.getSecondaryColor(themed, activeTint);
    }

    final ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    final ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    final TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(activeTint);
    }
    final TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(activeTint);
    }
    final ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    final ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }
    final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }
    final TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(activeTint);
    }
  }

  /**
   * Update the UI to display the current repeat mode.
   *
   * @param mode Repeat mode
   */
  private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
    // ONE_TRACK swaps to the repeat-one icon. ONE_TRACK and ALL_TRACKS end with the active tint;
    // OFF and any other mode use the inactive one.
    final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      int color;
      switch (mode) {
        case OFF:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveTint;
          break;
        case ONE_TRACK:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeTint;
          break;
        case ALL_TRACKS:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = activeTint;
          break;
        default:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Update the UI to display the playlist repeat mode.
   *
   * @param mode    Playlist mode
   * @param message Message to display in toast, or null to skip displaying a toast message
   */
  private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
    // set repeat mode in service if app is connected to it
    if (audioService != null) {
      // The service is told through setRepeatMode rather than by editing its playlist, and it is
      // told even when no local list exists.
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    // Update the indicator for the playlist repeat mode
    updateRepeatIndicator(mode);

    // Save to shared preferences so when app restarts we can reconstitute last repeat state
    final SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Update the track total time in UI.
   *
   * @param time Total time for currently playing track, in "xx:xx" format
   */
  private void setTotalTime(final String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Update the current position in UI.
   *
   * @param time Playback position as formatted "xx:xx" string
   */
  private void setCurrentTime(final String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * Play track in given index location.
   *
   * @param position Index location of track to play
   */
  private void playTrack(final int position) {
    // The local current index is set first, so the list marks the row even without a service. The
    // item comes from the adapter, and nothing is sent when it returns null or no service is
    // connected.
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    // Send index to play via audio player service
    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    final AudioItem item = adapter != null ? adapter.getItem(position) : null;
    if (item != null && audioService != null) {
      // make sure player starts at beginning of track
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);

      final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.TRACK_INDEX", position);
      startService(intent);
      // titleView is cleared so the next updateSeekBar fetches the new title. If the service is
      // not bound yet, the same play intent is used to bind, and onServiceConnected refreshes the
      // seek bar.
      titleView = null;
      if (!serviceBound) {
        serviceStarted = true;
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  /**
   * Convenience method to get an event name for the current activity.
   *
   * @return Event name string for current activity
   */
  private static String getEventName() {
    // Lowercases Audio and appends the suffix, giving audio_event.
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Start setting the selected track as a system sound.
   *
   * @param trackIndex Position of track in playlist
   * @param soundType  Sound type: 1 ringtone, 2 notification sound, 4 alarm
   */
  private void setAsSound(final int trackIndex, final int soundType) {
    // Refuses with a toast naming the sound type when external storage is not mounted, when the
    // track is a live stream, or when a ringtone is asked for on a device without phone service.
    // Otherwise SetRingtoneService receives the item, the playlist folder and the type.
    final String sdState = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(sdState)) {
      final String typeName = getSoundTypeName(soundType);
      String text = getString(R.string.unable_to_set_no_external_storage, typeName);
      final Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
      toast.show();
      return;
    }

    if (playlist != null) {
      // Set selected item as a ringtone, notification sound or alarm
      AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
      if (item != null) {
        if (item.source.isLiveStream()) {
          final String typeName = getSoundTypeName(soundType);
          String text = getString(R.string.unable_to_set_live_stream, typeName);
          final Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
          toast.show();
        } else {
          if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
            final Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
            toast.show();
            return;
          }
          Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
          ringtoneIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.AUDIO_ITEM", item);
          ringtoneIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          ringtoneIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(ringtoneIntent);
        }
      } else {
        final Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
        toast.show();
      }
    } else {
      final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
      toast.show();
    }
  }

  /**
   * Get the name of the given system sound type.
   *
   * @param type Type code
   * @return Name of sound type
   */
  private String getSoundTypeName(final int type) {
    // Any type other than alarm, notification or ringtone throws IllegalArgumentException, so
    // callers must pass one of those three RingtoneManager constants.
    final int nameId;
    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        nameId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        nameId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        nameId = R.string.ringtone;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(nameId);
  }

  /**
   * Handler for broadcasts from {@link SetRingtoneService}.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // do nothing
      } else if ("com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.ERROR".equals(action)) {
        // do nothing
      }
    }
  }

  /**
   * Handler for actions from {@link AudioCacheService}.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Save the current list position and playlist state.
   */
  private void savePlaybackState() {
    // Stores the first fully visible row, or 0 when none is, in per-activity preferences that
    // refreshList reads back to restore the scroll position. playerState and currentTrack are
    // written only when a playlist exists.
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }

      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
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
   * Preferences under one fixed name hold the shuffle and repeat modes across launches, unlike
   * savePlaybackState, which uses the activity's own getPreferences file.
   */
  private SharedPreferences getAppPreferences() {
    return getSharedPreferences("com.garvavan.dev.dangdut.koplo.karaoke.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Reads PLAYLIST_MODE, with SEQUENTIAL as the default. valueOf throws IllegalArgumentException
   * for a stored name that is not a ShuffleMode constant. The playlist, service and SEQUENTIAL
   * fallbacks apply only when no preferences object is returned.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    final SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      String shuffle = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(shuffle);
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

  private Playlist.RepeatMode getRepeatMode()
  {
    // Same rules as getShuffleMode, with REPEAT_MODE, default OFF, and valueOf throwing for an
    // unknown stored name.
    Playlist.RepeatMode mode = null;
    final SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      String repeat = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(repeat);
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
   * True only when both a service and a playlist exist and matches() accepts the service's list.
   * Prev, next, the seek bar, the play button state and every service broadcast depend on it.
   */
  private boolean isPlayingCurrentPlaylist() {
    boolean result = false;
    if (audioService != null && playlist != null) {
      result = playlist.matches(audioService.getPlaylist());
    }
    return result;
  }

  /**
   * The shallow playlist is stored as the manager's last playlist before the service starts, so it
   * is in place when the EXPAND request is handled. Resource array ids and the JSON filename
   * travel as extras, and SAVE_AFTER_EXPANDING asks for the result to be written. The spinner
   * shown here is hidden on PLAYLIST_EXPANDED or ERROR_EXPANDING.
   */
  private void expandPlaylist() {
    // Launch background service to expand and save track list
    final Intent intent = new Intent("com.garvavan.dev.dangdut.koplo.karaoke.Audio360412.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio360412_PlaylistManager.class);

    // Create shallow playlist that will be expanded by the playlist manager
    final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.playlistId = "Audio360412/playlist_827305_495624_360412";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio360412_PlaylistManager.setLastPlaylist(builder.build());
    intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio360412_track_files);
    intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio360412_track_titles);
    intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio360412_track_descriptions);
    intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio360412_track_types);
    intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.FILENAME", "Audio360412_playlist.json");
    intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();
  }

  /**
   * Load the list using the list adapter.
   */
  private void refreshList() {
    // Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
    // savePlaybackState stored.
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio360412));
    } else {
      final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    int position = 0;
    final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      position = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(position);
      }
    }

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isCurrent = playlist.matches(audioService.getPlaylist());
        // The test reads isStopped() || (isPaused() && !isCurrent): a stopped service always plays
        // the request, a paused one only when it holds another list, and a playing one never.
        // autoPlayTrack is cleared either way. Without any request the method returns before
        // reaching the startPlayPending reset.
        if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (startPlayPending) {
        boolean isCurrent = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
          playTrack(0);
        }
      } else {
        return;
      }
      startPlayPending = false;
    }
  }

  /**
   * Asks the playlist manager to load Audio360412_playlist.json with maxAgeMillis as
   * MAX_AGE_MILLISECS. The outcome arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillis) {
    final Intent intent = new Intent("com.garvavan.dev.dangdut.koplo.karaoke.Audio360412.PlaylistManager.action.LOAD",
        null, this, Audio360412_PlaylistManager.class);
    intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.FILENAME", "Audio360412_playlist.json");
    intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Check if the device has phone service, or if its phone type can't be determined.
   *
   * @return True if a ringtone can be set, otherwise false
   */
  private boolean hasPhoneService() {
    // A missing TelephonyManager counts as phone service. PHONE_TYPE_NONE returns false; every
    // other phone type returns true.
    boolean result = false;
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tm == null) {
      result = true;
    } else {
      int type = tm.getPhoneType();
      result = (type == TelephonyManager.PHONE_TYPE_NONE ? false : true);
    }
    return result;
  }

  /**
   * Check whether app has permission to modify settings for ringtone and so on.
   *
   * @return True if app can modify settings values
   */
  private boolean canWriteSettings() {
    boolean result = true;
    // Below API 23 there is no runtime check, so true is returned. From API 23 the user's setting
    // for this app decides.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  /**
   * Handler for broadcasts from {@link AudioService}.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Every broadcast is ignored unless the service plays this playlist, so playback of another
     * list does not move this screen's controls.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      // do nothing if current service does not play the current playlist
      final String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.STATE_CHANGED".equals(action)) {
        // Handle state change
        final String stateString = intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.STATE");
        intent.getIntExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.PLAYER_TYPE", 0);
        // valueOf requires the STATE extra to name a PlayerState constant.
        AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
        switch (state) {
          case Playing:
            // Update the seek bar and play button
            updateSeekBar();
            updatePlayPauseButtons(true);
            // Stop the blinker and show the current time
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
          case Stopped:
            // Update when playback is stopped for any reason
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }

            // clear the title unless it shows the "no track" text
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Preparing:
            if (audioService != null) {
              final String trackTitle = audioService.getCurrentTitle();
              setTrackTitle(trackTitle);
            }
            updatePlayPauseButtons(true);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
        }
        // Every state change redraws the list so rows can show the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.POSITION_CHANGED".equals(action)) {
        // Handle change in seek position
        if (seekBar != null) {
          // The position extra defaults to 0 when it is absent.
          int seekPosition = intent.getIntExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        }
      } else if ("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Handle update of the now playing text
        String trackTitle = intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track. While the player is stopped, a non-empty text still blanks
        // the title unless the title currently shows no_track.
        if (trackTitle == null || trackTitle.length() == 0) {
          trackTitle = getString(R.string.no_track);
        } else if (audioService != null) {
          if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
            // when stopped, clear the title unless it shows the "no track" text
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              trackTitle = "";
            }
          }
        }
        setTrackTitle(trackTitle);
      } else if ("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.TRACK_CHANGED".equals(action)) {
        // ignore for now
      } else if ("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.ERROR".equals(action)) {
        // Handle any error from the audio service
        final String error = intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.ERROR_MESSAGE");
        if (error != null) {
          setTrackTitle(error);
        }
      }
    }
  }

  /**
   * Hide progress spinner of the refresh action.
   */
  private void hideRefreshProgress() {
    // collapseActionView reverses the expansion made by showRefreshProgress.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshProgressShowing = false;
  }

  /**
   * Show progress spinner of the refresh action, or remember to show it once the action exists.
   */
  private void showRefreshProgress() {
    // Without the menu item, refreshProgressShowing stays true so onCreateOptionsMenu expands the
    // item once it is found. With the item, it expands now and the flag is false.
    boolean setRefreshProgressMode = true;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      setRefreshProgressMode = false;
    }
    refreshProgressShowing = setRefreshProgressMode;
  }

  /**
   * Hand the given playlist to the service, keeping the service's current track where possible.
   *
   * @param pl Playlist to hand to the service
   */
  private void syncServicePlaylist(final Playlist pl) {
    // Nothing happens without a service or a list. When the service already holds a list that is
    // not equal to the activity's, it must match pl or the method returns without handing anything
    // over. The index then comes from the service list when that row is the player's current item,
    // else from searching pl for the item and then for its uri. An invalid index leaves pl's
    // current index as it was.
    if (audioService != null && pl != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.matches(pl)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            // playlist current index does not match - so check if we can match by current item in player
            AudioItem currItem = audioService.getCurrentItem();
            if (currItem != null) {
              index = pl.indexOf(currItem);
              if (index == -1) {
                // track not found; try matching based only on the url
                index = pl.indexOf(currItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (pl.isValidIndex(index)) {
            pl.setCurrentIndex(index);
          }
        }
        // The service's player state is copied onto pl whenever the service holds a list,
        // including when the lists are equal.
        pl.playerState = audioService.getPlayerState();
      }

      // pl is handed over even when the service held no list before.
      audioService.setPlaylist(pl);
      audioService.startIndex = 0;
    }
  }

  /**
   * Handle broadcasts from the playlist manager.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // isCurrentPlaylist is computed against the old list before it is replaced, and a service
      // with no list counts as current. The new list takes the stored modes, is synced, shown and
      // saved, and is handed to the service again when it was current.
      if ("com.garvavan.dev.dangdut.koplo.karaoke.Audio360412.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // determine whether service is playing current playlist
        boolean isCurrentPlaylist = false;
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
            isCurrentPlaylist = true;
          }
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // update playlist
        Playlist pl = Audio360412_PlaylistManager.getLastPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          savePlaylist();

          if (isCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updateSeekBar();
          // A paused service that plays this list starts the blinker, as onServiceConnected does.
          if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
              if (blinker != null) {
                blinker.start();
              }
            }
          }
        }
      } else if ("com.garvavan.dev.dangdut.koplo.karaoke.Audio360412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // no saved playlist, so expand it
        expandPlaylist();
      } else if ("com.garvavan.dev.dangdut.koplo.karaoke.Audio360412.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // determine whether service is playing current playlist
        boolean isCurrentPlaylist = false;
        // Same steps as the load path, except that nothing is saved here because expandPlaylist
        // asked the manager to save after expanding. The spinner is hidden even when no playlist
        // came back.
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
            isCurrentPlaylist = true;
          }
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // use the expanded playlist
        final Playlist pl = Audio360412_PlaylistManager.getLastPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (isCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        hideRefreshProgress();
      } else if ("com.garvavan.dev.dangdut.koplo.karaoke.Audio360412.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
        // nothing to do for now
      } else if ("com.garvavan.dev.dangdut.koplo.karaoke.Audio360412.PlaylistManager.broadcast.ERROR".equals(action)) {
        // handle error
        final String error = intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.STATUS");
        // STATUS names a PlaylistStatus constant. Only ERROR_EXPANDING changes the screen, by
        // hiding the spinner.
        if (error != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(error);
          switch (status) {
            case ERROR_EXPANDING:
              // expand of playlist failed
              hideRefreshProgress();
              break;
            case ERROR_LOADING:
              // load of playlist JSON failed
              break;
            case ERROR_SAVING:
              // save of playlist JSON failed
              break;
          }
        }
      }
    }
  }

  /**
   * The list to save is handed over through the manager's last-playlist slot, set before the SAVE
   * request starts; only the filename travels in the intent.
   */
  private void savePlaylist() {
    // Save playlist so track list will be available on next app launch
    final Intent saveIntent = new Intent("com.garvavan.dev.dangdut.koplo.karaoke.Audio360412.PlaylistManager.action.SAVE",
        null, this, Audio360412_PlaylistManager.class);
    saveIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.FILENAME",
        "Audio360412_playlist.json");

    Audio360412_PlaylistManager.setLastPlaylist(playlist);
    startService(saveIntent);
  }
}
