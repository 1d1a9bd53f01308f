package cz.quanenor.virtualrig.ui.vrlook;

import com.bulenkov.iconloader.IconLoader;

import javax.swing.Icon;

/**
 * Helper class for loading resources
 *
 */
public class ResourceLoader {

    private static final String BASE_PATH = "/cz/quanenor/virtualrig/";

    /**
     * Builds the classpath path BASE_PATH + folder + "/" + name + ".png", e.g.
     * ("ui/vrlook/resources", "comboBtn") gives
     * /cz/quanenor/virtualrig/ui/vrlook/resources/comboBtn.png.
     */
    public static Icon getIcon(String folder, String name) {
        return IconLoader.getIcon(BASE_PATH + folder + "/" + name + ".png");
    }

}
