/*
 * Checks that the settings groups, the realtime preview, the render queue and the Tools and Help
 * menus reach the project and the file system. Each test opens an image in the shared frame,
 * changes controls on the EDT and checks ProjectSettings values, files written under the test
 * folder, or dialog texts. Dialogs are opened with later and then looked up by a component they
 * contain. The paintEditor and differingPixels helpers let the preview test detect a change on
 * screen by comparing offscreen paints of the editor.
 */
package cz.quanenor.virtualrig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import cz.quanenor.virtualrig.TestImages;
import cz.quanenor.virtualrig.core.BlurVector;
import cz.quanenor.virtualrig.core.Project;
import cz.quanenor.virtualrig.core.ProjectSettings;
import cz.quanenor.virtualrig.tools.ListItem;
import cz.quanenor.virtualrig.ui.vrlook.components.internal.VRGroupItemRenderProgress;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import org.junit.Test;

/**
 * The settings groups, the realtime preview, the render queue and the Tools and Help menus.
 */
public class ToolsAndSettingsTest extends FrameTestBase
{
    @Test
    public void projectSettingsGroupChangesColoursAndValues() throws Exception
    {
        open(startImage);
        ProjectSettings settings = frame.getProject().getSettings();
        ProjectSettingsGroup group = find(frame, ProjectSettingsGroup.class, 0);
        // The click is queued with later rather than run by edt, and the dialog is then found by
        // its text field; the About dialog and the file chooser below are opened the same way.
        later(() -> find(group, JButton.class, 0).doClick());
        ColorChooserDialog dialog = (ColorChooserDialog) dialogWith(JTextField.class);
        edt(() -> dialog.setColor(Color.GREEN));
        edt(() -> button(dialog, "OK").doClick());
        assertEquals(Color.GREEN, settings.getVectorColor());

        edt(() -> find(group, JSpinner.class, 0).setValue(1.5));
        // Index 0 of the first combo box is expected to set a margin blur of 0.
        edt(() -> find(group, JComboBox.class, 0).setSelectedIndex(0));
        // The old preview flag is read first, so the toggle check holds whatever the default is.
        boolean preview = settings.getRealtimePreview();
        edt(() -> find(group, JCheckBox.class, 0).doClick());
        assertEquals(1.5, settings.getSpeedCoefficient(), 0);
        assertEquals(0, settings.getMarginBlur());
        assertEquals(!preview, settings.getRealtimePreview());
        edt(() -> button(group, "Reset").doClick());
        // Reset is expected to restore a speed coefficient of 0.5, a margin blur of 2 and the
        // default vector colour.
        assertEquals(0.5, settings.getSpeedCoefficient(), 0);
        assertEquals(2, settings.getMarginBlur());
        assertEquals(ProjectSettings.DEFAULT_VECTOR_COLOR, settings.getVectorColor());
        menu("Undo");
        // After Undo the colour is read again through frame.getProject().getSettings(), not
        // through the earlier settings reference.
        assertEquals(Color.GREEN, frame.getProject().getSettings().getVectorColor());
    }

