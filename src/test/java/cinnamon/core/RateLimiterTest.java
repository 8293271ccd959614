/*
 * Tests RateLimiter, which allows every Nth use and at most a given number of uses per period. The
 * uses helper records a Y/n pattern for n calls to use(). The atTestTime helper overrides now() to
 * read the static field, so period boundaries can be stepped exactly. Also checks argument bounds,
 * and fromConfig, which warns and returns ALWAYS when given a logger but throws without one.
 */
package cinnamon.core;

import cinnamon.backend.RecordingBackend;
import com.calvotor.cinnamon.logging.DefaultStandardOutLoggingProvider;
import com.calvotor.cinnamon.logging.LogLevel;
import com.calvotor.cinnamon.logging.Logger;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RateLimiterTest {
    /** The time that the test's limiters read. */
    private static long now;
    /** A period that is a whole number of the limiter's time units (2^19 ns). */
    private static final long PERIOD = 1024L << 19;

    /**
     * The anonymous subclass reads the shared static now. Each test must set it before the first
     * use, or a value left by another test applies.
     */
    private static RateLimiter atTestTime(int every, int atMost, long start) {
        return new RateLimiter(every, atMost, PERIOD, start) {
            @Override
            protected long now() { return now; }
        };
    }

    private static String uses(RateLimiter limiter, int n) {
        StringBuilder pattern = new StringBuilder();
        for (int i = 0; i < n; i++) pattern.append(limiter.use() ? 'Y' : 'n');
        return pattern.toString();
    }

    @Test
    void everyNthUseWithOwnCountersPerDuplicate() {
        RateLimiter every3 = RateLimiter.create(3, 1, 0, 0);
        assertEquals("Ynn", uses(every3, 3));
        // The duplicate equals the original but counts on its own. It starts fresh with YnnYn,
        // while every3, already three uses in, continues with uses 4 to 7 as YnnY.
        RateLimiter duplicate = every3.duplicate();
        assertEquals(every3, duplicate);
        assertEquals("YnnYn", uses(duplicate, 5));
        assertEquals("YnnY", uses(every3, 4));
        // With every set to 1 and a zero period, create returns the shared ALWAYS instance, and
        // the at-most value of 5 has no effect.
        assertSame(RateLimiter.ALWAYS, RateLimiter.create(1, 5, 0, 0));
        assertEquals("YYY", uses(RateLimiter.ALWAYS, 3));
    }

    @Test
    void atMostPerPeriodRollsOverToTheNextPeriod() {
        now = 0;
        RateLimiter limiter = atTestTime(1, 2, 0);
        // Two uses are allowed per period, so the third is refused.
        assertEquals("YYn", uses(limiter, 3));
        // PERIOD - 1 still lies inside the first period, so the allowance is still spent.
        now = PERIOD - 1;
        assertEquals("n", uses(limiter, 1));
        now = PERIOD;
        assertEquals("YYn", uses(limiter, 3));
        // Jumping ahead four periods and landing mid-period still gives a fresh allowance of two.
        now = 5 * PERIOD + PERIOD / 2;
        assertEquals("YYn", uses(limiter, 3));
        // 6 × PERIOD - 1 is in the same period as 5.5 × PERIOD, so that period's two uses are
        // already spent.
        now = 6 * PERIOD - 1;
        assertEquals("n", uses(limiter, 1));

        now = 10 * PERIOD;
        RateLimiter both = atTestTime(2, 2, 0);
        // Only odd uses pass the every-2 rule. Uses 1 and 3 spend the at-most 2, so use 5 is
        // refused as well.
        assertEquals("YnYnnn", uses(both, 6));
        now = 11 * PERIOD;
        // The every-2 count carries across periods: uses 7 and 9 of the limiter pass and use 8 is
        // refused.
        assertEquals("YnY", uses(both, 3));
    }

    @Test
    void badValuesThrow() {
        assertThrows(IllegalArgumentException.class, () -> RateLimiter.create(0, 1, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> RateLimiter.create(1, 0, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> RateLimiter.create(1, 524_288, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> RateLimiter.create(1, 1, -1, 0));
        assertThrows(IllegalArgumentException.class, () -> RateLimiter.create(1, 1, 524_287, 0));
        assertNotSame(RateLimiter.ALWAYS, RateLimiter.create(1, 524_287, 524_288, 0));
    }

    @Test
    void fromConfigWithALoggerWarnsAndFallsBackToAlways() {
        Config config = ConfigFactory.parseString("good { every = 2, at-most = 1, at-most-every = 0 }\n"
                + "bad { every = 0, at-most = 1, at-most-every = 0 }\n");
        Logger logger = new DefaultStandardOutLoggingProvider(LogLevel.WARN).get(RateLimiterTest.class);
        // The start value 7 takes part in equality, so it must be passed through from fromConfig.
        assertEquals(RateLimiter.create(2, 1, 0, 7), RateLimiter.fromConfig(config, "good", 7, logger));

        RateLimiter[] limiters = new RateLimiter[2];
        String out = RecordingBackend.stdout(() -> {
            limiters[0] = RateLimiter.fromConfig(config, "bad", 0, logger);
            limiters[1] = RateLimiter.fromConfig(config, "missing", 0, logger);
        });
        assertSame(RateLimiter.ALWAYS, limiters[0]);
        assertSame(RateLimiter.ALWAYS, limiters[1]);
        // The warning names both the broken rule and the path, and the missing path is reported
        // too.
        assertTrue(out.contains("[WARN]") && out.contains("every is 0") && out.contains("at path bad"), out);
        assertTrue(out.contains("missing"), out);
        // The overload without a logger throws on the same bad settings instead of falling back.
        assertThrows(IllegalArgumentException.class, () -> RateLimiter.fromConfig(config, "bad", 0));
    }
}
