/*
 * Checks that an HdrImage written to a .hdr file and read back keeps its exposure and, within the
 * rounding of its RGBE encoding, its pixels. It also checks that the constructor rejects sizes
 * outside its accepted range. Pixels are compared by decoding the stored RGBE entries with
 * rgbe2float.
 */
package cz.quanenor.virtualrig.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cz.quanenor.virtualrig.TestImages;

import java.io.File;

import org.junit.Test;

public class HdrImageTest
{
    @Test
    public void keepsItsValuesThroughAFileWithAnExposure() throws Exception
    {
        HdrImage image = new HdrImage(4, 2);
        image.setExposure(0.5f);
        image.setPixel(0, 0, 1.0f, 0.25f, 3.0f);
        image.setPixel(3, 1, 100f, 0.001f, 7f);
        File file = new File(TestImages.folder(), "exposure.hdr");
        image.saveToFile(file.getPath());

        HdrImage read = HdrImage.readFromFile(file.getPath());
        assertEquals(0.5f, read.getExposure(), 0);
        HdrImage.FloatRGB c = new HdrImage.FloatRGB();
        // The data is row by row, so pixel (0, 0) is entry 0 and pixel (3, 1) of this 4-wide image
        // is entry 1 * 4 + 3 = 7.
        read.rgbe2float(read.getImageDataRgbe()[0], c);
        assertEquals(1.0f, c.r, 0.02f);
        assertEquals(0.25f, c.g, 0.02f);
        assertEquals(3.0f, c.b, 0.03f);
        read.rgbe2float(read.getImageDataRgbe()[7], c);
        // The tolerance grows with the value. Green is not checked here because its 0.001 shares
        // one exponent with red's 100 in the RGBE encoding.
        assertEquals(100f, c.r, 1f);
        assertEquals(7f, c.b, 1f);
    }

    @Test
    public void refusesASizeOutsideItsRange()
    {
        // Two sizes must each throw IllegalArgumentException: a zero width, and a height of 46301.
        // fail throws an AssertionError, which the catch below does not swallow.
        for (int[] size : new int[][] { { 0, 5 }, { 5, 46301 } })
        {
            try
            {
                new HdrImage(size[0], size[1]);
                fail(size[0] + "x" + size[1] + " was accepted");
            }
            catch (IllegalArgumentException expected)
            {
            }
        }
    }
}
