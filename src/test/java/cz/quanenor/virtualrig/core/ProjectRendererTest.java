/*
 * Tests ProjectRenderer by building a project from a striped image, queueing a render of its
 * snapshot and checking the written file or the returned image. scene places a long horizontal
 * vector on row 10, a curve blurrer over rows 22 to 26 and three zero-length vectors on row 48.
 * render waits on the handle for up to a minute, and contrast measures how sharp the stripes stay
 * on one row. The cases cover output formats and scaled resolution, alpha, the curvature render
 * type, jitter, sphere mode, the overlay image, HDR input and output, previews and cancelling.
 */
package cz.quanenor.virtualrig.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cz.quanenor.virtualrig.TestImages;
import cz.quanenor.virtualrig.tools.DPIImagingUtil;
import cz.quanenor.virtualrig.tools.HdrImage;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Renders through the render queue as the main window does. The scene blurs the upper half of
 * the striped image along a long vector and a curve blurrer; zero vectors keep the lower part
 * sharp.
 */
public class ProjectRendererTest
{
    static Project scene(File image) throws Exception
    {
        Project project = new Project(image.getPath());
        project.getBlurObjects().add(new BlurVector(10, 10, 70, 10));
        CurveBlurrer curve = new CurveBlurrer();
        curve.startX = 10;
        curve.startY = 22;
        curve.middleX = 40;
        curve.middleY = 26;
        curve.endX = 70;
        curve.endY = 22;
        project.getBlurObjects().add(curve);
        // x takes 5, 40 and 75, giving three zero-length vectors across row 48.
        for (int x = 5; x < 80; x += 35)
            project.getBlurObjects().add(new BlurVector(x, 48, x, 48));
        return project;
    }

