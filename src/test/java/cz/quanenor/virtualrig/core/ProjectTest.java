/*
 * Tests Project by opening each supported image type, saving a project file and loading it back,
 * and refusing both a project whose image is gone and a file that is not an image. Images are
 * written by TestImages into temporary folders, and the saved scene is the one ProjectRendererTest
 * builds.
 */
package cz.quanenor.virtualrig.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.github.jaiimageio.impl.plugins.tiff.TIFFImageMetadata;
import com.github.jaiimageio.impl.plugins.tiff.TIFFImageWriterSpi;

import cz.quanenor.virtualrig.TestImages;
import cz.quanenor.virtualrig.tools.DPIImagingUtil;

import java.io.File;
import java.nio.file.Files;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;

public class ProjectTest
{
    @Test
    public void createsAProjectFromEachImageTypeReadWithoutAnOutsideProgram() throws Exception
    {
        File folder = TestImages.folder();
        for (String name : new String[] { "a.jpg", "a.png", "a.tif", "a.bmp", "a.gif", "a.hdr" })
        {
            // GIF is written without DPI because the format has no resolution field; the other
            // types are written at 150.
            File file = TestImages.write(folder, name, name.endsWith(".gif") ? 0 : 150);
            Project project = new Project(file.getPath());
            assertEquals(name, TestImages.WIDTH, project.getOriginalWidth());
            assertEquals(name, TestImages.HEIGHT, project.getOriginalHeight());
            assertEquals(name, name.endsWith(".hdr"), project.isHdri());
            assertEquals(name, TestImages.WIDTH, project.getDisplayImage().getWidth());
            // The expected DPI is -1 for GIF and HDR, which carry none, and 150 for the rest.
            assertEquals(name, name.endsWith(".gif") || name.endsWith(".hdr") ? -1 : 150,
                project.takeSnapshot().originalDpiX);
        }

        // a TIFF without ResolutionUnit is in inches, the TIFF default
        ImageWriter writer = new TIFFImageWriterSpi().createWriterInstance();
        TIFFImageMetadata metadata = (TIFFImageMetadata) writer.getDefaultImageMetadata(new ImageTypeSpecifier(TestImages.stripes()), null);
        DPIImagingUtil.setDpiToMetadata(metadata, 150, 150);
        // Removing field 296 after setting 150 DPI leaves the resolution values in the file
        // without their unit field.
        metadata.getRootIFD().removeTIFFField(296);
        File noUnit = new File(folder, "no unit.tif");
        try (ImageOutputStream out = ImageIO.createImageOutputStream(noUnit))
        {
            writer.setOutput(out);
            writer.write(null, new IIOImage(TestImages.stripes(), null, metadata), null);
        }
        assertEquals(150, new Project(noUnit.getPath()).takeSnapshot().originalDpiX);
    }

    @Test
    public void savesAndReopensObjectsSettingsAndPaths() throws Exception
    {
        File folder = TestImages.folder();
        File image = TestImages.write(folder, "image.png", 0);
        Project project = ProjectRendererTest.scene(image);
        ProjectSettings settings = project.getSettings();
        settings.setJitterEnabled(true);
        settings.setJitterNoiseAutoreg(0.35);
        settings.setSpeedCoefficient(1.25);
        settings.setSphereMode(ProjectSettings.SPHERE_MODE_HORIZONTAL);
        // The render path points into a subfolder that does not exist yet, and it must come back
        // from the file as the same string.
        String renderPath = new File(folder, "renders" + File.separator + "out.png").getPath();
        settings.setRenderCustomImageFilePath(renderPath);

        File vrs = new File(folder, "project.vrs");
        Project.saveToFile(project.takeSnapshot(), vrs.getPath());
        Project loaded = Project.loadFromFile(vrs.getPath(), false, null);

        // Both paths are compared in canonical form, since the loaded path may be spelled
        // differently.
        assertEquals(image.getCanonicalPath(), new File(loaded.getOriginalImagePath()).getCanonicalPath());
        // Five objects: the long vector, the curve and the three zero-length vectors from scene.
        assertEquals(5, loaded.getBlurObjects().size());
        boolean vectorFound = false, curveFound = false;
        for (BlurObject o : loaded.getBlurObjects())
        {
            // The cast reaches the coordinate fields that vectors and curves share.
            QuadBlurObject q = (QuadBlurObject) o;
            // startY 10 and endX 70 pick out the long vector, because the zero-length vectors lie
            // on row 48.
            vectorFound |= o instanceof BlurVector && q.startY == 10 && q.endX == 70;
            curveFound |= o instanceof CurveBlurrer && q.startY == 22 && q.middleY == 26 && q.endX == 70;
        }
        assertTrue(vectorFound && curveFound);
        ProjectSettings s = loaded.getSettings();
        assertTrue(s.isJitterEnabled());
        assertEquals(0.35, s.getJitterNoiseAutoreg(), 0);
        assertEquals(1.25, s.getSpeedCoefficient(), 0);
        assertEquals(ProjectSettings.SPHERE_MODE_HORIZONTAL, s.getSphereMode());
        assertEquals(renderPath, s.getRenderCustomImageFilePath());
    }

    @Test
    public void refusesAProjectWhoseImageIsMissingAndAFileThatIsNotAnImage() throws Exception
    {
        File folder = TestImages.folder();
        File image = TestImages.write(folder, "image.png", 0);
        File vrs = new File(folder, "project.vrs");
        Project.saveToFile(new Project(image.getPath()).takeSnapshot(), vrs.getPath());
        // The image is deleted after saving, so loading must throw VirtualRigException; if it
        // opens, the test fails.
        assertTrue(image.delete());
        try
        {
            Project.loadFromFile(vrs.getPath(), false, null);
            fail("a project whose image is missing opened");
        }
        catch (VirtualRigException expected)
        {
        }

        File notAnImage = new File(folder, "text.png");
        // A file named .png that holds text must be refused by its content, whatever its
        // extension.
        Files.write(notAnImage.toPath(), "not an image".getBytes());
        try
        {
            new Project(notAnImage.getPath());
            fail("a text file opened as an image");
        }
        catch (VirtualRigException expected)
        {
        }
    }
}