    @Test
    public void jitterAndRenderSettingsGroupsReachTheProject() throws Exception
    {
        open(startImage);
        ProjectSettings settings = frame.getProject().getSettings();
        JitterSettingsGroup jitter = find(frame, JitterSettingsGroup.class, 0);
        edt(() -> find(jitter, JCheckBox.class, 0).doClick());
        assertTrue(settings.isJitterEnabled());
        long hash = settings.getJitterSettingsHash();
        edt(() -> button(jitter, "Random").doClick());
        // Random must change the jitter settings, as shown by a different hash.
        assertNotEquals(hash, settings.getJitterSettingsHash());

        RenderSettingsGroup render = find(frame, RenderSettingsGroup.class, 0);
        JComboBox<?> format = find(render, JComboBox.class, 0);
        // JComboBox matches the new ListItem to a model entry by equals, so the selection depends
        // on ListItem comparing its wrapped value.
        edt(() -> format.setSelectedItem(new ListItem(ProjectSettings.IMAGE_TYPE_TIFF)));
        assertEquals(ProjectSettings.IMAGE_TYPE_TIFF, settings.getRenderImageType());
        edt(() -> find(render, JComboBox.class, 1).setSelectedItem(new ListItem(ProjectSettings.TIFF_COMPRESSION_ZLIB)));
        assertEquals(ProjectSettings.TIFF_COMPRESSION_ZLIB, settings.getRenderTiffCompressionType());
        edt(() -> format.setSelectedItem(new ListItem(ProjectSettings.IMAGE_TYPE_JPEG)));
        // JPEG is chosen first, and the first spinner is then expected to set the JPEG quality.
        edt(() -> find(render, JSpinner.class, 0).setValue(70));
        assertEquals(70, settings.getRenderJpegQuality());

        // the width with the aspect ratio locked
        JSpinner width = find(render, JSpinner.class, 1);
        edt(() -> width.setValue(160));
        assertEquals(160, settings.getRenderImageWidth());
        // With the ratio locked, a width of 160 is expected to give a height of 120, a 4:3 ratio.
        assertEquals(120, settings.getRenderImageHeight());
        edt(() -> find(render, JComboBox.class, 5).setSelectedItem(new ListItem(ProjectSettings.RENDER_TYPE_CURVATURE)));
        assertEquals(ProjectSettings.RENDER_TYPE_CURVATURE, settings.getRenderType());

        File out = new File(folder, "chosen.png");
        later(() -> find(render, cz.quanenor.virtualrig.ui.vrlook.components.VRFileChooser.class, 0).getButton().doClick());
        chooseFile(out);
        // The path is polled, because it reaches the settings only after the chooser closes.
        waitFor("the path", () -> out.getPath().equals(settings.getRenderCustomImageFilePath()));
        edt(() -> button(render, "Reset").doClick());
        // Reset is expected to leave the JPEG image type in place but return the render type to
        // blur.
        assertEquals(ProjectSettings.IMAGE_TYPE_JPEG, settings.getRenderImageType());
        assertEquals(ProjectSettings.RENDER_TYPE_BLUR, settings.getRenderType());
    }

