/*
 * Tests the Delaunay triangulation and convex hull of Voronoi on random points, collinear runs,
 * duplicates, and a few fixed sets that lie on or near a line. Each triangulation is checked for
 * nonzero-area triangles and for circumcircles that hold no other point. It is also checked for
 * corners drawn only from the input. A shared helper then compares the hull's area with the
 * triangles' summed area, so the triangles are shown to tile the hull. Fully collinear input must
 * yield no triangle.
 */
package cz.quanenor.virtualrig.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;

import org.junit.Test;

public class VoronoiTest
{
    /**
     * Twice the signed area of triangle abc. It is positive when c lies left of the direction a to
     * b, and zero when the points are collinear. Example: a = (0, 0), b = (1, 0), c = (0, 1) gives
     * 1 * 1 - 0 * 0 = 1.
     */
    private static double cross(Voronoi.Point a, Voronoi.Point b, Voronoi.Point c)
    {
        return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
    }

    @Test
    public void triangulatesWithEmptyCircumcirclesAndAnOutwardHull()
    {
        // A fixed seed makes the point set the same on every run.
        Random random = new Random(7);
        Voronoi voronoi = new Voronoi();
        ArrayList<Voronoi.Point> points = new ArrayList<Voronoi.Point>();
        for (int i = 0; i < 300; i++)
            points.add(new Voronoi.Point(random.nextInt(200), random.nextInt(100), i));
        for (int i = 0; i < 20; i++) // collinear points and duplicates
            points.add(new Voronoi.Point(10 * i, 50, "line"));
        // This point has exactly the coordinates of the first point.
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
        // Every triangle corner must equal one of the input points.
        assertTrue(points.containsAll(used));

        Voronoi.Polygon hull = assertAreasAddUpToTheHull(voronoi, triangles);
        // The hull is positively oriented. Every point therefore has to lie left of each hull
        // edge, or on it, for the hull to enclose all points.
        for (int i = 0; i < hull.points.length; i++)
        {
            for (Voronoi.Point p : points)
                assertTrue("a point outside the hull", cross(hull.points[i], hull.points[(i + 1) % hull.points.length], p) >= -1e-9);
        }
        // every point is a corner, or a duplicate of one
        for (Voronoi.Point p : points)
        {
            boolean cornerThere = false;
            for (Voronoi.Point q : used)
                cornerThere |= q.x == p.x && q.y == p.y;
            assertTrue(cornerThere);
        }
    }

    /** The triangles' areas add up to the hull's, so they cover it without overlapping. */
    private static Voronoi.Polygon assertAreasAddUpToTheHull(Voronoi voronoi, Voronoi.Triangle[] triangles)
    {
        // Both sums below are twice the true area: the shoelace sum for the hull and the cross
        // products for the triangles. So the factor of two cancels in the comparison.
        Voronoi.Polygon hull = voronoi.getConvexHull(triangles);
        double hullArea = 0, trianglesArea = 0;
        for (int i = 0; i < hull.points.length; i++)
        {
            Voronoi.Point a = hull.points[i], b = hull.points[(i + 1) % hull.points.length];
            hullArea += a.x * b.y - b.x * a.y;
        }
        for (Voronoi.Triangle t : triangles)
            trianglesArea += Math.abs(cross(t.point1, t.point2, t.point3));
        assertTrue("hull not in the renderer's orientation", hullArea > 0);
        // The triangles' corners are input points, so they lie inside the hull. Equal areas then
        // leave no room for an overlap or a gap.
        assertEquals(hullArea, trianglesArea, 1e-6);
        return hull;
    }

    /** The points that a straight curve blurrer and one vector hand to the triangulation. */
    @Test(timeout = 10000)
    public void triangulatesAStraightCurveAndAVector()
    {
        Voronoi voronoi = new Voronoi();
        // x and y values separated by single spaces, read below as consecutive pairs. An odd count
        // would make numbers[i + 1] throw.
        String points = "59.93142857142857 119.17714285714283 74.27751724137933 126.92524137931032 88.62360591133003"
            + " 134.6733399014778 102.96969458128079 142.42143842364527 117.3157832512315 150.16953694581275"
            + " 131.66187192118224 157.91763546798023 146.00796059113296 165.66573399014771 160.3540492610837"
            + " 173.4138325123152 174.70013793103442 181.16193103448268 189.04622660098516 188.91002955665016"
            + " 203.39231527093594 196.65812807881767 217.73840394088663 204.40622660098512 232.08449261083732"
            + " 212.15432512315257 246.43058128078812 219.90242364532008 260.7766699507389 227.65052216748757"
            + " 275.1227586206895 235.39862068965505 289.4688472906402 243.14671921182253 303.814935960591"
            + " 250.89481773398998 318.16102463054176 258.6429162561575 332.50711330049245 266.391014778325"
            + " 346.8532019704432 274.13911330049245 361.199290640394 281.8872118226599 375.54537931034474"
            + " 289.63531034482736 389.89146798029543 297.3834088669949 404.2375566502462 305.1315073891624"
            + " 418.58364532019687 312.87960591132986 432.9297339901476 320.62770443349734 447.2758226600983"
            + " 328.37580295566477 461.6219113300491 336.1239014778323 475.96799999999985 343.8719999999998"
            + " 59.93142857142857 239.86285714285714";
        String[] numbers = points.split(" ");
        for (int i = 0; i < numbers.length; i += 2)
            voronoi.points.add(new Voronoi.Point(Double.parseDouble(numbers[i]), Double.parseDouble(numbers[i + 1])));
        // The timeout fails the test if the triangulation has not returned within ten seconds.
        assertAreasAddUpToTheHull(voronoi, voronoi.getDelaunayTriangulation());
    }

    @Test(timeout = 10000)
    public void triangulatesEvenlySpacedPointsOnASegmentAndOneOffIt()
    {
        Voronoi voronoi = new Voronoi();
        // Twenty-six points step evenly along a segment starting at (60, 120). For example, i = 1
        // gives (80, 130.77) and i = 25 gives (560, 389.23), so the segment's far end is not
        // included.
        for (int i = 0; i < 26; i++)
            voronoi.points.add(new Voronoi.Point(60 + 520.0 * i / 26, 120 + 280.0 * i / 26));
        // Apart from the segment's points, which all lie on one line, this is the only point off
        // that line, so every triangle has it as a corner.
        voronoi.points.add(new Voronoi.Point(60, 240));
        assertAreasAddUpToTheHull(voronoi, voronoi.getDelaunayTriangulation());
    }

    @Test
    public void givesNoTriangleForCollinearPoints()
    {
        Voronoi voronoi = new Voronoi();
        // The points (0, 0), (1, 2) ... (4, 8) all lie on y = 2x. The call must return an empty
        // array rather than fail.
        for (int i = 0; i < 5; i++)
            voronoi.points.add(new Voronoi.Point(i, 2 * i));
        assertEquals(0, voronoi.getDelaunayTriangulation().length);
    }
}
