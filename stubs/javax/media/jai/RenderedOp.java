/*
 * Stand-in for Java Advanced Imaging (javax.media.jai), which no package registry serves: the
 * result of an operation, held as a decoded image.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;

public class RenderedOp
{
    private BufferedImage _image;

    public RenderedOp(BufferedImage image)
    {
        _image = image;
    }

    public int getWidth()
    {
        return _image.getWidth();
    }

    public int getHeight()
    {
        return _image.getHeight();
    }

    public BufferedImage getAsBufferedImage()
    {
        return _image;
    }

    public void dispose()
    {
        _image = null;
    }
}
