/*
 * Stand-in for the program's host, Mac OS X, on a Linux machine. The program runs on Windows and
 * Mac OS X only (Config.checkEnvironment), so this launcher lets the JDK set up its Linux toolkit
 * and fonts first, and preferences first, then reports the OS as "Mac OS X" and starts the program. It also lays out the
 * pfstools folder of a Mac application bundle with links to the pfstools commands installed here.
 */
package host;

import cz.quanenor.virtualrig.core.Config;
import cz.quanenor.virtualrig.tools.Utils;
import cz.quanenor.virtualrig.ui.VirtualRigApp;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.prefs.Preferences;

public final class MacOsXHost
{
    private static final String[] PFSTOOLS = { "pfsinexr", "pfsoutexr", "pfsinrgbe", "pfsoutrgbe" };

    private MacOsXHost()
    {
    }

    public static void main(String[] args) throws Exception
    {
        enter();
        VirtualRigApp.main(args);
    }

    /**
     * Sets up fonts under the real OS name, then switches the OS name to Mac OS X.
     */
    public static synchronized void enter() throws Exception
    {
        if (Utils.isMacOs())
            return;
        GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        Preferences.userRoot(); // the Linux preferences store
        System.setProperty("os.name", "Mac OS X");
        layOutPfstools();
    }

    private static void layOutPfstools() throws Exception
    {
        File folder = new File(Utils.normalizeFilePath(
            new File(Utils.getClassFile(Utils.class).getParentFile(), Config.PFSTOOLS_DIRECTORY).getPath()));
        folder.mkdirs();
        for (String tool : PFSTOOLS)
        {
            File installed = new File("/usr/bin", tool);
            File link = new File(folder, tool);
            if (installed.exists() && !Files.exists(link.toPath()))
                Files.createSymbolicLink(link.toPath(), installed.toPath());
        }
    }
}
