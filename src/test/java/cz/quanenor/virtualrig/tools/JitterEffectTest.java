/*
 * Checks that JitterEffect takes its lateral and its longitudinal noise from two separately seeded
 * FastRandom sequences. It replays seeds 42 and 42 + 123456789 next to it and compares each
 * computed point.
 */
package cz.quanenor.virtualrig.tools;

import static org.junit.Assert.assertEquals;

import java.awt.geom.Point2D;

import org.junit.Test;

public class JitterEffectTest
{
    @Test
    public void lateralAndLongitudinalNoisesComeFromTheirOwnGenerators()
    {
        JitterEffect jitter = new JitterEffect();
        jitter.lateralAmplitude = 1;
        jitter.longitudinalAmplitude = 1;
        jitter.noiseStdev = 0.3f;
        jitter.noiseAutoreg = 0;
        jitter.reset(42);
        // Both replay generators advance once per compute call, in step with the effect's own.
        // With the autoregression at zero, each offset is expected to be the fresh normal sample
        // times NOISE_AMPLITUDE.
        FastRandom lat = new FastRandom(42), lon = new FastRandom(42 + 123456789);
        for (int i = 0; i < 4; i++)
        {
            // along the x axis the lateral noise moves y and the longitudinal noise moves x
            Point2D.Float p = jitter.compute(0, 0, 10, 0, 1, 0, null);
            assertEquals(lat.randNormal(0, 0.3f) * JitterEffect.NOISE_AMPLITUDE, p.y, 1e-4);
            assertEquals(10 + lon.randNormal(0, 0.3f) * JitterEffect.NOISE_AMPLITUDE, p.x, 1e-4);
        }
    }
}
