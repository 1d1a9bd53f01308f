/*
 * Drives the shared main window from FrameTestBase through its menus, toolbar, recent-files pane,
 * dialogs, keys, drops and mouse drags. Because the frame and its project outlive each test
 * method, most tests first open the start image or clear the modified flag. They check the
 * resulting project, the recent-files preference, the window title, or the editor's size and mode.
 * Dialogs opened by an action are reached by queuing that action with later and answering from the
 * test thread with chooseFile or answer.
 */
package cz.quanenor.virtualrig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cz.quanenor.virtualrig.TestImages;
import cz.quanenor.virtualrig.core.BlurObject;
import cz.quanenor.virtualrig.core.BlurVector;
import cz.quanenor.virtualrig.core.Config;
import cz.quanenor.virtualrig.core.CurveBlurrer;
import cz.quanenor.virtualrig.core.Project;
import cz.quanenor.virtualrig.core.ProjectSettings;
import cz.quanenor.virtualrig.tools.ImageUtils;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JPopupMenu;

import org.junit.Test;

/**
 * The main window's jobs, driven through its menus, toolbar, panes, dialogs and keys.
 */
public class MainWindowTest extends FrameTestBase
{
    /**
     * The file name alone keeps the check independent of the test folder's location.
     */
    private static String imagePath()
    {
        return new File(frame.getProject().getOriginalImagePath()).getName();
    }

    /**
     * Matches on the start of the tooltip. If no button matches, find ends the loop with an
     * AssertionError.
     */
    private static AbstractButton toolbarButton(String tooltipStart)
    {
        for (int i = 0;; i++)
        {
            AbstractButton b = find(frame, AbstractButton.class, i);
            if (b.getToolTipText() != null && b.getToolTipText().startsWith(tooltipStart))
                return b;
        }
    }

    @Test
    public void startOpensTheFirstArgumentAndListsTheArgumentsAsRecentFiles() throws Exception
    {
        // The second start argument is in the list even though only the first argument was opened.
        assertTrue(Config.getUserPreference("RecentFiles", "").contains(secondProject.getAbsolutePath()));
        open(startImage);
        assertEquals("start.png", imagePath());
        // The pane must be hidden while a project is open and shown once none is.
        RecentFilesPanel pane = find(frame, RecentFilesPanel.class, 0);
        assertFalse(onEdt(pane::isShowing));
        menu("Close");
        assertNull(frame.getProject());
        assertTrue(onEdt(pane::isShowing));

        // A recent-file menu item is named by the file's absolute path.
        edt(() -> menuItem(secondProject.getAbsolutePath()).doClick());
        waitIdle();
        assertEquals("second.jpg", imagePath());
        menu("Clear");
        // Clearing the list leaves the Recent projects submenu disabled.
        assertFalse(onEdt(() -> menuItem("Recent projects").isEnabled()));
    }

