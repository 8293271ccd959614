/*
 * Static helpers for nanoTime-based timestamps: now() reads System.nanoTime(), none() returns a
 * Long.MIN_VALUE marker, and the converters read a duration as nanoseconds.
 */
package cinnamon.time;

import java.util.concurrent.TimeUnit;

public final class Timestamp {
    private final static TimeUnit TIME_UNIT = TimeUnit.NANOSECONDS;
    private static final long NONE = Long.MIN_VALUE;

    private Timestamp() { /* empty */ }

    public static long now() {
        return System.nanoTime();
    }

    public static long none() { return NONE; }

    /**
     * Conversion truncates, so 2_500_000_000 ns gives 2 seconds.
     */
    public static long toSeconds(long duration) {
        return TIME_UNIT.toSeconds(duration);
    }

    public static long toMillis(long duration) {
        return TIME_UNIT.toMillis(duration);
    }

    public static long toMicros(long duration) {
        return TIME_UNIT.toMicros(duration);
    }
}
