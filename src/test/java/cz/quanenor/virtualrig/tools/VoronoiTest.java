package cz.quanenor.virtualrig.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;

import org.junit.Test;

public class VoronoiTest
{
    private static double cross(Voronoi.Point a, Voronoi.Point b, Voronoi.Point c)
    {
        return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
    }

    @Test
    public void triangulatesWithEmptyCircumcirclesAndAnOutwardHull()
    {
        Random random = new Random(7);
        Voronoi voronoi = new Voronoi();
        ArrayList<Voronoi.Point> points = new ArrayList<Voronoi.Point>();
        for (int i = 0; i < 300; i++)
            points.add(new Voronoi.Point(random.nextInt(200), random.nextInt(100), i));
        for (int i = 0; i < 20; i++) // collinear points and duplicates
            points.add(new Voronoi.Point(10 * i, 50, "line"));
        points.add(new Voronoi.Point(points.get(0).x, points.get(0).y, "duplicate"));
        voronoi.points = points;

        Voronoi.Triangle[] triangles = voronoi.getDelaunayTriangulation();
        HashSet<Voronoi.Point> used = new HashSet<Voronoi.Point>();
        for (Voronoi.Triangle t : triangles)
        {
            assertTrue("degenerate triangle", Math.abs(cross(t.point1, t.point2, t.point3)) > 1e-9);
            used.add(t.point1);
            used.add(t.point2);
            used.add(t.point3);
            for (Voronoi.Point p : points)
            {
                if (p == t.point1 || p == t.point2 || p == t.point3)
                    continue;
                // no point lies strictly inside the circumcircle
                double ax = t.point1.x - p.x, ay = t.point1.y - p.y, bx = t.point2.x - p.x, by = t.point2.y - p.y;
                double cx = t.point3.x - p.x, cy = t.point3.y - p.y;
                double det = (ax * ax + ay * ay) * (bx * cy - cx * by) - (bx * bx + by * by) * (ax * cy - cx * ay)
                    + (cx * cx + cy * cy) * (ax * by - bx * ay);
                assertTrue("point inside a circumcircle", det * Math.signum(cross(t.point1, t.point2, t.point3)) <= 1e-6);
            }
        }
        assertTrue(points.containsAll(used));

        // the triangles' areas add up to the hull's
        Voronoi.Polygon hull = voronoi.getConvexHull(triangles);
        double hullArea = 0, trianglesArea = 0;
        for (int i = 0; i < hull.points.length; i++)
        {
            Voronoi.Point a = hull.points[i], b = hull.points[(i + 1) % hull.points.length];
            hullArea += a.x * b.y - b.x * a.y;
            for (Voronoi.Point p : points)
                assertTrue("a point outside the hull", cross(a, b, p) >= -1e-9);
        }
        for (Voronoi.Triangle t : triangles)
            trianglesArea += Math.abs(cross(t.point1, t.point2, t.point3));
        assertTrue("hull not in the renderer's orientation", hullArea > 0);
        assertEquals(hullArea, trianglesArea, 1e-6);
        // every point is a corner, or a duplicate of one
        for (Voronoi.Point p : points)
        {
            boolean cornerThere = false;
            for (Voronoi.Point q : used)
                cornerThere |= q.x == p.x && q.y == p.y;
            assertTrue(cornerThere);
        }
    }

    @Test
    public void givesNoTriangleForCollinearPoints()
    {
        Voronoi voronoi = new Voronoi();
        for (int i = 0; i < 5; i++)
            voronoi.points.add(new Voronoi.Point(i, 2 * i));
        assertEquals(0, voronoi.getDelaunayTriangulation().length);
    }
}
