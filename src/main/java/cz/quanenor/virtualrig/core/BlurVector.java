/*
 * The simplest blur object: one QuadBlurObject segment, built from two or three points through the
 * superclass constructors. Its generateVectors adds one copy of itself, so other blur objects that
 * turn their shapes into BlurVector lists can treat it the same way.
 */
package cz.quanenor.virtualrig.core;

import java.util.Collection;

public final class BlurVector extends QuadBlurObject {
    
    public BlurVector() {
    }
    
    public BlurVector(final double startX, final double startY, final double endX, final double endY) {
        super(startX, startY, endX, endY);
    }

    public BlurVector(
        final double startX,
        final double startY,
        final double middleX,
        final double middleY,
        final double endX,
        final double endY)
    {
        super(startX, startY, middleX, middleY, endX, endY);
    }

    @Override
    public BlurVector clone() {
        // Copies the six coordinates one by one into a new instance rather than sharing state with
        // this one.
        final BlurVector blurVector = new BlurVector();
        blurVector.startX = startX;
        blurVector.startY = startY;
        blurVector.middleX = middleX;
        blurVector.middleY = middleY;
        blurVector.endX = endX;
        blurVector.endY = endY;
        return blurVector;
    }

    @Override
    public void generateVectors(final ProjectSettings settings, final Collection<BlurVector> vectors) {
        if (vectors == null) {
            throw new NullPointerException("Parameter 'vectors' cannot be null.");
        }
        // A clone is added, so later edits to this object do not change the collected vector, and
        // the reverse. The settings are ignored here and may be null.
        vectors.add(this.clone());
    }

    public void copyFrom(final BlurVector blurVector) {
        super.copyFrom(blurVector);
    }

}
