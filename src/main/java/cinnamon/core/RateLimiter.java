package cinnamon.core;

import com.calvotor.cinnamon.logging.Logger;
import com.typesafe.config.Config;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/** A thread-safe rate limiter.
 *
 * Rate limiting can be based on the number of uses (every x-th use should be
 * allowed) or based on the time (at most x uses in each time period) or both.
 *
 * If based on the number of uses, the limiter keeps count of the uses and
 * returns true for every x-th use. The count starts so that the 1st use is
 * allowed: if allowing every 5th use, the 1st, 6th, 11th, etc. uses are allowed.
 *
 * If limited by time, the limiter allows up to at-most uses in each duration
 * bucket. To avoid unnecessary work when a bucket expires, the limiter only
 * resets its counter to at-most when a use occurs after its bucket has expired.
 *
 * duplicate() can be called to obtain a rate limiter with the same settings
 * and its own counters.
 */
public class RateLimiter {
    /**
     * Shared no-op limiter. every = 1 leaves everyCount null and a zero period leaves
     * atMostCountAndTime null, so it holds no state. create returns this instance for unlimited
     * settings, and callers test for it by identity.
     */
    public static final RateLimiter ALWAYS = new RateLimiter(1, 1, 0L, 0L) {
        // never rate limit
        @Override  public boolean use() { return true; }
    };

    /** Create a rate limiter from the config.
     *
     * A rate limiter is represented in the config by three values.
     *
     * The first value, called every, states that every x-th check
     * should be accepted and the rest omitted, where a check is equivalent
     * to a use in the use() method. The value must be greater than 0.
     *
     * The second value, called at-most, states that in each time
     * period at most x checks are accepted and the rest omitted.
     * The value must be greater than 0 and
     * must be 524,287 or less.
     *
     * The third value, called at-most-every, is the time period
     * and must be 0 or greater. A positive value must be at least 2^19 nanoseconds.
     *
     * If all three values are provided, the rate limiter is a combination of
     * count and time based and accepts the most restrictive of all three
     * values. If counts are used, then the accepted occurrences are such that
     * the first occurrence is always accepted. For example, if the limiter
     * allows every 5th occurrence, the 1st, 6th, 11th, etc. occurrences
     * will be accepted. Similarly, if a limiter allows a count of at-most of 10
     * in every duration of 1 second, then up to 10 occurrences will be
     * accepted within that 1 second window.
     *
     * Examples:
     *
     * - ```{ every = 5 }``` only report every 5th time point
     * - ```{ every = 5, at-most = 2, at-most-every = 100ms }``` report every 5th
     *      time point with at most 2 reported in any 100ms period.
     */
    public static RateLimiter fromConfig(Config conf, long start) {
        // All three keys are read with no fallback, so a missing key throws. The period is
        // converted to nanoseconds before validation.
        return RateLimiter.create(conf.getInt("every"),
                conf.getInt("at-most"),
                conf.getDuration("at-most-every", TimeUnit.NANOSECONDS),
                start);
    }


    /** Create a rate limiter from the prescribed path in the config. */
    public static RateLimiter fromConfig(Config conf, String path, long start) {
        return fromConfig(conf.getConfig(path), start);
    }


    /** Create a rate limiter from the prescribed path in the config.
     *
     * If the path does not exist or the values are invalid, an exception is
     * thrown. This method catches the exception, logs a warning and returns ALWAYS.
     */
    public static RateLimiter fromConfig(Config conf, String path, long start, Logger warner) {
        // Stays ALWAYS if reading or validation fails, so a bad setting turns limiting off instead
        // of propagating the error.
        RateLimiter rateLim = RateLimiter.ALWAYS;
        try {
            rateLim = RateLimiter.fromConfig(conf.getConfig(path), start);
        } catch (Throwable error) {
            String msg = error.getMessage();
            if (!msg.contains(path)) msg += " at path " + path;
            warner.warn(msg);
        }
        return rateLim;
    }


