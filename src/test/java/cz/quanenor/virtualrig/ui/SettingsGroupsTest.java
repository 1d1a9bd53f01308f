/*
 * Drives the shared test frame through Swing controls and then checks the Project's settings,
 * images, objects and undo history. It covers the HDR settings group, the overlay image group, the
 * results viewer, the R render shortcut and the editor's paste and handle drags. Control changes
 * run through edt and reads of component state through onEdt, while many checks read the project
 * directly. All tests but the results-viewer one open an image first, and several end by hiding
 * the viewer they showed.
 */
package cz.quanenor.virtualrig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cz.quanenor.virtualrig.TestImages;
import cz.quanenor.virtualrig.core.BlurVector;
import cz.quanenor.virtualrig.core.Project;
import cz.quanenor.virtualrig.core.ProjectRenderer;
import cz.quanenor.virtualrig.core.ProjectSettings;
import cz.quanenor.virtualrig.core.RenderHandle;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;

import org.junit.Test;

/**
 * The HDRI and overlay image settings groups, the results viewer, shortcuts from the settings
 * controls, and the editor's paste and drags.
 */
public class SettingsGroupsTest extends FrameTestBase
{
    /**
     * Needs an HDR image, because the exposure spinner is expected to be disabled once startImage
     * is reopened at the end.
     */
    @Test
    public void hdriGroupSetsExposureAndSphereMode() throws Exception
    {
        open(TestImages.write(folder, "hdri.hdr", 0));
        HdrSettingsGroup group = find(frame, HdrSettingsGroup.class, 0);
        JSpinner exposure = find(group, JSpinner.class, 0);
        Project project = frame.getProject();
        // Masking with 0xff keeps only the blue channel of the packed pixel, so the brightness
        // comparison after the exposure change works on a 0..255 value rather than a signed int.
        int before = project.getDisplayImage().getRGB(0, 2) & 0xff;
        assertTrue(onEdt(exposure::isEnabled));

        edt(() -> exposure.setValue(2.0));
        assertEquals(2.0, project.getSettings().getHdrExposureValue(), 0);
        assertTrue((project.getDisplayImage().getRGB(0, 2) & 0xff) > before);
        edt(() -> button(group, "Default").doClick());
        assertEquals(0.0, project.getSettings().getHdrExposureValue(), 0);

        JCheckBox sphere = find(group, JCheckBox.class, 0);
        edt(sphere::doClick);
        assertEquals(ProjectSettings.SPHERE_MODE_HORIZONTAL, project.getSettings().getSphereMode());
        // A value of -1 differs from both the default 0 and the earlier 2.0, so the Undo check can
        // show which state came back.
        edt(() -> exposure.setValue(-1.0));
        edt(() -> button(group, "Reset").doClick());
        assertEquals(ProjectSettings.SPHERE_MODE_NONE, project.getSettings().getSphereMode());
        assertEquals(0.0, project.getSettings().getHdrExposureValue(), 0);
        // One Undo restores both the exposure of -1 and the sphere check box, so Reset is expected
        // to be a single undo step covering both settings.
        menu("Undo");
        assertEquals(-1.0, project.getSettings().getHdrExposureValue(), 0);
        // Checks the spinner as well as the settings, so Undo must also refresh the control; the
        // value is a Double because the spinner was fed doubles.
        assertEquals(-1.0, (Double) onEdt(exposure::getValue), 0);
        assertTrue(onEdt(sphere::isSelected));

        open(startImage);
        assertFalse(onEdt(exposure::isEnabled));
    }

    @Test
    public void overlayGroupShowsRemovesAndRendersTheOverlay() throws Exception
    {
        open(startImage);
        Project project = frame.getProject();
        // Fills all 100 pixels row by row: i % 10 is x and i / 10 is y, so i = 37 sets (7, 3).
        BufferedImage red = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 100; i++)
            red.setRGB(i % 10, i / 10, 0xff0000);
        File overlay = new File(folder, "overlay.png");
        ImageIO.write(red, "png", overlay);
        OverlayImageSettingsGroup group = find(frame, OverlayImageSettingsGroup.class, 0);
        // The add-to-render box is expected to be the third check box in the group, at index 2.
        JCheckBox enabled = find(group, JCheckBox.class, 0), addToRender = find(group, JCheckBox.class, 2);
        assertFalse(onEdt(enabled::isEnabled));

