/*
 * Restyles scroll bars as a flat dark track with a rounded thumb that lightens on hover, and
 * removes the arrow buttons. installDefaults swaps in the colors after the base class has loaded
 * its own, and the setters let a caller recolor one instance later. The preferred size fixes the
 * bar's thickness at SCROLLBAR_SIZE and keeps its current length.
 */
package cz.quanenor.virtualrig.ui.vrlook.components;

import cz.quanenor.virtualrig.ui.vrlook.VRLook;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

public class VRScrollBarUI extends BasicScrollBarUI {

    public static final Color VRtrackColor = new Color(43,46,49);
    public static final Color VRthumbColor = new Color(33,34,38);
    public static final Color VRthumbHighlightColor = new Color(73,74,78);
    /**
     * Read on each getPreferredSize call; 14 equals the 3-pixel inset, 8-pixel thumb and 3-pixel
     * margin that paintThumb draws across the bar.
     */
    public static int SCROLLBAR_SIZE = 14;

    public static ComponentUI createUI(JComponent c) {
        return new VRScrollBarUI();
    }

    protected void installDefaults() {
        // The base call fills these color fields from the UI defaults, so the assignments must
        // come after it or they would be overwritten.
        super.installDefaults();
        trackColor = VRtrackColor;
        thumbColor = VRthumbColor;
        thumbHighlightColor = VRthumbHighlightColor;
    }

    public void setTrackColor(Color color) {
        this.trackColor = color;
    }

    public void setThumbColor(Color color) {
        this.thumbColor = color;
    }

    public void setThumbHighlightColor(Color color) {
        this.thumbHighlightColor = color;
    }

    public Dimension getPreferredSize(JComponent c) {
        JScrollBar sb = (JScrollBar) c;
        if(sb.getOrientation() == JScrollBar.VERTICAL)
            return new Dimension(SCROLLBAR_SIZE,sb.getHeight());
        else return new Dimension(sb.getWidth(),SCROLLBAR_SIZE);
    }

    protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds) {
        g.setColor(trackColor);
        g.fillRect(trackBounds.x, trackBounds.y, trackBounds.width, trackBounds.height);
    }

    protected void paintThumb(Graphics g, JComponent c, Rectangle r) {
        Graphics2D g2 = (Graphics2D) g;
        JScrollBar sb = (JScrollBar) c;

        VRLook.setGraphicsProperties(g2);

        if(this.isThumbRollover())
            g2.setColor(thumbHighlightColor);
        else
            g2.setColor(thumbColor);

        if(sb.getOrientation() == JScrollBar.VERTICAL) {
            // A vertical thumb is an 8-pixel-wide pill, inset 3 pixels from the side and 2 from
            // each end; for example, a thumb rect at (0, 0) sized 14x60 gives a pill at (3, 2)
            // sized 8x56.
            g2.fillRoundRect(r.x+3, r.y+2, 8, r.height-4, 8, 8);
        } else {
            g2.fillRoundRect(r.x+2, r.y+3, r.width-4, 8, 8, 8);
        }
    }

    /**
     * Both arrow buttons are zero-sized, so the track runs the whole length of the bar.
     */
    protected JButton createDecreaseButton(int orientation) {
        return createZeroButton();
    }

    protected JButton createIncreaseButton(int orientation) {
        return createZeroButton();
    }

    protected JButton createZeroButton() {
        JButton button = new JButton();
        Dimension zeroDim = new Dimension(0, 0);
        // Setting preferred, minimum and maximum size to 0x0 keeps any layout from giving the
        // button space.
        button.setPreferredSize(zeroDim);
        button.setMinimumSize(zeroDim);
        button.setMaximumSize(zeroDim);
        return button;
    }

}