    /** Create a rate limiter.
     *
     * Throws an exception if every is less than 1, at most is not in [1, 524_287]
     * or atMostEvery is negative or positive but below 524_288.
     *
     * The rate limiter accepts the most restrictive of all the provided values. If counts
     * are used, then the accepted occurrences are such that the first occurrence
     * is always accepted. For example, if the rate limiter allows every 5th
     * occurrence, the 1st, 6th, 11th, etc. occurrences will be accepted.
     * Similarly, if a rate limiter allows a count of at-most of 10
     * in every duration of 1 second, then up to 10 occurrences will be
     * accepted within that 1 second window.
     *
     * @param start is normally obtained by calling System.nanoTime. It is
     *              provided as a parameter so that it may be stored and thus
     *              provide a record of when the rate limiter was created.
     */
    public static RateLimiter create(int every, int atMost, long atMostEvery, long start) {
        if (every <= 0) throw new IllegalArgumentException(
                "RateLimiter every is " + every + ". It must be greater than 0.");
        if (atMost <= 0) throw new IllegalArgumentException(
                "RateLimiter atMost is " + atMost + ". It must be greater than 0.");
        // atMost is packed into the low COUNT_BITS of one long, so it cannot exceed 2^19 - 1 =
        // 524_287.
        if (atMost > COUNT_MASK) throw new IllegalArgumentException(
                "RateLimiter atMost is " + atMost + ". It must be " + COUNT_MASK + " or less.");
        if (atMostEvery < 0) throw new IllegalArgumentException(
                "RateLimiter atMostEvery is " + atMostEvery + ". It must be 0 or greater.");
        // Times are truncated to multiples of 2^19 ns (524_288). A positive period below that
        // truncates to 0 and would drop the time limit, so it is rejected.
        if (nsToInternal(atMostEvery) == 0 && atMostEvery > 0) throw new IllegalArgumentException(
                "RateLimiter atMostEvery is " + atMostEvery + ". It must be at least 10^6 nanoseconds.");

        // if it will allow every occurrence and there is no time limit, then use the ALWAYS
        // rate limiter.
        return every == 1 && nsToInternal(atMostEvery) == 0 ? ALWAYS : new RateLimiter(every, atMost, atMostEvery, start);
    }


    /** Return the next deadline given a duration and a base deadline
     *
     * If start + atMostEvery is after the given time, it is returned.
     * Otherwise, the deadline is the first start plus a multiple of
     * atMostEvery that is after the given time.
     */
    private static long nextDeadline(long time, long start, long atMostEvery) {
        // The arguments are in internal units, so the result is also a multiple of 2^19 and
        // combine keeps it intact.
        long deadline = start + atMostEvery;
        // Compared by difference rather than with <, so this stays correct if nanoTime wraps. A
        // time equal to the deadline counts as expired.
        if (deadline - time > 0) return deadline;
        else {
            // Skips every expired bucket. For start = 0, period = 100 and time = 250: (250 / 100 +
            // 1) * 100 = 300.
            long offset = ((time - start) / atMostEvery + 1) * atMostEvery;
            return start + offset;
        }
    }

    /** Combine a count and deadline into a long integer record */
    private static long combine(long deadline, long count) {
        // The count goes in the low 19 bits and the deadline in the rest. The deadline must
        // already have those bits clear.
        return (count & COUNT_MASK) | (deadline & TIME_MASK);
    }

    // The number of bits used to store the count in the countAndTime long in
    // atMostCountAndTime
    private static final int COUNT_BITS = 19;

    // all ones apart from the COUNT_BITS least significant bits
    private static final long TIME_MASK = ~((1L << COUNT_BITS) - 1L);

    // all ones in the COUNT_BITS least significant bits of a long
    final static long COUNT_MASK = (1L << COUNT_BITS) - 1L;

    /**
     * Clears the low 19 bits, so 1_000_000 ns becomes 524_288.
     */
    private static long nsToInternal(long ns) {
        return ns & TIME_MASK;
    }