        edt(() -> frame.changeImageAsync(true, overlay.getPath(), false));
        waitIdle();
        // The project keeps the absolute path, while the group's text field shows only the file
        // name.
        assertEquals(overlay.getAbsolutePath(), project.getOverlayImagePath());
        assertEquals("overlay.png", onEdt(() -> find(group, JTextField.class, 0).getText()));
        edt(enabled::doClick);
        edt(addToRender::doClick);
        // A slider value of 100 is expected to give an opacity of exactly 1.0.
        edt(() -> find(group, JSlider.class, 0).setValue(100));
        ProjectSettings settings = project.getSettings();
        assertTrue(settings.isOverlayImageEnabled() && settings.getOverlayImageAddToRender());
        assertEquals(1.0, settings.getOverlayImageOpacity(), 0);

        File out = new File(folder, "overlaid.png");
        settings.setRenderImageType(ProjectSettings.IMAGE_TYPE_PNG);
        // The test waits on the returned handle's state rather than on the file, then decodes the
        // written PNG.
        RenderHandle rendered = ProjectRenderer.enqueueRender("FULL", project.takeSnapshot(), out.getPath(), 1, -1, false);
        waitFor("the render", () -> rendered.getState() == RenderHandle.STATE_FINISHED);
        // At full opacity the red overlay is expected to cover this point of the render; the
        // 0xffffff mask drops the alpha byte.
        assertEquals(0xff0000, ImageIO.read(out).getRGB(40, 30) & 0xffffff);

