package com.mivorio.dev614087.app991869;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev614087.app991869.Playlist.PlaylistExpander;
import com.mivorio.dev614087.app991869.Playlist.PlaylistLoader;
import com.mivorio.dev614087.app991869.Playlist.PlaylistLoader.StoreState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service manages the playlist. It loads playlists from local storage,
 * expands playlists from resource arrays and saves playlists.
 * <p>
 * This service runs asynchronously and broadcasts its status to other
 * components.
 * </p>
 */
public class Audio549379_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev614087.app991869.Audio549379.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev614087.app991869.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * PREFS_NAME is ACTION_PREFIX without its trailing period, so getStatus and setStatus always
	 * open the same preferences file.
	 */
	public static final String PREFS_NAME = ACTION_PREFIX.substring(0,
			ACTION_PREFIX.length() - 1);
	public static final String PREF_STATUS = "STATUS";
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000; this is the max age a LOAD intent gets when it
	 * carries none.
	 */
	public static final long DAY_IN_MILLIS = 86400000L;

	// The last playlist loaded or expanded
	private static Playlist currentPlaylist;

	// Kept so that loading and expanding can be cancelled.
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;

	// Set when a CANCEL action arrives.
	private volatile boolean cancelled;

	// The status is also stored in a SharedPreference so that other
	// components can read it.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;

	/**
	 * Build an intent that causes the service to load a playlist that was
	 * saved to local storage.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio549379_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so a saved playlist of any age,
		// even one with a future timestamp, loads as FRESH.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Create an IntentService named Audio549379_PlaylistManager.
	 */
	public Audio549379_PlaylistManager() {
		super("Audio549379_PlaylistManager");
	}

	/**
	 * Read the status flag from storage.
	 * 
	 * @param contextWrapper
	 * @return
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException
		// if the stored string names no PlaylistStatus constant.
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS))
			value = PlaylistStatus.valueOf(settings.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		return value;
	}

	/**
	 * Get the prefix for the actions. It will end with a period, for
	 * convenience.
	 * 
	 * @return
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Set the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Attempt to parse a locally stored playlist.
	 * 
	 * @param filename
	 * @param maxAgeMillis
	 * @return
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the load's own duration does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long fileTimestamp = playlistLoader.timestamp;
					// Example: with maxAgeMillis 86,400,000, a file stamped 25 hours ago gives
					// 90,000,000 and is STALE; a timestamp in the future gives a negative age and
					// is STALE too.
					long ageMillis = now - fileTimestamp;
					if (maxAgeMillis > 0
							&& (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						// A stale file yields a null playlist, so the caller broadcasts
						// PLAYLIST_NOT_LOADED with status STALE.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent checks
						// for cancellation; currentPlaylist is set only after that check passes.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it must be caught first to report
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Write the playlist to storage, then broadcast PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips saving and ends in ERROR_SAVING plus
		// an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Tell everyone that a playlist was saved.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				// Returning keeps the success path away from the error status below; an
				// IOException falls through to it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Store the current status so this object and others know what is going on.
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first so that broadcastError, which reads this.status, reports the new
		// value; commit writes synchronously, so getStatus sees it once this returns.
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error with the current status.
	 * 
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		// Tell everyone that an error occurred.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling this, so EXTRA_STATUS carries the reason for the
		// error.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);

	}

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Check to see if this service is expanding.
	 * 
	 * @param contextWrapper
	 * @return
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the stored preference, not the field, so any component can ask without a reference
		// to this service.
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check to see if the service is loading a playlist or expanding one.
	 * 
	 * @param contextWrapper
	 * @return
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check to see if the service is saving the playlist or expanding one.
	 * 
	 * @param contextWrapper
	 * @return
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Initialize a few objects used by the service.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancel loading or expanding the playlist.
	 */
	@Override
	public void onDestroy() {
		// Cancel loading or expanding in progress, but not saving.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null)
				if (playlistLoader.isPending() || playlistLoader.isRunning())
					playlistLoader.state = StoreState.CANCELLED;
		}
		// The expander is cancelled whatever the status, including while saving.
		if (playlistExpander != null)
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns,
	 * IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename check, so isLoadingOrExpanding is true for
				// the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the max age is one day; createLoadIntent passes 0 to accept any
				// age.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// cancelled is set from onStartCommand, so a CANCEL that arrives during
					// loading is reported as CANCELLED_LOADING even if the load finished.
					if (cancelled
							|| (playlistLoader != null && playlistLoader
									.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// Tell everyone that a playlist could not be loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS,
								status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					} else if (playlist != null) {
						// Tell everyone that a playlist was loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on a successful, uncancelled load; any
						// failure keeps the previous playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expanding requires a playlist already loaded or set; without one the request
				// ends in ERROR_EXPANDING with no filename or id.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					String id = oldPlaylist.id;

					// All four array ids must be supplied; getStringArray is called with whatever
					// value arrives, 0 included.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename that is not empty; a null filename
					// passes this test and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						playlist = null;
					} else if (oldPlaylist == null) {
						playlist = null;
					} else {
						Resources resources = getResources();
						if (resources == null) {
							playlist = null;
						} else {
							// The expander starts from the old playlist's id and title and copies
							// its author, genre, album and image, so the expanded playlist keeps
							// that metadata.
							playlistExpander = new PlaylistExpander(
									oldPlaylist.id, oldPlaylist.title);
							if (playlistExpander == null) {
								playlist = null;
							} else {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								playlistExpander.author = oldPlaylist.author;
								playlistExpander.genre = oldPlaylist.genre;
								playlistExpander.album = oldPlaylist.album;
								playlistExpander.imageUrl = oldPlaylist.imageUrl;
								playlistExpander.name = oldPlaylist.folder;

								// Expand the original playlist with the
								// resource arrays.
								playlist = playlistExpander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// Tested before the null check so that a cancelled expansion reports
					// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					} else {
						setStatus(PlaylistStatus.EXPANDED);

						// Let AudioService know the playlist was expanded.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							// Tell everyone that a playlist was expanded.
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						// savePlaylist overwrites the stored EXPANDED status with SAVING and then
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; with none, the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here; cancelling is handled in
				// onStartCommand.
			}
		}
	}

	/**
	 * If an ACTION_CANCEL intent has been sent to us, cancel loading and
	 * expanding and stop the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread while onHandleIntent runs on the worker, so a
			// CANCEL handled here reaches a request already in progress.
			if (ACTION_CANCEL.equals(action)) {
				// onHandleIntent checks this flag to report a CANCELLED_xxx
				// status.
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = StoreState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// Stop the service so that onDestroy runs.
				stopSelf();
			}
		}
		// super queues every intent, CANCEL included, for onHandleIntent; skipping it would stop
		// requests from being handled.
		return super.onStartCommand(intent, flags, startId);
	}

}
