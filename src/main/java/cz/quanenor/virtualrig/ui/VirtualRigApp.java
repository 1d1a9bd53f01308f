package cz.quanenor.virtualrig.ui;

import cz.quanenor.virtualrig.core.Config;
import cz.quanenor.virtualrig.core.SystemInfo;
import cz.quanenor.virtualrig.tools.Log;
import cz.quanenor.virtualrig.tools.Utils;

import java.awt.EventQueue;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.swing.UIManager;

/**
 * Application's main class.
 * Logs the environment, checks it and starts the UI.
 */
public class VirtualRigApp {


    /**
     * Application's main entry point. Any failure is logged and shown in an error dialog.
     *
     * @param args  Command line arguments.
     */
    public static void main(String args[]) {
        try {
            Log.write("VirtualRig(tm) Studio started");

            // command line args
            if (args!=null) {
                StringBuilder sb = new StringBuilder();
                for (String arg : args) {
                    sb.append(arg);
                    sb.append(' ');
                }
                Log.write("Program args: " + sb.toString());
            }

            // log hardware and system info
            Log.write(SystemInfo.getSystemInfoText(false, null));

            // print JVM args
            Log.write(getJvmArguments());

            // apple retina
            if (Utils.isMacOs()) {
                Log.write("Retina display: " + Utils.isOSXRetina());
            }

            // print system properties
            Properties props = System.getProperties();
            Enumeration enuKeys = props.keys();
            StringBuilder sb = new StringBuilder();
            while (enuKeys.hasMoreElements()) {

                // Casts assume the property keys and values are strings; any other entry throws
                // and aborts the launch through the catch below.
                String key = (String) enuKeys.nextElement();
                String value = (String) props.get(key);
                sb.append(key).append(": ").append(value).append(Log.newLine());
            }
            Log.write("Listing system properties:" + Log.newLine() + sb.toString());

            // initialize and verify the application environment
            Config.checkEnvironment();
            initializeRecentFiles(args);

            // always use system-wide LAF
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

            // start the UI
            _args = args;
            // invokeAndWait makes frame creation failures propagate here as exceptions, so they
            // are logged and shown in the same error dialog.
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    _mainFrame = new VirtualRigFrame();
                    _mainFrame.setVisible(true);
                }
            });

        } catch (Throwable ex) {
            // Catches Throwable so even errors thrown during startup reach the log and the dialog
            // instead of ending silently.
            Log.exception(ex);

            // print friendly error message
            Utils.showErrorDialog(null, "VirtualRig\u2122 Studio 3.2 Pro launch failed", ex);
        }
    }


    private static String[] _args;

    private static VirtualRigFrame _mainFrame;


    public static String[] getArgs() {
        return _args;
    }


    public static VirtualRigFrame getMainFrame() {
        return _mainFrame;
    }


    /**
     * Loads command-line arguments to the "Recent Files" menu. This
     * is done only if the menu is empty.
     *
     * @param args The application command-line arguments.
     */
    private static void initializeRecentFiles(String args[]) {

        // command-line arguments opened?
        if (args==null) {
            return;
        }

        // recent files not empty?
        String recentFiles = Config.getUserPreference(Config.RECENT_FILES_PREF_KEY, "");
        if (recentFiles!=null && recentFiles.length()>0) {
            return;
        }

        StringBuilder sb = new StringBuilder();

        // loop all arguments
        for (int i=0; i<args.length; i++) {

            // calculate filename
            String filename = args[i];
            // Entries are stored separated by newlines, so a name containing one would split into
            // two entries.
            if (filename==null || filename.length()==0 || filename.contains("\n")) {
                continue;
            }

            // check if the file exists
            File file = new File(filename);
            if (!file.exists() || !file.isFile()) {
                continue;
            }

            // add the file to the "Recent Files" list
            sb.append(file.getAbsoluteFile());
            sb.append('\n');
        }

        // save the new list of recent files
        if (sb.length()>0) {
            // Written only when at least one argument named an existing regular file.
            Config.putUserPreference(Config.RECENT_FILES_PREF_KEY, sb.toString());
        }
    }


    /**
     * Returns the used JVM arguments as a log line.
     */
    private static String getJvmArguments() {
        RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
        List<String> arguments = runtimeMxBean.getInputArguments();
        StringBuilder sb = new StringBuilder();
        sb.append("JVM args: ");
        for (String arg : arguments) {
            sb.append(arg);
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Terminates the application's instance.
     */
    public static void exit() {
        Log.write("Exiting the application...");

        // save UI state before exiting
        if (_mainFrame!=null) {
            // The UI state is saved before System.exit, because nothing runs after exit returns.
            _mainFrame.saveUIState(true);
        }

        System.exit(0);

    }
}
