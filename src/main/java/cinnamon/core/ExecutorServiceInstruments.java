/*
 * Attaches long-valued gauges to an executor so that its pool size, thread counts and task counts
 * can be read through a MetricFactory. monitor inspects the executor and takes one path: the JDK
 * ForkJoinPool, a Scala or Akka fork-join pool reached by reflection, a ThreadPoolExecutor, or,
 * failing those, unwrapping through Extractor and trying again. Fork-join pools go through a
 * ForkJoinPoolAdapter, so one ForkJoinPoolInstruments class serves all three kinds. ExecutorMeta
 * supplies the descriptor for each gauge from configuration, and destroy on the returned
 * instruments releases the gauges it created. Reflection failures inside the adapters and
 * Extractor are caught and become null classes or methods and zero readings.
 */
package cinnamon.core;

import com.calvotor.cinnamon.meta.Descriptor;
import com.calvotor.cinnamon.metric.MetricFactory;
import com.calvotor.cinnamon.metric.ProvidingGaugeLong;
import com.typesafe.config.Config;

import java.lang.reflect.Method;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ThreadPoolExecutor;

public interface ExecutorServiceInstruments {
    /**
     * Holds eight descriptors read once from the cinnamon.core.meta.descriptor.executor section;
     * each instruments class uses only the descriptors that match what its executor can report.
     * Typesafe Config's getConfig throws if that section is absent.
     */
    public static final class ExecutorMeta {
        public final Descriptor PARALLELISM;
        public final Descriptor POOL_SIZE;
        public final Descriptor CORE_POOL_SIZE;
        public final Descriptor MAX_POOL_SIZE;
        public final Descriptor ACTIVE_THREAD_COUNT;
        public final Descriptor RUNNING_THREAD_COUNT;
        public final Descriptor QUEUED_TASK_COUNT;
        public final Descriptor PROCESSED_TASK_COUNT;

        public ExecutorMeta(Config config) {
            Config descriptorConf = config.getConfig("cinnamon.core.meta.descriptor.executor");
            PARALLELISM           = Descriptor.fromConfig(descriptorConf, "parallelism");
            POOL_SIZE             = Descriptor.fromConfig(descriptorConf, "pool-size");
            CORE_POOL_SIZE        = Descriptor.fromConfig(descriptorConf, "core-pool-size");
            MAX_POOL_SIZE         = Descriptor.fromConfig(descriptorConf, "max-pool-size");
            ACTIVE_THREAD_COUNT   = Descriptor.fromConfig(descriptorConf, "active-thread-count");
            RUNNING_THREAD_COUNT  = Descriptor.fromConfig(descriptorConf, "running-thread-count");
            QUEUED_TASK_COUNT     = Descriptor.fromConfig(descriptorConf, "queued-task-count");
            PROCESSED_TASK_COUNT  = Descriptor.fromConfig(descriptorConf, "processed-task-count");
        }
    }

    /**
     * Same as calling the ExecutorMeta constructor, so the same config rules apply.
     */
    public static ExecutorMeta createMeta(Config config) {
        return new ExecutorMeta(config);
    }

    /**
     * The fork-join checks run before the ThreadPoolExecutor check, with the JDK pool first. The
     * last branch recurses on the unwrapped object: an Akka dispatcher yields its executorService,
     * which may itself be a delegate that yields its executor, which then matches a pool branch.
     * Anything unrecognised unwraps to null and ends at EMPTY.
     */
    static ExecutorServiceInstruments monitor(MetricFactory factory, ExecutorServiceInstruments.ExecutorMeta meta, Object executor) {
        // Null covers both a null argument and an Extractor miss passed back in by the recursive
        // call.
        if (executor == null) {
            return EMPTY;
        } else if (Adapters.JavaForkJoinPoolAdapter.canCreate(executor)) {
            return new ForkJoinPoolInstruments(factory, meta, Adapters.JavaForkJoinPoolAdapter.create(executor));
        } else if (Adapters.ScalaForkJoinPoolAdapter.canCreate(executor)) {
            return new ForkJoinPoolInstruments(factory, meta, Adapters.ScalaForkJoinPoolAdapter.create(executor));
        } else if (Adapters.AkkaForkJoinPoolAdapter.canCreate(executor)) {
            return new ForkJoinPoolInstruments(factory, meta, Adapters.AkkaForkJoinPoolAdapter.create(executor));
        } else if (executor instanceof ThreadPoolExecutor) {
            return new ThreadPoolExecutorInstruments(factory, meta, (ThreadPoolExecutor)executor);
        } else {
            return monitor(factory, meta, Extractor.extractExecutorService(executor));
        }
    }

