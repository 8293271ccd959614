/*
 * Event recorder with ERROR, WARNING and INFO severities; subclasses supply isEnabled, the
 * map-based fire and destroy, while the supplier overloads delegate to the map overloads. NONE is
 * a shared instance that is disabled and ignores every call.
 */
package com.calvotor.cinnamon.event;

import java.util.Map;
import java.util.function.Supplier;

/**
 * An event recorder whose supplier-based fire methods only evaluate the supplier when the event is enabled.
 */
public abstract class Event {
    public abstract boolean isEnabled();

    public abstract void fire(Map<String, Object> fields);

    public abstract void destroy();

    public void fire(Supplier<Map<String, Object>> value) { if (isEnabled()) fire(value.get()); }

    /**
     * The default ignores the map, so fireLimited has no effect unless a subclass overrides it.
     */
    public void fireLimited(Map<String, Object> value) {}

    public void fireLimited(Supplier<Map<String, Object>> value) { if (isEnabled()) fireLimited(value.get()); }
    
    public enum Severity {
        ERROR,
        WARNING,
        INFO
    }

    public final static Event NONE = new Event() {
        @Override
        public boolean isEnabled() { return false; }

        @Override
        public void fire(Map<String, Object> value) { /* empty */ }

        // Skips even the isEnabled() call.
        @Override
        public void fire(Supplier<Map<String, Object>> value) { /* empty */ }

        @Override
        public void fireLimited(Map<String, Object> value) { /* empty */ }

        @Override
        public void fireLimited(Supplier<Map<String, Object>> value) { /* empty */ }

        @Override
        public void destroy() { /* empty */ }
    };
}
