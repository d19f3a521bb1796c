/*
 * Runs an audio player screen for a fixed, resource-defined track list: it shows the tracks in a
 * RecyclerView, drives an AudioService and an AudioCacheService through bindings and start
 * intents, and mirrors their state in a control bar with play, pause, previous, next, shuffle,
 * repeat and a seek bar. The playlist comes either straight from resource arrays or from
 * Audio549379_PlaylistManager, which loads a saved JSON file or expands the arrays and answers
 * with local broadcasts handled by PlaylistManagerReceiver. onStart binds both services and
 * registers three receivers, and onStop saves, unbinds and unregisters them again. Shuffle and
 * repeat modes live in shared preferences and are copied onto both the activity's playlist and the
 * service's. Per-track context menus start either a track-info lookup through managed dialogs or a
 * ringtone, notification or alarm assignment that passes two permission steps before
 * SetRingtoneService is started.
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
import android.graphics.Color;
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

public class Audio549379 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuCreateListener {
    /**
     * Shared by every instance; isParentReachable asks it whether this activity passes the
     * "material" check.
     */
    private static MivorioActivity.ActivityChecker themeChecker = new MivorioActivity.ActivityChecker();
    private static boolean enabled = true;
    /**
     * Track whose info is being looked up. The context menu sets it before showing the waiting
     * dialog, onPrepareDialog reads it to start the lookup, and showTrackInfo, the waiting
     * dialog's cancel and onDestroy clear it. It is saved as "GettingTrackInfo", and when it comes
     * back in onCreate the track info counts as still active.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task; the waiting dialog's cancel and onDestroy call cancel(true) on it,
     * and showTrackInfo drops the reference once results are shown.
     */
    MetadataTask trackInfoTask;
    /**
     * These five strings hold the track-info dialog's content. showTrackInfo fills them,
     * onPrepareDialog shows each row only when its string is non-empty, and onSaveInstanceState
     * keeps them across recreation. showTrackInfo sets artist, album and year to empty, so after
     * it those rows are hidden.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scrollview. onSaveInstanceState captures it while the
     * dialog is showing, onPrepareDialog reapplies it, and showTrackInfo resets it to 0 for a new
     * item.
     */
    int trackInfoScrollY;

    /**
     * True from showTrackInfo until the dialog's OK button or cancel. onPrepareDialog fills the
     * dialog only while it is set, and onCreate uses it to choose a max age of 0 when loading the
     * playlist.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    private View trackInfoView;
    /**
     * Url for which the live-station lookup is skipped; isNewHtml compares against it. It travels
     * through the saved state under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Whether the resource arrays describe a playlist the manager can expand. It picks the load
     * path in onCreate and gates reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is started once the playlist and the service are both present;
     * refreshPlaylistView and the service connection clear it after acting, and an auto-play track
     * takes precedence over it.
     */
    private boolean playFirstPending;
    private boolean retainingConfig;
    /**
     * The track list; its adapter is created on the first refreshPlaylistView and afterwards only
     * given a new playlist.
     */
    protected RecyclerView recyclerView;
    /**
     * Its first completely visible position is saved as "listIndex" by savePlaybackState and
     * scrolled back to by refreshPlaylistView.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved as
     * "NeedRefreshAction".
     */
    private boolean refreshActionNeeded;
    /**
     * Records a refresh-spinner request made before the options menu existed, so
     * onCreateOptionsMenu can start it; kept across recreation.
     */
    private boolean progressStartPending;
    /**
     * Refresh menu item, or null when the menu has not been built or the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Cache reconciliation started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Track index waiting for a permission answer, or -1. With permissionRequestCode it outlives
     * the permission dialogs, the settings screen and recreation, where it is saved as
     * "PendingTrack".
     */
    private int pendingTrackIndex = -1;
    /**
     * The activity's own playlist. When the service already holds an equal playlist, the service
     * connection replaces this with the service's object, so both refer to one instance.
     */
    private Playlist playlist;
    private AudioCacheApi playbackWatcher;
    private int displayRotation = -1;
    /**
     * All service and playlist-manager replies arrive as local broadcasts; receivers are
     * registered on this in onStart and removed in onStop.
     */
    private LocalBroadcastManager localBroadcast;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * One of REQUEST_RINGTONE, REQUEST_NOTIFICATION or REQUEST_ALARM while a sound assignment
     * waits for permission, -1 otherwise. The same value serves as the runtime permission request
     * code.
     */
    private int permissionRequestCode = -1;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. refreshPlayerUi
     * and the service receiver compare it with R.string.no_track to decide whether to overwrite
     * the title, and onCreate restores it.
     */
    private String statusText;
    /**
     * The view references below are looked up lazily and cached; onStop sets titleView and seekBar
     * back to null so the next start finds them again, and playTrack clears titleView so
     * refreshPlayerUi rewrites the title.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView titleView;
    /**
     * Receiver for the service's state, position, now-playing, track and error broadcasts; null
     * while unregistered.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * serviceBound becomes true in onServiceConnected and false on disconnect or in onStop.
     * bindPending marks a bindService call made, so onStart does not bind a second time; onStop
     * resets both flags together.
     */
    private boolean serviceBound = false;
    private AudioService audioService;
    private boolean bindPending = false;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Receiver for SetRingtoneService's success and error broadcasts.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Bound cache service, set when cacheConnection connects; several cache actions fall back to
     * start intents while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Created with the activity, so it posts to the main thread; showTrackInfo and the track-info
     * error paths use it so their dialog and toast work runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Next visibility the blinker gives the current-time text; flipped on every run.
     */
    private boolean timeVisible = false;
    private boolean shareMenuEnabled = true;
    /**
     * Each run toggles the current-time text between visible and invisible, making it blink.
     * startTimeBlink starts it; the Paused state and a paused playlist on load or connect stop it
     * and leave the time visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * One toast reused by showToast, created on first use.
     */
    private Toast toast = null;
    /**
     * These menu switches start as true; onContextMenuCreate adds, and onContextItemSelected acts
     * on, the matching items only while they are set.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    /**
     * Tint for active controls and text; applyToolbarColors, called from onCreate and
     * onToolbarSwatchReady, replaces the initial value.
     */
    private int iconColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyToolbarColors derives it
     * from iconColor and the toolbar theme.
     */
    private int indicatorColor = -536870913;
    /**
     * Swatch color last applied to the music controls background; a white swatch is not stored.
     */
    private int toolbarColor;
    private boolean ringtoneMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is played once, by
     * refreshPlaylistView or the service connection, whichever runs with both playlist and service
     * present, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * A value of -1 marks the icon as unresolved; onCreate resolves it only then.
     */
    int appIconRes = -1;

    /**
     * Builds the share text for one item, wrapped in R.string.listening_to. With a title,
     * the non-empty artist, album and year follow in parentheses, comma separated. Title "Song",
     * artist "Band" and year "1999" give "Song (Band, 1999)"; an album "LP" alone gives "Song
     * (LP)". When hasUrl() is true, the url follows after a space. Without a title only the url
     * is used. With nothing to name, the text is empty, so callers fall back to the app's name.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;

                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;

                // The parenthesised part names only the non-empty fields, so no separator dangles:
                // artist "Band" and album "LP" without a year give "Song (Band, LP)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (hasAlbum) {
                            nowPlaying = nowPlaying + ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying = nowPlaying + year;
                    }
                    nowPlaying = nowPlaying + ")";
                } else {
                    nowPlaying = title;
                }

                if (item.hasUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + item.url;
                }
            } else {
                // Without a title the url is used whenever it is non-empty; hasUrl() is not
                // consulted on this path.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.url;
                }
            }
        }

        // An empty result is returned unwrapped, which lets callers detect it and substitute the
        // app's name.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Second step of a sound assignment: write access to external storage. The type code and track
     * go into permissionRequestCode and pendingTrackIndex first, because the answer arrives later
     * in onRequestPermissionsResult, which reads the track from there. With permission already
     * granted the sound is set at once; when Android asks for a rationale, a confirm dialog
     * precedes the request; otherwise the request is made directly. The type code doubles as
     * request code, so REQUEST_ALARM (3) with track 5 returns as code 3 and sets track 5 as the
     * alarm sound.
     */
    private void setRingtoneWithPermission(int typeCode, int trackIndex) {
        permissionRequestCode = typeCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Only OK goes on to the system request; Cancel or dismissing clears the pending
                // fields so a later result cannot act on an old track.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio549379.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        typeCode);
            }
        } else {
            // A type code outside the three REQUEST_ values matches no case and sets nothing, but
            // the pending fields are still cleared.
            switch (typeCode) {
                case REQUEST_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in PlaylistManagerReceiver. Callers here
     * pass Audio549379_PlaylistManager.DAY_IN_MILLIS or 0.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent loadIntent = new Intent("com.mivorio.dev614087.app991869.Audio549379.PlaylistManager.action.LOAD",
                null,
                this,
                Audio549379_PlaylistManager.class);
        // The same file name is used by savePlaylist, expandPlaylist and the download path's
        // reload intent, so all of them work on one saved playlist.
        loadIntent.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.FILENAME",
                "Audio549379_playlist.json");
        loadIntent.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(loadIntent);
    }

    /**
     * Shows the track-info dialog for an item, with station data when resolved holds some. The
     * task and item fields are cleared at once, so a later onSaveInstanceState no longer records a
     * lookup in progress. The rest runs on the main thread via the handler: it drops the waiting
     * dialog, fills the trackInfo fields and shows DIALOG_TRACK_INFO, whose onPrepareDialog turns
     * the fields into rows. showingTrackInfo is set before showDialog because onPrepareDialog
     * fills the view only while it is true.
     */
    void showTrackInfo(final AudioItem item, final LoadResult resolved) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_WAITING);
                    String separator = System.getProperty("line.separator");

                    // LoadResult.none() is compared by reference, so only that shared instance and
                    // null count as no station data.
                    if (resolved != null && resolved != LoadResult.none()) {
                        // With a description the title gets two line separators and the
                        // description: title "Radio" and description "Jazz" give "Radio", a blank
                        // line, then "Jazz". An empty description leaves just the title.
                        trackInfoTitle = (resolved.getDescription().length() > 0) ?
                                item.title +
                                        separator + separator +
                                        resolved.getDescription() :
                                item.title;
                        // Any non-zero online value counts as online.
                        final String statusString = (resolved.online != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);

                        // The station block has five lines: status, current and unique listeners,
                        // peak, maximum and bitrate, each formatted from its string resource.
                        trackInfoShoutcast = statusString + separator +
                                getString(R.string.metadata_current_listeners,
                                        resolved.currentListeners, resolved.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners,
                                        resolved.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners,
                                        resolved.maxListeners) + separator +
                                getString(R.string.metadata_bitrate,
                                        resolved.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // No tags are filled on this path, so these rows are emptied and
                    // onPrepareDialog hides them; the description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode everywhere it matters: the activity's playlist, the service's
     * playlist, the indicator icon and the "PLAYLIST_MODE" preference that getSavedShuffleMode
     * reads back. Switching to SHUFFLE reorders the activity's list; the service's list is
     * shuffled too only when there is no activity list or isSameAs says it differs, so one list is
     * not shuffled twice. Switching to SEQUENTIAL only sets the mode fields. A null or empty
     * message skips the toast, as the options-menu callers pass.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist pl = (audioService != null) ? audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = mode;
            if (pl.shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    ((playlist != null) ? !pl.isSameAs(playlist) : true)) {
                pl.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Save the shuffle mode in preferences
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously, so the preference is in place before anything
                // reads it back, such as onPrepareOptionsMenu.
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Repeat mode stored under "REPEAT_MODE", OFF when the key is missing. The playlist, then the
     * service, then OFF are consulted only when no preferences object comes back. The stored text
     * goes through valueOf, so it must be an exact RepeatMode name, as setRepeatMode writes it.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode savedMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            savedMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (savedMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            } else if (audioService != null) {
                return audioService.getRepeatMode();
            } else {
                return Playlist.RepeatMode.OFF;
            }
        } else {
            return savedMode;
        }
    }

    /**
     * Shuffle counterpart of getSavedRepeatMode, using "PLAYLIST_MODE" with SEQUENTIAL as default
     * and the same fallback order.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode savedMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            savedMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (savedMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            } else {
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        } else {
            return savedMode;
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with iconColor; SEQUENTIAL and any other
     * mode set the shuffle drawable tinted with indicatorColor, so on and off differ by color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Named preferences file for the shuffle and repeat modes; scroll position and playback state
     * go to getPreferences instead, the activity's own file.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev614087.app991869.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Repeat counterpart of setShuffleMode: the service gets the mode through its setter and the
     * activity playlist through its field, then the icon, the "REPEAT_MODE" preference and the
     * optional toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both repeating modes use iconColor, ONE_TRACK with the repeat-one drawable; OFF and any
     * other mode show the plain repeat drawable in indicatorColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stores list position and playback state in the activity's preferences; onPause and the
     * refresh action call it. The condition assigns listIndex: when no item is fully visible, the
     * second operand sets it to 0 and compares true, so the write is skipped only without a layout
     * manager. For example, with the top row cut off and row 3 the first fully visible, 3 is saved
     * and refreshPlaylistView later scrolls back to it.
     */
    private void savePlaybackState() {
        int listIndex;
        if (layoutManager != null &&
                ((listIndex = layoutManager.findFirstCompletelyVisibleItemPosition()) != RecyclerView.NO_POSITION ||
                        (listIndex = 0) == 0)) {

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Playback state and current track are written only when a playlist exists;
                    // otherwise the earlier values stay.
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
     * Both buttons share one listener, which tells them apart by its which argument; back or an
     * outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * holds this playlist, so another list playing still shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null url is never new; with lastBadHtml null, every non-null url is.
     */
    private boolean isNewHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Maps the url to the cache service's file path and checks the file exists; false when the
     * service is not bound or the url is empty. CacheSyncTask calls this from its background
     * thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * First step of a sound assignment where settings writes need approval. It records the pending
     * request and, on OK, opens the system write-settings screen for this app; onActivityResult
     * then resumes with setRingtoneWithPermission if the permission was granted. Cancel or
     * dismissal clears the pending fields.
     */
    private void requestWriteSettingsPermission(final int typeCode, int trackIndex) {
        permissionRequestCode = typeCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.mivorio.dev614087.app991869"));
                                startActivityForResult(permissionIntent, MANAGE_WRITE_SETTINGS_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Moves the loaded playlist into the audio service, keeping the track the service is on.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        // When the service holds another object that is the same playlist, the service's current
        // track is looked up in the new list, first by item and then by url, and made current
        // there. If neither matches, the new list keeps its own index. When the service holds a
        // different playlist, the method returns without handing anything over. Otherwise the
        // service's playback state is copied before setPlaylist. Callers in
        // PlaylistManagerReceiver have already assigned newPlaylist to playlist, so the Object
        // overload of isSamePlaylist tests whether the service already holds that very object.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null) {
                Playlist.logState();

                if (!audioPlaylist.isSamePlaylist((Object) playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    // The service's own index is trusted only if its item is the service's current
                    // item per AudioItem.areSame; otherwise the current item is searched in the
                    // new list, so a track now at position 4 there makes position 4 current.
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(audioPlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();

                        if (trackItem != null) {
                            trackIndex = newPlaylist.indexOf(trackItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUrl(trackItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored. The one Toast is created on first use and its text
     * replaced on later calls, rather than making a new toast per message.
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
     * Answer to setRingtoneWithPermission's request; the request code is the sound type and the
     * track comes from pendingTrackIndex. An empty result array, as for an interrupted request, or
     * a denial sets nothing. Pending state is cleared on every path, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen's return is handled here. If writing is now allowed and a
        // request is pending, the storage step runs with the stored type and track and may ask for
        // another permission; otherwise the pending request is dropped.
        if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime approval for writing settings, so the step
     * counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A device reporting PHONE_TYPE_NONE cannot take calls, so the ringtone item is hidden and
     * ringtone assignments refused; a missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Recolors the control bar. White means no usable color: the contrast color of the toolbar
     * theme's background becomes iconColor, and without a toolbar theme iconColor stays as it was.
     * indicatorColor is a secondary contrast of that background against iconColor, or iconColor
     * itself without a theme. Play, pause, previous, next and the texts take iconColor, the two
     * indicators indicatorColor. onCreate calls it with white and onToolbarSwatchReady with the
     * dominant color.
     */
    private void applyToolbarColors(int color) {
        if (color == Color.WHITE) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, themeId));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }

        indicatorColor = iconColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            indicatorColor = ThemeUtils.getSecondaryContrastColor(ThemeUtils.getBackgroundColor(this, themeId), iconColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        // These tints are the off state; updateShuffleIcon and updateRepeatIcon switch an
        // indicator to iconColor when its mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    /**
     * Last step of a sound assignment. Checks run in order and each failure shows a toast:
     * external storage mounted, a playlist, a valid index, a non-live source and, for ringtones
     * only, telephony. The item, the playlist folder and the RingtoneManager type then go to
     * SetRingtoneService, whose outcome returns as a broadcast to SetRingtoneReceiver.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        // Ensure that external storage is available
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // getSoundTypeName puts the sound's name into the message; only the three
            // RingtoneManager types reach this method from the shown callers.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem = null;
        if (playlist.isValidIndex(trackIndex)) {
            selectedItem = playlist.getItem(trackIndex);
        }

        if (selectedItem != null) {
            if (selectedItem.source.isLive()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }

            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
            ringtoneIntent.putExtra("com.mivorio.dev614087.app991869.SetRingtoneService.AUDIO_ITEM", selectedItem);
            ringtoneIntent.putExtra("com.mivorio.dev614087.app991869.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            ringtoneIntent.putExtra("com.mivorio.dev614087.app991869.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(ringtoneIntent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Starts a track of this activity's playlist in the service. The index is made current in the
     * activity playlist, then the item is fetched through the adapter; an index the adapter cannot
     * resolve leaves playback untouched. The service receives the whole playlist and then a play
     * intent carrying the index, sent with startService so the service stays started after the
     * activity unbinds. Nothing happens while the service reference is null.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem trackItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            trackItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (trackItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.prepare(false);
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null,
                        Audio549379.this,
                        audioService.getClass());
                playIntent.putExtra("com.mivorio.dev614087.app991869.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // Clearing the cached title view makes refreshPlayerUi write the new track's
                // title.
                titleView = null;

                // With the binding lost, binding again defers the UI refresh to
                // onServiceConnected; otherwise the UI is refreshed now.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Lower-cases the literal, so it returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        final int id;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text still survives
     * recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager service. An
     * empty playlist carrying the saved modes and this class name as id is handed over with
     * setCurrentPlaylist before the service starts, and the service is told which four arrays to
     * read and to save the JSON file afterwards. The answer comes as PLAYLIST_EXPANDED to
     * PlaylistManagerReceiver, which also stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev614087.app991869.Audio549379.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio549379_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio549379/playlist_991869_614087_549379";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.id = getClass().getName();

        Audio549379_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio549379_track_files);
        expandIntent.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio549379_track_titles);
        expandIntent.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio549379_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio549379_track_types);
        expandIntent.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.FILENAME",
                "Audio549379_playlist.json");
        expandIntent.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: the adapter is created on the first call and later only given
     * the new playlist. The saved scroll position is restored before any auto-play decision.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio549379));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position of the list
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // With nothing saved the list starts at the top.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // A requested track takes precedence over playFirstPending, and both are cleared even when
        // playback is not started. Playback starts only when the service is stopped, or paused on a
        // different playlist, so a paused session of this same list is not restarted.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstPending = false;
            } else if (playFirstPending) {
                // Start playback of the playlist
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                playFirstPending = false;
            }
        }
    }

    /**
     * Whether the service's playlist is this one per isSamePlaylist; the seek bar, previous and
     * next, and the service broadcasts act on the service only while this holds.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * With the refresh item present its action view becomes the progress layout; before the menu
     * exists the request is recorded for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Clears the action view if the item exists and any pending request, so a later menu build
     * does not start the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressStartPending = false;
    }

    /**
     * Resyncs the control bar with the service. When the service holds this playlist the seek bar
     * is enabled and, with a track, scaled to the duration and set to the position, a position of
     * -1 showing as 0:00. The title is replaced only when no title view is cached, no status
     * exists or it reads no-track. While playing, progressUpdater is posted for one second later.
     * Without the service, or with another playlist, the bar resets to a blinking 0:00 with the
     * no-track title and the list is redrawn.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            int duration = 0;
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    if ((titleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    String timeText;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    position = audioService.getDuration();
                    timeText = (position != -1) ?
                            TimeFormat.format(position) :
                            "0:00";
                    setTotalTimeText(timeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags always update the time text but seek the service only while it still
                // holds this playlist; setProgress calls from code arrive with fromUser false and
                // are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeText = TimeFormat.format(progress);
                            setCurrentTimeText(timeText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager, then asks it to write the JSON file; the
     * PLAYLIST_SAVED answer needs no handling.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev614087.app991869.Audio549379.PlaylistManager.action.SAVE",
                null,
                this,
                Audio549379_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.FILENAME",
                "Audio549379_playlist.json");

        // The playlist is placed with setCurrentPlaylist before startService, so it is there when
        // the service handles SAVE.
        Audio549379_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Blinking needs the time view, so it only starts once setCurrentTimeText has found and cached
     * it.
     */
    private void startTimeBlink() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio549379_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Routes control-bar taps by view id. Play hands this playlist to the service and starts it at
     * the playlist's current index, or 0 without a playlist; pause and stop only send the
     * service's actions. Previous and next go to the service only when it holds this playlist;
     * otherwise they move the cursor in the activity's own playlist and redraw the list without
     * playing. Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF to ONE_TRACK to
     * ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(final View itemView) {
        if (itemView != null) {
            final int id = itemView.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over on every play tap, so the service plays this
                    // list even if it held another.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null,
                            Audio549379.this,
                            audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev614087.app991869.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev614087.app991869.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            Audio549379.this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            Audio549379.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(),
                            null,
                            Audio549379.this,
                            audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio549379.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null,
                            Audio549379.this,
                            audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio549379.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The saved mode, which every icon update also reads, decides the toggle rather
                // than the playlist's field.
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the screen and picks where the playlist comes from. After the music controls stub and
     * click listeners are set up, saved state restores the track-info, menu, status and permission
     * fields, and the launching intent may name a track to auto-play. If the playlist manager is
     * idle, an expandable playlist is loaded from its JSON file, while a fixed one is built from
     * the resource arrays and shown at once. If the manager is busy, its broadcast is awaited
     * instead. Then volume keys, the ad and the white-based colors are set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio549379_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated layout keep the id of its own root.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip re-measuring itself when the adapter's items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIconRes == -1) {
            appIconRes = ColorResolver.getDefaultIconRes(this);
        }

        boolean trackInfoActive;

        if (savedInstanceState != null) {
            // trackInfoActive ends up true when the dialog was showing or a saved trackInfoItem
            // shows a lookup was in progress.
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            permissionRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrack", -1);
        } else {
            trackInfoActive = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // No second load or expansion is started while one runs; its result is left to arrive as a
        // broadcast.
        if (!Audio549379_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio549379_track_types,
                    R.array.Audio549379_track_files);

            if (playlistExpandable) {
                refreshActionNeeded = true;
                // While the track info dialog is shown or its data is being fetched, a max age of
                // 0 is passed instead of one day.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ?
                        Audio549379_PlaylistManager.DAY_IN_MILLIS :
                        0L);
            } else {
                // get the built-in playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio549379/playlist_991869_614087_549379";
                Playlist.PlaylistExpander filledExpander = expander.withResources(this,
                        R.array.Audio549379_track_files,
                        R.array.Audio549379_track_titles,
                        R.array.Audio549379_track_descriptions,
                        R.array.Audio549379_track_types);
                filledExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                filledExpander.shuffleMode = getSavedShuffleMode();
                filledExpander.repeatMode = getSavedRepeatMode();
                filledExpander.id = getClass().getName();
                playlist = filledExpander.build();

                refreshPlaylistView();
            }
        } else {
            // On recreation the saved flags are kept; only a fresh start recomputes expandability
            // here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio549379_track_types,
                        R.array.Audio549379_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            // A running expansion shows the spinner, deferred until the menu exists.
            if (Audio549379_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // White is the placeholder for no swatch yet, so applyToolbarColors takes colors from the
        // toolbar theme until onToolbarSwatchReady supplies one.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Builds the two managed dialogs. The activity creates each once per id and calls
     * onPrepareDialog before every showing, so the info dialog's view is kept in trackInfoView to
     * be filled there and to read its scroll offset on save. Closing the info dialog by OK or
     * cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_TRACK_INFO_WAITING: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait stops the lookup and removes the managed dialog, so the
                // activity does not restore it; the next request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_WAITING);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Context menu items carry the track index as item id and the action as group id. An item id
     * of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Play
                case 14:
                case 15:
                    // Both play groups start the track in the service through playTrack.
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause
                case 16:
                    // Pause, stop and restart act on the service only while it holds this playlist
                    // and the track is playable. startIndex is reset and autostart turned off
                    // first.
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (playing && playlist.canPlay(trackIndex)) {
                                audioService.startIndex = 0;
                                audioService.prepare(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                        null,
                                        Audio549379.this,
                                        audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    break;

                // Stop
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (playing && playlist.canPlay(trackIndex)) {
                                audioService.startIndex = 0;
                                audioService.prepare(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(),
                                        null,
                                        Audio549379.this,
                                        audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    break;

                // Restart
                case 18:
                    // With the service on this playlist and the track playable, the player is
                    // rewound to 0 and the cache service's stored progress for the url reset;
                    // otherwise only the stored progress is reset, if the cache service is bound.
                    // The list is redrawn whenever something was reset.
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean refreshList = false;
                            if (playing && playlist.canPlay(trackIndex)) {
                                audioService.startIndex = 0;
                                audioService.prepare(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    String url = playlist.urlAt(trackIndex);
                                    cacheService.setItemProgress(url, 0);
                                }
                                refreshList = true;
                            } else if (cacheService != null) {
                                String url = playlist.urlAt(trackIndex);
                                cacheService.setItemProgress(url, 0);
                                refreshList = true;
                            }

                            if (refreshList) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                // Share
                case GROUP_SHARE:
                    // A null share text means an error toast was shown and nothing is sent; an
                    // empty one, from an item with neither title nor url, becomes the listening
                    // text with the app's name.
                    if (shareMenuEnabled) {
                        String shareMessage = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                shareMessage = getNowPlayingText(selectedItem);
                            } else {
                                Toast.makeText(Audio549379.this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(Audio549379.this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (shareMessage != null) {
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to,
                                        ColorResolver.getName(Audio549379.this, appIconRes));
                            }
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Set ringtone
                case GROUP_SET_SOUND:
                    // Sound assignment passes two approvals: writing settings first, where
                    // required, then storage through setRingtoneWithPermission.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, trackIndex);
                        }
                    }
                    break;

                // Set notification
                case GROUP_SET_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION, trackIndex);
                        }
                    }
                    break;

                // Set alarm
                case GROUP_SET_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM, trackIndex);
                        }
                    }
                    break;

                // Track info
                case MENU_TRACK_INFO:
                    // Only records the item and shows the waiting dialog; the lookup itself starts
                    // in onPrepareDialog.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            trackItem.source.isLive();
                            trackInfoItem = trackItem;
                            showDialog(DIALOG_TRACK_INFO_WAITING);
                        }
                    }
                    break;

                // Download and play
                case MENU_DOWNLOAD_ID:
                    // Download-then-play for a playable, non-live item. A play intent for
                    // AudioService is built with the track, playlist id, manager prefix, optional
                    // title and a PendingIntent that reloads the JSON playlist, and is then
                    // wrapped in a PendingIntent itself. That travels with the download request,
                    // to the bound cache service directly or in a DOWNLOAD intent marked AUTOPLAY.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null) && audioItem.isPlayable() && !audioItem.source.isLive()) {
                            int requestCode = RequestCodes.next();
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.mivorio.dev614087.app991869.audio.action.PLAY",
                                    null,
                                    Audio549379.this,
                                    AudioService.class);
                            playIntent.putExtra("com.mivorio.dev614087.app991869.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev614087.app991869.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev614087.app991869.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev614087.app991869.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio549379_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev614087.app991869.extra.TITLE", title);
                            }

                            Intent loadPlaylistIntent = Audio549379_PlaylistManager.createLoadIntent(this,
                                    "Audio549379_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                    RequestCodes.next(), loadPlaylistIntent, 0);
                            playIntent.putExtra("com.mivorio.dev614087.app991869.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);
                            PendingIntent activityPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (activityPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.queueDownload(audioItem.url,
                                            false,
                                            true,
                                            activityPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev614087.app991869.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev614087.app991869.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.mivorio.dev614087.app991869.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev614087.app991869.extra.AUTOPLAY_INTENT", activityPendingIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();
                                // Without a PendingIntent the error toast is shown and the
                                // analytics calls below are skipped; the menu item still counts as
                                // handled.
                                break;
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Download without playing
                case MENU_CACHE_ID:
                    // Caches the file without playing; with no bound service the request goes as a
                    // DOWNLOAD intent with AUTOPLAY false.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null) && audioItem.isPlayable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.url);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev614087.app991869.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev614087.app991869.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.mivorio.dev614087.app991869.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Cancel caching
                case MENU_CANCEL_CACHE_ID:
                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // it.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                // Delete cached item
                case MENU_DELETE_ID:
                    // Deletes the cached copy through the bound service or, without it, a DELETE
                    // intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.url);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev614087.app991869.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev614087.app991869.extra.FROM_URI", audioItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Share is forced into the action bar with its icon, or removed when disabled. Refresh stays
     * only for expandable playlists; refreshItem is captured so spinner requests can act on it,
     * and a spinner requested earlier starts now. Otherwise refreshItem is null and later spinner
     * calls only set the pending flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshActionNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The lookup is stopped and the service reference dropped before the superclass tears the
     * activity down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles toolbar items. Go-to-current-track only toasts that there is none. Refresh saves the
     * scroll state and re-expands the playlist from resources. Shuffle items set the mode without
     * a toast but leave handled false, so they are also offered to the superclass; repeat items
     * count as handled only with a playlist. Anything unhandled goes to the superclass, whose
     * answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        String toastMessage = null;

        switch (itemId) {
            case R.id.goto_current_track:
                toastMessage = getString(R.string.no_current_track);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            Audio549379.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Prefers the service's current track, plus its url when hasUrl() is true. Without a
            // track, the activity's current item is used, and an empty result falls back to the
            // generic text.
            case R.id.share:
                String shareMessage = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasUrl()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += trackItem.url;
                    }
                } else {
                    // A current index of -1 means no current item, leaving the message empty for
                    // the fallback below.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareMessage = getNowPlayingText(playlist.getItem());
                    }
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to,
                            ColorResolver.getName(Audio549379.this, appIconRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    handled = true;
                }
                break;

            default:
                break;
        }

        if (toastMessage != null) {
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG)
                    .show();
            handled = true;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Checks the submenu entries matching the saved shuffle and repeat modes each time the menu is
     * prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                final int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;

                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    // An unknown mode falls through to OFF.
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }

                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Scroll position and playback state are saved every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Fills the track-info dialog before each showing, or starts the lookup when the waiting
     * dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section below, artist, album, year, station data and description, shows its
            // heading, divider and text only when its string is non-empty and hides all three
            // otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View headingView;
                View lineView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows R.string.track_has_no_title instead.
                    textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll offset is applied in a post so it runs after the dialog has
                        // laid out the new text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_WAITING) {
            // Showing the waiting dialog is what starts the lookup. Live streams fetch station
            // data from the url unless it equals lastBadHtml, in which case the dialog shows at
            // once without it. Other items go through AssetInfoTask or FileMetadataTask, whose tags
            // Audio549379TrackInfoListener shows.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (isNewHtml(item.url)) {
                        trackInfoItem = item;
                        Loader loader = new Loader(new Audio549379SourceListener(this, item));
                        // trackInfoTask holds the Loader so cancelling the wait or onDestroy can
                        // stop it.
                        trackInfoTask = loader;
                        loader.execute(item.url);
                        return;
                    }
                    handler.post(new Audio549379DefaultTrackInfoRunnable(this, item));
                    return;
                }

                trackInfoItem = item;
                TrackInfoCallback callback = new Audio549379TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String file = item.url;
                        // Asset urls are relative to the playlist folder: folder "audio" and url
                        // "a.mp3" open "audio/a.mp3"; an empty or null folder leaves the url as
                        // is.
                        String folder = playlist.folder;
                        if (folder != null && !"".equals(folder)) {
                            file = folder + "/" + file;
                        }
                        assetTask.execute(getAssets().openFd(file));
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio549379ToastRunnable(this));
                        }
                    }
                    return;
                }

                FileMetadataTask fileTask = new FileMetadataTask(callback);
                trackInfoTask = fileTask;
                fileTask.execute(item.url);
                return;
            }

            // Reached when the waiting dialog is shown with no item recorded; only an error toast
            // follows.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Audio549379.this, R.string.error_getting_track_info, Toast.LENGTH_LONG)
                                .show();
                    }
                });
            }
        }
    }

    /**
     * Coming back from stopped, an expandable playlist is refreshed from the manager's last
     * status: EXPANDED triggers a new expansion, SAVED a load with one day as max age, and other
     * statuses nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio549379_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(Audio549379_PlaylistManager.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every field onCreate restores. The track-info scroll offset is captured from the view
     * only while the dialog is showing; otherwise no offset is written and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressStartPending);
        bundle.putBoolean("NeedRefreshAction", refreshActionNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
        bundle.putInt("PendingRequestCode", permissionRequestCode);
        bundle.putInt("PendingTrack", pendingTrackIndex);
    }

    /**
     * Connects to the services and receivers for the visible period. The audio service is bound
     * with a START action only when neither bound nor binding; the cache service is bound on every
     * start, and its connection then syncs the cache. Receivers are registered on local broadcast
     * only when not already held. refreshPlayerUi runs now with whatever service reference exists,
     * and runs again when the player connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent playIntent = new Intent("com.mivorio.dev614087.app991869.audio.action.START",
                    null,
                    Audio549379.this,
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev614087.app991869.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app991869.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev614087.app991869.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev614087.app991869.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev614087.app991869.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev614087.app991869.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app991869.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev614087.app991869.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app991869.Audio549379.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev614087.app991869.Audio549379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev614087.app991869.Audio549379.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev614087.app991869.Audio549379.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev614087.app991869.Audio549379.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Undoes onStart. An expandable playlist is saved first unless the manager is already saving
     * or expanding. The cache sync is cancelled, both services unbound, the receivers unregistered
     * and nulled so onStart registers fresh ones, and the cached title and seek bar views dropped;
     * nulling seekBar also ends the progressUpdater chain. The spinner is stopped because its
     * ending broadcast would no longer be received.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio549379_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when bound or still binding, and resets both flags so the next onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A white swatch leaves the control background unchanged; the dominant color still drives icon
     * and text colors, with white meaning theme-derived.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int dominantColor) {
        if (swatchColor != Color.WHITE) {
            toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(dominantColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds a track's context menu. Each item's group id names the action and its item id carries
     * the track index, which onContextItemSelected reads back. Nothing is added for an invalid
     * index or without a playlist. The ringtone item needs telephony, and every sound and share
     * item needs its switch set.
     */
    @Override
    public final void onContextMenuCreate(ContextMenu contextMenu, final int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(MENU_TRACK_INFO,
                        trackIndex,
                        Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(GROUP_SET_SOUND,
                        trackIndex,
                        Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(GROUP_SET_NOTIFICATION,
                        trackIndex,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(GROUP_SET_ALARM,
                        trackIndex,
                        Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                contextMenu.add(GROUP_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev614087.app991869.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev614087.app991869.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED both adopt the manager's current
     * playlist with the saved modes, attach it to the service and redraw the list and icons.
     * NOT_LOADED falls back to expanding from resources. SAVED needs nothing, and of the error
     * statuses only ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev614087.app991869.Audio549379.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: the service is switched only if it had no
                // playlist or held the previous version of this one, so another playlist playing
                // is left alone.
                boolean shouldSwapService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();

                Playlist newPlaylist = Audio549379_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Saved preferences override the modes stored with the loaded playlist.
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    attachPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // The loaded playlist is saved again right away, now with the current modes.
                    savePlaylist();

                    if (shouldSwapService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();

                    // A paused session of this playlist shows a steady time rather than a blinking
                    // one.
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.stop();
                            if (currentTimeView != null) {
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev614087.app991869.Audio549379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev614087.app991869.Audio549379.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldSwapService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();

                Playlist newPlaylist = Audio549379_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    attachPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (shouldSwapService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stops the spinner even when the manager had no playlist to hand back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev614087.app991869.Audio549379.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev614087.app991869.Audio549379.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev614087.app991869.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the service's broadcasts in the control bar, but only while the service holds this
     * playlist; broadcasts about another playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev614087.app991869.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev614087.app991869.extra.STATE");
                intent.getIntExtra("com.mivorio.dev614087.app991869.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to hold an exact PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                // Preparing shows the title and pause button with a blinking 0:00; Stopped resets
                // to 0:00 with the play button and blanks a real title; Playing does a full
                // refresh, which also restarts the progress updates; Paused keeps the time
                // visible. Every state change redraws the list.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        startTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlayerUi();

                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                            if (currentTimeView != null) {
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev614087.app991869.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev614087.app991869.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev614087.app991869.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev614087.app991869.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no-track string. While stopped, incoming text is blanked if
                // the current title is a real one; a title reading no-track is replaced by the
                // text as sent.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev614087.app991869.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev614087.app991869.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev614087.app991869.extra.ERROR_MESSAGE");

                // Error messages are shown in the title line; a null message leaves it unchanged.
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for this playlist with the files on disk and with
     * playback, off the main thread. owner must be set before execute, as cacheConnection does.
     * For each tracked url, download flags are corrected against the file, queued items are
     * downloaded when allowed, and PLAYING or STREAMING marks are moved to the item actually
     * playing. A true result makes onPostExecute redraw the list. The loop checks isCancelled on
     * every item, so onStop can end it early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio549379 owner;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;

            if (owner.playlist != null && owner.cacheService != null) {
                boolean canUseCache = ConnectionPolicy.isCachingAllowed();
                boolean canDownload = ConnectionPolicy.isAllowed();

                if (owner.audioService != null) {
                    boolean isCurrent = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // Off this playlist a placeholder item is compared instead, and the isCurrent
                    // checks below keep the current-item branches from running.
                    AudioItem currentItem = isCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.url;
                        boolean matched = item.isSameAs(currentItem);
                        if (owner.cacheService.isTracked(url)) {
                            CacheItem cacheItem = owner.cacheService.getItem(url);

                            // Kept items stay marked downloaded only while caching is allowed and
                            // the file exists; other items claiming DOWNLOADED are re-marked
                            // downloaded or reset to NONE by the same test.
                            if (cacheItem.keep) {
                                if (!(canUseCache && owner.isCachedFileAvailable(url))) {
                                    owner.cacheService.setItemDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (canUseCache && owner.isCachedFileAvailable(url)) {
                                    owner.cacheService.setItemDownloaded(url, true);
                                } else {
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued downloads start only when ConnectionPolicy allows downloads
                            // and the item is playable and not live; a PLAYING or STREAMING mark
                            // on any item other than the service's current one becomes STOPPED.
                            if (canDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isPlayable() && !item.source.isLive()) {
                                    // Queue this item for download
                                    owner.cacheService.downloadFile(item.url);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!isCurrent || !matched)) {
                                owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current item is marked STREAMING or PLAYING while playing and PAUSED
                        // while paused; other states leave its mark unchanged.
                        if (isCurrent && matched) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no player bound only the file checks run, and items whose records
                    // already match skip without marking a change.
                    int count = owner.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.url;
                        if (owner.cacheService.isTracked(url)) {
                            CacheItem cacheItem = owner.cacheService.getItem(url);

                            if (cacheItem.keep) {
                                if (canUseCache && owner.isCachedFileAvailable(url)) {
                                    continue;
                                }
                                owner.cacheService.setItemDownloaded(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (canUseCache && owner.isCachedFileAvailable(url)) {
                                    owner.cacheService.setItemDownloaded(url, true);
                                } else {
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changedFlag) {
            // Redraws only for an uncancelled run that changed something, and only while the list
            // still exists.
            if (!isCancelled() && changedFlag && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Player binding. On connect the UI is refreshed and the two playlists reconciled: if the
     * service holds a non-empty playlist equal to this one, the activity adopts the service's
     * object and the adapter shows it; if the service's playlist is empty or missing, it is given
     * this one; a different non-empty playlist is left playing. A pending auto-play track, or else
     * play-first, then starts, and the indicators are set from the saved modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            refreshPlayerUi();

            if (audioService != null && isPlayingThisPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.stop();
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.prepare(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.prepare(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Cache binding. The service is pointed at the shared cache file and merges records from
     * OLD_CACHE_FILENAME before CacheSyncTask runs, so the sync works on the merged records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            cacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            cacheService.setCurrentFile(CACHE_FILENAME);
            cacheService.loadAndMerge(OLD_CACHE_FILENAME);
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio549379.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playbackWatcher = null;
        }
    };

    /**
     * Self-rescheduling seek bar update: each run copies the service position into the seek bar
     * and time text, then posts itself one second later while the service plays. The chain ends
     * once playback stops, the service is gone or onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeText = TimeFormat.format(position);
                        setCurrentTimeText(timeText);
                    } else {
                        // A position of -1 given to setProgress is clamped to the bar's minimum,
                        // while the text reads 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Update the progress again one second later
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Context menu group ids, matched in onContextItemSelected.
     */
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_SET_SOUND = 1;
    private static final int GROUP_SET_NOTIFICATION = 2;
    private static final int GROUP_SET_ALARM = 3;
    /**
     * Cache file shared through the cache service; OLD_CACHE_FILENAME is the activity-specific
     * file whose records are merged into it on connect.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String OLD_CACHE_FILENAME = "Audio549379_cache.dat";
    /**
     * Sound types kept in permissionRequestCode and used as runtime permission request codes;
     * onRequestPermissionsResult switches on them.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; package-private,
     * unlike the menu ids.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_WAITING = 3;
    /**
     * Context menu group ids for the cache actions, matched in onContextItemSelected alongside the
     * play, pause, stop and restart groups 14 to 18.
     */
    private static final int MENU_DELETE_ID = 19;
    private static final int MENU_CACHE_ID = 12;
    private static final int MENU_DOWNLOAD_ID = 11;
    private static final int MENU_CANCEL_CACHE_ID = 13;
    private static final int MENU_TRACK_INFO = 6;
}
