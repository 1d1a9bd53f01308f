package cz.quanenor.virtualrig.tools;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;

/**
 * Contains some useful mathematical functions and utilities.
 */
public final class MathUtils
{
	public static float TWO_PI = (float) (2 * Math.PI);

	public static final int RAND_SEED = 987654321;

	private MathUtils() {} // static methods only

	/**
	 * @param val Value to assure bounds for.
	 * @param min Lower bounds.
	 * @param max Upper bounds.
	 * @return Value constrained to bounds.
	 */
	public static double ensureBounds(double val, double min, double max)
	{
		// The negated form also rejects NaN bounds, since every comparison with NaN is false.
		if (!(min <= max))
			throw new IllegalArgumentException("Min cannot be greater than max.");

		if (val < min)
			val = min;
		if (val > max)
			val = max;
		return val;
	}

	/**
	 * @param val Value to assure bounds for.
	 * @param min Lower bounds.
	 * @param max Upper bounds.
	 * @return Value constrained to bounds.
	 */
	public static float ensureBounds(float val, float min, float max)
	{
		if (!(min <= max))
			throw new IllegalArgumentException("Min cannot be greater than max.");

		if (val < min)
			val = min;
		if (val > max)
			val = max;
		return val;
	}

	/**
	 * @param val Value to assure bounds for.
	 * @param min Lower bounds.
	 * @param max Upper bounds.
	 * @return Value constrained to bounds.
	 */
	public static int ensureBounds(int val, int min, int max)
	{
		if (min > max)
			throw new IllegalArgumentException("Min cannot be greater than max.");

		if (val < min)
			val = min;
		if (val > max)
			val = max;
		return val;
	}

	/**
	 * Computes x*x.
	 * @param x Argument.
	 * @return x*x.
	 */
	public static int sqr(int x)
	{
		return x * x;
	}

	/**
	 * Computes x*x.
	 * @param x Argument.
	 * @return x*x.
	 */
	public static double sqr(double x)
	{
		return x * x;
	}

	/**
	 * Computes the points dividing a quadratic Bezier curve at coefficient t.
	 * @param x1 X-coordinate of start point.
	 * @param y1 Y-coordinate of start point.
	 * @param ctrlX Ctrl point x-coordinate.
	 * @param ctrlY Ctrl point y-coordinate.
	 * @param x2 Last point x-coordinate.
	 * @param y2 Last point y-coordinate.
	 * @param t Curve coefficient.
	 * @param linearPoint If non-null, receives the point at coefficient t on the start-ctrl line.
	 * @param curvePoint If non-null, receives the point at coefficient t on the curve.
	 */
	public static void divideQuadCurve(double x1, double y1, double ctrlX, double ctrlY, double x2, double y2, double t, Point2D.Double linearPoint, Point2D.Double curvePoint)
	{
		if (t < 0)
			throw new IllegalArgumentException("Coefficient must be greater than or equal to zero.");

		// t is not limited to 1 on input; values above 1 extrapolate past the end point.
		if (curvePoint != null)
		{
			// (1 - 2t + t^2) is (1-t)^2, so this is the Bernstein form of the curve; at t = 0.5
			// the weights are 0.25, 0.5 and 0.25.
			curvePoint.x = (1 - 2 * t + t * t) * x1 + 2 * (t - t * t) * ctrlX + t * t * x2;
			curvePoint.y = (1 - 2 * t + t * t) * y1 + 2 * (t - t * t) * ctrlY + t * t * y2;
		}
		if (linearPoint != null)
		{
			linearPoint.x = x1 + t * (ctrlX - x1);		// point on the start-ctrl line
			linearPoint.y = y1 + t * (ctrlY - y1);
		}
	}

