/*
 * Runs as a background IntentService that loads a saved playlist, expands the currently loaded
 * playlist from string-array resources, and saves it, handling one queued intent at a time on a
 * worker thread. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so static helpers such as readStatus and isExpanding can check progress from
 * other components. The outcome of each load, expand and save is announced by a local broadcast
 * carrying that status, the filename or the playlist id. A successful load or expansion is kept in
 * the static loadedPlaylist, which later expand and save intents work on. A cancel intent is
 * caught in onStartCommand on the main thread and reaches the running loader or expander through
 * volatile fields.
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

public class Audio359380_PlaylistManager extends IntentService
{
	                                                                                // Prefix of the intent extras used with this class
	private static final String  EXTRA_PREFIX                   = 
			                              "com.garvavan.dev.dangdut.koplo.karaoke.PlaylistManager.extra.";

	                                                                                // Broadcasts sent by this class
	public  static final String  PLAYLIST_LOADED_BROADCAST      = 
			                              getIntentPrefix() + "broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load ends without a playlist, carrying the status loadPlaylist left, e.g. STALE
	 * or NOT_FOUND.
	 */
	public  static final String  PLAYLIST_NOT_LOADED_BROADCAST  = 
                                          getIntentPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public  static final String  PLAYLIST_SAVED_BROADCAST  		= 
			                              getIntentPrefix() + "broadcast.PLAYLIST_SAVED";
	public  static final String  PLAYLIST_EXPANDED_BROADCAST  	= 
			                              getIntentPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Error broadcasts always carry EXTRA_STATUS, and they carry the filename or playlist id only
	 * when one is known.
	 */
	public  static final String  PLAYLIST_ERROR_BROADCAST  		= 
			                              getIntentPrefix() + "broadcast.ERROR"; 

	                                                                                // Intent actions and extras used with this class
	private static final String  ACTION_CANCEL_LOAD_EXPAND      = 
			                              getIntentPrefix() + "action.CANCEL"; 
	/**
	 * Action names use getIntentPrefix(), which differs from EXTRA_PREFIX, so actions and extras
	 * sit under separate namespaces.
	 */
	private static final String  ACTION_LOAD                    = 
                                          getIntentPrefix() + "action.LOAD"; 
	private static final String  ACTION_SAVE                    = 
                                          getIntentPrefix() + "action.SAVE";
	private static final String  ACTION_EXPAND                  = 
                                          getIntentPrefix() + "action.EXPAND"; 
	public  static final String  EXTRA_FILES_RES_ID             = 
                                          EXTRA_PREFIX + "FILES_RES_ID";
	public  static final String  EXTRA_TITLES_RES_ID            = 
                                          EXTRA_PREFIX + "TITLES_RES_ID";
	public  static final String  EXTRA_DESCRIPTIONS_RES_ID      = 
                                          EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public  static final String  EXTRA_TRACK_TYPES_RES_ID       = 
                                          EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public  static final String  EXTRA_SAVE_AFTER_EXPANDING     = 
                                          EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public  static final String  EXTRA_FILENAME                 = 
                                          EXTRA_PREFIX + "FILENAME";
	public  static final String  EXTRA_STATUS                   = 
                                          EXTRA_PREFIX + "STATUS"; 
	public  static final String  EXTRA_PLAYLIST_ID              = 
                                          EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * A value of zero or less turns off the staleness check in loadPlaylist; the load action
	 * defaults to one day when the extra is absent.
	 */
	public  static final String  EXTRA_MAX_AGE_MILLISECS        = 
                                          EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	                                                                                // Other names
	public  static final String  MANAGER_PREF_NAME              = 
			                              "com.garvavan.dev.dangdut.koplo.karaoke.Audio359380.PlaylistManager";
	/**
	 * Key under MANAGER_PREF_NAME that holds the enum name of the last status written by
	 * setStatus.
	 */
	public  static final String  PLAYLIST_STATUS_PREF           = "STATUS";
	

	/**
	 * Set on the main thread by a cancel intent and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled; 

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each load and each save, so a cancel reaches whichever of them ran last.
	 */
	private volatile Playlist.PlaylistLoader  loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
    /**
     * Static so it outlives this service instance; set by successful loads and expansions or by
     * setLoadedPlaylist, and read by the expand and save actions.
     */
    private static Playlist loadedPlaylist;
    
   	private LocalBroadcastManager broadcastManager; 
	
	
