package com.calvotor.cinnamon.logging;

/**
 * Log levels, from the most verbose to the most severe.
 */
public enum LogLevel {
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR
}
