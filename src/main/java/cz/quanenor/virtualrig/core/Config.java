/*
 * Holds the application's fixed settings in one class: version numbers, license type and the
 * feature switches derived from it, file-chooser filter strings, preference keys, resource paths
 * and render queue tuning. The static initializer fails on an unknown license type. It loads a
 * shared alpha background image and sets tool, license and manual paths for the current operating
 * system. The preference helpers wrap one user Preferences node, log any failure and return a
 * default or false instead of throwing. checkEnvironment rejects an unsupported operating system
 * or Java runtime before the application goes on.
 */
package cz.quanenor.virtualrig.core;

import cz.quanenor.virtualrig.tools.ImageUtils;
import cz.quanenor.virtualrig.tools.Log;
import cz.quanenor.virtualrig.tools.Utils;

import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.prefs.Preferences;

public final class Config {

    public static final int APP_VERSION_MAJOR = 3;
    public static final int APP_VERSION_MINOR = 2;
    public static final int APP_VERSION_BUILD = 744;
    public static final int LICENSE_TYPE_TRIAL = 1;
    public static final int LICENSE_TYPE_LITE = 5;
    public static final int LICENSE_TYPE_PRO = 10;
    public static final int LICENSE_TYPE = LICENSE_TYPE_PRO;

    public static final boolean IS_RELEASE_VERSION = true;
    
    /**
     * Major times ten plus minor, here 3 * 10 + 2 = 32.
     */
    public static final int APP_VERSION_DECIMAL = APP_VERSION_MAJOR * 10 + APP_VERSION_MINOR;
    public static final boolean IS_LICENSE_TYPE_TRIAL = (LICENSE_TYPE == LICENSE_TYPE_TRIAL);
    public static final boolean IS_LICENSE_TYPE_LITE = (LICENSE_TYPE == LICENSE_TYPE_LITE);
    public static final boolean IS_LICENSE_TYPE_PRO = (LICENSE_TYPE == LICENSE_TYPE_PRO);
    /**
     * Picks the label from the three flags above; with LICENSE_TYPE set to LICENSE_TYPE_PRO this
     * gives "Pro".
     */
    public static final String LICENSE_TYPE_STRING = IS_LICENSE_TYPE_TRIAL ? "Trial" : (IS_LICENSE_TYPE_LITE ? "Lite" : "Pro");
    public static final String APP_TITLE = "VirtualRig" + '\u2122' + ' ' + "Studio " + LICENSE_TYPE_STRING;
    public static final String APP_VERSION_LONG =
        APP_VERSION_MAJOR + "." + APP_VERSION_MINOR + "." + APP_VERSION_BUILD;
    public static final String APP_VERSION_SHORT =
        APP_VERSION_MAJOR + "." + APP_VERSION_MINOR;
    public static final String APP_TITLE_WITH_VERSION_SHORT =
        "VirtualRig" + '\u2122' + " Studio " + APP_VERSION_SHORT + ' ' + LICENSE_TYPE_STRING;
    public static final String APP_TITLE_WITH_VERSION_LONG =
        "VirtualRig" + '\u2122' + " Studio " + APP_VERSION_LONG + ' ' + LICENSE_TYPE_STRING;

    public static final int MAXIMUM_IMAGE_RESOLUTION = 46300;
    public static final int MAXIMUM_RENDER_WIDTH = MAXIMUM_IMAGE_RESOLUTION;
    public static final int MAXIMUM_RENDER_HEIGHT = MAXIMUM_IMAGE_RESOLUTION;
    public static final int MAX_DISPLAY_IMAGE_PIXELS = 14745600;				//3840*3840