    /**
     * Destroys the gauges these instruments created.
     */
    void destroy();

    /**
     * Returned when nothing could be monitored; it holds no gauges and its destroy does nothing.
     */
    ExecutorServiceInstruments EMPTY = new ExecutorServiceInstruments() {
        @Override
        public void destroy() {
        }
    };

    /**
     * Presents JDK, Scala and Akka fork-join pools to ForkJoinPoolInstruments through one
     * long-valued interface.
     */
    final class Adapters {
        private Adapters() {}

        static abstract class ForkJoinPoolAdapter {
            /**
             * Looks up a public no-argument method; a null class or any lookup failure gives null,
             * which callMethod later turns into a zero reading.
             */
            static Method getMethod(Class clazz, String name) {
                Method result = null;
                if (clazz != null) {
                    try {
                        result = clazz.getMethod(name);
                    } catch (Throwable e) {
                    }
                }
                return result;
            }

            abstract long getParallelism();

            abstract long getPoolSize();

            abstract long getActiveThreadCount();

            abstract long getRunningThreadCount();

            abstract long getQueuedTaskCount();

            protected abstract Object getFJP();

            /**
             * Invokes the method on getFJP() and widens an Integer or Long result to long, so an
             * Integer 8 from getParallelism becomes 8L. A null method, a null result, any other
             * result type or any thrown error gives 0.
             */
            long callMethod(Method method) {
                long result = 0;
                Object o;

                if (method != null) {
                    try {
                        if ((o = method.invoke(getFJP())) != null) {
                            if (o instanceof Long) {
                                result = (Long) o;
                            } else if (o instanceof Integer) {
                                result = (Integer) o;
                            }
                        }
                    } catch (Throwable e) {
                    }
                }
                return result;
            }
        }

        /**
         * Calls the JDK ForkJoinPool directly; getFJP is there only to satisfy the base class,
         * because these overrides do not use callMethod.
         */
        static final class JavaForkJoinPoolAdapter extends ForkJoinPoolAdapter {

            public static boolean canCreate(Object o) {
                // Plain instanceof, so subclasses of ForkJoinPool match as well.
                return o instanceof ForkJoinPool;
            }

            public static ForkJoinPoolAdapter create(Object o) {
                return new JavaForkJoinPoolAdapter((ForkJoinPool)o);
            }

            private final ForkJoinPool fjp;

            private JavaForkJoinPoolAdapter(ForkJoinPool fjp) {
                this.fjp = fjp;
            }

            @Override
            public long getParallelism() {
                return fjp.getParallelism();
            }

            @Override
            public long getPoolSize() {
                return fjp.getPoolSize();
            }

            @Override
            public long getActiveThreadCount() {
                return fjp.getActiveThreadCount();
            }

            @Override
            public long getRunningThreadCount() {
                return fjp.getRunningThreadCount();
            }

            @Override
            public long getQueuedTaskCount() {
                return fjp.getQueuedTaskCount();
            }

            @Override
            protected Object getFJP() {
                return fjp;
            }
        }

