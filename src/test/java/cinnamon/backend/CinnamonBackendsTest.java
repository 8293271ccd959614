/*
 * Starts the library through RecordingBackend.start with two recording backends and checks what
 * reaches them. Covered are start-up and shutdown of backends and producers, the global
 * registration, metric and event fan-out per identity, disabled descriptors and the event rate
 * limiters. Each test starts from an empty global slot and shuts down what it starts, so later
 * tests see no registered instance.
 */
package cinnamon.backend;

import com.calvotor.cinnamon.backend.GlobalBackends;
import com.calvotor.cinnamon.event.Event;
import com.calvotor.cinnamon.event.EventFactory;
import com.calvotor.cinnamon.meta.Descriptor;
import com.calvotor.cinnamon.meta.Identity;
import com.calvotor.cinnamon.metric.Counter;
import com.calvotor.cinnamon.metric.GaugeDouble;
import com.calvotor.cinnamon.metric.GaugeLong;
import com.calvotor.cinnamon.metric.MetricFactory;
import com.calvotor.cinnamon.metric.ProvidingGaugeDouble;
import com.calvotor.cinnamon.metric.ProvidingGaugeLong;
import com.calvotor.cinnamon.metric.Rate;
import com.calvotor.cinnamon.metric.Recorder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import static cinnamon.backend.RecordingBackend.TWO_BACKENDS;
import static cinnamon.backend.RecordingBackend.backend;
import static cinnamon.backend.RecordingBackend.start;
import static org.junit.jupiter.api.Assertions.*;

class CinnamonBackendsTest {
    private static final Identity SVC = Identity.ofGroup("svc");
    private static final Map<String, Object> FIELDS = Collections.singletonMap("n", 1);

    private static Descriptor descriptor(String key, String... hints) {
        return new Descriptor.Builder().withKey(key).withHints(hints).build();
    }

    private static void fire(Event event, int times) {
        for (int i = 0; i < times; i++) event.fire(FIELDS);
    }

    @BeforeEach
    void clearGlobal() { GlobalBackends.remove(); }

    @Test
    void startsNamedBackendsAndProducersAndShutsThemDown() {
        // STOPS counts across all tests, so the check below compares against this starting value.
        int stops = RecordingProducer.STOPS.get();
        CinnamonBackends[] started = new CinnamonBackends[1];
        // Standard out is captured to see the error logged for the backend whose class cannot be
        // loaded.
        String out = RecordingBackend.stdout(() -> started[0] = start(TWO_BACKENDS
                + "cinnamon.backends = [one, missing, two]\n"
                + "cinnamon.missing.backend-class = no.such.Backend\n"
                + "cinnamon.producers = [events]\n"
                + "cinnamon.events.producer-class = cinnamon.backend.RecordingProducer\n"));
        CinnamonBackends b = started[0];

        // The unloadable class is logged and skipped rather than stopping start-up, which is why
        // two backends remain.
        assertTrue(out.contains("ERROR") && out.contains("Backend 'missing'") && out.contains("no.such.Backend"), out);
        assertEquals(2, b.getBackends().size());
        assertSame(b, GlobalBackends.get());
        for (int i = 0; i < 2; i++) {
            assertTrue(backend(b, i).started);
            // Both backends receive the same meta instance as the started CinnamonBackends.
            assertSame(b.getCinnamonMeta(), backend(b, i).meta);
            // the producer's event, fired while it was made, reached every event backend
            assertEquals(Collections.singletonList(b.getCinnamonMeta().getApplicationIdentity().getName()
                    + " producer fire {made=true}"), backend(b, i).received);
        }

        CinnamonBackends.shutdown(b);
        assertEquals(stops + 1, RecordingProducer.STOPS.get());
        assertTrue(backend(b, 0).shutDown && backend(b, 1).shutDown);
        assertNull(GlobalBackends.get());
    }

    @Test
    void instrumentationOffThrowsAndRegistersNothing() {
        // With instrumentation off, start throws and nothing is left registered.
        assertThrows(DisabledException.class, () -> start(TWO_BACKENDS + "cinnamon.instrumentation = off"));
        assertNull(GlobalBackends.get());
    }

    @Test
    void shuttingDownAnOlderInstanceLeavesTheRegisteredOne() {
        CinnamonBackends first = start(TWO_BACKENDS);
        CinnamonBackends second = start(TWO_BACKENDS);
        // The first started instance keeps the global slot; shutting down the later one leaves it,
        // and only shutting down the registered one clears it.
        assertSame(first, GlobalBackends.get());
        CinnamonBackends.shutdown(second);
        assertSame(first, GlobalBackends.get());
        CinnamonBackends.shutdown(first);
        assertNull(GlobalBackends.get());
    }

