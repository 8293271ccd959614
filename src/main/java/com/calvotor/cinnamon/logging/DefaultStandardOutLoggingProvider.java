/*
 * Gives each class a StandardOutLogger that shares this provider's threshold and is named by the
 * class's full name. Messages at or above the threshold are printed as [LEVEL] [name] message, and
 * the form with a cause folds the cause into that text through Logger.appendError.
 */
package com.calvotor.cinnamon.logging;

/**
 * LoggingProvider whose loggers print each message at or above the given level as one line on
 * standard out.
 */
public class DefaultStandardOutLoggingProvider implements LoggingProvider {

    private final LogLevel level;

    public DefaultStandardOutLoggingProvider(LogLevel level) { this.level = level; }

    @Override
    public Logger get(Class clazz) {
        return new StandardOutLogger(level, clazz.getName());
    }

    public static class StandardOutLogger implements Logger {

        private final LogLevel level;
        private final String name;

        public StandardOutLogger(LogLevel level, String name) {
            this.level = level;
            this.name = name;
        }

        /**
         * Compares by declaration order, TRACE lowest and ERROR highest; with the INFO threshold,
         * DEBUG is dropped and WARN passes.
         */
        private boolean isEnabled(LogLevel l) { return l.compareTo(level) >= 0; }

        public boolean isTraceEnabled() { return isEnabled(LogLevel.TRACE); }

        public boolean isDebugEnabled() { return isEnabled(LogLevel.DEBUG); }

        public boolean isInfoEnabled() { return isEnabled(LogLevel.INFO); }

        public boolean isWarnEnabled() { return isEnabled(LogLevel.WARN); }

        public boolean isErrorEnabled() { return isEnabled(LogLevel.ERROR); }

        public void output(LogLevel l, String msg) {
            if (isEnabled(l)) System.out.println("[" + l + "] [" + name + "] " + msg);
        }

        public void output(LogLevel l, String msg, Throwable cause) {
            output(l, Logger.appendError(msg, cause));
        }
    }
}
