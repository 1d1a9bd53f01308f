/*
 * A button UI, extending VRButtonUI, that paints a rounded background inside the insets and
 * brightens the background color on rollover.
 */
package cz.quanenor.virtualrig.ui.vrlook.components;

import cz.quanenor.virtualrig.ui.vrlook.VRLook;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

public class VRRenderButtonUI extends VRButtonUI {

    /**
     * Each channel is divided by this value, which brightens it by about 18 percent.
     */
    private static final double FACTOR = 0.85;

    public static ComponentUI createUI(JComponent c) {
        return new VRRenderButtonUI();
    }

    private static Color slightlyBrighter(Color c) {

        int r = c.getRed();
        int g = c.getGreen();
        int b = c.getBlue();

        int m=6;

        // Pure black gives (6,6,6), because division leaves zero unchanged. Channels between 1 and
        // 5 are first raised to 6 so they actually change. Example: (100, 50, 0) gives (117, 58,
        // 0); results are capped at 255.
        if(r == 0 && g == 0 && b == 0) {
            return new Color(m,m,m);
        } else {
            if(r > 0 && r < m) r = m;
            if(g > 0 && g < m) g = m;
            if(b > 0 && b < m) b = m;

            return new Color(Math.min((int)(r / FACTOR), 255),
                             Math.min((int)(g / FACTOR), 255),
                             Math.min((int)(b / FACTOR), 255));
        }
    }

    @Override
    public void paintBackground(Graphics g, JComponent c) {
        AbstractButton b = (AbstractButton)c;
        ButtonModel model = b.getModel();
        GradientPaint grad = null;

        Insets insets = c.getInsets();
        int dh = insets.top + insets.bottom;
        int dw = insets.left + insets.right;

        int w = c.getWidth();
        int h = c.getHeight();

        Graphics2D g2d = (Graphics2D)g;
        VRLook.setGraphicsProperties(g2d);

        // Both ends of each gradient use the same color, so every branch fills a solid color: the
        // background when pressed or idle, the brightened color on rollover.
        Color bgNormalDark = c.getBackground();
        Color bgNormalLight = c.getBackground();

        Color bgPressedDark = slightlyBrighter(bgNormalDark);
        Color bgPressedLight = slightlyBrighter(bgNormalLight);

        // The string "false" in either client property turns off the pressed or the rollover look;
        // the pressed check is made first.
        if (model.isArmed() && model.isPressed()
                && !"false".equals(c.getClientProperty("VRToggleButtonSelectionPainted"))) {
            grad = new GradientPaint(0.0f, 0.0f, bgNormalDark,
                                     0.0f, h - dh, bgNormalLight, 
                    false);
        } else if (model.isRollover()
                && !"false".equals(c.getClientProperty("VRToggleButtonRolloverPainted"))) {
            grad = new GradientPaint(0.0f, 0.0f, bgPressedLight,
                                     0.0f, h - dh, bgPressedDark, 
                    false);
        } else {
            grad = new GradientPaint(0.0f, 0.0f, bgNormalLight,
                                     0.0f, h - dh, bgNormalDark, 
                    false);
        }

        g2d.setPaint(grad);
        // The rounded rectangle fills the area inside the insets, with 8-pixel arcs.
        g2d.fillRoundRect(insets.left,insets.top, 
                w - dw, h - dh, 8, 8);
    }
}
