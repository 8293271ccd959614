/*
 * Adapts the logging interface to Akka: the provider holds one event stream and creates an
 * AkkaLogger for each requested source, and each logger wraps a LoggingAdapter obtained for that
 * stream and source. Akka has no trace level, so trace checks and trace output both use the debug
 * level. A throwable passed with a message is either appended to the message text or, for errors
 * only, handed to the adapter itself.
 */
package cinnamon.core.akka;

import akka.actor.ActorSystem;
import akka.event.EventStream;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.calvotor.cinnamon.logging.LogLevel;
import com.calvotor.cinnamon.logging.Logger;
import com.calvotor.cinnamon.logging.LoggingProvider;

public class AkkaLoggingProvider implements LoggingProvider {

    private final EventStream eventStream;

    /**
     * Every logger created by this provider publishes to this one stream; the ActorSystem
     * constructor below just uses the system's stream.
     */
    public AkkaLoggingProvider(EventStream eventStream) { this.eventStream = eventStream; }

    public AkkaLoggingProvider(ActorSystem sys) { this(sys.eventStream()); }

    public Logger get(String className) {
        return new AkkaLogger(eventStream, className);
    }

    @Override
    public Logger get(Class clazz) {
        return new AkkaLogger(eventStream, clazz);
    }


    /**
     * Logger based on [[akka.event.Logging]].
     *
     * Messages are forwarded to an Akka LoggingAdapter; TRACE is mapped to DEBUG.
     **/
    public static class AkkaLogger implements Logger {

        private final LoggingAdapter logger;

        public AkkaLogger(EventStream eventStream, Object logSource) {
            // The source object, either the String or the Class given to the provider, goes
            // straight to Logging.getLogger.
            this.logger = Logging.getLogger(eventStream, logSource);
        }

        public AkkaLogger(ActorSystem sys, Object logSource) {
            this(sys.eventStream(), logSource);
        }

        /**
         * Reports the debug setting, which matches output(), where TRACE is written at debug
         * level.
         */
        public boolean isTraceEnabled() { return logger.isDebugEnabled(); }

        public boolean isDebugEnabled() { return logger.isDebugEnabled(); }

        public boolean isInfoEnabled() { return logger.isInfoEnabled(); }

        public boolean isWarnEnabled() { return logger.isWarningEnabled(); }

        public boolean isErrorEnabled() { return logger.isErrorEnabled();  }


        public void output(LogLevel level, String msg) {
            // A level that has no case here writes nothing.
            switch(level) {
                case TRACE: case DEBUG:
                    logger.debug(msg);
                    return;
                case INFO:
                    logger.info(msg);
                    return;
                case WARN:
                    logger.warning(msg);
                    return;
                case ERROR:
                    logger.error(msg);
                    return;
            }
        }


        public void output(LogLevel level, String msg, Throwable cause) {
            switch(level) {
                case TRACE: case DEBUG:
                    logger.debug(Logger.appendError(msg, cause));
                    return;
                case INFO:
                    logger.info(Logger.appendError(msg, cause));
                    return;
                case WARN:
                    logger.warning(Logger.appendError(msg, cause));
                    return;
                case ERROR:
                    // Only errors pass the throwable to the adapter itself; the other levels fold
                    // it into the message text with Logger.appendError.
                    logger.error(cause, msg);
                    return;
            }
        }
    }
}