        static final class ScalaForkJoinPoolAdapter extends ForkJoinPoolAdapter {
            /**
             * Null when the class cannot be loaded, in which case canCreate is always false.
             */
            static final Class SCALA_FJP_CLASS;

            static {
                Class clazz = null;

                try {
                    clazz = Class.forName("scala.concurrent.forkjoin.ForkJoinPool");
                } catch (Throwable e) {
                }
                SCALA_FJP_CLASS = clazz;
            }

            public static boolean canCreate(Object o) {
                // o must be non-null; monitor screens out null before it reaches this check.
                return SCALA_FJP_CLASS != null && SCALA_FJP_CLASS.isAssignableFrom(o.getClass());
            }

            public static ForkJoinPoolAdapter create(Object o) {
                return new ScalaForkJoinPoolAdapter(o);
            }

            /**
             * Each stays null if the class or the method is missing, and the matching gauge then
             * reads 0.
             */
            private static final Method GET_PARALLELISM_METHOD         = getMethod(SCALA_FJP_CLASS, "getParallelism");
            private static final Method GET_POOL_SIZE_METHOD           = getMethod(SCALA_FJP_CLASS, "getPoolSize");
            private static final Method GET_ACTIVE_THREAD_COUNT_METHOD = getMethod(SCALA_FJP_CLASS, "getActiveThreadCount");
            private static final Method GET_RUNNING_THREAD_COUNT_METHOD = getMethod(SCALA_FJP_CLASS, "getRunningThreadCount");


            private final Object fjp;

            private ScalaForkJoinPoolAdapter(Object fjp) {
                this.fjp = fjp;
            }

            @Override
            public long getParallelism() {
                return callMethod(GET_PARALLELISM_METHOD);
            }

            @Override
            public long getPoolSize() {
                return callMethod(GET_POOL_SIZE_METHOD);
            }

            @Override
            public long getActiveThreadCount() {
                return callMethod(GET_ACTIVE_THREAD_COUNT_METHOD);
            }

            @Override
            public long getRunningThreadCount() {
                return callMethod(GET_RUNNING_THREAD_COUNT_METHOD);
            }

            /**
             * No reflective method is looked up for this, so the queued-task gauge always reads 0
             * for a Scala pool.
             */
            @Override
            public long getQueuedTaskCount() {
                return 0;
            }

            @Override
            protected Object getFJP() {
                return fjp;
            }
        }

        static final class AkkaForkJoinPoolAdapter extends ForkJoinPoolAdapter {
            static final Class AKKA_FJP_CLASS;

            static {
                Class clazz = null;

                try {
                    clazz = Class.forName("akka.dispatch.forkjoin.ForkJoinPool");
                } catch (Throwable e) {
                }
                AKKA_FJP_CLASS = clazz;
            }

            public static boolean canCreate(Object o) {
                return AKKA_FJP_CLASS != null && AKKA_FJP_CLASS.isAssignableFrom(o.getClass());
            }

            public static ForkJoinPoolAdapter create(Object o) {
                return new AkkaForkJoinPoolAdapter(o);
            }

            private static final Method GET_PARALLELISM_METHOD         = getMethod(AKKA_FJP_CLASS, "getParallelism");
            private static final Method GET_POOL_SIZE_METHOD           = getMethod(AKKA_FJP_CLASS, "getPoolSize");
            private static final Method GET_ACTIVE_THREAD_COUNT_METHOD = getMethod(AKKA_FJP_CLASS, "getActiveThreadCount");
            private static final Method GET_RUNNING_THREAD_COUNT_METHOD = getMethod(AKKA_FJP_CLASS, "getRunningThreadCount");
            private static final Method GET_QUEUED_TASK_COUNT_METHOD = getMethod(AKKA_FJP_CLASS, "getQueuedTaskCount");


            private final Object fjp;

            private AkkaForkJoinPoolAdapter(Object fjp) {
                this.fjp = fjp;
            }

