/*
 * Test backend whose metric and event factories record every call made on them, plus static
 * helpers that start the library from settings text and capture standard out. Metric factories are
 * dynamic proxies, so every create method and every metric method goes through the same two
 * handlers: the outer stores the descriptor and any provider by key, the inner appends a line to
 * received. start and shutdown only set flags the tests read.
 */
package cinnamon.backend;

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
import com.calvotor.cinnamon.metric.LongValueProvider;
import com.calvotor.cinnamon.metric.MetricBackend;
import com.calvotor.cinnamon.metric.MetricFactory;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test backend: its metric and event backends record each call as "identity-name key call [arg]".
 */
public class RecordingBackend extends Backend {
    /**
     * Settings for two instances of this class, named one and two; tests append further settings
     * after it.
     */
    public static final String TWO_BACKENDS = "cinnamon.backends = [one, two]\n"
            + "cinnamon.one.backend-class = cinnamon.backend.RecordingBackend\n"
            + "cinnamon.two.backend-class = cinnamon.backend.RecordingBackend\n";

    public final CinnamonMeta meta;
    public final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * Keyed by descriptor key, so a later metric with the same key replaces the earlier provider
     * or descriptor.
     */
    public final Map<String, Object> providers = new ConcurrentHashMap<>();
    public final Map<String, Descriptor> descriptors = new ConcurrentHashMap<>();
    public boolean started;
    public boolean shutDown;

    /**
     * The Config is accepted but not kept; only the meta is stored, and it may be null when a test
     * builds the backend by hand.
     */
    public RecordingBackend(CinnamonMeta meta, Config config) { this.meta = meta; }

    /** Starts the library from the given settings on top of the defaults, logging at INFO to standard out. */
    public static CinnamonBackends start(String settings) {
        Config config = ConfigFactory.parseString(settings).withFallback(ConfigFactory.load());
        return CinnamonBackends.starter(CinnamonMeta.fromConfig(config), config,
                new DefaultStandardOutLoggingProvider(LogLevel.INFO)).get();
    }

    public static RecordingBackend backend(Backends backends, int index) {
        return (RecordingBackend) backends.getBackends().get(index);
    }

    /**
     * Casts, so the key must hold a long provider; a double provider there throws
     * ClassCastException.
     */
    public long read(String key) { return ((LongValueProvider) providers.get(key)).currentValue(); }

    /** What the action prints on standard out. */
    public static String stdout(Runnable action) {
        // System.out is swapped for the whole JVM during the action, and the finally restores it
        // even when the action throws; anything any thread prints meanwhile is captured.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    @Override
    public void start() { started = true; }

    @Override
    public void shutdown() { shutDown = true; }

    @Override
    public List<MetricBackend> createMetricBackends() {
        return Collections.singletonList(identity -> (MetricFactory) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MetricFactory.class}, (factory, create, args) -> {
                    Descriptor d = (Descriptor) args[0];
                    descriptors.put(d.getKey(), d);
                    // Only the providing gauge methods pass a second argument, the value provider.
                    if (args.length > 1) providers.put(d.getKey(), args[1]);
                    String name = identity.getName() + " " + d.getKey() + " ";
                    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{create.getReturnType()},
                            (metric, call, values) -> {
                                // A no-argument call has null values, so it records just the
                                // method name, as in "svc both increment"; otherwise only the
                                // first argument is recorded, as in "svc c increment 5".
                                received.add(name + call.getName() + (values == null ? "" : " " + values[0]));
                                // Methods returning long get 0 so unboxing the result does not
                                // fail; any other return type gets null.
                                return call.getReturnType() == long.class ? 0L : null;
                            });
                }));
    }

    @Override
    public List<EventBackend> createEventBackends() {
        return Collections.singletonList(new EventBackend() {
            @Override
            public EventFactory eventsFor(Identity identity) {
                return new EventFactory() {
                    @Override
                    public Event createEvent(Descriptor d, Event.Severity severity) {
                        // The severity is not recorded, only identity name, key and which call was
                        // made.
                        String name = identity.getName() + " " + d.getKey() + " ";
                        return new Event() {
                            public boolean isEnabled() { return true; }
                            public void fire(Map<String, Object> fields) { received.add(name + "fire " + fields); }
                            public void fireLimited(Map<String, Object> fields) { received.add(name + "limited " + fields); }
                            public void destroy() { received.add(name + "destroy"); }
                        };
                    }
                };
            }
        });
    }
}
