/*
 * Checks RateAndFilterEventFactoryProvider, which wraps an event factory and limits each event
 * with a limiter chosen by its "rate:" hint. When the hinted path gives no usable limiter, it
 * warns and uses the default limiter instead. A descriptor that is disabled gives Event.NONE. The
 * wrapped factory comes from a RecordingBackend, whose received list gets one line for each fire
 * or limited call, payload included.
 */
package cinnamon.event;

import cinnamon.backend.RecordingBackend;
import com.calvotor.cinnamon.event.Event;
import com.calvotor.cinnamon.event.EventFactory;
import com.calvotor.cinnamon.logging.DefaultStandardOutLoggingProvider;
import com.calvotor.cinnamon.logging.LogLevel;
import com.calvotor.cinnamon.meta.Descriptor;
import com.calvotor.cinnamon.meta.Identity;
import com.typesafe.config.ConfigFactory;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.*;

class RateAndFilterEventFactoryTest {

    @Test
    void invalidRatePathWarnsAndUsesTheDefaultLimiter() {
        RecordingBackend backend = new RecordingBackend(null, null);
        // The global limiter allows every use, and the default allows every second use, so the
        // fire/limited pattern below comes from the default limiter.
        EventFactory factory = new RateAndFilterEventFactoryProvider(ConfigFactory.parseString(
                "cinnamon.meta.events.rate.global { every = 1, at-most = 1, at-most-every = 0 }\n"
                + "cinnamon.meta.events.rate.default { every = 2, at-most = 1, at-most-every = 0 }\n"
                + "bad { every = 1 }\n"),
                new DefaultStandardOutLoggingProvider(LogLevel.WARN))
                .wrap(backend.createEventBackends().get(0).eventsFor(Identity.NONE));

        Event[] events = new Event[2];
        String out = RecordingBackend.stdout(() -> {
            // "rate:bad" points at settings with only every, and "rate:" names an empty path.
            // Neither gives a limiter, so both events fall back to the default.
            events[0] = factory.createInfo(new Descriptor.Builder().withKey("a").withHints("rate:bad").build());
            events[1] = factory.createInfo(new Descriptor.Builder().withKey("b").withHints("rate:").build());
        });
        assertTrue(out.contains("[WARN]") && out.contains("bad") && out.contains("Using default rate limiter."), out);
        for (Event event : events) {
            // Three fires under every = 2 give fire, limited, fire for each event, and limited
            // calls still carry the payload.
            for (int i = 0; i < 3; i++) event.fire(() -> Collections.singletonMap("i", (Object) 1));
        }
        assertEquals(Arrays.asList(" a fire {i=1}", " a limited {i=1}", " a fire {i=1}",
                " b fire {i=1}", " b limited {i=1}", " b fire {i=1}"), backend.received);

        assertSame(Event.NONE, factory.createInfo(new Descriptor.Builder().withKey("off").setEnabled(false).build()));
    }
}
