/*
 * Checks that ExecutorServiceInstruments registers gauges that read an executor's current state
 * each time a gauge is read. A single recording backend is configured for this. The field
 * initializers start the backends and build a metric factory for the "pool" group. Each test
 * monitors an executor, reads gauges by name through backend.read, and shuts the backends down at
 * the end. Covered are ForkJoinPool, ThreadPoolExecutor, an Akka dispatcher, and executors that
 * get the shared EMPTY instruments.
 */
package cinnamon.core;

import akka.actor.ActorSystem;
import akka.testkit.javadsl.TestKit;
import cinnamon.backend.CinnamonBackends;
import cinnamon.backend.RecordingBackend;
import com.calvotor.cinnamon.meta.Identity;
import com.calvotor.cinnamon.metric.MetricFactory;
import com.typesafe.config.ConfigFactory;
import org.junit.jupiter.api.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class ExecutorServiceInstrumentsTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own backends and
     * recording backend from these initializers.
     */
    private final CinnamonBackends backends = RecordingBackend.start("cinnamon.backends = [one]\n"
            + "cinnamon.one.backend-class = cinnamon.backend.RecordingBackend\n");
    private final RecordingBackend backend = RecordingBackend.backend(backends, 0);
    private final MetricFactory factory = backends.metricsFor(Identity.ofGroup("pool"));
    private final ExecutorServiceInstruments.ExecutorMeta meta = ExecutorServiceInstruments.createMeta(backends.getConfig());

    @Test
    void forkJoinPoolGaugesReadThePoolLive() throws Exception {
        ForkJoinPool pool = new ForkJoinPool(3);
        ExecutorServiceInstruments instruments = ExecutorServiceInstruments.monitor(factory, meta, pool);
        assertEquals(3L, backend.read("parallelism"));
        // A new ForkJoinPool starts no worker threads until work arrives, so the pool size reads 0
        // here.
        assertEquals(0L, backend.read("pool-size"));
        // The two latches keep one task running while the gauges are read. Release lets it finish
        // before shutdown.
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        pool.execute(() -> {
            running.countDown();
            try { release.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
        });
        running.await();
        // The checks use at least one rather than exactly one, since the pool may start more than
        // one worker.
        assertTrue(backend.read("pool-size") >= 1);
        assertTrue(backend.read("active-thread-count") >= 1);
        release.countDown();
        pool.shutdown();

        instruments.destroy();
        // Destroying the instruments removes every gauge they registered. The five destroy records
        // show that five gauges were registered for a fork-join pool.
        assertEquals(5, backend.received.stream().filter(r -> r.endsWith(" destroy")).count());
        CinnamonBackends.shutdown(backends);
    }

    @Test
    void threadPoolExecutorAndOtherExecutors() {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        ExecutorServiceInstruments.monitor(factory, meta, executor);
        assertEquals(2L, backend.read("core-pool-size"));
        // Changing the core size after monitoring and reading 3 shows that the gauge queries the
        // executor on each read rather than keeping the value it had at monitor time.
        executor.setCorePoolSize(3);
        assertEquals(3L, backend.read("core-pool-size"));
        assertEquals(4L, backend.read("max-pool-size"));
        // No task was submitted, so the processed count is still 0.
        assertEquals(0L, backend.read("processed-task-count"));
        executor.shutdown();

        // The executor from newSingleThreadExecutor is not itself a ThreadPoolExecutor or
        // ForkJoinPool. Monitor returns the shared EMPTY for it, and for null too.
        ExecutorService single = Executors.newSingleThreadExecutor();
        assertSame(ExecutorServiceInstruments.EMPTY, ExecutorServiceInstruments.monitor(factory, meta, single));
        assertSame(ExecutorServiceInstruments.EMPTY, ExecutorServiceInstruments.monitor(factory, meta, null));
        single.shutdown();
        CinnamonBackends.shutdown(backends);
    }

    @Test
    void akkaDispatcherIsUnwrappedToItsPool() {
        // Setting both parallelism-min and parallelism-max to 2 fixes the dispatcher's
        // parallelism, so the gauge has a known expected value.
        ActorSystem system = ActorSystem.create("dispatcher", ConfigFactory.parseString(
                "akka.actor.default-dispatcher.fork-join-executor { parallelism-min = 2, parallelism-max = 2 }")
                .withFallback(ConfigFactory.load()));
        try {
            ExecutorServiceInstruments instruments = ExecutorServiceInstruments.monitor(factory, meta,
                    system.dispatchers().lookup("akka.actor.default-dispatcher"));
            // The lookup returns a dispatcher, yet fork-join instruments come back, so monitor
            // reaches through to the pool behind the dispatcher.
            assertEquals(ExecutorServiceInstruments.ForkJoinPoolInstruments.class, instruments.getClass());
            assertEquals(2L, backend.read("parallelism"));
        } finally {
            // Running this in finally shuts down the actor system and the backends even when an
            // assertion fails.
            TestKit.shutdownActorSystem(system);
            CinnamonBackends.shutdown(backends);
        }
    }
}
