/*
 * Decides, call by call, whether a call is sampled, and records the count of calls and the clock
 * time of the last sample. The static creator reads a "method" key from configuration and returns
 * a SamplerCreator, a factory for the never, always, count, time or adaptive variant. Each variant
 * except the never sampler keeps its own mutable state, which only sample() changes. Callers
 * invoke sample() first and then read isSampled(), count() and timestamp(), which report the
 * result of that most recent call.
 */
package cinnamon.sampling;

import cinnamon.config.Configuration;
import cinnamon.time.NanoClock;

import com.typesafe.config.Config;

import java.util.concurrent.TimeUnit;

/**
 * A sampler that samples at some specific rate, by timer or counter.
 */
public abstract class RateLimitingSampler {
    /** Base class for instances able to create new samplers */
    public static abstract class SamplerCreator {
        /**
         * Stateful variants return a new instance on each call, so every consumer gets its own
         * counters; the never creator hands back the one shared instance.
         */
        public abstract RateLimitingSampler create();
    }

    /**
     * Decides whether the current call is sampled, updating the internal count.
     */
    public abstract boolean sample();

    /**
     * Indicates whether the instance is currently in the state of being sampled.
     */
    public abstract boolean isSampled();

    /**
     * Returns the number of calls counted up to the last sample.
     */
    public abstract long count();

    /**
     * Returns the timestamp of the current sample.
     */
    public abstract long timestamp();

    public static SamplerCreator creator(Config config) {
        return creator(config, NanoClock.SYSTEM);
    }

    /**
     * The method name is lower-cased before matching, so "Count" and "COUNT" both select the count
     * sampler. Any unrecognised name falls through to the always sampler, as does a missing key
     * through the "always" default. Each variant reads its settings from the sub-config named
     * after the method.
     */
    public static SamplerCreator creator(Config config, NanoClock clock) {
        String method = Configuration.getString(config, "method", "always");
        switch (method.toLowerCase()) {
            case "count":
                return CountSampler.creator(clock, Configuration.getConfig(config, "count"));
            case "time":
                return TimeSampler.creator(clock, Configuration.getConfig(config, "time"));
            case "adaptive":
                return AdaptiveSampler.creator(clock, Configuration.getConfig(config, "adaptive"));
            case "never":
                return NeverSampler.CREATOR;
            case "always":
            default:
                return AlwaysSampler.creator(clock);
        }
    }

    /**
     * Holds no state, so one instance serves every caller of the never creator.
     */
    public static RateLimitingSampler NEVER = new NeverSampler();

    /**
     * Sampler that never samples.
     */
    public final static class NeverSampler extends RateLimitingSampler {
        public static SamplerCreator CREATOR = new Creator();

        public static class Creator extends SamplerCreator {
            @Override
            public RateLimitingSampler create() {
                return NEVER;
            }
        }

        @Override
        public boolean sample() {
            return false;
        }

        @Override
        public boolean isSampled() {
            return false;
        }

        @Override
        public long count() {
            return 0;
        }

        @Override
        public long timestamp() {
            return 0;
        }

        @Override
        public String toString() {
            return "NeverSampler";
        }
    }

    /**
     * Sampler that takes every sample
     */
    public final static class AlwaysSampler extends RateLimitingSampler {
        private final NanoClock clock;
        /**
         * Stays false until the first sample() call; sampledTimestamp stays 0 until then.
         */
        private boolean sampled = false;
        private long sampledTimestamp;

        public AlwaysSampler(NanoClock clock) {
            this.clock = clock;
        }

        public static class Creator extends SamplerCreator {
            private final NanoClock clock;

            public Creator(NanoClock clock) {
                this.clock = clock;
            }

            @Override
            public RateLimitingSampler create() {
                return new AlwaysSampler(clock);
            }
        }

        public static SamplerCreator creator(NanoClock clock) {
            return new Creator(clock);
        }

        @Override
        public boolean sample() {
            sampled = true;
            sampledTimestamp = clock.now();
            return sampled;
        }

        @Override
        public boolean isSampled() {
            return sampled;
        }

        /**
         * Fixed at 1 because every call is sampled, so each sample covers exactly one call.
         */
        @Override
        public long count() {
            return 1;
        }

        @Override
        public long timestamp() {
            return sampledTimestamp;
        }
    }

    /**
     * Sampler that samples the first call and then once every 'every' calls.
     */
    public final static class CountSampler extends RateLimitingSampler {
        private final NanoClock clock;
        private final int every;
        /**
         * Starting target at 1 makes the first call a sample; after that target becomes every.
         */
        private int target = 1;
        private int count = 0;
        private boolean sampled = false;
        private int sampledCount = 0;
        private long sampledTimestamp;

