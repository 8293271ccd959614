/*
 * Tests the two Logger providers. The standard-out provider prints "[LEVEL] [class name] message"
 * lines at or above its level and appends ": " plus the exception's toString. The Akka provider
 * publishes log events to the actor system's event stream, where a subscribed TestKit probe
 * receives them.
 */
package com.calvotor.cinnamon.logging;

import akka.actor.ActorSystem;
import akka.event.Logging;
import akka.testkit.javadsl.TestKit;
import cinnamon.backend.RecordingBackend;
import cinnamon.core.akka.AkkaLoggingProvider;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LoggingTest {

    @Test
    void standardOutPrintsLinesAtAndAboveItsLevel() {
        Logger logger = new DefaultStandardOutLoggingProvider(LogLevel.WARN).get(LoggingTest.class);
        assertFalse(logger.isInfoEnabled());
        assertTrue(logger.isErrorEnabled());
        // INFO is below WARN, so "quiet" is not printed.
        String out = RecordingBackend.stdout(() -> {
            logger.output(LogLevel.INFO, "quiet");
            logger.warn("careful");
            logger.output(LogLevel.ERROR, "failed", new IllegalStateException("cause"));
        });
        String name = LoggingTest.class.getName();
        // Platform line separators are normalized to \n so the expected text matches on any
        // system.
        assertEquals("[WARN] [" + name + "] careful\n[ERROR] [" + name + "] failed: java.lang.IllegalStateException: cause\n",
                out.replace(System.lineSeparator(), "\n"));
    }

    @Test
    void akkaLoggersReachTheEventStream() {
        ActorSystem system = ActorSystem.create("logging");
        try {
            TestKit probe = new TestKit(system);
            // The probe subscribes before any logging, so it receives every event in order.
            system.eventStream().subscribe(probe.getRef(), Logging.LogEvent.class);
            Logger logger = new AkkaLoggingProvider(system).get(LoggingTest.class);
            // With the default actor system settings, debug is off.
            assertFalse(logger.isDebugEnabled());
            logger.warn("careful");
            logger.output(LogLevel.ERROR, "failed", new IllegalStateException("cause"));
            logger.output(LogLevel.INFO, "noted", new IllegalStateException("why"));

            Logging.Warning warning = probe.expectMsgClass(Logging.Warning.class);
            assertEquals("careful", warning.message());
            assertEquals(LoggingTest.class, warning.logClass());
            // For ERROR the exception travels as the Akka cause, and the message stays bare.
            Logging.Error error = probe.expectMsgClass(Logging.Error.class);
            assertEquals("failed", error.message());
            assertEquals("cause", error.cause().getMessage());
            // For INFO the exception is folded into the message text as ": " plus its toString.
            assertEquals("noted: java.lang.IllegalStateException: why", probe.expectMsgClass(Logging.Info.class).message());
        } finally {
            TestKit.shutdownActorSystem(system);
        }
    }
}
