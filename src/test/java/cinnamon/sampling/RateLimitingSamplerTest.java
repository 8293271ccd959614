/*
 * Tests RateLimitingSampler.creator, which reads a method name and its settings and returns a
 * sampler: always, never, every Nth (count), a limit per interval (time), or adaptive. A fake
 * NanoClock returns the field now, so the time and adaptive cases can be stepped exactly. The
 * samples helper records a Y/n pattern.
 */
package cinnamon.sampling;

import cinnamon.time.NanoClock;
import com.typesafe.config.ConfigFactory;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RateLimitingSamplerTest {
    private long now;
    private final NanoClock clock = new NanoClock() {
        @Override
        public long now() { return now; }
    };

    private RateLimitingSampler create(String settings) {
        return RateLimitingSampler.creator(ConfigFactory.parseString(settings), clock).create();
    }

    private static String samples(RateLimitingSampler sampler, int n) {
        StringBuilder pattern = new StringBuilder();
        for (int i = 0; i < n; i++) pattern.append(sampler.sample() ? 'Y' : 'n');
        return pattern.toString();
    }

    @Test
    void eachMethodFromSettings() {
        now = 5;
        // Method names match regardless of case, as ALWAYS and never both work.
        RateLimitingSampler always = create("method = ALWAYS");
        assertFalse(always.isSampled());
        assertEquals("YYY", samples(always, 3));
        // The timestamp reports the clock value, 5.
        assertEquals(5, always.timestamp());
        assertEquals("nnn", samples(create("method = never"), 3));

        RateLimitingSampler count = create("method = count, count.every = 3");
        // With every = 3, uses 1, 4 and 7 are sampled.
        assertEquals("YnnYnnY", samples(count, 7));
        assertEquals(3, count.count());
        // every = 1 gives a plain AlwaysSampler rather than a count sampler.
        assertEquals(RateLimitingSampler.AlwaysSampler.class, create("method = count, count.every = 1").getClass());

        now = 0;
        // Two samples are allowed per 100 ns. A sample at exactly 100 is still refused, and at 101
        // the allowance is back.
        RateLimitingSampler time = create("method = time, time { limit = 2, every = 100ns }");
        assertEquals("YYn", samples(time, 3));
        now = 100;
        assertEquals("n", samples(time, 1));
        now = 101;
        assertEquals("YYn", samples(time, 3));
        assertEquals(1, time.count());

        now = 0;
        RateLimitingSampler adaptive = create("method = adaptive,"
                + " adaptive { target = 1000ns, weighting = 1.0, min-every = 1, max-every = 100 }");
        now = 100;
        assertTrue(adaptive.sample());
        // After the first sample at 100, the next nine are refused and the tenth is taken.
        assertEquals("nnnnnnnnnY", samples(adaptive, 10));
        assertEquals(10, adaptive.count());
    }

    @Test
    void zeroOrMissingValuesNeverSample() {
        // A zero or missing count, limit, interval or adaptive target gives the shared NEVER,
        // while an unknown method gives an always sampler.
        assertSame(RateLimitingSampler.NEVER, create("method = count"));
        assertSame(RateLimitingSampler.NEVER, create("method = count, count.every = 0"));
        assertSame(RateLimitingSampler.NEVER, create("method = time, time { limit = 0, every = 1s }"));
        assertSame(RateLimitingSampler.NEVER, create("method = time, time { limit = 5 }"));
        assertSame(RateLimitingSampler.NEVER, create("method = adaptive, adaptive { min-every = 1, max-every = 9 }"));
        assertEquals(RateLimitingSampler.AlwaysSampler.class, create("method = unknown").getClass());
    }
}