	/**
	 * Computes length of quadratic Bezier curve iteratively. Usually underestimates the true length.
	 * @param x1 Start point x-coordinate.
	 * @param y1 Start point y-coordinate.
	 * @param ctrlX Ctrl point x-coordinate.
	 * @param ctrlY Ctrl point y-coordinate.
	 * @param x2 Last point x-coordinate.
	 * @param y2 Last point y-coordinate.
	 * @param nSegments Number of equal segments into which the curve is divided.
	 * @return Length of quadratic Bezier curve.
	 */
	public static double computeQuadCurveLengthIterative(float x1, float y1, float ctrlX, float ctrlY, float x2, float y2, int nSegments)
	{
		if (nSegments < 1)
			throw new IllegalArgumentException("Parameter 'segments' must be greater than zero.");

		double delta = 1.0 / nSegments;
		// t starts at delta because the start point (t = 0) is already in x and y; with 4 segments
		// the samples are 0.25, 0.5, 0.75 and 1.
		double t = delta;
		double x = x1;
		double y = y1;
		double length = 0;
		for (int i = 0; i < nSegments; i++)
		{
			double x_old = x;
			double y_old = y;
			x = (1 - 2*t + t*t) * x1 + 2 * (t - t*t) * ctrlX + t*t * x2;
			y = (1 - 2*t + t*t) * y1 + 2 * (t - t*t) * ctrlY + t*t * y2;
			length += Math.sqrt(sqr(x_old - x) + sqr(y_old - y));
			t += delta;
		}

		return length;
	}

	/**
	 * Computes length of quadratic Bezier curve using an analytic formula.
	 * Nearly collinear curves are either measured as a straight line or slightly perturbed.
	 * @param x1 Start point x-coordinate.
	 * @param y1 Start point y-coordinate.
	 * @param ctrlX Ctrl point x-coordinate.
	 * @param ctrlY Ctrl point y-coordinate.
	 * @param x2 Last point x-coordinate.
	 * @param y2 Last point y-coordinate.
	 * @return Length of quadratic Bezier curve.
	 */
	public static double computeQuadCurveLengthAnalytical(float x1, float y1, float ctrlX, float ctrlY, float x2, float y2)
	{
		double Ax, Ay, Bx, By, C, S, twiceEndSpeed, temp, dot_ABorBA, sqrtC, C32, sqrtS2, dotOverSqrtC;

		// The cross product is zero when the control point lies on the start-end line; the
		// analytic formula then divides by zero or takes log of zero.
		if (Math.abs((double) (ctrlX - x1)*(y2 - ctrlY) - (double) (x2 - ctrlX)*(ctrlY - y1)) < 0.000001)	// nearly collinear points
		{
			if (	(x1 <= ctrlX && ctrlX <= x2 || x2 <= ctrlX && ctrlX <= x1)
					&&
					(y1 <= ctrlY && ctrlY <= y2 || y2 <= ctrlY && ctrlY <= y1))
			{
				// When the control point lies between the ends on both axes, the curve is the
				// straight segment, so its length is the chord.
				return Math.sqrt(sqr(x1 - x2) + sqr(y1 - y2));
			}
			// perturb the points to avoid the degenerate case
			ctrlX += 0.01;
			ctrlY += 0.03;
			x2 += 0.05;
			y2 += 0.07;
		}

		Ax = (double) x1 - 2 * ctrlX + x2;
		Ay = (double) y1 - 2 * ctrlY + y2;
		Bx = 2.0 * ctrlX - 2 * x1;
		By = 2.0 * ctrlY - 2 * y1;
		C = 4 * (Ax*Ax + Ay*Ay);
		dot_ABorBA = 4 * (Ax*Bx + Ay*By);	// = 4*(Bx*Ax + By*Ay);
		S = Bx*Bx + By*By;
		// Twice the speed at t = 1, |2A + B|; sqrtS2 is twice the speed at t = 0, |B|.
		twiceEndSpeed = 2 * Math.sqrt(C + dot_ABorBA + S);
		sqrtC = Math.sqrt(C);
		C32 = 2*C * sqrtC;
		sqrtS2 = 2 * Math.sqrt(S);
		dotOverSqrtC = dot_ABorBA / sqrtC;
		temp = 4*S*C - dot_ABorBA*dot_ABorBA;
		return (	C32*twiceEndSpeed + sqrtC*dot_ABorBA*(twiceEndSpeed - sqrtS2) + temp * Math.log((2*sqrtC + dotOverSqrtC + twiceEndSpeed) / (dotOverSqrtC + sqrtS2))	)/(4*C32);
	}