    public static final int MAXIMUM_JPEG_QUALITY = 100;
    /**
     * Each feature switch below that tests IS_LICENSE_TYPE_TRIAL is true for every license type
     * except the trial.
     */
    public static final boolean IS_NON_JPEG_OUTPUT_SUPPORTED = !IS_LICENSE_TYPE_TRIAL;
    public static final boolean IS_HDRI_OUTPUT_SUPPORTED = !IS_LICENSE_TYPE_TRIAL;
    public static final boolean IS_ALPHA_SUPPORTED = !IS_LICENSE_TYPE_TRIAL;
    public static final boolean ADD_WATERMARK_TO_RENDER = false;
    public static final boolean IS_SPHERE_MODE_SUPPORTED = !IS_LICENSE_TYPE_TRIAL;
    public static final boolean IS_JITTER_EFFECT_SUPPORTED = !IS_LICENSE_TYPE_TRIAL;
    public static final boolean IS_OVERLAY_IMAGE_SUPPORTED = !IS_LICENSE_TYPE_TRIAL;
    public static final boolean IS_SAVE_PROJECT_SUPPORTED = !IS_LICENSE_TYPE_TRIAL;

    public static final String PROJECT_FILE_EXTENSION = ".vrs";
    public static final String[] SUPPORTED_IMAGE_EXTENSIONS =
            new String[] { "jpg", "jpeg", "png", "tif", "tiff", "bmp", "gif", "hdr", "pic", "exr" };
    public static final String[] SUPPORTED_IMAGE_EXTENSIONS_WITH_DOT =
            new String[] { ".jpg", ".jpeg", ".png", ".tif", ".tiff", ".bmp", ".gif", ".hdr", ".pic", ".exr" };
    /**
     * Filter strings are a '|'-separated run of description and pattern pairs, with several
     * patterns joined by ';'. This part starts with '|' so it can be appended straight after
     * another pair.
     */
    private static final String PURE_SUPPORTED_IMAGE_TYPES_FILTER =
            "|JPEG images|*.jpg;*.jpeg"
            + "|PNG images|*.png"
            + "|TIFF images|*.tif;*.tiff"
            + "|Windows bitmaps|*.bmp"
            + "|CompuServe GIF images|*.gif"
            + "|Radiance HDR images|*.hdr;*.pic"
            + "|OpenEXR HDR images|*.exr";
    public static final String SUPPORTED_IMAGES_FILTER = "All supported images"
            + "|*.jpg;*.jpeg;*.png;*.tif;*.tiff;*.bmp;*.gif;*.hdr;*.pic;*.exr"
            + PURE_SUPPORTED_IMAGE_TYPES_FILTER
            + "|All files|*.*";
    /**
     * Evaluated once at class initialization; only the capitalization of the description differs
     * between macOS and other systems. It has no leading '|', so ALL_SUPPORTED_FILES_FILTER adds
     * one before it.
     */
    private static final String PURE_PROJECT_FILE_FILTER = (
            Utils.isMacOs()
                    ? "VirtualRig" + '\u2122' + " Studio project|" + PROJECT_FILE_EXTENSION
                    : "VirtualRig" + '\u2122' + " Studio Project|" + PROJECT_FILE_EXTENSION);
    public static final String PROJECT_FILE_FILTER = PURE_PROJECT_FILE_FILTER + "|All files|*.*";
    public static final String ALL_SUPPORTED_FILES_FILTER =
            "All supported files"
            + "|*.vrs;*.jpg;*.jpeg;*.png;*.tif;*.tiff;*.bmp;*.gif;*.hdr;*.pic;*.exr" + '|'
            + PURE_PROJECT_FILE_FILTER
            + PURE_SUPPORTED_IMAGE_TYPES_FILTER
            + "|All files|*.*";

    public static final String RECENT_FILES_PREF_KEY = "RecentFiles";
    /**
     * Two counts of recent files: up to 15 are listed, and a smaller count of 8 is given for the
     * panel.
     */
    public static final int RECENT_FILES_COUNT = 15;
    public static final int RECENT_FILES_PANEL_COUNT = 8;
    public static final String LAST_ACTION_DIRECTORY_PREF_KEY = "LastActionDirectory";

