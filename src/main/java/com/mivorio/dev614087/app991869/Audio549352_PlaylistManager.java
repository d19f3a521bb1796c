/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast whose action starts with ACTION_PREFIX. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static status checks can read progress from any Context without a service instance. A successful
 * load or expand replaces the static currentPlaylist, which EXPAND and SAVE then read, so those
 * actions depend on what an earlier load, expand or setCurrentPlaylist left there. CANCEL is
 * intercepted in onStartCommand on the main thread so it can reach a loader or expander the worker
 * is running.
 */
package com.mivorio.dev614087.app991869;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio549352_PlaylistManager extends IntentService {

	/**
	 * Shared across instances and threads; written by LOAD, EXPAND and setCurrentPlaylist, read by
	 * EXPAND, SAVE and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast copy its name, so the status must be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, cancel the loader or
	 * expander the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by a CANCEL intent and not cleared anywhere in this class, so it stays true for the
	 * rest of this service instance.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Assigned in onCreate; every broadcast goes through it, so none can be sent before onCreate
	 * has run.
	 */
	private LocalBroadcastManager broadcaster;

	private static final String ACTION_PREFIX = "com.mivorio.dev614087.app991869.Audio549352.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev614087.app991869.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev614087.app991869.Audio549352.PlaylistManager";

	public Audio549352_PlaylistManager() {
		super("Audio549352_PlaylistManager");
	}

	/**
	 * The zero max age turns off the staleness check in loadPlaylist, whereas a LOAD intent
	 * without that extra gets one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio549352_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
        return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
	 * or failed; a cancel or failure leaves the LOADING status the caller set, while the other
	 * cases set their own status.
	 */
	private Playlist loadPlaylist(final String path, final long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus newStatus;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long loadTime = System.currentTimeMillis();
				loader.load(this, path);

				if (!loader.isCancelled() && !loader.hasFailed()) {

					// Example: with maxAgeMillis 86,400,000 and a file timestamp 90,000,000 ms
					// before loadTime, age is 90,000,000, so the result is STALE and null. A
					// timestamp after loadTime gives a negative age, which is also stale. A
					// maxAgeMillis of zero or less skips this check.
					long age = (loadTime - loader.timestamp);
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sets currentPlaylist and sends
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, distinct from other I/O errors, which
				// become ERROR_LOADING.
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}

			setStatus(newStatus);
		}

		return playlist;
	}

	/**
	 * Reads the persisted value, so it reflects the last setStatus of any instance, even one
	 * already destroyed; with nothing stored it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				String statusString = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				loadStatus = PlaylistStatus.valueOf(statusString);
			}
		}

		return loadStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Needs a non-null playlist and a non-empty path; otherwise nothing is written and the result
	 * is ERROR_SAVING plus an error broadcast. On the normal path the status goes from SAVING to
	 * SAVED or ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filepath) {
		boolean success = false;
		PlaylistStatus newStatus = PlaylistStatus.SAVING;

		if ((playlist != null) && (filepath != null) && (! "".equals(filepath))) {
			setStatus(newStatus);
			// Replaces the loader field, so onDestroy sees this loader, but it skips cancelling it
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filepath);
					newStatus = PlaylistStatus.SAVED;
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (! success) {
			newStatus = PlaylistStatus.ERROR_SAVING;
		}

		setStatus(newStatus);
		if (success) {
			// Notify any interested parties that the playlist was saved.
			Intent playlistSavedIntent = new Intent();
			playlistSavedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
			playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSavedIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filepath);
			broadcaster.sendBroadcast(playlistSavedIntent);

		} else {
			broadcastError(filepath, null);
		}
	}

	/**
	 * The field is updated first for broadcasts from this thread; commit then stores the name
	 * synchronously so getStatus callers see it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Receivers learn the reason from the status name, so the caller sets the status first; the
	 * file path and playlist id are added only when non-null.
	 */
	private void broadcastError(String filepath, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		if (filepath != null) {
			errorIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filepath);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running load is marked CANCELLED on destroy, but a loader used for saving
		// is left to finish.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the LOAD, EXPAND and SAVE actions on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
			// The one-day default applies only when the extra is absent, since createLoadIntent
			// always sends 0.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			// An empty or missing filename gives ERROR_LOADING without creating a loader.
			if ((filename != null) && (! "".equals(filename))) {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Checked even when a playlist came back, so a cancel arriving after the load
				// reports CANCELLED_LOADING and leaves currentPlaylist unchanged; a cancelled
				// expander left from an earlier EXPAND also counts.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						// Notify any interested parties that a playlist was loaded.
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast, so receivers that call getCurrentPlaylist get
						// the new playlist.
						currentPlaylist = playlist;
						playlistLoadedIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
						playlistLoadedIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(playlistLoadedIntent);
					} else {
						// Notify any interested parties that a playlist was not loaded.
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoadedIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
						broadcaster.sendBroadcast(playlistNotLoadedIntent);
					}
				}

			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			Playlist newPlaylist = null;

			// With no current playlist, expansion ends as ERROR_EXPANDING with an error broadcast
			// carrying neither file nor id.
			playlist = currentPlaylist;
			if (playlist != null) {
				String originPlaylistId = playlist.id;
				int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				// "".equals(null) is false, so a missing filename with the save flag still reaches
				// savePlaylist, which reports ERROR_SAVING; only an empty filename stops the save.
				boolean saveAfterExpanding = ((! "".equals(filename)) && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false));

				if (cancelled) {
					// Reported below, as a cancel during expansion is.
				} else {
					if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the current playlist's id and title and copies
							// its description, album, author, image and folder, so the new
							// playlist keeps that metadata along with the resource tracks.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.description = playlist.description;
								expander.album = playlist.album;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.name = playlist.folder;

								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}

				if (cancelled || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// The error broadcast names the playlist that was being expanded.
					broadcastError(null, originPlaylistId);
				} else {
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService hears of the new playlist before currentPlaylist is
						// replaced and PLAYLIST_EXPANDED is sent.
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							// Notify any interested parties that a new playlist was expanded.
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							playlistExpandedIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", newPlaylist.id);
							broadcaster.sendBroadcast(playlistExpandedIntent);
						}

						// The save runs after EXPANDED is set and broadcast, so the final status
						// is SAVED or ERROR_SAVING, not EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originPlaylistId);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
			// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
			savePlaylist(playlist, filename);
		} else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread as soon as the intent arrives, so it can stop work the
			// worker is doing now. The intent is still passed to super and queued, where
			// onHandleIntent ignores it.
			if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
