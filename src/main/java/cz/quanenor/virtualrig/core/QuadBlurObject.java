/*
 * Holds a shape given by a start, middle and end point and applies geometric edits to all three
 * points together. Subclasses supply clone and whatever the shape means. The six coordinates are
 * public and shared with callers. They are written to and read back from XML attributes with the
 * same names. Each transform mutates the points in place; invert is the one edit that leaves the
 * middle point where it is.
 */
package cz.quanenor.virtualrig.core;

import cz.quanenor.virtualrig.tools.MathUtils;

import java.io.File;

import org.w3c.dom.Element;

public abstract class QuadBlurObject implements BlurObject
{
	public double startX;
	public double startY;
	public double middleX;
	public double middleY;
	public double endX;
	public double endY;

	public QuadBlurObject()
	{
	}

	/**
	 * The middle point is placed halfway between the two ends, e.g. (0,0) and (4,2) give a middle
	 * of (2,1).
	 */
	public QuadBlurObject(double x1, double y1, double x2, double y2)
	{
		startX = x1;
		startY = y1;
		middleX = (x1 + x2) / 2;
		middleY = (y1 + y2) / 2;
		endX = x2;
		endY = y2;
	}

	public QuadBlurObject(double sX, double sY, double mX, double mY, double eX, double eY)
	{
		startX = sX;
		startY = sY;
		middleX = mX;
		middleY = mY;
		endX = eX;
		endY = eY;
	}

	@Override
	public void writeToXmlElement(File projectFile, Element element)
	{
		// Rejected here so that no attribute is written when there is no element to write to.
		if (element == null)
			throw new NullPointerException("Parameter 'element' cannot be null.");

		element.setAttribute("startX", Double.toString(startX));
		element.setAttribute("startY", Double.toString(startY));
		element.setAttribute("middleX", Double.toString(middleX));
		element.setAttribute("middleY", Double.toString(middleY));
		element.setAttribute("endX", Double.toString(endX));
		element.setAttribute("endY", Double.toString(endY));
	}

	@Override
	public void readFromXmlElement(File projectFile, Element element)
	{
		if (element == null)
			throw new NullPointerException("Parameter 'element' cannot be null.");

		// Start and end are required, and a value that is not a number makes parseDouble throw
		// NumberFormatException. Fields parsed before the failure stay updated.
		startX = Double.parseDouble(element.getAttribute("startX"));
		startY = Double.parseDouble(element.getAttribute("startY"));
		// End must be read before the middle point, because the middle's default is computed from
		// start and end.
		endX = Double.parseDouble(element.getAttribute("endX"));
		endY = Double.parseDouble(element.getAttribute("endY"));

		// the middle point is optional; default to the midpoint of start and end
		if (element.hasAttribute("middleX"))
			middleX = Double.parseDouble(element.getAttribute("middleX"));
		else
			middleX = (startX + endX) / 2;

		if (element.hasAttribute("middleY"))
			middleY = Double.parseDouble(element.getAttribute("middleY"));
		else
			middleY = (startY + endY) / 2;
	}
	


	/**
	 * Sums the absolute steps along start to middle to end on both axes and tests it against 1e-5.
	 * For example, all points at (0,0) except an end of (0,0.00002) gives 0.00002, which is not
	 * zero.
	 */
	public final boolean isZero()
	{
		return Math.abs(startX - middleX) + Math.abs(middleX - endX) + Math.abs(startY - middleY) + Math.abs(middleY - endY) < 0.00001;
	}

	/**
	 * Scales about the coordinate origin (0,0), unlike stretch, which scales about a given point.
	 */
	@Override
	public void rescale(double sX, double sY)
	{
		startX *= sX;
		startY *= sY;
		middleX *= sX;
		middleY *= sY;
		endX *= sX;
		endY *= sY;
	}

	@Override
	public double getMinX()
	{
		return Math.min(Math.min(startX, endX), middleX);
	}

	@Override
	public double getMaxX()
	{
		return Math.max(Math.max(startX, endX), middleX);
	}

	@Override
	public double getMinY()
	{
		return Math.min(Math.min(startY, endY), middleY);
	}

	@Override
	public double getMaxY()
	{
		return Math.max(Math.max(startY, endY), middleY);
	}

	/**
	 * Signed, so a start of 5 and an end of 2 gives -3.
	 */
	public final double getLengthX()
	{
		return endX - startX;
	}

	public final double getLengthY()
	{
		return endY - startY;
	}

	public final double getMiddleLengthX()
	{
		return middleX - startX;
	}

	public final double getMiddleLengthY()
	{
		return middleY - startY;
	}

	@Override
	public void move(double dx, double dy)
	{
		startX += dx;
		startY += dy;
		middleX += dx;
		middleY += dy;
		endX += dx;
		endY += dy;
	}

	/**
	 * Swaps only the ends, which reverses the direction while the middle point keeps its place.
	 */
	@Override
	public void invert()
	{
		double tmp = startX;
		startX = endX;
		endX = tmp;
		tmp = startY;
		startY = endY;
		endY = tmp;
	}

	@Override
	public void rotate(double cX, double cY, double angleRad)
	{
		double sinAngle = Math.sin(angleRad);
		double cosAngle = Math.cos(angleRad);

		// The new X is held in tmp so that the Y call still gets the point's original X; assigning
		// X first would rotate Y from an already moved point.
		double tmp = MathUtils.rotate(cX, cY, startX, startY, true, sinAngle, cosAngle);
		startY = MathUtils.rotate(cX, cY, startX, startY, false, sinAngle, cosAngle);
		startX = tmp;

		tmp = MathUtils.rotate(cX, cY, middleX, middleY, true, sinAngle, cosAngle);
		middleY = MathUtils.rotate(cX, cY, middleX, middleY, false, sinAngle, cosAngle);
		middleX = tmp;

		tmp = MathUtils.rotate(cX, cY, endX, endY, true, sinAngle, cosAngle);
		endY = MathUtils.rotate(cX, cY, endX, endY, false, sinAngle, cosAngle);
		endX = tmp;
	}

	/**
	 * Overwrites all six coordinates from other, which must not be null.
	 */
	public void copyFrom(QuadBlurObject other)
	{
		startX = other.startX;
		startY = other.startY;
		middleX = other.middleX;
		middleY = other.middleY;
		endX = other.endX;
		endY = other.endY;
	}
	
	/**
	 * Each point moves away from the origin by the scale factor, e.g. an origin of 10, a scale of
	 * 2 and x = 15 give 20.
	 */
	@Override
	public void stretch(double originX, double originY, double scaleX, double scaleY)
	{
		startX = originX + (startX - originX) * scaleX;
		startY = originY + (startY - originY) * scaleY;
		middleX = originX + (middleX - originX) * scaleX;
		middleY = originY + (middleY - originY) * scaleY;
		endX = originX + (endX - originX) * scaleX;
		endY = originY + (endY - originY) * scaleY;
	}
	
	@Override
	public abstract BlurObject clone();
}
