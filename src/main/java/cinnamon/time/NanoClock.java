/*
 * Abstracts a nanosecond time source; the shared SYSTEM instance delegates to System.nanoTime().
 */
package cinnamon.time;

public abstract class NanoClock {
    public static final NanoClock SYSTEM = new SystemNanoClock();

    public abstract long now();

    public static final class SystemNanoClock extends NanoClock {
        @Override
        public long now() {
            return System.nanoTime();
        }
    }
}
