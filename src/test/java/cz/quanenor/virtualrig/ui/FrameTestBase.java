/*
 * Base for user interface tests that start the application once, with a start image and a saved
 * second project as its arguments, and then drive its main frame from the test thread. The frame
 * and the files are static and shared by all subclasses and their test methods. startProgram
 * returns early once frame is set. edt and onEdt run work on the event thread and wait for it,
 * while later only queues work, so the test thread can go on to answer a modal dialog that the
 * work opens. waitFor polls a condition on the event thread. Components are found by a depth-first
 * walk by type and index. Key and mouse input is built as events dispatched straight to
 * components.
 */
package cz.quanenor.virtualrig.ui;

import static org.junit.Assert.assertTrue;

import cz.quanenor.virtualrig.TestImages;
import cz.quanenor.virtualrig.core.Config;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;

import host.MacOsXHost;

/**
 * Starts the program once, under the Mac OS X host stand-in, with an image and a second file as
 * its arguments, and drives its main window as a person would.
 */
public abstract class FrameTestBase
{
    /**
     * Set once by startProgram and kept for every later test, so tests inherit whatever project
     * the previous one left open.
     */
    protected static VirtualRigFrame frame;
    protected static File folder, startImage, secondProject;

    @BeforeClass
    public static void startProgram() throws Exception
    {
        // Later test classes reuse the frame already started instead of launching the program
        // again.
        if (frame != null)
            return;
        MacOsXHost.enter();
        folder = TestImages.folder();
        startImage = TestImages.write(folder, "start.png", 0);
        secondProject = new File(folder, "second.vrs");
        // The second argument is a project file, saved from a snapshot of a new project built on
        // second.jpg.
        cz.quanenor.virtualrig.core.Project.saveToFile(
            new cz.quanenor.virtualrig.core.Project(TestImages.write(folder, "second.jpg", 0).getPath()).takeSnapshot(),
            secondProject.getPath());
        // Recent files are emptied, so that the list afterwards holds only what this run adds.
        Config.putUserPreference("RecentFiles", "");
        VirtualRigApp.main(new String[] { startImage.getPath(), secondProject.getPath() });
        frame = VirtualRigApp.getMainFrame();
        // Waits for the opening of the first argument, which runs in the background, before any
        // test begins.
        waitIdle();
    }

    /**
     * Unlike Runnable, this may throw checked exceptions.
     */
    protected interface Action
    {
        void run() throws Exception;
    }

    protected static void edt(Action action) throws Exception
    {
        onEdt(() -> {
            action.run();
            return null;
        });
    }

    /**
     * invokeAndWait blocks until the callable has run. Exceptions it throws are carried back and
     * rethrown here unwrapped. Errors such as a failed assertion are not caught and reach
     * invokeAndWait, which reports them as an InvocationTargetException.
     */
    protected static <T> T onEdt(Callable<T> callable) throws Exception
    {
        AtomicReference<T> result = new AtomicReference<T>();
        AtomicReference<Exception> failure = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(() -> {
            try
            {
                result.set(callable.call());
            }
            catch (Exception ex)
            {
                failure.set(ex);
            }
        });
        if (failure.get() != null)
            throw failure.get();
        return result.get();
    }

    /** For an action that opens a modal dialog: the test thread goes on to answer it. */
    protected static void later(Action action)
    {
        // invokeLater returns at once. A failure is rethrown on the event thread, so it does not
        // reach the test thread.
        SwingUtilities.invokeLater(() -> {
            try
            {
                action.run();
            }
            catch (Exception ex)
            {
                throw new RuntimeException(ex);
            }
        });
    }

    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception
    {
        // Thirty seconds at most. The condition is checked on the event thread every 30 ms, and at
        // least once even if time has already run out.
        long end = System.currentTimeMillis() + 30000;
        while (!onEdt(condition))
        {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            Thread.sleep(30);
        }
    }

    /** Waits until no background operation runs. */
    protected static void waitIdle() throws Exception
    {
        // Relies on the Cancel operation menu item being visible exactly while an operation runs.
        waitFor("the background operation", () -> !menuItem("Cancel operation").isVisible());
    }

