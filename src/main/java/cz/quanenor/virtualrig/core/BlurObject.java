/*
 * Contract for a shape on the image that can be saved to and loaded from a project XML element and
 * moved, scaled, rotated or inverted. Its bounds come from four getters, and generateVectors adds
 * the shape's output to a caller's collection.
 */
package cz.quanenor.virtualrig.core;

import java.io.File;
import java.util.Collection;

import org.w3c.dom.Element;

public interface BlurObject {

    public void writeToXmlElement(File projectFile, Element element);

    public void readFromXmlElement(File projectFile, Element element);

    public void rescale(double scaleX, double scaleY);

    public BlurObject clone();

    /**
     * The result is added to the given collection rather than returned, so one collection can
     * gather the output of many objects.
     */
    public void generateVectors(ProjectSettings settings, Collection<BlurVector> vectors);

    public double getMinX();

    public double getMaxX();

    public double getMinY();

    public double getMaxY();

    public void move(double dx, double dy);

    public void stretch(double originX, double originY, double scaleX, double scaleY);

    public void rotate(double cX, double cY, double angleRad);

    public void invert();

}