	/**
	 * Computes upper bound on length of quadratic Bezier curve.
	 * @param x1 Start point x-coordinate.
	 * @param y1 Start point y-coordinate.
	 * @param ctrlX Ctrl point x-coordinate.
	 * @param ctrlY Ctrl point y-coordinate.
	 * @param x2 Last point x-coordinate.
	 * @param y2 Last point y-coordinate.
	 * @return Upper bound on length of quadratic Bezier curve.
	 */
	public static double computeQuadCurveLengthUpperBound(float x1, float y1, float ctrlX, float ctrlY, float x2, float y2)
	{
		// The control polygon always encloses a quadratic Bezier curve, so its length is never
		// shorter than the curve.
		return Math.sqrt(sqr(x1 - ctrlX) + sqr(y1 - ctrlY)) + Math.sqrt(sqr(ctrlX - x2) + sqr(ctrlY - y2));
	}

	/**
	 * Gets a point on a line a given distance away from one extreme.
	 * @param x1 Point 1 x.
	 * @param y1 Point 1 y.
	 * @param x2 Point 2 x.
	 * @param y2 Point 2 y.
	 * @param dist Distance from point 1 of line.
	 * @param point On return, point at given distance from point 1 of line.
	 * @return On return, point at given distance from point 1 of line.
	 */
	public static Point2D.Double getPointOnLine(double x1, double y1, double x2, double y2, double dist, Point2D.Double point)
	{
		double dx = x2 - x1;
		double dy = y2 - y1;
		double lsq = dx * dx + dy * dy;
		// Coincident end points give no direction, so point 1 is returned rather than dividing by
		// zero.
		if (lsq < 0.0000001) // avoid NaNs
		{
			if (point != null)
			{
				point.x = x1;
				point.y = y1;
				return point;
			}
			else
				return new Point2D.Double(x1, y1);
		}

		// dist may be negative or longer than the line; the point then lies behind point 1 or
		// beyond point 2.
		double scale = dist / Math.sqrt(lsq);
		x2 = x1 + dx * scale;
		y2 = y1 + dy * scale;

		if (point != null)
		{
			point.x = x2;
			point.y = y2;
			return point;
		}
		else
			return new Point2D.Double(x2, y2);
	}

	/**
	 * Finds curve coefficient for the nearest point on a quadratic Bezier curve
	 * approximated using the given number of line segments.
	 * @param x1 Start point x.
	 * @param y1 Start point y.
	 * @param ctrlX Ctrl point x.
	 * @param ctrlY Ctrl point y.
	 * @param x2 End point x.
	 * @param y2 End point y.
	 * @param px Searched point x.
	 * @param py Searched point y.
	 * @param segments Number of segments that approximate the curve.
	 * @return Coefficient of the point on the approximated quadratic Bezier curve, from 0 (start point) to 1 (last point).
	 */
	public static double findNearestQuadCurvePoint(double x1, double y1, double ctrlX, double ctrlY, double x2, double y2, double px, double py, int segments)
	{
		if (segments <= 1)
			throw new IllegalArgumentException("Number of iterations must be greater than 1.");

		double t = 0;
		double minDistSq = Double.MAX_VALUE;
		double result = 0;

		// Find closest point
		double delta = 1.0/(segments - 1);
		for (int i = 0; i < segments; i++)
		{
			assert Math.abs(t - i * delta) < 0.0000001;     // must be the same value, obtained independently (they may not be exact due to repeatable accumulating rounding error)

			// Compute distance from a curve point to the searched point
			double x = (1 - 2*t + t*t) * x1 + 2 * (t - t*t) * ctrlX + t*t * x2;
			double y = (1 - 2*t + t*t) * y1 + 2 * (t - t*t) * ctrlY + t*t * y2;
			double distSq = sqr(x - px) + sqr(y - py);
			// A strict comparison keeps the first of equally near samples, which is the one with
			// the smaller t.
			if (distSq < minDistSq)
			{
				minDistSq = distSq;
				result = t;
			}

			t += delta;
		}

		return result;
	}

