package cz.quanenor.virtualrig.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;

/**
 * Delaunay triangulation of a point set by a sweep of the convex hull around a seed triangle,
 * with edge flips that keep every triangle's circumcircle empty; O(n log n) for the sort.
 * Triangles hold the Point instances of {@link #points}, so their tags can be read back.
 * Duplicate points are left out; all points on one line give no triangle.
 */
public class Voronoi
{
    private static final double EPSILON = Math.pow(2, -52);

    /** The points to triangulate. */
    public ArrayList<Point> points = new ArrayList<Point>();

    public static class Point
    {
        public double x, y;
        public Object tag;

        public Point()
        {
        }

        public Point(double x, double y)
        {
            this.x = x;
            this.y = y;
        }

        public Point(double x, double y, Object tag)
        {
            this(x, y);
            this.tag = tag;
        }
    }

    public static class Triangle
    {
        public Point point1, point2, point3;

        public Triangle(Point point1, Point point2, Point point3)
        {
            this.point1 = point1;
            this.point2 = point2;
            this.point3 = point3;
        }
    }

    public static class Polygon
    {
        public Point[] points;
    }

    // state of one triangulation run
    private double[] _coords;
    private int[] _triangles;
    private int[] _halfedges;
    private int _trianglesLen;
    private int[] _hullPrev, _hullNext, _hullTri, _hullHash;
    private int _hullStart, _hashSize;
    private double _cx, _cy;
    private final int[] _edgeStack = new int[512];

    public Triangle[] getDelaunayTriangulation()
    {
        int n = points.size();
        _coords = new double[n * 2];
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < n; i++)
        {
            Point p = points.get(i);
            _coords[2 * i] = p.x;
            _coords[2 * i + 1] = p.y;
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
        }
        if (n < 3)
            return new Triangle[0];
        int maxTriangles = 2 * n - 5;
        _triangles = new int[maxTriangles * 3];
        _halfedges = new int[maxTriangles * 3];
        _trianglesLen = 0;
        _hashSize = (int) Math.ceil(Math.sqrt(n));
        _hullPrev = new int[n];
        _hullNext = new int[n];
        _hullTri = new int[n];
        _hullHash = new int[_hashSize];
        Arrays.fill(_hullHash, -1);

        // seed: the point nearest the centre of the bounding box, its nearest neighbour, and the
        // point that makes the smallest circumcircle with them
        double cx = (minX + maxX) / 2, cy = (minY + maxY) / 2;
        int i0 = 0, i1 = 0, i2 = 0;
        double minDist = Double.POSITIVE_INFINITY;
        for (int i = 0; i < n; i++)
        {
            double d = dist(cx, cy, _coords[2 * i], _coords[2 * i + 1]);
            if (d < minDist)
            {
                i0 = i;
                minDist = d;
            }
        }
        double i0x = _coords[2 * i0], i0y = _coords[2 * i0 + 1];
        minDist = Double.POSITIVE_INFINITY;
        for (int i = 0; i < n; i++)
        {
            double d = dist(i0x, i0y, _coords[2 * i], _coords[2 * i + 1]);
            if (i != i0 && d < minDist && d > 0)
            {
                i1 = i;
                minDist = d;
            }
        }
        double i1x = _coords[2 * i1], i1y = _coords[2 * i1 + 1];
        double minRadius = Double.POSITIVE_INFINITY;
        for (int i = 0; i < n; i++)
        {
            if (i == i0 || i == i1)
                continue;
            double r = circumradius(i0x, i0y, i1x, i1y, _coords[2 * i], _coords[2 * i + 1]);
            if (r < minRadius)
            {
                i2 = i;
                minRadius = r;
            }
        }
        if (minRadius == Double.POSITIVE_INFINITY)
            return new Triangle[0]; // all points on one line
        double i2x = _coords[2 * i2], i2y = _coords[2 * i2 + 1];
        if (orient(i0x, i0y, i1x, i1y, i2x, i2y))
        {
            int i = i1;
            double x = i1x, y = i1y;
            i1 = i2;
            i1x = i2x;
            i1y = i2y;
            i2 = i;
            i2x = x;
            i2y = y;
        }

        // circumcentre of the seed: the sweep adds the points by their distance from it
        double dx = i1x - i0x, dy = i1y - i0y, ex = i2x - i0x, ey = i2y - i0y;
        double bl = dx * dx + dy * dy, cl = ex * ex + ey * ey, d = 0.5 / (dx * ey - dy * ex);
        _cx = i0x + (ey * bl - dy * cl) * d;
        _cy = i0y + (dx * cl - ex * bl) * d;
        final double[] dists = new double[n];
        Integer[] ids = new Integer[n];
        for (int i = 0; i < n; i++)
        {
            ids[i] = i;
            dists[i] = dist(_coords[2 * i], _coords[2 * i + 1], _cx, _cy);
        }
        Arrays.sort(ids, (a, b) -> Double.compare(dists[a], dists[b]));

