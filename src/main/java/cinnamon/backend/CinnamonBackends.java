/*
 * Builds the telemetry backends named in configuration, collects the event and metric backends
 * each one creates, and then builds the configured producers around the finished instance. The
 * static starter registers the new instance globally before starting it, and the static shutdown
 * unregisters it only if it is still the registered one. Callers use eventsFor or metricsFor with
 * one or several identities and get a single factory that fans out to every matching backend.
 * Event factories are wrapped by the rate-and-filter provider and metric factories by
 * EnabledFilteringMetricFactory.
 */
package cinnamon.backend;

import cinnamon.config.Configuration;
import cinnamon.datastructure.Pair;
import cinnamon.event.MultiEventFactory;
import cinnamon.event.RateAndFilterEventFactoryProvider;
import cinnamon.metric.EnabledFilteringMetricFactory;
import cinnamon.metric.MultiMetricFactory;

import com.calvotor.cinnamon.backend.Backend;
import com.calvotor.cinnamon.backend.Backends;
import com.calvotor.cinnamon.backend.GlobalBackends;
import com.calvotor.cinnamon.event.EventBackend;
import com.calvotor.cinnamon.event.EventFactory;
import com.calvotor.cinnamon.logging.LoggingProvider;
import com.calvotor.cinnamon.meta.CinnamonMeta;
import com.calvotor.cinnamon.meta.Identity;
import com.calvotor.cinnamon.metric.MetricBackend;
import com.calvotor.cinnamon.metric.MetricFactory;
import com.calvotor.cinnamon.producer.Producer;
import com.typesafe.config.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

public final class CinnamonBackends implements Backends {

    /**
     * Config path read by the constructor; when the path is absent, instrumentation counts as
     * enabled.
     */
    private final static String INSTRUMENTATION = "cinnamon.instrumentation";

    /**
     * Backends in the order configuration returns them; start and shutdown walk them in this
     * order.
     */
    private final List<Backend> backends;
    /**
     * Event backends of every backend, flattened and fixed at construction; both eventsFor methods
     * fan out over this list.
     */
    private final List<EventBackend> eventBackends;
    /**
     * Metric backends of every backend, flattened the same way; both metricsFor methods fan out
     * over this list.
     */
    private final List<MetricBackend> metricBackends;
    private final List<Producer> producers;
    private final CinnamonMeta cinnamonMeta;
    private final Config config;
    private final LoggingProvider loggingProvider;
    private final RateAndFilterEventFactoryProvider eventFactoryProvider;

    /**
     * Creates a backends starter for the Cinnamon app.
     * @param cinnamonMeta Instance of metadata to use for metrics, tracing and events.
     * @param config Config to use for metrics, tracing and events.
     * @param loggingProvider The logging provider to use for metrics, tracing and events.
     * @return A CinnamonBackends starter.
     */
    public static Supplier<CinnamonBackends> starter(CinnamonMeta cinnamonMeta, Config config, LoggingProvider loggingProvider) {
        // Nothing is built until the supplier is called, and each call builds, registers and
        // starts a fresh instance.
        return () -> {
            CinnamonBackends backends =  new CinnamonBackends(cinnamonMeta, config, loggingProvider);
            // Registered before start(), so the instance is already global while its backends
            // start.
            GlobalBackends.set(backends);
            // If start() throws, the new instance is shut down, which also unregisters it.
            try {
                return backends.start();
            } catch (Throwable error) {
                shutdown(backends);
                throw error;
            }
        };
    }

    /**
     * Shuts the backends. Also removes the global backend instance if {@code backends} instance is
     * the last given by CinnamonBackends starter.
     * @param backends Instance to shut down.
     */
    public static void shutdown(CinnamonBackends backends) {
        try {
            backends.shutdown();
        } finally {
            // Removes the global entry only if no newer instance has replaced it, and this check
            // runs even when backends.shutdown() throws.
            if (GlobalBackends.get() == backends) {
                GlobalBackends.remove();
            }
        }
    }

    /**
     * Creates a collection of backends.
     * Prefer CinnamonBackends static methods, instead of this constructor.
     * @param cinnamonMeta Instance of metadata to use for metrics, tracing and events.
     * @param config Config to use for metrics, tracing and events.
     * @param loggingProvider The logging provider to use for metrics, tracing and events.
     */
    @SuppressWarnings("WeakerAccess")
    public CinnamonBackends(CinnamonMeta cinnamonMeta, Config config, LoggingProvider loggingProvider) {
        this.cinnamonMeta         = cinnamonMeta;
        this.config               = config;
        this.loggingProvider      = loggingProvider;

        // A missing key means enabled; a present key must read as a boolean such as on or true, or
        // getBoolean throws.
        boolean enabled = !config.hasPath(INSTRUMENTATION) || (config.getBoolean(INSTRUMENTATION));
        if (!enabled) {
            // Thrown before any backend is created, so a disabled setup leaves nothing to shut
            // down.
            throw new DisabledException("Calvotor Telemetry is disabled by configuration. It can be enabled with '-D"+INSTRUMENTATION+"=on'.");
        }

        final List<Backend> backendList = createBackends(cinnamonMeta, config, loggingProvider);
        final List<EventBackend> eventBackendList = new ArrayList<>();
        final List<MetricBackend> metricBackendList = new ArrayList<>();

        // Event and metric backends are gathered backend by backend in backend order: two backends
        // yielding one and two event backends give a list of three.
        for (Backend b : backendList) {
            eventBackendList.addAll(b.createEventBackends());
            metricBackendList.addAll(b.createMetricBackends());
        }

        this.backends = Collections.unmodifiableList(backendList);
        this.eventBackends = Collections.unmodifiableList(eventBackendList);
        this.metricBackends = Collections.unmodifiableList(metricBackendList);
        this.eventFactoryProvider  = new RateAndFilterEventFactoryProvider(config, this.loggingProvider);

        // Built last, so every other field is already assigned when the producers receive this
        // instance.
        this.producers = Collections.unmodifiableList(createProducers(this, config, loggingProvider));
    }

