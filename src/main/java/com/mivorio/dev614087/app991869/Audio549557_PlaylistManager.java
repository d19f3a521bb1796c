/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Callers build intents, for example with
 * createLoadIntent, and onHandleIntent dispatches on the action. onStartCommand intercepts cancel
 * requests on the main thread and flags the running loader or expander. Progress is kept both in
 * the volatile status field and, through setStatus, in private shared preferences, so the static
 * getStatus helpers can read it from any context. The static currentPlaylist is shared state:
 * loads and expansions replace it, while saves and expansions read from it.
 */
package com.mivorio.dev614087.app991869;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio549557_PlaylistManager extends IntentService
{

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread; volatile makes the
	 * write visible there without locking.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; the error and not-loaded broadcasts copy its
	 * name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds whichever loader was created last, for either a load or a save, so onDestroy and a
	 * cancel request can reach it.
	 */
	private volatile Playlist.PlaylistLoader loader; 
	private volatile Playlist.PlaylistExpander expander; 
	/**
	 * Static, so the playlist outlives a single service instance and can be read through
	 * getCurrentPlaylist without binding.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public Audio549557_PlaylistManager()
	{
		super("Audio549557_PlaylistManager");
	}

	
	// intent actions
	private final static String ACTION_LOAD = "com.mivorio.dev614087.app991869.Audio549557.PlaylistManager.action.LOAD";
	private final static String ACTION_SAVE = "com.mivorio.dev614087.app991869.Audio549557.PlaylistManager.action.SAVE";
	private final static String ACTION_EXPAND = "com.mivorio.dev614087.app991869.Audio549557.PlaylistManager.action.EXPAND";
	private final static String ACTION_CANCEL = "com.mivorio.dev614087.app991869.Audio549557.PlaylistManager.action.CANCEL";
	
	// intent broadcasts
	private final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev614087.app991869.Audio549557.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev614087.app991869.Audio549557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev614087.app991869.Audio549557.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev614087.app991869.Audio549557.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_ERROR = "com.mivorio.dev614087.app991869.Audio549557.PlaylistManager.broadcast.ERROR";
	
	// intent extras
	private final static String EXTRA_STATUS = "com.mivorio.dev614087.app991869.PlaylistManager.extra.STATUS";
	private final static String EXTRA_FILENAME = "com.mivorio.dev614087.app991869.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app991869.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app991869.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app991869.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app991869.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app991869.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app991869.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app991869.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// shared preferences
	private static final String PREFIX_PREFS_PLAYLIST_MANAGER = "com.mivorio.dev614087.app991869.Audio549557.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms; used only as the default max age when a load intent
	 * carries no EXTRA_MAX_AGE_MILLISECS.
	 */
	private final static long EXPIRES_MILLISECS = 1000 * 60 * 60 * 24; // 1 day

	
	/**
	 * Reads the persisted value, so it reflects the last setStatus call even from another
	 * component or a later service instance, and gives UNKNOWN when nothing is stored. valueOf
	 * throws IllegalArgumentException if the stored text is not the name of a PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper aContext)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = aContext.getSharedPreferences(PREFIX_PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static boolean isExpanding(ContextWrapper aContext)
	{
		return  getStatus(aContext) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper aContext)
	{
		PlaylistStatus status = getStatus(aContext);
		return  status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper aContext)
	{
		PlaylistStatus status = getStatus(aContext);
		return  status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Creates an intent and sets the action and data
	 */
	static Intent createLoadIntent(Context aContext, String aFilename)
	{
		// A max age of 0 turns off the freshness check in loadPlaylist, so a playlist loaded
		// through this intent is accepted however old its timestamp is.
		Intent intent = new Intent(ACTION_LOAD, null, aContext, Audio549557_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, aFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	
	/**
	 * Matches the start of every ACTION_ and BROADCAST_ string, but not the EXTRA_ keys, which
	 * leave out the Audio549557 segment.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev614087.app991869.Audio549557.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist aPlaylist)
	{
		currentPlaylist = aPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper sends through this manager, and onHandleIntent only runs after
		// onCreate has set it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While a save is in progress, its loader is left to finish; only a loader that is loading
		// gets marked cancelled.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.loader != null && (this.loader.isRunning() || this.loader.isPending()))
			{
				this.loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A cancel request is handled here at once instead of being queued behind the running work
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (this.loader != null)
				{
					this.loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
				}
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				// stopSelf leads to onDestroy, which repeats the cancellation on the loader and
				// expander.
				this.stopSelf();
			}
		}
		// The cancel intent still goes to super, so it is also queued and later reaches the empty
		// ACTION_CANCEL branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to EXPIRES_MILLISECS; createLoadIntent always sends
				// 0, which disables the age check.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, EXPIRES_MILLISECS);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist that finished
					// loading is still discarded if a cancel arrived meanwhile.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null)
					{
						fireLoadedBroadcast(filename, playlist);
					} else
					{
						// The broadcast carries the status that loadPlaylist left behind: STALE,
						// NOT_FOUND or ERROR_LOADING, or still LOADING when the loader reported
						// cancellation or failure.
						fireNotLoadedBroadcast(filename);
					}
				} else
				{
					// No filename provided, can't load
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the shared current playlist, not one carried by the intent; savePlaylist
				// reports ERROR_SAVING if that playlist is null.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					String playlistId = playlist.id;
					// Each array id defaults to 0 when absent, and Resources throws
					// NotFoundException for id 0, so the intent must carry all four ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename also passes this test, so the flag is still read;
					// savePlaylist then rejects the null name with ERROR_SAVING.
					if (!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expandedPlaylist = null;
					// a cancel request may have arrived before expanding started
					if (cancelled)
					{
						// Reported below, as a cancel during expansion is.
					} else
					{
						Resources res = getResources();
						if (res != null)
						{
							// Construct an instance of the expander
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (this.expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// These are copied across so the expanded playlist keeps the
								// current playlist's shuffle, repeat, index and position values
								// and uses its folder as the name.
								this.expander.shuffleMode = playlist.shuffleMode;
								this.expander.repeatMode = playlist.repeatMode;
								this.expander.currentIndex = playlist.currentIndex;
								this.expander.position = playlist.position;
								this.expander.name = playlist.folder;
								
								// get the expanded playlist
								expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after expansion as well as before it, so a cancel that arrives
					// during addTracks or build is reported in place of the result.
					if (cancelled || (this.expander != null && this.expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// Status is EXPANDED before AudioService is notified.
						// fireExpandedBroadcast then makes the expanded playlist current. The
						// optional save runs last and moves status on to SAVING and then to SAVED
						// or ERROR_SAVING.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						fireExpandedBroadcast(expandedPlaylist);
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					} else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else
				{
					// Reached when nothing has been loaded, expanded or set through
					// setCurrentPlaylist in this process.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}

	/**
	 * The field serves this instance's broadcasts. commit() writes synchronously, so getStatus in
	 * other components sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus aStatus)
	{
		status = aStatus;
		SharedPreferences prefs = getSharedPreferences(PREFIX_PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(PREFS_STATUS, aStatus.name());
				prefsEditor.commit();
			}
		}
	}

	private void fireLoadedBroadcast(String filename, Playlist aPlaylist)
	{
		if (aPlaylist != null)
		{
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Made current before sending, so receivers that call getCurrentPlaylist get the
			// playlist this broadcast announces.
			currentPlaylist = aPlaylist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void fireExpandedBroadcast(Playlist aPlaylist)
	{
		if (aPlaylist != null)
		{
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = aPlaylist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void fireNotLoadedBroadcast(String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The filename and playlist id are added only when non-null. A load error sends the
		// filename, an expand error sends the id, and an expand with no current playlist sends
		// neither.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void savePlaylist(Playlist aPlaylist, String aFilename) {
		// A null playlist, or a null or empty filename, skips straight to the error path below.
		if (aPlaylist != null && aFilename != null && !"".equals(aFilename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces this.loader, so a cancel or onDestroy during the save acts on this saving
			// loader.
			this.loader = new Playlist.PlaylistLoader(aPlaylist);
			if (this.loader == null)
			{
				return;
			}
			try
			{
				this.loader.save(this, aFilename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, aFilename);
				broadcastManager.sendBroadcast(intent);
				// Returning here skips the ERROR_SAVING path that every other outcome falls
				// through to.
				return;
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(aFilename, null);
	}

	/**
	 * Returns the playlist from the file if the file exists and it is fresh
	 * If a valid playlist file cannot be found or the file is stale then null will be returned (null is not an error-condition)
	 * 
	 * @param aFilename
	 *            Audio Playlist File
	 * @param maxAgeMilliSecs
	 *            Number of milliseconds after which a playlist is considered stale (and should be reloaded)
	 * @return playlist if there was a valid one and it was fresh
	 */
	private Playlist loadPlaylist(String aFilename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			try
			{
				// The start time is taken before reading, so the age is measured from when the
				// load began.
				long start = System.currentTimeMillis();
				this.loader.load(this, aFilename);
				// A cancelled or failed load returns null without changing the status, so LOADING
				// stays in place for onHandleIntent to act on.
				if (this.loader.isCancelled() || this.loader.hasFailed())
				{
					return null;
				}
				long age = start - this.loader.timestamp;
				// Example: a max age of 86,400,000 with a timestamp two days before start gives an
				// age of 172,800,000, which is over the limit, so the status becomes STALE and
				// null is returned. A negative age, from a timestamp later than start, also counts
				// as stale.
				if (maxAgeMilliSecs > 0L && (age < 0 || age > maxAgeMilliSecs))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = this.loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Status becomes FRESH and AudioService is told before onHandleIntent fires the
				// loaded broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfex)
			{
				// A missing file gets its own status, separate from ERROR_LOADING for other read
				// errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

}
