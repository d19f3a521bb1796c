/*
 * Keeps one CacheItem per source url, each holding a state, a keep flag, a file path and a
 * progress value, and turns the whole map into JSON and back. Every access to items goes through
 * this map's monitor. item() creates entries on demand for the setters, while getItem() answers
 * unknown urls without adding one. setStatus also notifies statusListener, and generatePath picks
 * names that clash neither with files on disk nor with other items.
 */
package com.mivorio.dev614087.app991869;

import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The cache items by source url. Its files live in the app's cache directory (java.io.tmpdir on
 * Android), which the system may clear; the service checks that a file still exists before using it.
 * Methods are synchronized because the saver writes the map from its own thread.
 */
public class AudioCacheMap {
    public interface RemovalListener {
        void onRemoved(String sourceUri, String cachePath, boolean success);
    }

    /** A sentinel for "no map"; never written to. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public ItemStatusListener statusListener;
    public RemovalListener removalListener;
    /**
     * Guarded by this map's monitor; read() fills a fresh map before any other thread can see it.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(RemovalListener removalListener) {
        this.removalListener = removalListener;
    }

    /**
     * Callers must hold the monitor. A miss stores a new empty item, so contains() is true for
     * that url afterwards.
     */
    private CacheItem item(String sourceUri) {
        CacheItem item = items.get(sourceUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(sourceUri, item);
        }
        return item;
    }

    /** Takes in the other map's items; they replace items of the same url. */
    synchronized void mergeFrom(AudioCacheMap other) {
        // Both monitors are held, this one first; the CacheItem objects themselves end up shared
        // by the two maps rather than copied.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    synchronized boolean contains(String sourceUri) {
        return items.containsKey(sourceUri);
    }

    synchronized CacheItem getItem(String sourceUri) {
        CacheItem item = items.get(sourceUri);
        // An unknown url gets an empty item that is not stored, so reads never grow the map.
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getStatus(String sourceUri) {
        return getItem(sourceUri).state;
    }

    void setStatus(String sourceUri, CacheItem.CacheState status) {
        // Only the assignment is locked; the listener is called after the monitor is released.
        synchronized (this) {
            item(sourceUri).state = status;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(sourceUri, status);
        }
    }

    /** True when the item's file was downloaded and is kept. */
    synchronized boolean isCached(String sourceUri) {
        return getItem(sourceUri).keep;
    }

    synchronized void setDownloaded(String sourceUri, boolean downloaded) {
        item(sourceUri).keep = downloaded;
    }

    synchronized void setProgress(String sourceUri, int progress) {
        item(sourceUri).progress = progress;
    }

    /** The path of the item's file, "" when it has none. */
    synchronized String getPath(String sourceUri) {
        String path = getItem(sourceUri).fileName;
        return path != null ? path : "";
    }

    synchronized void setPath(String sourceUri, String path) {
        item(sourceUri).fileName = path;
    }

    String getDirectory() {
        // Not synchronized, since it reads no map state; the folder is not created here.
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A path in the directory named after the url, numbered so that it is neither an existing file
     * (such as one left by a broken download) nor the path of another item.
     */
    synchronized String generatePath(String uri) {
        // Example: "song.mp3" splits into base "song" and extension ".mp3"; if that name is taken,
        // "song-1.mp3" and then "song-2.mp3" are tried.
        String name = URLUtil.guessFileName(uri, null, null);
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the base, so ".mp3" has base ".mp3" and no extension.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        Set<String> used = new HashSet<>();
        for (CacheItem item : items.values()) {
            // Compared by full path string, so fileName values must be stored in the form
            // getPath() returns.
            used.add(item.fileName);
        }
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists() || used.contains(file.getPath()); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getPath();
    }

    /** Writes the items as one JSON object keyed by source url. */
    synchronized void write(OutputStream out) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // JSONObject.put drops the key for a null fileName, and read() turns the missing
                // key back into null through optString.
                json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("keep", item.keep)
                        .put("fileName", item.fileName).put("progress", item.progress));
            }
            out.write(json.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** A map with the items that write() wrote to the stream. */
    static AudioCacheMap read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads to the end of the stream first, because JSONObject needs the whole text.
        for (int n; (n = in.read(buffer)) >= 0; ) {
            bytes.write(buffer, 0, n);
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String sourceUri = keys.next();
                JSONObject entry = json.getJSONObject(sourceUri);
                CacheItem item = map.item(sourceUri);
                // An unknown state name makes valueOf throw IllegalArgumentException, and a
                // missing state, keep or progress throws JSONException; both become IOException.
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.keep = entry.getBoolean("keep");
                item.fileName = entry.optString("fileName", null);
                item.progress = entry.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
