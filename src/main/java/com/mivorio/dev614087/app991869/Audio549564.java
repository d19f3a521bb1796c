package com.mivorio.dev614087.app991869;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Audio549564 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
		PlaylistAdapter.OnContextMenuCreateListener {

	/**
	 * Intent extra key for the player type. Every intent in this class that sets it passes 0.
	 */
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev614087.app991869.extra.PLAYER_TYPE";

	/**
	 * Intent extra key for the playlist index at which AudioService should start playing.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev614087.app991869.extra.TRACK_INDEX";

	private static boolean enabled = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether a parent activity can be reached,
	 * using the "material" key.
	 */
	private static MivorioActivity.ActivityChecker parentChecker = new MivorioActivity.ActivityChecker();

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered through localBroadcastManager in onStart for five playback actions and
	 * unregistered in onStop. It turns AudioService broadcasts into updates of the title, seek
	 * bar, time labels, play/pause buttons and list rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The service may be playing a different playlist. Its broadcasts would then overwrite
			// this screen's title and seek bar, so every action is dropped unless the service's
			// playlist matches this activity's.
			if (isPlayingPlaylist() == false) {
				return;
			}

			if ("com.mivorio.dev614087.app991869.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev614087.app991869.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// Enum valueOf throws IllegalArgumentException when the extra does not name a
				// PlaybackState and NullPointerException when the extra is absent, so the sender
				// must always include a valid state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
					// Preparing shows the pause button (isPlayingPlaylist already holds here),
					// takes the title from the service, stops any pause blinking and resets the
					// position display to 0:00 for the new track.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Paused is the only state that starts blinkTimer. Preparing, Playing and
					// Stopped all call stopBlinking, which leaves the time label visible.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					// updatePlaybackUi reloads duration, position and title from the service and
					// schedules progressUpdater while playback runs.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// onStop sets seekBar to null, so a Stopped broadcast that arrives before the
					// next updatePlaybackUi looks the view up again rather than skipping the
					// reset.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						// A title or error message left from the stopped track is cleared. The
						// no_track placeholder is left as it is, and so is the title when
						// statusText is null.
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
							setTrackTitle("");
						}
						break;
					default:
						// Not interested in other state changes
						break;
				}

				// Every state change redraws all rows so that per-track indicators follow the new
				// state. recyclerView is assigned in onCreate, before onStart registers this
				// receiver.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev614087.app991869.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in the same units as the seek bar's maximum, which
					// updatePlaybackUi sets from audioService.getDuration(), and TimeFormat turns
					// the same value into the current-time label.
					int position = intent.getIntExtra("com.mivorio.dev614087.app991869.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			} else if ("com.mivorio.dev614087.app991869.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev614087.app991869.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track string. When the service has
				// stopped and the title already shows something other than no_track, a non-empty
				// text is replaced by an empty one.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							statusText.equals(getString(R.string.no_track)) == false) {
						// Keep the existing message once playback has stopped
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev614087.app991869.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev614087.app991869.broadcast.ERROR".equals(action)) {
				// A null message leaves the title unchanged. Any other message replaces the title
				// and is stored in statusText, so later updates that compare against no_track
				// leave it in place.
				String message = intent.getStringExtra("com.mivorio.dev614087.app991869.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Assigned at the start of onCreate, before onStart uses it. All three receivers are
	 * registered through it, so they only receive broadcasts sent through LocalBroadcastManager in
	 * this process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Background pass that reconciles AudioCacheService entries with the playlist. The caller must
	 * set activity before execute, as cacheConnection does. doInBackground reads the activity's
	 * fields from the worker thread and returns whether any cache status was written;
	 * onPostExecute redraws the list only in that case.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio549564 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Set by every status write below, so the list is redrawn only when something in the
			// cache changed.
			boolean dirty = false;

			// Without a playlist or a bound cache service the task writes nothing and returns
			// false.
			if (activity.playlist != null && activity.cacheService != null) {

				// When caching is not allowed, the file checks below are skipped and exists stays
				// false. Kept entries are then marked not downloaded, and DOWNLOADED entries drop
				// back to NONE.
				boolean allowPlayback = ConnectionPolicy.isCachingAllowed();
				// Gates only the start of downloads for QUEUED entries. Status changes still
				// happen when it is false.
				boolean allowQueuing = ConnectionPolicy.isAllowed();

				// With the audio service bound, the pass also syncs the PLAYING, STREAMING and
				// PAUSED states. Without it, only the file checks in the else branch run.
				if (activity.audioService != null) {
					// When the service is on another playlist, every item is compared against the
					// placeholder from AudioItem.empty() instead of the service's current item.
					boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack = playingPlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					// The loop checks isCancelled on each item because onStop cancels the task. A
					// cancelled pass stops mid-list and onPostExecute does nothing.
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							boolean isCurrentTrack = item.isSameAs(currentTrack);
							if (activity.cacheService.isTracked(uri)) {
								CacheItem cacheEntry = activity.cacheService.getItem(uri);
								// Entries marked keep must still have their file on disk. A
								// missing file, or a skipped check, marks the entry not
								// downloaded.
								if (cacheEntry.keep == true) {
									// Preloaded - make sure the file is still there
									boolean exists = false;
									if (allowPlayback == true &&
											activity.cacheService != null && cacheEntry.fileName != null &&
											cacheEntry.fileName.length() > 0) {
										String path = activity.cacheService.getFilePath(uri);
										File file = new File(path);
										exists = file.exists();
									}
									if (exists == false) {
										activity.cacheService.setItemDownloaded(uri, false);
										dirty = true;
									}
								} else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = false;
									if (allowPlayback == true &&
											activity.cacheService != null && cacheEntry.fileName != null &&
											cacheEntry.fileName.length() > 0) {
										String path = activity.cacheService.getFilePath(uri);
										File file = new File(path);
										exists = file.exists();
									}
									if (exists == true) {
										activity.cacheService.setItemDownloaded(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									dirty = true;
								}
								// The state is read from the entry fetched before the writes
								// above.
								CacheItem.CacheState currentState = cacheEntry.state;
								// Only playable, non-live QUEUED items are handed to downloadFile,
								// and only when ConnectionPolicy allows it.
								if (allowQueuing == true &&
										currentState == CacheItem.CacheState.QUEUED) {
									if (item.isPlayable() == true &&
											item.source.isLive() == false) {
										activity.cacheService.downloadFile(item.url);
									}
								} else if ((currentState == CacheItem.CacheState.PLAYING) ||
										(currentState == CacheItem.CacheState.STREAMING)) {
									if (playingPlaylist == false ||
											isCurrentTrack == false) {
										activity.cacheService.setItemStatus(uri,
												CacheItem.CacheState.STOPPED);
										dirty = true;
									}
								}
							}

							// This runs for the current track whether or not the cache already
							// tracks its uri. The status becomes STREAMING or PLAYING while the
							// service plays and PAUSED while it is paused. In any other state it
							// is left unchanged.
							if (playingPlaylist == true && isCurrentTrack == true) {
								if (activity.audioService.isPlaying() == true) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri,
												CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(uri,
												CacheItem.CacheState.PLAYING);
									}
									dirty = true;
								} else if (activity.audioService.isPaused() == true) {
									activity.cacheService.setItemStatus(uri,
											CacheItem.CacheState.PAUSED);
									dirty = true;
								}
							}
						}
					}
				} else {
					// Same file checks as the first branch, but with no queue handling and no
					// playback states, because there is no service to ask.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							if (activity.cacheService.isTracked(uri)) {
								CacheItem cacheEntry = activity.cacheService.getItem(uri);
								if (cacheEntry.keep == true) {
									boolean exists = false;
									if (allowPlayback == true &&
											activity.cacheService != null && cacheEntry.fileName != null &&
											cacheEntry.fileName.length() > 0) {
										String path = activity.cacheService.getFilePath(uri);
										File file = new File(path);
										exists = file.exists();
									}
									if (exists == false) {
										activity.cacheService.setItemDownloaded(uri, false);
										dirty = true;
									}
								} else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = false;
									if (allowPlayback == true &&
											activity.cacheService != null && cacheEntry.fileName != null &&
											cacheEntry.fileName.length() > 0) {
										String path = activity.cacheService.getFilePath(uri);
										File file = new File(path);
										exists = file.exists();
									}
									if (exists == true) {
										activity.cacheService.setItemDownloaded(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									dirty = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(dirty);
		}

		@Override
		protected final void onPostExecute(Object o) {
			// Runs on the UI thread. The returned Boolean is unboxed in the comparison, so
			// doInBackground must not return null.
			Boolean dirty = (Boolean) o;
			if (isCancelled() == false) {
				if (dirty == true && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Set when cacheConnection connects. While it is null, the context actions start
	 * AudioCacheService with explicit intents instead of calling it.
	 */
	private AudioCacheService cacheService;

	/**
	 * True between connect and onStop or disconnect. onStop only calls unbindService for the cache
	 * when this flag is set.
	 */
	private boolean cacheBound;

	/**
	 * The running sync pass, started from cacheConnection and cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Fires after onStart or playTrackAt binds AudioService. It refreshes the UI, reconciles
	 * playlists and starts any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Both connections expect the binder to be a ServiceBinder and take the service from
			// its service reference.
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			serviceBound = true;

			// Called as soon as audioService is set, so the seek bar, title and buttons reflect a
			// service that may already be playing.
			updatePlaybackUi();

			if (audioService != null &&
					isPlayingPlaylist() == true &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// Make sure the audio service is using the same playlist
			if (playlist != null && audioService != null) {
				// Check to see if the audio service has a playlist, and if so,
				// see whether they are the same
				Playlist audioPlaylist = audioService.getPlaylist();
				// An empty service gets this activity's playlist. A matching service playlist
				// replaces the local object, so both sides share one instance with the same
				// current index and state. A service playing some other playlist is left alone.
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					// The audio service has no current playlist.
					// Load the current playlist into the service
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.prepare(false);
				} else if (playlist.isSamePlaylist(audioPlaylist) == true) {
					// The adapter is switched to the same shared instance, so the rows show the
					// service's current index.
					playlist = audioPlaylist;
					audioService.startIndex = 0;
					audioService.prepare(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioPlaylist);
					}
				}

				// autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra. Resetting
				// it to -1 keeps a later reconnect from restarting that track.
				if (autoPlayTrack >= 0) {
					// We need to switch to a new track
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playlistReloadPending = false;
				} else if (playlistReloadPending == true) {
					// We need to switch to the first track
					playTrackAt(0);
					playlistReloadPending = false;
				}
			}

			// The icons come from the saved preferences, not from the service, so they match what
			// onPrepareOptionsMenu will check.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			updateShuffleIcon(shuffleMode);

			Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatIcon(repeatMode);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared. audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The current cache file is set before loadAndMerge reads the per-activity file, and
			// the sync task starts only after the merge, so it sees the merged entries.
			cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio549564_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio549564.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * serviceBound is set on connect. serviceBindPending is set whenever bindService is called.
	 * onStop unbinds if either is set, which also releases a bind that has not connected yet.
	 */
	private boolean serviceBound;

	private boolean serviceBindPending;

	private SetRingtoneReceiver ringtoneReceiver;

	// Blinks the current time display while playback is paused
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// Each tick applies blinkVisible and then flips it, so the label alternates between
			// visible and invisible. Ticks are skipped until currentTimeView has been looked up.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible == true ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Starts false, so the first tick hides the label and the second shows it again.
	 */
	private boolean blinkVisible = false;

	private View trackInfoView;

	/**
	 * The trackInfo fields hold the content of dialog 2. showTrackInfo and the metadata listeners
	 * fill them, onPrepareDialog renders them, and they are saved and restored across recreation.
	 */
	int trackInfoScrollY;

	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Non-null while a metadata lookup for dialog 3 is pending. It is saved as "GettingTrackInfo",
	 * and onCreate treats it as a request to load the playlist with age 0.
	 */
	AudioItem trackInfoItem;

	/**
	 * The two pending fields remember which sound type (1 ringtone, 2 notification, 3 alarm) and
	 * which track wait on a permission step. -1 means nothing is pending, and both are saved in
	 * instance state.
	 */
	private int pendingRequestCode = -1;

	private int pendingTrackPosition = -1;

	/**
	 * Compared by isNewBadHtml. A live item whose url equals it skips the Loader and gets the
	 * default info instead. It is restored from instance state in onCreate.
	 */
	volatile String lastBadHtml;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Decided in onCreate by Playlist.isExpandable. It selects the manager load/expand path over a
	 * direct build and gates the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;

	private boolean playlistReloadPending;

	private boolean retainingInstance;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;

	/**
	 * True when a refresh started before the refresh menu item existed. onCreateOptionsMenu then
	 * starts the spinner.
	 */
	private boolean progressWhenReady;

	/**
	 * Decides whether the refresh menu item is kept. It is set in onCreate for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	boolean showingTrackInfo;

	private Playlist playlist;

	private AudioCacheApi pendingLoader;

	/**
	 * Overwritten from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The view fields are looked up lazily. onStop clears seekBar and titleView, and the setters
	 * look them up again.
	 */
	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView titleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private boolean ringtoneEnabled;

	private boolean notificationEnabled;

	private boolean alarmEnabled;

	private boolean shareEnabled;

	private boolean shareMenuEnabled;

	private AudioServiceReceiver audioReceiver;

	private Runnable progressUpdater;

	private Toast toast;

	private AudioService audioService;

	private int activeIconColor;

	private int inactiveIconColor;

	private int toolbarColor;

	private int displayRotation;

	/**
	 * Track index to start once the service is ready. -1 means none.
	 */
	private int autoPlayTrack;

	/**
	 * The last text passed to setTrackTitle. Comparing it with the no_track string decides whether
	 * an incoming title may replace what is shown, and it is saved as "StatusText".
	 */
	private String statusText;

	/**
	 * Created when the activity is constructed, so runnables posted to it run on the UI thread
	 * that constructs activities.
	 */
	private final Handler handler = new Handler();

	{
		// Instance initializer that runs before any lifecycle call. The icon colors start as a
		// placeholder until applyColors replaces them.
		displayRotation = -1;
		autoPlayTrack = -1;
		toast = null;
		activeIconColor = -536870913;
		inactiveIconColor = -536870913;
		serviceBound = false;
		serviceBindPending = false;
		ringtoneEnabled = true;
		notificationEnabled = true;
		alarmEnabled = true;
		shareEnabled = true;
		shareMenuEnabled = true;
		// Refreshes the seek bar and time label, then posts itself again after 1000 ms while the
		// service is playing. When playback stops, the chain ends after one more update.
		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int position = audioService.getPosition();
						// -1 means the position is unknown. The seek bar receives -1, which
						// ProgressBar clamps to its minimum, and the label shows 0:00.
						if (position != -1) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormat.format(position));
						} else {
							seekBar.setProgress(position);
							setCurrentTime("0:00");
						}
						if (audioService.isPlaying() == true) {
							seekBar.postDelayed(this, 1000L);
						}
					}
				}
			}
		};
	}

	/**
	 * The running lookup for dialog 3. Cancelling the progress dialog or onDestroy cancels it and
	 * clears it.
	 */
	MetadataTask metadataTask;

	/**
	 * Clears the pending lookup state, then on the handler's thread removes progress dialog 3,
	 * builds the title and stream status, and shows dialog 2. With null or LoadResult.none(), only
	 * the item title is used and the status is empty, which hides that section in onPrepareDialog.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult info) {
		metadataTask = null;
		trackInfoItem = null;

		if (handler != null) {
			// Fill in and show the dialog on the handler's thread
			handler.post(new Runnable() {
				String status;

				@Override
				public void run() {
					removeDialog(3);

					if (info == null || info == LoadResult.none()) {
						trackInfoTitle = item.title;
						status = "";
					} else {
						String ls = System.getProperty("line.separator");

						// With title "Song" and description "Live set", the title becomes "Song",
						// two line separators, then "Live set". An empty description leaves just
						// "Song".
						trackInfoTitle = info.getDescription().length() > 0 ?
								item.title + ls + ls + info.getDescription() : item.title;

						// The status lists online state, current and unique listeners, peak, max
						// and bitrate, one per line. The last line has no trailing separator.
						status = getString(info.online != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) + ls;
						status += getString(R.string.metadata_current_listeners, info.currentListeners,
								info.uniqueListeners) + ls;
						status += getString(R.string.metadata_peak_listeners, info.peakListeners) + ls;
						status += getString(R.string.metadata_max_listeners, info.maxListeners) + ls;
						status += getString(R.string.metadata_bitrate, info.bitrate);
					}

					trackInfoShoutcast = status;

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new info display starts scrolled to the top. onPrepareDialog applies the
					// value after layout.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * SHUFFLE only recolors the button with the active color and keeps its current drawable. Every
	 * other mode resets the shuffle drawable and the inactive color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The mode is applied to the local playlist and to the service's playlist, then the icon is
	 * updated and the mode is stored under PLAYLIST_MODE, which getShuffleMode reads first. A
	 * non-empty message is shown as a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Set the new mode into the local playlist, if any
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Set the new mode into the audio service's playlist, if any
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// When isSameAs holds for the local list, the service copy is not shuffled
				// again after the shuffle above.
				if (playlist == null ||
						servicePlaylist.isSameAs(playlist) == false) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		// commit writes synchronously, so the next getShuffleMode call, for example from
		// onPrepareOptionsMenu, already returns the new mode.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF and any other value show the plain repeat icon in the inactive color. ONE_TRACK uses the
	 * repeat-one drawable, and ONE_TRACK and ALL_TRACKS both end with the active color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The repeat mode goes to the service through setRepeatMode and onto the local playlist, is
	 * stored under REPEAT_MODE, and may be shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Set the new mode into the audio player and local playlist, if any
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		// Stored in the same preferences file as the shuffle mode, which getPrefs names, not in
		// the activity's own getPreferences file.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio549564_activity_title);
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
		// Delegates to the shared parentChecker with the "material" key.
		return parentChecker.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Dialog 2 shows track info, and the flag is cleared on OK or cancel. Dialog 3 is an
	 * indeterminate progress dialog shown while metadata is fetched. Through showDialog these are
	 * created once and refilled by onPrepareDialog each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		Context context = this;

		switch (id) {
			case 2:
				// Kept in a field so that onPrepareDialog can fill its children and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(context).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(context)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface aDialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				ProgressDialog progressDialog;
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling only acts when a task is running. The task is cancelled and dialog 3
				// is removed, so the next showDialog(3) creates it fresh.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							// Stop the task
							metadataTask.cancel(true);
							metadataTask = null;
							trackInfoItem = null;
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
	 * For dialog 2, each section is filled, and a null or empty field hides that section's
	 * heading, rule and text. For dialog 3, the lookup that matches the pending item's kind is
	 * started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// The dialog is filled only while showingTrackInfo is set and the view exists.
			// Otherwise it keeps whatever it showed last.
			if (showingTrackInfo == true && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title);
					titleView.setText(title);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, stream status and description all follow this show-or-hide
				// pattern.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistView != null)
						artistView.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumView != null)
						albumView.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearView != null)
						yearView.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastView != null)
						shoutcastView.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so that it runs after the description has been
							// laid out. Scrolling right away would happen before the content
							// height is known.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionView != null)
						descriptionView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// A null item, as after a restore without a pending lookup, closes dialog 3 on the
			// next handler turn instead of inside this callback.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Live items are fetched with Loader unless their url equals lastBadHtml. In that
				// case the default info is shown without a fetch.
				if (item.source.isLive() == true) {
					if (isNewBadHtml(item.url) == true) {
						trackInfoItem = item;

						Loader task = new Loader(new Audio549564SourceListener(this, item));
						metadataTask = task;
						task.execute(new String[] {item.url});
					} else {
						handler.post(new Audio549564DefaultTrackInfoRunnable(this, item));
					}
				} else {
					trackInfoItem = item;

					TrackInfoCallback listener = new Audio549564TrackInfoListener(this, item);

					// Assets are read through an AssetFileDescriptor. Other items pass their url
					// to FileMetadataTask.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						metadataTask = task;
						try {
							String path = item.url;
							// With folder "audio" and url "a.mp3", the asset path is
							// "audio/a.mp3". A null or empty folder uses the url as it is.
							// playlist must be non-null here.
							String dir = playlist.folder;
							if (dir != null && "".equals(dir) == false) {
								path = dir + "/" + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[] {afd});
						} catch (IOException ioe) {
							ioe.printStackTrace();
							metadataTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio549564ToastRunnable(this));
							}
						}
					} else {
						FileMetadataTask task = new FileMetadataTask(listener);
						metadataTask = task;
						task.execute(new String[] {item.url});
					}
				}
			} else {
				// Posting the removal avoids removing the dialog while it is still being prepared.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on return. An expanded list is expanded again,
		// and a saved one is loaded with a maximum age of one day.
		if (playlistExpandable == true) {
			AdManager.refresh();

			// Any status other than EXPANDED or SAVED leaves the list as it is.
			PlaylistStatus playlistStatus = Audio549564_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the scroll position and current track on every pause, so refreshAdapter can
		// restore them.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onDestroy() {
		// The lookup is cancelled so that no metadata callback outlives the activity. Unbinding
		// has already happened in onStop, so audioService is only dropped here.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the activity is kept across a configuration change and cleared again in
		// onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdView);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the saved modes. Any shuffle mode other than
		// SEQUENTIAL checks the "on" entry.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				// Unknown repeat modes fall through to OFF.
				switch (repeatMode) {
					default:
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem subItem = subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The keys must match the reads in onCreate, including "LastBad7Html". The scroll position
		// is saved only while dialog 2 is showing, and otherwise onCreate falls back to 0.
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo == true && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
		savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);
		savedInstanceState.putInt("PendingTrack", pendingTrackPosition);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Runs on every start. It refreshes the player type, binds AudioService once per start
		// cycle, binds the cache service, registers the three receivers if missing, and resets the
		// controls until the service connects.
		playerType = PodcastPreferences.getPlayerType(this);

		// The two flags keep a second bindService call from being made while an earlier bind is
		// still pending or connected.
		if (serviceBound == false && serviceBindPending == false) {
			serviceBindPending = true;
			Intent intent = new Intent("com.mivorio.dev614087.app991869.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache binding is requested on every onStart. onStop releases it only once cacheBound
		// has been set by the connection.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Make sure we have a BroadcastReceiver for playback state changes
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app991869.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev614087.app991869.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev614087.app991869.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev614087.app991869.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev614087.app991869.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				// The receivers are created and registered in onStart and removed in onStop, so
				// broadcasts are not handled while the activity is stopped.
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		// Listen for ringtone updates
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app991869.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev614087.app991869.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Listen for playlist updates from the playlist manager
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev614087.app991869.Audio549564.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev614087.app991869.Audio549564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev614087.app991869.Audio549564.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev614087.app991869.Audio549564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev614087.app991869.Audio549564.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// At this point audioService is usually null or stale, so the controls show the no-track
		// state until onServiceConnected calls this again.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved only while the manager is not already saving or
		// expanding.
		if (playlistExpandable == true && Audio549564_PlaylistManager.isSavingOrExpanding(this) == false) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Either flag means bindService was called, so both connected and pending binds are
		// released.
		if (serviceBound == true || serviceBindPending == true) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (cacheBound == true) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are dropped and looked up again on the next update. The Stopped broadcast handler
		// re-finds seekBar for this reason.
		titleView = null;
		seekBar = null;

		stopRefreshing();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int iconColor) {
		// -1 means no toolbar background color is known, and the control bar keeps its color.
		if (bgColor != -1) {
			toolbarColor = bgColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		// -1 for the icon color makes applyColors derive the color from the toolbar theme.
		applyColors(iconColor);
	}

	int appIconRes = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart registers the receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio549564_activity_title);

		// The stub is replaced by the music_controls layout. With NO_ID, the inflated root keeps
		// the id from its own layout file.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Set up button clicks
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

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Create the recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain the recycler view. Later code calls recyclerView methods without
		// a null check.
		recyclerView.setHasFixedSize(true);

		// Set the layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once. The share actions use it to get the app name for their fallback text.
		if (appIconRes == -1) {
			appIconRes = ColorResolver.getDefaultIconRes(this);
		}

		boolean autoPlay = false;

		String statusString = null;

		// Restores the fields written by onSaveInstanceState. A saved status text is shown
		// immediately.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			// A lookup pending at save time counts as autoPlay. It makes loadPlaylist pass 0
			// instead of one day as the maximum age.
			autoPlay = trackInfoItem != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusString = savedInstanceState.getString("StatusText");
			if (statusString != null) {
				setTrackTitle(statusString);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
			pendingTrackPosition = savedInstanceState.getInt("PendingTrack", -1);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent. onServiceConnected or refreshAdapter later consumes it.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playlistReloadPending = false;

		// If the manager is idle, an expandable playlist is loaded through the manager, and any
		// other playlist is built directly from the four resource arrays and shown at once.
		if (Audio549564_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio549564_track_types,
					R.array.Audio549564_track_files);
			if (playlistExpandable == true) {
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo == false && autoPlay == false ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// The playlist is built from resource arrays for files, titles, descriptions and
				// types, with the saved modes, and its id is the class name.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio549564/playlist_991869_614087_549564";
				expander = expander.withResources(this,
						R.array.Audio549564_track_files,
						R.array.Audio549564_track_titles,
						R.array.Audio549564_track_descriptions,
						R.array.Audio549564_track_types);
				expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();

				playlist = expander.build();
				refreshAdapter();
			}
		} else {
			// The manager is already busy, for example after recreation during a load. On a fresh
			// start the expandable flag is computed here, the result comes by broadcast, and the
			// spinner is shown while expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio549564_track_types,
						R.array.Audio549564_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio549564_PlaylistManager.isExpanding(this) == true) {
				startRefreshing();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdView);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyColors(-1);
	}

	/**
	 * For -1, the icon color is the contrast color of the toolbar theme background, and without a
	 * theme it keeps its previous value. The inactive color is a secondary contrast color when a
	 * theme exists and otherwise equals the active color.
	 */
	private void applyColors(int iconColor) {
		if (iconColor == -1) {
			// Inherit the color from the toolbar theme
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				iconColor = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, toolbarTheme));
				activeIconColor = iconColor;
			}
		} else {
			activeIconColor = iconColor;
		}

		// Shuffle and repeat start in the inactive color. updateShuffleIcon and updateRepeatIcon
		// switch them to active when their mode is on.
		inactiveIconColor = activeIconColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveIconColor = ThemeUtils.getSecondaryContrastColor(ThemeUtils.getBackgroundColor(this, toolbarTheme),
					activeIconColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(activeIconColor);
		}

		TextView currentTextView = (TextView) findViewById(R.id.time_current);
		if (currentTextView != null) {
			currentTextView.setTextColor(activeIconColor);
		}

		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTextView = (TextView) findViewById(R.id.time_total);
		if (totalTextView != null) {
			totalTextView.setTextColor(activeIconColor);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is always shown as an action icon when enabled and is removed otherwise.
		if (shareMenuEnabled == true) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. A refresh requested before the
		// menu existed starts its spinner now.
		if (needRefreshAction == true) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady == true) {
				startRefreshing();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Called when the context menu for an item in the playlist is created.
	 *
	 * @param menu     The context menu to populate.
	 * @param position The adapter position.
	 */
	@Override
	public void onContextMenuCreate(ContextMenu menu, int position) {
		// Group ids encode the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The
		// item id carries the position, which onContextItemSelected reads back. Invalid positions
		// get no menu.
		if (playlist != null && playlist.isValidIndex(position) == true) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only on devices with a phone radio.
			if (ringtoneEnabled == true && hasPhoneService()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled == true) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled == true) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled == true) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Called when the user clicks an item in the list.
	 *
	 * @param itemIndex The adapter index of the selected item.
	 */
	@Override
	public void onItemClick(int itemIndex) {
		// Negative indexes are ignored.
		if (itemIndex >= 0) {
			playTrackAt(itemIndex);

			analyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * From API 23, writing system settings needs a user grant that Settings.System.canWrite
	 * reports. Earlier versions return true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Stores the pending request, then asks the user. OK opens the system write-settings screen
	 * for this package with request code 50, which onActivityResult continues. Cancel or the
	 * negative button clears the pending values.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackPosition) {
		pendingRequestCode = requestCode;
		pendingTrackPosition = trackPosition;

		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev614087.app991869"));
						// The result is handled in onActivityResult under request code 50.
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			}
		};

		showConfirmDialog(message, confirmListener, cancelListener);
	}

	/**
	 * Returns true when no TelephonyManager is available. PHONE_TYPE_NONE, as on a device without
	 * a phone radio, gives false.
	 */
	private boolean hasPhoneService() {
		boolean hasService = true;

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			hasService = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return hasService;
	}

	/**
	 * Maps a RingtoneManager type to its label string and throws for any other value, so callers
	 * must pass one of the three types.
	 */
	private String getSoundTypeLabel(int soundType) {
		int resId = 0;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		return getString(resId);
	}

	/**
	 * The result is wrapped in the listening_to string, or is empty when nothing is known.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String track = "";
		if (item != null) {
			String title = item.title;
			if (title == null || title.length() <= 0) {
				title = item.url;
				if (title != null && title.length() > 0) {
					track = item.url;
				}
			} else {
				String album = item.album;
				String year = item.year;
				String artist = item.artist;
				boolean hasAlbum =
						album != null &&
								album.length() > 0;
				boolean hasYear =
						year != null &&
								year.length() > 0;
				boolean hasArtist =
						artist != null &&
								artist.length() > 0;
				track = title;
				// With title "Song", album "Live" and artist "Band" but no year, track becomes
				// "Song (Live, Band)". The parentheses are added only if at least one of the three
				// is present.
				if (hasAlbum || hasYear || hasArtist) {
					track += " (";
					if (hasAlbum) {
						track += album;
						if (hasYear) {
							track += ", " + year;
							if (hasArtist) {
								track += ", " + artist;
							}
						} else if (hasArtist) {
							track += ", " + artist;
						}
					} else if (hasYear) {
						track += year;
						if (hasArtist) {
							track += ", " + artist;
						}
					} else if (hasArtist) {
						track += artist;
					}
					track += ")";
				}
				// The url is added after a space when hasUrl holds. When there is no title, track
				// is the url alone.
				if (item.hasUrl()) {
					if (track.length() > 0) {
						track += " ";
					}
					track += item.url;
				}
			}
		}
		Object[] args = new Object[1];
		args[0] = track;
		// An empty track gives "" so that callers can substitute their own fallback text.
		return track.length() > 0 ? getString(R.string.listening_to, args) : "";
	}

	/**
	 * Builds "audio_event" from the activity type and a fixed suffix.
	 */
	private static String analyticsEventName() {
		final String EVENT = "event";
		StringBuilder sb = new StringBuilder()
				.append("Audio".toLowerCase())
				.append("_").append(EVENT);
		return sb.toString();
	}

	/**
	 * Second permission step after write settings. Without storage permission it either explains
	 * first or requests directly, and the request code (1 to 3) carries the sound type into
	 * onRequestPermissionsResult. With the permission granted it sets the sound now and clears the
	 * pending values.
	 */
	private void setSoundWithPermission(int requestCode, final int trackPosition) {
		pendingRequestCode = requestCode;
		pendingTrackPosition = trackPosition;

		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		// The rationale dialog is shown only when the platform asks for one. Otherwise the request
		// goes out directly.
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
								ActivityCompat.requestPermissions(Audio549564.this,
										new String[] {permission}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackPosition = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
					}
				};

				showConfirmDialog(message, confirmListener, cancelListener);
				return;
			} else {
				// No explanation needed, we can request the permission
				ActivityCompat.requestPermissions(this,
						new String[] {permission}, requestCode);
				return;
			}
		}

		// Codes 1, 2 and 3 map to ringtone, notification and alarm. Any other code sets nothing
		// but still clears the pending values.
		boolean handled = true;

		int type = -1;
		switch (requestCode) {
			case 1: {
				type = RingtoneManager.TYPE_RINGTONE;
				break;
			}
			case 2: {
				type = RingtoneManager.TYPE_NOTIFICATION;
				break;
			}
			case 3: {
				type = RingtoneManager.TYPE_ALARM;
				break;
			}
			default: {
				handled = false;
				break;
			}
		}

		if (handled == true) {
			setSystemSound(trackPosition, type);
		}

		pendingRequestCode = -1;
		pendingTrackPosition = -1;
	}

	/**
	 * Both buttons use the same listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id is the track position set in onContextMenuCreate. -1 marks menu items not
		// added with a position, and the base class handles those.
		int trackPosition = item.getItemId();
		if (trackPosition == -1) {
			return super.onContextItemSelected(item);
		}

		boolean sendAnalytics = false;

		int id = item.getGroupId();
		switch (id) {
			case 1:
				if (ringtoneEnabled == true) {
					// Write settings are checked first. setSoundWithPermission then handles
					// storage permission and the actual change.
					if (canWriteSettings() == true) {
						setSoundWithPermission(1, trackPosition);
					} else {
						requestWriteSettingsPermission(1, trackPosition);
					}
				}
				break;
			case 2:
				if (notificationEnabled == true) {
					if (canWriteSettings() == true) {
						setSoundWithPermission(2, trackPosition);
					} else {
						requestWriteSettingsPermission(2, trackPosition);
					}
				}
				break;
			case 3:
				if (alarmEnabled == true) {
					if (canWriteSettings() == true) {
						setSoundWithPermission(3, trackPosition);
					} else {
						requestWriteSettingsPermission(3, trackPosition);
					}
				}
				break;
			case 4:
				if (shareEnabled == true) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackPosition);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							// If the item gives no text, the share uses listening_to with the app
							// name from appIconRes.
							if (text.length() == 0) {
								Object[] args = new Object[1];
								args[0] = ColorResolver.getName(this, appIconRes);
								text = getString(R.string.listening_to, args);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackPosition);
					if (audioItem != null) {
						audioItem.source.isLive();
						// Setting trackInfoItem before showDialog(3) lets onPrepareDialog start
						// the matching lookup.
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackPosition);
					// Download-then-play applies only to playable, non-live items.
					if (audioItem != null &&
							audioItem.isPlayable() == true &&
							audioItem.source.isLive() == false) {
						// Each PendingIntent gets its own request code from RequestCodes.next().
						// PendingIntents with equal intents and the same code would otherwise be
						// reused.
						int requestCode = RequestCodes.next();
						String title = audioItem.title;

						Intent intent = new Intent("com.mivorio.dev614087.app991869.audio.action.PLAY",
								null, this, AudioService.class);
						intent.putExtra(EXTRA_TRACK_INDEX, trackPosition);
						intent.putExtra(EXTRA_PLAYER_TYPE, 0);
						if (playlist != null) {
							intent.putExtra("com.mivorio.dev614087.app991869.extra.PLAYLIST_ID", playlist.id);
						}
						intent.putExtra("com.mivorio.dev614087.app991869.extra.PLAYLIST_MANAGER_PREFIX",
								Audio549564_PlaylistManager.getActionPrefix());
						if (title != null && title.isEmpty() == false) {
							intent.putExtra("com.mivorio.dev614087.app991869.extra.TITLE", title);
						}

						// Intent the audio service can use to load the playlist again
						Intent playlistRequestIntent = Audio549564_PlaylistManager.createLoadIntent(this,
								"Audio549564_playlist.json");
						// The playlist-reload intent is wrapped as a service PendingIntent, so
						// AudioService can fire it later without this activity.
						intent.putExtra("com.mivorio.dev614087.app991869.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), playlistRequestIntent, 0));

						// Plays the track once it has been downloaded
						PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
						// The PLAY intent fires once the download finishes. Without a bound cache
						// service the download is requested by starting AudioCacheService with the
						// same data as extras.
						if (playIntent != null) {
							if (cacheService != null) {
								cacheService.queueDownload(audioItem.url,
										false, true, playIntent);
							} else {
								Intent downloadIntent = new Intent(
										"com.mivorio.dev614087.app991869.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev614087.app991869.extra.FROM_URI",
										audioItem.url);
								downloadIntent.putExtra("com.mivorio.dev614087.app991869.extra.AUTOPLAY",
										true);
								downloadIntent.putExtra("com.mivorio.dev614087.app991869.extra.AUTOPLAY_INTENT",
										playIntent);
								startService(downloadIntent);
							}
							sendAnalytics = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackPosition);
					// Download only, without autoplay, for playable non-live items.
					if (audioItem != null &&
							audioItem.isPlayable() == true &&
							audioItem.source.isLive() == false) {
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.url);
						} else {
							Intent intent = new Intent("com.mivorio.dev614087.app991869.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev614087.app991869.extra.FROM_URI",
									audioItem.url);
							intent.putExtra("com.mivorio.dev614087.app991869.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancelling a download needs the bound cache service. There is no intent
				// fallback.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(trackPosition);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			case 14:
			// Both group ids start playback at the selected position.
			case 15: {
				playTrackAt(trackPosition);
				sendAnalytics = true;
				break;
			}
			case 16:
				if (audioService != null &&
						playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// Pause applies only when the service is on this playlist and the position can
					// play. The service is prepared before the pause intent is sent.
					if (playlist.isSamePlaylist(servicePlaylist) == true &&
							playlist.canPlay(trackPosition) == true) {
						audioService.startIndex = 0;
						audioService.prepare(false);
						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null &&
						playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (playlist.isSamePlaylist(servicePlaylist) == true &&
							playlist.canPlay(trackPosition) == true) {
						audioService.startIndex = 0;
						audioService.prepare(false);
						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:
				if (audioService != null &&
						playlist != null) {
					boolean reset = false;
					Playlist servicePlaylist = audioService.getPlaylist();
					// If the service is on this playlist, it seeks to 0 and the cache progress is
					// reset. Otherwise only the cache progress is reset, when the cache is bound.
					// The list redraws if either happened.
					if (playlist.isSamePlaylist(servicePlaylist) == true &&
							playlist.canPlay(trackPosition) == true) {
						audioService.startIndex = 0;
						audioService.prepare(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setItemProgress(playlist.urlAt(trackPosition), 0);
						}
						reset = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.urlAt(trackPosition), 0);
						reset = true;
					}

					if (reset == true) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackPosition);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.url);
						} else {
							Intent intent = new Intent("com.mivorio.dev614087.app991869.AudioCache.action.DELETE",
									null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev614087.app991869.extra.FROM_URI",
									audioItem.url);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		if (sendAnalytics == true) {
			analyticsEventName();
			getActivityTitleForAnalytics();
		}

		return true;
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play gives this playlist to the service and starts at its current index. Without a
			// playlist the index is 0 and setPlaylist receives null.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra(EXTRA_TRACK_INDEX, index);
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(intent);

					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service when it plays this playlist. Otherwise only
				// the local current index moves, and the rows redraw to show it.
				if (isPlayingPlaylist() == true) {
					Intent intent = new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist() == true) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast for each step.
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Actions that leave handled false are passed to the base class, and the method returns
		// false only if the base class also declines.
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.share: {
				String text = "";
				// Share text comes from the service when it is prepared, otherwise from the local
				// current track. A remote uri is appended after a space, and an empty result falls
				// back to a text built from ColorResolver.getName.
				if (audioService != null && audioService.hasTrack() == true) {
					String trackInfo = audioService.getTrackTitle();
					if (trackInfo != null && trackInfo.length() > 0 &&
							trackInfo.equals(getString(R.string.no_track)) == false) {
						Object[] args = new Object[1];
						args[0] = trackInfo;
						text = getString(R.string.listening_to, args);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUrl()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.url;
					}
				} else if (playlist != null &&
						playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getItem();
					text = buildNowPlayingText(audioItem);
				}

				if (text.length() == 0) {
					Object[] args = new Object[1];
					args[0] = ColorResolver.getName(this, appIconRes);
					text = getString(R.string.listening_to, args);
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(share);
				handled = true;
				break;
			}
			// Shuffle items apply the mode without a toast and leave handled false.
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}
			// The repeat items act only when a playlist exists.
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			// Only shows the no_current_track toast.
			case R.id.goto_current_track: {
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			// A refresh saves the scroll and track state, then expands again, which shows the
			// spinner until PLAYLIST_EXPANDED arrives.
			case R.id.refresh: {
				// Need to load the playlist again
				savePlaylistState();

				expandPlaylist();

				analyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}
		}

		if (handled == false) {
			handled = super.onOptionsItemSelected(item);
			if (handled == false) {
				return false;
			}
		}

		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[],
	                                       int[] grantResults) {
		// Codes 1 to 3 are the request codes from setSoundWithPermission. A grant sets the sound
		// for the stored track position.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending values are cleared for every result, granted or not, including codes handled
		// by the base class.
		pendingRequestCode = -1;
		pendingTrackPosition = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the return from the write-settings screen. If settings are now writable and a
		// request is pending, the storage step runs. Otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings() == true) {
				if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
					setSoundWithPermission(pendingRequestCode, pendingTrackPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid item, not a live
	 * stream, and a phone radio for ringtones. Each failure shows its own toast. On success
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setSystemSound(final int position, int type) {
		String mountState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(mountState) == true) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(position) == true) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					// Live streams cannot become system sounds, and the toast names the requested
					// sound type.
					if (item.source.isLive() == false) {
						// Ringtones need a phone radio. Notification and alarm sounds do not.
						if (hasPhoneService() == false && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev614087.app991869.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev614087.app991869.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.mivorio.dev614087.app991869.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String timeStr) {
		// The time labels are looked up once and kept. Text set while the view is missing is lost.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeStr);
		}
	}

	private void setCurrentTime(String timeStr) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeStr);
		}
	}

	/**
	 * If currentTimeView has not been looked up yet, nothing is stopped.
	 */
	private void stopBlinking() {
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				// Stop it blinking and make sure it's visible
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the comparisons against no_track and
	 * the saved state still see the text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Exactly one of the two buttons is visible. Pause shows only when the caller reports playing
	 * and the service is on this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playButtonVisible = false;
		boolean pauseButtonVisible = false;

		if (playing == true && isPlayingPlaylist() == true) {
			pauseButtonVisible = true;
		} else {
			playButtonVisible = true;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playButtonVisible == false) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (pauseButtonVisible == false) {
				pauseButton.setVisibility(View.GONE);
			} else {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Null gives false. Any other path gives true unless it equals lastBadHtml, and a null
	 * lastBadHtml therefore makes every path new.
	 */
	private boolean isNewBadHtml(String path) {
		boolean isNew = false;

		if (path != null) {
			isNew = path.equals(lastBadHtml) == false;
		}

		return isNew;
	}

	/**
	 * A single Toast is reused, so rapid messages replace each other on screen instead of
	 * queueing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Looks up the seek bar again on each call and syncs every control with the service. Without a
	 * service, or when the service is on another playlist, it shows the idle no_track state.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// In the idle state the seek bar is disabled and zeroed, and the rows redraw so no
			// track looks active.
			if (audioService == null ||
					isPlayingPlaylist() == false) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack() == true) {
					seekBar.setMax(audioService.getDuration());
					// The service's title is applied only when no other message is showing, so an
					// error text stays in place.
					if (titleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						// Only set track title if no other message is shown
						setTrackTitle(audioService.getTrackTitle());
					}

					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormat.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
					if (audioService.isPlaying() == true) {
						// Starts the progressUpdater chain one second later. Every call made
						// during playback posts another chain.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while the service plays this playlist. The label
				// follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser == true && audioService != null) {
							if (isPlayingPlaylist() == true) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Nothing needed
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Nothing needed
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * True only when the service is bound and its playlist matches this activity's by
	 * isSamePlaylist.
	 */
	private boolean isPlayingPlaylist() {
		boolean playingPlaylist = false;

		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			playingPlaylist = playlist.isSamePlaylist(servicePlaylist);
		}

		return playingPlaylist;
	}

	/**
	 * Named preferences file for the shuffle and repeat modes, separate from the getPreferences
	 * file that holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev614087.app991869.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved REPEAT_MODE name comes first, with OFF as the default. The playlist or service
	 * fallback is used only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf throws if the stored string does not name a RepeatMode, so only names
			// written by setRepeatMode may be stored.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			repeatMode = playlist != null ? playlist.repeatMode :
					audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			shuffleMode = playlist != null ? playlist.shuffleMode :
					audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.mivorio.dev614087.app991869.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev614087.app991869.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is, plus the playlist's playback state
	 * name and current index. refreshAdapter scrolls back to that row.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			// RecyclerView.NO_POSITION is returned when no row is completely visible, for example
			// on an empty list.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter the first time, with this activity as its click and context-menu
	 * listener, and otherwise swaps the playlist into it. It then restores the saved scroll and
	 * runs a pending auto-play.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio549564));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scrolls to the row saved by savePlaylistState, or to row 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// If we were supposed to start playing, but the audio service wasn't
		// ready, do it now
		if (playlist != null && audioService != null) {
			// Auto-play starts only when the service is stopped, or paused on another playlist, so
			// ongoing playback is not interrupted. The request is consumed either way. Without a
			// service, autoPlayTrack is kept for onServiceConnected.
			if (autoPlayTrack >= 0) {
				boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() == true ||
						(audioService.isPaused() == true && playingPlaylist == false)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (playlistReloadPending == true) {
				boolean playingPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() == true ||
						(audioService.isPaused() == true && playingPlaylist == false)) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			playlistReloadPending = false;
		}
	}

	/**
	 * Without a service, only the local current index changes. With one, the service gets this
	 * playlist, is prepared, and receives a PLAY intent with the position.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// The item comes from the adapter at the same position, so the adapter must show the same
		// playlist.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.prepare(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra(EXTRA_TRACK_INDEX, position);
				startService(intent);

				// Look up the title view again on the next update
				titleView = null;

				// If the service is not connected yet, the play intent itself is used to bind, and
				// onServiceConnected refreshes the UI later.
				if (serviceBound == false) {
					serviceBindPending = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * The playlist goes to the manager through its static setCurrentPlaylist, and a SAVE action
	 * with the file name follows. PLAYLIST_SAVED is ignored by the receiver.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev614087.app991869.Audio549564.PlaylistManager.action.SAVE",
				null, this, Audio549564_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.FILENAME",
				"Audio549564_playlist.json");
		// Must be set before startService so that the manager saves this list.
		Audio549564_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * With the refresh item present, its action view becomes the spinner layout. Otherwise
	 * progressWhenReady defers the spinner to onCreateOptionsMenu.
	 */
	private void startRefreshing() {
		boolean needProgress = false;

		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
		} else {
			needProgress = true;
		}

		progressWhenReady = needProgress;
	}

	private void stopRefreshing() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}

		progressWhenReady = false;
	}

	/**
	 * Gives the manager a shell playlist with name, origin, modes and id. The EXPAND intent
	 * carries the resource array ids and file name, and the spinner shows until PLAYLIST_EXPANDED
	 * or ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio549564/playlist_991869_614087_549564";
		expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.id = this.getClass().getName();
		// The shell has no tracks. The manager fills it from the resource ids in the intent.
		Audio549564_PlaylistManager.setCurrentPlaylist(expander.build());

		Intent intent = new Intent("com.mivorio.dev614087.app991869.Audio549564.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio549564_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio549564_track_files);
		intent.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio549564_track_titles);
		intent.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio549564_track_descriptions);
		intent.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio549564_track_types);
		intent.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.FILENAME",
				"Audio549564_playlist.json");
		// The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED branch,
		// unlike PLAYLIST_LOADED, does not call savePlaylist.
		intent.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshing();
	}

	/**
	 * ttl is the maximum age passed to the manager: one day from onCreate or onRestart, or 0 when
	 * a track-info dialog or lookup was active. The answer is PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the latter triggers an expand.
	 */
	private void loadPlaylist(long ttl) {
		Intent intent = new Intent("com.mivorio.dev614087.app991869.Audio549564.PlaylistManager.action.LOAD",
				null, this, Audio549564_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.FILENAME",
				"Audio549564_playlist.json");
		intent.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.MAX_AGE_MILLISECS", ttl);
		startService(intent);
	}

	/**
	 * A service playlist that matches neither this activity's list nor the new one is left alone.
	 * If it matches only the new one, its current track is carried over first. Otherwise the new
	 * list takes the service's playback state and becomes the service's playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.logState();
				// Both receiver branches assign playlist to the new list before calling, so this
				// test equals the one against newPlaylist in those calls.
				if (servicePlaylist.isSamePlaylist((Object) playlist) == false) {
					if (servicePlaylist.isSamePlaylist(newPlaylist) == false) {
						return;
					}
					// Keep the service's current track selected in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept when it still points at the service's current
					// item. Otherwise the item is looked up in the new list, first as an object
					// and then by url, with -1 when the service has no current item.
					if (index == -1 ||
							AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) == false) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's state only when the service already had a
				// playlist.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Handles the manager's replies. A successful load or expand adopts the manager's playlist
	 * with the saved modes. A failed load falls back to expanding, and an expand error stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev614087.app991869.Audio549564.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced. It is true when the service has no
				// playlist or is already on the old one.
				boolean playingPlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedList = Audio549564_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list is written back through the manager right after loading.
					savePlaylist();

					if (playingPlaylist == true) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackUi();

					if (audioService != null &&
							isPlayingPlaylist() == true &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev614087.app991869.Audio549564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved list exists, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev614087.app991869.Audio549564.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean playingPlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedList = Audio549564_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (playingPlaylist == true) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner stops whether or not the manager returned a list.
				stopRefreshing();
			} else if ("com.mivorio.dev614087.app991869.Audio549564.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev614087.app991869.Audio549564.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatusString = intent.getStringExtra(
						"com.mivorio.dev614087.app991869.PlaylistManager.extra.STATUS");
				if (playlistStatusString != null) {
					// valueOf throws on a status name that PlaylistStatus does not define.
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshing();
							break;
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
