package cz.quanenor.virtualrig.tools;

/**
 * Iterates the pixels of a line by Bresenham's algorithm. Both end points are visited, the
 * start point before the first call of next(). The y coordinate is returned multiplied by the
 * stride, so getY() + getX() indexes a pixel array directly.
 */
public final class Bresenham
{
    private int _x, _y, _dx, _dy, _sx, _sy, _err, _count, _stride;

    /**
     * Starts a line from (x1, y1) to (x2, y2) in an image whose rows are stride pixels long.
     */
    public void plot(int x1, int y1, int x2, int y2, int stride)
    {
        _x = x1;
        _y = y1;
        _stride = stride;
        _dx = Math.abs(x2 - x1);
        // dy is kept negative so that err = dx + dy and the two tests in next() handle every
        // octant without swapping the axes.
        _dy = -Math.abs(y2 - y1);
        _sx = x1 < x2 ? 1 : -1;
        _sy = y1 < y2 ? 1 : -1;
        _err = _dx + _dy;
        // Points including both ends: the longer axis length plus one, so (0,0) to (3,1) gives 4
        // and a single point gives 1.
        _count = Math.max(_dx, -_dy) + 1;
    }

    /**
     * Moves to the next point; false after the last one.
     */
    public boolean next()
    {
        if (_count <= 1)
            return false;
        // e2 >= dy steps x and e2 <= dx steps y; a diagonal move does both.
        int e2 = 2 * _err;
        if (e2 >= _dy)
        {
            _err += _dy;
            _x += _sx;
        }
        if (e2 <= _dx)
        {
            _err += _dx;
            _y += _sy;
        }
        _count--;
        return true;
    }

    public int getX()
    {
        return _x;
    }

    /**
     * The current y coordinate multiplied by the stride.
     */
    public int getY()
    {
        return _y * _stride;
    }

    /**
     * The number of points left, the current one included.
     */
    public int getCount()
    {
        return _count;
    }
}