//--Service methods-------------------------------------------------------
	
    public Audio359380_PlaylistManager() 
    {
        super("Audio359380_PlaylistManager");
    }

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Needed before any intent is handled, since every broadcast goes through this manager.
		this.broadcastManager = LocalBroadcastManager.getInstance(this); 
	}




	@Override
	protected void onHandleIntent(Intent intent)
	{
		if ((intent != null))
		{
			String action = intent.getAction();
        
			if (ACTION_LOAD.equals(action)) 
			{
				// Written first so that isLoadingOrExpanding reports true to other components
				// while the file is read.
				setStatus(PlaylistStatus.LOADING);
        	
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				                                                                // Defaults to one day
				long   maxAgeInMillis      = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						                                         86400000L);
 					
				Playlist pl = null;
				// A null or empty filename reports ERROR_LOADING without creating a loader.
				if ((playlistFilename != null) && (!"".equals(playlistFilename)))
				{
					pl = loadPlaylist(playlistFilename, maxAgeInMillis);
				}
				else 
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
        		
					broadcastError(playlistFilename, null);
					return;
				}
				
				// Checked only after loadPlaylist returns, so a cancel during the read discards
				// any playlist it produced and reports CANCELLED_LOADING, even though AudioService
				// was already given that playlist.
				if (
					  (cancelled)
					||
					  ( (loader != null) && (loader.isCancelled()) )
					||
					  ( (expander != null) && (expander.isCancelled()) ) 
				   )
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
        		
					broadcastError(playlistFilename, null);
					return; 
				}
					
				if (pl != null)
				{
					broadcastPlaylistLoaded(playlistFilename, pl);
				} 
				else 
				{
					// The status here is whatever loadPlaylist left, e.g. STALE, NOT_FOUND or
					// ERROR_LOADING; a loader that reports failure leaves it at LOADING.
					Intent bcastInt = new Intent();
				
					bcastInt.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
					bcastInt.addCategory(Intent.CATEGORY_DEFAULT);
					bcastInt.putExtra(EXTRA_STATUS, status.name());
					bcastInt.putExtra(EXTRA_FILENAME, playlistFilename);
				
					broadcastManager.sendBroadcast(bcastInt); 
				}
			}
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
        	
				// Copied once into a local, so a change to the static field during expansion does
				// not affect this run.
				Playlist loadedPl = loadedPlaylist;
 					
				Playlist pl = null;
				if (loadedPl != null)
				{
					String playlistId = loadedPl.id;

					Resources resources = getResources();
					
					// Missing resource ids default to 0, which getStringArray rejects with
					// Resources.NotFoundException, so the caller must supply all four.
					int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename    = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set,
					// savePlaylist is still called and reports ERROR_SAVING.
					boolean saveAfterExpanding = 
							!("".equals(filename)) 
						&& 
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		
						broadcastError(null, loadedPl.id);
						return;
					}
					else if (loadedPl != null)
					{
						if (resources != null)
						{
							// The expander takes the loaded playlist's id and name here, and the
							// lines below copy its description, owner, author, category and image
							// onto it.
							expander = new Playlist.PlaylistExpander(loadedPl.id, loadedPl.name);
							
							if (expander != null)
							{
								String[] files        = resources.getStringArray(filesResId); 
								String[] titles       = resources.getStringArray(titlesResId); 
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypeStrs= resources.getStringArray(trackTypesResId);
								expander.description = loadedPl.description;
								expander.ownerClassName = loadedPl.ownerClassName;
								expander.author      = loadedPl.author;
								expander.category    = loadedPl.category;
								expander.imageUrl    = loadedPl.imageUrl;
							
								// Runs on the worker thread; a cancel from onStartCommand or
								// onDestroy calls expander.cancel(), which is checked right after
								// this returns.
								pl = expander.expand(files, titles, 
                                                             descriptions, 
                                                             trackTypeStrs).build();
							}
						}
					}
					
					if (
						  (expander != null)
						&& 
						  (expander.isCancelled()) 
					   )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		
						broadcastError(null, playlistId);
						return; 
					}
						
					if (pl != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService, loadedPlaylist and the broadcast receive the expanded one.
						AudioService.onPlaylistExpanded(pl);
			        	
						broadcastPlaylistExpanded(pl);
						
						// The save runs only after the expanded broadcast, so receivers learn of
						// the expansion before they get the save result.
						if (saveAfterExpanding)
						{
							savePlaylist(pl, filename);
						}
					} 
					else 
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
        		
						broadcastError(null, playlistId);
					}
					
				} 
				else 
				{
					// No playlist has been loaded or set yet, so the error carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
        		
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
        	
				// Saves the static playlist from the last load or expansion; a null playlist, or a
				// null or empty filename, ends in ERROR_SAVING.
				Playlist thisPlaylist = loadedPlaylist;
				String   filename      = intent.getStringExtra(EXTRA_FILENAME);
					
				savePlaylist(thisPlaylist, filename);
			}
		}
	}
    
    @Override
    public void onDestroy()
    {
    	// While saving, the loader field holds the saver, so it is not marked cancelled; the
    	// expander is cancelled in either case.
    	if ((status != PlaylistStatus.SAVING))  
    	{
    		if (
    			  (loader != null)
    			&&
    			  (loader.isRunning() || loader.isPending())
    		   )
    		{
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		
    	}
    	
		if ((expander != null))
		{
			if ((expander.isPending() || expander.isRunning()))
			{
				expander.cancel();
			}
			
		}
    	
    	super.onDestroy(); 
    }

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if ((intent != null))
		{
			String action = intent.getAction();
        
			// Handled here on the main thread, because onHandleIntent would only see it after the
			// current intent finished; the super call still queues it, but onHandleIntent matches
			// no branch for it.
			if (ACTION_CANCEL_LOAD_EXPAND.equals(action)) 
			{
				cancelled = true; 
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}	
		}
		
		return super.onStartCommand(intent, flags, startId);
	}


