/*
 * Paints a panel background with rounded corners on one side only, choosing the side from the Type
 * given at construction. The panel is made non-opaque so the area outside the rounded corners
 * shows whatever lies behind it.
 */
package cz.quanenor.virtualrig.ui.vrlook.components;

import cz.quanenor.virtualrig.ui.vrlook.VRLook;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPanelUI;

public class VRRoundPanelUI extends BasicPanelUI {

    public static enum Type { LEFT, RIGHT };
    static final int ARC_SIZE = 10;

    Type type;

    public static ComponentUI createUI(JComponent c) {
        // Lookup through the look and feel always gets the LEFT variant; RIGHT is only reached by
        // constructing the UI directly.
        return new VRRoundPanelUI(Type.LEFT);
    }

    public VRRoundPanelUI(Type type) {
        super();
        this.type = type;
    }

    protected void installDefaults(JPanel p) {
        super.installDefaults(p);
        p.setOpaque(false);
    }

    public void paint(Graphics g, JComponent c) {
        Graphics2D g2 = (Graphics2D) g;
        VRLook.setGraphicsProperties(g2);
        g2.setColor(c.getBackground());

        switch(type) {
            case LEFT:
                // A 10-pixel-wide rounded rectangle supplies the left corners, and the plain
                // rectangle from x = 5 covers its right half, so only the left side stays rounded.
                g2.fillRoundRect(0, 0, ARC_SIZE, c.getHeight(), ARC_SIZE, ARC_SIZE);
                g2.fillRect(ARC_SIZE/2, 0, c.getWidth()-(ARC_SIZE/2), c.getHeight());
                break;
            case RIGHT:
                // Mirror of LEFT: a 20-pixel rounded rectangle sits at the right edge, and the
                // plain fill stops 5 pixels short of the edge so the right corners stay visible.
                g2.fillRoundRect(c.getWidth()-(2*ARC_SIZE), 0, 2*ARC_SIZE, c.getHeight(), ARC_SIZE, ARC_SIZE);
                g2.fillRect(0, 0, c.getWidth()-(ARC_SIZE/2), c.getHeight());
                break;
        }
    }

}
