/*
 * Carries the parsed counts of one status line plus its song title. The Loader fills the public
 * fields after construction, so a count that is never set stays 0.
 */
package com.mivorio.dev614087.app991869;

/** A stream's status as its SHOUTcast server reports it. */
public class LoadResult {
    /**
     * Its empty description lets callers read a title without a null check.
     */
    private static final LoadResult NONE = new LoadResult("");

    public int currentListeners;
    /** 1 while the stream is up. */
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** kbit/s */
    public int bitrate;
    private final String description;

    LoadResult(String description) {
        this.description = description;
    }

    /** The one result that stands for no data; compare with ==. */
    public static LoadResult none() {
        return NONE;
    }

    /** The song title; never null. */
    public String getDescription() {
        return description;
    }
}
