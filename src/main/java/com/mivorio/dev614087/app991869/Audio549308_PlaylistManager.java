/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. Every step records a status both
 * in a volatile field and in private shared preferences, so other components can poll it through
 * the static status helpers without holding an instance. The loaded or expanded playlist is kept
 * in a static field shared with the rest of the process, and expansion and saving read it from
 * there. Cancellation arrives through onStartCommand on the main thread, which flags the running
 * loader and expander; onHandleIntent checks those flags after each step.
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

public class Audio549308_PlaylistManager extends IntentService {

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the worker thread writes these references while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelRequested;
	/**
	 * Static, so it outlives each service instance; a later EXPAND or SAVE intent relies on a
	 * playlist stored here by an earlier LOAD or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev614087.app991869.Audio549308.PlaylistManager.action.LOAD",
				null, context, Audio549308_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist accept any stored timestamp, whereas a LOAD intent
		// without this extra falls back to one day in onHandleIntent.
		intent.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and its timestamp
	 * is within the allowed age; a cancelled or silently failed load returns null and leaves the
	 * status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxLoadAgeMillis) {
		Playlist retval = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// Sampled before loading, so the time the load itself takes does not count toward
				// the playlist's age.
				long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long ageMillis = currentTimeMillis - playlistLoader.timestamp;
					// With a one-day limit (86400000 ms) and a timestamp two hours old, ageMillis
					// is 7200000 and the playlist is FRESH; a timestamp in the future gives a
					// negative age and is STALE unless the limit is 0 or less.
					if ((maxLoadAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxLoadAgeMillis))) {
                        retval = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller checks for cancellation, so it
                        // can see a playlist that is later reported as cancelled.
                        AudioService.onPlaylistLoaded(retval);
						return retval;
					} else {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}							
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}

		return retval;
	}

	public Audio549308_PlaylistManager() {
		super("Audio549308_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// ACTION LOAD
			if ("com.mivorio.dev614087.app991869.Audio549308.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.FILENAME");
				long maxLoadAgeMillis = intent.getLongExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxLoadAgeMillis);
					// If action cancelled:
					if (cancelRequested || 
							((playlistLoader != null) && playlistLoader.isCancelled()) || 
							((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction("com.mivorio.dev614087.app991869.Audio549308.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								loadedIntent.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.FILENAME", filename);
								loadedIntent.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								localBroadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							// Reached when loadPlaylist returned null, so the STATUS extra carries
							// the reason it recorded, such as STALE or NOT_FOUND.
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.mivorio.dev614087.app991869.Audio549308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.STATUS", status.name());
							errorIntent.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.FILENAME", filename);
							localBroadcastManager.sendBroadcast(errorIntent);
						}								
					}
				} else {
					// A missing or empty filename is reported as a load error without touching the
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			// ACTION EXPAND
			else if ("com.mivorio.dev614087.app991869.Audio549308.PlaylistManager.action.EXPAND".equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlistToExpand = Audio549308_PlaylistManager.getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				String playlistId = null;

				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;

					// The four resource ids select string arrays that are passed together to
					// addTracks.
					int files_res_id = intent.getIntExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles_res_id = intent.getIntExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptions_res_id = intent.getIntExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int track_types_res_id = intent.getIntExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String saveFilename = intent.getStringExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.FILENAME");
					// A null filename passes the emptiness test; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.SAVE_AFTER_EXPANDING",  false);
					
					// A cancel that arrived before expansion leaves expandedPlaylist null, and the
					// check below reports it as CANCELLED_EXPANDING.
					if (cancelRequested) {
						// Reported below, as a cancel during expansion is.
					} else {
						if (playlistToExpand != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
								if (expander != null) {

									String[] files = resources.getStringArray(files_res_id);
									String[] titles = resources.getStringArray(titles_res_id);
									String[] descriptions = resources.getStringArray(descriptions_res_id);
									String[] trackTypes = resources.getStringArray(track_types_res_id);

									expander.description = playlistToExpand.description;
									expander.author = playlistToExpand.author;
									expander.imageUrl = playlistToExpand.imageUrl;
									expander.link = playlistToExpand.link;
									// The expander's name comes from the source playlist's folder.
									expander.name = playlistToExpand.folder;

                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// If action cancelled:
					if (cancelRequested || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction("com.mivorio.dev614087.app991869.Audio549308.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replacing the shared playlist means a later SAVE writes the
								// expanded version.
								currentPlaylist = expandedPlaylist;
								expandedIntent.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								localBroadcastManager.sendBroadcast(expandedIntent);
							}
							if (saveAfterExpanding) {
								// savePlaylist sets its own statuses, so after saving, the stored
								// status becomes SAVED or ERROR_SAVING instead of EXPANDED.
								savePlaylist(expandedPlaylist, saveFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}				
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			// ACTION SAVE
			else if ("com.mivorio.dev614087.app991869.Audio549308.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio549308_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.FILENAME");
				// savePlaylist checks for a null playlist or filename and reports ERROR_SAVING in
				// that case.
				savePlaylist(playlist, filename);
			}
			// ACTION CANCEL
			else if ("com.mivorio.dev614087.app991869.Audio549308.PlaylistManager.action.CANCEL".equals(action)) {
				// Does nothing apart from allowing onStartCommand to receive it
			}
		}
	}

	/**
	 * The common prefix of every action string this service accepts.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev614087.app991869.Audio549308.PlaylistManager.";
	}

	/**
	 * On success broadcasts PLAYLIST_SAVED and returns early; a null playlist, null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader makes cancellation and onDestroy act on this save loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent saveIntent = new Intent();
					saveIntent.setAction("com.mivorio.dev614087.app991869.Audio549308.PlaylistManager.broadcast.PLAYLIST_SAVED");
					saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveIntent.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(saveIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the status can be read from preferences by other components
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev614087.app991869.Audio549308.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads preferences rather than the field, so it works from any context; UNKNOWN is returned
	 * when no status was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences("com.mivorio.dev614087.app991869.Audio549308.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			return PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}

	static Playlist getCurrentPlaylist() {
		return Audio549308_PlaylistManager.currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio549308_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Both helpers below read the persisted status the same way, so they reflect the last step any
	 * instance of this service recorded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a pending or running load is marked
		// cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
			}
		}
		// The expander is cancelled whenever it is still pending or running, whatever the status.
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * STATUS is always included; filename and playlist id are added only when known, so receivers
	 * must treat them as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev614087.app991869.Audio549308.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here because IntentService runs intents one at a time, so a CANCEL queued behind
		// a running job would only be seen after that job ends.
		if ((intent != null) && "com.mivorio.dev614087.app991869.Audio549308.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// This flag is never cleared, so once set every later intent handled by this instance
			// is reported as cancelled.
			cancelRequested = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
