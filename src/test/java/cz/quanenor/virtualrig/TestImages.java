/*
 * Test helpers that create a temporary folder and a striped image, either in memory or written to
 * disk in a chosen format. Every image is WIDTH by HEIGHT with columns that switch between black
 * and white every two pixels, so column x is black when x / 2 is even; columns 0 to 5 run black,
 * black, white, white, black, black.
 */
package cz.quanenor.virtualrig;

import cz.quanenor.virtualrig.tools.DPIImagingUtil;
import cz.quanenor.virtualrig.tools.HdrImage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;

/**
 * Makes the images the tests read: vertical black and white stripes two pixels wide, so a
 * horizontal blur turns them grey.
 */
public final class TestImages
{
    public static final int WIDTH = 80, HEIGHT = 60;

    private TestImages()
    {
    }

    public static File folder() throws Exception
    {
        // Each call makes a new folder; deleteOnExit removes it at JVM exit only if it is empty by
        // then, so the files the tests write stay behind.
        File f = Files.createTempDirectory("vrtest").toFile();
        f.deleteOnExit();
        return f;
    }

    public static BufferedImage stripes()
    {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < HEIGHT; y++)
            for (int x = 0; x < WIDTH; x++)
                image.setRGB(x, y, (x / 2) % 2 == 0 ? 0x000000 : 0xffffff);
        return image;
    }

    /**
     * Writes the stripes in the format of the file's extension, with the given DPI where above 0.
     */
    public static File write(File folder, String name, int dpi) throws Exception
    {
        File file = new File(folder, name);
        // The format name comes from the extension, with jpg and tif changed to the Image I/O
        // names jpeg and tiff; for example "a.tif" gives "tiff".
        String format = name.substring(name.lastIndexOf('.') + 1).replace("jpg", "jpeg").replace("tif", "tiff");
        // HDR stripes are written as floats, dark at 0.01 and bright at 4, above the 0 to 1 range,
        // and the dpi argument is not used for them.
        if (format.equals("hdr"))
        {
            HdrImage hdr = new HdrImage(WIDTH, HEIGHT);
            for (int y = 0; y < HEIGHT; y++)
                for (int x = 0; x < WIDTH; x++)
                {
                    float v = (x / 2) % 2 == 0 ? 0.01f : 4f;
                    hdr.setPixel(x, y, v, v, v);
                }
            hdr.saveToFile(file.getPath());
            return file;
        }
        BufferedImage image = stripes();
        // next() throws NoSuchElementException when no installed writer handles the format.
        ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
        IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), writer.getDefaultWriteParam());
        // A dpi of 0 or less keeps the writer's default metadata.
        if (dpi > 0)
            DPIImagingUtil.setDpiToMetadata(metadata, dpi, dpi);
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file))
        {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, metadata), writer.getDefaultWriteParam());
        }
        writer.dispose();
        return file;
    }
}