    public static final String APP_FULLSCREEN_PREF_KEY = "AppFullscreen";
    public static final String SHOW_SETTINGS_PANEL_PREF_KEY = "ShowSettingsPanel";
    public static final String SETTINGS_PANEL_PROJECT_SETTINGS_MINIMIZED_PREF_KEY = "SettingsPanel.ProjectSettingsMinimized";
    public static final String SETTINGS_PANEL_RENDER_SETTINGS_MINIMIZED_PREF_KEY = "SettingsPanel.RenderSettingsMinimized";
    public static final String SETTINGS_PANEL_HDRI_SETTINGS_MINIMIZED_PREF_KEY = "SettingsPanel.HdriSettingsMinimized";
    public static final String SETTINGS_PANEL_OVERLAY_IMAGE_SETTINGS_MINIMIZED_PREF_KEY = "SettingsPanel.OverlayImageSettingsMinimized";
    public static final String SETTINGS_PANEL_JITTER_SETTINGS_MINIMIZED_PREF_KEY = "SettingsPanel.JitterSettingsMinimized";
    public static final String SETTINGS_PANEL_RENDER_QUEUE_MINIMIZED_PREF_KEY = "SettingsPanel.RenderQueueMinimized";

    public static final String RENDERS_DIRECTORY_NAME = "VirtualRig renders";
    public static final String RENDERS_FILE_SUFFIX = "_001";

    public static final int CURRENT_PROJECT_FILE_VERSION = 2;

    public static final String[] RESOURCES_APP_ICONS = {
        "/cz/quanenor/virtualrig/ui/resources/appicon16.png",
        "/cz/quanenor/virtualrig/ui/resources/appicon32.png",
        "/cz/quanenor/virtualrig/ui/resources/appicon48.png",
        "/cz/quanenor/virtualrig/ui/resources/appicon64.png",
        "/cz/quanenor/virtualrig/ui/resources/appicon128.png",
        "/cz/quanenor/virtualrig/ui/resources/appicon256.png"
    };

    public static final String RESOURCES_ALPHA_BACKGROUND = "/cz/quanenor/virtualrig/ui/resources/alphabackground.png";
    public static final Point DEFAULT_CURSOR_HOT_SPOT = new Point(15, 15);

    /**
     * Packs four characters into one 32-bit int.
     */
    public static final int APPLE_CREATOR_CODE = 0x5F767273;  // '_vrs'

    public static final int MAX_UNDO_OPERATIONS = 100;

    /**
     * Not final, unlike the other switches here, so it can be changed while the program runs.
     */
    public static boolean RENDER_TYPE_TRIANGULATION_ENABLED = false;

    public static final String URL_HOMEPAGE = "https://www.render-studio.example";

    /**
     * The four paths below are set by the static initializer and stay null on any system other
     * than Windows or macOS.
     */
    public static String IMAGE_MAGICK_DIRECTORY;
    public static String PFSTOOLS_DIRECTORY;
    public static String LICENSE_PATH;
    public static String USER_MANUAL_PATH;

    public static final int BEZIER_ALG_ITERATIONS = 2000;

    public static final int TOOLTIP_INITIAL_DELAY = 1250;
    public static final int TOOLTIP_DISMISS_DELAY = 6000;

    public static final int RENDER_TASK_LINES = 150;

    public static final int RENDER_PREVIEW_DELAY = 500;
    public static final int RENDER_PREVIEW_TIMER_INTERVAL = 100;

    /**
     * Settings for the two render queues: the preview queue, named here, and the full queue below,
     * which runs at Thread.MIN_PRIORITY.
     */
    public static final int RENDER_PREVIEW_DETAIL_LEVELS = 4;
    public static final String RENDER_PREVIEW_QUEUE_NAME = "PREVIEW";
    public static final int RENDER_PREVIEW_THREAD_PRIORITY = 2;
    public static final int RENDER_PREVIEW_RELATIVE_NUM_OF_THREADS = -1;

