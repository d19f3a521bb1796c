/*
 * A parcelable track record: text fields, a url and a SourceType that decides how the player opens
 * it. Tracks are compared by url and title only. A shared empty item matches nothing, not even
 * itself.
 */
package com.mivorio.dev614087.app991869;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a bundled asset (url relative to the playlist's folder), a remote file
 * or a live stream.
 */
public class AudioItem implements Parcelable {
    public enum SourceType {
        ASSET, FILE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * Excluded by isSameAs, so areSame(empty(), empty()) is false.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String artist;
    public String album;
    public String year;
    public String url;
    public String description;
    public String imageUrl;
    public SourceType source = SourceType.FILE;

    public AudioItem() {
    }

    /** A shared item that is never the same as any other. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        // A null first item gives false; isSameAs rejects a null second one.
        return first != null && first.isSameAs(second);
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && this != EMPTY && other != EMPTY
                && TextUtils.equals(url, other.url) && TextUtils.equals(title, other.title);
    }

    /** A remote file, which can be downloaded into the cache. */
    public boolean isPlayable() {
        // LIVE and ASSET both return false.
        return source == SourceType.FILE;
    }

    /** A remote source, whose url is worth sharing. */
    public boolean hasUrl() {
        // A FILE or LIVE item with an empty or null url gives false.
        return source != SourceType.ASSET && !TextUtils.isEmpty(url);
    }

    public boolean isAsset() {
        return source == SourceType.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // createFromParcel reads in this same order, so a new field must go at the same place in
        // both.
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(url);
        out.writeString(description);
        out.writeString(imageUrl);
        // Stored by name; valueOf restores it on read.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.url = in.readString();
            item.description = in.readString();
            item.imageUrl = in.readString();
            item.source = SourceType.valueOf(in.readString());
            return item;
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
