/*
 * Static helpers used across the application: platform checks, path and file name handling, string
 * parsing, key stroke text, and small null-tolerant Swing setters. The two file dialog methods
 * both build their chooser with createFileChooser and share one flag, _fileDialogShowing, which is
 * raised for as long as a dialog is open and lowered in a finally block even when the dialog is
 * cancelled or throws. The extension helpers share extensionDot, so removeFileExtension and
 * extractFileExtension always agree on where a name's extension starts. Failures in resource
 * loading and file opening are sent to Log.exception rather than thrown.
 */
package cz.quanenor.virtualrig.tools;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.filechooser.FileFilter;

/**
 * Shared helpers: platform, paths, strings, and small Swing tasks.
 */
public final class Utils
{
    /** True while a file dialog opened by these helpers is up. */
    private static volatile boolean _fileDialogShowing;

    /**
     * The class has no instances; every member is static.
     */
    private Utils()
    {
    }

    // ---------------------------------------------------------------- platform

    private static String osName()
    {
        // The "" default means a missing property makes both platform checks false instead of
        // throwing, and lowercasing makes their prefix tests case-insensitive.
        return System.getProperty("os.name", "").toLowerCase();
    }

    public static boolean isWindows()
    {
        return osName().startsWith("windows");
    }

    public static boolean isMacOs()
    {
        return osName().startsWith("mac");
    }

