package cz.quanenor.virtualrig.tools;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;

/**
 * Delaunay triangulation of a point set by incremental insertion: each new point removes the
 * triangles whose circumcircle holds it and is joined to the edges of the hole they leave. The
 * outside of the convex hull is covered by triangles that share one vertex at infinity, so the
 * result always covers the points' convex hull. The orientation and circumcircle tests give exact
 * signs: a floating-point result is trusted only where it is larger than its rounding error
 * bound, otherwise the sign is worked out in BigDecimal, so that nearly collinear points give one
 * consistent mesh and the walk to a new point ends. Triangles hold the Point instances of
 * {@link #points}, so their tags can be read back. Duplicate points are left out; all points on
 * one line give no triangle.
 */
public class Voronoi
{
    /** The index of the vertex at infinity. */
    private static final int INFINITE = -1;

    /** The relative rounding error of one floating-point operation. */
    private static final double EPSILON = Math.ulp(1.0) / 2;

    /** The points to triangulate. */
    public ArrayList<Point> points = new ArrayList<Point>();

    /**
     * Compared by identity in getConvexHull and by exact coordinates when duplicates are skipped.
     */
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

    /** A triangle under construction, counter-clockwise with the y axis up. */
    private static class Face
    {
        final int[] vertex;
        /** neighbour[k] lies across the edge from vertex[k + 1] to vertex[k + 2], opposite vertex[k] */
        final Face[] neighbour = new Face[3];
        /**
         * A face inside the hole of a later point; removed faces stay in the list and are skipped
         * at the end.
         */
        boolean removed;

        Face(int a, int b, int c)
        {
            vertex = new int[] { a, b, c };
        }

        /** The index k of the edge that starts at the given vertex, the one opposite vertex[k]. */
        int edgeFrom(int v)
        {
            // v must be a corner: any other value gives 2. For v = vertex[0] the edge to vertex[1]
            // lies opposite vertex[2], hence 2.
            return vertex[1] == v ? 0 : vertex[2] == v ? 1 : 2;
        }

        int infiniteIndex()
        {
            return vertex[0] == INFINITE ? 0 : vertex[1] == INFINITE ? 1 : vertex[2] == INFINITE ? 2 : -1;
        }
    }

    public Triangle[] getDelaunayTriangulation()
    {
        // the first triangle: two different points and a third off their line
        int n = points.size(), a = 0, b = -1, c = -1;
        // a is point 0, b the first point at another place, c the first later point off line ab.
        // Points skipped on the way are inserted later.
        for (int i = 1; i < n && c < 0; i++)
        {
            if (b < 0 && (points.get(i).x != points.get(a).x || points.get(i).y != points.get(a).y))
                b = i;
            else if (b >= 0 && orient(a, b, i) != 0)
                c = i;
        }
        // Fewer than three points, or all of them duplicates or on one line.
        if (c < 0)
            return new Triangle[0];
        // Swaps so that a, b, c run counter-clockwise; c is off the line, so the sign is never
        // zero.
        if (orient(a, b, c) < 0)
        {
            int t = b;
            b = c;
            c = t;
        }
        // Each outer face takes one edge of abc reversed, such as b to c in (c, b, INFINITE), so
        // link pairs every edge.
        ArrayList<Face> faces = new ArrayList<Face>(Arrays.asList(new Face(a, b, c),
            new Face(c, b, INFINITE), new Face(a, c, INFINITE), new Face(b, a, INFINITE)));
        link(faces);

        Face last = faces.get(0);
        for (int p = 0; p < n; p++)
        {
            if (p == a || p == b || p == c)
                continue;
            // Starting from the last added face keeps the walk short when nearby points follow
            // each other.
            Face first = locate(last, p);
            if (first == null)
                continue; // a duplicate
            // The face that holds p always has p inside its circumcircle, so it seeds the hole.
            first.removed = true;
            ArrayList<Face> hole = new ArrayList<Face>();
            ArrayList<Face> added = new ArrayList<Face>();
            hole.add(first);
            // An index loop because the hole grows while it is read; it floods the faces whose
            // circumcircle holds p.
            for (int h = 0; h < hole.size(); h++)
            {
                Face f = hole.get(h);
                for (int k = 0; k < 3; k++)
                {
                    Face g = f.neighbour[k];
                    // Already in the hole: an inner edge, not one of the hole's edges.
                    if (g.removed)
                        continue;
                    if (inCircumcircle(g, p))
                    {
                        g.removed = true;
                        hole.add(g);
                        continue;
                    }
                    // an edge of the hole: join it to the new point
                    int from = f.vertex[(k + 1) % 3], to = f.vertex[(k + 2) % 3];
                    Face t = new Face(from, to, p);
                    t.neighbour[2] = g;
                    // g holds the same edge running from to to from.
                    g.neighbour[g.edgeFrom(to)] = t;
                    added.add(t);
                }
            }
            // Joins the new faces along their edges to p; each from-to edge finds no partner among
            // them, so neighbour[2] set above stays.
            link(added);
            faces.addAll(added);
            // A live face with p as a corner, where the next walk starts.
            last = added.get(added.size() - 1);
        }

        ArrayList<Triangle> result = new ArrayList<Triangle>();
        for (Face f : faces)
        {
            // Faces touching the vertex at infinity lie outside the hull.
            if (!f.removed && f.infiniteIndex() < 0)
                result.add(new Triangle(points.get(f.vertex[0]), points.get(f.vertex[1]), points.get(f.vertex[2])));
        }
        return result.toArray(new Triangle[result.size()]);
    }

