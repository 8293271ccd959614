/*
 * Checks that VersionInfoMetric publishes a "versions" gauge reading 1. Its tags are the supplied
 * versions, kept only when the name is listed under cinnamon.meta.descriptor.versions.tags and the
 * value is non-empty. When the supplied versions change, the next read destroys the old gauge and
 * registers one with the new tags.
 */
package cinnamon.info;

import cinnamon.backend.CinnamonBackends;
import cinnamon.backend.RecordingBackend;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class VersionInfoMetricTest {

    @Test
    void gaugeCarriesAllowedVersionsAndIsReplacedOnChange() {
        // Only akka and scala are listed as allowed version names.
        CinnamonBackends b = RecordingBackend.start("cinnamon.backends = [one]\n"
                + "cinnamon.one.backend-class = cinnamon.backend.RecordingBackend\n"
                + "cinnamon.meta.descriptor.versions.tags { akka = \"\", scala = \"\" }\n");
        RecordingBackend backend = RecordingBackend.backend(b, 0);
        Map<String, String> versions = new HashMap<>();
        versions.put("akka", "2.6");
        versions.put("scala", "");
        versions.put("secret", "1.0");
        // The supplier copies the map on each call, so later puts are seen at the next read.
        new VersionInfoMetric(b, b.getCinnamonMeta(), () -> new HashMap<>(versions));

        // scala is dropped for its empty value, and secret is dropped for not being listed.
        assertEquals(Collections.singletonMap("akka", "2.6"), backend.descriptors.get("versions").getTags());
        assertEquals(1L, backend.read("versions"));
        assertTrue(backend.received.isEmpty());

        versions.put("akka", "2.7");
        // The read after the change is what triggers the destroy and the re-registration with akka
        // 2.7.
        assertEquals(1L, backend.read("versions"));
        assertEquals(Collections.singletonList(" versions destroy"), backend.received);
        assertEquals(Collections.singletonMap("akka", "2.7"), backend.descriptors.get("versions").getTags());

        new VersionInfoMetric(b);
        // A metric built with only the backends registers a versions gauge with no tags in this
        // setup.
        assertEquals(Collections.emptyMap(), backend.descriptors.get("versions").getTags());
        CinnamonBackends.shutdown(b);
    }
}