        _hullStart = i0;
        _hullNext[i0] = _hullPrev[i2] = i1;
        _hullNext[i1] = _hullPrev[i0] = i2;
        _hullNext[i2] = _hullPrev[i1] = i0;
        _hullTri[i0] = 0;
        _hullTri[i1] = 1;
        _hullTri[i2] = 2;
        _hullHash[hashKey(i0x, i0y)] = i0;
        _hullHash[hashKey(i1x, i1y)] = i1;
        _hullHash[hashKey(i2x, i2y)] = i2;
        addTriangle(i0, i1, i2, -1, -1, -1);

        double xp = 0, yp = 0;
        for (int k = 0; k < n; k++)
        {
            int i = ids[k];
            double x = _coords[2 * i], y = _coords[2 * i + 1];
            if (k > 0 && Math.abs(x - xp) <= EPSILON && Math.abs(y - yp) <= EPSILON)
                continue; // a duplicate
            xp = x;
            yp = y;
            if (i == i0 || i == i1 || i == i2)
                continue;

            // a hull edge that the point sees, found from the hash of angles around the centre
            int start = 0;
            int key = hashKey(x, y);
            for (int j = 0; j < _hashSize; j++)
            {
                start = _hullHash[(key + j) % _hashSize];
                if (start != -1 && start != _hullNext[start])
                    break;
            }
            start = _hullPrev[start];
            int e = start, q;
            while (!orient(x, y, _coords[2 * e], _coords[2 * e + 1],
                _coords[2 * (q = _hullNext[e])], _coords[2 * q + 1]))
            {
                e = q;
                if (e == start)
                {
                    e = -1;
                    break;
                }
            }
            if (e == -1)
                continue; // a duplicate of a point already in

            int t = addTriangle(e, i, _hullNext[e], -1, -1, _hullTri[e]);
            _hullTri[i] = legalize(t + 2);
            _hullTri[e] = t;

            // walk forward along the hull, adding triangles and flipping
            int nn = _hullNext[e];
            while (orient(x, y, _coords[2 * nn], _coords[2 * nn + 1],
                _coords[2 * (q = _hullNext[nn])], _coords[2 * q + 1]))
            {
                t = addTriangle(nn, i, q, _hullTri[i], -1, _hullTri[nn]);
                _hullTri[i] = legalize(t + 2);
                _hullNext[nn] = nn; // removed from the hull
                nn = q;
            }
            // walk backward from the other side
            if (e == start)
            {
                while (orient(x, y, _coords[2 * (q = _hullPrev[e])], _coords[2 * q + 1],
                    _coords[2 * e], _coords[2 * e + 1]))
                {
                    t = addTriangle(q, i, e, -1, _hullTri[e], _hullTri[q]);
                    legalize(t + 2);
                    _hullTri[q] = t;
                    _hullNext[e] = e;
                    e = q;
                }
            }
            _hullStart = _hullPrev[i] = e;
            _hullNext[e] = _hullPrev[nn] = i;
            _hullNext[i] = nn;
            _hullHash[hashKey(x, y)] = i;
            _hullHash[hashKey(_coords[2 * e], _coords[2 * e + 1])] = e;
        }