        public CountSampler(NanoClock clock, int every) {
            this.clock = clock;
            this.every = every;
        }

        public static class Creator extends SamplerCreator {
            private final NanoClock clock;
            private final int every;

            public Creator(NanoClock clock, int every) {
                this.clock = clock;
                this.every = every;
            }

            @Override
            public RateLimitingSampler create() {
                return new CountSampler(clock, every);
            }
        }

        /**
         * Create a periodic sampler from a count.
         */
        public static SamplerCreator creator(NanoClock clock, Config config) {
            // A non-positive count turns sampling off, and a count of 1 uses the always sampler,
            // which needs no counter.
            int every = Configuration.getInt(config, "every");
            if (every <= 0) {
                return NeverSampler.CREATOR;
            } else if (every == 1) {
                return AlwaysSampler.creator(clock);
            } else {
                return new Creator(clock, every);
            }
        }

        @Override
        public boolean sample() {
            // Example with every = 3: call 1 reaches target 1 and is sampled, with sampledCount 1;
            // count resets and target becomes 3. Calls 2 and 3 reach counts 1 and 2 and are not
            // sampled. Call 4 reaches 3 and is sampled with sampledCount 3.
            count++;
            if (count == target) {
                sampled = true;
                sampledCount = count;
                sampledTimestamp = clock.now();
                count = 0;
                target = every;
            } else {
                sampled = false;
            }
            return sampled;
        }

        @Override
        public boolean isSampled() {
            return sampled;
        }

        @Override
        public long count() {
            return sampledCount;
        }

        @Override
        public long timestamp() {
            return sampledTimestamp;
        }
    }

    /**
     * Sampler that samples no more than 'limit' times every 'every' nanoseconds;
     */
    public final static class TimeSampler extends RateLimitingSampler {
        private final NanoClock clock;
        private final int limit;
        private final long everyNanos;
        private int count = 0;
        private long periodStart;
        private int tokens;
        private boolean sampled = false;
        private int sampledCount = 0;
        private long sampledTimestamp;

        public TimeSampler(NanoClock clock, int limit, long everyNanos) {
            this.clock = clock;
            this.limit = limit;
            this.everyNanos = everyNanos;
            // The first window opens at construction with the full allowance of tokens.
            this.periodStart = clock.now();
            this.tokens = limit;
        }

        public static class Creator extends SamplerCreator {
            private final NanoClock clock;
            private final int limit;
            private final long everyNanos;

            public Creator(NanoClock clock, int limit, long everyNanos) {
                this.clock = clock;
                this.limit = limit;
                this.everyNanos = everyNanos;
            }

            @Override
            public RateLimitingSampler create() {
                return new TimeSampler(clock, limit, everyNanos);
            }
        }

        public static SamplerCreator creator(NanoClock clock, Config config) {
            int limit = Configuration.getInt(config, "limit");
            long everyNanos = Configuration.getDuration(config, "every", TimeUnit.NANOSECONDS);
            // A non-positive limit or period turns sampling off instead of building a sampler that
            // could never refill.
            if (limit <= 0 || everyNanos <= 0) {
                return NeverSampler.CREATOR;
            } else {
                return new Creator(clock, limit, everyNanos);
            }
        }

        @Override
        public boolean sample() {
            count++;
            long now = clock.now();
            long elapsed = now - periodStart;
            // The refill needs elapsed to be strictly greater than everyNanos. periodStart moves
            // forward by whole periods, so windows stay aligned to the first start. Example with
            // everyNanos 100, periodStart 0 and now 250: periodStart becomes 200 and tokens reset
            // to limit.
            if (elapsed > everyNanos) {
                periodStart = periodStart + ((elapsed / everyNanos) * everyNanos);
                tokens = limit;
            }
            // Tokens go negative on calls past the limit, and the refill above sets them back to
            // limit. Example with limit 2: calls 1 and 2 leave tokens at 1 and 0 and are sampled;
            // call 3 leaves -1 and is not.
            tokens--;
            if (tokens >= 0) {
                sampled = true;
                // Includes the unsampled calls since the previous sample, because count is only
                // reset here.
                sampledCount = count;
                sampledTimestamp = now;
                count = 0;
            } else {
                sampled = false;
            }
            return sampled;
        }

        @Override
        public boolean isSampled() {
            return sampled;
        }

        @Override
        public long count() {
            return sampledCount;
        }

        @Override
        public long timestamp() {
            return sampledTimestamp;
        }
    }

