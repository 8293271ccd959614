/*
 * Derives default host and application names from the running JVM and its environment. The host
 * name falls back from the resolved local host name to its address, then to "unknown". The
 * application name tries the launch command's first token, then JAVA_MAIN_CLASS environment
 * variables, then the runtime MXBean name.
 */
package com.calvotor.cinnamon.info;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

public class RuntimeInformation {

    private static final String JAVA_MAIN_CLASS = "JAVA_MAIN_CLASS";
    private static final String JAVA_MAIN_CLASS_PREFIX = "JAVA_MAIN_CLASS_";

    public static String getDefaultHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            try {
                return InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException e1) {
                return "unknown";
            }
        }
    }

    public static String getDefaultApplicationName() {
        // first step: infer main class from "sun.java.command."
        String fromCommand = getMainClassFromCommand(System.getProperty("sun.java.command"));
        if (fromCommand != null) return fromCommand;

        // second step: infer main class from environment
        String fromEnv = getMainClassFromEnvironment(System.getenv());
        if (fromEnv != null) return fromEnv;

        // fallback
        return ManagementFactory.getRuntimeMXBean().getName();
    }

    public static String getMainClassFromCommand(String cmdline) {
        if (cmdline == null || cmdline.isEmpty()) {
            return null;
        } else {
            // Example: "a.b.Main --port 80" gives "a.b.Main", while "app.jar x" gives null.
            String mainClass = cmdline.split(" ")[0];
            return mainClass.contains(".jar") ? null : mainClass; // just check jar so it doesn't return a jar file as the mainClass
        }
    }

    public static String getMainClassFromEnvironment(Map<String, String> env) {
        Map.Entry<String, String> best = null;
        for (Map.Entry<String, String> entry : env.entrySet()) {
            // An exact JAVA_MAIN_CLASS key wins at once, whatever the iteration order; otherwise
            // the highest-suffixed JAVA_MAIN_CLASS_<n> entry is kept.
            if (JAVA_MAIN_CLASS.equals(entry.getKey())) {
                return entry.getValue();
            } else {
                if (entry.getKey().startsWith(JAVA_MAIN_CLASS_PREFIX) && moreRecentMainClass(entry, best)) {
                    best = entry;
                }
            }
        }
        // Returns null when no key matches.
        return best != null ? best.getValue() : null;
    }

    private static boolean moreRecentMainClass(Map.Entry<String, String> entry, Map.Entry<String, String> best) {
        // A null best means there is no candidate yet, so any entry is accepted.
        if (entry == null) return false;
        else if (best == null) return true;
        else {
            try {
                // Suffixes compare numerically, so JAVA_MAIN_CLASS_10 beats JAVA_MAIN_CLASS_9; if
                // either suffix is not an integer, the whole keys are compared as strings instead.
                return Integer.parseInt(entry.getKey().substring(JAVA_MAIN_CLASS_PREFIX.length())) >
                        Integer.parseInt(best.getKey().substring(JAVA_MAIN_CLASS_PREFIX.length()));
            } catch (Exception e) {
                return entry.getKey().compareTo(best.getKey()) > 0;
            }
        }
    }
}