    /** Joins the faces that share an edge. */
    private static void link(ArrayList<Face> faces)
    {
        HashMap<Long, Face> byEdge = new HashMap<Long, Face>();
        for (Face f : faces)
        {
            for (int k = 0; k < 3; k++)
            {
                int from = f.vertex[(k + 1) % 3], to = f.vertex[(k + 2) % 3];
                // The neighbour holds the same edge in the opposite direction, so a match is
                // looked up as to-from.
                Face other = byEdge.remove(edgeKey(to, from));
                if (other == null)
                    byEdge.put(edgeKey(from, to), f);
                else
                {
                    f.neighbour[k] = other;
                    other.neighbour[other.edgeFrom(to)] = f;
                }
            }
        }
    }

    /**
     * Walks from the given face towards point p: gives the face that holds p, or the outer face
     * beyond the hull edge that p lies outside of; null when p is a corner already.
     */
    private Face locate(Face f, int p)
    {
        int k = f.infiniteIndex();
        // An outer face steps to its finite neighbour, so orient is never given INFINITE as an
        // index.
        if (k >= 0)
            f = f.neighbour[k];
        while (true)
        {
            Face next = null;
            for (k = 0; k < 3 && next == null; k++)
            {
                // p strictly to the right of an edge lies beyond it; a point on an edge stays in
                // this face.
                if (orient(f.vertex[(k + 1) % 3], f.vertex[(k + 2) % 3], p) < 0)
                    next = f.neighbour[k];
            }
            if (next == null)
            {
                // Coordinates are compared exactly, so only an identical point counts as a
                // duplicate.
                for (int v : f.vertex)
                {
                    if (points.get(v).x == points.get(p).x && points.get(v).y == points.get(p).y)
                        return null;
                }
                return f;
            }
            // p lies beyond this hull edge; inCircumcircle is true for this face.
            if (next.infiniteIndex() >= 0)
                return next;
            f = next;
        }
    }