    @Test
    public void createsANewProjectFromEveryImageTypeInEveryWay() throws Exception
    {
        // The EXR file is made by converting the HDR file.
        File hdr = TestImages.write(folder, "new.hdr", 0);
        File exr = new File(folder, "new.exr");
        ImageUtils.imageConvert(hdr.getPath(), exr.getPath());
        List<File> files = Arrays.asList(TestImages.write(folder, "new.jpg", 0), TestImages.write(folder, "new.png", 0),
            TestImages.write(folder, "new.tif", 0), TestImages.write(folder, "new.bmp", 0),
            TestImages.write(folder, "new.gif", 0), hdr, exr);
        for (int i = 0; i < files.size(); i++)
        {
            File file = files.get(i);
            // The way cycles over the seven files: jpg by menu, png by toolbar, tif by pane, bmp
            // by menu, gif by toolbar, hdr by pane and exr by menu.
            final int way = i % 3;
            edt(() -> frame.getProject().setModified(false));
            // The chooser is modal, so the click is queued and the test thread answers it.
            later(() -> {
                if (way == 0)
                    menuItem("New project...").doClick();
                else if (way == 1)
                    toolbarButton("New project").doClick();
                else
                    find(frame, RecentFilesPanel.class, 0).getButtonNewProject().doClick();
            });
            chooseFile(file);
            waitIdle();
            assertEquals(file.getName(), imagePath());
            assertEquals(TestImages.WIDTH, frame.getProject().getOriginalWidth());
            // Only the hdr and exr files must give an HDR project.
            assertEquals(file.getName().endsWith("hdr") || file.getName().endsWith("exr"), frame.getProject().isHdri());
        }

        // dropped onto the window
        File dropped = TestImages.write(folder, "dropped.png", 0);
        edt(() -> frame.getProject().setModified(false));
        DropTarget dropTarget = frame.getEditorPanel().getDropTarget();
        // A drop event whose flavors, acceptance and transferable are overridden, so drop can be
        // called directly without a real drag. The transferable hands over the one-file list for
        // any flavor.
        edt(() -> dropTarget.drop(new DropTargetDropEvent(dropTarget.getDropTargetContext(), new Point(), DnDConstants.ACTION_LINK, DnDConstants.ACTION_LINK)
        {
            public DataFlavor[] getCurrentDataFlavors()
            {
                return new DataFlavor[] { DataFlavor.javaFileListFlavor };
            }

            public void acceptDrop(int action)
            {
            }

            public Transferable getTransferable()
            {
                return new Transferable()
                {
                    public DataFlavor[] getTransferDataFlavors()
                    {
                        return getCurrentDataFlavors();
                    }

                    public boolean isDataFlavorSupported(DataFlavor flavor)
                    {
                        return true;
                    }

                    public Object getTransferData(DataFlavor flavor)
                    {
                        return Arrays.asList(dropped);
                    }
                };
            }
        }));
        waitIdle();
        assertEquals("dropped.png", imagePath());

        // a file that is not an image
        File text = new File(folder, "text.jpg");
        // A .jpg name with text inside. After the error is acknowledged, the previous project must
        // still be open.
        Files.write(text.toPath(), "not an image".getBytes());
        edt(() -> frame.getProject().setModified(false));
        later(() -> menuItem("New project...").doClick());
        chooseFile(text);
        assertTrue(answer("OK").startsWith("Error creating new project"));
        assertEquals("dropped.png", imagePath());
    }

    @Test
    public void savesOpensAndAsksBeforeClosingAModifiedProject() throws Exception
    {
        open(TestImages.write(folder, "saved.png", 0));
        Project project = frame.getProject();
        edt(() -> {
            project.getBlurObjects().add(new BlurVector(10, 10, 30, 10));
            project.setModified(true);
        });
        // The render target is stored in the settings before the save. After reopening, the frame
        // must give back its canonical path.
        File target = new File(folder, "out" + File.separator + "final_001.png");
        project.getSettings().setRenderImageType(ProjectSettings.IMAGE_TYPE_PNG);
        project.getSettings().setRenderCustomImageFilePath(target.getPath());
        File vrs = new File(folder, "saved.vrs");
        // The project has no file yet, so Save asks for one through a chooser.
        later(() -> menuItem("Save").doClick());
        chooseFile(vrs);
        waitIdle();
        assertTrue(vrs.exists());
        assertFalse(project.isModified());

        // The name is chosen without an extension, and the file is expected to appear as copy.vrs.
        File copy = new File(folder, "copy");
        later(() -> menuItem("Save as...").doClick());
        chooseFile(copy);
        waitIdle();
        assertTrue(new File(folder, "copy.vrs").exists());
        assertTrue(onEdt(frame::getTitle).startsWith("copy.vrs"));

        // Modified again, so Close and then Exit each ask. Cancel must keep the same project open.
        edt(() -> project.setModified(true));
        later(() -> menuItem("Close").doClick());
        assertTrue(answer("Cancel").startsWith("The project has been modified."));
        assertSame(project, frame.getProject());
        later(() -> menuItem("Exit").doClick());
        answer("Cancel");
        assertSame(project, frame.getProject());
        later(() -> menuItem("Close").doClick());
        // No closes without saving.
        answer("No");
        waitFor("the close", () -> frame.getProject() == null);

        later(() -> menuItem("Open...").doClick());
        chooseFile(vrs);
        waitIdle();
        // The one vector added before the first save must come back.
        assertEquals(1, frame.getProject().getBlurObjects().size());
        assertTrue(Config.getUserPreference("RecentFiles", "").contains(vrs.getAbsolutePath()));
        assertEquals(target.getCanonicalPath(), frame.getRenderImageFilePath());

        // Yes saves, then the chosen action goes on: the chosen project opens, or none stays
        edt(() -> frame.getProject().setModified(true));
        // Opening a recent project while modified asks first. Yes saves and then opens copy.vrs.
        later(() -> menuItem(new File(folder, "copy.vrs").getAbsolutePath()).doClick());
        answer("Yes");
        waitIdle();
        assertTrue(onEdt(frame::getTitle).startsWith("copy.vrs"));
        edt(() -> frame.getProject().setModified(true));
        later(() -> menuItem("Close").doClick());
        answer("Yes");
        waitIdle();
        assertNull(frame.getProject());
        assertFalse(onEdt(frame::getTitle).startsWith("copy.vrs"));
    }

