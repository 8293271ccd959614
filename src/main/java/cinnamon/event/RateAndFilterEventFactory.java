package cinnamon.event;

import cinnamon.core.RateLimiter;

import com.calvotor.cinnamon.event.Event;
import com.calvotor.cinnamon.event.EventFactory;
import com.calvotor.cinnamon.logging.Logger;
import com.calvotor.cinnamon.logging.LoggingProvider;
import com.calvotor.cinnamon.meta.Descriptor;
import com.typesafe.config.Config;

/** Wraps an EventFactory but only creates events for enabled descriptors and
 *  only fires them if allowed by rate limiters.
 *
 * Two rate limiters are allowed: a global one and one specific to the event.
 * The specific one is taken from the config path named by the descriptor's
 * "rate:" hint; if there is no such hint, the default rate limiter is used.
 */
public class RateAndFilterEventFactory extends EventFactory {

    private static String RATE_PREFIX = "rate:";
    private final EventFactory factory;
    private final Config config;
    private final Logger log;

    final long startNanos;
    final RateLimiter global;
    final RateLimiter defaults;

    RateAndFilterEventFactory(EventFactory ef, Config conf, LoggingProvider provider,
                                     long startNanos, RateLimiter global, RateLimiter eventDefaults) {
        this.factory = ef;
        this.startNanos = startNanos;
        this.global = global;
        this.defaults = eventDefaults;
        this.config = conf;
        this.log = provider.get(getClass());
    }

    /** Get the wrapped EventFactory */
    public EventFactory getUnderlying() { return factory; }

    @Override
    public Event createEvent(Descriptor descriptor, Event.Severity severity) {
        // Disabled descriptors get Event.NONE without the wrapped factory being called.
        if(descriptor.isEnabled()) {
            // wrap the underlying creator with a rate limiter if the global
            // rate limiter is not ALWAYS.
            Event event = factory.createEvent(descriptor, severity);
            // The same global instance wraps every event, so its allowance is shared across all of
            // them. As the inner wrapper it is consulted only for uses the event-specific limiter
            // accepted.
            if (global != RateLimiter.ALWAYS) event = new RateLimitedEvent(event, global);

            // get the rate limit identifier - only one is valid - the first one starts with RATE_PREFIX
            String rateLimitID = null;
            // Only the first rate: hint is used. An empty name after the prefix falls back to the
            // defaults.
            for (String hint : descriptor.getHints()) {
                if(hint.startsWith(RATE_PREFIX)) {
                    rateLimitID = hint.substring(RATE_PREFIX.length());
                    break;
                }
            }

            // if a rateLimitID is found, set up a new rate limiter using
            // the rate limiter with the name rateLimitID, and if the specific
            // rate limiter is not ALWAYS, then wrap the event.
            // If none is found, use a duplicate of the default rate limiter.
            if (rateLimitID != null && rateLimitID.length() > 0) {
                RateLimiter rateLim;
                try {
                    // Builds a new limiter for each event, so its counters are not shared.
                    rateLim = RateLimiter.fromConfig(config, rateLimitID, startNanos);
                } catch (Throwable error) {
                    String msg = error.getMessage();
                    if (!msg.contains(rateLimitID)) msg += " at path " + rateLimitID;
                    msg += ". Using default rate limiter.";
                    log.warn(msg);
                    rateLim = defaults.duplicate();
                }
                if (rateLim != RateLimiter.ALWAYS) event = new RateLimitedEvent(event, rateLim);
            } else if (defaults != RateLimiter.ALWAYS) {
                // A duplicate gives each event its own counters.
                event = new RateLimitedEvent(event, this.defaults.duplicate());
            }
            return event;
        } else {
            return Event.NONE;
        }
    }
}