    static RenderHandle render(String queue, Project project, String output) throws Exception
    {
        RenderHandle handle = ProjectRenderer.enqueueRender(queue, project.takeSnapshot(), output, 1, -1, false);
        // Polls every 20 ms for at most 60 seconds; a render still running then fails the
        // assertion below instead of hanging the test. Any state at or above STATE_FINISHED ends
        // the wait, and only STATE_FINISHED passes.
        long end = System.currentTimeMillis() + 60000;
        while (handle.getState() < RenderHandle.STATE_FINISHED && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertEquals(RenderHandle.STATE_FINISHED, handle.getState());
        // Rethrows an exception recorded on the handle, so the test fails with the render's own
        // cause.
        if (handle.getRenderingException() != null)
            throw new AssertionError(handle.getRenderingException());
        return handle;
    }

    /** Mean difference of the grey level between pixels two apart along the row: high on sharp stripes. */
    static double contrast(BufferedImage image, int y)
    {
        double sum = 0;
        int n = 0;
        // Scans the middle half of the row, from width/4 to 3*width/4, and compares the blue byte,
        // which is the grey level for grey pixels, with the pixel 2*width/80 further on. That is 2
        // pixels at width 80 and 4 at width 160, so the pair always straddles a stripe edge even
        // in a scaled output. Sharp stripes give 255 for every pair, and a flat grey brings the
        // mean toward 0.
        for (int x = image.getWidth() / 4; x < image.getWidth() * 3 / 4; x++, n++)
            sum += Math.abs((image.getRGB(x, y) & 0xff) - (image.getRGB(x + 2 * image.getWidth() / 80, y) & 0xff));
        return sum / n;
    }

    @Test
    public void blurRendersIntoEveryOutputTypeWithTheScaledResolution() throws Exception
    {
        File folder = TestImages.folder();
        // The source is written at 100 DPI; rendering its 80x60 pixels at 160x120 doubles the
        // size, so each output is expected at 200 DPI.
        Project project = scene(TestImages.write(folder, "source.png", 100));
        ProjectSettings settings = project.getSettings();
        settings.setRenderImageWidth(160);
        settings.setRenderImageHeight(120);
        settings.setRenderJpegQuality(95);
        // Each row holds the output type, the file extension and a TIFF compression, or 0 for the
        // other formats; the compression also goes into the file name to keep the TIFF outputs
        // apart.
        Object[][] outputs = {
            { ProjectSettings.IMAGE_TYPE_JPEG, "jpg", 0 }, { ProjectSettings.IMAGE_TYPE_PNG, "png", 0 },
            { ProjectSettings.IMAGE_TYPE_BMP, "bmp", 0 }, { ProjectSettings.IMAGE_TYPE_GIF, "gif", 0 },
            { ProjectSettings.IMAGE_TYPE_TIFF, "tif", ProjectSettings.TIFF_COMPRESSION_NONE },
            { ProjectSettings.IMAGE_TYPE_TIFF, "tif", ProjectSettings.TIFF_COMPRESSION_JPEG },
            { ProjectSettings.IMAGE_TYPE_TIFF, "tif", ProjectSettings.TIFF_COMPRESSION_ZLIB },
            { ProjectSettings.IMAGE_TYPE_TIFF, "tif", ProjectSettings.TIFF_COMPRESSION_PACKBITS },
            { ProjectSettings.IMAGE_TYPE_TIFF, "tif", ProjectSettings.TIFF_COMPRESSION_DEFLATE } };
        for (Object[] o : outputs)
        {
            settings.setRenderImageType((Integer) o[0]);
            // Compression is set only for values above 0; other rows keep whatever was set before.
            if ((Integer) o[2] > 0)
                settings.setRenderTiffCompressionType((Integer) o[2]);
            File out = new File(folder, "out" + o[2] + "." + o[1]);
            // The render result for a file output is expected to be the canonical form of the
            // requested file.
            assertEquals(out.getCanonicalFile(), render("FULL", project, out.getPath()).getRenderResult());
            BufferedImage image = ImageIO.read(out);
            String what = out.getName();
            assertEquals(what, 160, image.getWidth());
            // At double size, output row 20 is source row 10 on the vector, row 46 is source row
            // 23 on the curve, and row 115 is source row 57, well below every moving object.
            assertTrue(what + " blurred along the vector", contrast(image, 20) < 60);
            assertTrue(what + " blurred along the curve", contrast(image, 46) < 60);
            assertTrue(what + " sharp far from the objects", contrast(image, 115) > 150);
            // GIF has no resolution field, so its DPI is not checked.
            if (!o[1].equals("gif"))
                assertEquals(what, 200, DPIImagingUtil.getDpiFromFile(out).dpiValueX);
        }

        // the JPEG quality reaches the writer
        settings.setRenderImageType(ProjectSettings.IMAGE_TYPE_JPEG);
        // Quality 10 instead of the 95 used above must give a smaller file than out0.jpg from the
        // loop.
        settings.setRenderJpegQuality(10);
        File low = new File(folder, "low.jpg");
        render("FULL", project, low.getPath());
        assertTrue(low.length() < new File(folder, "out0.jpg").length());
    }

    @Test
    public void pngKeepsTheAlphaOfTheSource() throws Exception
    {
        File folder = TestImages.folder();
        BufferedImage source = new BufferedImage(80, 60, BufferedImage.TYPE_INT_ARGB);
        // An array of zeros writes 0x00000000, fully transparent black, into rows 0 to 29.
        source.setRGB(0, 0, 80, 30, new int[80 * 30], 0, 80); // upper half transparent
        for (int y = 30; y < 60; y++)
            for (int x = 0; x < 80; x++)
                source.setRGB(x, y, 0xff808080);
        File file = new File(folder, "alpha.png");
        ImageIO.write(source, "png", file);
        Project project = scene(file);
        project.getSettings().setRenderImageType(ProjectSettings.IMAGE_TYPE_PNG);
        File out = new File(folder, "alpha-out.png");
        render("FULL", project, out.getPath());
        BufferedImage image = ImageIO.read(out);
        assertTrue(image.getColorModel().hasAlpha());
        // Alpha is the top byte: row 5 must stay fully transparent and row 58 fully opaque.
        assertEquals(0, image.getRGB(40, 5) >>> 24);
        assertEquals(0xff, image.getRGB(40, 58) >>> 24);
    }

    @Test
    public void motionPathsRenderTypeDrawsOverTheImage() throws Exception
    {
        File folder = TestImages.folder();
        Project project = scene(TestImages.write(folder, "source.png", 0));
        project.getSettings().setRenderImageType(ProjectSettings.IMAGE_TYPE_PNG);
        File blur = new File(folder, "blur.png"), paths = new File(folder, "paths.png");
        render("FULL", project, blur.getPath());
        // The same scene rendered with the curvature type and a grid size of 10 must change more
        // than 100 of the 4800 pixels compared with the plain blur.
        project.getSettings().setRenderType(ProjectSettings.RENDER_TYPE_CURVATURE);
        project.getSettings().setRenderCurvatureGridSize(10);
        render("FULL", project, paths.getPath());
        BufferedImage a = ImageIO.read(blur), b = ImageIO.read(paths);
        int differing = 0;
        for (int y = 0; y < 60; y++)
            for (int x = 0; x < 80; x++)
                if (a.getRGB(x, y) != b.getRGB(x, y))
                    differing++;
        assertTrue(differing > 100);
    }

    @Test
    public void jitterSettingsReachTheRender() throws Exception
    {
        File folder = TestImages.folder();
        Project project = scene(TestImages.write(folder, "source.png", 0));
        ProjectSettings settings = project.getSettings();
        settings.setRenderImageType(ProjectSettings.IMAGE_TYPE_PNG);
        File plain = new File(folder, "plain.png"), jittered = new File(folder, "jitter.png");
        render("FULL", project, plain.getPath());
        settings.setJitterEnabled(true);
        settings.setJitterLateralAmplitude(1.0);
        settings.setJitterNoiseAutoreg(0.3);
        // The autoregression value must already be present in the snapshot that render hands to
        // the queue.
        assertEquals(0.3, project.takeSnapshot().settings.getJitterNoiseAutoreg(), 0);
        render("FULL", project, jittered.getPath());
        BufferedImage a = ImageIO.read(plain), b = ImageIO.read(jittered);
        int differing = 0;
        // More than 10 of the 80 pixels on row 20 must change once jitter is on.
        for (int x = 0; x < 80; x++)
            if (a.getRGB(x, 20) != b.getRGB(x, 20))
                differing++;
        assertTrue(differing > 10);
    }

    @Test
    public void sphereModeWrapsTheBlurAroundTheSides() throws Exception
    {
        File folder = TestImages.folder();
        BufferedImage halves = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 60; y++)
            for (int x = 40; x < 80; x++)
                halves.setRGB(x, y, 0xffffff);
        File file = new File(folder, "halves.png");
        ImageIO.write(halves, "png", file);
        Project project = new Project(file.getPath());
        // Left half black, right half white; the vector on row 30 points left from x 20 to x -20,
        // past the image's left edge.
        project.getBlurObjects().add(new BlurVector(20, 30, -20, 30));
        project.getSettings().setSpeedCoefficient(1.0);
        project.getSettings().setRenderImageType(ProjectSettings.IMAGE_TYPE_PNG);
        File flat = new File(folder, "flat.png"), sphere = new File(folder, "sphere.png");
        render("FULL", project, flat.getPath());
        project.getSettings().setSphereMode(ProjectSettings.SPHERE_MODE_HORIZONTAL);
        render("FULL", project, sphere.getPath());
        // Flat, pixel 2 stays black with a blue byte under 10; with horizontal sphere mode the
        // test expects blur from the white right half to reach across the edge and lift it above
        // 60.
        assertTrue((ImageIO.read(flat).getRGB(2, 30) & 0xff) < 10);
        assertTrue((ImageIO.read(sphere).getRGB(2, 30) & 0xff) > 60);
    }

