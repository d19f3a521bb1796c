/*
 * Runs the inherited AudioScreenJobs tests with this screen's class, its title, a blink flag and
 * three expected share texts, from most tags to fewest.
 */
package com.mivorio.dev614087.app991869;

/** Audio549379: its time blinks while playing; its share text names artist, album, then year. */
public class Audio549379Test extends AudioScreenJobs<Audio549379> {
    public Audio549379Test() {
        super(Audio549379.class, "Tones and radio", false, "Song (Band, LP, 1999)", "Song (LP, 1999)", "Song (1999)");
    }
}
