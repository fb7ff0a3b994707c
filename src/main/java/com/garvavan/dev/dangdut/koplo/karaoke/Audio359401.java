/*
 * Shows a playlist of audio tracks, plays them through a bound AudioService and manages their
 * cached copies through a bound AudioCacheService. onCreate builds the playlist straight from
 * resource arrays, or asks the playlist manager service to load or expand it; that manager answers
 * with local broadcasts that replace the `playlist` field. onStart binds both services and
 * registers three local receivers, and onStop undoes all of this. When the playback connection
 * arrives, the local and service playlists are reconciled and any pending auto-play is started;
 * AudioServiceReceiver then keeps the buttons, title and seek bar in step. Shuffle and repeat
 * modes are kept in shared preferences and pushed to both playlists, and each row's context menu
 * leads to sound setting, sharing, cache actions and a track info dialog.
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

public class Audio359401 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener
	{
	/**
	 * Ids for the managed-dialog API. DIALOG_GET_TRACK_INFO is the spinner shown while a
	 * background task gathers details, and DIALOG_TRACK_INFO then shows what was gathered.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen. onActivityResult matches on it to resume
	 * a ringtone request. It does not clash with the group ids 1 to 3, which serve as storage
	 * permission request codes.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is passed as the maximum-age extra when the saved
	 * playlist file is loaded.
	 */
	private static final long ONE_DAY_MILLIS = 86400000L;

	// Context menu groups
	private static final int GROUP_RINGTONE = 1;
	/**
	 * GROUP_RINGTONE, GROUP_NOTIFICATION and GROUP_ALARM also serve as runtime permission request
	 * codes, so onRequestPermissionsResult can map a result back to a RingtoneManager sound type.
	 */
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	/**
	 * Track info is the only group handled outside the switch in onContextItemSelected. In every
	 * group the menu item id carries the playlist row index.
	 */
	private static final int GROUP_TRACK_INFO = 6;
	/**
	 * Groups 11 to 19 select cache and playback actions in onContextItemSelected: download with or
	 * without auto-play, cancel download, play, pause, stop, rewind stored progress and delete.
	 */
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_UNPROTECT = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_PLAY_ALT = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESET_PROGRESS = 18;
	private static final int GROUP_DELETE = 19;

	private static boolean defaultFlag = true;

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Swatch color from onToolbarSwatchReady, applied as the background of the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle, even when no title view was found. It is saved in the
	 * instance state and compared with the no-track string by AudioServiceReceiver.
	 */
	private String statusText;

	/**
	 * Set by playbackConnection once the bind completes and cleared only in onDestroy. Most
	 * methods check it for null because clicks and broadcasts can arrive before the connection
	 * does.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Both fields are set by cacheConnection. cacheServiceBound goes false on disconnect or
	 * onStop, while audioCacheService keeps its last value.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Obtained in onCreate. The same manager instance must be used to register the receivers in
	 * onStart and to unregister them in onStop.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Cancelled and cleared in onStop so it does not keep working on this activity after it leaves
	 * the screen.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated each time onCreateDialog builds the info dialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	/**
	 * The trackInfo fields hold the text shown in the info dialog. They are filled by
	 * fillTrackInfo or the track info callback, and saved and restored across recreation so the
	 * dialog can show the same content again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose details are being fetched; non-null while the progress dialog is up. It is saved
	 * as a parcelable so a fetch in progress survives recreation.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running info task, kept so the progress dialog's cancel listener and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Declared volatile because it can be read off the main thread. A live stream is only queried
	 * for metadata when its URL differs from this value.
	 */
	volatile String lastBadUrl;

	/**
	 * True when the track resources need expanding by the playlist manager. It makes onStop save
	 * the playlist and onRestart reload or re-expand it, and it is kept across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to be played once both the service and a playlist are present. refreshList
	 * and onServiceConnected consume it and reset it to false.
	 */
	private boolean pendingAutoPlay;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retained;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action item. It is null when the refresh action was removed or the menu has not been
	 * created yet.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
	 * start it once the item is there.
	 */
	private boolean startProgress;
	/**
	 * Whether the menu keeps the refresh action. It is set for expandable playlists and kept
	 * across recreation.
	 */
	private boolean needRefresh;

	/**
	 * True while the info dialog is open. The dialog's OK and cancel handlers reset it.
	 */
	boolean showingTrackInfo;

	/**
	 * Playlist shown in the list. onServiceConnected can swap it for the service's own instance
	 * when they match, and manager broadcasts replace it with the newly loaded list.
	 */
	private Playlist playlist;
	private AudioCacheApi cacheApi;

	/**
	 * Cached views are looked up lazily with findViewById. onStop clears seekBar and titleView so
	 * they are looked up again after the next start.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 until onCreate asks AppInfo for the station name resource. It supplies the fallback text
	 * when sharing.
	 */
	int stationNameId = -1;

	// Pending request while waiting for a permission
	private int pendingRequestCode = -1;
	/**
	 * -1 in both fields means no pending request. Every completion, denial or cancel path resets
	 * both, so a stale index is never reused.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;

	/**
	 * A single Toast is reused so quick repeated messages replace each other instead of queuing
	 * up.
	 */
	private Toast toast = null;

	/**
	 * Defaults used until applyTheme replaces them with colors from the toolbar theme or swatch.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * serviceStarting marks a bindService call still in flight. It stops onStart from binding
	 * twice and lets onStop unbind before the connection has arrived.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	/**
	 * Switches that decide which context menu entries are added. onContextItemSelected checks them
	 * again when an entry is picked.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Visibility that the blink runnable applies on its next tick; the runnable flips it after
	 * each tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so it posts onto the main thread. Task callbacks use it to change
	 * dialogs from the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotationValue = -1;

	/**
	 * Index from the launching intent's AutoPlayTrack extra, or -1. Whichever of refreshList or
	 * onServiceConnected first finds both a playlist and the service plays it once and resets it
	 * to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Reconciles the local and service playlists when the playback service binds, then starts any
	 * pending auto-play and redraws the controls.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
		{
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder)
			{
			// The binder is expected to be a ServiceBinder whose serviceReference leads to the
			// AudioService instance.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();

			serviceBound = true;

			refreshSeekBar();

			// When the service is already paused on reconnect, blinking restarts so the paused
			// state is visible again.
			if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
				{
				startBlinking();
				}

			if (playlist != null && audioService != null)
				{
				Playlist playingList;

				playingList = audioService.getPlaylist();
				// When the service already holds a non-empty list that matches ours, its instance
				// is adopted so both sides share one object and its current index. Otherwise the
				// service receives our list without starting playback.
				if (playingList != null && playingList.size() != 0)
					{
					if (playlist.matches(playingList))
						{
						// From here on, changes made through `playlist` (current index, shuffle)
						// reach the service's list directly.
						playlist = playingList;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter;

						adapter = (PlaylistAdapter)playlistView.getAdapter();
						if (adapter != null)
							{
							adapter.setPlaylist(playingList);
							}
						}
					}
				else
					{
					// Covers a service with no list or an empty one: it gets ours, with startIndex
					// 0 and auto-play off, so nothing starts playing by itself.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					}

				// An explicit track from the intent takes precedence over pendingAutoPlay. Both
				// are cleared so the play request runs once.
				if (autoPlayTrack >= 0)
					{
					playTrack(autoPlayTrack);

					autoPlayTrack = -1;
					pendingAutoPlay = false;
					}
				else if (pendingAutoPlay)
					{
					playTrack(0);

					pendingAutoPlay = false;
					}
				}

			// Done last so the indicators reflect the playlist the service now holds.
			updateModeIndicators();
			}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
			{
			serviceBound = false;
			}
		};

	private ServiceConnection cacheConnection = new ServiceConnection()
		{
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder)
			{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();

			cacheServiceBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio359401_cache.dat");
			}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
			{
			// Dropping the connection also drops the cached API handle.
			cacheServiceBound = false;
			cacheApi = null;
			}
		};

	// Toggles the visibility of the current time while paused
	private BlinkController blinkTimer = new BlinkController(new Runnable()
		{
		@Override
		public final void run()
			{
			if (currentTimeView != null)
				{
				// Applies the stored flag and then flips it, so successive ticks alternate visible
				// and invisible. stopBlinking forces the view visible when blinking ends.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

				blinkVisible = !blinkVisible;
				}
			}
		});

	/**
	 * Polls the service's position once per second while it plays. It reposts itself only while
	 * isPlaying is true, so polling stops on pause or stop, and refreshSeekBar restarts it.
	 */
	private Runnable progressRunnable = new Runnable()
		{
		@Override
		public final void run()
			{
			if (audioService != null)
				{
				if (seekBar != null)
					{
					int progress;

					progress = audioService.getPosition();
					// A position of -1 shows "0:00" instead of a formatted time.
					if (progress != -1)
						{
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
						}
					else
						{
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
						}

					if (audioService.isPlaying())
						{
						seekBar.postDelayed(progressRunnable, 1000L);
						}
					}
				}
			}
		};

	// ------------------------------------------------------
	// Track description

	private String describeTrack(final AudioItem item)
		{
		// Builds "title (artist, album, year) uri" and wraps it in the listening_to string. For
		// example, title "Song", artist "Band", no album, year "1999" and uri "a.mp3" give "Song
		// (Band, 1999) a.mp3". With no title only the uri is used, and a null item still yields
		// the formatted string around an empty name.
		String name;

		name = "";

		if (item != null)
			{
			String title;

			title = item.title;

			if (title != null && title.length() > 0)
				{
				StringBuilder builder;

				builder = new StringBuilder(title);

				String artist;
				String album;
				String year;
				boolean haveArtist;
				boolean haveAlbum;
				boolean haveYear;

				artist = item.artist;
				album = item.album;
				year = item.year;

				haveArtist = (artist != null && artist.length() > 0);
				haveAlbum = (album != null && album.length() > 0);
				haveYear = (year != null && year.length() > 0);

				// Parentheses appear only when at least one of artist, album or year is present.
				// Commas go only between parts that are present, so there are no stray separators.
				if (haveArtist || haveAlbum || haveYear)
					{
					builder.append(" (");

					if (haveArtist)
						{
						builder.append(artist);
						if (haveAlbum)
							{
							builder.append(", ");
							builder.append(album);
							}

						if (haveYear)
							{
							builder.append(", ");
							builder.append(year);
							}
						}
					else if (haveAlbum)
						{
						builder.append(album);
						if (haveYear)
							{
							builder.append(", ");
							builder.append(year);
							}
						}
					else if (haveYear)
						{
						builder.append(year);
						}

					builder.append(")");
					}

				if (item.hasUri())
					{
					// The builder already holds a non-empty title at this point, so a space always
					// separates it from the uri.
					if (builder.length() > 0)
						{
						builder.append(" ");
						}

					builder.append(item.uri);
					}

				name = builder.toString();
				}
			else
				{
				String url;

				url = item.uri;

				if (url != null && url.length() > 0)
					{
					name = item.uri;
					}
				}
			}

		// The name is passed as a format argument of listening_to, so the result includes that
		// string's surrounding text even when the name is empty.
		return (getString(R.string.listening_to, name));
		}

	// ------------------------------------------------------
	// Ringtone and permission handling

	private void saveToStorageWithPermission(final int requestCode, final int index)
		{
		// The pending fields are stored first because the permission answer arrives later in a
		// separate callback, which needs the request code and row index.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		// Without storage permission, the request goes through the runtime permission flow and
		// ends in onRequestPermissionsResult. With permission, the sound is set at once below.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
			// When Android says a rationale is due, a confirm dialog explains the request first.
			// OK asks again, and cancel or back clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
					{
					@Override
					public final void onClick(final DialogInterface dialog, final int which)
						{
						switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								{
								// Reads pendingRequestCode instead of the parameter, so the
								// request code matches what onRequestPermissionsResult will look
								// up.
								ActivityCompat.requestPermissions(Audio359401.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								return;
								}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								{
								// If permission is denied, do not reattempt
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
								}
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
					@Override
					public final void onCancel(final DialogInterface dialog)
						{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						}
					});

				return;
				}

			// The group id goes out as the request code, which is how onRequestPermissionsResult
			// knows which sound type was meant.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);

			return;
			}

		// Maps the group id to its RingtoneManager type. Any other code sets nothing but still
		// clears the pending request below.
		switch (requestCode)
			{
			case GROUP_RINGTONE:
				{
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
				}
			case GROUP_NOTIFICATION:
				{
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
				}
			case GROUP_ALARM:
				{
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
				}
			default:
				{
				break;
				}
			}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
		}

	private void requestWriteSettingsPermission(final int requestCode, final int index)
		{
		// From Android M on, changing system sounds needs the write-settings toggle, which only
		// the settings screen can grant. The pending fields carry the request until
		// onActivityResult.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
			{
			@Override
			public final void onClick(final DialogInterface dialog, final int which)
				{
				switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						{
						Intent intent;

						intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings screen on this app's own toggle
						// rather than a list of all apps.
						intent.setData(Uri.parse("package:com.garvavan.dev.dangdut.koplo.karaoke"));
						// The result comes back to onActivityResult as REQUEST_WRITE_SETTINGS,
						// which then continues with the storage permission step.
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						return;
						}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						{
						// If permission is denied, do not reattempt
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						return;
						}
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
			@Override
			public final void onCancel(final DialogInterface dialog)
				{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
				}
			});
		}

	private boolean canWriteSettings()
		{
		// Below API 23 there is no runtime write-settings check, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
			return (Settings.System.canWrite(this));
			}

		return (true);
		}

	private boolean hasTelephony()
		{
		TelephonyManager manager;

		manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as telephony present. Only a phone type of
		// PHONE_TYPE_NONE hides the ringtone option and blocks setting a ringtone.
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

	private String soundTypeName(final int type)
		{
		int id;

		// Maps a RingtoneManager type to its display string for messages. Any other value throws
		// IllegalArgumentException, so callers must pass one of the three types.
		switch (type)
			{
			case RingtoneManager.TYPE_RINGTONE:
				{
				id = R.string.ringtone;
				break;
				}
			case RingtoneManager.TYPE_NOTIFICATION:
				{
				id = R.string.notification_sound;
				break;
				}
			case RingtoneManager.TYPE_ALARM:
				{
				id = R.string.alarm_sound;
				break;
				}
			default:
				{
				throw new IllegalArgumentException("Invalid type: " + type);
				}
			}

		return (getString(id));
		}

	private void setAsSound(final int index, final int type)
		{
		// Checks run in order: external storage mounted, playlist present, index valid, not a live
		// stream, and telephony present for ringtones. The first failure shows its own toast and
		// stops.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			{
			if (playlist != null)
				{
				AudioItem item;

				item = null;
				if (playlist.isValidIndex(index))
					{
					item = playlist.getItem(index);
					}

				if (item != null)
					{
					// Live streams are refused, with a message that names the sound type being
					// set.
					if (item.source.isLiveStream())
						{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
						}

					// The telephony check applies to ringtones only; notification and alarm sounds
					// go ahead on devices without a phone.
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
						{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
						}

					Intent intent;

					// The actual work is done by SetRingtoneService. It receives the item, the
					// playlist folder and the sound type, and reports back through local
					// broadcasts that SetRingtoneReceiver listens for.
					intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.RINGTONE_TYPE", type);

					startService(intent);
					return;
					}

				// Reached when the index is out of range or the playlist holds no item at it.
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
				}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
			}

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
		}

	private void showToast(final String text)
		{
		// Null or empty text is ignored, so callers can pass an optional message without checking
		// it.
		if (text != null && text.length() > 0)
			{
			// The toast is created once with empty text and reused; later calls only change its
			// text and show it again.
			if (toast == null)
				{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

			if (toast != null)
				{
				toast.setText(text);
				toast.show();
				}
			}
		}

	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener)
		{
		// Both buttons share one click listener, which tells them apart by the `which` argument.
		// Dismissing with back goes to the cancel listener instead.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
		}

	// ------------------------------------------------------
	// Theme colors

	private void applyTheme(final int color)
		{
		// A color of -1 means the primary color of the toolbar theme. If that theme attribute does
		// not resolve, activeColor keeps its previous value.
		if (color == -1)
			{
			int themeId;

			themeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
			if (themeId != 0)
				{
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeWrapper(this, themeId));
				}
			}
		else
			{
			activeColor = color;
			}

		// inactiveColor starts equal to the active color and is replaced by the theme's secondary
		// color when the toolbar theme resolves.
		inactiveColor = activeColor;

		int themeId;

		themeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
		if (themeId != 0)
			{
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeWrapper(this, themeId), activeColor);
			}

		// Play, pause, prev, next, the title and both time labels get the active color. The
		// shuffle and repeat indicators start with the inactive tint, and update*Indicator later
		// recolors them by mode.
		ImageView imageView;

		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}

		TextView textView;

		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			{
			textView.setTextColor(activeColor);
			}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			{
			textView.setTextColor(activeColor);
			}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			{
			textView.setTextColor(activeColor);
			}
		}

	// ------------------------------------------------------
	// Preferences for shuffle/repeat

	private SharedPreferences getPrefs()
		{
		// A named preferences file that holds the repeat and shuffle modes. It is separate from
		// getPreferences, which savePlaylistState uses for list position and player state.
		return (getSharedPreferences("com.garvavan.dev.dangdut.koplo.karaoke.AudioActivity", MODE_PRIVATE));
		}

	private Playlist.RepeatMode getRepeatMode()
		{
		SharedPreferences prefs;
		Playlist.RepeatMode result;

		prefs = getPrefs();
		// valueOf would throw if the stored text is not a constant name. The stored default "OFF"
		// makes a missing key read as OFF, so the fallback chain below is reached only when prefs
		// is null.
		result = (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
		// Fallback order is the local playlist, then the service, then OFF.
		if (result == null)
			{
			if (playlist != null)
				{
				return (playlist.repeatMode);
				}

			if (audioService != null)
				{
				return (audioService.getRepeatMode());
				}

			result = Playlist.RepeatMode.OFF;
			}

		return (result);
		}

	private Playlist.ShuffleMode getShuffleMode()
		{
		SharedPreferences prefs;
		Playlist.ShuffleMode result;

		prefs = getPrefs();
		// Same pattern as getRepeatMode, with "SEQUENTIAL" as the stored default and the same
		// fallback order.
		result = (prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
		if (result == null)
			{
			if (playlist != null)
				{
				return (playlist.shuffleMode);
				}

			if (audioService != null)
				{
				return (audioService.getShuffleMode());
				}

			result = Playlist.ShuffleMode.SEQUENTIAL;
			}

		return (result);
		}

	private void savePlaylistState()
		{
		if (layoutManager != null)
			{
			SharedPreferences prefs;
			int index;

			// Saves the first fully visible row. NO_POSITION, returned for example by an empty
			// list, is stored as 0. refreshList scrolls back to this index.
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				{
				index = 0;
				}

			// getPreferences stores into a file private to this activity class, which refreshList
			// reads back.
			prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
				{
				SharedPreferences.Editor edit;

				edit = prefs.edit();
				if (edit != null)
					{
					edit.putInt("listIndex", index);

					if (playlist != null)
						{
						// Player state and current index are saved only when a playlist exists;
						// the list index is saved regardless.
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
						}

					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					edit.commit();
					}
				}
			}
		}

	// ------------------------------------------------------
	// Shuffle/repeat mode handling

	private void setShuffleMode(final Playlist.ShuffleMode mode, final String text)
		{
		// Setting SHUFFLE reorders the local list. Setting SEQUENTIAL only changes the mode field
		// here and does not reorder anything.
		if (playlist != null)
			{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				{
				playlist.shuffle();
				}
			}

		Playlist serviceList;

		if (audioService != null)
			{
			serviceList = audioService.getPlaylist();
			}
		else
			{
			serviceList = null;
			}

		// The service's list gets the same mode. It is reshuffled only when there is no local
		// playlist or when hasSameTracks reports false against ours.
		if (serviceList != null)
			{
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameTracks(playlist) : true))
				{
				serviceList.shuffle();
				}
			}

		updateShuffleIndicator(mode);

		// The mode is persisted, so getShuffleMode returns it next time and new playlists built by
		// expanders start with it.
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
			{
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
				{
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
				}
			}

		if (text != null && text.length() > 0)
			{
			showToast(text);
			}
		}

	private void setRepeatMode(final Playlist.RepeatMode mode, final String text)
		{
		// Order: service, local list, indicator, preferences, then the optional toast. Each step
		// checks its own target for null, so a missing service or list does not block the rest.
		if (audioService != null)
			{
			audioService.setRepeatMode(mode);
			}

		if (playlist != null)
			{
			playlist.repeatMode = mode;
			}

		updateRepeatIndicator(mode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
			{
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
				{
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
				}
			}

		if (text != null && text.length() > 0)
			{
			showToast(text);
			}
		}

	private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
		{
		final ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
			{
			int color;

			// SEQUENTIAL shows the plain shuffle icon with the inactive tint. SHUFFLE keeps the
			// current drawable and uses the active tint. Any other value falls back to the
			// inactive look and returns early.
			switch (mode)
				{
				case SEQUENTIAL:
					{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
					}
				case SHUFFLE:
					{
					color = activeColor;
					break;
					}
				default:
					{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
					}
				}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		}

	private void updateRepeatIndicator(final Playlist.RepeatMode mode)
		{
		final ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
			{
			int color;

			// OFF shows the repeat icon inactive, ONE_TRACK shows the repeat-one icon active, and
			// ALL_TRACKS shows the repeat icon active.
			switch (mode)
				{
				case OFF:
					{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
					}
				case ONE_TRACK:
					{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
					}
				case ALL_TRACKS:
					{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
					}
				default:
					{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
					}
				}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		}

	private void updateModeIndicators()
		{
		// Uses the effective modes from preferences or their fallbacks, not the fields of any one
		// playlist.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
		}

	// ------------------------------------------------------
	// Playback display

	private void updatePlayPauseButtons(final boolean playing)
		{
		boolean showPause;

		// Pause shows only when the service is playing our own list. Playback of another screen's
		// list leaves the play button visible here.
		showPause = (playing && isPlayingOurPlaylist());

		if (playButton == null)
			{
			playButton = (ImageButton)findViewById(R.id.play);
			}

		// Exactly one of the two buttons ends up visible, provided both views were found.
		if (playButton != null)
			{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
			}

		if (pauseButton == null)
			{
			pauseButton = (ImageButton)findViewById(R.id.pause);
			}

		if (pauseButton != null)
			{
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
			}
		}

	private boolean isPlayingOurPlaylist()
		{
		// False until the service has bound or while this activity has no playlist. Most controls
		// use it to decide whether to act on the service at all.
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
		}

	private boolean isCachedFileAvailable(final String fileName)
		{
		// Looks for the cache file on disk via the path the cache service gives for it. It is
		// false for a null or empty name or when no cache service was ever connected.
		return (audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists());
		}

	private void startBlinking()
		{
		if (blinkTimer != null)
			{
			blinkTimer.start();
			}
		}

	private void stopBlinking()
		{
		if (blinkTimer != null && currentTimeView != null)
			{
			// The time view is forced visible afterwards so it does not stay hidden if blinking
			// stopped during an invisible tick.
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
			}
		}

	private void resetSeekBar()
		{
		if (seekBar == null)
			{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
			}

		if (seekBar != null)
			{
			seekBar.setProgress(0);
			}

		setCurrentTime("0:00");
		}

	private void refreshSeekBar()
		{
		// The bar is looked up again on every call because onStop clears the cached reference.
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (this.seekBar != null)
			{
			// The bar is enabled only while the service plays our list; otherwise it is disabled
			// at the end and dragging does nothing.
			if (audioService != null && isPlayingOurPlaylist())
				{
				this.seekBar.setEnabled(true);

				if (audioService.hasTrack())
					{
					// Max is the track duration, so progress values from getPosition and the
					// polling runnable share its units.
					this.seekBar.setMax(audioService.getDuration());

					// The title is fetched from the service only when titleView was cleared, for
					// example after onStop or playTrack.
					if (titleView == null)
						{
						setTrackTitle(audioService.getCurrentTitle());
						}

					int currentProgress;
					String current;

					currentProgress = audioService.getPosition();
					// getPosition returns -1 when no position is known; that case shows progress 0
					// and "0:00".
					if (currentProgress != -1)
						{
						this.seekBar.setProgress(currentProgress);
						current = TimeFormatter.format(currentProgress);
						}
					else
						{
						this.seekBar.setProgress(0);
						current = "0:00";
						}

					setCurrentTime(current);

					int maxProgress;

					maxProgress = audioService.getDuration();
					setTotalTime(maxProgress != -1 ? TimeFormatter.format(maxProgress) : "0:00");

					// Starts the once-per-second polling in progressRunnable while the track
					// plays.
					if (audioService.isPlaying())
						{
						this.seekBar.postDelayed(progressRunnable, 1000L);
						}
					}
				else
					{
					this.seekBar.setProgress(0);
					}

				// A user drag moves playback only while the service plays our list. The time label
				// follows the drag in either case.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
					@Override
					public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser)
						{
						if (fromUser && audioService != null)
							{
							if (isPlayingOurPlaylist())
								{
								audioService.seekTo(progress);
								}

							setCurrentTime(TimeFormatter.format(progress));
							}
						}

					@Override
					public final void onStartTrackingTouch(final SeekBar bar)
						{
						}

					@Override
					public final void onStopTrackingTouch(final SeekBar bar)
						{
						}
					});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
				}

			// Reached when the service is absent or is playing another list.
			this.seekBar.setEnabled(false);
			}
		}

	private void setTotalTime(final String text)
		{
		if (totalTimeView == null)
			{
			totalTimeView = (TextView)findViewById(R.id.time_total);
			}

		if (totalTimeView != null)
			{
			totalTimeView.setText(text);
			}
		}

	private void setCurrentTime(final String text)
		{
		if (currentTimeView == null)
			{
			currentTimeView = (TextView)findViewById(R.id.time_current);
			}

		if (currentTimeView != null)
			{
			currentTimeView.setText(text);
			}
		}

	private void setTrackTitle(final String text)
		{
		// The text is kept in statusText even when no view is found, so it can be saved and
		// restored.
		statusText = text;

		if (titleView == null)
			{
			titleView = (TextView)findViewById(R.id.track_title);
			}

		if (titleView != null)
			{
			titleView.setText(text);
			}
		}

	private void playTrack(final int index)
		{
		// The current index is set on the local list before anything else, so the list highlights
		// the row even if the service is not ready.
		if (playlist != null)
			{
			playlist.setCurrentIndex(index);
			}

		PlaylistAdapter adapter;

		adapter = (PlaylistAdapter)playlistView.getAdapter();
		// Playback starts only when the adapter has an item at the index and the service is
		// available. Otherwise only the index changes.
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
			{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent;

			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.TRACK_INDEX", index);

			// Sent through startService so the service keeps playing after this activity unbinds.
			// The track index travels as an extra.
			startService(intent);

			// Clearing the cached title view makes refreshSeekBar fetch the new track's title.
			titleView = null;

			// When not bound yet, the same intent is used to bind, and onServiceConnected
			// refreshes the controls once the connection arrives.
			if (!serviceBound)
				{
				serviceStarting = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
				}

			refreshSeekBar();
			}
		}

	private static String eventName()
		{
		// Returns "audio_event".
		return ("Audio".toLowerCase() + "_event");
		}

	// ------------------------------------------------------
	// Playlist manager

	private void loadPlaylist(final long maxAgeMilliseconds)
		{
		Intent intent;

		// Asks the playlist manager to load the saved JSON file, with the given maximum age as an
		// extra. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter
		// triggers expandPlaylist.
		intent = new Intent("com.garvavan.dev.dangdut.koplo.karaoke.Audio359401.PlaylistManager.action.LOAD", null, this, Audio359401_PlaylistManager.class);
		intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.FILENAME", "Audio359401_playlist.json");
		intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

		startService(intent);
		}

	private void expandPlaylist()
		{
		Intent intent;

		// Built on the application context, as the expansion work runs in the manager service.
		intent = new Intent("com.garvavan.dev.dangdut.koplo.karaoke.Audio359401.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio359401_PlaylistManager.class);

		Playlist.PlaylistExpander expander;

		// The expander carries the playlist id, the current modes and the owning class name into
		// the list the manager will fill.
		expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio359401/playlist_827305_495624_359401";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		// The manager reads the list from its static holder, so it must be set before the intent
		// is sent.
		Audio359401_PlaylistManager.setLoadedPlaylist(expander.build());

		// Passes resource array ids rather than the arrays themselves; the manager reads files,
		// titles, descriptions and types from them and saves the result to the same JSON file.
		intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.FILES_RES_ID", R.array.Audio359401_track_files);
		intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio359401_track_titles);
		intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio359401_track_descriptions);
		intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio359401_track_types);
		intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.FILENAME", "Audio359401_playlist.json");
		// The manager is asked to save the list after expanding it.
		intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The animation runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
		// stops it.
		startRefreshAnimation();
		}

	private void savePlaylist()
		{
		Intent intent;

		intent = new Intent("com.garvavan.dev.dangdut.koplo.karaoke.Audio359401.PlaylistManager.action.SAVE", null, this, Audio359401_PlaylistManager.class);
		intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.FILENAME", "Audio359401_playlist.json");

		// As in expandPlaylist, the list is handed over through the manager's static holder before
		// the save request is sent.
		Audio359401_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
		}

	private void refreshList()
		{
		if (playlistView == null)
			{
			return;
			}

		// The adapter is created on the first call and reused afterwards; later calls only swap
		// its playlist.
		if (playlistView.getAdapter() == null)
			{
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio359401));
			}
		else
			{
			PlaylistAdapter adapter;

			adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null)
				{
				adapter.setPlaylist(playlist);
				}
			}

		SharedPreferences prefs;

		// Restores the list position that savePlaylistState stored, defaulting to the top.
		prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
			{
			int index;

			index = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				{
				layoutManager.scrollToPosition(index);
				}
			}

		if (playlist != null && audioService != null)
			{
			// The intent's track is played only when the service is stopped, or paused on a
			// different list, so a track already playing is not interrupted. The request is
			// consumed either way.
			if (autoPlayTrack >= 0)
				{
				boolean sameList;

				sameList = playlist.matches(audioService.getPlaylist());

				// Example: with the service paused on this same list, nothing restarts; paused on
				// another screen's list, the chosen track starts.
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
					{
					playTrack(autoPlayTrack);
					}

				autoPlayTrack = -1;
				}
			else
				{
				// Without a pending auto-play there is nothing more to do; pendingAutoPlay is
				// already false.
				if (!pendingAutoPlay)
					{
					return;
					}

				boolean sameList;

				sameList = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
					{
					playTrack(0);
					}
				}

			pendingAutoPlay = false;
			}
		}

	// Hands the given playlist to the service, keeping the track the service is on.
	private void syncServicePlaylist(final Playlist newList)
		{
		// Nothing happens until both the service and the new list exist.
		if (audioService != null && newList != null)
			{
			Playlist serviceList;

			serviceList = audioService.getPlaylist();
			if (serviceList != null)
				{
				Playlist.prepare();

				// When the service's list is not equal to our current one, the current track is
				// carried over. If the service's list does not match the new list at all, it is
				// left untouched and not replaced.
				if (!serviceList.isEqualTo(playlist))
					{
					// Returns before setPlaylist, so a service busy with another screen's list
					// keeps it.
					if (!serviceList.matches(newList))
						{
						return;
						}

					int currentIndex;

					currentIndex = serviceList.getCurrentIndex();
					// The service list's own index is reused when it still points at the service's
					// current item. Otherwise the item is searched in the new list, first as an
					// item and then by uri. Example: service index 3 names a different track now,
					// the current item is found at 5, so the new list's current index becomes 5.
					if (currentIndex == -1 || !AudioItem.areSameTrack(serviceList.getItem(currentIndex), audioService.getCurrentItem()))
						{
						AudioItem currentTrack;

						currentTrack = audioService.getCurrentItem();
						if (currentTrack != null)
							{
							currentIndex = newList.indexOf(currentTrack);
							if (currentIndex == -1)
								{
								currentIndex = newList.indexOf(currentTrack.uri);
								}
							}
						else
							{
							currentIndex = -1;
							}
						}

					// A track not found leaves index -1, and the new list keeps its own current
					// index.
					if (newList.isValidIndex(currentIndex))
						{
						newList.setCurrentIndex(currentIndex);
						}
					}

				// The new list takes the service's player state so rows show playing or paused
				// correctly.
				newList.playerState = audioService.getPlayerState();
				}

			// Reached both after the reconciliation and when the service had no list.
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
			}
		}

	private void startRefreshAnimation()
		{
		// When the menu item exists, the action view is expanded now; otherwise startProgress
		// records the request for onCreateOptionsMenu.
		if (refreshMenuItem != null)
			{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgress = false;
			}
		else
			{
			// Also saved in the instance state, so a request made during loading survives
			// recreation.
			startProgress = true;
			}
		}

	private void stopRefreshAnimation()
		{
		if (refreshMenuItem != null)
			{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			}

		startProgress = false;
		}

	// ------------------------------------------------------
	// Track info

	private boolean isDifferentFrom(final String text)
		{
		// Null counts as not different, so a null uri is never queried.
		return (text != null && !text.equals(lastBadUrl));
		}

	private void fillTrackInfo(final AudioItem item, final StreamMetadata metadata)
		{
		String shoutcast;

		// The empty metadata instance is compared by reference and treated like null.
		if (metadata != null && metadata != StreamMetadata.empty())
			{
			String separator;

			separator = System.getProperty("line.separator");

			// The stream description follows the title after a blank line. Example: title "Live"
			// and description "Morning" give "Live", an empty line, then "Morning".
			trackInfoTitle = (metadata.getDescription().length() > 0 ? item.title + separator + separator + metadata.getDescription() : item.title);

			StringBuilder sb = new StringBuilder();

			// Five lines: online or offline status, current and unique listeners, peak listeners,
			// maximum listeners and bitrate.
			sb.append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
			sb.append(separator);
			sb.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)));
			sb.append(separator);
			sb.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)));
			sb.append(separator);
			sb.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)));
			sb.append(separator);
			sb.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)));

			shoutcast = sb.toString();
			}
		else
			{
			trackInfoTitle = item.title;

			shoutcast = "";
			}

		trackInfoShoutcast = shoutcast;
		// Artist, album and year are emptied so onPrepareDialog hides their sections on this path.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
		}

	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
		{
		// The task references are cleared at once. The dialog work is posted because this can be
		// called from a task callback, and dialogs must change on the UI thread.
		infoTask = null;
		gettingTrackInfo = null;

		if (handler != null)
			{
			// Order: remove the spinner, fill the fields, reset the scroll to the top, then show
			// the info dialog, which triggers onPrepareDialog.
			handler.post(new Runnable()
				{
				@Override
				public final void run()
					{
					removeDialog(DIALOG_GET_TRACK_INFO);

					fillTrackInfo(item, metadata);

					// A new track's info always opens scrolled to the top; only a restored dialog
					// uses a saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isDifferentFrom(item.uri);
					}
				});
			}
		}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
		{
		super.onPrepareDialog(id, dialog);

		// Fills the info dialog only while showingTrackInfo is set and its view exists.
		if (id == DIALOG_TRACK_INFO)
			{
			if (showingTrackInfo && trackInfoView != null)
				{
				TextView titleText;

				titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
					{
					// An empty or missing title shows the track_has_no_title string instead.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

				View heading;
				View line;
				TextView text;

				// Each section (artist, album, year, stream stats, description) is a heading, a
				// separator line and a text. All three are shown when the text is non-empty and
				// set to GONE otherwise, so no empty heading remains.
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
					if (heading != null)
						{
						heading.setVisibility(View.VISIBLE);
						}

					if (line != null)
						{
						line.setVisibility(View.VISIBLE);
						}

					if (text != null)
						{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (heading != null)
						{
						heading.setVisibility(View.GONE);
						}

					if (line != null)
						{
						line.setVisibility(View.GONE);
						}

					if (text != null)
						{
						text.setVisibility(View.GONE);
						}
					}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
					if (heading != null)
						{
						heading.setVisibility(View.VISIBLE);
						}

					if (line != null)
						{
						line.setVisibility(View.VISIBLE);
						}

					if (text != null)
						{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (heading != null)
						{
						heading.setVisibility(View.GONE);
						}

					if (line != null)
						{
						line.setVisibility(View.GONE);
						}

					if (text != null)
						{
						text.setVisibility(View.GONE);
						}
					}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
					if (heading != null)
						{
						heading.setVisibility(View.VISIBLE);
						}

					if (line != null)
						{
						line.setVisibility(View.VISIBLE);
						}

					if (text != null)
						{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (heading != null)
						{
						heading.setVisibility(View.GONE);
						}

					if (line != null)
						{
						line.setVisibility(View.GONE);
						}

					if (text != null)
						{
						text.setVisibility(View.GONE);
						}
					}

				// Stream stats come from fillTrackInfo and are empty for anything that had no
				// stream metadata.
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
					if (heading != null)
						{
						heading.setVisibility(View.VISIBLE);
						}

					if (line != null)
						{
						line.setVisibility(View.VISIBLE);
						}

					if (text != null)
						{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (heading != null)
						{
						heading.setVisibility(View.GONE);
						}

					if (line != null)
						{
						line.setVisibility(View.GONE);
						}

					if (text != null)
						{
						text.setVisibility(View.GONE);
						}
					}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
					if (heading != null)
						{
						heading.setVisibility(View.VISIBLE);
						}

					if (line != null)
						{
						line.setVisibility(View.VISIBLE);
						}

					if (text != null)
						{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						// The scroll is restored in a posted runnable so it runs after the new
						// text is laid out.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							{
							scrollView.post(new Runnable()
								{
								@Override
								public final void run()
									{
									scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				else
					{
					if (heading != null)
						{
						heading.setVisibility(View.GONE);
						}

					if (line != null)
						{
						line.setVisibility(View.GONE);
						}

					if (text != null)
						{
						text.setVisibility(View.GONE);
						}
					}
				}
			}
		else if (id == DIALOG_GET_TRACK_INFO)
			{
			// Preparing the progress dialog is where the fetch starts, so
			// showDialog(DIALOG_GET_TRACK_INFO) both shows the spinner and starts the work.
			final AudioItem item = gettingTrackInfo;

			if (item != null)
				{
				// A live stream is queried for metadata only when its URL differs from lastBadUrl.
				// Otherwise the dialog opens with empty metadata.
				if (item.source.isLiveStream())
					{
					// The task's callback goes through showTrackInfo, which removes the spinner
					// and opens the info dialog.
					if (isDifferentFrom(item.uri))
						{
						gettingTrackInfo = item;

						StreamInfoTask.DialogCallback callbacks = new StreamInfoTask.DialogCallback()
							{
							@Override
							public void onMetadata(final StreamMetadata metadata)
								{
								showTrackInfo(item, metadata);
								}
							};

						StreamInfoTask task;

						task = new StreamInfoTask(callbacks);
						infoTask = task;
						task.execute(new String[] { item.uri });
						return;
						}

					showTrackInfo(item, StreamMetadata.empty());
					return;
					}

				gettingTrackInfo = item;

				// Results for assets and URLs are handed to Audio359401_TrackInfoCallback along
				// with the item.
				TrackInfoListener callbacks = new TrackInfoListener()
					{
					@Override
					public void onTrackInfo(final TrackInfo trackInfo)
						{
						new Audio359401_TrackInfoCallback(Audio359401.this, item).onTrackInfo(trackInfo);
						}
					};

				// Assets are read through an AssetFileDescriptor, while other items are queried by
				// their uri below.
				if (item.isAsset())
					{
					AssetInfoTask task;

					task = new AssetInfoTask(callbacks);
					infoTask = task;
					try
						{
						String filename = item.uri;
						String folder = playlist != null ? playlist.folder : null;

						// The path is "folder/name" when the playlist has a non-empty folder.
						// Example: folder "songs" and uri "a.mp3" give "songs/a.mp3".
						String path = (folder != null && !"".equals(folder) ? folder + "/" + filename : filename);

						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
					catch (final IOException e)
						{
						// On a failure to open, the state is cleared and the spinner is replaced
						// by an error toast, posted to the UI thread.
						e.printStackTrace();
						infoTask = null;
						gettingTrackInfo = null;

						if (handler != null)
							{
							handler.post(new Runnable()
								{
								@Override
								public void run()
									{
									removeDialog(DIALOG_GET_TRACK_INFO);

									Toast.makeText(Audio359401.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
									}
								});
							}
						}

					return;
					}

				// Remaining items are queried through UrlInfoTask with their uri.
				UrlInfoTask task;

				task = new UrlInfoTask(callbacks);
				infoTask = task;
				task.execute(new String[] { item.uri });
				return;
				}

			// With no item to query, the spinner is removed and an error toast shown.
			if (handler != null)
				{
				handler.post(new Runnable()
					{
					@Override
					public void run()
						{
						removeDialog(DIALOG_GET_TRACK_INFO);

						Toast.makeText(Audio359401.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}

	@Override
	protected Dialog onCreateDialog(final int id)
		{
		switch (id)
			{
			case DIALOG_TRACK_INFO:
				{
				// The view is inflated anew for each dialog instance, and trackInfoView always
				// refers to the latest one.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return (new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
					@Override
					public final void onClick(final DialogInterface dialog, final int which)
						{
						// OK and cancel both reset showingTrackInfo, so onSaveInstanceState stops
						// saving a scroll position.
						showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
					@Override
					public final void onCancel(final DialogInterface dialog)
						{
						showingTrackInfo = false;
						}
					}).create());
				}
			case DIALOG_GET_TRACK_INFO:
				{
				ProgressDialog progress;

				// Indeterminate spinner. Cancelling it stops the running task and removes the
				// dialog, so the next showDialog builds and prepares a fresh one.
				progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
					@Override
					public final void onCancel(final DialogInterface dialog)
						{
						// The task, the item and the dialog are cleared only when a task is
						// running.
						if (infoTask != null)
							{
							infoTask.cancel(true);
							infoTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
							}
						}
					});

				return (progress);
				}
			default:
				{
				return (super.onCreateDialog(id));
				}
			}
		}

	// ------------------------------------------------------
	// Toolbar actions

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
		{
		MenuInflater inflater;

		inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is on, the share item is forced into the action bar with its icon;
		// otherwise it is removed from the menu.
		if (shareMenuEnabled)
			{
			MenuItem shareMenuItem;

			shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
				{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null)
					{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
					}
				}
			}
		else
			{
			menu.removeItem(R.id.share);
			}

		// The refresh item is kept only for expandable playlists. An animation requested before
		// the menu existed is started now.
		if (needRefresh)
			{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgress)
				{
				startRefreshAnimation();
				}
			}
		else
			{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
			}

		return (super.onCreateOptionsMenu(inflater, menu, false));
		}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
		{
		MenuItem shuffleModeItem;

		shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
			{
			SubMenu shuffleMenu;

			shuffleMenu = shuffleModeItem.getSubMenu();
			if (shuffleMenu != null)
				{
				MenuItem shuffleItem;

				// Any mode other than SEQUENTIAL checks the "on" item.
				shuffleItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null)
					{
					shuffleItem.setChecked(true);
					}
				}
			}

		MenuItem repeatModeItem;

		repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
			{
			SubMenu repeatMenu;

			repeatMenu = repeatModeItem.getSubMenu();
			if (repeatMenu != null)
				{
				Playlist.RepeatMode mode;

				mode = getRepeatMode();

				// OFF is the default checked item; the switch moves the check to single or all.
				int itemId = R.id.repeat_mode_off;

				switch (mode)
					{
					case ONE_TRACK:
						{
						itemId = R.id.repeat_mode_single;
						break;
						}
					case ALL_TRACKS:
						{
						itemId = R.id.repeat_mode_all;
						break;
						}
					default:
						{
						break;
						}
					}

				MenuItem repeatItem;

				repeatItem = repeatMenu.findItem(itemId);
				if (repeatItem != null)
					{
					repeatItem.setChecked(true);
					}
				}
			}

		return (super.onPrepareOptionsMenu(menu));
		}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
		{
		boolean consumed;

		consumed = false;

		switch (item.getItemId())
			{
			case R.id.goto_current_track:
				{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				consumed = true;

				break;
				}
			case R.id.refresh:
				{
				// The list position is saved before expanding, so refreshList scrolls back to the
				// same place once the new list arrives.
				savePlaylistState();

				expandPlaylist();

				eventName();
				getActivityTitleForAnalytics();

				consumed = true;

				break;
				}
			case R.id.repeat_mode_all:
				{
				// The repeat items act only when a playlist exists; otherwise the item falls
				// through to the superclass.
				if (playlist != null)
					{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

					consumed = true;
					}

				break;
				}
			case R.id.repeat_mode_off:
				{
				if (playlist != null)
					{
					setRepeatMode(Playlist.RepeatMode.OFF, null);

					consumed = true;
					}

				break;
				}
			case R.id.repeat_mode_single:
				{
				if (playlist != null)
					{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

					consumed = true;
					}

				break;
				}
			case R.id.share:
				{
				String text;

				text = "";

				// The share text comes from the first source available: the service's current
				// title and uri, then a description of our list's current item, then the station
				// name.
				if (audioService != null && audioService.hasTrack())
					{
					String title;

					title = audioService.getCurrentTitle();

					// A title equal to the no-track string counts as no title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						{
						text = getString(R.string.listening_to, title);
						}

					AudioItem current;

					current = audioService.getCurrentItem();
					if (current != null && current.hasUri())
						{
						if (text.length() > 0)
							{
							text = text + " ";
							}

						text = text + current.uri;
						}
					}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
					// Used when the service has no track but our list has a current index.
					text = describeTrack(playlist.getCurrentItem());
					}

				// Example: nothing playing and no current index, so the text becomes listening_to
				// formatted with the station name.
				if (text.length() == 0)
					{
					text = getString(R.string.listening_to, AppInfo.getStationName(this, stationNameId));
					}

				Intent intent;

				// Plain-text ACTION_SEND lets the user pick any app that accepts shared text.
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);

				startActivity(intent);

				consumed = true;

				break;
				}
			case R.id.shuffle_mode_off:
				{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

				break;
				}
			case R.id.shuffle_mode_on:
				{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

				break;
				}
			case R.id.stop:
				{
				if (audioService != null)
					{
					// The stop request goes through startService with the service's own stop
					// action, as the control buttons do.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}

				consumed = true;

				break;
				}
			default:
				{
				break;
				}
			}

		if (!consumed)
			{
			return (super.onOptionsItemSelected(item));
			}

		return (true);
		}

	// ------------------------------------------------------
	// Activity configuration

	@Override
	protected String getActivityTitleForAnalytics()
		{
		return (getString(R.string.Audio359401_activity_title));
		}

	@Override
	protected String getActivityTypeForAnalytics()
		{
		return ("Audio");
		}

	@Override
	protected boolean getHandleCustomWindowColor()
		{
		return (false);
		}

	@Override
	public String[] getParentClassNamesArray()
		{
		return (getResources().getStringArray(R.array.activity_000_classes));
		}

	@Override
	protected boolean isDetailActivity()
		{
		return (false);
		}

	@Override
	protected boolean isParentReachable()
		{
		// Asks the shared ParentChecker, with the "material" key, whether the parent screen can be
		// reached.
		return (parentChecker.isReachable(this, "material"));
		}

	@Override
	protected boolean isToolbarEnabled()
		{
		return (true);
		}

	@Override
	protected void setContentView()
		{
		setContentView(R.layout.audio_main);
		}

	// ------------------------------------------------------
	// Playlist item callbacks

	@Override
	public final void onItemClick(final int index)
		{
		// Negative indices are ignored.
		if (index < 0)
			{
			return;
			}

		playTrack(index);

		eventName();
		getActivityTitleForAnalytics();
		}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int index)
		{
		// Nothing is added for an invalid index or a missing playlist, so no menu appears.
		if (playlist != null && playlist.isValidIndex(index))
			{
			AudioItem item;

			item = playlist.getItem(index);
			if (item != null)
				{
				menu.setHeaderTitle(item.title);
				// The row index becomes the menu item id, which is how onContextItemSelected
				// learns the row.
				menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
				}
			else
				{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

			// The ringtone entry needs telephony, matching the check in setAsSound.
			if (ringtoneEnabled && hasTelephony())
				{
				menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
				}

			if (notificationEnabled)
				{
				menu.add(GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
				}

			if (alarmEnabled)
				{
				menu.add(GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
				}

			if (shareEnabled)
				{
				menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
				}
			}
		}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
		{
		int id;

		id = item.getItemId();
		// An id of -1 carries no row index and goes to the superclass.
		if (id == -1)
			{
			return (super.onContextItemSelected(item));
			}

		int group;

		group = item.getGroupId();
		// Every group other than track info is handled in the switch; track info goes to the else
		// branch at the end.
		if (group != GROUP_TRACK_INFO)
			{
			switch (group)
				{
				case GROUP_RINGTONE:
					{
					if (ringtoneEnabled)
						{
						// Write-settings permission is checked before storage permission. Both
						// steps can wait on the user, and the pending fields carry the row index
						// through them.
						if (canWriteSettings())
							{
							saveToStorageWithPermission(GROUP_RINGTONE, id);
							}
						else
							{
							requestWriteSettingsPermission(GROUP_RINGTONE, id);
							}

						return (true);
						}

					break;
					}
				case GROUP_NOTIFICATION:
					{
					if (notificationEnabled)
						{
						if (canWriteSettings())
							{
							saveToStorageWithPermission(GROUP_NOTIFICATION, id);
							}
						else
							{
							requestWriteSettingsPermission(GROUP_NOTIFICATION, id);
							}

						return (true);
						}

					break;
					}
				case GROUP_ALARM:
					{
					if (alarmEnabled)
						{
						if (canWriteSettings())
							{
							saveToStorageWithPermission(GROUP_ALARM, id);
							}
						else
							{
							requestWriteSettingsPermission(GROUP_ALARM, id);
							}

						return (true);
						}

					break;
					}
				case GROUP_SHARE:
					{
					if (shareEnabled)
						{
						Intent intent;

						intent = null;

						// The share text comes from describeTrack. If it were empty, the station
						// name would be used instead.
						if (playlist != null)
							{
							AudioItem track;

							track = playlist.getItem(id);
							if (track != null)
								{
								String text;

								text = describeTrack(track);
								if (text.length() == 0)
									{
									text = getString(R.string.listening_to, AppInfo.getStationName(this, stationNameId));
									}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
								}
							else
								{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
						else
							{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}

						if (intent != null)
							{
							startActivity(intent);
							return (true);
							}
						}

					break;
					}
				case GROUP_DOWNLOAD_AND_PLAY:
					{
					if (playlist != null)
						{
						AudioItem track;

						track = playlist.getItem(id);
						// Only cacheable tracks that are not live streams can be downloaded.
						if (track != null && track.isCacheable() && !track.source.isLiveStream())
							{
							int requestId;

							// Fresh request codes from IdGenerator keep each PendingIntent
							// distinct, since Android reuses a PendingIntent whose request code
							// and intent match an existing one.
							requestId = IdGenerator.next();

							Playlist list = this.playlist;
							String title = track.title;

							Intent playIntent;

							// The play intent names the track index, the playlist id, the
							// manager's action prefix and, when present, the title, so the service
							// can play it later without this activity.
							playIntent = new Intent("com.garvavan.dev.dangdut.koplo.karaoke.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.TRACK_INDEX", id);
							playIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.PLAYER_TYPE", 0);

							if (list != null)
								{
								playIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.PLAYLIST_ID", list.id);
								}

							playIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.PLAYLIST_MANAGER_PREFIX", Audio359401_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty())
								{
								playIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.TITLE", title);
								}

							Intent loadIntent;

							// A nested PendingIntent lets the service reload the saved playlist
							// file before playing.
							loadIntent = Audio359401_PlaylistManager.createLoadIntent(this, "Audio359401_playlist.json");
							playIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent pendingIntent;

							// The cache service is given this PendingIntent and fires it once the
							// download finishes.
							pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
							if (pendingIntent != null)
								{
								// When the cache service is bound it is called directly; otherwise
								// it is started with the same request as intent extras.
								if (audioCacheService != null)
									{
									audioCacheService.download(track.uri, false, true, pendingIntent);
									}
								else
									{
									Intent cacheIntent;

									cacheIntent = new Intent("com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FROM_URI", track.uri);
									cacheIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.AUTOPLAY_INTENT", pendingIntent);

									startService(cacheIntent);
									}

								eventName();
								getActivityTitleForAnalytics();

								return (true);
								}

							// Reached when no PendingIntent could be created; the item still
							// counts as handled.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return (true);
							}
						}

					break;
					}
				case GROUP_DOWNLOAD:
					{
					if (playlist != null)
						{
						AudioItem track;

						track = playlist.getItem(id);
						if (track != null && track.isCacheable() && !track.source.isLiveStream())
							{
							// Same as download-and-play but without any play request attached.
							if (audioCacheService != null)
								{
								audioCacheService.download(track.uri);
								return (true);
								}

							Intent cacheIntent;

							cacheIntent = new Intent("com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FROM_URI", track.uri);
							cacheIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.AUTOPLAY", false);

							startService(cacheIntent);
							return (true);
							}
						}

					break;
					}
				case GROUP_UNPROTECT:
					{
					if (playlist != null && audioCacheService != null)
						{
						AudioItem track;

						track = playlist.getItem(id);
						if (track != null)
							{
							// Cancels the track's download in the cache service; it needs a bound
							// cache service and does nothing otherwise.
							audioCacheService.cancelDownload(track.uri);
							return (true);
							}
						}

					break;
					}
				case GROUP_PLAY:
				case GROUP_PLAY_ALT:
					{
					playTrack(id);

					eventName();
					getActivityTitleForAnalytics();

					return (true);
					}
				case GROUP_PAUSE:
					{
					// Pause and stop act only on the row that is current in our list, and only
					// while the service holds that list.
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
						{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						return (true);
						}

					break;
					}
				case GROUP_STOP:
					{
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
						{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						return (true);
						}

					break;
					}
				case GROUP_RESET_PROGRESS:
					{
					if (audioService != null && playlist != null)
						{
						boolean changed;

						changed = false;

						// For the current row of the service's list, playback also seeks to 0. For
						// other rows only the stored progress in the cache service is reset.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
							{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null)
								{
								audioCacheService.setProgress(playlist.getTrackUrl(id), 0);
								}

							changed = true;
							}
						else if (audioCacheService != null)
							{
							// Uses the track URL from the playlist as the cache key for the stored
							// progress.
							audioCacheService.setProgress(playlist.getTrackUrl(id), 0);

							changed = true;
							}

						// Rows are redrawn only when something was reset.
						if (changed)
							{
							RecyclerView.Adapter adapter;

							adapter = playlistView.getAdapter();
							if (adapter != null)
								{
								adapter.notifyDataSetChanged();
								}
							}
						}

					break;
					}
				case GROUP_DELETE:
					{
					if (playlist != null)
						{
						AudioItem track;

						track = playlist.getItem(id);
						if (track != null)
							{
							if (audioCacheService != null)
								{
								audioCacheService.delete(track.uri);
								return (true);
								}

							Intent cacheIntent;

							cacheIntent = new Intent("com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.FROM_URI", track.uri);

							startService(cacheIntent);
							return (true);
							}
						}

					break;
					}
				default:
					{
					return (super.onContextItemSelected(item));
					}
				}
			}
		else if (playlist != null)
			{
			AudioItem track;

			// The item is stored and the spinner shown; onPrepareDialog then starts the fetch.
			track = playlist.getItem(id);
			if (track != null)
				{
				track.source.isLiveStream();

				gettingTrackInfo = track;

				showDialog(DIALOG_GET_TRACK_INFO);
				}
			}

		return (true);
		}

	// ------------------------------------------------------
	// Button clicks

	@Override
	public void onClick(final View view)
		{
		if (view == null)
			{
			return;
			}

		int id;

		id = view.getId();
		// Play hands our list to the service and starts its current index, or index 0 when there
		// is no list.
		if (id == R.id.play)
			{
			if (audioService != null)
				{
				// startIndex is reset with the new list, as on every other path that hands the
				// service a playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent intent;

				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.PLAYER_TYPE", 0);

				startService(intent);

				eventName();
				getActivityTitleForAnalytics();
				}
			}
		else if (id == R.id.pause)
			{
			if (audioService != null)
				{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
		else if (id == R.id.stop)
			{
			if (audioService != null)
				{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
		else if (id == R.id.prev)
			{
			// While the service plays our list, prev and next go to the service. Otherwise only
			// the local current index moves and the rows are redrawn, with no playback.
			if (isPlayingOurPlaylist())
				{
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				return;
				}

			if (playlist != null)
				{
				playlist.previous();

				RecyclerView.Adapter adapter;

				adapter = playlistView.getAdapter();
				if (adapter != null)
					{
					adapter.notifyDataSetChanged();
					}

				return;
				}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		else if (id == R.id.next)
			{
			if (isPlayingOurPlaylist())
				{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
				}

			if (playlist != null)
				{
				playlist.advance(Playlist.AdvanceMode.MANUAL);

				RecyclerView.Adapter adapter;

				adapter = playlistView.getAdapter();
				if (adapter != null)
					{
					adapter.notifyDataSetChanged();
					}

				return;
				}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		else if (id == R.id.indicator_shuffle)
			{
			// Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
				}

			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		else if (id == R.id.indicator_repeat)
			{
			// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each state.
			switch (getRepeatMode())
				{
				case OFF:
					{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
					}
				case ONE_TRACK:
					{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
					}
				case ALL_TRACKS:
					{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
					}
				default:
					{
					break;
					}
				}
			}
		}

	// ------------------------------------------------------
	// Android lifecycle management

	@Override
	public void onCreate(final Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);

		// Needed before onStart, which registers the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio359401_activity_title);

		ViewStub stub;

		// The control buttons live in the stub's layout, so it must be inflated before they are
		// looked up below.
		stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
			{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root's own id in place, which onToolbarSwatchReady looks
			// up as R.id.music_controls.
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null)
				{
				stub.setVisibility(View.GONE);
				}
			}

		if (playButton == null)
			{
			playButton = (ImageButton)findViewById(R.id.play);
			}

		if (playButton != null)
			{
			playButton.setOnClickListener(this);
			}

		if (pauseButton == null)
			{
			pauseButton = (ImageButton)findViewById(R.id.pause);
			}

		if (pauseButton != null)
			{
			pauseButton.setOnClickListener(this);
			}

		ImageButton button;

		button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			{
			button.setOnClickListener(this);
			}

		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			{
			button.setOnClickListener(this);
			}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			{
			button.setOnClickListener(this);
			}

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
			{
			button.setOnClickListener(this);
			}

		playlistView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize tells the RecyclerView that adapter changes do not resize it.
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Resolved once; the field starts at -1.
		if (stationNameId == -1)
			{
			stationNameId = AppInfo.getStationNameId(this);
			}

		// True when a track info dialog is shown or being fetched
		boolean showingTrackInfoData;

		// Restores the dialog and toolbar state saved by onSaveInstanceState.
		if (savedInstanceState != null)
			{
			showingTrackInfoData = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingTrackInfoData;

			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			// A fetch in progress at save time counts as showing track info, which affects the
			// load age chosen below.
			gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null)
				{
				showingTrackInfoData = true;
				}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved title is shown at once, before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				{
				setTrackTitle(statusText);
				}

			startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			}
		else
			{
			showingTrackInfoData = false;
			}

		// AutoPlayTrack from the launching intent is consumed later by refreshList or
		// onServiceConnected.
		final Intent intent = getIntent();
		if (intent != null)
			{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
			}

		// A fresh create never starts with a pending play of track 0.
		pendingAutoPlay = false;

		// When the manager is idle, the playlist is loaded or built here. When it is busy, the
		// lists it already holds are used and its broadcast finishes the job.
		if (!Audio359401_PlaylistManager.isLoading(this))
			{
			// An expandable playlist is loaded from the saved file, with a refresh action and a
			// one-day maximum age.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio359401_track_types, R.array.Audio359401_track_files);
			if (playlistExpandable)
				{
				needRefresh = true;

				// Age 0 is passed when the info dialog was showing or being fetched. Example: a
				// fresh start passes 86,400,000; recreation with the dialog open passes 0.
				loadPlaylist(!showingTrackInfo && !showingTrackInfoData ? ONE_DAY_MILLIS : 0L);
				}
			else
				{
				// A non-expandable playlist is built directly from the resource arrays and shown
				// immediately.
				Playlist.PlaylistExpander expander;

				expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio359401/playlist_827305_495624_359401";

				Playlist.PlaylistExpander tracks;

				tracks = expander.fromResources(this, R.array.Audio359401_track_files, R.array.Audio359401_track_titles, R.array.Audio359401_track_descriptions, R.array.Audio359401_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();

				playlist = tracks.build();

				refreshList();
				}
			}
		else
			{
			// On a fresh start the expandability flags are worked out here; after recreation they
			// come from the saved state.
			if (savedInstanceState == null)
				{
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio359401_track_types, R.array.Audio359401_track_files);
				}

			if (Audio359401_PlaylistManager.isExpanding(this))
				{
				startRefreshAnimation();
				}
			// A list the manager already holds is shown until its broadcast brings the next one.
			if (Audio359401_PlaylistManager.getLoadedPlaylist() != null)
				{
				playlist = Audio359401_PlaylistManager.getLoadedPlaylist();
				refreshList();
				}
			}

		// Hardware volume keys control the music stream while this screen is active.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display;

		// The display comes from WindowManager and its rotation is stored.
		display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			{
			lastRotationValue = display.getRotation();
			}

		// Applied after all control views exist, using the toolbar theme's colors.
		applyTheme(-1);
		}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
		{
		// The settings screen's result code is not consulted; canWriteSettings is checked
		// directly.
		if (requestCode == REQUEST_WRITE_SETTINGS)
			{
			if (canWriteSettings())
				{
				// With the setting granted, the ringtone request continues with the storage
				// permission step.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					{
					saveToStorageWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				}
			else
				{
				// When the setting is still denied, the pending request is dropped.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
				}
			}

		super.onActivityResult(requestCode, resultCode, data);
		}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
		{
		// Request codes are the group ids. A grant sets the sound for the pending index; a denial
		// does nothing.
		switch (requestCode)
			{
			case GROUP_RINGTONE:
				{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					}

				break;
				}
			case GROUP_NOTIFICATION:
				{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}

				break;
				}
			case GROUP_ALARM:
				{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					}

				break;
				}
			default:
				{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);

				break;
				}
			}

		// The pending request is cleared for every code, including ones handed to the superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
		}

	@Override
	public void onBackPressed()
		{
		super.onBackPressed();
		}

	@Override
	protected void onRestart()
		{
		super.onRestart();

		// For expandable lists, the manager's status decides what to do on return: EXPANDED
		// expands again, SAVED reloads with a one-day age, and any other status does nothing.
		if (playlistExpandable)
			{
			AdManager.onActivityRestart();

			PlaylistStatus status;

			// The status is read from the manager when the activity restarts.
			status = Audio359401_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				{
				expandPlaylist();
				return;
				}

			if (status == PlaylistStatus.SAVED)
				{
				loadPlaylist(ONE_DAY_MILLIS);
				}
			}
		}

	@Override
	protected void onResume()
		{
		super.onResume();
		}

	@Override
	public void onSaveInstanceState(final Bundle outState)
		{
		super.onSaveInstanceState(outState);

		// The item is saved only while a fetch is in progress.
		if (gettingTrackInfo != null)
			{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
			}

		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog is open; otherwise
		// the key is absent and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
			{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
				{
				// Stored in the field as well as in the bundle.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgress);
		outState.putBoolean("NeedRefreshAction", needRefresh);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
		}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
		{
		// Marks that the activity is being kept across a configuration change; onPause resets it.
		retained = true;

		return (super.onRetainCustomNonConfigurationInstance());
		}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
		{
		super.onRestoreInstanceState(savedInstanceState);
		}

	@Override
	protected void onPause()
		{
		super.onPause();

		// Saves the list position, player state and current index each time the activity goes to
		// the background.
		savePlaylistState();

		retained = false;
		}

	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int textColor)
		{
		// A swatch of -1 leaves the controls background as it is. The text color goes to
		// applyTheme, where -1 again means the theme's own color.
		if (swatchColor != -1)
			{
			toolbarColor = swatchColor;

			LinearLayout layout;

			layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				{
				layout.setBackgroundColor(toolbarColor);
				}
			}

		// Recolors the control icons and labels to match the swatch.
		applyTheme(textColor);
		}

	@Override
	protected void onStart()
		{
		super.onStart();

		// The playback mode is read from preferences on each start.
		playerType = PodcastPreferences.getPlaybackMode(this);

		// Binding is skipped when already bound or while a bind is in flight, so repeated starts
		// do not bind twice.
		if (!serviceBound && !serviceStarting)
			{
			serviceStarting = true;

			Intent intent;

			// Bound with a START action and player type 0; the result arrives in
			// playbackConnection.
			intent = new Intent("com.garvavan.dev.dangdut.koplo.karaoke.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}

		// The cache service is bound for the row's cache actions that need it (cancel, rewind).
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered only when its field is null. onStop unregisters it and nulls
		// the field, so each start registers it once.
		if (audioServiceReceiver == null)
			{
			IntentFilter intentFilter;

			intentFilter = new IntentFilter("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				{
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
				}
			}

		// Listens for the set-ringtone outcome broadcasts from SetRingtoneService.
		if (setRingtoneReceiver == null)
			{
			IntentFilter intentFilter;

			intentFilter = new IntentFilter("com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				{
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
				}
			}

		// Listens for the playlist manager's loaded, not-loaded, saved, expanded and error
		// broadcasts for this playlist.
		if (playlistManagerReceiver == null)
			{
			IntentFilter intentFilter;

			intentFilter = new IntentFilter("com.garvavan.dev.dangdut.koplo.karaoke.Audio359401.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.Audio359401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.Audio359401.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.Audio359401.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.garvavan.dev.dangdut.koplo.karaoke.Audio359401.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				{
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
				}
			}

		// audioService may still hold the instance from before onStop, since only onDestroy clears
		// it, so the bar can show a state before the new connection arrives.
		refreshSeekBar();
		}

	@Override
	protected void onStop()
		{
		super.onStop();

		// Expandable lists are saved on stop unless the manager is already saving.
		if (playlistExpandable && !Audio359401_PlaylistManager.isSaving(this))
			{
			savePlaylist();
			}

		// A running cache sync is cancelled so it stops touching this activity.
		if (cacheSyncTask != null)
			{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
			}

		// Unbinds when bound or while a bind is still in flight, matching the bind in onStart;
		// both flags are reset.
		if (serviceBound || serviceStarting)
			{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarting = false;
			}

		// The cache service is unbound every time, matching the bind that onStart makes every
		// time.
		unbindService(cacheConnection);
		cacheServiceBound = false;

		// Unregistering and nulling each receiver lets onStart register it again.
		if (audioServiceReceiver != null)
			{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
			}

		if (setRingtoneReceiver != null)
			{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
			}

		if (playlistManagerReceiver != null)
			{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
			}

		// Cached views are dropped so they are looked up again after the next start.
		titleView = null;
		seekBar = null;

		// Collapses the refresh action and clears startProgress.
		stopRefreshAnimation();
		}

	@Override
	protected void onDestroy()
		{
		// A running info task is cancelled and the references to it and its item are dropped.
		if (infoTask != null)
			{
			infoTask.cancel(true);
			infoTask = null;
			}

		gettingTrackInfo = null;

		audioService = null;

		super.onDestroy();
		}

	@Override
	public void onDelayedAdLoad()
		{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		}

	@Override
	protected void onUserLeaveHint()
		{
		}

	// ------------------------------------------------------
	// Broadcast receivers

	public class SetRingtoneReceiver extends BroadcastReceiver
		{
		/**
		 * Receives the outcome of SetRingtoneService; it compares the action against the set and
		 * error actions and takes no further step.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent)
			{
			String action;

			action = intent.getAction();

			if (!"com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.RINGTONE_SET".equals(action))
				{
				"com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.ERROR".equals(action);
				}
			}
		}

	public class PlaylistManagerReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(final Context context, final Intent intent)
			{
			String action;

			action = intent.getAction();

			// Compares the action against the known manager broadcasts in turn, returning after
			// the first one handled.
			if ("com.garvavan.dev.dangdut.koplo.karaoke.Audio359401.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
				{
				boolean sameList;

				// Worked out before `playlist` is replaced. It is true when the service has no
				// list or its list matches the old one, and false when there is no service.
				sameList = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));

				// The modes come from preferences and are copied into the loaded list, so it
				// follows the user's latest choice.
				final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				final Playlist loadedPlaylist = Audio359401_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
					{
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					// Syncing happens before the list is shown, so the service's current track
					// stays current in the new list.
					syncServicePlaylist(playlist);

					refreshList();

					updateModeIndicators();

					// Saves the list so the file holds it with the modes applied.
					savePlaylist();

					// When the service was on our old list, it gets the new instance with
					// startIndex 0.
					if (sameList)
						{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						}

					refreshSeekBar();

					// If playback is paused on our list, blinking starts again.
					if (audioService != null && isPlayingOurPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
						{
						startBlinking();
						}
					}

				return;
				}

			// A failed load falls back to expanding from the resource arrays.
			if ("com.garvavan.dev.dangdut.koplo.karaoke.Audio359401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				{
				expandPlaylist();
				return;
				}

			// Same as the loaded case but without saving, since the manager was asked to save
			// after expanding. The refresh animation stops whether or not a list arrived.
			if ("com.garvavan.dev.dangdut.koplo.karaoke.Audio359401.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
				{
				boolean sameList;

				// Worked out before `playlist` is replaced, with the same rule as in the loaded
				// case.
				sameList = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));

				final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				final Playlist loadedPlaylist = Audio359401_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
					{
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateModeIndicators();

					if (sameList)
						{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						}
					}

				// Stopped even when no list arrived.
				stopRefreshAnimation();
				return;
				}

			// PLAYLIST_SAVED needs no action; only ERROR broadcasts are examined further.
			if (!"com.garvavan.dev.dangdut.koplo.karaoke.Audio359401.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.garvavan.dev.dangdut.koplo.karaoke.Audio359401.PlaylistManager.broadcast.ERROR".equals(action))
				{
				String statusName;

				statusName = intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.STATUS");
				if (statusName != null)
					{
					// The status extra names a PlaylistStatus constant. Only ERROR_EXPANDING stops
					// the refresh animation.
					switch (PlaylistStatus.valueOf(statusName))
						{
						case ERROR_SAVING:
						case ERROR_LOADING:
							{
							break;
							}
						case ERROR_EXPANDING:
							{
							stopRefreshAnimation();
							break;
							}
						default:
							{
							break;
							}
						}
					}
				}
			}
		}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(final Context context, final Intent intent)
			{
			}
		}

	public class AudioServiceReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(final Context context, final Intent intent)
			{
			String action;

			action = intent.getAction();

			// Every broadcast is ignored unless the service is playing our list, so another
			// screen's playback does not move these controls.
			if (!isPlayingOurPlaylist())
				{
				return;
				}

			if ("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.STATE_CHANGED".equals(action))
				{
				String stateName;

				stateName = intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.STATE");
				intent.getIntExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.PLAYER_TYPE", 0);

				// Maps the state name to a PlayerState and updates the buttons, blinking and time
				// to match.
				switch (AudioService.PlayerState.valueOf(stateName))
					{
					// Preparing shows the new title and the pause button and resets the time to
					// zero before the track starts.
					case Preparing:
						{
						if (audioService != null)
							{
							setTrackTitle(audioService.getCurrentTitle());
							}

						updatePlayPauseButtons(true);

						stopBlinking();

						if (seekBar != null)
							{
							seekBar.setProgress(0);
							}

						setCurrentTime("0:00");

						break;
						}
					// Stopped resets the bar and shows play. The title is cleared unless it
					// already shows the no-track text.
					case Stopped:
						{
						resetSeekBar();

						updatePlayPauseButtons(false);

						stopBlinking();

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
							setTrackTitle("");
							}

						break;
						}
					// Playing goes through refreshSeekBar, which sets the duration and restarts
					// the once-per-second polling.
					case Playing:
						{
						refreshSeekBar();

						updatePlayPauseButtons(true);

						stopBlinking();

						break;
						}
					// Paused shows play and blinks the current time.
					case Paused:
						{
						updatePlayPauseButtons(false);

						startBlinking();

						break;
						}
					default:
						{
						break;
						}
					}

				RecyclerView.Adapter adapter;

				// Rows are redrawn after any state change, whatever the new state.
				adapter = playlistView.getAdapter();
				if (adapter != null)
					{
					adapter.notifyDataSetChanged();
					}

				return;
				}

			// Position updates move the bar and time only while the bar is cached.
			if ("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.POSITION_CHANGED".equals(action))
				{
				if (seekBar != null)
					{
					int position;

					position = intent.getIntExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
					}

				return;
				}

			if ("com.garvavan.dev.dangdut.koplo.karaoke.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
				String title;

				title = intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.NOW_PLAYING_TEXT");

				// A non-empty title received while stopped is shown as blank, unless the title
				// already shows the no-track text.
				if (title != null && title.length() != 0)
					{
					if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
						title = "";
						}
					}
				else
					{
					// Empty or missing text shows the no-track string.
					title = getString(R.string.no_track);
					}

				setTrackTitle(title);
				return;
				}

			// TRACK_CHANGED needs no action; an ERROR shows its message in the title.
			if (!"com.garvavan.dev.dangdut.koplo.karaoke.broadcast.TRACK_CHANGED".equals(action)
				&& "com.garvavan.dev.dangdut.koplo.karaoke.broadcast.ERROR".equals(action))
				{
				String message;

				message = intent.getStringExtra("com.garvavan.dev.dangdut.koplo.karaoke.extra.ERROR_MESSAGE");
				if (message != null)
					{
					setTrackTitle(message);
					}
				}
			}
		}

	// ------------------------------------------------------
	// Task to sync the cache state with the playlist

	final class CacheSyncTask extends AsyncTask
		{
		/**
		 * Must be set before execute, because doInBackground reads the playlist and both services
		 * through it.
		 */
		Audio359401 owner;

		/**
		 * Reconciles each playlist row's cache entry with the cache settings and the current
		 * playback, and returns whether any entry changed so onPostExecute can redraw.
		 */
		@Override
		protected final Object doInBackground(final Object[] args)
			{
			boolean result;

			result = false;

			// Nothing is done unless a playlist and a cache service are present.
			if (owner.playlist != null && owner.audioCacheService != null)
				{
				boolean cachingEnabled;
				boolean autoDownloadEnabled;

				cachingEnabled = CacheSettings.isCacheEnabled();
				autoDownloadEnabled = CacheSettings.isQueueEnabled();

				// With a service, playback status is reconciled too; without one, only protection
				// is.
				if (owner.audioService != null)
					{
					boolean playlistMatches;
					AudioItem playingItem;
					int count;

					// When the service plays another list, playingItem is the empty item, so no
					// row counts as playing.
					playlistMatches = owner.playlist.matches(owner.audioService.getPlaylist());
					playingItem = (playlistMatches ? owner.audioService.getCurrentItem() : AudioItem.empty());

					count = owner.playlist.size();
					// The loop checks isCancelled on each pass, so cancelling in onStop ends it
					// early.
					for (int i = 0; i < count && !isCancelled(); i++)
						{
						AudioItem item;

						item = owner.playlist.getItem(i);
						if (item != null)
							{
							String key;
							boolean itemIsPlaying;

							key = item.uri;
							itemIsPlaying = item.isSameTrack(playingItem);

							// Only entries the cache service tracks are examined.
							if (owner.audioCacheService.isTracked(key))
								{
								CacheItem cacheItem;

								cacheItem = owner.audioCacheService.getItem(key);
								// A protected entry loses protection when caching is off or its
								// file is gone. A downloaded entry gains protection when its file
								// is present, and is reset to NONE otherwise.
								if (cacheItem.isProtected)
									{
									if (!(cachingEnabled && owner.isCachedFileAvailable(cacheItem.path)))
										{
										owner.audioCacheService.setProtected(key, false);
										result = true;
										}
									}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
									if (cachingEnabled && owner.isCachedFileAvailable(cacheItem.path))
										{
										owner.audioCacheService.setProtected(key, true);
										}
									else
										{
										owner.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
										}

									result = true;
									}

								CacheItem.CacheState status;

								status = cacheItem.state;
								// With auto-download on, queued cacheable tracks that are not live
								// streams are downloaded.
								if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED)
									{
									if (item.isCacheable() && !item.source.isLiveStream())
										{
										owner.audioCacheService.download(item.uri);
										}
									}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playlistMatches || !itemIsPlaying))
									{
									// A PLAYING or STREAMING status left on a row that is not
									// playing is set to STOPPED.
									owner.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
									result = true;
									}
								}

							// The playing row gets STREAMING or PLAYING while the service plays,
							// and PAUSED while it is paused.
							if (playlistMatches && itemIsPlaying)
								{
								if (owner.audioService.isPlaying())
									{
									owner.audioCacheService.setStatus(key, owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									result = true;
									}
								else if (owner.audioService.isPaused())
									{
									owner.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
									result = true;
									}
								}
							}
						}
					}
				else
					{
					int count;

					count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
						{
						AudioItem item;

						item = owner.playlist.getItem(i);
						if (item != null)
							{
							String key;

							key = item.uri;
							if (owner.audioCacheService.isTracked(key))
								{
								CacheItem cacheItem;

								cacheItem = owner.audioCacheService.getItem(key);
								// Same protection rules as above; entries whose state needs no
								// change are skipped with continue, so they do not count as
								// changed.
								if (cacheItem.isProtected)
									{
									if (cachingEnabled && owner.isCachedFileAvailable(cacheItem.path))
										{
										continue;
										}

									owner.audioCacheService.setProtected(key, false);
									}
								else
									{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										{
										continue;
										}

									if (cachingEnabled && owner.isCachedFileAvailable(cacheItem.path))
										{
										owner.audioCacheService.setProtected(key, true);
										}
									else
										{
										owner.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
										}
									}

								result = true;
								}
							}
						}
					}
				}
			else if (owner.playlist != null)
				{
				AudioCacheService service = owner.audioCacheService;
				}

			// The Boolean becomes onPostExecute's argument.
			return (new Boolean(result));
			}

		@Override
		protected final void onCancelled()
			{
			}

		@Override
		protected final void onPostExecute(final Object data)
			{
			Boolean result;

			result = (Boolean)data;

			// Rows are redrawn only when the task was not cancelled, something changed and the
			// list view exists.
			if (!isCancelled() && result && owner.playlistView != null)
				{
				RecyclerView.Adapter adapter;

				adapter = owner.playlistView.getAdapter();
				if (adapter != null)
					{
					adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
