/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast while persisting a status name in shared preferences. onStartCommand acts
 * on CANCEL at once by setting a flag and cancelling the live loader or expander; every intent
 * then goes to onHandleIntent, which dispatches LOAD, EXPAND or SAVE. The static current playlist
 * is the shared state. LOAD replaces it on success, EXPAND reads it and swaps in the expanded
 * copy, and SAVE writes it out, so EXPAND and SAVE depend on an earlier LOAD or on
 * setCurrentPlaylist. Each outcome sets the status before broadcasting, so receivers and the
 * static status queries agree.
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

public class Audio549453_PlaylistManager extends IntentService {
	/**
	 * Request actions that onHandleIntent dispatches on; CANCEL is also checked in onStartCommand
	 * before the request is queued.
	 */
	private static final String LOAD = "com.mivorio.dev614087.app991869.Audio549453.PlaylistManager.action.LOAD";
	private static final String EXPAND = "com.mivorio.dev614087.app991869.Audio549453.PlaylistManager.action.EXPAND";
	private static final String SAVE = "com.mivorio.dev614087.app991869.Audio549453.PlaylistManager.action.SAVE";
	private static final String CANCEL = "com.mivorio.dev614087.app991869.Audio549453.PlaylistManager.action.CANCEL";
	
	/**
	 * Result actions, sent through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	private static final String PLAYLIST_LOADED = "com.mivorio.dev614087.app991869.Audio549453.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev614087.app991869.Audio549453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.mivorio.dev614087.app991869.Audio549453.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "com.mivorio.dev614087.app991869.Audio549453.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR = "com.mivorio.dev614087.app991869.Audio549453.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys for requests and results; the resource-id extras are read with a default of 0
	 * when absent.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app991869.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app991869.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app991869.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app991869.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app991869.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app991869.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev614087.app991869.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app991869.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app991869.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String STATUS = "STATUS";
	private static final String PREFERENCES_NAME = "com.mivorio.dev614087.app991869.Audio549453.PlaylistManager";
	/**
	 * Every action and broadcast constant above starts with this prefix, but the extra keys do
	 * not.
	 */
	public static String getActionPrefix() { return PREFERENCES_NAME + "."; }

	/**
	 * Equals 86,400,000 ms, the max age a LOAD uses when its intent carries no age extra.
	 */
	private static final long MILLISECS_PER_DAY = 1000 * 60 * 60 * 24;
	
	/**
	 * Static, so it outlives each service instance and carries a loaded playlist into later EXPAND
	 * and SAVE requests.
	 */
	private static Playlist _currentPlaylist;
	static Playlist getCurrentPlaylist() { return _currentPlaylist; }
	static void setCurrentPlaylist(Playlist value) { _currentPlaylist = value; }

	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(LOAD, null, context, Audio549453_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, since loadPlaylist tests age only when
		// maxAgeMillisecs > 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio549453_PlaylistManager() {
		super("Audio549453_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING, so a save in progress is not marked cancelled; a
		// pending or running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING && loader != null)
			if (loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null)
			return super.onStartCommand(intent, flags, startId);

		final String action = intent.getAction();
		// CANCEL is handled here because IntentService runs queued intents one at a time, and
		// handling it in onHandleIntent would wait behind the running job. The flag is only ever
		// set to true, so requests that reach this instance later also take their cancelled
		// branches.
		if (CANCEL.equals(action)) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if (LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra falls back to one day; createLoadIntent always supplies 0.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
			
			Playlist playlist = null;
			// A null or empty filename fails before any loader is created.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation is tested before the null result, so a cancelled load sends ERROR with
			// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED. An expander left over from an
			// earlier EXPAND also counts here.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist == null) {
				// The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
				// ERROR_LOADING, or still LOADING when the loader reported itself cancelled or
				// failed.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The current playlist changes only on success, so a failed load keeps the
				// previous one.
				_currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if (EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = _currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The id is captured before expansion so the cancel and error broadcasts can name the
			// playlist.
			final String playlistId = playlist.id;
			
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With a null filename this is still true when the flag is set, and savePlaylist then
			// reports ERROR_SAVING; an empty filename never saves.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expandedPlaylist = null;
			// If already cancelled, expansion is skipped, expandedPlaylist stays null, and the
			// check below sends CANCELLED_EXPANDING.
			if (cancelled) {
				// Reported below, as a cancel during expansion is.
			}
			else {
				final Resources resources = getResources();
				if (resources == null)
					expandedPlaylist = null;
				else {
					// Stored in the field so onStartCommand and onDestroy can cancel it from the
					// main thread.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						// carry the playlist's own properties over to the expanded playlist
						expander.title = playlist.title;
						expander.description = playlist.description;
						expander.author = playlist.author;
						expander.imageUrl = playlist.imageUrl;
						expander.name = playlist.folder;
						expandedPlaylist = expander
							.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// Cancellation is checked before the null result, so a cancelled expansion is not
			// reported as ERROR_EXPANDING.
			if (cancelled || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			// EXPANDED is set and AudioService is notified before the broadcast goes out.
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService is passed the expanded playlist.
			AudioService.onPlaylistExpanded(expandedPlaylist);
			if (expandedPlaylist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded playlist becomes current, so a later SAVE writes the expanded
				// version.
				_currentPlaylist = expandedPlaylist;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			
			// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the EXPANDED status is
			// replaced.
			if (saveAfterExpanding)
				savePlaylist(expandedPlaylist, filename);
		}
		else if (SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// A null current playlist, say with no prior LOAD, makes savePlaylist report
			// ERROR_SAVING.
			Playlist playlist = _currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * Returns the loaded playlist, or null when the load is cancelled, fails, is stale, is not
	 * found, or throws an IOException. Each null path except cancel or failure sets its own
	 * status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;
		
		try {
			// The time is taken before load, so the load's own duration is not added to the age.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed())
				return null;
			
			final long age_millisecs = now - loader.timestamp;
			// For example, with a max of 86,400,000 and a timestamp 90,000,000 ms before now, the
			// age exceeds the max and the playlist is STALE. A negative age, where the timestamp
			// is ahead of now, is stale too.
			if (maxAgeMillisecs > 0 && (age_millisecs < 0 || age_millisecs > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			// Only this path sets FRESH and notifies AudioService.
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so its catch must come first.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Writes the playlist to filename and broadcasts PLAYLIST_SAVED; a null playlist or a null or
	 * empty filename sends ERROR_SAVING without writing.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// This replaces the loader field; while the status is SAVING, onDestroy does not cancel
		// it.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
			
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so callers outside the service
	 * can query it. It returns UNKNOWN when the key is absent, and Enum.valueOf throws
	 * IllegalArgumentException for a stored name that matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}

	/**
	 * The field is set before persisting, so a broadcastError sent right after carries the new
	 * value. commit writes synchronously, so getStatus sees the value once this returns.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status is read from the field, so callers must call setStatus first to send the right
	 * value.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Each helper does one preference read through getStatus; a status stays set until the next
	 * setStatus.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
	  PlaylistStatus status = getStatus(contextWrapper);
	  return status ==PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
}
