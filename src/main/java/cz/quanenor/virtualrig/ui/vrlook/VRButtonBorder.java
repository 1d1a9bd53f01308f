/*
 * Paints a rounded button frame from the edge and corner icons that VRLook loads, then adds a
 * short bottom shadow and a one-pixel inner border whose colors VRButtonUI supplies for the
 * button. Corners are drawn first, then the top and bottom edges and the side edges are tiled one
 * pixel at a time between them, so VRLook.initializeLook must have loaded the icons before any
 * painting. The fixed insets of 3 above and below and 2 at the sides keep the button's content
 * clear of this frame.
 */
package cz.quanenor.virtualrig.ui.vrlook;

import cz.quanenor.virtualrig.tools.Utils;
import cz.quanenor.virtualrig.ui.vrlook.components.VRButtonUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.border.AbstractBorder;

/**
 * Custom button border
 *
 */
public class VRButtonBorder extends AbstractBorder {

    static final Color innerTop = new Color(0x3D, 0x40, 0x43);
    static final Color innerBottom = new Color(0x34, 0x37, 0x3A);

    static final Color rolloverTop = new Color(0x65, 0x68, 0x6B);
    static final Color rolloverBottom = new Color(0x55, 0x58, 0x5B);
    static final Color rolloverTopGloss = new Color(0x7B, 0x7D, 0x80);

    static final Color shadeColor = new Color(0x60, 0x63, 0x67);

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Graphics2D g2 = (Graphics2D) g;

        VRLook.setGraphicsProperties(g2);

        VRLook.buttonTopLeft.paintIcon(c, g, 0, 0);
        VRLook.buttonTopRight.paintIcon(c, g, width - 3, 0);

        VRLook.buttonBottomLeft.paintIcon(c, g, 0, height - 3);
        VRLook.buttonBottomRight.paintIcon(c, g, width - 3, height - 3);

        // Tiles the edge icons over columns 3 to width-4, so for width 40 the top edge fills
        // x=3..36 and the right corner icon starts at x=37; all drawing is placed from 0,0 rather
        // than from the x and y arguments.
        for (int i = 3; i < width - 3; i++) {
            VRLook.buttonTopMiddle.paintIcon(c, g, i, 0);
            VRLook.buttonBottomMiddle.paintIcon(c, g, i, height - 3);
        }

        // add additional parent background fill (button borders are not filled)
        g2.setColor(VRLook.componentBgColor);
        // Repaints the outermost column on each side with the background color between the
        // corners, before the side icons are tiled at x=0 and x=width-2.
        g2.fillRect(0, 3, 1, height - 6);
        g2.fillRect(width - 1, 3, 1, height - 6);

        for (int i = 3; i < height - 3; i++) {
            VRLook.buttonLeftMiddle.paintIcon(c, g, 0, i);

            VRLook.buttonRightMiddle.paintIcon(c, g, width - 2, i);
        }

        // paint shadow
        g2.setPaint(new GradientPaint(0, height - 3, shadeColor, 0, height - 3 - 5,
                VRLook.componentBgColor));
        // The shadow gradient runs from shadeColor at row height-3 up to the background color five
        // rows higher, and fills only the two outer columns in rows height-8 to height-4.
        g2.fillRect(0, height - 3 - 5, 1, 5);
        g2.fillRect(width - 1, height - 3 - 5, 1, 5);

        // The inner border and the dimmed corner pixels are drawn only for AbstractButton
        // components, since their colors are looked up per button.
        if (c instanceof AbstractButton) {
            AbstractButton btn = (AbstractButton) c;

            // paint inner border
            g2.setColor(VRButtonUI.getGradientColorTop(btn));
            g2.fillRect(3, 2, width - 6, 1);

            g2.setColor(VRButtonUI.getGradientColorBottom(btn));
            g2.fillRect(3, height - 3, width - 6, 1);

            if (Utils.isOSXRetina()) {
                // At half scale one unit is one device pixel on a Retina display, so the corner
                // dots at 5 and 2*width-6 are single physical pixels; scale(2, 2) afterwards
                // restores the transform for the caller's later painting.
                g2.scale(0.5D, 0.5D);

                // thin inner border - corners are a little dimmed out
                g2.setColor(VRButtonUI.getGradientColorTop(btn));
                g2.fillRect(5, 5, 1, 1);
                g2.fillRect(2 * width - 6, 5, 1, 1);

                g2.setColor(VRButtonUI.getGradientColorBottom(btn));
                g2.fillRect(5, 2 * height - 6, 1, 1);
                g2.fillRect(2 * width - 6, 2 * height - 6, 1, 1);

                g2.scale(2D, 2D);
            }
        }
    }

    @Override
    public Insets getBorderInsets(Component c) {
        // Delegates to the two-argument form, which overwrites every field, so the values given to
        // new Insets must simply match those.
        return getBorderInsets(c, new Insets(3, 2, 3, 2));
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        insets.top = 3;
        insets.bottom = 3;
        insets.left = 2;
        insets.right = 2;
        return insets;
    }
}
