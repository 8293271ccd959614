package cinnamon.sampling;

import cinnamon.time.Timestamp;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A sampler that samples on a periodic basis with respect to its starting time.
 */
public abstract class PeriodicSampler {
    /**
     * Shared by every create call with period 0; it holds no state, so duplicate returns the same
     * instance.
     */
    private static PeriodicSampler ALWAYS = new AlwaysSampler();

    /** Returns the number of ticks that have occured since the last sampling, and which will be consumed by the call. */
    public abstract long sampleAndGetTicks();

    /**
     * Returns the number of ticks that have occured since the last sampling, and which will be consumed by the call
     * @param now - the current time, which can be passed in or read from the system
     */
    public abstract long sampleAndGetTicks(long now);

    /** Returns a duplicate of this sampler. Resets count, based on the current time */
    public abstract PeriodicSampler duplicate();

    /** Returns a duplicate of this sampler. Resets count, based on the given time */
    public abstract PeriodicSampler duplicate(long now);

    /** Create a sampler that will fire every period. */
    public static PeriodicSampler create(long period, long start) {
        // A zero period means every call samples, so no tick state is needed.
        if (period == 0) {
            return ALWAYS;
        } else {
            return new ConfiguredSampler(period, start);
        }
    }

    /** A sampler for which every call results in a sample */
    public static final class AlwaysSampler extends PeriodicSampler {
        @Override
        public long sampleAndGetTicks() {
            return 1;
        }
        @Override
        public long sampleAndGetTicks(long now) {
            return 1;
        }

        @Override
        public PeriodicSampler duplicate() {
            return this;
        }

        @Override
        public PeriodicSampler duplicate(long now) {
            return this;
        }

        @Override
        public String toString() {
            return "AlwaysSampler";
        }
    }

    /** A sampler that fires at most once per elapsed period */
    public static final class ConfiguredSampler extends PeriodicSampler {
        private final long period;
        private final AtomicLong previousTick;

        public ConfiguredSampler(long period, long start) {
            this.period = period;
            // Starting one period early makes the first call at or after start yield a tick:
            // period 10, start 100 gives 90, and a call at 100 returns 1.
            this.previousTick = new AtomicLong(start - period);
        }

        public ConfiguredSampler(long period, long start, long now) {
            this(period, currentTick(period, start, now));
        }

        private static long currentTick(long period, long start, long now) {
            long elapsed = now - start;
            if (elapsed < period) {
                return start;
            } else {
                // Rounds now down onto the period grid anchored at start: period 10, start 100,
                // now 135 gives 130. Any now before start + period gives start.
                return start + ((elapsed / period) * period);
            }
        }

        @Override
        public long sampleAndGetTicks() {
            return sampleAndGetTicks(Timestamp.now());
        }

        @Override
        public long sampleAndGetTicks(long now) {
            long previous = previousTick.get();
            long elapsed = now - previous;
            if (elapsed >= period) {
                long ticks = elapsed / period;
                // The new tick stays on the grid, so the remainder carries over: previous 90,
                // period 10, now 125 gives 3 ticks and 120.
                long newTick = previous + (ticks * period);
                // Only one concurrent caller wins the ticks. A losing caller gets 0 and does not
                // retry.
                if (previousTick.compareAndSet(previous, newTick)) {
                    return ticks;
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        }

        @Override
        public PeriodicSampler duplicate() {
            return duplicate(Timestamp.now());
        }

        @Override
        public PeriodicSampler duplicate(long now) {
            // Keeps the existing grid. The copy's first call at or after now's aligned tick yields
            // a tick.
            return new ConfiguredSampler(period, previousTick.get(), now);
        }

        @Override
        public String toString() {
            return "ConfiguredSampler(" + period + "ns)";
        }
    }
}
