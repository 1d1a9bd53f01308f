/*
 * Draws toolbar separators as a 1-pixel line in a fixed color, placed 5 pixels in from one edge.
 * For orientation 1 (SwingConstants.VERTICAL) both the separator size and the preferred size are
 * 26 wide by 11 tall, and the line runs down the full height at x = 5. For any other orientation
 * the sizes are 11 wide by 26 tall, and the line runs across the full width at y = 5.
 */
package cz.quanenor.virtualrig.ui.vrlook.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolBarSeparatorUI;

public class VRToolBarSeparatorUI extends BasicToolBarSeparatorUI {

    static final int WIDTH = 1;
    static final int HEIGHT = 26;
    static final int BORDER = 5;
    static final Color COLOR = new Color(59, 62, 65);

    public static ComponentUI createUI(JComponent c) {
        return new VRToolBarSeparatorUI();
    }

    protected void installDefaults( JSeparator s ) {
        super.installDefaults(s);
        JToolBar.Separator separator = (JToolBar.Separator) s;
        if (separator.getOrientation() == 1)
            separator.setSeparatorSize(new Dimension(HEIGHT, (2 * BORDER + 1)));
        else
            separator.setSeparatorSize(new Dimension((2 * BORDER + 1), HEIGHT));
    }

    public Dimension getPreferredSize( JComponent c ) {
        JToolBar.Separator separator = (JToolBar.Separator) c;
        if (separator.getOrientation() == 1) return new Dimension(HEIGHT, (2 * BORDER + WIDTH));
        return new Dimension((2 * BORDER + WIDTH), HEIGHT);
    }

    public void paint( Graphics g, JComponent c ) {
        JToolBar.Separator separator = (JToolBar.Separator) c;
        Dimension size = c.getSize();

        g.setColor(COLOR);
        if (separator.getOrientation() == 1)
            g.fillRect(BORDER, 0, WIDTH, size.height);
        else
            g.fillRect(0, BORDER, size.width, WIDTH);
    }

}
