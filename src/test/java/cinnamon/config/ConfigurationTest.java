/*
 * Exercises the static readers of Configuration and its reflective creation of instances from a
 * list of names. The first test runs every reader against a null config and against a parsed
 * config that lacks the path, and expects each to return the same empty or zero default. The
 * second test lists part names under "base.list". For each name, the class under
 * "base.<name>.class" is loaded and built with the argument pairs returned by the lambda. Parts
 * that fail print ERROR lines to captured standard out and do not throw.
 */
package cinnamon.config;

import cinnamon.backend.RecordingBackend;
import cinnamon.datastructure.Pair;
import com.calvotor.cinnamon.logging.DefaultStandardOutLoggingProvider;
import com.calvotor.cinnamon.logging.LogLevel;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class ConfigurationTest {

    /**
     * Made records which constructor ran, so the assertions can tell whether the argument pairs
     * reached the two-argument constructor or the no-argument one was used.
     */
    public static class Made {
        public final String how;
        public Made() { how = "no arguments"; }
        public Made(String name) { how = name; }
        public Made(String name, Integer number) { how = name + number; }
    }

    /**
     * Failing throws from its constructor, so creation fails only after the class has been found
     * and loaded.
     */
    public static class Failing {
        public Failing() { throw new IllegalStateException("cannot start"); }
    }

    /**
     * Unfed only has a Long constructor, and "unfed" is offered no arguments, so no matching
     * constructor exists for it.
     */
    public static class Unfed {
        public Unfed(Long value) {}
    }

    @Test
    void readersGiveDefaultsForNullConfigsAndMissingPaths() {
        Config config = ConfigFactory.parseString("s = x, l = [b, a, b], m { k = v, n = 1 }, d = 2ms, i = 3");
        // Each reader runs once with a null config and once with a config missing "no", and both
        // runs must give the same default.
        for (Config c : Arrays.asList(null, config)) {
            assertNull(Configuration.getConfig(c, "no"));
            assertNull(Configuration.getString(c, "no"));
            assertEquals("dflt", Configuration.getString(c, "no", "dflt"));
            assertEquals("made", Configuration.getString(c, "no", () -> "made"));
            assertEquals(Collections.emptyList(), Configuration.getStringList(c, "no"));
            assertEquals(Collections.emptySet(), Configuration.getStringListDistinct(c, "no"));
            assertEquals(Collections.emptyMap(), Configuration.getStringMap(c, "no"));
            assertFalse(Configuration.getBoolean(c, "no"));
            assertEquals(0, Configuration.getInt(c, "no"));
            assertEquals(0, Configuration.getLong(c, "no"));
            assertEquals(0.0, Configuration.getDouble(c, "no"));
            assertEquals(0, Configuration.getDuration(c, "no", TimeUnit.NANOSECONDS));
        }
        // The supplier throws, so this also proves that the fallback is evaluated only when the
        // path is missing.
        assertEquals("x", Configuration.getString(config, "s", () -> { throw new AssertionError("called"); }));
        // Duplicates are dropped and first-seen order is kept: [b, a, b] becomes b, then a.
        assertEquals(Arrays.asList("b", "a"), new ArrayList<>(Configuration.getStringListDistinct(config, "l")));
        assertEquals("v", Configuration.getStringMap(config, "m").get("k"));
        // The numeric value 1 in the object comes back as the string "1".
        assertEquals("1", Configuration.getStringMap(config, "m").get("n"));
        // 2ms read in nanoseconds is 2 × 1,000,000 = 2,000,000.
        assertEquals(2_000_000, Configuration.getDuration(config, "d", TimeUnit.NANOSECONDS));
        assertEquals(3.0, Configuration.getDouble(config, "i"));
    }

    @Test
    void createsWhatItCanAndLogsTheRest() {
        Config config = ConfigFactory.parseString("base.list = [first, unknown, nokey, failing, unfed, second]\n"
                + "base.first.class = \"cinnamon.config.ConfigurationTest$Made\"\n"
                + "base.unknown.class = no.such.Type\n"
                + "base.failing.class = \"cinnamon.config.ConfigurationTest$Failing\"\n"
                + "base.unfed.class = \"cinnamon.config.ConfigurationTest$Unfed\"\n"
                + "base.second.class = \"cinnamon.config.ConfigurationTest$Made\"\n");
        List<List<Made>> made = new ArrayList<>();
        // The lambda gives "first" the pairs (String "first", Integer 1), which match Made(String,
        // Integer), and gives every other name no arguments.
        String out = RecordingBackend.stdout(() -> made.add(Configuration.<Made>createInstancesFromKey("Part", config,
                "base", "list", "class", getClass().getClassLoader(),
                new DefaultStandardOutLoggingProvider(LogLevel.INFO).get(Configuration.class),
                name -> name.equals("first")
                        ? Arrays.asList(Pair.of(String.class, name), Pair.of(Integer.class, 1))
                        : Collections.emptyList())));

        // Of the six listed names, only first and second yield instances. Unknown, nokey (no class
        // path), failing and unfed are skipped.
        assertEquals(2, made.get(0).size());
        // "first" + 1 concatenates to "first1".
        assertEquals("first1", made.get(0).get(0).how);
        assertEquals("no arguments", made.get(0).get(1).how);
        for (String expected : new String[]{"Part 'unknown'", "no.such.Type", "Part 'nokey'", "Part 'failing'",
                "cannot start", "Part 'unfed'"}) {
            assertTrue(out.contains(expected), expected + " in " + out);
        }
        // Splitting on the marker gives one more piece than there are markers, so this means
        // exactly four ERROR lines, one each for unknown, nokey, failing and unfed.
        assertEquals(4, out.split("\\[ERROR\\]").length - 1);
        // With an empty config the list path is absent, and the call returns an empty list without
        // throwing even though the logger is null.
        assertEquals(Collections.emptyList(), Configuration.createInstancesFromKey("Part", ConfigFactory.empty(),
                "base", "list", "class", getClass().getClassLoader(), null, name -> Collections.emptyList()));
    }
}
