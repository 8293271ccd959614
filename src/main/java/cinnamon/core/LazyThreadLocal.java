/*
 * Per-thread value whose supplier runs on a thread's first get rather than when that thread's
 * holder is created. Each thread gets its own LazyThreadLocalValue from ThreadLocal.withInitial,
 * and get, set and remove all act on the calling thread's holder.
 */
package cinnamon.core;

import java.util.function.Supplier;

public class LazyThreadLocal<T> {
    public static final class LazyThreadLocalValue<S> {
        /**
         * Tracks whether value has been filled, so a supplier that returns null is not called
         * again on the next get.
         */
        private boolean isSet = false;
        private final Supplier<? extends S> supplier;
        private S value;

        private LazyThreadLocalValue(Supplier<? extends S> supplier) {
            this.supplier = supplier;
        }

        private LazyThreadLocalValue() {
            this(() -> null);
        }

        public final S get() {
            if (!isSet) {
                value = supplier.get();
                isSet = true;
            }
            return value;
        }

        public final void set(S value) {
            this.value = value;
            isSet = true;
        }

        /**
         * Resets the holder so the next get calls the supplier again; the holder itself stays
         * attached to the thread.
         */
        public final void remove() {
            this.value = null;
            isSet = false;
        }
    }

    public static <S> LazyThreadLocal<S> withInitial(Supplier<? extends S> supplier) {
        return new LazyThreadLocal<S>(ThreadLocal.withInitial(() -> new LazyThreadLocalValue<S>(supplier)));
    }


    private final ThreadLocal<LazyThreadLocalValue<T>> threadLocal;

    public LazyThreadLocal() {
        this(ThreadLocal.withInitial(() -> new LazyThreadLocalValue<T>()));
    }

    private LazyThreadLocal(ThreadLocal<LazyThreadLocalValue<T>> threadLocal) {
        this.threadLocal = threadLocal;
    }

    public T get() {
        return this.threadLocal.get().get();
    }

    public void set(T value) {
        this.threadLocal.get().set(value);
    }

    public void remove() {
        this.threadLocal.get().remove();
    }

    public LazyThreadLocalValue<T> getLazyValue() {
        return this.threadLocal.get();
    }
}
