/*
 * Starts the library from inline settings layered over the loaded defaults, naming one
 * PrintingBackend and one ExampleProducer. It then counts requests, fires a login event and
 * watches a two-thread ForkJoinPool before tearing everything down. The metric factories
 * PrintingBackend hands out share its gauges map: creating a long providing gauge adds its
 * provider, destroying that gauge removes it, and report reads the current values. main casts the
 * first backend to PrintingBackend, so it relies on that backend being the only one.
 */
package example;

import cinnamon.backend.CinnamonBackends;
import cinnamon.core.ExecutorServiceInstruments;

import com.calvotor.cinnamon.backend.Backend;
import com.calvotor.cinnamon.backend.Backends;
import com.calvotor.cinnamon.event.Event;
import com.calvotor.cinnamon.event.EventBackend;
import com.calvotor.cinnamon.event.EventFactory;
import com.calvotor.cinnamon.logging.DefaultStandardOutLoggingProvider;
import com.calvotor.cinnamon.logging.LogLevel;
import com.calvotor.cinnamon.meta.CinnamonMeta;
import com.calvotor.cinnamon.meta.Descriptor;
import com.calvotor.cinnamon.meta.Identity;
import com.calvotor.cinnamon.metric.Counter;
import com.calvotor.cinnamon.metric.DoubleValueProvider;
import com.calvotor.cinnamon.metric.GaugeDouble;
import com.calvotor.cinnamon.metric.GaugeLong;
import com.calvotor.cinnamon.metric.LongValueProvider;
import com.calvotor.cinnamon.metric.MetricBackend;
import com.calvotor.cinnamon.metric.MetricFactory;
import com.calvotor.cinnamon.metric.ProvidingGaugeDouble;
import com.calvotor.cinnamon.metric.ProvidingGaugeLong;
import com.calvotor.cinnamon.metric.Rate;
import com.calvotor.cinnamon.metric.Recorder;
import com.calvotor.cinnamon.producer.Producer;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ForkJoinPool;

/**
 * A caller of the library. Its settings name its own backend, which prints what it receives, and
 * its own producer.
 */
public class ExampleApp {
    public static void main(String[] args) {
        // The parsed settings take precedence over ConfigFactory.load() through withFallback.
        // Nested classes are named in binary form with $, the name a class loader expects for
        // them.
        Config config = ConfigFactory.parseString(
                "cinnamon.backends = [printing]\n"
                + "cinnamon.printing.backend-class = \"example.ExampleApp$PrintingBackend\"\n"
                + "cinnamon.producers = [example]\n"
                + "cinnamon.example.producer-class = \"example.ExampleApp$ExampleProducer\"\n")
                .withFallback(ConfigFactory.load());

        CinnamonBackends backends = CinnamonBackends.starter(CinnamonMeta.fromConfig(config), config,
                new DefaultStandardOutLoggingProvider(LogLevel.INFO)).get();
        Identity application = backends.getCinnamonMeta().getApplicationIdentity();

        // With PrintingBackend as the only backend, these two calls print "counter requests +1"
        // and "counter requests +2"; the no-argument increment goes through increment(1).
        Counter requests = backends.metricsFor(application).createCounter(new Descriptor.Builder().withKey("requests").build());
        requests.increment();
        requests.increment(2);

        // A TreeMap keeps the fields in key order, so the printed map reads {outcome=ok,
        // user=ada}.
        Map<String, Object> fields = new TreeMap<>();
        fields.put("user", "ada");
        fields.put("outcome", "ok");
        backends.eventsFor(application).createInfo(new Descriptor.Builder().withKey("login").build()).fire(fields);

        ForkJoinPool pool = new ForkJoinPool(2);
        // The instruments are registered through the application's metric factory, so any long
        // providing gauge they create lands in PrintingBackend's gauges map and shows up in the
        // report below.
        ExecutorServiceInstruments instruments = ExecutorServiceInstruments.monitor(
                backends.metricsFor(application), ExecutorServiceInstruments.createMeta(config), pool);
        ((PrintingBackend) backends.getBackends().get(0)).report();
        // Instruments are released while the pool they watch is still alive, and the backends are
        // shut down only after both.
        instruments.destroy();
        pool.shutdown();

        // As the tests check for their own producer, shutdown stops the producers, shuts down each
        // backend and clears the global registration; here ExampleProducer prints "producer
        // stopped".
        CinnamonBackends.shutdown(backends);
    }

