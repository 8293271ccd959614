/*
 * Tests PeriodicSampler, built from a period and a start time, which returns how many whole
 * periods have elapsed since its last tick. Also tests SampledRecorder, which uses such a sampler
 * to decide how many times to record a value.
 */
package cinnamon.sampling;

import cinnamon.metric.SampledRecorder;
import com.calvotor.cinnamon.metric.Recorder;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class PeriodicSamplerTest {

    @Test
    void ticksOncePerElapsedPeriod() {
        PeriodicSampler sampler = PeriodicSampler.create(10, 100);
        // The period is 10 and the start is 100. At 95 no tick is due, 100 gives the first tick,
        // and the next is due at 110.
        assertEquals(0, sampler.sampleAndGetTicks(95));
        assertEquals(1, sampler.sampleAndGetTicks(100));
        assertEquals(0, sampler.sampleAndGetTicks(109));
        // By 135, ticks at 110, 120 and 130 have passed, which is 3, and the next is due at 140.
        assertEquals(3, sampler.sampleAndGetTicks(135));
        assertEquals(0, sampler.sampleAndGetTicks(139));
        assertEquals(1, sampler.sampleAndGetTicks(140));
        // A duplicate made at 145 ticks once at its own start time.
        assertEquals(1, sampler.duplicate(145).sampleAndGetTicks(145));

        // A zero period ticks once on every call, whatever the time.
        PeriodicSampler always = PeriodicSampler.create(0, 100);
        assertEquals(1, always.sampleAndGetTicks(0));
        assertEquals(1, always.sampleAndGetTicks(0));
    }

    @Test
    void sampledRecorderRecordsOncePerTickAndCompensatesExtraTicks() {
        List<Long> recorded = new ArrayList<>();
        SampledRecorder recorder = new SampledRecorder(new Recorder() {
            public void record(long value) { recorded.add(value); }
            public void destroy() {}
        }, 10, 100);
        recorder.record(50, 100, 20);
        recorder.record(60, 105, 20);
        // By 130 three ticks have passed. The value 100 is recorded once, and each of the two
        // extra ticks records 80, which is 100 less the third argument, 20.
        recorder.record(100, 130, 20);
        assertEquals(Arrays.asList(50L, 80L, 80L, 100L), recorded);
    }
}
