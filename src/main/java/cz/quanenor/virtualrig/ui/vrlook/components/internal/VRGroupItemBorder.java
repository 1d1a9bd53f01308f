/*
 * Draws the separators of each group row: a lighter 1-pixel line along the top and a darker one
 * along the bottom. Insets of 1 at the top and bottom keep laid-out children from covering these
 * lines.
 */
package cz.quanenor.virtualrig.ui.vrlook.components.internal;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * Border for the VRGroupItem
 */
class VRGroupItemBorder extends AbstractBorder
{
    @Override
    public boolean isBorderOpaque()
    {
        return true;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        g.setColor(VRGroupItem.borderTop);
        g.fillRect(x, y, width, 1);

        g.setColor(VRGroupItem.borderBottom);
        g.fillRect(x, y + height - 1, width, 1);
    }

    @Override
    public Insets getBorderInsets(Component c)
    {
        return new Insets(1,0,1,0);
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets)
    {
        // Returns a new Insets and leaves the passed object untouched.
        return new Insets(1,0,1,0);
    }
}
