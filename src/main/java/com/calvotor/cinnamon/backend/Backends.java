package com.calvotor.cinnamon.backend;

import com.calvotor.cinnamon.event.EventFactory;
import com.calvotor.cinnamon.logging.LoggingProvider;
import com.calvotor.cinnamon.meta.CinnamonMeta;
import com.calvotor.cinnamon.meta.Identity;
import com.calvotor.cinnamon.metric.MetricFactory;
import com.typesafe.config.Config;

import java.util.List;

/**
 * Core abstraction of the Cinnamon system.
 *
 * All event and metric factories are retrieved by a call to {@link #eventsFor(Identity)} or
 * {@link #metricsFor(Identity)}.
 */
public interface Backends {
    /**
     * @return all backends stored by this collection.
     */
    List<Backend> getBackends();

    /**
     * @return the configuration of this backends collection.
     */
    Config getConfig();

    /**
     * @return the meta information of this backends collection (see {@link CinnamonMeta}).
     */
    CinnamonMeta getCinnamonMeta();

    /**
     * @return the logging provider configured for this backends collection (see {@link LoggingProvider}).
     */
    LoggingProvider getLoggingProvider();

    /**
     * Returns a metric factory for the given identity.
     *
     * @param identity The identity related to the factory.
     * @return A newly created metric factory or, if the identity refrence an already existing element,
     * a reference to its metric factory.
     */
    MetricFactory metricsFor(Identity identity);

    /**
     * Returns a metric factory for the given identities (hierarchy).
     * The desired metric factory is the one associated with the last identity of the list.
     *
     * @param identities The parent identities related to the factory.
     * @return A newly created metric factory or, if the identity refrence an already existing element,
     * a reference to its metric factory.
     */
    MetricFactory metricsFor(List<Identity> identities);

    /**
     * Returns an event factory for the given identity.
     *
     * @param identity The identity related to the factory.
     * @return A newly created event factory or, if the identity refrence an already existing element,
     * a reference to its event factory.
     */
    EventFactory eventsFor(Identity identity);

    /**
     * Returns an event factory for the given identities (hierarchy).
     * The desired event factory is the one associated with the last identity of the list.
     *
     * @param identities The parent identities related to the factory.
     * @return A newly created event factory or, if the identity refrence an already existing element,
     * a reference to its event factory.
     */
    EventFactory eventsFor(List<Identity> identities);
}