    /**
     * Paints only the editor's visible rectangle into an offscreen RGB image, on the EDT. The
     * translation moves the rectangle to the origin: with the visible area at (100, 50), that
     * panel point lands at (0, 0).
     */
    private static BufferedImage paintEditor() throws Exception
    {
        return onEdt(() -> {
            EditorPanel editor = frame.getEditorPanel();
            Rectangle visible = editor.getVisibleRect();
            BufferedImage image = new BufferedImage(visible.width, visible.height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.translate(-visible.x, -visible.y);
            editor.paint(g);
            g.dispose();
            return image;
        });
    }

    /**
     * Samples every second pixel in both directions, about a quarter of them, so a 200x100 image
     * compares 5000 pixels. The second image must be at least as large as the first.
     */
    private static int differingPixels(BufferedImage a, BufferedImage b)
    {
        int n = 0;
        for (int y = 0; y < a.getHeight(); y += 2)
            for (int x = 0; x < a.getWidth(); x += 2)
                if (a.getRGB(x, y) != b.getRGB(x, y))
                    n++;
        return n;
    }

    @Test
    public void previewsAndRendersThroughTheQueue() throws Exception
    {
        open(TestImages.write(folder, "queue.png", 0));
        Project project = frame.getProject();
        ProjectSettings settings = project.getSettings();
        // Vectors are hidden and the preview is off, so the first paint shows the plain image and
        // a later difference comes from the preview.
        edt(() -> {
            project.getBlurObjects().add(new BlurVector(5, 30, 75, 30));
            project.setModified(true);
            settings.setRenderShowResult(false);
            settings.setRealtimePreview(false);
            menuItem("Hide vectors").doClick();
            frame.getEditorPanel().zoomToFullExtent();
            frame.updateControls();
        });
        BufferedImage plain = paintEditor();
        edt(() -> {
            settings.setRealtimePreview(true);
            frame.updateControls();
        });
        // Polls for up to 20 seconds until at least 100 sampled pixels differ from the plain
        // paint.
        long end = System.currentTimeMillis() + 20000;
        while (differingPixels(plain, paintEditor()) < 100)
        {
            assertTrue("waited for the preview", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }

        key(frame.getRootPane(), KeyEvent.VK_R, 'r');
        RenderQueueGroup queue = find(frame, RenderQueueGroup.class, 0);
        VRGroupItemRenderProgress item = onEdt(() -> find(queue, VRGroupItemRenderProgress.class, 0));
        // The queue item's button reads Show once the render has finished.
        waitFor("the render", () -> "Show".equals(item.getButton().getText()));
        edt(() -> item.getButton().doClick());
        ResultsViewerFrame viewer = onEdt(frame::getResultsViewerFrame);
        waitFor("the viewer", viewer::isShowing);
        // The first render of queue.png is expected to be named queue_001, whatever its extension.
        assertTrue(onEdt(viewer::getTitle), onEdt(viewer::getTitle).startsWith("queue_001."));
        edt(() -> viewer.setVisible(false));

        // a running render removed from the queue
        edt(() -> {
            settings.setRenderImageType(ProjectSettings.IMAGE_TYPE_JPEG);
            // A 6000x4500 JPEG keeps the render running long enough for Remove to reach it while
            // it is in progress.
            settings.setRenderImageWidth(6000);
            settings.setRenderImageHeight(4500);
        });
        later(frame::performRender);
        // The queue holds its FIXED_ITEMS plus the new render.
        waitFor("the queued render", () -> queue.getGroupItems().size() == RenderQueueGroup.FIXED_ITEMS + 1);
        VRGroupItemRenderProgress big = onEdt(() -> find(queue, VRGroupItemRenderProgress.class, 0));
        assertEquals("Remove", onEdt(() -> big.getButton().getText()));
        edt(() -> big.getButton().doClick());
        Thread.sleep(2000);
        // Two seconds after Remove, the second output, queue_002.jpg, must not have been written.
        assertFalse(new File(folder, "VirtualRig renders" + File.separator + "queue_002.jpg").exists());
        // Hide vectors is clicked a second time after its earlier click.
        edt(() -> menuItem("Hide vectors").doClick());

        // an HDR image into OpenEXR, through pfstools
        open(TestImages.write(folder, "queue.hdr", 0));
        edt(() -> find(find(frame, RenderSettingsGroup.class, 0), JComboBox.class, 0)
            .setSelectedItem(new ListItem(ProjectSettings.IMAGE_TYPE_EXR)));
        later(frame::performRender);
        File renders = new File(folder, "VirtualRig renders");
        // Exactly one .exr file is expected in the renders folder.
        waitFor("the EXR render", () -> renders.list((dir, name) -> name.endsWith(".exr")).length == 1);
    }

    @Test
    public void changesTheImageResetsSettingsTogglesThePanelAndShowsAboutAndHelp() throws Exception
    {
        open(startImage);
        Project project = frame.getProject();
        edt(() -> project.getBlurObjects().add(new BlurVector(10, 10, 20, 10)));
        // The 160x120 image is used with the check box set; the vector at x = 10 is then expected
        // at x = 20, twice its old position.
        java.awt.image.BufferedImage twice = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        File bigger = new File(folder, "bigger.png");
        javax.imageio.ImageIO.write(twice, "png", bigger);
        key(frame.getRootPane(), KeyEvent.VK_I, 'i');
        ChangeImageDialog change = (ChangeImageDialog) dialogWith(JCheckBox.class);
        edt(() -> {
            find(change, JTextField.class, 0).setText(bigger.getPath());
            find(change, JCheckBox.class, 0).setSelected(true);
            button(change, "Apply").doClick();
        });
        waitIdle();
        assertEquals(160, project.getOriginalWidth());
        assertEquals(20, ((BlurVector) project.getBlurObjects().iterator().next()).startX, 0.01);

        // Settings are changed directly, outside the controls, and the Reset settings menu must
        // still restore a coefficient of 0.5 and jitter off.
        project.getSettings().setSpeedCoefficient(3);
        project.getSettings().setJitterEnabled(true);
        menu("Reset settings");
        assertEquals(0.5, project.getSettings().getSpeedCoefficient(), 0);
        assertFalse(project.getSettings().isJitterEnabled());

        boolean shown = onEdt(() -> frame.getScrollPaneLeft().isVisible());
        // Each P press toggles the left scroll pane, so two presses restore its visibility.
        key(frame.getRootPane(), KeyEvent.VK_P, 'p');
        assertEquals(!shown, onEdt(() -> frame.getScrollPaneLeft().isVisible()));
        key(frame.getRootPane(), KeyEvent.VK_P, 'p');
        assertEquals(shown, onEdt(() -> frame.getScrollPaneLeft().isVisible()));

        later(() -> menuItem("About").doClick());
        Window about = dialogWith(JTextPane.class);
        assertTrue(onEdt(() -> find(about, JTextPane.class, 0).getText()).contains("Java"));
        edt(() -> button(about, "Copy").doClick());
        // Copy must put the About text, which mentions Java, on the system clipboard.
        String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        assertTrue(copied.contains("Java"));
        edt(() -> button(about, "Close").doClick());

        later(() -> menuItem("User manual").doClick());
        // The user manual and the license text are expected to fail to open here, and the test
        // checks the start of each message.
        assertTrue(answer("OK").startsWith("Cannot open the user manual."));
        later(() -> menuItem("License agreement").doClick());
        assertTrue(answer("OK").startsWith("Cannot open the license text."));
    }
}
