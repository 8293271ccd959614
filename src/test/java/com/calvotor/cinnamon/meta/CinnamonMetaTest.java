/*
 * Tests CinnamonMeta.fromConfig, which builds the identity chain host, then application, then
 * cinnamon, from the cinnamon.host and cinnamon.application settings, along with the versions
 * descriptor. Also tests the RuntimeInformation helpers that find a main class from a command line
 * or the environment.
 */
package com.calvotor.cinnamon.meta;

import com.calvotor.cinnamon.info.RuntimeInformation;
import com.typesafe.config.ConfigFactory;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class CinnamonMetaTest {

    @Test
    void identitiesAndVersionsFromSettings() {
        // Falling back to the loaded config supplies every setting not given here.
        CinnamonMeta meta = CinnamonMeta.fromConfig(ConfigFactory.parseString(
                "cinnamon.host = box1\ncinnamon.application = shop").withFallback(ConfigFactory.load()));
        Identity host = meta.getHostIdentity();
        Identity application = meta.getApplicationIdentity();
        assertEquals("box1", host.getName());
        assertEquals("host", host.getCategory());
        // The host identity is unique and sits at the root of the chain.
        assertTrue(host.isUnique() && !host.hasParent());
        assertEquals("shop", application.getName());
        assertEquals("application", application.getKey());
        assertSame(host, application.getParent());
        assertSame(application, meta.getCinnamonIdentity().getParent());
        assertEquals("cinnamon", meta.getCinnamonIdentity().getCategory());
        assertEquals("versions", meta.getVersionsDescriptor().getKey());
        assertTrue(meta.getVersionsDescriptor().isEnabled());

        // Without host or application settings, the names come from the RuntimeInformation
        // defaults.
        CinnamonMeta defaults = CinnamonMeta.fromConfig(ConfigFactory.load());
        assertEquals(RuntimeInformation.getDefaultHostName(), defaults.getHostIdentity().getName());
        assertEquals(RuntimeInformation.getDefaultApplicationName(), defaults.getApplicationIdentity().getName());
    }

    @Test
    void mainClassDefaults() {
        // The first word of the command is taken as the main class. A first word ending in .jar
        // gives null, and so does an empty command.
        assertEquals("app.Main", RuntimeInformation.getMainClassFromCommand("app.Main --port 80"));
        assertNull(RuntimeInformation.getMainClassFromCommand("app.jar --port 80"));
        assertNull(RuntimeInformation.getMainClassFromCommand(""));

        Map<String, String> env = new HashMap<>();
        env.put("JAVA_MAIN_CLASS_9", "nine");
        // Among numbered JAVA_MAIN_CLASS_ variables the largest number wins. 10 beats 9, although
        // "10" sorts before "9" as text.
        env.put("JAVA_MAIN_CLASS_10", "ten");
        env.put("PATH", "/bin");
        assertEquals("ten", RuntimeInformation.getMainClassFromEnvironment(env));
        // The unnumbered variable takes precedence over all numbered ones.
        env.put("JAVA_MAIN_CLASS", "exact");
        assertEquals("exact", RuntimeInformation.getMainClassFromEnvironment(env));
        env.clear();
        assertNull(RuntimeInformation.getMainClassFromEnvironment(env));
    }
}
