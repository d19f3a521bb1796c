/*
 * Runs the inherited AudioScreenJobs tests with this screen's class, its title, a blink flag and
 * three share texts, from most tags to fewest.
 */
package com.mivorio.dev614087.app991869;

/** Audio549453: its time blinks while paused; its share text names album, artist, then year. */
public class Audio549453Test extends AudioScreenJobs<Audio549453> {
    public Audio549453Test() {
        super(Audio549453.class, "Radio and tones", true, "Song (LP, Band, 1999)", "Song (LP, 1999)", "Song (1999)");
    }
}
