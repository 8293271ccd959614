package com.calvotor.cinnamon.event;

import com.calvotor.cinnamon.meta.Descriptor;

/**
 * An event factory used to create events based on the specified descriptors.
 */
public abstract class EventFactory {
    /**
     * Creates an event for the specified name defined by the descriptor and event severity.
     */
    public abstract Event createEvent(Descriptor descriptor, Event.Severity severity);

    /**
     * Creates an event for the specified name defined by the descriptor and
     * event severity {@link Event.Severity#ERROR}.
     */
    public Event createError(Descriptor descriptor) { return createEvent(descriptor, Event.Severity.ERROR); }

    /**
     * Creates an event for the specified name defined by the descriptor and
     * event severity {@link Event.Severity#WARNING}.
     */
    public Event createWarning(Descriptor descriptor) { return createEvent(descriptor, Event.Severity.WARNING); }

    /**
     * Creates an event for the specified name defined by the descriptor and
     * event severity {@link Event.Severity#INFO}.
     */
    public Event createInfo(Descriptor descriptor) { return createEvent(descriptor, Event.Severity.INFO); }

    /**
     * createError, createWarning and createInfo all route through createEvent. This single
     * override therefore makes all of them return the shared, disabled Event.NONE, whatever the
     * descriptor or severity.
     */
    public final static EventFactory NONE = new EventFactory() {
        @Override
        public Event createEvent(Descriptor descriptor, Event.Severity severity) { return Event.NONE; }
    };
}
