/*
 * A plain holder for the artist, album, year and genre tags, each null until set.
 */
package com.mivorio.dev614087.app991869;

/** The tags read from a track. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
    public String genre;
}