    @Test
    public void escCancelsABackgroundOperation() throws Exception
    {
        open(startImage);
        // A large blank BMP, so that its opening can still be running when Esc arrives.
        BufferedImage big = new BufferedImage(6000, 4500, BufferedImage.TYPE_INT_RGB);
        File bigFile = new File(folder, "big.bmp");
        ImageIO.write(big, "bmp", bigFile);
        edt(() -> frame.createOrOpenProject(bigFile.getPath(), false));
        key(frame.getRootPane(), KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED);
        waitIdle();
        // After the pause, a cancelled opening that went on to replace the project would show as a
        // different name.
        Thread.sleep(1500);
        assertEquals("start.png", imagePath());
    }

    @Test
    public void editsObjectsAndUndoesThem() throws Exception
    {
        open(startImage);
        Project project = frame.getProject();
        EditorPanel editor = frame.getEditorPanel();
        // The whole image is shown, so image coordinates map onto visible panel points.
        edt(editor::zoomToFullExtent);
        focusEditor();

        // Two keys pick tools, and each drag adds one object. The asserted count is 2, and the
        // curve blurrer is picked out by its type.
        key(frame, KeyEvent.VK_D, 'd');
        drag(editor, 10, 10, 40, 10);
        key(frame, KeyEvent.VK_C, 'c');
        drag(editor, 10, 40, 70, 40);
        assertEquals(2, project.getBlurObjects().size());
        CurveBlurrer curve = null;
        for (BlurObject o : project.getBlurObjects())
            if (o instanceof CurveBlurrer)
                curve = (CurveBlurrer) o;

        // a length typed over the start coefficient handle of the curve blurrer
        CurveBlurrer c = curve;
        // The mouse hovers over the start coefficient handle on the curve's line before the digits
        // are typed. The curve runs from x 10 to x 70, 60 long, so a typed length of 25 should
        // give 25 / 60 = 0.417.
        key(frame, KeyEvent.VK_V, 'v');
        edt(() -> {
            Point p = imageToPanel(editor, c.startX + (c.endX - c.startX) * c.startCoefficient,
                c.startY + (c.endY - c.startY) * c.startCoefficient);
            mouse(editor, MouseEvent.MOUSE_MOVED, p.x, p.y);
        });
        key(editor, KeyEvent.VK_2, '2');
        key(editor, KeyEvent.VK_5, '5');
        assertEquals(25.0 / 60, curve.startCoefficient, 0.01);
        assertFalse("the typed 5 hid the objects", editor.getHideVectors());

        menu("Select all");
        menu("Straighten");
        menu("Invert");
        // The vector was drawn from x 10 to x 40, so after Invert it must start at 40.
        assertEquals(40, vector(project).startX, 0.5);

        // stretched by the right middle handle of the selection's rectangle, 10 pixels outside it
        edt(() -> {
            Point topLeft = imageToPanel(editor, 10, 10), bottomRight = imageToPanel(editor, 70, 40);
            Point handle = new Point(bottomRight.x + 10, (topLeft.y + bottomRight.y) / 2);
            dragPanel(editor, handle, new Point(handle.x + 60, handle.y));
        });
        assertTrue(c.getMaxX() > 75);
        assertEquals(10, c.getMinX(), 0.5);
        // rotated by the handle 30 pixels above the rectangle
        edt(() -> {
            // The rectangle is recomputed with the curve's new right edge, and the rotation handle
            // is placed 10 plus 30 pixels above its top.
            Point topLeft = imageToPanel(editor, 10, 10), bottomRight = imageToPanel(editor, c.getMaxX(), 40);
            Point rotator = new Point((topLeft.x + bottomRight.x) / 2, topLeft.y - 10 - 30);
            dragPanel(editor, rotator, new Point(rotator.x + 80, rotator.y + 20));
        });
        // After the rotation the vector is no longer horizontal.
        assertTrue(Math.abs(vector(project).startY - vector(project).endY) > 1);
        menu("Copy");
        menu("Paste");
        // Copy and Paste double the two objects. Delete must bring the count back to 2.
        assertEquals(4, project.getBlurObjects().size());
        menu("Delete");
        assertEquals(2, project.getBlurObjects().size());
        menu("Select all");
        menu("Zero size");
        // Zero size, then Undo and Redo, toggle the vector's zero state back and forth.
        assertTrue(vector(project).isZero());
        menu("Undo");
        assertFalse(vector(project).isZero());
        menu("Redo");
        assertTrue(vector(project).isZero());
        // Hide vectors is a toggle, so two clicks restore the display.
        menu("Hide vectors");
        assertTrue(editor.getHideVectors());
        menu("Hide vectors");
        assertFalse(editor.getHideVectors());
    }

