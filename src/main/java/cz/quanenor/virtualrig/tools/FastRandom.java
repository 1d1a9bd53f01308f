/*
 * Pseudo-random generator whose whole state is one int. rand advances it by a linear congruential
 * step, randDouble scales that output to a fraction, and randNormal turns pairs of fractions into
 * normal deviates. copyStateFrom lets two instances continue the same sequence.
 */
package cz.quanenor.virtualrig.tools;

public final class FastRandom
{
    public FastRandom()
    {
        long tick = System.currentTimeMillis();
        this.reseed((int)tick);
    }

    public FastRandom(int seed)
    {
        this.reseed(seed);
    }

    int _seed;

    public void reseed(int seed)
    {
        _seed = seed;
    }

    public int rand()
    {
        // Linear congruential generator step: //
        _seed = (int)((_seed & 0xffffffffL) * 1103515245L + 12345L);
        return _seed;
    }

    public double randDouble()
    {
        return (2147483648L + rand()) * 2.3283064370807974e-10;
    }

    public double randNormal()
    {
        // Using Box-Muller method: //
        double u1, u2, s;
        do
        {
            u1 = 2.0 * randDouble() - 1.0;
            u2 = 2.0 * randDouble() - 1.0;

            s = u1*u1 + u2*u2;
        }
        // Check whether it is a valid coordinate: //
        while ((s >= 1.0) || (s == 0.0));

        double v2 = Math.sqrt(-2.0 * Math.log(s) / s);
        return u2 * v2;
    }

    public double randNormal(double mean, double stdDev)
    {
        return mean + stdDev * randNormal();
    }

    public void copyStateFrom(FastRandom other)
    {
        if (other == null)
            throw new NullPointerException("Parameter 'other' cannot be null.");

        _seed = other._seed;
    }
}
