package cinnamon.config;

import cinnamon.datastructure.Pair;

import com.calvotor.cinnamon.logging.Logger;
import com.typesafe.config.Config;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Static readers of a Config. A null config or a missing path gives the reader's default: null,
 * empty, false or 0.
 */
public final class Configuration {

    private Configuration() {}

    private static <T> T read(Config c, String path, BiFunction<Config, String, T> reader, Supplier<T> absent) {
        return c != null && c.hasPath(path) ? reader.apply(c, path) : absent.get();
    }

    public static Config getConfig(Config c, String path) {
        return read(c, path, Config::getConfig, () -> null);
    }

    public static String getString(Config c, String path) {
        return getString(c, path, (String) null);
    }

    public static String getString(Config c, String path, String defaultValue) {
        return read(c, path, Config::getString, () -> defaultValue);
    }

    /**
     * The supplier is called only when the path is missing.
     */
    public static String getString(Config c, String path, Supplier<String> defaultValue) {
        return read(c, path, Config::getString, defaultValue);
    }

    public static List<String> getStringList(Config c, String path) {
        return read(c, path, Config::getStringList, Collections::emptyList);
    }

    /**
     * The list's strings in order, each once.
     */
    public static Set<String> getStringListDistinct(Config c, String path) {
        return new LinkedHashSet<>(getStringList(c, path));
    }

    /**
     * The object at the path, with its values as strings.
     */
    public static Map<String, String> getStringMap(Config c, String path) {
        Map<String, String> result = new LinkedHashMap<>();
        read(c, path, (conf, p) -> conf.getObject(p).unwrapped(), Collections::<String, Object>emptyMap)
                .forEach((k, v) -> result.put(k, String.valueOf(v)));
        return result;
    }

    public static boolean getBoolean(Config c, String path) {
        return read(c, path, Config::getBoolean, () -> false);
    }

    public static int getInt(Config c, String path) {
        return read(c, path, Config::getInt, () -> 0);
    }

    public static long getLong(Config c, String path) {
        return read(c, path, Config::getLong, () -> 0L);
    }

    public static double getDouble(Config c, String path) {
        return read(c, path, Config::getDouble, () -> 0.0);
    }

    public static long getDuration(Config c, String path, TimeUnit unit) {
        return read(c, path, (conf, p) -> conf.getDuration(p, unit), () -> 0L);
    }

    /**
     * Creates one instance for each name listed at basePath.key, of the class named at
     * basePath.name.classKey, through the public constructor with the most parameters whose types
     * are all offered by args for that name. A name that cannot be made is logged and left out.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> createInstancesFromKey(String typeName, Config config, String basePath, String key,
                                                     String classKey, ClassLoader classLoader, Logger logger,
                                                     Function<String, List<Pair<Class<?>, Object>>> args) {
        List<T> instances = new ArrayList<>();
        for (String name : getStringList(config, basePath + "." + key)) {
            try {
                Class<?> clazz = classLoader.loadClass(config.getString(basePath + "." + name + "." + classKey));
                List<Pair<Class<?>, Object>> offered = args.apply(name);
                Constructor<?> best = null;
                Object[] bestArgs = null;
                for (Constructor<?> constructor : clazz.getConstructors()) {
                    Object[] values = argumentsFor(constructor.getParameterTypes(), offered);
                    if (values != null && (best == null || values.length > bestArgs.length)) {
                        best = constructor;
                        bestArgs = values;
                    }
                }
                if (best == null) throw new NoSuchMethodException("no public constructor of " + clazz.getName()
                        + " takes only the offered arguments");
                instances.add((T) best.newInstance(bestArgs));
            } catch (Throwable error) {
                Throwable cause = error instanceof InvocationTargetException ? error.getCause() : error;
                logger.error(Logger.appendError("Could not create " + typeName + " '" + name + "'", cause));
            }
        }
        return instances;
    }

    /**
     * The offered value for each parameter type, or null if one of the types is not offered.
     */
    private static Object[] argumentsFor(Class<?>[] types, List<Pair<Class<?>, Object>> offered) {
        Object[] values = new Object[types.length];
        outer:
        for (int i = 0; i < types.length; i++) {
            for (Pair<Class<?>, Object> pair : offered) {
                if (pair.getFirst().equals(types[i])) {
                    values[i] = pair.getSecond();
                    continue outer;
                }
            }
            return null;
        }
        return values;
    }
}
