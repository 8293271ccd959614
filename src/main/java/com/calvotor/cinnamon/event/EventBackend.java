package com.calvotor.cinnamon.event;

import com.calvotor.cinnamon.meta.Identity;

/**
 * An event backend provides event factory implementations for identities.
 */
public abstract class EventBackend {
    /**
     * Creates an event factory implementation with the given identity.
     */
    public abstract EventFactory eventsFor(Identity identity);

    /**
     * Determines if this backend uses the identity instance or not (default is true).
     */
    public boolean usesIdentity() { return true; }

    /**
     * Hands out EventFactory.NONE for every identity, so every event created through this backend
     * is a disabled no-op.
     */
    public final static EventBackend NONE = new EventBackend() {
        @Override
        public EventFactory eventsFor(Identity identity) { return EventFactory.NONE; }
    };
}