        // Clearing the flag first means the later isModified check proves that Remove itself marks
        // the project.
        project.setModified(false);
        edt(() -> button(group, "Remove").doClick());
        assertNull(project.getOverlayImagePath());
        assertTrue(project.isModified());
        menu("Undo");
        assertEquals(overlay.getAbsolutePath(), project.getOverlayImagePath());
    }

    @Test
    public void resultsViewerStepsThroughTheRendersOfAFolder() throws Exception
    {
        File renders = new File(folder, "renders");
        renders.mkdir();
        for (String name : new String[] { "a.png", "b.png" })
            ImageIO.write(TestImages.stripes(), "png", new File(renders, name));
        File hdr = TestImages.write(renders, "c.hdr", 0);
        ResultsViewerFrame viewer = onEdt(frame::getResultsViewerFrame);
        // A path ending in the separator names the folder, and the title then shows c.hdr as 3 of
        // 3; given a file path instead, the viewer opens at that file.
        edt(() -> viewer.showDialog(renders.getPath() + File.separator));
        assertTrue(onEdt(viewer::getTitle).startsWith("c.hdr (3/3)"));
        key(viewer, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
        assertTrue(onEdt(viewer::getTitle).startsWith("b.png (2/3)"));
        edt(() -> viewer.showDialog(new File(renders, "a.png").getPath()));
        assertTrue(onEdt(viewer::getTitle).startsWith("a.png (1/3)"));
        key(viewer, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
        assertTrue(onEdt(viewer::getTitle).startsWith("b.png"));
        // b.png was written from TestImages.stripes(), and the test expects it to decode 80 pixels
        // wide.
        assertEquals(80, onEdt(() -> find(viewer, ImagePanel.class, 0).getImage().getWidth()).intValue());
        File empty = new File(folder, "no renders");
        empty.mkdir();
        // An empty folder gives a placeholder title and a panel with no image.
        edt(() -> viewer.showDialog(empty.getPath() + File.separator));
        assertTrue(onEdt(viewer::getTitle).startsWith("Results viewer - no renders yet"));
        assertNull(onEdt(() -> find(viewer, ImagePanel.class, 0).getImage()));
        // the zoom menu of the empty viewer
        JPopupMenu popup = rightClickMenu(onEdt(() -> find(viewer, ImagePanel.class, 0)), 20, 20);
        edt(() -> {
            button(popup, "Fit on screen").doClick();
            button(popup, "Actual size").doClick();
            MenuSelectionManager.defaultManager().clearSelectedPath();
        });
        edt(() -> viewer.setVisible(false));
        assertTrue(hdr.exists());
    }

    @Test
    public void rendersWithRFromAFocusedSettingsSpinnerAndFromTheResultsViewer() throws Exception
    {
        File image = TestImages.write(folder, "keys.png", 0);
        open(image);
        File renders = new File(folder, "VirtualRig renders");
        // Files already present are counted so that the wait passes only once a new render
        // appears; a missing folder counts as zero.
        int before = renders.exists() ? renders.list().length : 0;
        JSpinner spinner = null;
        // The loop has no upper bound and ends only when an enabled spinner holding a Double is
        // found.
        for (int i = 0; spinner == null; i++)
        {
            JSpinner s = find(find(frame, RenderSettingsGroup.class, 0), JSpinner.class, i);
            if (s.getValue() instanceof Double && s.isEnabled()) // the noise level
                spinner = s;
        }
        // Keys are sent to the spinner's editor text field, because that field, not the spinner,
        // takes keyboard focus.
        JFormattedTextField field = ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField();
        edt(() -> {
            frame.toFront();
            field.requestFocus();
        });
        // Posted keys reach the focus owner, so the test waits until the field really holds focus.
        waitFor("the focus", () -> java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == field);
        postKey(field, KeyEvent.VK_5, '5'); // a digit stays with the spinner
        String text = onEdt(field::getText);
        assertTrue(text.contains("5"));
        assertFalse(frame.getEditorPanel().getHideVectors());
        postKey(field, KeyEvent.VK_R, 'r');
        waitFor("the render", () -> renders.exists() && renders.list().length > before);
        // The text is unchanged after R, so R was taken as the render shortcut and not typed into
        // the spinner.
        assertEquals(text, onEdt(field::getText));

        ResultsViewerFrame viewer = onEdt(frame::getResultsViewerFrame);
        waitFor("the results viewer", viewer::isShowing);
        int shown = renders.list().length;
        // R pressed in the viewer must start another render, seen as more files than when the
        // viewer appeared.
        key(viewer, KeyEvent.VK_R, 'r');
        waitFor("the render from the viewer", () -> renders.list().length > shown);
        edt(() -> viewer.setVisible(false));
    }

    /** Posts a key to the event queue, as the keyboard does; it reaches the focus owner. */
    private static void postKey(java.awt.Component c, int keyCode, char ch) throws Exception
    {
        // Posting to the system queue, rather than dispatching, lets focus handling route the
        // event; KEY_TYPED takes VK_UNDEFINED, which KeyEvent requires for typed events.
        java.awt.EventQueue queue = java.awt.Toolkit.getDefaultToolkit().getSystemEventQueue();
        long now = System.currentTimeMillis();
        queue.postEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, now, 0, keyCode, ch));
        queue.postEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, now, 0, KeyEvent.VK_UNDEFINED, ch));
        queue.postEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, now, 0, keyCode, ch));
        // Queues an empty task behind the three posted events, so that once it has run the keys
        // have been handled.
        edt(() -> {
        });
    }

    @Test
    public void pasteMarksTheProjectAndTwoDragsAreTwoUndoSteps() throws Exception
    {
        open(startImage);
        Project project = frame.getProject();
        EditorPanel editor = frame.getEditorPanel();
        BlurVector vector = new BlurVector(20, 20, 40, 20);
        edt(() -> {
            project.getBlurObjects().add(vector);
            editor.selectAllObjects();
            editor.copyToClipboard();
            // The flag is cleared between copy and paste, so the later check shows that paste
            // alone marks the project.
            project.setModified(false);
            editor.pasteFromClipboard();
        });
        assertTrue(project.isModified());
        // Paste adds a second object beside the original, and one Undo removes only that copy.
        assertEquals(2, project.getBlurObjects().size());
        menu("Undo");
        assertEquals(1, project.getBlurObjects().size());

        edt(() -> {
            editor.setMode(EditorPanel.MODE_SELECT);
            editor.zoomToFullExtent();
        });
        focusEditor();
        // The handle position is recomputed on each pass from the current vector, because the
        // first drag moves it; each drag goes 40 panel pixels down.
        for (int drag = 0; drag < 2; drag++) // two drags of the vector's middle handle
        {
            edt(() -> {
                BlurVector v = (BlurVector) project.getBlurObjects().iterator().next();
                java.awt.Point p = imageToPanel(editor, v.middleX, v.middleY);
                dragPanel(editor, p, new java.awt.Point(p.x, p.y + 40));
            });
        }
        double afterTwo = ((BlurVector) project.getBlurObjects().iterator().next()).middleY;
        // The thresholds are in image coordinates: two drags move middleY past 20.5, and after one
        // Undo it stays above 20.2 but at least 0.2 below, so each drag is its own undo step.
        assertTrue(afterTwo > 20.5);
        menu("Undo");
        BlurVector moved = (BlurVector) project.getBlurObjects().iterator().next();
        double afterOne = moved.middleY;
        assertTrue(afterOne > 20.2 && afterOne < afterTwo - 0.2);

        // a move with the arrow keys right after Undo is an undo step of its own
        edt(editor::selectAllObjects);
        key(editor, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
        key(editor, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
        menu("Undo");
        key(editor, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
        menu("Undo");
        moved = (BlurVector) project.getBlurObjects().iterator().next();
        assertEquals(20, moved.startX, 0.01);
        assertEquals(afterOne, moved.middleY, 0.01);
    }
}
