/*
 * Connects the main frame to macOS application events through the com.apple.eawt API: the About
 * menu item, files opened from the Finder, quit requests, the Dock menu, and trackpad pinch
 * gestures over the editor. attach is the setup call; it creates one handler object for the three
 * handler interfaces, and each handler delegates to the frame it was given. Static helpers wrap
 * FileManager calls and mirror the project's unsaved state onto the window's modified marker.
 */
package cz.quanenor.virtualrig.ui;

import com.apple.eawt.AboutHandler;
import com.apple.eawt.AppEvent;
import com.apple.eawt.AppEventListener;
import com.apple.eawt.Application;
import com.apple.eawt.OpenFilesHandler;
import com.apple.eawt.QuitHandler;
import com.apple.eawt.QuitResponse;
import com.apple.eawt.event.GestureUtilities;
import com.apple.eawt.event.MagnificationEvent;
import com.apple.eawt.event.MagnificationListener;
import com.apple.eio.FileManager;

import cz.quanenor.virtualrig.tools.Log;

import java.awt.PopupMenu;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JComponent;

public class AppleApplicationHandlers
    implements AboutHandler, OpenFilesHandler, QuitHandler, AppEventListener
{
    VirtualRigFrame _mainFrame;

    public AppleApplicationHandlers(VirtualRigFrame mainFrame)
    {
        // Every handler calls into this frame, so null is rejected up front.
        if (mainFrame == null)
            throw new IllegalArgumentException("Parameter 'mainFrame' cannot be null.");
        _mainFrame = mainFrame;
    }

    public void handleAbout(AppEvent.AboutEvent e)
    {
        Log.write("AppleApplicationHandlers.handleAbout(event=" + e + ")");
        _mainFrame.showAboutDialog();
    }

    public void openFiles(AppEvent.OpenFilesEvent e)
    {
        Log.write("AppleApplicationHandlers.openFiles(event=" + e + ")");
        List<File> files = e.getFiles();
        // Only the first file is used; any others in the same event are ignored.
        if ((files == null) || (files.size() <= 0))
            return; // No file
        File file = files.get(0);
        String path = file.getAbsolutePath();

        // A project is already loaded, so the file goes to a new process: open -n launches another
        // copy of the bundle and passes the path as an argument, leaving this window untouched.
        if (_mainFrame.getProject() != null) // We have an open project -> launch new instance using the "open" command
        {
            Log.write("Launching a new instance using: open -n " +  getPathToApplicationBundle() + " --args " + path);
            try
            {
                ProcessBuilder pb = new ProcessBuilder();
                pb.command("open", "-n", getPathToApplicationBundle(), "--args", path);
                pb.start();
            }
            catch (Exception ex)
            {
                // A failed launch is only logged; the user sees no message.
                Log.exception(ex);
            }
        }
        else // No project opened in this instance -> load here
        {
            Log.write("Opening the file in current instance: " + path);
            // Asks the frame whether the current project may be closed; if not, the file is not
            // opened.
            if (_mainFrame.canCloseProject())
                _mainFrame.createOrOpenProject(path, false);
        }
    }

    public void handleQuitRequestWith(AppEvent.QuitEvent e, QuitResponse response)
    {
        Log.write("AppleApplicationHandlers.handleQuitRequestWith(event=" + e + ", response=" + response + ")");
        // If the frame declines, the system quit is cancelled and the application keeps running.
        if (_mainFrame.canCloseProject())
            VirtualRigApp.exit();
        else
            response.cancelQuit();
    }

    public static void attach(final VirtualRigFrame mainFrame, PopupMenu dockMenu)
    {
        // Register all handlers at once
        Application app = Application.getApplication();
        AppleApplicationHandlers handlers = new AppleApplicationHandlers(mainFrame);
        app.setAboutHandler(handlers);
        app.setOpenFileHandler(handlers);
        app.setQuitHandler(handlers);
        app.setDockMenu(dockMenu);

        // Attach a gesture listener to track pinches and splays
        final EditorPanel editorPanel = mainFrame.getEditorPanel();
        // Pinch and spread gestures over the editor panel pass their magnification value straight
        // to it.
        GestureUtilities.addGestureListenerTo(editorPanel, new MagnificationListener() {
            public void magnify(MagnificationEvent e) {
                editorPanel.handleMagnificationGesture(e.getMagnification());
            }
        });
    }

    public static String getPathToApplicationBundle()
    {
        return FileManager.getPathToApplicationBundle();
    }

    public static void setFileTypeAndCreator(String path, int type, int creator)
            throws IOException
    {
        FileManager.setFileTypeAndCreator(path, type, creator);
    }

    /**
     * Starts as true, so a first call with true is skipped as unchanged; only a change of value
     * updates the window.
     */
    private static boolean _lastContentsChanged = true;
    public static void setContentsChanged(boolean contentsChanged)
    {
        if (_lastContentsChanged == contentsChanged) // Nothing to update
            return;
        _lastContentsChanged = contentsChanged;

        Application.getApplication();
        VirtualRigFrame mainFrame = VirtualRigApp.getMainFrame();
        if (mainFrame == null)
            return;
        JComponent rootPane = mainFrame.getRootPane();
        if (rootPane == null)
            return;
        // The macOS look and feel reads the Window.documentModified client property to mark the
        // window's close button as having unsaved changes.
        rootPane.putClientProperty("Window.documentModified", contentsChanged);
    }

}