    /**
     * True when p lies inside the face's circumcircle; for a face with the vertex at infinity, when
     * p lies outside its hull edge or on the edge between its ends.
     */
    private boolean inCircumcircle(Face f, int p)
    {
        int k = f.infiniteIndex();
        Point q = points.get(p);
        if (k >= 0)
        {
            Point a = points.get(f.vertex[(k + 1) % 3]), b = points.get(f.vertex[(k + 2) % 3]);
            double o = orient(f.vertex[(k + 1) % 3], f.vertex[(k + 2) % 3], p);
            // On the hull line itself, p counts only strictly between the ends: a=(0,0), b=(2,0),
            // p=(1,0) gives a dot product of -1, so true.
            return o > 0 || o == 0 && (a.x - q.x) * (b.x - q.x) + (a.y - q.y) * (b.y - q.y) < 0;
        }
        Point a = points.get(f.vertex[0]), b = points.get(f.vertex[1]), c = points.get(f.vertex[2]);
        double ax = a.x - q.x, ay = a.y - q.y, bx = b.x - q.x, by = b.y - q.y, cx = c.x - q.x, cy = c.y - q.y;
        double aLift = ax * ax + ay * ay, bLift = bx * bx + by * by, cLift = cx * cx + cy * cy;
        double bc = bx * cy, cb = cx * by, ac = ax * cy, ca = cx * ay, ab = ax * by, ba = bx * ay;
        // The lifted determinant relative to q: positive when q lies inside the circle of
        // counter-clockwise a, b, c.
        double det = aLift * (bc - cb) - bLift * (ac - ca) + cLift * (ab - ba);
        double permanent = aLift * (Math.abs(bc) + Math.abs(cb)) + bLift * (Math.abs(ac) + Math.abs(ca))
            + cLift * (Math.abs(ab) + Math.abs(ba));
        // Past this bound the rounded sign equals the exact one; otherwise the sign is worked out
        // exactly below.
        if (Math.abs(det) > (10 + 96 * EPSILON) * EPSILON * permanent)
            return det > 0;
        BigDecimal[] d = differences(q, a, b, c);
        BigDecimal exactALift = d[0].multiply(d[0]).add(d[1].multiply(d[1]));
        BigDecimal exactBLift = d[2].multiply(d[2]).add(d[3].multiply(d[3]));
        BigDecimal exactCLift = d[4].multiply(d[4]).add(d[5].multiply(d[5]));
        return exactALift.multiply(cross(d[2], d[3], d[4], d[5])).subtract(exactBLift.multiply(cross(d[0], d[1], d[4], d[5])))
            .add(exactCLift.multiply(cross(d[0], d[1], d[2], d[3]))).signum() > 0;
    }

    /** Positive when points a, b, c turn counter-clockwise with the y axis up, zero on one line. */
    private double orient(int a, int b, int c)
    {
        Point p = points.get(a), q = points.get(b), r = points.get(c);
        double left = (q.x - p.x) * (r.y - p.y), right = (q.y - p.y) * (r.x - p.x), det = left - right;
        // Returns det itself where its sign is certain, and -1, 0 or 1 from the exact value
        // otherwise; callers use only the sign.
        if (Math.abs(det) > (3 + 16 * EPSILON) * EPSILON * (Math.abs(left) + Math.abs(right)))
            return det;
        BigDecimal[] d = differences(p, q, r);
        return cross(d[0], d[1], d[2], d[3]).signum();
    }

    /** The exact coordinates of the corners relative to point o, as x, y pairs. */
    private static BigDecimal[] differences(Point o, Point... corners)
    {
        BigDecimal[] d = new BigDecimal[2 * corners.length];
        for (int i = 0; i < corners.length; i++)
        {
            // new BigDecimal(double) takes the exact binary value, so these differences and the
            // products built from them have no rounding.
            d[2 * i] = new BigDecimal(corners[i].x).subtract(new BigDecimal(o.x));
            d[2 * i + 1] = new BigDecimal(corners[i].y).subtract(new BigDecimal(o.y));
        }
        return d;
    }

    private static BigDecimal cross(BigDecimal ax, BigDecimal ay, BigDecimal bx, BigDecimal by)
    {
        return ax.multiply(by).subtract(bx.multiply(ay));
    }

    /**
     * The outline of the triangulation: the Points on its edges that belong to one triangle only,
     * in order, so that on screen (y down) the inside lies on the right of each edge.
     */
    public Polygon getConvexHull(Triangle[] triangles)
    {
        // Points are keyed by identity: two Point objects at one place stay apart.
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
                // An edge whose reverse is in no triangle belongs to one triangle only: a hull
                // edge.
                if (!edges.contains(edgeKey(b, a)))
                {
                    next[a] = b;
                    first = a;
                }
            }
        }
        ArrayList<Point> hull = new ArrayList<Point>();
        double area = 0;
        // No triangles give an empty polygon.
        if (first >= 0)
        {
            int a = first;
            do
            {
                Point p = byIndex.get(a), q = byIndex.get(next[a]);
                // Shoelace sum: twice the signed area, positive for counter-clockwise order with y
                // up.
                area += p.x * q.y - q.x * p.y;
                hull.add(p);
                a = next[a];
            }
            while (a != first && a >= 0 && hull.size() <= next.length);
        }
        Polygon polygon = new Polygon();
        polygon.points = hull.toArray(new Point[hull.size()]);
        // A clockwise outline is reversed so the order is always the same, whatever way the
        // triangles turn.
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
        // b is masked so a negative value, such as INFINITE, does not spread its sign into a's
        // half.
        return ((long) a << 32) | (b & 0xffffffffL);
    }
}
