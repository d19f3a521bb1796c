/*
 * Loads a playlist from a file, expands the current playlist with tracks read from string-array
 * resources, and saves a playlist to a file, reporting results through local broadcasts.
 * onHandleIntent handles these requests one at a time on the worker thread. onStartCommand handles
 * the cancel action on the main thread by setting a flag and cancelling the active loader or
 * expander. The latest loaded or expanded playlist sits in a static field shared with callers, and
 * each status change is also written to private shared preferences so the static helpers can read
 * progress from another context. Expansion works on whatever currentPlaylist holds, so a load or
 * setCurrentPlaylist must come first.
 */
package com.mivorio.dev614087.app991869;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio549368_PlaylistManager extends IntentService {
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it and
	 * change its state on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so it outlives the service instance; it is replaced by a successful load or
	 * expansion, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by the cancel action. It is checked after a load and both before and after an
	 * expansion.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; setStatus also persists it, and broadcastError and the
	 * not-loaded broadcast read this copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Each name is the prefix plus group and name, for example the prefix followed by
	 * "action.LOAD".
	 */
	private static final String LOAD_PLAYLIST_ACTION = generateActionName("action", "LOAD");
	private static final String EXPAND_PLAYLIST_ACTION = generateActionName("action", "EXPAND");
	private static final String SAVE_PLAYLIST_ACTION = generateActionName("action", "SAVE");
	private static final String CANCEL_ACTION = generateActionName("action", "CANCEL");
	private static final String PLAYLIST_LOADED_ACTION = generateActionName("broadcast", "PLAYLIST_LOADED");
	private static final String PLAYLIST_NOT_LOADED_ACTION = generateActionName("broadcast", "PLAYLIST_NOT_LOADED");
	private static final String PLAYLIST_EXPANDED_ACTION = generateActionName("broadcast", "PLAYLIST_EXPANDED");
	private static final String PLAYLIST_SAVED_ACTION = generateActionName("broadcast", "PLAYLIST_SAVED");
	private static final String ERROR_BROADCAST = generateActionName("broadcast", "ERROR");
	private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app991869.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app991869.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app991869.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app991869.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app991869.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app991869.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev614087.app991869.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app991869.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app991869.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Key under which setStatus stores the enum constant's name in the preferences file.
	 */
	private static final String STATUS_KEY = "STATUS";
	
	public Audio549368_PlaylistManager() {
		super("Audio549368_PlaylistManager");
	}

	/**
	 * The max age of 0 makes loadPlaylist accept the file whatever its timestamp, so the one-day
	 * default in onHandleIntent never applies to intents built here.
	 */
	static Intent createLoadIntent(Context callerContext, String filename) {
		Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, callerContext,
				Audio549368_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the read is neither cancelled nor failed and the data is fresh
	 * enough, otherwise null. STALE, NOT_FOUND or ERROR_LOADING explains the null; on cancel or
	 * failure the status stays LOADING as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long loadTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// loadTime becomes the age of the stored data: with maxAge 86,400,000 and a
					// timestamp 90,000,000 ms ago, the age exceeds maxAge and the result is STALE.
					// A timestamp in the future gives a negative age, which is also STALE unless
					// maxAge is 0 or less.
					loadTime -= playlistLoader.timestamp;
					if ((maxAge <= 0) || ((loadTime >= 0) && (loadTime <= maxAge))) {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent publishes the playlist as
						// current and broadcasts.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Reads the persisted status, so it works from any context and returns UNKNOWN when nothing
	 * was stored yet; valueOf throws IllegalArgumentException if the stored text is not a constant
	 * name.
	 */
	static PlaylistStatus getStatus(ContextWrapper caller) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		String statusText = null;
		SharedPreferences prefs = caller.getSharedPreferences("com.mivorio.dev614087.app991869.Audio549368.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS_KEY)) {
			statusText = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusText);
		}
		return result;
	}
	
	/**
	 * Shared prefix of every action and broadcast name made by generateActionName.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev614087.app991869.Audio549368.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
	 * broadcast, as does an IOException. Success returns early so that error tail is not reached.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistLoader with this saver means onDestroy sees it, and skips
			// cancelling it while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException ioe) {
					// fall through to the error status
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so getStatus in another component sees the new value before the
	 * next step runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev614087.app991869.Audio549368.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from the field, so every caller sets the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * True only while the persisted status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper caller) {
		boolean result = false;
		PlaylistStatus status = getStatus(caller);
		if (status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	
	/**
	 * True while a load or an expansion is recorded as in progress.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper caller) {
		boolean result = false;
		PlaylistStatus status = getStatus(caller);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
			result = true;
		}
		return result;
	}
	
	/**
	 * True while a save or an expansion is recorded as in progress.
	 */
	static boolean isSavingOrExpanding(ContextWrapper caller) {
		boolean result = false;
		PlaylistStatus status = getStatus(caller);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
			result = true;
		}
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be ready before any intent is handled, since every broadcast goes through it.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish, so a save is not cut short by the service
		// stopping.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = null;
		if (intent != null) {
			action = intent.getAction();
			if (LOAD_PLAYLIST_ACTION.equals(action)) {
				long myMaxAge;
				setStatus(PlaylistStatus.LOADING);
				String myFilename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default only applies when the extra is missing.
				myMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((myFilename == null) || "".equals(myFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(myFilename, null);
				} else {
					Playlist myNewPlaylist = loadPlaylist(myFilename, myMaxAge);
					// Cancellation can come from the flag or from the loader or expander state set
					// in onStartCommand.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
							((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(myFilename, null);
					} else {
						if (myNewPlaylist != null) {
							if (myNewPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast, so receivers
								// calling getCurrentPlaylist already see the new playlist.
								currentPlaylist = myNewPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, myFilename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, myNewPlaylist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Covers stale, missing or unreadable files; the status extra says
							// which.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, myFilename);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so a later setCurrentPlaylist does not change what
				// this expansion uses.
				Playlist toExpand = currentPlaylist;
				if (toExpand != null) {
					Playlist expandedPlaylist = null;
					String toExpandId = toExpand.id;
					// Each id defaults to 0, so the intent needs all four array ids for
					// getStringArray to find them.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String myFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag set and a non-empty filename; a null filename passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(myFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						// Reported below, as a cancel during expansion is.
					} else if (toExpand != null) {
						Resources res = getResources();
						if ((res != null) && ((playlistExpander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title)) != null)) {
							String[] files = res.getStringArray(filesId);
							String[] titles = res.getStringArray(titlesId);
							String[] descriptions = res.getStringArray(descriptionsId);
							String[] types = res.getStringArray(trackTypesId);
							playlistExpander.author = toExpand.author;
							playlistExpander.defaultYear = toExpand.defaultYear;
							playlistExpander.album = toExpand.album;
							playlistExpander.imageUrl = toExpand.imageUrl;
							playlistExpander.name = toExpand.folder;
							// The expander takes its metadata from the playlist being expanded,
							// with name taken from its folder.
							expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, types).build();
						}
					}
					// Cancellation wins over any result, so an expansion finished after a cancel
					// is dropped.
					if (cancelled || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpandId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before it replaces
						// currentPlaylist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs in the same worker call, so the status moves from EXPANDED
						// to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, myFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, toExpandId);
					}
				} else {
					// Nothing has been loaded or set, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_PLAYLIST_ACTION.equals(action)) {
				// Saves whatever currentPlaylist holds when this intent is handled, not when it
				// was sent.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, so a cancel reaches a load
		// or expansion already running on the worker. The intent is still passed to super and
		// handled later as a no-op.
		if ((intent != null) && CANCEL_ACTION.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Asks the service to stop, which leads to onDestroy.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Builds names such as
	 * "com.mivorio.dev614087.app991869.Audio549368.PlaylistManager.action.LOAD" from the prefix,
	 * the group and the name.
	 */
	private static String generateActionName(String group, String name) {
		StringBuilder result = new StringBuilder();
		result.append(getActionPrefix());
		result.append(group);
		result.append(".");
		result.append(name);
		return result.toString();
	}
	
}
