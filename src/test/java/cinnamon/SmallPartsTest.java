/*
 * Unit tests for small pieces on their own: the per-thread lazy value, per-key metrics and the
 * fan-out factories that feed several backends, the first-wins global backends slot, and timestamp
 * conversions. The fan-out part builds two RecordingBackends by hand and reads their received
 * lists.
 */
package cinnamon;

import cinnamon.backend.CinnamonBackends;
import cinnamon.backend.RecordingBackend;
import cinnamon.core.LazyThreadLocal;
import cinnamon.event.MultiEventFactory;
import cinnamon.metric.MultiDimMetric;
import cinnamon.metric.MultiMetricFactory;
import cinnamon.time.NanoClock;
import cinnamon.time.Timestamp;
import com.calvotor.cinnamon.backend.GlobalBackends;
import com.calvotor.cinnamon.event.Event;
import com.calvotor.cinnamon.event.EventFactory;
import com.calvotor.cinnamon.logging.DefaultStandardOutLoggingProvider;
import com.calvotor.cinnamon.logging.LogLevel;
import com.calvotor.cinnamon.meta.CinnamonMeta;
import com.calvotor.cinnamon.meta.Descriptor;
import com.calvotor.cinnamon.meta.Identity;
import com.calvotor.cinnamon.metric.Counter;
import com.calvotor.cinnamon.metric.GaugeLong;
import com.calvotor.cinnamon.metric.MetricFactory;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class SmallPartsTest {

    @Test
    void lazyThreadLocalMakesOneValuePerThreadOnFirstGet() throws Exception {
        AtomicInteger made = new AtomicInteger();
        // The counter shows when a value is made: nothing at creation, one per thread on first
        // get, and a fresh one after remove.
        LazyThreadLocal<Integer> local = LazyThreadLocal.withInitial(made::incrementAndGet);
        assertEquals(0, made.get());
        assertEquals(1, local.get());
        assertEquals(1, local.get());
        int[] other = new int[1];
        Thread thread = new Thread(() -> other[0] = local.get());
        thread.start();
        thread.join();
        assertEquals(2, other[0]);
        local.remove();
        assertEquals(3, local.get());
        // Without an initial supplier, get gives null.
        assertNull(new LazyThreadLocal<String>().get());
    }

    @Test
    void multiDimMetricsAndFanOut() {
        List<String> destroyed = new ArrayList<>();
        // Each key's counter records its key on destroy, so the list shows which metrics
        // perKey.destroy reached.
        MultiDimMetric<String, Counter> perKey = new MultiDimMetric.Impl<String, Counter>() {
            @Override
            protected Counter createMetric(String key) {
                return new Counter() {
                    public void increment(long value) {}
                    public void increment() {}
                    public void decrement(long value) {}
                    public void decrement() {}
                    public void destroy() { destroyed.add(key); }
                };
            }
        };
        assertSame(perKey.get("a"), perKey.get("a"));
        assertNotSame(perKey.get("a"), perKey.get("b"));
        perKey.destroy();
        // Sorted because the test does not rely on the order in which perKey destroys its metrics.
        Collections.sort(destroyed);
        assertEquals(Arrays.asList("a", "b"), destroyed);
        // single hands back the one wrapped metric for every key.
        assertSame(Counter.NONE, MultiDimMetric.<String, Counter>single(Counter.NONE).get("any"));

        // Null meta and config are enough here, as the constructor only stores the meta.
        RecordingBackend one = new RecordingBackend(null, null);
        RecordingBackend two = new RecordingBackend(null, null);
        Identity id = Identity.ofGroup("g");
        Descriptor d = new Descriptor.Builder().withKey("k").build();
        MetricFactory metrics = new MultiMetricFactory(Arrays.asList(
                one.createMetricBackends().get(0).metricsFor(id), two.createMetricBackends().get(0).metricsFor(id)));
        GaugeLong gauge = metrics.createGaugeLong(d);
        gauge.set(4);
        gauge.destroy();
        EventFactory events = new MultiEventFactory(Arrays.asList(
                one.createEventBackends().get(0).eventsFor(id), EventFactory.NONE));
        Event event = events.createInfo(d);
        assertTrue(event.isEnabled());
        event.fire(Collections.singletonMap("f", 1));
        event.fireLimited(() -> Collections.singletonMap("f", 2));
        // The NONE factory takes the event calls the second backend would otherwise have had, so
        // only the first records them; the fireLimited supplier has been called, since its map
        // reaches the backend as {f=2}.
        assertEquals(Arrays.asList("g k set 4", "g k destroy", "g k fire {f=1}", "g k limited {f=2}"), one.received);
        assertEquals(Arrays.asList("g k set 4", "g k destroy"), two.received);
        // With only NONE behind it, the fan-out event reports itself disabled.
        assertFalse(new MultiEventFactory(Collections.singletonList(EventFactory.NONE)).createInfo(d).isEnabled());
    }

    @Test
    void globalBackendsFirstSetWinsUntilRemoved() {
        // Cleared first so a registration left by another test cannot decide the outcome.
        GlobalBackends.remove();
        Config config = ConfigFactory.load();
        CinnamonMeta meta = CinnamonMeta.fromConfig(config);
        DefaultStandardOutLoggingProvider logging = new DefaultStandardOutLoggingProvider(LogLevel.INFO);
        CinnamonBackends first = new CinnamonBackends(meta, config, logging);
        CinnamonBackends second = new CinnamonBackends(meta, config, logging);
        GlobalBackends.set(first);
        // The second set is ignored while first holds the slot; only after remove can second take
        // it.
        GlobalBackends.set(second);
        assertSame(first, GlobalBackends.get());
        GlobalBackends.remove();
        assertNull(GlobalBackends.get());
        GlobalBackends.set(second);
        assertSame(second, GlobalBackends.get());
        GlobalBackends.remove();
    }

    @Test
    void timestampsAndClock() {
        long before = Timestamp.now();
        assertTrue(NanoClock.SYSTEM.now() - before >= 0);
        assertEquals(Long.MIN_VALUE, Timestamp.none());
        // 1,999,999,999 ns truncates rather than rounds: 1 s, 1,999 ms and 1,999,999 µs.
        assertEquals(1, Timestamp.toSeconds(1_999_999_999));
        assertEquals(1_999, Timestamp.toMillis(1_999_999_999));
        assertEquals(1_999_999, Timestamp.toMicros(1_999_999_999));
    }
}