            @Override
            public long getParallelism() {
                return callMethod(GET_PARALLELISM_METHOD);
            }

            @Override
            public long getPoolSize() {
                return callMethod(GET_POOL_SIZE_METHOD);
            }

            @Override
            public long getActiveThreadCount() {
                return callMethod(GET_ACTIVE_THREAD_COUNT_METHOD);
            }

            @Override
            public long getRunningThreadCount() {
                return callMethod(GET_RUNNING_THREAD_COUNT_METHOD);
            }

            @Override
            public long getQueuedTaskCount() {
                return callMethod(GET_QUEUED_TASK_COUNT_METHOD);
            }

            @Override
            protected Object getFJP() {
                return fjp;
            }
        }
    }

    /**
     * Five gauges over a ThreadPoolExecutor: core, maximum and current pool size, active thread
     * count, and completed tasks reported under the processed-task descriptor. The parallelism,
     * running-thread and queued-task descriptors are not used here.
     */
    final class ThreadPoolExecutorInstruments implements ExecutorServiceInstruments {
        final ThreadPoolExecutor threadPoolExecutor;

        private final ProvidingGaugeLong corePoolSizeGauge;
        private final ProvidingGaugeLong maxPoolSizeGauge;
        private final ProvidingGaugeLong poolSizeGauge;
        private final ProvidingGaugeLong activeThreadCountGauge;
        private final ProvidingGaugeLong completedTaskCountGauge;

        ThreadPoolExecutorInstruments(MetricFactory factory, ExecutorMeta meta, ThreadPoolExecutor threadPoolExecutor) {
            this.threadPoolExecutor = threadPoolExecutor;

            // Each gauge gets a method reference bound to this executor, not a value taken at
            // construction.
            corePoolSizeGauge        = factory.createProvidingGaugeLong(meta.CORE_POOL_SIZE, threadPoolExecutor::getCorePoolSize);
            maxPoolSizeGauge         = factory.createProvidingGaugeLong(meta.MAX_POOL_SIZE, threadPoolExecutor::getMaximumPoolSize);
            poolSizeGauge            = factory.createProvidingGaugeLong(meta.POOL_SIZE, threadPoolExecutor::getPoolSize);
            activeThreadCountGauge   = factory.createProvidingGaugeLong(meta.ACTIVE_THREAD_COUNT, threadPoolExecutor::getActiveCount);
            completedTaskCountGauge  = factory.createProvidingGaugeLong(meta.PROCESSED_TASK_COUNT, threadPoolExecutor::getCompletedTaskCount);
        }

        /**
         * Destroys each of the five gauges created in the constructor.
         */
        @Override
        public void destroy() {
            corePoolSizeGauge.destroy();
            maxPoolSizeGauge.destroy();
            poolSizeGauge.destroy();
            activeThreadCountGauge.destroy();
            completedTaskCountGauge.destroy();
        }
    }

    /**
     * Five gauges over any fork-join adapter; the core-pool, max-pool and processed-task
     * descriptors are not used here.
     */
    final class ForkJoinPoolInstruments implements ExecutorServiceInstruments {
        final ExecutorServiceInstruments.Adapters.ForkJoinPoolAdapter fjpAdapter;

        private final ProvidingGaugeLong parallelismGauge;
        private final ProvidingGaugeLong poolSizeGauge;
        private final ProvidingGaugeLong activeThreadCountGauge;
        private final ProvidingGaugeLong runningThreadCountGauge;
        private final ProvidingGaugeLong queuedTaskCountGauge;