    /**
     * True on a Mac whose main screen is drawn at twice the resolution.
     */
    public static boolean isOSXRetina()
    {
        // The headless check comes first because querying the screen device in a headless
        // environment throws a HeadlessException.
        if (!isMacOs() || GraphicsEnvironment.isHeadless())
            return false;
        try
        {
            // The default transform's X scale is 1.0 on an ordinary screen and 2.0 on a
            // double-resolution one, so only the second passes; any failure in the query falls
            // through to false.
            return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                .getDefaultConfiguration().getDefaultTransform().getScaleX() >= 2.0;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    public static String getNewline()
    {
        return System.lineSeparator();
    }

    /**
     * The jar file or classes folder that holds the class; its parent is the application folder.
     */
    public static File getClassFile(Class<?> c)
    {
        try
        {
            // The code source location is a URL, and going through toURI decodes escapes such as
            // %20, so folders with spaces still resolve. A null code source or a bad URL ends up
            // as the IllegalStateException below.
            return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI());
        }
        catch (Exception ex)
        {
            throw new IllegalStateException("Cannot find the location of class " + c.getName(), ex);
        }
    }

    public static File getTemporaryDir()
    {
        return new File(System.getProperty("java.io.tmpdir"));
    }

    // ---------------------------------------------------------------- paths

    /**
     * Makes the path absolute and removes "." and ".." parts.
     */
    public static String normalizeFilePath(String path)
    {
        if (path == null)
            return null;
        // Example: "a/../b" with the working folder /home/u gives "/home/u/b".
        return Paths.get(path).toAbsolutePath().normalize().toString();
    }

    public static String combinePath(String folder, String path)
    {
        // A null folder or an absolute path returns the path unchanged. Example: ("/proj",
        // "img/a.png") gives "/proj/img/a.png", but ("/proj", "/x.png") gives "/x.png".
        if (folder == null || new File(path).isAbsolute())
            return path;
        return new File(folder, path).getPath();
    }

    /**
     * The target path relative to the folder of the base file; the target itself where no
     * relative path exists (another drive). Null for a null target.
     */
    public static String getRelativePath(String baseFilePath, String targetPath)
    {
        if (targetPath == null)
            return null;
        // The base is a file, so its parent folder is the point the result is measured from.
        // Example: base "/p/scene.vrs" and target "/p/img/a.png" give "img/a.png"; target
        // "/q/a.png" gives "../q/a.png".
        Path base = Paths.get(normalizeFilePath(baseFilePath)).getParent();
        Path target = Paths.get(normalizeFilePath(targetPath));
        try
        {
            return base.relativize(target).toString();
        }
        catch (IllegalArgumentException ex)
        {
            // relativize throws when the two paths have different roots, such as two Windows
            // drives, so the absolute target is returned instead.
            return target.toString();
        }
    }

    /**
     * The folder of the path, with a trailing separator.
     */
    public static String getParentDir(String path)
    {
        // Taking the absolute file first gives a bare name like "a.png" the working folder as its
        // parent; only a root has no parent, and it yields "".
        String parent = new File(path).getAbsoluteFile().getParent();
        if (parent == null)
            return "";
        // A root such as "/" already ends with the separator, so it is not doubled.
        return parent.endsWith(File.separator) ? parent : parent + File.separator;
    }

    public static String getFilename(String path)
    {
        return new File(path).getName();
    }

    private static int extensionDot(String path)
    {
        int dot = path.lastIndexOf('.');
        // Both '/' and the platform separator are checked, so forward slashes also count on
        // Windows.
        int separator = Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar));
        // The dot must come after the last separator and must not be the first character of the
        // name. Example: "dir.v2/file" gives -1, ".hidden" gives -1, and "a.png" gives 1.
        return dot > separator + 1 ? dot : -1;
    }

    public static String removeFileExtension(String path)
    {
        int dot = extensionDot(path);
        return dot < 0 ? path : path.substring(0, dot);
    }

    /**
     * The extension without the dot, or null where the file name has none.
     */
    public static String extractFileExtension(String path)
    {
        int dot = extensionDot(path);
        return dot < 0 ? null : path.substring(dot + 1);
    }

    public static String getRandomFilename(String prefix, int length)
    {
        // Each character is a letter from a to z picked at random; a length of 0 returns just the
        // prefix. Nothing checks that the name is not already in use.
        Random random = new Random();
        StringBuilder sb = new StringBuilder(prefix == null ? "" : prefix);
        for (int i = 0; i < length; i++)
            sb.append((char) ('a' + random.nextInt(26)));
        return sb.toString();
    }

    // ---------------------------------------------------------------- strings

    public static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    public static boolean stringsEqual(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean startsWithIgnoreCase(String s, String prefix)
    {
        // regionMatches returns false instead of throwing when the prefix is longer than s; in
        // endsWithIgnoreCase the same happens when the start offset would be negative.
        return s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    public static boolean endsWithIgnoreCase(String s, String suffix)
    {
        return s.regionMatches(true, s.length() - suffix.length(), suffix, 0, suffix.length());
    }

    public static int tryParseInteger(String s, int defaultValue)
    {
        try
        {
            // Surrounding spaces are trimmed first. A null string, non-numeric text or a value
            // beyond the int range all return defaultValue.
            return Integer.parseInt(s.trim());
        }
        catch (Exception ex)
        {
            return defaultValue;
        }
    }

    public static void fillArray(int[] array, int offset, int count, int value)
    {
        // A count of 0 changes nothing; a range that runs past the array end throws.
        Arrays.fill(array, offset, offset + count, value);
    }

    public static String convertStreamToString(InputStream is) throws java.io.IOException
    {
        // Reads to the end of the stream without closing it, so the caller still owns it. Bytes
        // that are not valid UTF-8 become replacement characters.
        return new String(is.readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Readable text of a key stroke, such as "Ctrl+N".
     */
    public static String keyStroke2String(KeyStroke ks)
    {
        if (ks == null)
            return "";
        StringBuilder sb = new StringBuilder();
        // Modifiers are always written in the order Cmd, Ctrl, Alt, Shift, whatever order they
        // were pressed in. Example: Shift+Ctrl+S gives "Ctrl+Shift+S".
        int m = ks.getModifiers();
        if ((m & InputEvent.META_DOWN_MASK) != 0)
            sb.append("Cmd+");
        if ((m & InputEvent.CTRL_DOWN_MASK) != 0)
            sb.append("Ctrl+");
        if ((m & InputEvent.ALT_DOWN_MASK) != 0)
            sb.append("Alt+");
        if ((m & InputEvent.SHIFT_DOWN_MASK) != 0)
            sb.append("Shift+");
        int code = ks.getKeyCode();
        // A stroke built from a typed character has no key code, so the character itself is shown,
        // upper-cased: 'n' gives "N".
        if (code == KeyEvent.VK_UNDEFINED)
            sb.append(Character.toUpperCase(ks.getKeyChar()));
        else if (code == KeyEvent.VK_BACK_SPACE)
            sb.append("Backspace");
        else if (code == KeyEvent.VK_DELETE)
            sb.append("Delete");
        else if (code == KeyEvent.VK_ESCAPE)
            sb.append("Esc");
        else
            sb.append(KeyEvent.getKeyText(code));
        return sb.toString();
    }

    // ---------------------------------------------------------------- Swing

    /**
     * A cursor from a PNG on the class path; the default cursor where it cannot be made.
     */
    public static Cursor readCursor(String resourcePath, Point hotSpot, String name)
    {
        try
        {
            // A missing resource gives a null URL, which makes ImageIO.read throw; that case and a
            // headless toolkit both land in the catch below.
            BufferedImage image = ImageIO.read(Utils.class.getResource(resourcePath));
            return Toolkit.getDefaultToolkit().createCustomCursor(image, hotSpot, name);
        }
        catch (Throwable ex)
        {
            Log.exception(ex);
            return Cursor.getDefaultCursor();
        }
    }

    public static void setWindowIcon(Window window, String[] resourcePaths)
    {
        List<Image> icons = new ArrayList<Image>();
        // Each image is read separately, so one missing or broken file is logged and skipped while
        // the others are still set.
        for (String path : resourcePaths)
        {
            try
            {
                icons.add(ImageIO.read(Utils.class.getResource(path)));
            }
            catch (Exception ex)
            {
                Log.exception(ex);
            }
        }
        window.setIconImages(icons);
    }

    /**
     * Lets the window switch to the OS X full screen mode.
     */
    public static void setOSXFullscreen(Window window, boolean enabled)
    {
        // Only windows with a root pane, such as JFrame, can carry the client property; other
        // windows are left as they are.
        if (window instanceof RootPaneContainer)
            ((RootPaneContainer) window).getRootPane().putClientProperty("apple.awt.fullscreenable", enabled);
    }

    public static void setEnabled(Component c, boolean enabled)
    {
        if (c != null)
            c.setEnabled(enabled);
    }

    public static void setSelected(AbstractButton b, boolean selected)
    {
        // Like the other setters here, it accepts null and calls the setter only when the value
        // actually differs, so repeated refreshes do no redundant work.
        if (b != null && b.isSelected() != selected)
            b.setSelected(selected);
    }

    public static void setVisible(Component c, boolean visible)
    {
        if (c != null && c.isVisible() != visible)
            c.setVisible(visible);
    }

    public static void setText(AbstractButton b, String text)
    {
        if (b != null && !stringsEqual(b.getText(), text))
            b.setText(text);
    }

    public static void setText(JLabel l, String text)
    {
        if (l != null && !stringsEqual(l.getText(), text))
            l.setText(text);
    }

    public static void spinnerCommitValue(JSpinner spinner)
    {
        try
        {
            // Pushes text typed but not yet committed into the model, so a later getValue sees it.
            spinner.commitEdit();
        }
        catch (java.text.ParseException ex)
        {
            // the typed text is not a value: the spinner keeps its last valid value
        }
    }

    public static boolean isFileDialogShowing()
    {
        // The flag is volatile, so a thread other than the one showing the dialog reads its
        // current value.
        return _fileDialogShowing;
    }

    /**
     * Makes a file chooser from a filter of "description|*.a;*.b|description|…" pairs, showing
     * the initial folder, or the folder of the initial file with that file chosen.
     */
    private static JFileChooser createFileChooser(String title, String filter, String initialPath)
    {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(title);
        chooser.setAcceptAllFileFilterUsed(false);
        // Example: "Images|*.png;*.jpg|All|*.*" makes two filters. A trailing description with no
        // pattern after it is ignored by the loop condition.
        String[] parts = filter.split("\\|");
        for (int i = 0; i + 1 < parts.length; i += 2)
        {
            final String description = parts[i];
            final List<String> extensions = new ArrayList<String>();
            for (String pattern : parts[i + 1].split(";"))
            {
                // "*.png" becomes ".png"; a pattern without a leading "*" is used as it stands.
                String p = pattern.startsWith("*") ? pattern.substring(1) : pattern;
                // "*.*" becomes an empty string, which accepts every file. The other patterns are
                // lower-cased and compared with the lower-cased file name, so "A.PNG" matches
                // "*.png".
                extensions.add(p.equals(".*") ? "" : p.toLowerCase());
            }
            chooser.addChoosableFileFilter(new FileFilter()
            {
                public boolean accept(File f)
                {
                    // Folders always pass, so the user can still browse into them.
                    if (f.isDirectory())
                        return true;
                    for (String e : extensions)
                        if (e.isEmpty() || f.getName().toLowerCase().endsWith(e))
                            return true;
                    return false;
                }

                public String getDescription()
                {
                    return description;
                }
            });
        }
        // With the accept-all filter turned off, the first filter from the string becomes the
        // active one.
        if (chooser.getChoosableFileFilters().length > 0)
            chooser.setFileFilter(chooser.getChoosableFileFilters()[0]);
        if (initialPath != null)
        {
            File initial = new File(initialPath);
            // A folder becomes the current folder. Anything else, even a file that does not exist,
            // is preselected, and the chooser opens in its folder.
            if (initial.isDirectory())
                chooser.setCurrentDirectory(initial);
            else
                chooser.setSelectedFile(initial);
        }
        return chooser;
    }

    /**
     * Asks for a file to open; initialPath is a folder or a file. Null when cancelled.
     */
    public static String showOpenFileDialog(Component parent, String title, String filter, String initialPath)
    {
        JFileChooser chooser = createFileChooser(title, filter, initialPath);
        // Raised just before the modal dialog opens and cleared in finally, so a cancel or an
        // exception cannot leave it set.
        _fileDialogShowing = true;
        try
        {
            if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION)
                return null;
        }
        finally
        {
            _fileDialogShowing = false;
        }
        // Reached only after approval, so a file has been selected.
        return chooser.getSelectedFile().getAbsolutePath();
    }

    /**
     * Asks for a file to save into. The default extension (".vrs") is added to a name without
     * one; with confirmOverwrite an existing file is replaced only when the user agrees. Null
     * when cancelled.
     */
    public static String showSaveFileDialog(Component parent, String title, String filter, String suggestedPath,
        String defaultExtension, boolean confirmOverwrite)
    {
        JFileChooser chooser = createFileChooser(title, filter, suggestedPath);
        _fileDialogShowing = true;
        try
        {
            // The loop shows the dialog again after the user declines to replace a file.
            while (true)
            {
                if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION)
                    return null;
                String path = chooser.getSelectedFile().getAbsolutePath();
                // The extension is appended as it is given, dot included: "scene" becomes "scene"
                // + defaultExtension, but "scene.bak" keeps its own extension.
                if (defaultExtension != null && extractFileExtension(path) == null)
                    path += defaultExtension;
                // The existence check runs on the path after the extension is added, so it tests
                // the file that will actually be written.
                if (!confirmOverwrite || !new File(path).exists() || JOptionPane.showConfirmDialog(parent,
                    "The file " + getFilename(path) + " already exists. Replace it?", title,
                    JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                    return path;
            }
        }
        finally
        {
            _fileDialogShowing = false;
        }
    }

    public static void showErrorDialog(Component parent, String message, Throwable ex)
    {
        // The message is always logged. The dialog text adds the exception's own message on a new
        // line when it has one.
        Log.exception(message, ex);
        String text = message;
        if (ex != null && ex.getMessage() != null)
            text += ":\n" + ex.getMessage();
        // Without a display, JOptionPane would throw, so the text goes to standard error instead.
        if (GraphicsEnvironment.isHeadless())
            System.err.println(text);
        else
            JOptionPane.showMessageDialog(parent, text, "Error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Opens a file or a URL with the desktop's viewer; false where that fails.
     */
    public static boolean openFile(String pathOrUrl)
    {
        try
        {
            if (!Desktop.isDesktopSupported())
                return false;
            // Text containing "://" is handed to the browser as a URI; anything else must be an
            // existing local file. A malformed URI throws and ends in false.
            if (pathOrUrl.contains("://"))
            {
                Desktop.getDesktop().browse(new URI(pathOrUrl));
                return true;
            }
            File f = new File(pathOrUrl);
            if (!f.exists())
                return false;
            Desktop.getDesktop().open(f);
            return true;
        }
        catch (Exception ex)
        {
            Log.exception(ex);
            return false;
        }
    }
}
