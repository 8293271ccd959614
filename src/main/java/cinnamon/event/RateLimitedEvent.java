/*
 * Gates an event through a RateLimiter: each fire consumes one use, and when the limiter refuses,
 * the attributes go to the wrapped event's fireLimited instead of fire. Calls to fireLimited and
 * destroy pass straight through.
 */
package cinnamon.event;

import cinnamon.core.RateLimiter;

import com.calvotor.cinnamon.event.Event;

import java.util.Map;
import java.util.function.Supplier;

public final class RateLimitedEvent extends Event {

    private Event event;
    private RateLimiter limiter;

    public RateLimitedEvent(Event event, RateLimiter limiter) {
        this.event = event;
        this.limiter = limiter;
    }

    @Override
    public boolean isEnabled() {
        return event.isEnabled();
    }

    @Override
    public void fire(Map<String,Object> attributes) {
        if (limiter.use()) {
            event.fire(attributes);
        } else {
            event.fireLimited(attributes);
        }
    }

    @Override
    public void fire(Supplier<Map<String,Object>> attributes) {
        // Checking enabled first means a disabled event neither consumes a limiter use nor passes
        // the supplier on; fire(Map) consumes a use in every case.
        if(event.isEnabled()) {
            if (limiter.use()) {
                event.fire(attributes);
            } else {
                fireLimited(attributes);
            }
        }
    }

    @Override
    public void fireLimited(Map<String,Object> attributes) {
        event.fireLimited(attributes);
    }

    @Override
    public void fireLimited(Supplier<Map<String, Object>> attributes) {
        event.fireLimited(attributes);
    }

    @Override
    public void destroy() {
        event.destroy();
    }
}
