package cinnamon.metric;

import cinnamon.sampling.PeriodicSampler;

import com.calvotor.cinnamon.metric.Recorder;

/**
 * Simple delay loss compensation Recorder
 */
public final class SampledRecorder {
    private final Recorder recorder;
    private final PeriodicSampler sampler;

    public SampledRecorder(Recorder recorder, PeriodicSampler sampler) {
        this.recorder = recorder;
        this.sampler = sampler;
    }

    public SampledRecorder(Recorder recorder, long period, long offset) {
        this(recorder, PeriodicSampler.create(period, offset));
    }

    /**
     * Records a sampled value. If the value was sampled more than once, the extra samples are recorded
     * with the value adjusted by the delay.
     *
     * @param recordedValue Sampled value
     * @param now current time passed to the sampler
     * @param delay time spent in unsampled processing
     */
    public void record(long recordedValue, long now, long delay) {

        long ticks;
        // Ticks counts the sample points passed. Each one beyond the first records the value minus
        // the delay. For example, ticks 3, value 100 and delay 20 record 80, 80, then 100.
        for(ticks = sampler.sampleAndGetTicks(now); ticks > 1; ticks--) {
            recorder.record(recordedValue - delay);
        }

        // Zero or fewer ticks record nothing.
        if(ticks > 0L) recorder.record(recordedValue);
    }

    /**
     * The copy shares the recorder, so destroy on any copy destroys it for all of them.
     */
    public SampledRecorder duplicate() {
        return new SampledRecorder(recorder, sampler.duplicate());
    }

    public SampledRecorder duplicate(long shift) {
        return new SampledRecorder(recorder, sampler.duplicate(shift));
    }

    public void destroy() {
        recorder.destroy();
    }
}