    /**
     * Adaptive sampler that tries to sample once every `target` nanoseconds, using a weighted moving average of the
     * observed time per call.
     */
    public final static class AdaptiveSampler extends RateLimitingSampler {
        private final NanoClock clock;
        private final long targetPeriod;
        /**
         * Weights for the newest measured period and for the running average; they sum to 1.
         */
        private final double currentWeighting;
        private final double previousWeighting;
        private final long minEvery;
        /**
         * Bounds that clamp the computed call interval after each sample.
         */
        private final long maxEvery;

        private double averagePeriod;
        private long every;

        private long count = 0;
        private boolean sampled = false;
        /**
         * Starts at 0, since count is 0 when this initializer runs.
         */
        private long sampledCount = count;
        private long sampledTimestamp;

        /**
         * @param targetPeriod - the target time between samples, in nanoseconds
         * @param currentWeighting - the weighting to give the current period, between 0 and 1
         * @param minEvery - the minimum number of calls between samples
         * @param maxEvery - the maximum number of calls between samples
         */
        public AdaptiveSampler(NanoClock clock, long targetPeriod, double currentWeighting, long minEvery, long maxEvery) {
            this.clock = clock;
            this.targetPeriod = targetPeriod;
            this.currentWeighting = currentWeighting;
            this.previousWeighting = 1 - currentWeighting;
            this.minEvery = minEvery;
            this.maxEvery = maxEvery;
            // The average starts at the target and every at minEvery. The timestamp starts at
            // construction, so the first measured period runs from creation.
            this.averagePeriod = targetPeriod;
            this.every = minEvery;
            this.sampledTimestamp = clock.now();
        }

        public static class Creator extends SamplerCreator {
            private final NanoClock clock;
            private final long targetPeriod;
            private final double weighting;
            private final long minEvery;
            private final long maxEvery;

            public Creator(NanoClock clock, long targetPeriod, double weighting, long minEvery, long maxEvery) {
                this.clock = clock;
                this.targetPeriod = targetPeriod;
                this.weighting = weighting;
                this.minEvery = minEvery;
                this.maxEvery = maxEvery;
            }

            @Override
            public RateLimitingSampler create() {
                return new AdaptiveSampler(clock, targetPeriod, weighting, minEvery, maxEvery);
            }
        }

        /**
         * Create a configured adaptive sampler.
         * @param config - a config for an adaptive sampler
         * @return a sampler according to the configuration
         */
        public static SamplerCreator creator(NanoClock clock, Config config) {
            long targetPeriod = Configuration.getDuration(config, "target", TimeUnit.NANOSECONDS);
            double weighting = Configuration.getDouble(config, "weighting");
            long minEvery = Configuration.getLong(config, "min-every");
            long maxEvery = Configuration.getLong(config, "max-every");
            // Only the target is checked; the weighting and both bounds are passed on exactly as
            // read.
            if (targetPeriod <= 0) {
                return NeverSampler.CREATOR;
            } else {
                return new Creator(clock, targetPeriod, weighting, minEvery, maxEvery);
            }
        }

        @Override
        public boolean sample() {
            count++;
            // Sampling fires only when count equals every exactly, so every must be at least 1 for
            // any sample to happen.
            if (count == every) {
                sampled = true;
                sampledCount = count;
                count = 0;
                long previousTimestamp = sampledTimestamp;
                sampledTimestamp = clock.now();
                // Nanoseconds per call since the previous sample. Example with target 1,000,000,
                // weighting 0.5, minEvery 1, maxEvery 1000 and every 10: if the 10 calls took
                // 200,000 ns, the period is 20,000, the average becomes 0.5*1,000,000 + 0.5*20,000
                // = 510,000, and every becomes round(1.96) = 2.
                double period = ((double) ((sampledTimestamp - previousTimestamp)) / sampledCount);
                averagePeriod = (previousWeighting * averagePeriod) + (currentWeighting * period);
                // If averagePeriod reaches 0, the division yields infinity, Math.round returns
                // Long.MAX_VALUE, and the maxEvery clamp below caps it. The minimum is applied
                // before the maximum, so maxEvery wins when minEvery exceeds it.
                every = Math.round(targetPeriod / averagePeriod);
                if (every < minEvery) {
                    every = minEvery;
                }
                if (every > maxEvery) {
                    every = maxEvery;
                }
            } else {
                sampled = false;
            }
            return sampled;
        }

        @Override
        public boolean isSampled() {
            return sampled;
        }

        @Override
        public long count() {
            return sampledCount;
        }

        @Override
        public long timestamp() {
            // Reads the constructor's clock time until the first sample, unlike the other
            // variants, which start at 0.
            return sampledTimestamp;
        }
    }
}
