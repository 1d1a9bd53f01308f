/*
 * Callback through which a render reports its progress, set or added, and its source image.
 */
package cz.quanenor.virtualrig.core;

import java.awt.image.BufferedImage;

public interface IRenderTracker {

    public void progressUpdate(double p);
    public void progressAdd(double dp);

    public void setSourceImage(BufferedImage sourceImage);

}