    private static BlurVector vector(Project project)
    {
        // Returns the first BlurVector in the project, or null if there is none.
        for (BlurObject o : project.getBlurObjects())
            if (o instanceof BlurVector)
                return (BlurVector) o;
        return null;
    }

    private static void drag(EditorPanel editor, double x1, double y1, double x2, double y2) throws Exception
    {
        // Converts both image points to panel points and drags on the event thread.
        edt(() -> dragPanel(editor, imageToPanel(editor, x1, y1), imageToPanel(editor, x2, y2)));
    }

    @Test
    public void zoomsAndMovesTheView() throws Exception
    {
        open(startImage);
        EditorPanel editor = frame.getEditorPanel();
        menu("Zoom to full extent");
        int full = onEdt(editor::getWidth);
        menu("Zoom in"); // the first click picks the tool, the next zooms
        menu("Zoom in");
        int zoomedIn = onEdt(editor::getWidth);
        assertTrue(zoomedIn > full);
        // As with zoom in, the first click selects the mode and the second zooms out.
        menu("Zoom out");
        menu("Zoom out");
        assertEquals(EditorPanel.MODE_ZOOM_OUT, editor.getMode());
        assertTrue(onEdt(editor::getWidth) < zoomedIn);
        int beforeWheel = onEdt(editor::getWidth);
        // A unit-scroll wheel event with rotation -3 must enlarge the editor.
        edt(() -> editor.dispatchEvent(new java.awt.event.MouseWheelEvent(editor, MouseEvent.MOUSE_WHEEL,
            System.currentTimeMillis(), 0, 10, 10, 0, false, java.awt.event.MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -3)));
        assertTrue(onEdt(editor::getWidth) > beforeWheel);
        menu("Move view");
        assertEquals(EditorPanel.MODE_MOVE, editor.getMode());

        // the right-click zoom menu
        focusEditor();
        java.awt.Rectangle visible = onEdt(editor::getVisibleRect);
        // Pressing near the visible rectangle's top-left corner keeps the point on screen at any
        // zoom.
        JPopupMenu popup = rightClickMenu(editor, visible.x + 20, visible.y + 20);
        edt(() -> {
            button(popup, "Fit on screen").doClick();
            javax.swing.MenuSelectionManager.defaultManager().clearSelectedPath(); // as a click on the item does
        });
        // Fit on screen must give back the width reached by Zoom to full extent.
        assertEquals(full, onEdt(editor::getWidth).intValue());
    }
}
