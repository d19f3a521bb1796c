/*
 * Holds an ordered list of AudioItems and a current index. The index moves either in list order or
 * through a shuffled permutation, and wraps only under ALL_TRACKS repeat. PlaylistExpander builds
 * a list from four parallel string arrays and stamps it with the build time. PlaylistLoader writes
 * a list to a JSON file in the app's private files folder and reads it back, keeping that
 * timestamp. Both helpers keep a volatile state that another thread may set to cancelled, which
 * stops their loops between tracks.
 */
package com.mivorio.dev614087.app991869;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one screen, with the current track and the shuffle and repeat modes. One instance
 * is shared by the screen, its playlist manager and AudioService.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceReason { MANUAL }

    public enum PlaylistOrigin { AUTOMATIC }

    /** The class name of the screen the list belongs to. */
    public String id;
    public String title;
    /** The asset folder that the urls of bundled tracks are relative to. */
    public String folder;
    public String author;
    public String album;
    public String imageUrl;
    public String description;
    public String link;
    public String genre;
    public String defaultYear;
    public int position;
    public int mode;
    public int flags;
    public String options;
    public String extras;
    public PlaylistOrigin origin;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** When the list was built from its sources; saving and loading keep it. */
    long timestamp;

    /**
     * Only the nested helpers add to this list; outside code can read tracks but cannot change the
     * list.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * A value of -1 means no track is chosen. setCurrentIndex stores any value unchecked, and
     * getItem() then gives null for an index out of range.
     */
    public int currentIndex = -1;
    /** The play order while shuffled: a permutation of the indexes. */
    private List<Integer> shuffleOrder;

    /**
     * A list that names remote sources goes through its playlist manager, which keeps it for a
     * day; a list of bundled assets only is built at once from its arrays.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // An empty types array gives false.
        for (String type : context.getResources().getStringArray(typesRes)) {
            // Uppercasing with Locale.US keeps a name like "asset" matching ASSET on any device
            // locale. A name that matches no SourceType makes valueOf throw
            // IllegalArgumentException.
            if (AudioItem.SourceType.valueOf(type.toUpperCase(Locale.US)) != AudioItem.SourceType.ASSET) {
                return true;
            }
        }
        return false;
    }

    /** A debugging hook; there is nothing to log. */
    public static void logState() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Indexes out of range, including -1, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals accepts nulls, so a null url matches the first track whose url is
            // null.
            if (TextUtils.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    public String urlAt(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    public boolean canPlay(int index) {
        // This is false for a bad index as well as for a track with no url.
        return getItem(index) != null && getItem(index).url != null;
    }

    /** Moves to the next track in play order; past the last it wraps only when repeating all. */
    public boolean advance(AdvanceReason reason) {
        return step(1);
    }

    public boolean previous() {
        return step(-1);
    }

    private boolean step(int direction) {
        // With an empty list there is nothing to move to, and currentIndex is left as it is.
        if (items.isEmpty()) {
            return false;
        }
        // A missing order, or one drawn for a different track count, is redrawn first. This keeps
        // the order covering exactly the current indexes.
        if (shuffleMode == ShuffleMode.SHUFFLE && (shuffleOrder == null || shuffleOrder.size() != items.size())) {
            shuffle();
        }
        List<Integer> order = shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder : null;
        // The position is taken within the play order. Shuffled example: order [2,0,4,1,3] with
        // currentIndex 4 gives position 2, so advancing moves to order[3] = 1. With currentIndex
        // -1, advancing lands on position 0, the first track in play order.
        int position = (order != null ? order.indexOf(currentIndex) : currentIndex) + direction;
        // Past either end, OFF and ONE_TRACK both stop here and return false with the index
        // unchanged.
        if (position < 0 || position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Example with 5 tracks: 5 becomes (5+5)%5 = 0 and -1 becomes (-1+5)%5 = 4. Adding the
            // size first keeps the remainder non-negative.
            position = (position + items.size()) % items.size();
        }
        currentIndex = order != null ? order.get(position) : position;
        return true;
    }

    /** Draws a new random play order that starts with the current track. */
    public void shuffle() {
        // The order is rebuilt from scratch on each call, so the old order is discarded.
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
        // With no valid current track, the order stays fully random.
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove() drop the element equal to currentIndex, not the
            // element at that position. Example: current 2 and drawn order [3,2,0,1] become
            // [3,0,1], then [2,3,0,1].
            shuffleOrder.remove(Integer.valueOf(currentIndex));
            shuffleOrder.add(0, currentIndex);
        }
    }

    /** The same tracks in the same order. */
    public boolean isSameAs(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** A version of the same screen's list. */
    public boolean isSamePlaylist(Playlist other) {
        // Two lists whose ids are both null also count as the same, since TextUtils.equals treats
        // two nulls as equal.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** This very instance. */
    public boolean isSamePlaylist(Object other) {
        // The compiler picks the overload from the argument's declared type. A Playlist variable
        // gets the id comparison above; an Object variable gets this identity check, even when it
        // refers to a Playlist.
        return this == other;
    }

    /** Builds a playlist from the four parallel track arrays: files, titles, descriptions, types. */
    public static class PlaylistExpander {
        /**
         * The state moves from PENDING to RUNNING to DONE. CANCELLED, set by cancel(), is never
         * left and stops addTracks between tracks.
         */
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        /** The asset folder; it becomes the playlist's folder. */
        public String name;
        public String id;
        public String title;
        public String author;
        public String album;
        public String imageUrl;
        public String description;
        public String link;
        public String genre;
        public String defaultYear;
        public int position;
        public int mode;
        public int flags;
        public String options;
        public String extras;
        public PlaylistOrigin origin;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentIndex = -1;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a cancel() from another thread is seen by an addTracks loop already
         * running.
         */
        private volatile State state = State.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
        }

        /** Adds one track per index of the arrays, in order, until cancelled. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only the first call moves PENDING to RUNNING. A later call on a DONE expander still
            // appends its tracks but leaves the state DONE.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // The loop runs over files.length. A titles, descriptions or types array shorter than
            // files throws ArrayIndexOutOfBoundsException, and longer ones are read only up to
            // that length. An unknown type name makes valueOf throw IllegalArgumentException.
            for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                AudioItem item = new AudioItem();
                item.url = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.source = AudioItem.SourceType.valueOf(types[i].toUpperCase(Locale.US));
                items.add(item);
            }
            // A cancel during the loop leaves CANCELLED in place, and the tracks added before it
            // stay in the list.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.folder = name;
            playlist.author = author;
            playlist.album = album;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.link = link;
            playlist.genre = genre;
            playlist.defaultYear = defaultYear;
            playlist.position = position;
            playlist.mode = mode;
            playlist.flags = flags;
            playlist.options = options;
            playlist.extras = extras;
            playlist.origin = origin;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.currentIndex = currentIndex;
            // The track list is copied into the new playlist, so later addTracks calls don't
            // change it. The AudioItem objects themselves are shared.
            playlist.items.addAll(items);
            // Every build gets the current time, which save() and load() then carry unchanged.
            playlist.timestamp = System.currentTimeMillis();
            return playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
        }
    }

    /** Reads a playlist from, or writes one to, a JSON file in the app's files folder. */
    public static class PlaylistLoader {
        public enum StoreState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile, so another thread can set CANCELLED to stop load() between tracks.
         */
        public volatile StoreState state = StoreState.PENDING;
        /** When the loaded or saved list was built. */
        public long timestamp;
        /**
         * Set by the constructor for save(), or by load() once it has read the tracks; null before
         * either.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file, IOException when it can't be read. */
        public void load(Context context, String filename) throws IOException {
            state = StoreState.RUNNING;
            try (FileInputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                // optString with a null fallback turns an absent key into null. save() leaves null
                // fields out, since Android's JSONObject.put drops a key given null, so null
                // values survive the round trip.
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.folder = json.optString("folder", null);
                loaded.author = json.optString("author", null);
                loaded.album = json.optString("album", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.description = json.optString("description", null);
                loaded.link = json.optString("link", null);
                loaded.genre = json.optString("genre", null);
                loaded.defaultYear = json.optString("defaultYear", null);
                // Absent numbers read as 0.
                loaded.position = json.optInt("position");
                loaded.mode = json.optInt("mode");
                loaded.flags = json.optInt("flags");
                loaded.options = json.optString("options", null);
                loaded.extras = json.optString("extras", null);
                // These keys, and each track's source, are required. A missing key throws
                // JSONException and an unknown enum name throws IllegalArgumentException; both are
                // reported as an IOException with state FAILED.
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.timestamp = json.getLong("timestamp");
                JSONArray tracks = json.getJSONArray("items");
                // If the state becomes CANCELLED during this loop, the tracks read so far are
                // still kept as the playlist.
                for (int i = 0; i < tracks.length() && state != StoreState.CANCELLED; i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.title = track.optString("title", null);
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    item.url = track.optString("url", null);
                    item.description = track.optString("description", null);
                    item.imageUrl = track.optString("imageUrl", null);
                    item.source = AudioItem.SourceType.valueOf(track.getString("source"));
                    loaded.items.add(item);
                }
                timestamp = loaded.timestamp;
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = StoreState.FAILED;
                // The exception is wrapped so callers handle a malformed file and a failed read as
                // the same IOException.
                throw new IOException(e);
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
            // Only a load still RUNNING becomes DONE; a CANCELLED load keeps that state.
            if (state == StoreState.RUNNING) {
                state = StoreState.DONE;
            }
        }

        public Playlist getPlaylist(Context context) {
            // Returns whatever load() or the constructor stored, without copying it.
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = StoreState.RUNNING;
            // MODE_PRIVATE replaces any earlier file of the same name.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                // This needs a playlist from the constructor. Tracks are written in list order, so
                // load() rebuilds the same order.
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("title", item.title).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("url", item.url)
                            .put("description", item.description).put("imageUrl", item.imageUrl)
                            .put("source", item.source.name()));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("folder", playlist.folder).put("author", playlist.author).put("album", playlist.album)
                        .put("imageUrl", playlist.imageUrl).put("description", playlist.description)
                        .put("link", playlist.link).put("genre", playlist.genre).put("defaultYear", playlist.defaultYear)
                        .put("position", playlist.position).put("mode", playlist.mode).put("flags", playlist.flags)
                        .put("options", playlist.options).put("extras", playlist.extras)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("timestamp", playlist.timestamp).put("items", tracks);
                out.write(json.toString().getBytes("UTF-8"));
                // Set only after the bytes are written, so a failed serialisation or write leaves
                // the earlier value.
                timestamp = playlist.timestamp;
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
            // Reached only when no exception was thrown; unlike load(), this replaces any
            // CANCELLED set in the meantime.
            state = StoreState.DONE;
        }

        public boolean hasFailed() {
            return state == StoreState.FAILED;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean isPending() {
            return state == StoreState.PENDING;
        }

        public boolean isRunning() {
            return state == StoreState.RUNNING;
        }
    }
}