    protected static JMenuItem menuItem(String text)
    {
        // The search is depth-first through the whole menu bar and returns the first item whose
        // text matches exactly. Recent-file items have paths as text, so a path works here as the
        // name.
        JMenuItem item = findMenuItem(frame.getJMenuBar().getSubElements(), text);
        if (item == null)
            throw new AssertionError("no menu item " + text);
        return item;
    }

    private static JMenuItem findMenuItem(MenuElement[] elements, String text)
    {
        for (MenuElement e : elements)
        {
            // A JMenu is itself a JMenuItem, so it is tested first and its children are searched
            // after it.
            if (e instanceof JMenuItem && text.equals(((JMenuItem) e).getText()))
                return (JMenuItem) e;
            JMenuItem found = findMenuItem(e.getSubElements(), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Clicks a menu item; one that opens a modal dialog goes through later(). */
    protected static void menu(String text) throws Exception
    {
        // The click runs synchronously on the event thread. A modal dialog would block it, which
        // is why such items go through later instead.
        edt(() -> menuItem(text).doClick());
    }

    @SuppressWarnings("unchecked")
    protected static <T> T find(Container root, Class<T> type, int index)
    {
        // A one-element array lets every level of the recursion share a single countdown. Index 0
        // is the first match in pre-order.
        int[] left = { index };
        T found = findIn(root, type, left);
        if (found == null)
            throw new AssertionError("no " + type.getSimpleName() + " #" + index);
        return found;
    }

    @SuppressWarnings("unchecked")
    private static <T> T findIn(Container root, Class<T> type, int[] left)
    {
        for (Component c : root.getComponents())
        {
            // left[0] is compared and only then decremented, and only for matching components.
            // Example: with left[0] = 1, the first match sees 1 and leaves 0, and the second match
            // sees 0 and is returned. Every Swing component is a Container, so the walk also
            // enters the insides of components.
            if (type.isInstance(c) && left[0]-- == 0)
                return (T) c;
            if (c instanceof Container)
            {
                T found = findIn((Container) c, type, left);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    protected static AbstractButton button(Container root, String text)
    {
        // Tries each button in turn. If none matches, find throws "no AbstractButton #n", and that
        // ends the loop.
        for (int i = 0;; i++)
        {
            AbstractButton b = find(root, AbstractButton.class, i);
            if (text.equals(b.getText()))
                return b;
        }
    }

    /** Waits for a dialog that holds a component of the type. */
    protected static Window dialogWith(Class<? extends Component> type) throws Exception
    {
        // A holder the lambda can write into. If several windows qualify, the last one listed
        // wins. Window.getWindows also lists hidden windows, hence the isShowing test.
        AtomicReference<Window> dialog = new AtomicReference<Window>();
        waitFor("a dialog with " + type.getSimpleName(), () -> {
            for (Window w : Window.getWindows())
                if (w != frame && w.isShowing() && findIn(w, type, new int[] { 0 }) != null)
                    dialog.set(w);
            return dialog.get() != null;
        });
        return dialog.get();
    }

    protected static void chooseFile(File file) throws Exception
    {
        // Selecting the file and approving it acts like the approve button and closes the modal
        // chooser, which lets the queued action that opened it finish.
        JFileChooser chooser = find(dialogWith(JFileChooser.class), JFileChooser.class, 0);
        edt(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    /** Answers a message or question with one of its buttons; returns its message. */
    protected static String answer(String buttonText) throws Exception
    {
        Window dialog = dialogWith(JOptionPane.class);
        // The message is read before the click, while the dialog still shows. String.valueOf also
        // accepts a message that is not a string.
        String message = String.valueOf(find(dialog, JOptionPane.class, 0).getMessage());
        edt(() -> button(dialog, buttonText).doClick());
        // Waiting for the close keeps the next dialogWith from finding this same window again.
        waitFor("the dialog to close", () -> !dialog.isShowing());
        return message;
    }

    /** Types a key into the component, as pressed, typed and released events. */
    protected static void key(Component c, int keyCode, char ch) throws Exception
    {
        edt(() -> {
            long now = System.currentTimeMillis();
            c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, now, 0, keyCode, ch));
            // A KEY_TYPED event is sent only for a real character. Its key code must be
            // VK_UNDEFINED, or the KeyEvent constructor throws.
            if (ch != KeyEvent.CHAR_UNDEFINED)
                c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, now, 0, KeyEvent.VK_UNDEFINED, ch));
            c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, now, 0, keyCode, ch));
        });
    }

    /** Gives the editor the keyboard focus, as a click into the window does. */
    protected static void focusEditor() throws Exception
    {
        edt(() -> {
            // The frame is raised before the focus request. The wait below accepts any focus
            // owner, not only the editor.
            frame.toFront();
            frame.getEditorPanel().requestFocus();
        });
        waitFor("the focus", () -> java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() != null);
    }

    /** Opens an image or a project as the command line does, leaving no unsaved change behind. */
    protected static void open(File file) throws Exception
    {
        edt(() -> {
            // Clearing the modified flag keeps a save question from stopping the opening.
            if (frame.getProject() != null)
                frame.getProject().setModified(false);
            frame.createOrOpenProject(file.getPath(), false);
        });
        waitIdle();
    }

    /** The panel point over an image point; the editor's own conversion is linear. */
    protected static java.awt.Point imageToPanel(EditorPanel editor, double x, double y)
    {
        // Two panel points are mapped to image coordinates, and that map is inverted per axis.
        // Example: if a.x = 0 and b.x = 500, image x = 10 becomes 10 * 1000 / 500 = 20 panel
        // pixels, rounded to the nearest pixel.
        java.awt.geom.Point2D.Double a = editor.panelPositionToImagePosition(new java.awt.Point(0, 0));
        java.awt.geom.Point2D.Double b = editor.panelPositionToImagePosition(new java.awt.Point(1000, 1000));
        return new java.awt.Point((int) Math.round((x - a.x) * 1000 / (b.x - a.x)),
            (int) Math.round((y - a.y) * 1000 / (b.y - a.y)));
    }

    protected static void mouse(java.awt.Component c, int id, int x, int y)
    {
        // Presses and drags carry the button-1 mask. Moves and releases carry none, since no
        // button is held then. Each event has click count 1 and is not a popup trigger.
        int modifiers = id == java.awt.event.MouseEvent.MOUSE_RELEASED || id == java.awt.event.MouseEvent.MOUSE_MOVED ? 0 : java.awt.event.MouseEvent.BUTTON1_DOWN_MASK;
        c.dispatchEvent(new java.awt.event.MouseEvent(c, id, System.currentTimeMillis(), modifiers, x, y, 1, false,
            java.awt.event.MouseEvent.BUTTON1));
    }

    /** Presses the right button at x, y and returns the popup menu that it opens. */
    protected static javax.swing.JPopupMenu rightClickMenu(java.awt.Component c, int x, int y) throws Exception
    {
        // A button-3 press marked as a popup trigger. The first element of the menu selection path
        // is then taken to be the popup it opened, and anything else there ends in a
        // ClassCastException.
        edt(() -> c.dispatchEvent(new java.awt.event.MouseEvent(c, java.awt.event.MouseEvent.MOUSE_PRESSED,
            System.currentTimeMillis(), java.awt.event.MouseEvent.BUTTON3_DOWN_MASK, x, y, 1, true, java.awt.event.MouseEvent.BUTTON3)));
        return onEdt(() -> (javax.swing.JPopupMenu) javax.swing.MenuSelectionManager.defaultManager().getSelectedPath()[0]);
    }

    /** A left-button drag from a to b, as the mouse does it. */
    protected static void dragPanel(EditorPanel editor, java.awt.Point a, java.awt.Point b)
    {
        // The events are dispatched directly, not through edt, so callers run this on the event
        // thread. Example: from a = (10, 10) to b = (70, 10), the middle drag goes to (40, 10).
        mouse(editor, java.awt.event.MouseEvent.MOUSE_MOVED, a.x, a.y);
        mouse(editor, java.awt.event.MouseEvent.MOUSE_PRESSED, a.x, a.y);
        mouse(editor, java.awt.event.MouseEvent.MOUSE_DRAGGED, (a.x + b.x) / 2, (a.y + b.y) / 2);
        mouse(editor, java.awt.event.MouseEvent.MOUSE_DRAGGED, b.x, b.y);
        mouse(editor, java.awt.event.MouseEvent.MOUSE_RELEASED, b.x, b.y);
    }
}
