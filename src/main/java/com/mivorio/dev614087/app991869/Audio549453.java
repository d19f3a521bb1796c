/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. The playlist is either built from resource arrays or, when expandable, loaded
 * or expanded by Audio549453_PlaylistManager, whose results return as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers three local receivers; onStop
 * saves an expandable playlist, cancels the cache sync, unbinds and unregisters. Context-menu
 * actions set ringtones after settings and storage permission steps, share descriptions, show a
 * track-info dialog filled by background tasks, and manage cached files.
 */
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
import android.content.res.Resources;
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

/**
 * The activity is its own click listener for the control buttons and the PlaylistAdapter's
 * row-click and context-menu callback, so every user action on a row or control comes back into
 * the methods below.
 */
public class Audio549453 extends MivorioActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.OnItemClickListener,
		PlaylistAdapter.OnContextMenuCreateListener 
{
	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. The progress dialog
	 * starts the metadata lookup when it is prepared, and the lookup's result replaces it with the
	 * track-info dialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Set from the binder in playbackConnection and cleared in onDestroy; many paths check it for
	 * null because the binding finishes some time after onStart.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * True from bindService until onServiceConnected, so onStart and playTrack do not bind a
	 * second time while a connection is in progress; onStop resets both flags together.
	 */
	private boolean serviceBinding = false;
	
	/**
	 * Flipped by the blinker's runnable to toggle the current-time text while playback is paused.
	 */
	private boolean blinkVisible = false;
	private Playlist playlist;
	private boolean cacheBound;
	/**
	 * Set in cacheConnection once the cache service binds. Where it is still null, the cache
	 * actions fall back to sending intents to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	private AudioCacheApi serviceHandle;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Refreshed in each onStart from PodcastPreferences.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Tints for the playback controls. applyThemeColors recomputes both from the toolbar theme or
	 * a palette colour; the secondary tint marks shuffle and repeat indicators that are off.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Created with the activity, so posted runnables run on its looper; showTrackInfo and the
	 * lookup paths post dialog work through it regardless of the thread that calls them.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * -1 means not yet resolved; onCreate fills it once from ColorResolver, and it is passed to
	 * ColorResolver.getName for the share-text fallback.
	 */
	int defaultIconRes = -1;
	private View trackInfoView;
	/**
	 * The track-info dialog's contents. They are written to and read back from the instance state
	 * so a recreated activity can fill a restored dialog in onPrepareDialog.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The item whose information is being fetched. A non-null value means the progress dialog's
	 * lookup is in flight; it is saved as a parcelable so a recreation can restart it.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task; the progress dialog's cancel listener and onDestroy cancel it.
	 */
	MetadataTask pendingTask;
	/**
	 * URL compared by isNewHtml; declared volatile so reads see writes made on any thread.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Action and row held while permission dialogs or the system settings screen are open.
	 * RequestCodes.NONE (-1) means nothing is pending; both are saved so onActivityResult can
	 * still finish the action after a recreation.
	 */
	private int pendingRequestCode = RequestCodes.NONE;
	private int pendingTrack = RequestCodes.NONE;
	
	/**
	 * Whether the playlist comes from Audio549453_PlaylistManager rather than being built
	 * directly; it decides the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	/**
	 * One Toast reused by showToast, so repeated mode toggles replace the text instead of queueing
	 * separate toasts.
	 */
	private Toast toast = null;
	private int toolbarColor;
	
	private int displayRotation = -1;
	private boolean retainingConfig;

	/**
	 * These gate both the context-menu entries added in onContextMenuCreate and the actions run in
	 * onContextItemSelected.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;

    /**
     * Decides in onCreateOptionsMenu whether the share action stays in the toolbar or is removed.
     */
    private boolean shareMenuEnabled = true;

	/**
	 * The toolbar refresh item. It is null until onCreateOptionsMenu runs, or when the refresh
	 * item is removed because needRefresh is false.
	 */
	private MenuItem refreshItem;
	/**
	 * True when a spinner was asked for while refreshItem did not exist yet, so
	 * onCreateOptionsMenu starts it once the item is created; saved across recreation.
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the refresh action is shown; it is true for expandable playlists.
	 */
	private boolean needRefresh;
	
	private static MivorioActivity.ActivityChecker libraryHelper = new MivorioActivity.ActivityChecker();
	private static boolean sEnabled = true;
	
	/**
	 * Builds the event name by lowercasing "Audio" and appending "_event", giving "audio_event".
	 */
	private static String analyticsEventName() { return "Audio".toLowerCase() + "_event"; }
	
	@Override
	protected void setContentView()
	{
		// audio_main holds the music_controls ViewStub that onCreate inflates.
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio549453_activity_title); }
	@Override
	protected boolean isDetailActivity() { return false; }
	@Override
	protected boolean isParentReachable() { return libraryHelper.check(this, "material"); }
	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	public String[] getParentClassNamesArray()
	{
		// Reads the parent class names from the activity_000_classes string array.
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        // Local broadcasts connect this activity to AudioService, SetRingtoneService and the
        // playlist manager; the same manager instance registers and unregisters the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio549453_activity_title);
        
		// The controls bar is inflated into the stub; if inflation yields nothing the stub is
		// hidden so it takes no space.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from the music_controls layout instead of
			// replacing it.
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
        // Play and pause are cached in fields for updatePlayPauseButtons; every button is
        // null-checked so a layout without one still works.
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
        // Prev, next, shuffle and repeat are only wired here; onClick tells them apart by view id.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		
		// setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
		// so row updates skip a full relayout.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);
	    
	    // Resolved only once, since a recreated instance starts again at -1.
	    if (defaultIconRes == -1)
	    {
	    	defaultIconRes = ColorResolver.getDefaultIconRes(this);
	    }
	    
		// Set when a track-info lookup was running before recreation; it also forces the saved
		// playlist's maximum age to 0 below.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// getParcelable returns null when no lookup was saved, which leaves gettingTrackInfo
			// false.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The last title is shown again right away, before the service connects and
			// updateControls runs.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			// These flags survive recreation so the refresh item and spinner come back in the same
			// state.
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", RequestCodes.NONE);
			pendingTrack = savedInstanceState.getInt("PendingTrack", RequestCodes.NONE);
		}
		// AutoPlayTrack defaults to -1, meaning none; a value of 0 or more is consumed once in
		// onServiceConnected or refreshList.
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Reset on each creation, so auto-play of the first track is never carried over from a
		// previous instance.
		autoPlayPending = false;
		
		// When the manager is already loading or expanding, no second request is sent; the
		// playlist arrives later through PlaylistManagerReceiver.
		if (!Audio549453_PlaylistManager.isLoadingOrExpanding(this))
		{
			// An expandable playlist is loaded from its saved JSON file. Otherwise it is built at once
			// from the resource arrays below.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio549453_track_types,
					R.array.Audio549453_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// A saved playlist up to one day old is accepted. While a track-info dialog is
				// showing or pending, 0 is passed as the maximum age instead.
				long maxAgeMS = (!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
				// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which in
				// turn starts expandPlaylist.
				loadPlaylist(maxAgeMS);
			}
			else
			{
				// The name and the class-name id are the same ones expandPlaylist uses, so both
				// ways of building produce a playlist with the same identity.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio549453/playlist_991869_614087_549453";
				expander = expander.withResources(
						this,
						R.array.Audio549453_track_files,
						R.array.Audio549453_track_titles,
						R.array.Audio549453_track_descriptions,
						R.array.Audio549453_track_types);
				expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = getRepeatMode();
				// Shuffle and repeat are read from preferences, so the built playlist starts in
				// the modes the user last chose.
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			// On a fresh start these flags are computed from the resources; after recreation the
			// saved values are kept instead.
			if (savedInstanceState == null)
			{
				needRefresh = Playlist.isExpandable(this,
						R.array.Audio549453_track_types,
						R.array.Audio549453_track_files);
				playlistExpandable = needRefresh;
			}
			// If the menu is not created yet, startRefreshAnimation only records refreshAnimating
			// and onCreateOptionsMenu starts the spinner later.
			if (Audio549453_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		
		// Hardware volume keys change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		// The rotation is recorded once at creation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		
		// -1 is the sentinel that makes applyThemeColors derive its colours from the toolbar
		// theme.
		applyThemeColors(-1);
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The base state, including managed dialogs, is saved first; the fields below let onCreate
		// and onPrepareDialog rebuild the track-info and lookup state.
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view so the re-created dialog can scroll
		// back to it in onPrepareDialog.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		outState.putInt("PendingRequestCode", pendingRequestCode);
		outState.putInt("PendingTrack", pendingTrack);
	}
	
	@Override
	protected void onUserLeaveHint() { }
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being torn down for a configuration change; onPause clears it
		// again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code requestWriteSettingsPermission uses for the system write-settings
		// screen.
		if (requestCode == 50)
		{
			// Once settings can be written, the held action goes on to the storage permission
			// step; otherwise it is dropped.
			if (canWriteSettings())
			{
				if (pendingRequestCode != RequestCodes.NONE && pendingTrack != RequestCodes.NONE)
				{
					requestPermissionOrSet(pendingRequestCode, pendingTrack);
				}
			}
			else
			{
				pendingRequestCode = RequestCodes.NONE;
				pendingTrack = RequestCodes.NONE;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// The following will return a normalized description of a track item without trying to get information about what's playing.
	private String describeTrack(AudioItem item)
	{
		// An item with neither title nor URL leaves this empty, and the wrapper at the end then
		// returns an empty string.
		String description = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// For title "Song", no album, artist "Band" and year "1999", the title becomes
				// "Song (Band, 1999)"; with only an album it becomes "Song (Album)".
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				description = title;
				// The URL follows the title after a single space.
				if (item.hasUrl())
				{
					if (description.length() > 0)
					{
						description += " ";
					}
					description += item.url;
				}
			}
			else
			{
				// Without a title, only a non-empty URL is used.
				String url = item.url;
				if (url != null && url.length() > 0)
				{
					description = item.url;
				}
			}
		}
		// The result is wrapped in the listening_to string; an item that gives no text gives "", so
		// callers fall back to the app's name.
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}
	
	/**
	 * Applies the mode to the displayed playlist and to the service's playlist, updates the
	 * indicator, saves the mode and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null)
		{
			// Entering SHUFFLE reorders the displayed playlist right away; SEQUENTIAL only changes
			// the mode field.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		// The service playlist may be a separate object; when it is the same as the display one,
		// the check below avoids shuffling it twice.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null; 
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// Only shuffle the service if it's not shuffled the same as the display.
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !servicePlaylist.isSameAs(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}
		// The tint and icon follow the new mode before the preference is stored.
		updateShuffleIndicator(mode);
		// Save the new shuffle mode with shared preferences.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		// Menu choices pass null, so only button taps show a toast.
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}
	
	/**
	 * Same flow as setShuffleMode: service, displayed playlist, indicator, preference, toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		// The service gets the mode through its setter rather than through its playlist's field.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		// Save the new repeat mode with shared preferences.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}
	
	/**
	 * Stored preference first, then the displayed playlist, then the service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode;
		if (prefs != null)
		{
			// The default OFF is used when nothing is stored; valueOf throws
			// IllegalArgumentException for a stored string that is not a RepeatMode name.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else
		{
			mode = null;
		}
		// mode is null only when getPrefs returned null, so the playlist and service fallbacks
		// apply only then.
		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.repeatMode;
			}
			if (audioService != null)
			{
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}
	
	/**
	 * Same lookup order as getRepeatMode, under the PLAYLIST_MODE key, with SEQUENTIAL as the
	 * default.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode;
		if (prefs != null)
		{
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else
		{
			mode = null;
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			// Play hands the displayed playlist to the service and starts it at the displayed
			// current index, or at 0 without a playlist.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist); 
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev614087.app991869.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev614087.app991869.extra.PLAYER_TYPE", 0);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service holds this playlist the service moves; otherwise only the
				// displayed cursor moves and the list is redrawn.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The button toggles between SEQUENTIAL and SHUFFLE, starting from the stored
				// mode.
				Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Each tap advances OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back
				// to OFF.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}
	
	private void updatePlayPauseButtons(boolean playing)
	{
		// Exactly one of the two buttons is visible; pause shows only while playing and while the
		// service holds this playlist.
		boolean playFlag = playing && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playFlag)
			{
				playButton.setVisibility(android.view.View.GONE);
			}
			else
			{
				playButton.setVisibility(android.view.View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playFlag)
			{
				pauseButton.setVisibility(android.view.View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(android.view.View.GONE);
			}
		}
	}
	
	/**
	 * The private file that stores the shuffle and repeat mode names; the list position lives
	 * separately in getPreferences, used by savePlaylistState and refreshList.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev614087.app991869.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private boolean isNewHtml(String url)
	{
		// False for a null URL or one equal to lastBadHtml; onPrepareDialog uses it to decide
		// whether to query a live stream.
		return url != null && !url.equals(lastBadHtml);
	}
	
	void showTrackInfo(final AudioItem item, final LoadResult result)
	{
		// Pending state is cleared at once, so a cancel of the progress dialog after this point
		// finds no task to cancel.
		pendingItem = null;
		pendingTask = null;
		
		if (handler != null)
		{
			// The dialog work is posted, so it runs on the handler's looper whatever thread calls
			// this.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String icyText = "";
					// LoadResult.none() is compared by reference as the "no data" marker. In
					// that case only the item title is shown.
					if (result != null && result != LoadResult.none())
					{
						// The title, an empty line and the stream description make up the title
						// text when a description exists.
						String delim = System.getProperty("line.separator");
						String itemTitle = item.title;
						if (result.getDescription().length() > 0)
						{
							trackInfoTitle = itemTitle + delim + delim + result.getDescription();
						}
						else
						{
							trackInfoTitle = itemTitle;
						}
						// Example of the result: a status line followed by lines for current and
						// unique listeners, peak, maximum and bitrate, each separated by the
						// platform line separator.
						String status = getString(
								result.online != 0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline);
						int current = result.currentListeners;
						int unique = result.uniqueListeners;
						int peak = result.peakListeners;
						int max = result.maxListeners;
						int bitrate = result.bitrate;
						icyText = status + delim +
							getString(R.string.metadata_current_listeners, current, unique) + delim +
							getString(R.string.metadata_peak_listeners, peak) + delim +
							getString(R.string.metadata_max_listeners, max) + delim +
							getString(R.string.metadata_bitrate, bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = icyText;
					// Artist, album and year are emptied so onPrepareDialog hides those sections
					// for this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					
					// The flag is set before showDialog because onPrepareDialog fills the view
					// only while it is true.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.url);
				}
			});
		}
	}
	
	private void applyThemeColors(int accentColor)
	{
		// With -1 the primary tint is the contrast colour of the toolbar theme's background; when
		// the theme attribute is not found, the previous value is kept.
		if (accentColor == -1)
		{
			int currentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (currentTheme != 0)
			{
				primaryColor = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, currentTheme));
			}
		}
		else
		{
			primaryColor = accentColor;
		}
		
		// The secondary tint starts equal to the primary one and is replaced only when a toolbar
		// theme is found.
		secondaryColor = primaryColor;
		int currentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (currentTheme != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryContrastColor(ThemeUtils.getBackgroundColor(this, currentTheme), primaryColor);
		}
		
		// Play, pause, prev, next and both time labels take the primary tint; shuffle and repeat
		// take the secondary one until their indicators are updated.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null)
		{
			titleTextView.setTextColor(primaryColor);
		}
		
		TextView currentTextView = (TextView) findViewById(R.id.time_current);
		if (currentTextView != null)
		{
			currentTextView.setTextColor(primaryColor);
		}
		
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTextView = (TextView) findViewById(R.id.time_total);
		if (totalTextView != null)
		{
			totalTextView.setTextColor(primaryColor);
		}
	}
	
	private String ringtoneTypeName(int type)
	{
		int resId = 0;
		// Maps the three RingtoneManager types to their display names; any other value throws, so
		// callers pass only those three constants.
		switch (type)
		{
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}
	
	private void setRingtone(int position, int type)
	{
		// Without mounted external storage nothing is set.
		boolean canWriteFiles = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		// Checks go in order: mounted storage, a playlist, a valid row, not a live stream, and a
		// phone when the type is a ringtone.
		if (canWriteFiles)
		{
			AudioItem item = null;
			if (playlist != null)
			{
				// An out-of-range position leaves item null and leads to the
				// could-not-get-selected-item toast.
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if (item != null)
				{
					// Live streams cannot be used as sounds, so an error toast names the requested
					// type instead.
					if (item.source.isLive())
					{
						String ringtoneTypeName = ringtoneTypeName(type);
						Toast error = Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG);
						error.show();
					}
					else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast error = Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						error.show();
					}
					else
					{
						// SetRingtoneService does the work and reports back through the
						// RINGTONE_SET and ERROR broadcasts received by SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev614087.app991869.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev614087.app991869.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev614087.app991869.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast error = Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					error.show();
				}
			}
			else
			{
				Toast error = Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG);
				error.show();
			}
		}
		else
		{
			String ringtoneTypeName = ringtoneTypeName(type);
			Toast error = Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG);
			error.show();
		}
	}
	
	private void requestPermissionOrSet(int requestContext, int forTrack)
	{
		// The action and row are stored first because the rationale dialog and the system
		// permission prompt both finish later in other callbacks.
		pendingRequestCode = requestContext;
		pendingTrack = forTrack;
		// Without WRITE_EXTERNAL_STORAGE the method only asks and returns; the action runs later
		// in onRequestPermissionsResult.
		int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (result != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, the request is made only after the user confirms; a
			// negative button or a cancel drops the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message =
					getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// pendingRequestCode is the request code, so
							// onRequestPermissionsResult can tell which sound type to set.
							ActivityCompat.requestPermissions(Audio549453.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
						default:
							pendingRequestCode = RequestCodes.NONE;
							pendingTrack = RequestCodes.NONE;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = RequestCodes.NONE;
						pendingTrack = RequestCodes.NONE;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestContext);
			}
			// Returns without clearing the pending fields, because onRequestPermissionsResult
			// still needs pendingTrack.
			return;
		}
		
		// With permission already granted, the action runs now; unknown codes do nothing, and the
		// pending fields are cleared either way.
		switch (requestContext)
		{
		case RequestCodes.SET_RINGTONE:
			setRingtone(forTrack, RingtoneManager.TYPE_RINGTONE);
			break;
		case RequestCodes.SET_NOTIFICATION_SOUND:
			setRingtone(forTrack, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case RequestCodes.SET_ALARM_SOUND:
			setRingtone(forTrack, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingRequestCode = RequestCodes.NONE;
		pendingTrack = RequestCodes.NONE;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case RequestCodes.SET_RINGTONE:
			// An empty grantResults array, which means the request was interrupted, sets nothing.
			if (grantResults.length > 0)
			{
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// pendingTrack holds the track position here, as stored by
					// requestPermissionOrSet. The request code itself names the action, because
					// requestPermissions was called with it.
					setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
		case RequestCodes.SET_NOTIFICATION_SOUND:
			if (grantResults.length > 0)
			{
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
		case RequestCodes.SET_ALARM_SOUND:
			if (grantResults.length > 0)
			{
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Cleared for every request code, including those passed on to the superclass.
		pendingRequestCode = RequestCodes.NONE;
		pendingTrack = RequestCodes.NONE;
	}
	
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		// Before Android M this check always returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = android.provider.Settings.System.canWrite(this);
		}
		return canWrite;
	}
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument; back or
		// an outside touch goes to the cancel listener.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	private void requestWriteSettingsPermission(int requestContext, final int forTrack)
	{
		// Holds the action across the trip to the system settings screen, which reports back
		// through onActivityResult with request code 50.
		pendingRequestCode = requestContext;
		pendingTrack = forTrack;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					// The settings page is opened for this app's package only.
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev614087.app991869"));
					startActivityForResult(intent, 50);
					break;
				default:
					pendingRequestCode = RequestCodes.NONE;
					pendingTrack = RequestCodes.NONE;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = RequestCodes.NONE;
				pendingTrack = RequestCodes.NONE;
			}
		});
	}
	
	@Override
    public boolean onContextItemSelected(MenuItem item)
    {
		// Each entry's item id is the playlist row and its group id is the action, following how
		// onContextMenuCreate adds entries; -1 goes to the superclass.
		int itemId = item.getItemId();
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}
		
		int groupId = item.getGroupId();
		switch (groupId)
		{
		// Example: choosing the alarm entry for row 3 without write-settings access opens the
		// settings screen; on return onActivityResult calls
		// requestPermissionOrSet(SET_ALARM_SOUND, 3), which ends in setRingtone(3, TYPE_ALARM).
		case 1:
			if (ringtoneAllowed)
			{
				if (canWriteSettings())
				{
					requestPermissionOrSet(RequestCodes.SET_RINGTONE, itemId);
				}
				else
				{
					requestWriteSettingsPermission(RequestCodes.SET_RINGTONE, itemId);
				}
			}
			return true;
		
		case 2:
			if (notificationAllowed)
			{
				if (canWriteSettings())
				{
					requestPermissionOrSet(RequestCodes.SET_NOTIFICATION_SOUND, itemId);
				}
				else
				{
					requestWriteSettingsPermission(RequestCodes.SET_NOTIFICATION_SOUND, itemId);
				}
			}
			return true;
		
		case 3:
			if (alarmAllowed)
			{
				if (canWriteSettings())
				{
					requestPermissionOrSet(RequestCodes.SET_ALARM_SOUND, itemId);
				}
				else
				{
					requestWriteSettingsPermission(RequestCodes.SET_ALARM_SOUND, itemId);
				}
			}
			return true;
		
		case 4:
			if (shareAllowed)
			{
				AudioItem selectedItem = null;
				Intent shareIntent = null;
				if (playlist != null)
				{
					selectedItem = playlist.getItem(itemId);
					if (selectedItem != null)
					{
						// An empty description falls back to the listening_to text built from
						// ColorResolver.getName.
						String description = describeTrack(selectedItem);
						if (description.length() == 0)
						{
							description = getString(R.string.listening_to, ColorResolver.getName(this, defaultIconRes));
						}
						
						shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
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
				
				if (shareIntent != null)
				{
					startActivity(shareIntent);
				}
			}
			return true;
		
		// Both branches store the item and open the progress dialog; the lookup itself starts in
		// onPrepareDialog.
		case 6:
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null)
				{
					if (selectedItem.source.isLive())
					{
						pendingItem = selectedItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
					else
					{
						pendingItem = selectedItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			}
			return true;
		
		// Plays a non-live track after the cache service has fetched it: the PLAY intent is
		// wrapped in a PendingIntent that the cache fires once the download allows autoplay.
		case 11:
			if (playlist != null)
			{
				final AudioItem playItem = playlist.getItem(itemId);
				if (playItem != null && playItem.isPlayable() && !playItem.source.isLive())
				{
					int playNowRequestCode = com.mivorio.dev614087.app991869.RequestCodes.next();
					String title = playItem.title;
					
					// The intent carries the row, the playlist id, the manager's action prefix and
					// the title so AudioService can find and play the track without this activity.
					Intent playIntent = new Intent("com.mivorio.dev614087.app991869.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev614087.app991869.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.mivorio.dev614087.app991869.extra.PLAYER_TYPE", 0);
					if (playlist != null)
					{
						playIntent.putExtra("com.mivorio.dev614087.app991869.extra.PLAYLIST_ID", playlist.id);
					}
					playIntent.putExtra("com.mivorio.dev614087.app991869.extra.PLAYLIST_MANAGER_PREFIX", Audio549453_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
					{
						playIntent.putExtra("com.mivorio.dev614087.app991869.extra.TITLE", title);
					}
					// A second PendingIntent lets whoever fires the play request reload the saved
					// playlist JSON first.
					Intent loadIntent = Audio549453_PlaylistManager.createLoadIntent(this, "Audio549453_playlist.json");
					PendingIntent loadPI = PendingIntent.getService(this, com.mivorio.dev614087.app991869.RequestCodes.next(), loadIntent, 0);
					playIntent.putExtra("com.mivorio.dev614087.app991869.extra.PLAYLIST_LOAD_INTENT", loadPI);
					// The fresh request code keeps this PendingIntent from matching an earlier one
					// with the same intent.
					PendingIntent playPI = PendingIntent.getService(this, playNowRequestCode, playIntent, 0);
					if (playPI != null)
					{
						// A bound cache service is called directly; otherwise the same request
						// goes out as a DOWNLOAD intent with AUTOPLAY set.
						if (cacheService != null)
						{
							cacheService.queueDownload(playItem.url, false, true, playPI);
						}
						else
						{
							Intent queueIntent = new Intent("com.mivorio.dev614087.app991869.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							queueIntent.putExtra("com.mivorio.dev614087.app991869.extra.FROM_URI", playItem.url);
							queueIntent.putExtra("com.mivorio.dev614087.app991869.extra.AUTOPLAY", true);
							queueIntent.putExtra("com.mivorio.dev614087.app991869.extra.AUTOPLAY_INTENT", playPI);
							startService(queueIntent);
						}
						analyticsEventName();
						getActivityTitleForAnalytics();
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			return true;
		
		// Download only: the same request as above but with AUTOPLAY false and no play intent.
		case 12:
			if (playlist != null)
			{
				AudioItem playItem = playlist.getItem(itemId);
				if (playItem != null && playItem.isPlayable() && !playItem.source.isLive())
				{
					if (cacheService != null)
					{
						cacheService.downloadFile(playItem.url);
					}
					else
					{
						Intent queueIntent = new Intent("com.mivorio.dev614087.app991869.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						queueIntent.putExtra("com.mivorio.dev614087.app991869.extra.FROM_URI", playItem.url);
						queueIntent.putExtra("com.mivorio.dev614087.app991869.extra.AUTOPLAY", false);
						startService(queueIntent);
					}
				}
			}
			return true;
		
		// Cancelling a download needs the bound cache service; without it nothing happens.
		case 13:
			if (playlist != null && cacheService != null)
			{
				AudioItem playItem = playlist.getItem(itemId);
				if (playItem != null)
				{
					cacheService.cancelDownload(playItem.url);
				}
			}
			return true;
		
		// Both groups play the row through playTrack.
		case 14:
		case 15:
			playTrack(itemId);
			analyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		
		// Groups 16 and 17 prepare the service and then send pause or stop, only when the service
		// holds this playlist and the row is playable.
		case 16:
			if (audioService != null && playlist != null)
			{
				if (playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					if (playlist.canPlay(itemId))
					{
						audioService.startIndex = 0;
						audioService.prepare(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
			}
			return true;
		
		case 17:
			if (audioService != null && playlist != null)
			{
				if (playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					if (playlist.canPlay(itemId))
					{
						audioService.startIndex = 0;
						audioService.prepare(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
			}
			return true;
		
		// Resets a track's saved progress to 0. When the service holds this playlist it also seeks
		// to 0; otherwise only the cache record changes, which needs a bound cache service.
		case 18:
			if (audioService != null && playlist != null)
			{
				boolean reset = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.canPlay(itemId))
				{
					audioService.startIndex = 0;
					audioService.prepare(false);
					audioService.seekTo(0);
					if (cacheService != null)
					{
						cacheService.setItemProgress(playlist.urlAt(itemId), 0);
					}
					reset = true;
				}
				else
				{
					if (cacheService != null)
					{
						cacheService.setItemProgress(playlist.urlAt(itemId), 0);
						reset = true;
					}
				}
				if (reset)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			return true;
		
		// Deletes the cached file, directly through the bound service or through a DELETE intent.
		case 19:
			if (playlist != null)
			{
				AudioItem playItem = playlist.getItem(itemId);
				if (playItem != null)
				{
					if (cacheService != null)
					{
						cacheService.deleteItem(playItem.url);
					}
					else
					{
						Intent queueIntent = new Intent("com.mivorio.dev614087.app991869.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						queueIntent.putExtra("com.mivorio.dev614087.app991869.extra.FROM_URI", playItem.url);
						startService(queueIntent);
					}
				}
			}
			return true;
		}

		return super.onContextItemSelected(item);
    }
    
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		// default comes first in the switch, but Java matches the case labels regardless of their
		// order.
		switch (id)
		{
		default:
			dialog = super.onCreateDialog(id);
			break;
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach its
			// text views and scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
			builder.setView(trackInfoView);
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
            {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// OK and cancel both clear the flag, so the dialog is not refilled or restored
					// after it is closed.
					showingTrackInfo = false;
				}
            };
            builder.setPositiveButton(android.R.string.ok, okListener);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
            });
            dialog = builder.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// An indeterminate spinner shown while the metadata task runs.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling interrupts the running task and removes the dialog, so it is
					// built anew next time; without a running task nothing further happens.
					if (pendingTask != null)
					{
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			dialog = progressDialog;
			break;
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		// The superclass prepares first; the cases then fill the dialog from the fields or start a
		// lookup.
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (descriptionView != null)
				{
					// A null or empty title shows the track_has_no_title text.
					String text = trackInfoTitle;
					if (text == null || text.length() <= 0)
					{
						text = getString(R.string.track_has_no_title);
					}
					descriptionView.setText(text);
				}
				
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section shows its heading, divider and text only when its value is
				// non-empty, and hides all three otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (textView != null) { textView.setText(trackInfoArtist); textView.setVisibility(View.VISIBLE); }
				}
				else
				{
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (textView != null) { textView.setVisibility(View.GONE); }
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (textView != null) { textView.setText(trackInfoAlbum); textView.setVisibility(View.VISIBLE); }
				}
				else
				{
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (textView != null) { textView.setVisibility(View.GONE); }
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (textView != null) { textView.setText(trackInfoYear); textView.setVisibility(View.VISIBLE); }
				}
				else
				{
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (textView != null) { textView.setVisibility(View.GONE); }
				}
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (textView != null) { textView.setText(trackInfoShoutcast); textView.setVisibility(View.VISIBLE); }
				}
				else
				{
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (textView != null) { textView.setVisibility(View.GONE); }
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll restore sits only in the description branch, since that text
						// is the part that usually needs scrolling.
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null)
						{
							// Posted so the scroll runs after the new text has been laid out;
							// scrolling earlier would be limited by the old content height.
							scroll.post(new Runnable()
							{
								@Override
								public void run()
								{
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (textView != null) { textView.setVisibility(View.GONE); }
				}
			}
			break;
		
		// Every preparation of the progress dialog starts a fresh lookup for pendingItem.
		case DIALOG_GETTING_TRACK_INFO:
			if (pendingItem != null)
			{
				// Copied into a final local so the listeners and tasks below capture this item
				// even if pendingItem changes later.
				final AudioItem item = pendingItem;
				if (item.source.isLive())
				{
					// A live stream is queried only when its URL differs from lastBadHtml.
					// Otherwise the dialog opens at once through Audio549453DefaultTrackInfoRunnable and shows no
					// listener figures.
					boolean startLookup = isNewHtml(item.url);
					if (startLookup)
					{
						pendingItem = item;
	                    Loader task = new Loader(new Audio549453SourceListener(this, item));
	                    pendingTask = task;
	                    task.execute(item.url);
					}
					else
					{
						handler.post(new Audio549453DefaultTrackInfoRunnable(this, item));
					}
				}
				else
				{
					pendingItem = item;
					
					// The listener receives the task's result and passes it on for display.
					TrackInfoCallback listener = new Audio549453TrackInfoListener(this, item);
				    
				    // Assets are opened through an AssetFileDescriptor under the playlist's
				    // folder; for folder "tracks" and url "a.mp3" the path is "tracks/a.mp3".
				    if (item.isAsset())
				    {
			    		AssetInfoTask task = new AssetInfoTask(listener);
			    		pendingTask = task;
			    		
			    		try
			    		{
			    			String filename = item.url;
			    			String folder = playlist.folder;
			    			if (folder != null && !"".equals(folder))
			    			{
			    				filename = folder + "/" + filename;
			    			}
				    		AssetFileDescriptor afd = getAssets().openFd(filename);
				    		task.execute(afd);
			    		}
			    		catch (IOException e)
			    		{
				    		// On a missing asset the pending state is dropped and a toast runnable
				    		// is posted instead.
				    		e.printStackTrace();
				    		pendingTask = null;
				    		pendingItem = null;
				    		if (handler != null)
				    		{
					    		handler.post(new Audio549453ToastRunnable(this));
				    		}
			            }
				    }
				    else
				    {
				    	// Other non-live items are read by FileMetadataTask from their URL.
				    	FileMetadataTask task = new FileMetadataTask(listener);
				    	pendingTask = task;
				    	task.execute(item.url);
				    }
				}
			}
			else
			{
				// With no item to look up, the dialog removes itself; the removal is posted
				// because the dialog is still being prepared.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// The task is cancelled so a running lookup is interrupted before the activity goes away.
		if (pendingTask != null)
    	{
    		pendingTask.cancel(true);
    		pendingTask = null;
    	}
    	pendingItem = null;
    	
    	audioService = null;
		super.onDestroy();
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
        // When sharing is enabled the item is pinned to the toolbar with the share icon; otherwise
        // it is removed.
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        // The refresh item exists only for expandable playlists; refreshItem stays null otherwise,
        // so the spinner helpers do nothing.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // Starts a spinner that was asked for before the menu existed.
            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
    	// Each time the menu opens, the checked submenu items are set from the stored modes.
    	MenuItem item = menu.findItem(R.id.shuffle_mode);
    	if (item != null)
    	{
    		SubMenu subMenu = item.getSubMenu();
    		if (subMenu != null)
    		{
    			// SEQUENTIAL checks the "off" item; every other mode checks the "on" item.
    			int menuItemResId = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ?
    					R.id.shuffle_mode_off :
    					R.id.shuffle_mode_on;
    			item = subMenu.findItem(menuItemResId);
    			if (item != null)
    			{
    				item.setChecked(true);
    			}
    		}
    	}
    	
    	item = menu.findItem(R.id.repeat_mode);
    	if (item != null)
    	{
    		SubMenu subMenu = item.getSubMenu();
    		if (subMenu != null)
    		{
    			// OFF and any mode not listed keep repeat_mode_off checked.
    			int menuItemResId = R.id.repeat_mode_off;
    			Playlist.RepeatMode currentMode = getRepeatMode();
    			switch (currentMode)
    			{
				case ONE_TRACK:
					menuItemResId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItemResId = R.id.repeat_mode_all;
					break;
    			}
    			item = subMenu.findItem(menuItemResId);
    			if (item != null)
    			{
    				item.setChecked(true);
    			}
    		}
    	}
    	
        return super.onPrepareOptionsMenu(menu);
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
    	boolean handled = false;
    	// Only entries that set handled return true here; the rest go to the superclass.
    	switch (item.getItemId())
    	{
    	case R.id.goto_current_track:
    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    		handled = true;
    		break;
    	// The shuffle choices leave handled false, so super.onOptionsItemSelected also sees them
    	// after the mode changes.
    	case R.id.shuffle_mode_off:
    		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    		break;
    	case R.id.shuffle_mode_on:
    		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    		break;
    	// Repeat choices apply only when a playlist exists; otherwise the superclass handles the
    	// item.
    	case R.id.repeat_mode_off:
    		if (playlist != null)
    		{
    			setRepeatMode(Playlist.RepeatMode.OFF, null);
    			handled = true;
    		}
    		break;
    	case R.id.repeat_mode_single:
    		if (playlist != null)
    		{
    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
    			handled = true;
    		}
    		break;
    	case R.id.repeat_mode_all:
    		if (playlist != null)
    		{
    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
    			handled = true;
    		}
    		break;
    	// The list position is saved before the manager replaces the playlist, so refreshList can
    	// scroll back to it.
    	case R.id.refresh:
    		savePlaylistState();
			expandPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
    		break;
    	case R.id.share:
    	{
			String description = "";
			// The service's now-playing title is preferred, unless it is the no_track text; the
			// current item's URL is appended after a space.
			if (audioService != null && audioService.hasTrack())
    		{
	    		String title = audioService.getTrackTitle();
				if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track)))
				{
					description = getString(R.string.listening_to, title);
				}
	    		AudioItem currentItem = audioService.getCurrentItem();
	    		if (currentItem != null && currentItem.hasUrl())
	    		{
	    			if (description.length() > 0)
	    			{
	    				description += " ";
	    			}
	    			description += currentItem.url;
	    		}
    		}
    		else if (playlist != null && playlist.getCurrentIndex() != -1)
    		{
    			// Without a playing service, the displayed playlist's current item is described,
    			// when one is selected.
    			description = describeTrack(playlist.getItem());
    		}
			
			// With nothing to describe, the listening_to text uses the name from ColorResolver.
			if (description.length() == 0)
			{
				description = getString(R.string.listening_to, ColorResolver.getName(this, defaultIconRes));
			}
			
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
			startActivity(intent);
    		
    		handled = true;
    		break;
    	}
    	case R.id.stop:
    		if (audioService != null)
    		{
    			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    			startService(intent);
    		}
    		handled = true;
    		break;
    	}
    	if (!handled)
    	{
    		if (super.onOptionsItemSelected(item))
    		{
    			return true;
    		}
    	}
    	else
    	{
    		return true;
    	}
    	return false;
	}
    
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		// Changes the indicator's tint and icon only; the stored mode is left alone.
		ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (view != null)
		{
			switch (mode)
			{
			case SEQUENTIAL:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			// SHUFFLE keeps the current drawable and uses the primary tint; other modes reset the
			// icon and use the secondary tint.
			case SHUFFLE:
				view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			switch (mode)
			{
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			// ONE_TRACK switches to the repeat-one icon; ALL_TRACKS keeps the plain repeat icon
			// but in the primary tint.
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				// The next call replaces this filter, so the primary tint is what shows.
				view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
    
    private void showToast(String text)
    {
    	// Null or empty text shows nothing.
    	if (text != null && text.length() > 0)
    	{
	    	// The Toast is created once and reused.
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

	@Override
	protected void onToolbarSwatchReady(int lightMutedColor, int darkVibrantColor)
	{
		// -1 means no swatch colour, so the controls bar keeps its background; the vibrant colour
		// still goes to applyThemeColors, where -1 means derive from the theme.
		if (lightMutedColor != -1)
		{
			toolbarColor = lightMutedColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(darkVibrantColor);
	}
    
    private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is stored; NO_POSITION, as with an empty list, stores
			// row 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			
			// These are the activity's own preferences, separate from the mode file returned by
			// getPrefs.
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
	        if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						// The playback state name and the current row go with the list position.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	private boolean isPlayingThisPlaylist()
	{
		// True only when both exist and the service's playlist matches the displayed one; control
		// actions and service broadcasts are gated on it.
		return
			audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// After a return from the stopped state an expandable playlist is re-synced from the
		// manager: expanded again when its status is EXPANDED, reloaded when it is SAVED.
		if (playlistExpandable)
		{
			AdManager.refresh();
			
			// Other statuses request nothing.
			PlaylistStatus status = Audio549453_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAgeMS = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAgeMS);
			}
		}
	}
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
	protected void onResume()
	{
		super.onResume();
	}
    
    @Override
	protected void onPause()
	{
		// The scroll position is saved on each pause, so a later refreshList can restore it.
		super.onPause();
		savePlaylistState();
		retainingConfig = false;
	}
    
    private void updateControls()
	{
		// The seek bar is looked up again each time because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The seek bar is active only while the service holds this playlist; otherwise every
			// control is reset to the no-track state.
			if ((audioService != null) && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					// The bar's maximum is the track duration, so progress values are positions on
					// the same scale.
					seekBar.setMax(audioService.getDuration());
					
					// The service's title replaces the shown one only when there is no view yet,
					// no text yet, or the no_track text.
					if (titleView == null || statusText == null ||
									statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getTrackTitle());
					}
					
					// -1 means no position is known, and then the bar and label show the start.
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					position = audioService.getDuration();
					if (position != -1)
					{
						setTotalTime(TimeFormat.format(position));
					}
					else
					{
						setTotalTime("0:00");
					}
					
					// While playing, progressUpdater takes over and refreshes the bar once per
					// second.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// A new listener replaces the old one on each call; only drags by the user reach
				// the service.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
												  int progress,
												  boolean fromUser)
					{
						// A drag seeks only when the service holds this playlist, while the label
						// follows the drag either way.
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}
					
				});
				// Play or pause visibility follows the service's playing state.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// The no-track state also stops the blinker and redraws the rows, which no longer
				// show a playing item.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
    
	/**
	 * Reschedules itself on the seek bar every 1000 ms while the service is playing; the chain
	 * ends at the first run after playback stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// -1 means no position is known, and the label then shows 0:00.
					if (position != -1)
					{
	    				seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else
					{
	    				seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}
	
	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}
	
	private String statusText;
	
	private void setTrackTitle(String text)
	{
		// The text is remembered so it can be saved, restored, and compared with the no_track text
		// before being overwritten.
		statusText = text;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}
	
	private void startBlinking()
	{
		// Started while the service is paused on this playlist, so the current time flashes.
		if (blinker != null)
		{
			blinker.start();
		}
	}
	
	private void stopBlinking()
	{
		// Stops only when the time view has been looked up, then leaves the time visible whatever
		// phase the blink was in.
		if (blinker != null)
		{
			if (currentTimeView != null)
			{
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Each run flips the time label between visible and invisible.
	 */
	private Blinker blinker = new Blinker(new Runnable() 
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(
						blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// The player type preference is re-read each start.
		streamType = PodcastPreferences.getPlayerType(this);
		
		// The playback service is bound at most once per start; the flags block a second bind
		// while one is pending.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			
			Intent intent = new Intent("com.mivorio.dev614087.app991869.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev614087.app991869.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service connection triggers the merge and the CacheSyncTask in
		// cacheConnection.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
		// A null receiver field means it is not registered, and onStop sets each field back to
		// null after unregistering.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev614087.app991869.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev614087.app991869.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev614087.app991869.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev614087.app991869.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev614087.app991869.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Handles state, position, now-playing text, track change and error broadcasts from
			// AudioService.
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev614087.app991869.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev614087.app991869.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev614087.app991869.Audio549453.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev614087.app991869.Audio549453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev614087.app991869.Audio549453.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev614087.app991869.Audio549453.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev614087.app991869.Audio549453.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Shows the no-track state until the service connects and onServiceConnected calls this
		// again.
		updateControls();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// An expandable playlist is saved to its JSON file, unless the manager is already saving
		// or expanding.
		if (playlistExpandable && !Audio549453_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		// Cancelling the sync lets its loop stop at the next isCancelled check, and onPostExecute
		// then skips the redraw.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags are reset here, so onStart binds again on the next start.
		if (serviceBound || serviceBinding)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// These cached views are dropped so they are looked up again after a restart.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	
	/**
	 * The row to auto-play from the launching intent; -1 means none, and it is reset to -1 once
	 * used.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * On connection the service and this activity agree on one playlist, the auto-play request is
	 * used, and the indicators are refreshed.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
            // The binder is a ServiceBinder whose service field holds the AudioService instance.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
			serviceBound = true;
			updateControls();

			// A paused service on this playlist restarts the blinking time display.
			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks takes the displayed playlist and is prepared without
				// starting playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.prepare(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// When the service already holds this playlist, its instance replaces the
					// displayed one, so the list and the service share one cursor and one shuffle
					// order.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.prepare(false);
					
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				
				// The intent's track wins over the first-track request; both are consumed here.
				if (autoPlayTrack >= 0)
				{
	            	playTrack(autoPlayTrack);
	            	autoPlayTrack = -1;
	            	autoPlayPending = false;
	            }
		    	else if (autoPlayPending)
		    	{
	            	playTrack(0);
	            	autoPlayPending = false;
		    	}
			}
			// Indicators come from the stored modes, with the service as a fallback source.
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * Reconciles cache records with the playlist and the files on disk on a background thread,
	 * then redraws the list when anything changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio549453 activity;
		@Override
		protected final Object doInBackground(Object[] args)
		{
			// Becomes true whenever a cache record is changed, which decides whether onPostExecute
			// redraws.
			boolean dataChanged = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				// Both policies are read once per run.
				boolean allowCaching = ConnectionPolicy.isCachingAllowed();
				boolean download = ConnectionPolicy.isAllowed();
				String url;
				if (activity.audioService != null)
				{
					// The service's current item counts only when the service holds this playlist;
					// otherwise AudioItem.empty() stands in for it.
					boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem =
							isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop checks for cancellation on every row, so onStop can end it early.
					for (int i = 0; i < count; ++i)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							url = item.url;
							boolean isCurrentItem = item.isSameAs(currentItem);
							// Only URLs the cache already tracks are reconciled; untracked ones
							// only get the playing-state update below.
							if (activity.cacheService.isTracked(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// Example: a kept item whose file was deleted, or whose caching is
								// now disallowed, is marked not downloaded and dataChanged becomes
								// true.
								if (cacheItem.keep)
								{
									if (!(allowCaching && activity.cacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(activity.cacheService.getFilePath(url)).exists()))
									{
										activity.cacheService.setItemDownloaded(url, false);
										dataChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED record is confirmed when its file exists and
									// caching is allowed, and reset to NONE otherwise.
									if (allowCaching && activity.cacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(activity.cacheService.getFilePath(url)).exists())
									{
										activity.cacheService.setItemDownloaded(url, true);
									}
									else
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued downloads resume only when downloading is allowed and the
								// item is playable and not live.
								if (download && status == CacheItem.CacheState.QUEUED)
								{
									if (item.isPlayable()
											&& !item.source.isLive())
									{
										activity.cacheService.downloadFile(item.url);
									}
								}
								else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
								{
									// A record still marked playing or streaming is stopped unless
									// it is the current item of this playlist.
									if (!isPlaylistPlaying || !isCurrentItem)
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										dataChanged = true;
									}
								}
							}
							// The current item's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (isPlaylistPlaying && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									activity.cacheService.setItemStatus(url,
											activity.audioService.isStreaming() ?
													CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									dataChanged = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									dataChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a playback service only the file checks run; rows that need no
					// change continue the loop without marking dataChanged.
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							url = item.url;
							if (activity.cacheService.isTracked(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// Computed once per row: caching allowed, a file name recorded and
								// the file present at the cache path.
								boolean fileAvailable = allowCaching && activity.cacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(activity.cacheService.getFilePath(url)).exists();
								// A kept item with its file present needs no change.
								if (cacheItem.keep)
								{
									if (!fileAvailable)
									{
										activity.cacheService.setItemDownloaded(url, false);
									}
									else
									{
										continue;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (fileAvailable)
									{
										activity.cacheService.setItemDownloaded(url, true);
									}
									else
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								else
								{
									// Records in other states are left as they are.
									continue;
								}
								dataChanged = true;
							}
						}
					}
				}
			}
			// The flag is boxed because this raw AsyncTask returns Object.
			return new Boolean(dataChanged);
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			// The boxed flag from doInBackground is unboxed here.
			boolean dataChanged = (Boolean)result;
			// A cancelled task leaves the list as it is.
			if (!isCancelled())
			{
				if (dataChanged)
				{
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
		
		@Override
		protected final void onCancelled()
		{
			
		}
	}
	
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * On connection the cache data is loaded and merged, and then the sync task starts.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheBound = true;
			// The current file is set before the merge, so the merged records go to
			// audio_cache.dat.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio549453_cache.dat");
			// The task reads the activity's fields directly, so it gets a reference to this
			// instance.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio549453.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			serviceHandle = null;
		}
	};
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
        {
        }
	}
	
	/**
	 * Every broadcast is ignored unless the service holds this playlist, so another playlist's
	 * playback leaves these controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
        {
			final String action = intent.getAction();
			// This check runs before the action is inspected.
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("com.mivorio.dev614087.app991869.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev614087.app991869.extra.STATE");
				int mediaPlayerType = intent.getIntExtra("com.mivorio.dev614087.app991869.extra.PLAYER_TYPE", 0);
				// valueOf throws for a null or unknown state name.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
				// Preparing shows the pause button and the service's title, and resets the bar and
				// time to the start.
				case Preparing:
                    if (audioService != null)
                    {
    					setTrackTitle(audioService.getTrackTitle());
                    }
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				// Stopped resets the controls and clears the title, unless it already shows the
				// no_track text.
				case Stopped:
					if (seekBar == null)
					{
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// The check keeps the no_track text in place instead of blanking it.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				// Playing re-runs updateControls, which also restarts the one-second progress
				// updates.
				case Playing:
					updateControls();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// Paused shows play and blinks the time.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				}
				// Rows are redrawn after each state change so the playing row's marking follows
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev614087.app991869.broadcast.POSITION_CHANGED".equals(action))
			{
				// Seeks reported by the service move the bar and label, when the bar exists.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev614087.app991869.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev614087.app991869.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text shows no_track; while the service is stopped and a real title is
				// shown, new text blanks the title instead.
				String text = "";
				String extra = intent.getStringExtra("com.mivorio.dev614087.app991869.extra.NOW_PLAYING_TEXT");
				if (extra != null && extra.length() != 0)
				{
					text = extra;
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				else
				{
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev614087.app991869.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev614087.app991869.broadcast.ERROR".equals(action))
			{
				String extra = intent.getStringExtra("com.mivorio.dev614087.app991869.extra.ERROR_MESSAGE");
				if (extra != null)
				{
					setTrackTitle(extra);
				}
			}
        }
	}
	
	/**
	 * Registered for the ringtone service's success and error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
        {
			final String action = intent.getAction();
			if ("com.mivorio.dev614087.app991869.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				
			}
			else if ("com.mivorio.dev614087.app991869.SetRingtoneService.ERROR".equals(action))
			{
				
			}
        }
	}
	
	/**
	 * Adopts playlists that the manager loaded or expanded, and stops the spinner when expansion
	 * ends.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
        {
			final String action = intent.getAction();
			if ("com.mivorio.dev614087.app991869.Audio549453.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// sync is decided before the playlist is replaced, by comparing the service's
				// playlist with the old displayed one; without a service it is false.
				boolean sync = true;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null)
					{
						sync = servicePlaylist.isSamePlaylist(playlist);
					}
				}
				else
				{
					sync = false;
				}
				// The stored modes are read before the loaded playlist arrives and are applied to
				// it, replacing whatever modes it was saved with.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Audio549453_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is handed the new playlist, keeping its current track, before
					// the list is rebuilt.
					moveToServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is written back at once through the manager.
					savePlaylist();
					// sync also implies audioService is non-null, since it is false without a
					// service.
					if (sync)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateControls();
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev614087.app991869.Audio549453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A saved playlist that was missing, unreadable or too old is rebuilt by
				// expansion.
				expandPlaylist();
			}
			else if ("com.mivorio.dev614087.app991869.Audio549453.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same adoption as for a loaded playlist, but without a save here, because the
				// expand request asked the manager to save afterwards.
				boolean sync = true;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null)
					{
						sync = servicePlaylist.isSamePlaylist(playlist);
					}
				}
				else
				{
					sync = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Audio549453_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					moveToServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					if (sync)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops even when no expanded playlist is available.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev614087.app991869.Audio549453.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				
			}
			else if ("com.mivorio.dev614087.app991869.Audio549453.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String extra = intent.getStringExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.STATUS");
				if (extra != null)
				{
					// valueOf throws on a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(extra);
					// Only an expanding error needs a UI change: the spinner stops; save and load
					// errors change nothing here.
					switch (status)
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					}
				}
			}
        }
    }
	
	/**
	 * Entries are added under group ids 6, 1, 2, 3 and 4 with the row as item id, which
	 * onContextItemSelected decodes.
	 */
	@Override
	public void onContextMenuCreate(ContextMenu menu, int menuPosition)
	{
		if (playlist != null && playlist.isValidIndex(menuPosition))
		{
			AudioItem item = playlist.getItem(menuPosition);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Track info is offered only for a row that has an item.
				menu.add(6, menuPosition, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed)
			{
				// The ringtone entry appears only on devices with a phone radio.
				if (hasPhone())
				{
					menu.add(1, menuPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationAllowed)
			{
				menu.add(2, menuPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, menuPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, menuPosition, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Selects the row in the displayed playlist and, once the service is bound, makes the service
	 * play it from this playlist.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			// The cursor moves even when the service is not bound yet.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The adapter provides the item; no adapter or no item means nothing plays.
		AudioItem clickedItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (clickedItem != null)
		{
			if (audioService != null)
			{
				// The service takes the displayed playlist and is prepared before it is told to
				// play the row.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.prepare(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev614087.app991869.extra.TRACK_INDEX", position);
				startService(intent);
				
				// The title view is looked up again, so the next title shown goes to a fresh view.
				titleView = null;
				// If not bound yet, the play intent is also used to bind; otherwise the controls
				// refresh at once.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateControls();
				}
			}
		}
	}
	
	/**
	 * Asks the manager to rebuild the playlist from the resource arrays, save it to the JSON file
	 * and broadcast PLAYLIST_EXPANDED, while the refresh spinner turns.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev614087.app991869.Audio549453.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio549453_PlaylistManager.class);
		// The expander gets the same name, id and modes as the direct build in onCreate, but the
		// resource arrays go in the intent instead.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio549453/playlist_991869_614087_549453";
		expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.id = this.getClass().getName();
		Playlist playlistToExpand = expander.build();
		// The manager expands the playlist registered here as its current one.
		Audio549453_PlaylistManager.setCurrentPlaylist(playlistToExpand);

		intent.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.FILES_RES_ID", R.array.Audio549453_track_files);
		intent.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio549453_track_titles);
		intent.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio549453_track_descriptions);
		intent.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio549453_track_types);
		intent.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.FILENAME", "Audio549453_playlist.json");
		// Saving after expansion is why the PLAYLIST_EXPANDED handler does not save again.
		intent.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		// The spinner stops on PLAYLIST_EXPANDED or on an expanding error.
		startRefreshAnimation();
	}
	
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created once; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio549453);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// The list scrolls back to the row saved by savePlaylistState, or to 0.
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null)
		{
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		// An auto-play request waits until both a playlist and the service exist;
		// onServiceConnected covers the case where the service arrives later.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
				// && binds tighter than ||, so this reads isStopped() || (isPaused() &&
				// !samePlaylist): a stopped service always gets the auto-play track, and a
				// paused one only when it holds a different playlist. In every case the request is
				// used up below.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
		        	playTrack(autoPlayTrack);
		        }
		        autoPlayTrack = -1;
		        autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
				// Example: with autoPlayPending and a service paused on another playlist, row 0
				// plays; paused on this playlist, nothing plays, but the request is still used up.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
		        	playTrack(0);
		        }
		        autoPlayPending = false;
			}
		}
	}
	
	private void startRefreshAnimation()
	{
		// Without the menu item only the wish is stored, and onCreateOptionsMenu starts the
		// spinner later.
		if (refreshItem != null)
		{
		    MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
		}
		// True only when no item exists to animate.
		refreshAnimating = refreshItem == null;
	}
	
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, null);
		}
		refreshAnimating = false;
	}
	
	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the file is
	 * missing or older than the maximum age.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent intent = new Intent("com.mivorio.dev614087.app991869.Audio549453.PlaylistManager.action.LOAD", null, this, Audio549453_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.FILENAME", "Audio549453_playlist.json");
		// With 0 as the maximum age, as onCreate passes while a track-info dialog is involved, the
		// age limit is as strict as it can be.
		intent.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}
	
	private boolean hasPhone()
	{
		// Without a TelephonyManager the device is assumed to have a phone.
		boolean hasPhone = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
		{
			hasPhone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasPhone;
	}
	
	// Hands the given playlist to the service, keeping the service's current track selected in it.
	private void moveToServicePlaylist(Playlist newPlaylist)
	{
		// Without a service or a new playlist nothing changes.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.logState();
				// When the service already holds the old displayed playlist, no index is carried
				// over and only the state and hand-over below apply.
				if (!servicePlaylist.isSamePlaylist((Object) playlist))
				{
					// A service playlist that matches neither the old nor the new one is left in
					// place, and nothing is handed over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// The service playlist's cursor is used when it still points at the service's
					// current item.
					int index = servicePlaylist.getCurrentIndex();
					// Otherwise the current item is searched in the new playlist, first as an item
					// and then by URL; no current item gives -1.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							// Example: if the service plays the item at row 4 of the new list,
							// index becomes 4 and the new playlist's cursor is set there.
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An invalid index, such as -1, leaves the new playlist's cursor unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state, so rows draw the right
				// state.
				newPlaylist.playbackState = audioService.getState();
			}
			// A service with no playlist gets the new one directly.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	private void savePlaylist()
	{
		// Asks the manager to write the displayed playlist to its JSON file; completion arrives as
		// PLAYLIST_SAVED.
		Intent intent = new Intent("com.mivorio.dev614087.app991869.Audio549453.PlaylistManager.action.SAVE", null, this, Audio549453_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.FILENAME", "Audio549453_playlist.json");
		// The manager saves whatever playlist is registered as its current one, so it must be
		// registered before the service starts.
		Audio549453_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Values 1 to 3 are the storage permission request codes and also name the pending action;
	 * they are distinct from 50, the code used for the write-settings screen.
	 */
	private static final class RequestCodes
	{
		// when the activity needs access to phone storage.
		public static final int SET_RINGTONE = 1;
		public static final int SET_NOTIFICATION_SOUND = 2;
		public static final int SET_ALARM_SOUND = 3;
		/**
		 * Marks that no action or row is pending.
		 */
		public static final int NONE = -1;
	}
}
