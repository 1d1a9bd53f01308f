/*
 * Paints toggle-style buttons with no border or content fill. It adds a dark rounded background
 * when a button is selected and a lighter one under rollover, then lets the base class draw text
 * and icon on top. A button can opt out of either background through client properties. A disabled
 * button normally gets an icon derived from its default icon rather than its own disabled icon.
 */
package cz.quanenor.virtualrig.ui.vrlook.components;

import com.bulenkov.iconloader.IconLoader;

import cz.quanenor.virtualrig.ui.vrlook.VRLook;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToggleButtonUI;

public class VRToggleButtonUI extends BasicToggleButtonUI {

    static final Color ROLLOVER_COLOR = new Color(59, 62, 65);
    static final Color SELECTED_COLOR = new Color(33, 35, 38);

    public static ComponentUI createUI(JComponent b) {
        return new VRToggleButtonUI();
    }

    public void paint(Graphics g, JComponent c) {
        Graphics2D g2 = (Graphics2D) g;
        AbstractButton b = (AbstractButton) c;
        ButtonModel bm = b.getModel();

        VRLook.setGraphicsProperties(g2);
        if (bm.isSelected() && (!"false".equals(c.getClientProperty("VRToggleButtonSelectionPainted")))) {
            g2.setColor(SELECTED_COLOR);
            g2.fillRoundRect(0, 0, b.getWidth(), b.getHeight(), 8, 8);
        }
        // Rollover is filled after selection, so a selected button under the mouse shows only the
        // rollover color.
        if (bm.isRollover() && (!"false".equals(c.getClientProperty("VRToggleButtonRolloverPainted")))) {
            g2.setColor(ROLLOVER_COLOR);
            g2.fillRoundRect(0, 0, b.getWidth(), b.getHeight(), 8, 8);
        }

        // Called last so the label and icon land over the filled background.
        super.paint(g, c);
    }

    protected void installDefaults(AbstractButton b) {
        super.installDefaults(b);
        b.setFont(VRLook.labelFont);
        b.setBackground(VRLook.componentBgColor);
        // With no opaque fill and no content area, only the rounded shapes painted in paint show
        // behind the label.
        b.setOpaque(false);
        b.setBorder(null);
        b.setBorderPainted(false);
        b.setContentAreaFilled(false);
        b.setRolloverEnabled(true);
    }

    protected void paintIcon(Graphics g, AbstractButton b, Rectangle iconRect) {
        if(b.isEnabled()) {
            super.paintIcon(g, b, iconRect);
        } else if("true".equals(b.getClientProperty("VRToggleButtonUseDefaultDisabledIcon"))) {
            super.paintIcon(g, b, iconRect);
        } else {
            // Otherwise the disabled look is computed by the icon library from the button's
            // default icon, and any disabled icon set on the button is not used.
            Icon icon = IconLoader.getDisabledIcon(b.getIcon());
            icon.paintIcon(b, g, iconRect.x, iconRect.y);
        }
    }



}
