package com.calvotor.cinnamon.backend;

/**
 * A helper for storing a singleton instance and reference to the global {@link Backends} instance.
 * Accessing the global {@link Backends} facility via this static type is thread-safe.
 *
 * Needs to be synchronized when setting and removing the {@link Backends} instance
 * as multiple sources may initialize it in parallel.
 */
public class GlobalBackends {
    /**
     * Volatile so that get() sees the latest set() or remove() without taking the lock.
     */
    private static volatile Backends globalBackends = null;

    /**
     * @return the global backends facilities
     */
    public static Backends get() { return globalBackends; }

    /**
     * Specify the global {@link Backends} collection, unless one is already set.
     *
     * @param gb A new global collection of {@link Backends}.
     */
    public synchronized static void set(Backends gb) {
        // The first non-null caller wins; later calls are ignored until remove() clears the slot.
        if (globalBackends == null) globalBackends = gb;
    }

    /**
     * Remove the existing collection of {@link Backends} (if there is one).
     */
    public synchronized static void remove() { globalBackends = null; }
}