	/**
	 * Finds curve coefficient for the point on a quadratic Bezier curve
	 * approximated using the given number of line segments and given distance
	 * from the start point of the curve.
	 * <p>
	 * If the given distance is larger than the length of the approximation,
	 * the function returns the last coefficient 1.
	 * @param x1 Start point x.
	 * @param y1 Start point y.
	 * @param ctrlX Ctrl point x.
	 * @param ctrlY Ctrl point y.
	 * @param x2 End point x.
	 * @param y2 End point y.
	 * @param distance Requested distance from start point.
	 * @param segments Number of segments that approximate the curve.
	 * @return Coefficient of the point on the approximated quadratic Bezier curve, from 0 (start point) to 1 (last point).
	 */
	public static double findQuadCurvePointAtPixelDistance(double x1, double y1, double ctrlX, double ctrlY, double x2, double y2, double distance, int segments)
	{
		if (segments <= 1)
			throw new IllegalArgumentException("Number of iterations must be greater than 1.");

		if (distance <= 0)
			return 0;

		double delta = 1.0/(segments-1);
		double t = delta;
		double equivDist = 0;
		double x_old = x1;
		double y_old = y1;
		// Add segment by segment up to the desired length, then interpolate linearly within the last segment.
		for (int i = 1; i < segments; i++)
		{
			assert Math.abs(t - i*delta) < 0.0000001;		// must be the same value, obtained independently (they may not be exact due to repeatable accumulating rounding error)
			double x = (1 - 2*t + t*t) * x1 + 2 * (t - t*t) * ctrlX + t*t * x2;
			double y = (1 - 2*t + t*t) * y1 + 2 * (t - t*t) * ctrlY + t*t * y2;
			double segLen = Math.sqrt(sqr(x - x_old) + sqr(y - y_old));
			if (distance <= equivDist + segLen)
				return t - delta + (distance - equivDist) / segLen * delta;
			equivDist += segLen;
			x_old = x;
			y_old = y;
			t += delta;
		}

		return 1;
	}

	/**
	 * Test of intersection of quadratic curve with rectangle.
	 * @param curve The curve.
	 * @param x1 Rectangle left edge.
	 * @param y1 Rectangle top edge.
	 * @param w Rectangle width.
	 * @param h Rectangle height.
	 * @return True if the curve intersects the rectangle.
	 */
	public static boolean curveIntersects(QuadCurve2D curve, double x1, double y1, double w, double h)
	{
		double startY = curve.getY1();
		double endY = curve.getY2();
		double startX = curve.getX1();
		double endX = curve.getX2();
		if (rectangleContains(startX, startY, x1, y1, w, h) ||
				rectangleContains(endX, endY, x1, y1, w, h))
		{
			return true;
		}
		// The array is reused by every edge test; solveQuadratic overwrites it with the roots.
		double[] eqn = new double[3];
		double ctrlY = curve.getCtrlY();
		double ctrlX = curve.getCtrlX();
		// The first two tests solve y(t) for the top and bottom edges and check x in range; the
		// last two swap axes to test the left and right edges.
		return (intersectsLine(eqn, startY, ctrlY, endY, y1, startX, ctrlX, endX, x1, x1+w) ||
				intersectsLine(eqn, startY, ctrlY, endY, y1+h, startX, ctrlX, endX, x1, x1+w) ||
				intersectsLine(eqn, startX, ctrlX, endX, x1, startY, ctrlY, endY, y1, y1+h) ||
				intersectsLine(eqn, startX, ctrlX, endX, x1+w, startY, ctrlY, endY, y1, y1+h));
	}