//--Loading---------------------------------------------------------------

	static Intent loadIntent(Context ctx, String filename)
	{
		// A max age of 0 turns off the staleness check, so a load started with this intent accepts
		// a file of any age.
		Intent intent = new Intent(ACTION_LOAD, null, ctx, 
				                   Audio359380_PlaylistManager.class);
	
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeInMillis)
	{
		Playlist pl = null;
		this.loader = new Playlist.PlaylistLoader();
		
		if (this.loader != null)
		{
			try
			{
				// Taken before the read, so the age measures the file against the moment the load
				// started.
				long now = System.currentTimeMillis(); 

				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.hasFailed())
				{
					return pl;
				}
				
				// Worked example: with the one-day default of 86400000 ms, a file stamped 90000000
				// ms before now is STALE, and a file stamped in the future gives a negative age
				// and is STALE too.
				long age = (now - loader.timestamp); 
				
				if (    (maxAgeInMillis > 0)
					&& ((age < 0) || (age > maxAgeInMillis)) 
					)
				{
					setStatus(PlaylistStatus.STALE);
					
					return null; 
				}
					
				// AudioService is told only once a fresh playlist is built; stale, missing or
				// failed loads never reach it.
				pl = loader.createPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(pl);
			}
			catch (FileNotFoundException fex)
			{
				// A missing file is reported as NOT_FOUND rather than as a generic load error, and
				// pl stays null.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioex)
			{
				ioex.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return pl;
	}

	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(MANAGER_PREF_NAME, 
                												       Context.MODE_PRIVATE);
			
		// Without a stored status, UNKNOWN is returned; a stored name that is not a PlaylistStatus
		// constant makes valueOf throw IllegalArgumentException.
		if ((prefs != null) && prefs.contains(PLAYLIST_STATUS_PREF))
		{
			String statusStr = prefs.getString(PLAYLIST_STATUS_PREF, 
                                PlaylistStatus.UNKNOWN.name());
				
			status = PlaylistStatus.valueOf(statusStr);
		}	
		
		return status;
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so they work from any
	 * component without a reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		
		return ( (status == PlaylistStatus.LOADING)
			||  (status == PlaylistStatus.EXPANDING) 
			   );			
	}
		
	static boolean isExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		
		return (status == PlaylistStatus.EXPANDING);			
	}



	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		
		return ( (status == PlaylistStatus.SAVING)
			||  (status == PlaylistStatus.EXPANDING) 
			   );			
	}
		
