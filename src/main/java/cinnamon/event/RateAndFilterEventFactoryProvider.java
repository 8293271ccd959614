package cinnamon.event;

import cinnamon.core.RateLimiter;

import com.calvotor.cinnamon.event.EventFactory;
import com.calvotor.cinnamon.logging.Logger;
import com.calvotor.cinnamon.logging.LoggingProvider;
import com.typesafe.config.Config;

public class RateAndFilterEventFactoryProvider {

    private final Config config;

    final long startNanos;

    private final LoggingProvider loggingProvider;

    final RateLimiter global;
    final RateLimiter defaults;

    /**
     * Each path must hold every, at-most and at-most-every.
     */
    private static final String EVENTS_RATE_PATH = "cinnamon.meta.events.rate";
    private static final String GLOBAL_PATH = EVENTS_RATE_PATH + ".global";
    private static final String DEFAULT_PATH = EVENTS_RATE_PATH + ".default";

    /** Create a provider of RateAndFilterEventFactory factories.
     *
     * The global and default rate limiters are read from the config at
     * cinnamon.meta.events.rate.global and cinnamon.meta.events.rate.default.
     * If either cannot be read, a warning is logged and ALWAYS is used.
     */
    public RateAndFilterEventFactoryProvider(Config config, LoggingProvider loggingProvider) {
        this.config = config;
        this.loggingProvider = loggingProvider;
        // One start time is shared by all limiters, so their time buckets share boundaries.
        this.startNanos = System.nanoTime();

        // Create the rate limiters in the constructor so that multiple calls to wrap()
        // use the same final limiters.
        Logger logger = loggingProvider.get(RateAndFilterEventFactoryProvider.class);
        this.global   = RateLimiter.fromConfig(config, GLOBAL_PATH, startNanos, logger);
        this.defaults = RateLimiter.fromConfig(config, DEFAULT_PATH, startNanos, logger);
    }


    /** Wrap the given EventFactory in a RateAndFilterEventFactory */
    public EventFactory wrap(EventFactory factory) {
        // Every wrapped factory shares the same global and defaults instances, so the global
        // allowance covers all of them.
        return new RateAndFilterEventFactory(factory, config, loggingProvider, startNanos, global, defaults);
    }
}
