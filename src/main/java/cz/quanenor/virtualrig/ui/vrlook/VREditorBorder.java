/*
 * Paints the frame around editor-style components: a two-row top edge, a dark line and a light
 * shadow row at the bottom, gradient side lines, and a short vertical shadow at the lower left,
 * optionally mirrored on the right. Above that shadow, the outermost column is filled with the
 * parent's background so the frame blends into its container. On a Retina display paintBorder
 * hands off to paintBorderRetina, which draws the same layout at half scale with doubled
 * dimensions so that lines come out one physical pixel thin. The right inset grows from 1 to 2
 * when the right shadow is painted, matching the extra column it takes.
 */
package cz.quanenor.virtualrig.ui.vrlook;

import cz.quanenor.virtualrig.tools.Utils;

import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * Custom component borders
 *
 */
public class VREditorBorder extends AbstractBorder {

    /**
     * When true, the right side gets a shadow column at x+width-1 like the left side, and the
     * right edge line moves one column inward.
     */
    boolean paintRightShadow;

    public VREditorBorder() {
        paintRightShadow = false;
    }

    public VREditorBorder(boolean paintRightShadow) {
        this.paintRightShadow = paintRightShadow;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Graphics2D g2 = (Graphics2D) g;

        VRLook.setGraphicsProperties(g2);

        if (Utils.isOSXRetina()) {
            paintBorderRetina(c, g, x, y, width, height);
            return;
        }

        // top
        g2.setColor(VRLook.componentBgColor);
        g2.fillRect(x + 1, y, width, 1);

        g2.setColor(VRLook.borderTop);
        g2.fillRect(x + 1, y + 1, width, 1);

        // bottom
        g2.setColor(VRLook.borderBottom);
        g2.fillRect(x, y + height - 2, width, 1);

        g2.setColor(VRLook.borderShadowBottom);
        g2.fillRect(x, y + height - 1, width, 1);

        // left
        g2.setPaint(
                new GradientPaint(0, 0, VRLook.borderLeft, 0, height - 3, VRLook.borderBottom));
        g2.fillRect(x + 1, y + 1, 1, height - 3);

        // The gradient runs from the background color four rows above the bottom to
        // borderShadowBottom on the last row; with both x coordinates at 0 the color depends only
        // on y, so the same paint also serves the right-side shadow.
        GradientPaint gp = new GradientPaint(0, y + height - 1 - 4, VRLook.componentBgColor, 0,
                y + height - 1, VRLook.borderShadowBottom);
        g2.setPaint(gp);

        g2.fillRect(x, y + height - 1 - 5, 1, 5);

        // Without a parent, the column above the shadow is left unpainted.
        if (c.getParent() != null) {
            g2.setPaint(c.getParent().getBackground());
            g2.fillRect(x, y, 1, height - 1 - 5);
        }

        // right
        int rightOffset = paintRightShadow ? 1 : 0;

        g2.setPaint(new GradientPaint(0, 0, VRLook.borderRight, 0, height - 3, VRLook.borderBottom));
        g2.fillRect(x + width - 1 - rightOffset, y + 1, 1, height - 3);

        if (paintRightShadow) {
            g2.setPaint(gp);
            g2.fillRect(x + width - 1, y + height - 1 - 5, 1, 5);

            if (c.getParent() != null) {
                g2.setPaint(c.getParent().getBackground());
                g2.fillRect(x + width - 1, y, 1, height - 1 - 5);
            }
        }
    }

    public void paintBorderRetina(Component c, Graphics g, int x, int y, int width, int height) {
        Graphics2D g2 = (Graphics2D) g;

        // At half scale each unit is one device pixel, and rWidth and rHeight convert the logical
        // size, so a 100 by 20 border spans 200 by 40 device pixels; the final scale(2, 2)
        // restores the transform, and paintBorder returns right after this call so the standard
        // path is not drawn as well.
        g2.scale(0.5D, 0.5D);

        int rWidth = (int) (width * 2D);
        int rHeight = (int) (height * 2D);

        // top
        g2.setColor(VRLook.componentBgColor);
        // The top background row and the bottom shadow row are two device pixels tall here, one
        // logical row, while the inner lines stay one device pixel thin.
        g2.fillRect(x + 1, y, rWidth, 2);

        g2.setColor(VRLook.borderTop);
        g2.fillRect(x + 2, y + 2, rWidth, 1);

        // bottom
        g2.setColor(VRLook.borderBottom);
        g2.fillRect(x, y + rHeight - 3, rWidth, 1);

        g2.setColor(VRLook.borderShadowBottom);
        g2.fillRect(x, y + rHeight - 2, rWidth, 2);

        // left
        g2.setPaint(
                new GradientPaint(0, 0, VRLook.borderLeft, 0, rHeight - 4, VRLook.borderBottom));
        g2.fillRect(x + 2, y + 2, 1, rHeight - 4);

        GradientPaint gp = new GradientPaint(0, y + rHeight - 1 - 4, VRLook.componentBgColor, 0,
                y + rHeight - 1, VRLook.borderShadowBottom);
        g2.setPaint(gp);

        g2.fillRect(x, y + rHeight - 1 - 5, 2, 5);

        if (c.getParent() != null) {
            g2.setPaint(c.getParent().getBackground());
            g2.fillRect(x, y, 2, rHeight - 1 - 5);
        }

        // right
        int rightOffset = paintRightShadow ? 1 : 0;

        g2.setPaint(new GradientPaint(0, 0, VRLook.borderRight, 0, rHeight - 4, VRLook.borderBottom));
        g2.fillRect(x + rWidth - 1 - rightOffset, y + 2, 1, rHeight - 4);

        if (paintRightShadow) {
            g2.setPaint(gp);
            g2.fillRect(x + rWidth - 1, y + rHeight - 1 - 5, 1, 5);

            if (c.getParent() != null) {
                g2.setPaint(c.getParent().getBackground());
                g2.fillRect(x + rWidth - 1, y, 1, rHeight - 1 - 5);
            }
        }

        g2.scale(2D, 2D);
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return new Insets(2, 2, 2, paintRightShadow ? 2 : 1);
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        insets.top = 2;
        insets.bottom = 2;
        insets.left = 2;
        insets.right = paintRightShadow ? 2 : 1;
        return insets;
    }

    /**
     * Reports the border as opaque, telling Swing that it paints every pixel inside its insets.
     */
    @Override
    public boolean isBorderOpaque() {
        return true;
    }
}