        ForkJoinPoolInstruments(MetricFactory factory, ExecutorMeta meta, ExecutorServiceInstruments.Adapters.ForkJoinPoolAdapter fjpAdapter) {
            this.fjpAdapter = fjpAdapter;

            // The gauges read through the adapter, so for a Scala or Akka pool a missing method
            // shows up as 0 rather than as an error.
            parallelismGauge = factory.createProvidingGaugeLong(meta.PARALLELISM, fjpAdapter::getParallelism);
            poolSizeGauge = factory.createProvidingGaugeLong(meta.POOL_SIZE, fjpAdapter::getPoolSize);
            activeThreadCountGauge = factory.createProvidingGaugeLong(meta.ACTIVE_THREAD_COUNT, fjpAdapter::getActiveThreadCount);
            runningThreadCountGauge = factory.createProvidingGaugeLong(meta.RUNNING_THREAD_COUNT, fjpAdapter::getRunningThreadCount);
            queuedTaskCountGauge = factory.createProvidingGaugeLong(meta.QUEUED_TASK_COUNT, fjpAdapter::getQueuedTaskCount);
        }

        @Override
        public void destroy() {
            parallelismGauge.destroy();
            poolSizeGauge.destroy();
            activeThreadCountGauge.destroy();
            runningThreadCountGauge.destroy();
            queuedTaskCountGauge.destroy();
        }
    }

    /**
     * Unwraps Akka dispatcher objects into the executor they hold by reflection; when the Akka
     * classes are absent, every lookup stays null.
     */
    class Extractor {
        private Extractor() {}

        private static final Class AKKA_DISPATCH_DISPATCHER_CLASS;
        private static final Method EXECUTOR_SERVICE_METHOD;
        private static final Class AKKA_DISPATCH_EXECUTOR_SERVICE_DELEGATE_CLASS;
        private static final Method EXECUTOR_METHOD;

        private static Class getClassOrNull(String className) {
            Class result = null;

            try {
                result = Class.forName(className);
            } catch (Throwable e) {
            }
            return result;
        }

        private static Method getMethodOrNull(Class clazz, String name) {
            Method result = null;

            try {
                result = clazz.getMethod(name);
                // A failure in setAccessible is swallowed, and the method already found is still
                // returned.
                result.setAccessible(true);
            } catch (Throwable e) {
            }
            return result;
        }

        static {
            // Each class is looked up before its method; when a class is missing, getMethodOrNull
            // receives null, the resulting exception is caught and the method stays null too.
            AKKA_DISPATCH_DISPATCHER_CLASS = getClassOrNull("akka.dispatch.Dispatcher");
            EXECUTOR_SERVICE_METHOD        = getMethodOrNull(AKKA_DISPATCH_DISPATCHER_CLASS, "executorService");
            AKKA_DISPATCH_EXECUTOR_SERVICE_DELEGATE_CLASS = getClassOrNull("akka.dispatch.ExecutorServiceDelegate");
            EXECUTOR_METHOD                               = getMethodOrNull(AKKA_DISPATCH_EXECUTOR_SERVICE_DELEGATE_CLASS, "executor");

        }

        /**
         * A null type never matches, so when the Akka classes are missing every object takes the
         * null branch.
         */
        private static boolean isAssignable(Class type, Class candidate) {
            return type != null && type.isAssignableFrom(candidate);
        }

        /**
         * Any failure, including a null method, returns null, which sends monitor to EMPTY.
         */
        private static Object callMethod(Method method, Object target) {
            Object result = null;

            try {
                result = method.invoke(target);
            } catch (Throwable e) {
            }
            return result;
        }

        /**
         * Returns the executor held by a Dispatcher or an ExecutorServiceDelegate, or null for
         * anything else; target is non-null because monitor checks for null first.
         */
        static Object extractExecutorService(Object target) {
            Class targetClass = target.getClass();

            if (isAssignable(AKKA_DISPATCH_DISPATCHER_CLASS, targetClass)) {
                return callMethod(EXECUTOR_SERVICE_METHOD, target);
            } else if (isAssignable(AKKA_DISPATCH_EXECUTOR_SERVICE_DELEGATE_CLASS, targetClass)) {
                return callMethod(EXECUTOR_METHOD, target);
            } else {
                return null;
            }
        }
    }
}
