/*
 * Runs the inherited AudioScreenJobs tests with this screen's class, its title, a blink flag and
 * three expected share texts, from most tags to fewest.
 */
package com.mivorio.dev614087.app991869;

/** Audio549564: its time blinks while paused; its share text names album, year, then artist. */
public class Audio549564Test extends AudioScreenJobs<Audio549564> {
    public Audio549564Test() {
        super(Audio549564.class, "Tones and streams", true, "Song (LP, 1999, Band)", "Song (LP, 1999)", "Song (1999)");
    }
}
