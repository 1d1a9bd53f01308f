/*
 * Represents a quadratic curve blur with start and end coefficients, both kept within 0 to 0.8.
 * The coefficients are saved as two extra XML attributes next to the superclass geometry.
 * generateVectors splits the curve into the number of segments set in ProjectSettings and emits
 * each one as a quadratic BlurVector. The coefficients move the segment boundaries at each end of
 * the curve.
 */
package cz.quanenor.virtualrig.core;

import cz.quanenor.virtualrig.tools.MathUtils;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.Collection;

import org.w3c.dom.Element;

public final class CurveBlurrer extends QuadBlurObject {

    /**
     * Both default to 0.2. They are public, so generateVectors clamps them again rather than
     * trusting them.
     */
    public double startCoefficient = 0.2D;
    public double endCoefficient = 0.2D;

    public static final double MIN_COEFFICIENT = 0.0D;
    public static final double MAX_COEFFICIENT = 0.8D;

    @Override
    public void writeToXmlElement(final File projectFile, final Element element) {
        super.writeToXmlElement(projectFile, element);
        element.setAttribute("startCoefficient", Double.toString(startCoefficient));
        element.setAttribute("endCoefficient", Double.toString(endCoefficient));
    }

    @Override
    public void readFromXmlElement(final File projectFile, final Element element) {
        super.readFromXmlElement(projectFile, element);

        // Values from a file are clamped into range, so for example 1.5 becomes 0.8 and -0.3
        // becomes 0.0.
        startCoefficient = Double.parseDouble(element.getAttribute("startCoefficient"));
        startCoefficient = Math.min(Math.max(startCoefficient, MIN_COEFFICIENT), MAX_COEFFICIENT);

        endCoefficient = Double.parseDouble(element.getAttribute("endCoefficient"));
        endCoefficient = Math.min(Math.max(endCoefficient, MIN_COEFFICIENT), MAX_COEFFICIENT);
    }

    @Override
    public CurveBlurrer clone() {
        final CurveBlurrer curveBlurrer = new CurveBlurrer();
        curveBlurrer.startX = startX;
        curveBlurrer.startY = startY;
        curveBlurrer.middleX = middleX;
        curveBlurrer.middleY = middleY;
        curveBlurrer.endX = endX;
        curveBlurrer.endY = endY;
        curveBlurrer.startCoefficient = startCoefficient;
        curveBlurrer.endCoefficient = endCoefficient;
        return curveBlurrer;
    }

    @Override
    public void generateVectors(ProjectSettings settings, final Collection<BlurVector> vectors) {
        if (vectors == null) {
            throw new NullPointerException("Parameter 'vectors' cannot be null.");
        } else if (settings == null) {
            throw new NullPointerException("Parameter 'settings' cannot be null.");
        }

        final Point2D.Double A = new Point2D.Double();
        final Point2D.Double B = new Point2D.Double();
        final Point2D.Double C = new Point2D.Double();
        final Point2D.Double D = new Point2D.Double();
        final Line2D.Double l1 = new Line2D.Double();
        final Line2D.Double l2 = new Line2D.Double();
        final Point2D.Double cp = new Point2D.Double();

        double start = Math.min(Math.max(startCoefficient, MIN_COEFFICIENT), MAX_COEFFICIENT);
        double end = Math.min(Math.max(endCoefficient, MIN_COEFFICIENT), MAX_COEFFICIENT);
        // The assert below requires at least two segments, since quads - 1 is used as a divisor.
        int quads = settings.getCurveBlurrerSegments();

        assert quads >= 2;

        // The step of the segment-start parameter, which runs from 0 to 1 - end; for example,
        // quads = 4 and end = 0.2 give 0.8 / 3, about 0.2667.
        double control_diff = (1 - end) / (quads - 1);

        int i;
        for (i = 0; i < quads; i++) {
            double absolute_control_i = i * control_diff;
            // Adds a blend that moves linearly from start at the first segment to end at the last.
            // With start = end = 0.2 and quads = 4: i = 0 gives 0 + 0.2 + 0 = 0.2, i = 1 gives
            // 0.2667 + 0.1333 + 0.0667 = 0.4667, and i = 3 gives 0.8 + 0 + 0.2 = 1.0.
            double relative_control_i = (absolute_control_i + ((start * (quads - 1 - i)) / (quads - 1)) + ((end * i) / (quads - 1)));
            assert 1 - end - absolute_control_i + 0.0000001d >= 0;

            // split the curve from both ends to get the segment's end points A, B and tangent points C, D
            MathUtils.divideQuadCurve(startX, startY, middleX, middleY, endX, endY, relative_control_i, C, B);
            // The curve is passed reversed here, so the parameter 1 - absolute_control_i, counted
            // from the end, matches absolute_control_i counted from the start.
            MathUtils.divideQuadCurve(endX, endY, middleX, middleY, startX, startY, 1 - absolute_control_i, D, A);

            // intersection of lines (A, D) and (B, C)
            l1.setLine(A, D);
            l2.setLine(B, C);
            Point2D.Double controlPoint = (Point2D.Double) MathUtils.lineIntersection(l1, l2, cp);
            // When lineIntersection yields null, the control point falls back to the midpoint of A
            // and B, so that segment is emitted straight.
            if (controlPoint == null) {
                cp.x = (A.x + B.x) / 2;
                cp.y = (A.y + B.y) / 2;
                controlPoint = cp;
            }

            BlurVector blurVector = new BlurVector();
            blurVector.startX = A.x;
            blurVector.startY = A.y;
            blurVector.middleX = controlPoint.x;
            blurVector.middleY = controlPoint.y;
            blurVector.endX = B.x;
            blurVector.endY = B.y;
            vectors.add(blurVector);
        }
    }

    @Override
    public void invert() {
        super.invert();
        double temp = startCoefficient;
        startCoefficient = endCoefficient;
        endCoefficient = temp;
    }

    /**
     * Copies the superclass state first, then the two coefficients that QuadBlurObject does not
     * hold.
     */
    public void copyFrom(final CurveBlurrer curveBlurrer) {
        super.copyFrom(curveBlurrer);
        startCoefficient = curveBlurrer.startCoefficient;
        endCoefficient = curveBlurrer.endCoefficient;
    }

}
