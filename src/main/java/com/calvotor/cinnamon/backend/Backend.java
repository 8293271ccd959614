package com.calvotor.cinnamon.backend;

import com.calvotor.cinnamon.event.EventBackend;
import com.calvotor.cinnamon.metric.MetricBackend;

import java.util.Collections;
import java.util.List;

/**
 * A backend is a second level of the instruments implementation. This implementation is responsible for
 * accumulating, aggregating and reporting instruments of the system. It provides a way to get event and
 * metric backend implementations and a start hook used for starting internal processes or initializing
 * aspects of the backend.
 */
public class Backend {
    /**
     * Creates an implementation for an event backend.
     */
    public List<EventBackend> createEventBackends() {
        // The base class contributes no event backends. The list is empty rather than null, so
        // callers can iterate it directly.
        return Collections.emptyList();
    }

    /**
     * Creates an implementation for an metric backend.
     */
    public List<MetricBackend> createMetricBackends() {
        // Same for metrics: no backends until a subclass overrides this.
        return Collections.emptyList();
    }

    /**
     * A start hook that starts internal processes or initializes aspects of the backend.
     */
    public void start() {}

    /**
     * Shutdown all internal processes of the backend
     */
    public void shutdown() {}

}
