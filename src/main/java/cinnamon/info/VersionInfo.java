package cinnamon.info;

import java.util.Collections;
import java.util.Map;

/**
 * VersionInfo is a simple class exposing version metadata
 *
 */
public class VersionInfo {

    /**
     * Return information about all versions of things.
     * @return version info as a map of keys to version strings
     */
    private static Map<String, String> getModuleVersions() {
        // Always returns the immutable empty map, so callers must not add to it and find no
        // version keys.
        return Collections.emptyMap();
    }

    /**
     * Return information about all versions of things.
     * @return version info as a map of keys to version strings
     */
    public static Map<String, String> getVersionInfo() {
        return getModuleVersions();
    }

    /**
     * Private constructor: the class only offers static access.
     */
    private VersionInfo() {}


}