//--Saving----------------------------------------------------------------

	private void savePlaylist(Playlist pl, String filename)
	{
		// Requires a playlist and a non-empty filename; otherwise SAVING is never written and the
		// method goes straight to ERROR_SAVING.
		if ( (pl != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
		
			// Wrapping the playlist in a loader replaces the field, so a later cancel or onDestroy
			// acts on this save.
			loader = new Playlist.PlaylistLoader(pl);
			
			if (loader == null)
			{
				return;
			}
			
			try
			{
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED_BROADCAST);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(intent);
				
				return;
			}
			catch (IOException ioex)
			{
				// Falls through to the ERROR_SAVING report below, because only a successful save
				// returns early.
				ioex.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}


//--Status preferences----------------------------------------------------

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(MANAGER_PREF_NAME, 
                                       Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			android.content.SharedPreferences.Editor editor =  prefs.edit();
        
			if (editor != null)
			{
			    editor.putString(PLAYLIST_STATUS_PREF, status.name());

				// commit writes synchronously, so readStatus sees the new status as soon as this
				// returns, and this method runs on the worker thread, where the blocking write is
				// acceptable.
				editor.commit();
			} 
		}
	}	
	
//--Broadcasting----------------------------------------------------------
	
	private void broadcastPlaylistLoaded(String filename, Playlist pl)
	{
        if (pl != null) 
		{
        	Intent intent = new Intent();
        	intent.setAction(PLAYLIST_LOADED_BROADCAST);
        	intent.addCategory(Intent.CATEGORY_DEFAULT);
        	
        	// Stored before sending, so a receiver that calls getLoadedPlaylist sees the new
        	// playlist.
        	loadedPlaylist = pl;
        	
        	intent.putExtra(EXTRA_FILENAME, filename);
        	intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist loadedPlaylist)
	{
		Audio359380_PlaylistManager.loadedPlaylist = loadedPlaylist; 
	}

	private void broadcastPlaylistExpanded(Playlist pl)
	{
        if (pl != null) 
		{
        	Intent intent = new Intent();
        	intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
        	intent.addCategory(Intent.CATEGORY_DEFAULT);
        	
        	loadedPlaylist = pl;
        	
        	intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);

			broadcastManager.sendBroadcast(intent);
		}
	}
		

	private void broadcastError(String filename, String playlistId)
	{
    	Intent intent = new Intent();
    	intent.setAction(PLAYLIST_ERROR_BROADCAST);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	// Reads the current status field, so callers set the error status before calling this.
    	intent.putExtra(EXTRA_STATUS, status.name());
        
    	if (filename != null)
    	{
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	
    	if (playlistId != null)
    	{
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	
    	broadcastManager.sendBroadcast(intent);
    }

	
//--Other-----------------------------------------------------------------
	
    public static String getIntentPrefix()
    {
    	// Must stay a plain literal, because the static action and broadcast fields call it during
    	// class initialization.
    	return "com.garvavan.dev.dangdut.koplo.karaoke.Audio359380.PlaylistManager.";
    }
    
}