    public static final String RENDER_FULL_QUEUE_NAME = "FULL";
    public static final int RENDER_FULL_THREAD_PRIORITY = Thread.MIN_PRIORITY;
    public static final int RENDER_FULL_RELATIVE_NUM_OF_THREADS = -1;
    
    /**
     * Relative paths built with the platform's File.separator, so they work on both Windows and
     * macOS.
     */
    public static final String[] EXAMPLE_PROJECTS_PATHS = {
        "1. Intro" + File.separator + "Intro.vrs",
        "2. Jitter effect" + File.separator + "Jitter effect.vrs",
        "3. Overlay layer" + File.separator + "Overlay layer.vrs",
        "4. Spherical image mode" + File.separator + "Spherical image mode.vrs",
        "5. HDRI" + File.separator + "HDRI.vrs",
        "6. Transparency" + File.separator + "Transparency.vrs"
    };

    /**
     * One node under the user root holds all preferences of this class. The null checks in the
     * helpers below guard every use of it.
     */
    private static final Preferences _userPreferences = Preferences.userRoot().node("cz.quanenor.virtualrig3");
    private static final BufferedImage _imageAlphaBackground;

    static {
        // LICENSE_TYPE is a compile-time constant, so only one branch ever runs. All three valid
        // types share the same setup. Any other value throws during class initialization, which
        // makes Config unusable. The final _imageAlphaBackground must be assigned on every path
        // that finishes normally, and the throwing default satisfies that.
        switch (LICENSE_TYPE) {
            case LICENSE_TYPE_TRIAL:
            case LICENSE_TYPE_LITE:
            case LICENSE_TYPE_PRO:
                // Toolkit.getImage can load its pixels lazily, so loadImagePixels is called before
                // the image is cloned into the shared BufferedImage.
                Image alphaBackgroundImage = Toolkit.getDefaultToolkit().getImage(Config.class.getResource(RESOURCES_ALPHA_BACKGROUND));
                ImageUtils.loadImagePixels(alphaBackgroundImage);
                _imageAlphaBackground = ImageUtils.cloneImage(alphaBackgroundImage);
                // The Windows paths use backslashes and the macOS paths forward slashes. Both are
                // relative strings that point one directory up.
                if (Utils.isWindows()) {
                    IMAGE_MAGICK_DIRECTORY = "..\\ImageMagick\\";
                    PFSTOOLS_DIRECTORY = "..\\pfstools\\";
                    LICENSE_PATH = "..\\VirtualRig_Studio_License.txt";
                    USER_MANUAL_PATH = "..\\VirtualRig_Studio_3.2_User_Manual.pdf";
                } else if (Utils.isMacOs()) {
                    IMAGE_MAGICK_DIRECTORY = "../Resources/ImageMagick/";
                    PFSTOOLS_DIRECTORY = "../MacOS/pfstools/";
                    LICENSE_PATH = "../Resources/VirtualRig_Studio_License.txt";
                    USER_MANUAL_PATH = "../Resources/VirtualRig_Studio_3.2_User_Manual.pdf";
                } else {
                    IMAGE_MAGICK_DIRECTORY = null;
                    PFSTOOLS_DIRECTORY = null;
                    LICENSE_PATH = null;
                    USER_MANUAL_PATH = null;
                }
                break;
            default:
                throw new RuntimeException("Program was compiled with invalid license type.");
        }
    }

    /**
     * Returns defaultValue when there is no node, when the key is missing, or when the lookup
     * throws anything; a failure is logged and never passed to the caller.
     */
    public static String getUserPreference(final String key, final String defaultValue) {
        if (_userPreferences == null) {
            return defaultValue;
        }
        try {
            return _userPreferences.get(key, defaultValue);
        }
        catch (Throwable ex) {
            Log.exception("getUserPreference failed", ex);
            return defaultValue;
        }
    }