    /** Times are stored internally with the COUNT_BITS least significant bits
     * cleared, so that a deadline and a count fit into a single long.
     */
    RateLimiter(int every, int atMost, long atMostEvery, long start) {
        this(every, atMost,
                nsToInternal(atMostEvery),
                nsToInternal(start), true);
    }

    private RateLimiter(int every, int atMost, long atMostEvery, long start, boolean ns) {
        this.every = every;
        if (every > 1) {
            // Starting at 1 makes the first use decrement to 0 and be accepted. The counter is
            // then reset to every, so for every = 5 uses 1, 6 and 11 pass.
            this.everyCount = new AtomicInteger(1);
        } else {
            this.everyCount = null;
        }

        this.atMost = atMost;
        this.atMostEvery = atMostEvery;
        this.start = start;

        if (atMostEvery > 0) {
            // The first deadline is start + k * period after now, so buckets line up on start. A
            // duplicate made later keeps the original's boundaries.
            long currentTime = nsToInternal(now());
            long deadline = nextDeadline(currentTime, start, atMostEvery);
            this.atMostCountAndTime = new AtomicLong(combine(deadline, atMost));
        } else {
            this.atMostCountAndTime = null;
        }
    }

    private final int every;
    private final int atMost;
    private final long atMostEvery;
    private final long start;
    private final AtomicInteger everyCount;
    private final AtomicLong atMostCountAndTime;

    /** Duplicate a RateLimiter
     *
     * The returned rate limiter has the same settings as this one but its own
     * counters, so it limits independently of the original.
     */
    public RateLimiter duplicate() {
        if (this == ALWAYS) return this;
        else return new RateLimiter(every, atMost, this.atMostEvery, this.start, true);
    }

    protected long now() {
        return System.nanoTime();
    }

    /** Record use of a variable subject to a RateLimiter
     *
     * @return true if use is permitted
     */
    public boolean use() {
        boolean accept = true;
        if (everyCount != null) {
            // Only the use that brings the count to 0 resets it, so one use in every passes.
            if (everyCount.decrementAndGet() == 0) {
                everyCount.getAndSet(every);
            } else {
                accept = false;
            }
        }
        // The time allowance is spent only by uses that passed the count check.
        if (accept && atMostCountAndTime != null) {
            while (true) {
                long now = nsToInternal(now());
                long countAndTime = atMostCountAndTime.get();
                long count = countAndTime & COUNT_MASK;
                long deadline = countAndTime & TIME_MASK;

                if (deadline - now > 0) {
                    // still within current bucket
                    long newCount = count - 1;
                    // The allowance is spent, so reject without writing. The count stays at 0
                    // until the deadline passes.
                    if (newCount < 0) {
                        accept = false;
                        break;
                    } else {
                        if (atMostCountAndTime.compareAndSet(countAndTime, combine(deadline, newCount))) {
                            accept = true;
                            break;
                        }
                        // else retry update
                    }
                } else {
                    // new timebucket - reset the count and deadline
                    deadline = nextDeadline(now, deadline, atMostEvery);
                    // The reset is lazy, done by the first use after expiry. The loop then runs
                    // again and takes one from the fresh allowance. If the CAS fails, another
                    // thread changed the value and the loop rereads it.
                    long newCountAndTime = combine(deadline, atMost);
                    // if the CAS fails, simply retry
                    atMostCountAndTime.compareAndSet(countAndTime, newCountAndTime);
                }
            }
        }
        return accept;
    }

    @Override
    public boolean equals(Object o) {
        // Compares settings and start only, never counters, so a duplicate equals its original.
        if (this == o) return true;
        if (!(o instanceof RateLimiter)) return false;
        RateLimiter that = (RateLimiter) o;
        return this.every == that.every
                && this.atMost == that.atMost
                && this.atMostEvery == that.atMostEvery
                && this.start == that.start;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.every, this.atMost, this.atMostEvery, this.start);
    }

    @Override
    public String toString() {
        // Shows internal values, with the low 19 bits of period and start cleared.
        return "RateLimiter(every = " + every + ", atMost = " + atMost
                + ", atMostEvery = " + atMostEvery
                + ", start = " + start + ")";
    }
}