	private static boolean rectangleContains(double pointX, double pointY, double rectangleX, double rectangleY, double rectangleW, double rectangleH)
	{
		// The right and bottom edges are exclusive, matching the usual java.awt rectangle
		// convention.
		return (pointX >= rectangleX &&
				pointY >= rectangleY &&
				pointX < rectangleX+rectangleW &&
				pointY < rectangleY+rectangleH);
	}

	private static boolean intersectsLine(double[] eqn,
										  double start, double ctrl, double end, double edge,
										  double otherStart, double otherCtrl, double otherEnd,
										  double otherMin, double otherMax)
	{
		// Coefficients of the curve minus the edge coordinate in powers of t; solveQuadratic
		// replaces them in place with the roots.
		eqn[2] = start - 2 * ctrl + end;
		eqn[1] = -2 * start + 2 * ctrl;
		eqn[0] = start - edge;
		boolean res= false;
		switch (QuadCurve2D.solveQuadratic(eqn))
		{
			case 2:
				// A root only counts within the curve's range of 0 to 1, and the curve's other
				// coordinate there must fall on the edge.
				res = (eqn[0] >= 0 && eqn[0] <= 1);
				if (res)
				{
					double other = evalQuadraticCurve(otherStart, otherCtrl, otherEnd, eqn[0]);
					res = (other >= otherMin && other <= otherMax);
				}
				if (!res)
				{
					res = (eqn[1] >= 0 && eqn[1] <= 1);
					if (res)
					{
						double other = evalQuadraticCurve(otherStart, otherCtrl, otherEnd, eqn[1]);
						res = (other >= otherMin && other <= otherMax);
					}
				}
				break;
			case 1:
				res = (eqn[0] >= 0 && eqn[0] <= 1);
				if (res)
				{
					double other = evalQuadraticCurve(otherStart, otherCtrl, otherEnd, eqn[0]);
					res = (other >= otherMin && other <= otherMax);
				}
				break;
			case 0:
				break;
		}
		return res;
	}

	/**
	 * Evaluates a one-dimensional quadratic Bezier curve at coefficient t.
	 */
	private static double evalQuadraticCurve(double a, double b, double c, double t)
	{
		return a * (1-t) * (1-t) + b*2 * t * (1-t) + c * t*t;
	}

	/**
	 * Returns the coordinates of point "q" mirrored in the axis specified by
	 * the two remaining points given. The returned point has the same distance
	 * from the axis as the point "q", but the other direction. In other words,
	 * it's axis-mirrored.
	 * @param qx Point to mirror query x.
	 * @param qy Point to mirror query y.
	 * @param ax1 Point of axis x.
	 * @param ay1 Point of axis y.
	 * @param ax2 Point of axis x.
	 * @param ay2 Point of axis y.
	 * @return Query point mirrored in the given axis.
	 */
	public static Point2D.Double mirrorPoint(double qx, double qy, double ax1, double ay1, double ax2, double ay2)
	{
		// Find a point where the perpendicular from the query point meets the axis.
		// The perpendicular is bisected at the axis.
		Point2D.Double p = getLineIntersection(ax1, ay1, ax2, ay2, qx, qy, qx + -(ay2 - ay1), qy + (ax2 - ax1));

		boolean lineInPoint = false;	// axis degenerated to a point
		// getLineIntersection returns null only for near-parallel lines, which here means the axis
		// has almost no length; the point is then mirrored through ax1, ay1.
		if (p == null)		// line in a point
		{
			assert Math.sqrt(sqr(ax1 - ax2) + sqr(ay1 - ay2)) < 0.00001;
			p = new Point2D.Double(ax1, ay1);
			lineInPoint = true;
		}
		else				// normal line
		{
			assert Math.abs(Math.sqrt(sqr(p.x - qx) + sqr(p.y - qy)) - Line2D.ptLineDist(ax1, ay1, ax2, ay2, qx, qy)) < 0.000001;
		}

		// One direction to the query point from the perpendicular base. We will
		// take p to the other direction so it's distance doubles - to mirror it.
		double difx = qx - p.x;
		double dify = qy - p.y;

		// Mirror the point by reversing the query distance from the bisecting point.
		double x = p.x - difx;
		double y = p.y - dify;

		if (!lineInPoint)
		{
			// debug: check distance(query, mirrored) == 2 * bisection_point_distance
			assert Math.abs(Math.sqrt(sqr(x - qx) + sqr(y - qy)) - 2 * Line2D.ptLineDist(ax1, ay1, ax2, ay2, qx, qy)) < 0.000001;
			assert Math.abs(Line2D.ptLineDist(ax1, ay1, ax2, ay2, x, y) - Line2D.ptLineDist(ax1, ay1, ax2, ay2, qx, qy)) < 0.000001;
		}
		else
			assert Math.abs(Math.sqrt(sqr(x - qx) + sqr(y - qy)) - Math.sqrt(sqr(x - p.x) + sqr(y - p.y)) - Math.sqrt(sqr(qx - p.x) + sqr(qy - p.y))) < 0.000001;

		return new Point2D.Double(x, y);
	}