    /**
     * Flushes right after the put so the value is written to the store at once. It returns false
     * if either step throws, even if the put alone already took effect in memory.
     */
    public static boolean putUserPreference(final String key, final String value) {
        if (_userPreferences == null) {
            return false;
        }
        try {
            _userPreferences.put(key, value);
            _userPreferences.flush();
            return true;
        }
        catch (Throwable ex) {
            Log.exception("putUserPreference failed", ex);
            return false;
        }
    }

    /**
     * Unlike putUserPreference, it does not flush, so the removal may reach the store later.
     */
    public static boolean removeUserPreference(final String key) {
        if (_userPreferences == null) {
            return false;
        }
        try {
            _userPreferences.remove(key);
            return true;
        }
        catch (Throwable ex) {
            Log.exception("removeUserPreference failed", ex);
            return false;
        }
    }

    /**
     * Returns the one instance built at class initialization, not a copy, so every caller shares
     * the same image.
     */
    public static BufferedImage getAlphaBackgroundImage() {
        return _imageAlphaBackground;
    }

    /**
     * The operating system is checked first, so on other systems the Java version is never read.
     */
    public static void checkEnvironment() throws VirtualRigException {
        if (!Utils.isMacOs() && !Utils.isWindows()) {
            throw new VirtualRigException("The application can only run on Microsoft Windows and Mac OS X platforms.\nPlease contact the application vendor for details (see " + URL_HOMEPAGE + ").");
        }

        final String jrov = System.getProperties().getProperty("java.specification.version");
        boolean known_runtime = false;
        if (jrov != null) {
            try {
                // The limit of 3 keeps any remainder together in a third part. Only forms with one
                // or two parts are parsed: "1.8" gives major 1 and minor 8 and passes, "11" gives
                // major 11 and passes, and "1.5" fails. Three parts, a missing property or an
                // empty split all leave known_runtime false.
                final String[] jroves = jrov.split("\\.", 3);
                // newer runtimes report a single number (e.g. "11")
                if (jroves.length == 1 || jroves.length == 2) {
                    int jrovMajor = Integer.parseInt(jroves[0]);
                    int jrovMinor = jroves.length == 2 ? Integer.parseInt(jroves[1]) : 0;
                    known_runtime = ((jrovMajor == 1 && jrovMinor >= 6) || jrovMajor >= 2);
                }
            }
            catch (Exception ex) {
                Log.exception(ex);
                // A part that is not a number makes parseInt throw, and that is reported
                // separately from a version that is too old.
                throw new VirtualRigException("Java runtime version cannot be obtained from 'java.specification.version' system property (was '" + jrov + "').\nPlease contact the application vendor for details (see " + URL_HOMEPAGE + ").", ex);
            }
        }

        if (!known_runtime) {
            throw new VirtualRigException("The application can only run on Java 1.6 or higher.\nPlease contact the application vendor for details (see " + URL_HOMEPAGE + ").");
        }
    }

    /**
     * Resolves the examples folder per platform. On Windows it is the "Examples" directory two
     * levels above the location Utils.getClassFile reports, made canonical, or a plain relative
     * "Examples" if that lookup fails. On macOS it is an absolute path under /Volumes built from
     * APP_VERSION_SHORT, which gives "3.2". On any other system it returns null.
     */
    public static String getExampleProjectsDirectory() {
        String examplesDirectory = null;
        if (Utils.isWindows()) {
            try {
                File baseDirectory = Utils.getClassFile(Config.class).getParentFile();
                baseDirectory = baseDirectory.getParentFile();
                File examplesDir = new File(baseDirectory, "Examples");
                examplesDirectory = examplesDir.getCanonicalPath();
            }
            catch (Exception ex) {
                Log.exception(ex);
                examplesDirectory = "Examples";
            }
        } else if (Utils.isMacOs()) {
            examplesDirectory = "/Volumes/VirtualRig Studio " + Config.APP_VERSION_SHORT + " Pro/Example Projects";
        }
        return examplesDirectory;
    }
}