    @Test
    void metricsReachEveryBackend() {
        CinnamonBackends b = start(TWO_BACKENDS);
        MetricFactory f = b.metricsFor(SVC);
        f.createCounter(descriptor("c")).increment(5);
        f.createGaugeLong(descriptor("gl")).set(7);
        f.createGaugeDouble(descriptor("gd")).set(1.5);
        // Providing gauges record no call in received; the backend only stores the provider, which
        // read calls later and which gives 3.
        f.createProvidingGaugeLong(descriptor("pl"), () -> 3);
        f.createProvidingGaugeDouble(descriptor("pd"), () -> 0.5);
        f.createRate(descriptor("r")).mark(2);
        f.createRecorder(descriptor("rec")).record(9);
        // With a list of identities, one counter call is recorded once per identity, in list
        // order.
        b.metricsFor(Arrays.asList(SVC, Identity.ofGroup("other"))).createCounter(descriptor("both")).increment();

        for (int i = 0; i < 2; i++) {
            assertEquals(Arrays.asList("svc c increment 5", "svc gl set 7", "svc gd set 1.5", "svc r mark 2",
                    "svc rec record 9", "svc both increment", "other both increment"), backend(b, i).received);
            assertEquals(3L, backend(b, i).read("pl"));
        }

        // A disabled descriptor gives the NONE instance of each metric kind.
        Descriptor off = descriptor("off").builder().setEnabled(false).build();
        assertSame(Counter.NONE, f.createCounter(off));
        assertSame(GaugeLong.NONE, f.createGaugeLong(off));
        assertSame(GaugeDouble.NONE, f.createGaugeDouble(off));
        assertSame(ProvidingGaugeLong.NONE, f.createProvidingGaugeLong(off, () -> 1));
        assertSame(ProvidingGaugeDouble.NONE, f.createProvidingGaugeDouble(off, () -> 1));
        assertSame(Rate.NONE, f.createRate(off));
        assertSame(Recorder.NONE, f.createRecorder(off));
        CinnamonBackends.shutdown(b);

        // With an empty backend list, the factories returned are the shared NONE instances, for
        // one identity or several.
        CinnamonBackends none = start("cinnamon.backends = []");
        assertSame(MetricFactory.NONE, none.metricsFor(SVC));
        assertSame(MetricFactory.NONE, none.metricsFor(Arrays.asList(SVC, SVC)));
        assertSame(EventFactory.NONE, none.eventsFor(SVC));
        CinnamonBackends.shutdown(none);
    }

    @Test
    void eventsReachEveryBackendWithinTheirLimits() {
        // Every passing event also counts against the global limiter, here four per hour across
        // all identities. The default limiter passes every second event, and its at-most = 1 over
        // a zero window does not stop the 3rd, 5th and 7th plain events. The hint rate:limits.once
        // makes the once event use the limits.once block instead of the default.
        CinnamonBackends b = start(TWO_BACKENDS
                + "cinnamon.meta.events.rate.global { every = 1, at-most = 4, at-most-every = 1h }\n"
                + "cinnamon.meta.events.rate.default { every = 2, at-most = 1, at-most-every = 0 }\n"
                + "limits.once { every = 1, at-most = 1, at-most-every = 1h }\n");
        EventFactory f = b.eventsFor(SVC);
        Event plain = f.createInfo(descriptor("plain"));
        Event once = f.createWarning(descriptor("once", "rate:limits.once"));
        fire(plain, 3); // every 2nd passes the default limiter: global 2
        fire(once, 3);  // its own limiter lets one an hour through: global 3
        fire(plain, 4); // the default lets the 5th and 7th through, the global limiter only the 5th
        assertSame(Event.NONE, f.createError(descriptor("off").builder().setEnabled(false).build()));
        // By now the global limiter has passed four events (plain 1st, plain 3rd, once 1st, plain
        // 5th), so this event arrives as limited for both identities: the global count is shared
        // across identities.
        b.eventsFor(Arrays.asList(SVC, Identity.ofGroup("other"))).createInfo(descriptor("both")).fire(FIELDS);

        for (int i = 0; i < 2; i++) {
            // Rejected events are not dropped: each backend still gets them through fireLimited,
            // recorded as limited.
            assertEquals(Arrays.asList("svc plain fire {n=1}", "svc plain limited {n=1}", "svc plain fire {n=1}",
                    "svc once fire {n=1}", "svc once limited {n=1}", "svc once limited {n=1}",
                    "svc plain limited {n=1}", "svc plain fire {n=1}", "svc plain limited {n=1}", "svc plain limited {n=1}",
                    "svc both limited {n=1}", "other both limited {n=1}"), backend(b, i).received);
        }
        CinnamonBackends.shutdown(b);
    }
}