        Triangle[] result = new Triangle[_trianglesLen / 3];
        for (int t = 0; t < result.length; t++)
            result[t] = new Triangle(points.get(_triangles[3 * t]), points.get(_triangles[3 * t + 1]),
                points.get(_triangles[3 * t + 2]));
        _coords = null;
        _triangles = _halfedges = _hullPrev = _hullNext = _hullTri = _hullHash = null;
        return result;
    }

    /**
     * The outline of the triangulation: the Points on its edges that belong to one triangle only,
     * in order, so that on screen (y down) the inside lies on the right of each edge.
     */
    public Polygon getConvexHull(Triangle[] triangles)
    {
        IdentityHashMap<Point, Integer> index = new IdentityHashMap<Point, Integer>();
        ArrayList<Point> byIndex = new ArrayList<Point>();
        HashSet<Long> edges = new HashSet<Long>();
        int[][] corners = new int[triangles.length][3];
        for (int t = 0; t < triangles.length; t++)
        {
            Point[] p = { triangles[t].point1, triangles[t].point2, triangles[t].point3 };
            for (int j = 0; j < 3; j++)
            {
                Integer k = index.get(p[j]);
                if (k == null)
                {
                    k = byIndex.size();
                    index.put(p[j], k);
                    byIndex.add(p[j]);
                }
                corners[t][j] = k;
            }
            for (int j = 0; j < 3; j++)
                edges.add(edgeKey(corners[t][j], corners[t][(j + 1) % 3]));
        }
        int[] next = new int[byIndex.size()];
        Arrays.fill(next, -1);
        int first = -1;
        for (int[] c : corners)
        {
            for (int j = 0; j < 3; j++)
            {
                int a = c[j], b = c[(j + 1) % 3];
                if (!edges.contains(edgeKey(b, a)))
                {
                    next[a] = b;
                    first = a;
                }
            }
        }
        ArrayList<Point> hull = new ArrayList<Point>();
        double area = 0;
        if (first >= 0)
        {
            int a = first;
            do
            {
                Point p = byIndex.get(a), q = byIndex.get(next[a]);
                area += p.x * q.y - q.x * p.y;
                hull.add(p);
                a = next[a];
            }
            while (a != first && a >= 0 && hull.size() <= next.length);
        }
        Polygon polygon = new Polygon();
        polygon.points = hull.toArray(new Point[hull.size()]);
        if (area < 0)
        {
            for (int i = 0, j = polygon.points.length - 1; i < j; i++, j--)
            {
                Point p = polygon.points[i];
                polygon.points[i] = polygon.points[j];
                polygon.points[j] = p;
            }
        }
        return polygon;
    }

    private static long edgeKey(int a, int b)
    {
        return ((long) a << 32) | (b & 0xffffffffL);
    }

    private int hashKey(double x, double y)
    {
        return (int) Math.floor(pseudoAngle(x - _cx, y - _cy) * _hashSize) % _hashSize;
    }

    /** Grows with the angle of (dx, dy), in [0, 1]. */
    private static double pseudoAngle(double dx, double dy)
    {
        double p = dx / (Math.abs(dx) + Math.abs(dy));
        return (dy > 0 ? 3 - p : 1 + p) / 4;
    }

    private int legalize(int a)
    {
        int i = 0;
        int ar;
        while (true)
        {
            int b = _halfedges[a];
            int a0 = a - a % 3;
            ar = a0 + (a + 2) % 3;
            if (b == -1)
            {
                if (i == 0)
                    break;
                a = _edgeStack[--i];
                continue;
            }
            int b0 = b - b % 3;
            int al = a0 + (a + 1) % 3;
            int bl = b0 + (b + 2) % 3;
            int p0 = _triangles[ar];
            int pr = _triangles[a];
            int pl = _triangles[al];
            int p1 = _triangles[bl];
            if (inCircle(_coords[2 * p0], _coords[2 * p0 + 1], _coords[2 * pr], _coords[2 * pr + 1],
                _coords[2 * pl], _coords[2 * pl + 1], _coords[2 * p1], _coords[2 * p1 + 1]))
            {
                // flip the shared edge
                _triangles[a] = p1;
                _triangles[b] = p0;
                int hbl = _halfedges[bl];
                if (hbl == -1)
                {
                    // the flipped edge was on the hull: point the hull at its new half-edge
                    int e = _hullStart;
                    do
                    {
                        if (_hullTri[e] == bl)
                        {
                            _hullTri[e] = a;
                            break;
                        }
                        e = _hullPrev[e];
                    }
                    while (e != _hullStart);
                }
                link(a, hbl);
                link(b, _halfedges[ar]);
                link(ar, bl);
                int br = b0 + (b + 1) % 3;
                if (i < _edgeStack.length)
                    _edgeStack[i++] = br;
            }
            else
            {
                if (i == 0)
                    break;
                a = _edgeStack[--i];
            }
        }
        return ar;
    }

    private void link(int a, int b)
    {
        _halfedges[a] = b;
        if (b != -1)
            _halfedges[b] = a;
    }

    private int addTriangle(int i0, int i1, int i2, int a, int b, int c)
    {
        int t = _trianglesLen;
        _triangles[t] = i0;
        _triangles[t + 1] = i1;
        _triangles[t + 2] = i2;
        link(t, a);
        link(t + 1, b);
        link(t + 2, c);
        _trianglesLen += 3;
        return t;
    }

    private static double dist(double ax, double ay, double bx, double by)
    {
        double dx = ax - bx, dy = ay - by;
        return dx * dx + dy * dy;
    }

    /** True when p, q, r turn counter-clockwise with the y axis up. */
    private static boolean orient(double px, double py, double qx, double qy, double rx, double ry)
    {
        return (qy - py) * (rx - qx) - (qx - px) * (ry - qy) < 0;
    }

    private static boolean inCircle(double ax, double ay, double bx, double by, double cx, double cy,
        double px, double py)
    {
        double dx = ax - px, dy = ay - py;
        double ex = bx - px, ey = by - py;
        double fx = cx - px, fy = cy - py;
        double ap = dx * dx + dy * dy;
        double bp = ex * ex + ey * ey;
        double cp = fx * fx + fy * fy;
        return dx * (ey * cp - bp * fy) - dy * (ex * cp - bp * fx) + ap * (ex * fy - ey * fx) < 0;
    }

    private static double circumradius(double ax, double ay, double bx, double by, double cx, double cy)
    {
        double dx = bx - ax, dy = by - ay, ex = cx - ax, ey = cy - ay;
        double bl = dx * dx + dy * dy, cl = ex * ex + ey * ey, d = 0.5 / (dx * ey - dy * ex);
        double x = (ey * bl - dy * cl) * d, y = (dx * cl - ex * bl) * d;
        return x * x + y * y;
    }
}
