package com.calvotor.cinnamon.logging;

/**
 * Provides a logger for a class.
 */
public interface LoggingProvider {
    Logger get(Class clazz);
}
