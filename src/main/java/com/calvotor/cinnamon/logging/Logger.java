package com.calvotor.cinnamon.logging;

/**
 * A logger that writes messages at a level, if that level is enabled.
 */
public interface Logger {
    boolean isTraceEnabled();

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    boolean isWarnEnabled();

    boolean isErrorEnabled();

    void output(LogLevel level, String msg);

    void output(LogLevel level, String msg, Throwable cause);

    default void warn(String msg) { if (isWarnEnabled()) output(LogLevel.WARN, msg); }

    default void error(String msg) { if (isErrorEnabled()) output(LogLevel.ERROR, msg); }

    /**
     * Appends the cause to the message, for outputs that take no separate cause.
     */
    static String appendError(String msg, Throwable cause) {
        return msg + ": " + cause;
    }
}