    @Override
    public List<Backend> getBackends() {
        return backends;
    }

    @Override
    public Config getConfig() {
        return config;
    }

    @Override
    public CinnamonMeta getCinnamonMeta() {
        return cinnamonMeta;
    }

    @Override
    public LoggingProvider getLoggingProvider() {
        return loggingProvider;
    }

    @Override
    public EventFactory eventsFor(Identity identity) {
        final int size = eventBackends.size();
        // No event backends yields the shared NONE factory, with no wrapping.
        if (size == 0) {
            return EventFactory.NONE;
        } else if (size == 1) {
            return eventFactoryProvider.wrap(eventBackends.get(0).eventsFor(identity));
        } else {
            final List<EventFactory> facs = new ArrayList<>(size);
            for (EventBackend b: eventBackends) {
                facs.add(b.eventsFor(identity));
            }
            return eventFactoryProvider.wrap(new MultiEventFactory(facs));
        }
    }

    @Override
    public EventFactory eventsFor(List<Identity> identities) {
        // Either factor being zero gives NONE, so an empty identity list returns NONE even when
        // some backends ignore identity.
        final int size = eventBackends.size() * identities.size();
        if (size == 0) {
            return EventFactory.NONE;
        } else {
            // The product is only a capacity hint: a backend whose usesIdentity() is false adds
            // one factory for Identity.NONE instead of one per identity. With two backends, one
            // using identity, and three identities, the capacity is 6 and the list ends up with 4
            // factories.
            final List<EventFactory> facs = new ArrayList<>(size);
            for (EventBackend b: eventBackends) {
                if (b.usesIdentity()) {
                    for (final Identity id: identities) {
                        facs.add(b.eventsFor(id));
                    }
                } else {
                    facs.add(b.eventsFor(Identity.NONE));
                }
            }
            return eventFactoryProvider.wrap(new MultiEventFactory(facs));
        }
    }

    @Override
    public MetricFactory metricsFor(Identity identity) {
        // Same shape as eventsFor(Identity), but every non-empty result, even a single factory, is
        // wrapped in EnabledFilteringMetricFactory.
        final int size = metricBackends.size();
        if (size == 0) {
            return MetricFactory.NONE;
        } else if (size == 1) {
            return new EnabledFilteringMetricFactory(metricBackends.get(0).metricsFor(identity));
        } else {
            final List<MetricFactory> facs = new ArrayList<>(size);
            for (MetricBackend b: metricBackends) {
                facs.add(b.metricsFor(identity));
            }
            return new EnabledFilteringMetricFactory(new MultiMetricFactory(facs));
        }
    }

    @Override
    public MetricFactory metricsFor(List<Identity> identities) {
        // Unlike the event version there is no usesIdentity check: each metric backend gets one
        // factory per identity, so the list ends up exactly size long.
        final int size = metricBackends.size() * identities.size();
        if (size == 0) {
            return MetricFactory.NONE;
        } else {
            final List<MetricFactory> facs = new ArrayList<>(size);
            for (MetricBackend b: metricBackends) {
                for (final Identity id: identities) {
                    facs.add(b.metricsFor(id));
                }
            }
            return new EnabledFilteringMetricFactory(new MultiMetricFactory(facs));
        }
    }

    /**
     * Starts backends in list order and returns this so the starter can hand it back; an exception
     * from one backend ends the loop, and later backends are not started.
     */
    public CinnamonBackends start() {
        for (final Backend b: backends) {
            b.start();
        }
        return this;
    }

    /**
     * Every producer is stopped before any backend is shut down.
     */
    public void shutdown() {
        for (final Producer producer: producers) {
            producer.stop();
        }
        for (final Backend b: backends) {
            b.shutdown();
        }
    }

    /**
     * Creates the configured backend classes through Configuration.createInstancesFromKey under
     * cinnamon and backends with the key backend-class, using this class's loader and a logger for
     * this class. The lambda ignores its argument and returns the same three type-value pairs each
     * time.
     */
    private List<Backend> createBackends(CinnamonMeta cinnamonMeta, Config config, LoggingProvider loggingProvider) {
        return Configuration.<Backend>createInstancesFromKey(
                "Backend",
                config,
                "cinnamon",
                "backends",
                "backend-class",
                this.getClass().getClassLoader(),
                loggingProvider.get(this.getClass()),
                s -> Arrays.asList(
                    Pair.of(CinnamonMeta.class, cinnamonMeta),
                    Pair.of(Config.class, config),
                    Pair.of(LoggingProvider.class, loggingProvider)
                )
        );
    }

    /**
     * Same lookup as createBackends, but for producers with the key producer-class; the only pair
     * offered is this instance typed as Backends, which is why the constructor calls this after
     * the backend lists are set.
     */
    private List<Producer> createProducers(CinnamonBackends backends,Config config, LoggingProvider loggingProvider) {
        return Configuration.<Producer>createInstancesFromKey(
                "Producer",
                config,
                "cinnamon",
                "producers",
                "producer-class",
                this.getClass().getClassLoader(),
                loggingProvider.get(this.getClass()),
                s -> Arrays.asList(
                        Pair.of(Backends.class, backends)
                )
        );
    }
}
