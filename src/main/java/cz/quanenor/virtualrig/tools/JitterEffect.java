package cz.quanenor.virtualrig.tools;

import java.awt.geom.Point2D;

/**
 * Computes jitter displacements representing hand imperfections.
 */
public final class JitterEffect
{
	/** Time-dependent exact motion - lateral axis. */
	public float lateralAmplitude;
	/** Time-dependent exact motion - lateral axis. */
	public float lateralFrequency;
	/** Time-dependent exact motion - longitudinal axis. */
	public float longitudinalAmplitude;
	/** Time-dependent exact motion - longitudinal axis. */
	public float longitudinalFrequency;

	/** Controls jitter amplitude as a multiplicative constant. */
	public static float NOISE_AMPLITUDE = 3.0f;

	/** Standard deviation of random noise that affects hand motion. */
	public float noiseStdev;
	/** Autoregression factor for jitter noise. */
	public float noiseAutoreg;

	private final FastRandom _randomLat = new FastRandom();
	private final FastRandom _randomLon = new FastRandom();
	/**
	 * The autoregressive noise state carries over between compute calls, so each jittered point
	 * depends on the points before it; reset clears it.
	 */
	double _lastNoiseLat = 0;
	double _lastNoiseLon = 0;

	/**
	 * Reseeds the noise generators and clears the noise state.
	 * @param seed Random seed.
	 */
	public void reset(int seed)
	{
		_randomLat.reseed(seed);
		// The longitudinal generator gets a different seed so the two axes do not produce
		// identical sequences from the same seed.
		_randomLon.reseed(seed + 123456789);
		_lastNoiseLat = 0;
		_lastNoiseLon = 0;
	}

	/**
	 * Computes jitter for a single point.
	 * @param prevX Real x-coordinate of previous point.
	 * @param prevY Real y-coordinate of previous point.
	 * @param x Real x-coordinate of next point.
	 * @param y Real y-coordinate of next point.
	 * @param scale Scale applied to the jitter displacement.
	 * @param time Elapsed time.
	 * @param result Jittered point. <br>
	 *               If non-null then this method will put the result into the point and return it. <br>
	 *               If null this method will create a new point and return it.
	 * @return Jittered point, see {@code result} parameter.
	 */
	public Point2D.Float compute(final float prevX, final float prevY, final float x, final float y, final float scale, final float time, Point2D.Float result)
	{
		if (result == null)
			result = new Point2D.Float();

		// Add time-dependent exact motion
		double lat = lateralAmplitude * Math.sin(MathUtils.TWO_PI * lateralFrequency * time);
		double lon = longitudinalAmplitude * Math.sin(MathUtils.TWO_PI * longitudinalFrequency * time);

		// Add autoregression process to the motion.
		if (noiseStdev > 0)
		{
			_lastNoiseLat = noiseAutoreg * _lastNoiseLat + _randomLat.randNormal(0, noiseStdev);
			_lastNoiseLon = noiseAutoreg * _lastNoiseLon + _randomLon.randNormal(0, noiseStdev);
			// Noise is scaled by the axis amplitude, so an axis with zero amplitude gets no noise
			// either.
			lat += lateralAmplitude * _lastNoiseLat * NOISE_AMPLITUDE;
			lon += longitudinalAmplitude * _lastNoiseLon * NOISE_AMPLITUDE;
		}

		// Relative jitter trajectory
		double xJit = x;
		double yJit = y;
		float diffXuser = x - prevX;
		float diffYuser = y - prevY;
		double lenUser = Math.sqrt(diffXuser * diffXuser + diffYuser * diffYuser);
		// A segment shorter than 0.0001 has no usable direction; dividing by its length would give
		// NaN, so the point is returned without jitter.
		if (lenUser < 0.0001) // Avoid NaNs
		{
			result.x = (float) xJit;
			result.y = (float) yJit;
			return result;
		}
		float unitTanX = (float)(diffXuser / lenUser);
		float unitTanY = (float)(diffYuser / lenUser);
		// The normal is the tangent rotated by 90 degrees: tangent (1, 0) gives normal (0, 1).
		float unitNormX = -unitTanY;
		float unitNormY = unitTanX;
		{
			// Move 'lat' units laterally.
			xJit += unitNormX * (lat * scale);
			yJit += unitNormY * (lat * scale);
			// Move 'lon' units longitudinally.
			xJit += unitTanX * (lon * scale);
			yJit += unitTanY * (lon * scale);
		}

		result.x = (float) xJit;
		result.y = (float) yJit;
		return result;
	}

	@Override
	public JitterEffect clone()
	{
		JitterEffect j = new JitterEffect();

		j.lateralAmplitude = this.lateralAmplitude;
		j.lateralFrequency = this.lateralFrequency;
		j.longitudinalAmplitude = this.longitudinalAmplitude;
		j.longitudinalFrequency = this.longitudinalFrequency;
		j.noiseStdev = this.noiseStdev;
		j.noiseAutoreg = this.noiseAutoreg;
		// The generator state and noise history are copied so the clone continues the same jitter
		// sequence as the original.
		j._randomLat.copyStateFrom(_randomLat);
		j._randomLon.copyStateFrom(_randomLon);
		j._lastNoiseLat = this._lastNoiseLat;
		j._lastNoiseLon = this._lastNoiseLon;

		return j;
	}
}
