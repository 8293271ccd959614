/*
 * Tests Descriptor: reading every field from a config path, the result when the path is missing,
 * and the Builder rules. Those rules cover unit suffixes, tag order and replacement, the enabled
 * flag, reuse of a builder after build, and unit type parsing.
 */
package com.calvotor.cinnamon.meta;

import cinnamon.backend.RecordingBackend;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static org.junit.jupiter.api.Assertions.*;

class DescriptorTest {

    @Test
    void readsEveryFieldFromSettings() {
        // The categories and hints contain duplicates, so the assertions can check how each
        // collapses them.
        Config config = ConfigFactory.parseString("d { key = k, name = n, group-name = g, categories = [a, b, a],"
                + " unit-type = Nanoseconds, unit-suffix = op, unit-plural-suffix = ops, tags { t = v },"
                + " hints = [h2, h1, h2], enabled = true }");
        Descriptor d = Descriptor.fromConfig(config, "d");
        assertEquals("k", d.getKey());
        assertEquals("n", d.getName());
        assertEquals("g", d.getGroupName());
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), d.getCategories());
        // "Nanoseconds" is parsed regardless of case to NANOSECONDS.
        assertEquals(Descriptor.UnitType.NANOSECONDS, d.getUnitType());
        assertEquals("op", d.getUnitSuffix());
        assertEquals("ops", d.getUnitPluralSuffix());
        assertEquals(Collections.singletonMap("t", "v"), d.getTags());
        // Hints keep first-seen order: [h2, h1, h2] becomes h2, then h1.
        assertEquals(Arrays.asList("h2", "h1"), Arrays.asList(d.getHints().toArray()));
        assertTrue(d.isEnabled());
        // builder() copies every field, so building it again gives an equal descriptor.
        assertEquals(d, d.builder().build());
    }

    @Test
    void missingPathPrintsAnErrorAndStillBuilds() {
        Descriptor[] built = new Descriptor[1];
        // A missing path prints an ERROR line naming the path and the Descriptor class. It still
        // returns a descriptor with no key, disabled, with unit type NONE.
        String out = RecordingBackend.stdout(() -> built[0] = Descriptor.fromConfig(ConfigFactory.empty(), "no.such"));
        assertTrue(out.startsWith("[ERROR]") && out.contains("no.such") && out.contains(Descriptor.class.getName()), out);
        assertFalse(built[0].hasKey());
        assertFalse(built[0].isEnabled());
        assertEquals(Descriptor.UnitType.NONE, built[0].getUnitType());
    }

    @Test
    void builderRules() {
        // An empty unit suffix does not replace "ms".
        Descriptor d = new Descriptor.Builder().withUnitSuffix("ms").withUnitSuffix("").withTag("a", "1")
                .withTag("b", "2").withTag("a", "3").build();
        assertEquals("ms", d.getUnitSuffix());
        // Putting "a" again keeps its first position and only updates the value to 3.
        assertEquals(Arrays.asList("a", "b"), Arrays.asList(d.getTags().keySet().toArray()));
        assertEquals("3", d.getTags().get("a"));
        // replaceAllTags drops every earlier tag.
        assertEquals(Collections.singletonMap("c", "4"), d.builder().replaceAllTags(Collections.singletonMap("c", "4")).build().getTags());
        // The enabled flag takes part in equality.
        assertNotEquals(d, d.builder().setEnabled(false).build());
        Descriptor.Builder reused = new Descriptor.Builder().withKey("r");
        Descriptor first = reused.build();
        // Changing the builder after build leaves the descriptor already built unchanged.
        reused.withTag("t", "v").withHints("h").withCategories("c");
        assertEquals(new Descriptor.Builder().withKey("r").build(), first);
        // "Custom" maps to CUSTOM, while an unknown name falls back to NONE.
        assertEquals(Descriptor.UnitType.CUSTOM, Descriptor.UnitType.fromString("Custom"));
        assertEquals(Descriptor.UnitType.NONE, Descriptor.UnitType.fromString("millis"));
    }
}