    @Test
    public void overlayImageIsAddedToTheRender() throws Exception
    {
        File folder = TestImages.folder();
        Project project = scene(TestImages.write(folder, "source.png", 0));
        BufferedImage red = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 10; y++)
            for (int x = 0; x < 20; x++)
                red.setRGB(x, y, 0xff0000);
        File overlay = new File(folder, "red.png");
        ImageIO.write(red, "png", overlay);
        Project.Snapshot snapshot = project.takeSnapshot();
        // The overlay is set on a snapshot through the static helper and then applied back to the
        // project.
        Project.changeOverlayImage(snapshot, overlay.getPath());
        snapshot.selectedObjects = new java.util.HashSet<BlurObject>(); // as the editor hands it over
        project.applySnapshot(snapshot);
        ProjectSettings settings = project.getSettings();
        settings.setOverlayImageEnabled(true);
        settings.setOverlayImageAddToRender(true);
        settings.setOverlayImageOpacity(1.0);
        settings.setRenderImageType(ProjectSettings.IMAGE_TYPE_PNG);
        File out = new File(folder, "overlay.png");
        render("FULL", project, out.getPath());
        // The 20x10 red overlay is expected at (70, 55) before scale-to-fit is switched off, that
        // is, stretched over the whole 80x60 image.
        assertEquals(0xff0000, ImageIO.read(out).getRGB(70, 55) & 0xffffff);
        settings.setOverlayImageScaleToFit(false);
        render("FULL", project, out.getPath());
        // Unscaled, red stays at (5, 5) inside its own 20x10 area and no longer reaches (70, 55).
        assertEquals(0xff0000, ImageIO.read(out).getRGB(5, 5) & 0xffffff);
        assertNotEquals(0xff0000, ImageIO.read(out).getRGB(70, 55) & 0xffffff);
    }

    @Test
    public void hdrSourceRendersIntoRadianceHdr() throws Exception
    {
        File folder = TestImages.folder();
        Project project = scene(TestImages.write(folder, "source.hdr", 0));
        project.getSettings().setRenderImageType(ProjectSettings.IMAGE_TYPE_HDRI);
        File out = new File(folder, "out.hdr");
        render("FULL", project, out.getPath());
        HdrImage image = HdrImage.readFromFile(out.getPath());
        assertEquals(80, image.getWidth());
        BufferedImage shown = image.copyToBufferedImage(80, 60, 0, null);
        // Row 10 lies on the vector and must be blurred; row 58 lies below every moving object and
        // must stay sharp.
        assertTrue(contrast(shown, 10) < 30);
        assertTrue(contrast(shown, 58) > 100);

        // objects far outside the image leave the background under every pixel, which keeps the source
        Project far = new Project(project.getOriginalImagePath());
        far.getBlurObjects().add(new BlurVector(600, 600, 650, 600));
        far.getBlurObjects().add(new BlurVector(700, 650, 700, 700));
        far.getBlurObjects().add(new BlurVector(650, 700, 640, 700));
        far.getSettings().setRenderImageType(ProjectSettings.IMAGE_TYPE_HDRI);
        render("FULL", far, out.getPath());
        // Unlike the scene render above, row 10 must keep its sharp stripes.
        assertTrue(contrast(HdrImage.readFromFile(out.getPath()).copyToBufferedImage(80, 60, 0, null), 10) > 100);
    }

    @Test
    public void previewReturnsAnImageWithoutAFile() throws Exception
    {
        File folder = TestImages.folder();
        Project project = scene(TestImages.write(folder, "source.png", 0));
        // PREVIEW with a null output path hands the image back through the handle instead of
        // writing a file.
        Object result = render("PREVIEW", project, null).getRenderResult();
        assertTrue(result instanceof BufferedImage);
        assertTrue(contrast((BufferedImage) result, 10) < 60);
        // The folder must still hold only source.png.
        assertEquals(1, folder.list().length);
    }

    @Test
    public void cancelledRenderStopsAndLeavesNoFile() throws Exception
    {
        File folder = TestImages.folder();
        Project project = scene(TestImages.write(folder, "source.png", 0));
        // A 6000x4500 output makes the render long enough to be cancelled while it is running.
        project.getSettings().setRenderImageWidth(6000);
        project.getSettings().setRenderImageHeight(4500);
        File out = new File(folder, "big.jpg");
        RenderHandle handle = ProjectRenderer.enqueueRender("FULL", project.takeSnapshot(), out.getPath(), 1, -1, false);
        // Waits until the queue has picked the render up, so the cancel reaches a running render
        // rather than an enqueued one.
        while (handle.getState() == RenderHandle.STATE_ENQUEUED)
            Thread.sleep(5);
        handle.cancel();
        // Three seconds for the render to stop; it must end cancelled, with no result and no
        // big.jpg on disk.
        Thread.sleep(3000);
        assertEquals(RenderHandle.STATE_CANCELED, handle.getState());
        assertNull(handle.getRenderResult());
        assertFalse(out.exists());
    }
}