    /**
     * The example's own backend: prints each metric update and event, and the long gauges when
     * asked to report.
     */
    public static class PrintingBackend extends Backend {
        /**
         * Keyed by descriptor key and shared by every PrintingMetrics this backend creates,
         * whatever the identity; a TreeMap makes report print in key order. A second gauge with
         * the same key replaces the first provider.
         */
        private final Map<String, LongValueProvider> gauges = new TreeMap<>();

        public PrintingBackend(CinnamonMeta meta) {
            System.out.println("backend created for " + meta.getApplicationIdentity().getName());
        }

        /**
         * Calls each provider at the moment of reporting, so the values are current rather than
         * those at gauge creation.
         */
        void report() {
            gauges.forEach((key, provider) -> System.out.println("gauge " + key + " = " + provider.currentValue()));
        }

        @Override
        public List<MetricBackend> createMetricBackends() {
            return Collections.singletonList(identity -> new PrintingMetrics());
        }

        @Override
        public List<EventBackend> createEventBackends() {
            return Collections.singletonList(new EventBackend() {
                @Override
                public EventFactory eventsFor(Identity identity) {
                    return new EventFactory() {
                        @Override
                        public Event createEvent(Descriptor descriptor, Event.Severity severity) {
                            // Every event is enabled and printed with its key, severity and
                            // fields; destroying it does nothing.
                            return new Event() {
                                public boolean isEnabled() { return true; }
                                public void fire(Map<String, Object> f) { System.out.println("event " + descriptor.getKey() + " " + severity + " " + f); }
                                public void destroy() {}
                            };
                        }
                    };
                }
            });
        }

        /**
         * Prints counters and keeps long providing gauges; the example uses no other metric.
         */
        private class PrintingMetrics implements MetricFactory {
            public Counter createCounter(Descriptor d) {
                return new Counter() {
                    public void increment(long value) { System.out.println("counter " + d.getKey() + " +" + value); }
                    public void increment() { increment(1); }
                    public void decrement(long value) { System.out.println("counter " + d.getKey() + " -" + value); }
                    public void decrement() { decrement(1); }
                    public void destroy() {}
                };
            }

            public ProvidingGaugeLong createProvidingGaugeLong(Descriptor d, LongValueProvider provider) {
                gauges.put(d.getKey(), provider);
                // Destroying the returned gauge removes whatever provider is under the key, even
                // one put there by a later gauge with the same key.
                return () -> gauges.remove(d.getKey());
            }

            /**
             * Other metric kinds get the NONE instances, so their updates are dropped.
             */
            public GaugeLong createGaugeLong(Descriptor d) { return GaugeLong.NONE; }
            public GaugeDouble createGaugeDouble(Descriptor d) { return GaugeDouble.NONE; }
            public ProvidingGaugeDouble createProvidingGaugeDouble(Descriptor d, DoubleValueProvider p) { return ProvidingGaugeDouble.NONE; }
            public Rate createRate(Descriptor d) { return Rate.NONE; }
            public Recorder createRecorder(Descriptor d) { return Recorder.NONE; }
        }
    }

    /**
     * The example's own producer: it is handed the backends when made, and says when it stops.
     */
    public static class ExampleProducer implements Producer {
        /**
         * Receives the Backends collection once the backends exist; with this example's settings
         * it prints "producer started with 1 backend(s)".
         */
        public ExampleProducer(Backends backends) {
            System.out.println("producer started with " + backends.getBackends().size() + " backend(s)");
        }

        @Override
        public void stop() { System.out.println("producer stopped"); }
    }
}