	/**
	 * Finds intersection of two lines. Result may lie outside the segments.
	 * @param x1 Point on one line.
	 * @param y1 Point on one line.
	 * @param x2 Point on one line.
	 * @param y2 Point on one line.
	 * @param x3 Point on another line.
	 * @param y3 Point on another line.
	 * @param x4 Point on another line.
	 * @param y4 Point on another line.
	 * @return Intersection point, or null.
	 */
	public static Point2D.Double getLineIntersection(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4)
	{
		double det = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
		// A near-zero determinant means the lines are parallel or a line's two points coincide.
		if (Math.abs(det) < 0.0000001)     // almost parallel
			return null;
		double x = ((x3 - x4) * (x1 * y2 - y1 * x2) - (x1 - x2) * (x3 * y4 - y3 * x4)) / det;
		double y = ((y3 - y4) * (x1 * y2 - y1 * x2) - (y1 - y2) * (x3 * y4 - y3 * x4)) / det;
		return new Point2D.Double(x, y);
	}

	/**
	 * Finds intersection of two lines. Result may lie outside the segments.
	 * @param l1 Line 1.
	 * @param l2 Line 2.
	 * @param result Intersection point, or null.
	 * @return Intersection point, or null.
	 */
	public static Point2D lineIntersection(Line2D l1, Line2D l2, Point2D result)
	{
		double a1 = l1.getY2() - l1.getY1();
		double b1 = l1.getX1() - l1.getX2();
		double c1 = (l1.getX2() * l1.getY1()) - (l1.getX1() * l1.getY2());
		double a2 = l2.getY2() - l2.getY1();
		double b2 = l2.getX1() - l2.getX2();
		double c2 = (l2.getX2() * l2.getY1()) - (l2.getX1() * l2.getY2());

		double denom = (a1 * b2) - (a2 * b1);

		if (Math.abs(denom) < 0.0000001)		// almost parallel
		{
			return null;
		}
		else
		{
			if (result == null)
				result = new Point2D.Double();
			result.setLocation(((b1 * c2) - (b2 * c1)) / denom, ((a2 * c1) - (a1 * c2)) / denom);
			return result;
		}
	}

	/**
	 * Rotates a point around origin by the angle given by its sine and cosine.
	 * @param originX Origin x.
	 * @param originY Origin y.
	 * @param pointX Point x to rotate.
	 * @param pointY Point y to rotate.
	 * @param x Request x coordinate of the rotated point as opposed to y coordinate.
	 * @param sinA Sine of rotation angle.
	 * @param cosA Cosine of rotation angle.
	 * @return Rotated point coordinate. Either x or y, depending on 'x' parameter.
	 */
	public static double rotate(double originX, double originY, double pointX, double pointY, boolean x, double sinA, double cosA)
	{
		pointX -= originX;
		pointY -= originY;

		if (x)
			return originX + pointX * cosA - pointY * sinA;
		return originY + pointX * sinA + pointY * cosA;
	}
}
