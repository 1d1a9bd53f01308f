/*
 * Stand-in for Java Advanced Imaging (javax.media.jai.operator), which no package registry
 * serves: scales an image down by averaging the source pixels that each target pixel covers.
 */
package javax.media.jai.operator;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.media.jai.RenderedOp;

public final class SubsampleAverageDescriptor
{
    private SubsampleAverageDescriptor()
    {
    }

    /**
     * Factors lie in (0, 1]; the rendering hints are not used, since averaging needs none.
     */
    public static RenderedOp create(RenderedOp source, Double scaleX, Double scaleY, RenderingHints hints)
    {
        // A null factor fails here on unboxing, whereas JAI's operation defaults scaleX to 1.0 and
        // scaleY to scaleX.
        if (!(scaleX > 0 && scaleX <= 1 && scaleY > 0 && scaleY <= 1))
            throw new IllegalArgumentException("Scale factors must lie in (0, 1]: " + scaleX + ", " + scaleY);
        BufferedImage src = source.getAsBufferedImage();
        if (scaleX == 1 && scaleY == 1)
            return new RenderedOp(src);
        int w = src.getWidth(), h = src.getHeight();
        int tw = Math.max(1, (int) Math.round(w * scaleX));
        int th = Math.max(1, (int) Math.round(h * scaleY));
        boolean alpha = src.getColorModel().hasAlpha();
        BufferedImage target = new BufferedImage(tw, th, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        int[] row = new int[w];
        long[] sums = new long[tw * 4];
        int[] counts = new int[tw];
        int ty = 0;
        for (int y = 0; y < h; y++)
        {
            src.getRGB(0, y, w, 1, row, 0, w);
            for (int x = 0; x < w; x++)
            {
                int tx = Math.min(tw - 1, (int) ((long) x * tw / w));
                int p = row[x];
                sums[tx * 4] += p >>> 24;
                sums[tx * 4 + 1] += (p >> 16) & 0xff;
                sums[tx * 4 + 2] += (p >> 8) & 0xff;
                sums[tx * 4 + 3] += p & 0xff;
                counts[tx]++;
            }
            int nextTy = Math.min(th - 1, (int) ((long) (y + 1) * th / h));
            if (nextTy != ty || y == h - 1)
            {
                for (int tx = 0; tx < tw; tx++)
                {
                    int n = Math.max(1, counts[tx]);
                    int p = (int) (sums[tx * 4] / n) << 24 | (int) (sums[tx * 4 + 1] / n) << 16
                        | (int) (sums[tx * 4 + 2] / n) << 8 | (int) (sums[tx * 4 + 3] / n);
                    target.setRGB(tx, ty, p);
                }
                java.util.Arrays.fill(sums, 0);
                java.util.Arrays.fill(counts, 0);
                ty = nextTy;
            }
        }
        return new RenderedOp(target);
    }
}
