package cinnamon.backend;

import com.calvotor.cinnamon.backend.Backends;
import com.calvotor.cinnamon.meta.Descriptor;
import com.calvotor.cinnamon.producer.Producer;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test producer: fires an event for the application identity while it is made, and counts stops.
 */
public class RecordingProducer implements Producer {
    public static final AtomicInteger STOPS = new AtomicInteger();

    public RecordingProducer(Backends backends) {
        backends.eventsFor(backends.getCinnamonMeta().getApplicationIdentity())
                .createInfo(new Descriptor.Builder().withKey("producer").build())
                .fire(Collections.singletonMap("made", true));
    }

    @Override
    public void stop() { STOPS.incrementAndGet(); }
}
