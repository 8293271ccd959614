package com.calvotor.cinnamon.producer;

/**
 * A producer is created from the cinnamon.producers settings with the Backends collection as its
 * constructor argument, sets up its instruments there, and is stopped at shutdown.
 */
public interface Producer {
    /**
     * Stops the producer; called before the backends shut down.
     */
    void stop();
}
