/*
 * Loads, expands and saves a Playlist on an IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Callers send LOAD, EXPAND, SAVE or CANCEL
 * actions. onHandleIntent hands loading and saving to Playlist.PlaylistLoader and expansion to
 * Playlist.PlaylistExpander, which is fed string-array resources. The loaded or expanded playlist
 * is kept in a static field and also passed to AudioService. Every status change is written to
 * private SharedPreferences, so other components can poll progress through the static status
 * helpers without binding to the service.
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

public class Audio549561_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX =
			"com.mivorio.dev614087.app991869.Audio549561.PlaylistManager";
	private static final String EXTRA_PREFIX =
			"com.mivorio.dev614087.app991869.PlaylistManager";
	/**
	 * Status values are stored in a preferences file named after the action prefix.
	 */
	private static final String PREFS_FILENAME = ACTION_PREFIX;

	/**
	 * Appends the dot, giving the prefix that every action and broadcast string below starts with.
	 */
	public static String getActionPrefix() { return ACTION_PREFIX + "."; }

	// Actions (received via intent)
	private static final String ACTION_LOAD =
			ACTION_PREFIX + ".action.LOAD";
	/**
	 * Unlike LOAD, these are package-visible so other classes can build their own intents; LOAD
	 * intents come only from createLoadIntent.
	 */
	static final String ACTION_EXPAND =
			ACTION_PREFIX + ".action.EXPAND";
	static final String ACTION_SAVE =
			ACTION_PREFIX + ".action.SAVE";
	static final String ACTION_CANCEL =
			ACTION_PREFIX + ".action.CANCEL";

	// Extras for these actions
	// (note: some of these are also broadcast extras)
	static final String EXTRA_FILENAME =
			EXTRA_PREFIX + ".extra.FILENAME";
	/**
	 * Only createLoadIntent sets this, and it sets 0, which turns off the age check in
	 * loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + ".extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS =
			EXTRA_PREFIX + ".extra.STATUS";
	static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + ".extra.PLAYLIST_ID";

	// Broadcasts (sent when loading-expanding-saving process has finished)
	static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
	// If not saved, a BROADCAST_ERROR will follow next, with a status of
	// ERROR_SAVING.
	private static final String BROADCAST_ERROR =
			ACTION_PREFIX + ".broadcast.ERROR";

	private static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so it outlives any one service instance; it is replaced only after a successful load
	 * or expansion, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value setStatus wrote to preferences; each new instance starts at UNKNOWN.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 accepts a saved playlist of any age; without this extra onHandleIntent would
	 * fall back to one day.
	 */
	static Intent createLoadIntent(Context ctx, String strFileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, ctx,
				Audio549561_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, strFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the persisted status, so it works from any context, even when the service is not
	 * running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = getStatus(ctxWrapper);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctxWrapper)
	{
		return getStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = getStatus(ctxWrapper);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

    public Audio549561_PlaylistManager()
	{
		// The name is given to the IntentService worker thread.
		super("Audio549561_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches work already in
	 * progress. The cancel intent is still passed to super and later reaches onHandleIntent, where
	 * it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// that is still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// The loader is not cancelled while status is SAVING, so a save that has started is left
		// to finish.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
		}
		if (expander != null &&
				(expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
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

				String fileName =
						intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);

				// A missing or empty filename is reported as ERROR_LOADING through
				// BROADCAST_ERROR, not as PLAYLIST_NOT_LOADED.
				if (fileName != null && !"".equals(fileName))
				{
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

					// Cancellation is checked before the result, so a cancelled load is reported
					// as CANCELLED_LOADING even if a playlist came back.
					if (cancelled ||
							loader != null && loader.isCancelled() ||
							expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent loadedIntent =
									new Intent(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on a successful load.
							currentPlaylist = playlist;

							loadedIntent.putExtra(EXTRA_FILENAME, fileName);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(
									loadedIntent);
						}
					}
					else
					{
						// The status set inside loadPlaylist is sent along, for example STALE when
						// the saved copy is older than maxAgeMillis or NOT_FOUND when the file is
						// missing.
						final Intent notLoadedIntent = new Intent(
								BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(
								notLoadedIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expand the current playlist with the tracks listed in
				// the string array resources given by the extras.

				Playlist unexpandedPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;

				if (unexpandedPlaylist != null)
				{
					String playlistId = unexpandedPlaylist.id;

					// All four ids are required: a missing extra defaults to 0, and
					// getStringArray(0) throws Resources.NotFoundException.
					int xFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int xTitlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int xDescriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int xTrackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String strFileName =
							intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding =
							!"".equals(strFileName) &&
							intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					// Cancelling before expansion skips the work; the cancel check after expansion
					// reports it as CANCELLED_EXPANDING.
					if (cancelled)
					{
						// Reported below, as a cancel during expansion is.
					}
					else
					{
						if (unexpandedPlaylist != null)
						{
                            Resources resources = getResources();

                            if (resources != null)
                            {
                                expander =
                                        new Playlist.PlaylistExpander(
                                        unexpandedPlaylist.id,
                                        unexpandedPlaylist.title);
                                if (expander != null)
                                {
                                    final String[] xFiles =
                                            resources.getStringArray(xFilesResId);
                                    final String[] xTitles =
                                            resources.getStringArray(xTitlesResId);
                                    final String[] xDescriptions =
                                            resources.getStringArray(xDescriptionsResId);
                                    final String[] xTrackTypes =
                                            resources.getStringArray(xTrackTypesResId);
                                    // Metadata is copied from the unexpanded playlist, and its
                                    // folder becomes the expander's name.
                                    expander.author = unexpandedPlaylist.author;
                                    expander.link = unexpandedPlaylist.link;
                                    expander.description = unexpandedPlaylist.description;
                                    expander.imageUrl = unexpandedPlaylist.imageUrl;
                                    expander.name = unexpandedPlaylist.folder;
                                    expandedPlaylist = expander.addTracks(xFiles,
                                            xTitles, xDescriptions, xTrackTypes).
                                                    build();
                                }
                            }
						}
					}

					// A cancel takes precedence over a playlist that was already built.
					if (cancelled || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist before currentPlaylist is
						// replaced below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							Intent expandedIntent = new Intent(
									BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;

							expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(
									expandedIntent);
						}

						// Saving runs within the same intent, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, strFileName);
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
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever playlist is currently shared. If it is null, or the filename is
				// missing or empty, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;
				savePlaylist(
						playlist,
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the loaded playlist only when it is not cancelled, not failed and fresh enough;
	 * otherwise it returns null and leaves a status that explains why.
	 */
	private Playlist loadPlaylist(String strFileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is read before loading, so the age is measured from when the load
				// started.
				final long now = System.currentTimeMillis();
				loader.load(this, strFileName);
				// A cancelled or failed load without an exception leaves the status at LOADING and
				// returns null.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					final long playlistAge =
							now - loader.timestamp;
					// Example: with a max age of 86,400,000 ms (one day), a timestamp 90,000,000
					// ms old gives STALE. A timestamp in the future gives a negative age, which is
					// also STALE.
					if (maxAgeMillis <= 0 ||
							playlistAge >= 0 && playlistAge <= maxAgeMillis)
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent publishes it
						// and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Validates its input, then replaces the loader field with one that wraps the playlist. CANCEL
	 * marks this loader's state, but onDestroy leaves it alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String strFileName)
	{
		boolean canSave = false;
		if (playlist != null)
		{
			if (strFileName != null && !"".equals(strFileName))
			{
				canSave = true;
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(strFileName, null);
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(strFileName, null);
		}

		if (canSave)
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, strFileName);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent =
							new Intent(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, strFileName);
					broadcastManager.sendBroadcast(intent);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(strFileName, null);
				}
			}
		}
	}

	/**
	 * Reads the status field, so callers must call setStatus first. Filename and playlist id are
	 * added only when they are non-null.
	 */
	private void broadcastError(String strFileName, String strPlaylistId)
	{
		final Intent intent = new Intent(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		if (strFileName != null)
		{
			intent.putExtra(EXTRA_FILENAME, strFileName);
		}
		if (strPlaylistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, strPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so once this returns, getStatus in another component sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		final SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME,
				MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(STATUS_KEY, newStatus.name());
				edit.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored. A stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREFS_FILENAME,
				MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY))
		{
			String strStatus = prefs.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(strStatus);
		}
		return status;
	}

}
