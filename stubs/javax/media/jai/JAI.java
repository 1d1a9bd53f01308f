/*
 * Stand-in for Java Advanced Imaging (javax.media.jai), which no package registry serves. Only the
 * "stream" operation is known: it decodes the stream with ImageIO.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class JAI
{
    private JAI()
    {
    }

    public static RenderedOp create(String operation, Object parameter)
    {
        if (!"stream".equals(operation))
            throw new IllegalArgumentException("Unknown operation: " + operation);
        try
        {
            BufferedImage image = ImageIO.read((InputStream) parameter);
            if (image == null)
                throw new IllegalArgumentException("No decoder for the stream");
            return new RenderedOp(image);
        }
        catch (java.io.IOException ex)
        {
            throw new IllegalArgumentException(ex);
        }
    }
}
