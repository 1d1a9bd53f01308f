/*
 * Draws horizontal sliders from images held by VRLook: a fixed 5x10 thumb image, and a track built
 * from a left cap, repeated middle slices and a right cap. Short gradient tick marks sit at a
 * fixed height above the track. It overrides the base class's rectangle calculations so the tick
 * strip sits at y = 3, and the track is centred in the content area and then pushed down by the
 * same 3 pixels.
 */
package cz.quanenor.virtualrig.ui.vrlook.components;

import cz.quanenor.virtualrig.ui.vrlook.VRLook;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSliderUI;

public class VRSliderUI extends BasicSliderUI {

    static final int TICK_POSITION_Y = 3;
    static final int TICK_HEIGHT = 3;
    static final Color tickColorTop = VRLook.borderTop;
    static final Color tickColorBottom = new Color(74, 78, 83);
    /**
     * The gradient runs from y 0 to 2, matching the 3-pixel tick length, so each tick fades from
     * the top color to the bottom one.
     */
    static GradientPaint tickGradient = new GradientPaint(0, 0, tickColorTop, 0, 2, tickColorBottom);


    public VRSliderUI(JSlider b) {
        super(b);
    }

    public static ComponentUI createUI(JComponent c) {
        return new VRSliderUI((JSlider) c);
    }

    protected void installDefaults(JSlider slider) {
        super.installDefaults(slider);
        slider.setBackground(VRLook.componentBgColor);
    }

    public void paintFocus(Graphics g) {    } // disable focus border of thumb

    public void paintThumb(Graphics g) {
        // Drawn at a fixed 5x10, the same size getThumbSize reports, so the image fills thumbRect
        // exactly.
        g.drawImage(VRLook.sliderThumb, thumbRect.x, thumbRect.y, 5, 10, null);
    }

    protected Dimension getThumbSize() {
        return new Dimension(5, 10);
    }

    protected void paintMajorTickForHorizSlider( Graphics g, Rectangle tickBounds, int x ) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setPaint(tickGradient);
        // y runs from 0 to the tick strip's height minus one, so each line spans the strip; only
        // major ticks get this gradient.
        g2.drawLine(x, 0, x, tickBounds.height - 1);
    }

    protected void calculateTickRect() {
        tickRect.x = trackRect.x;
        tickRect.y = TICK_POSITION_Y;
        tickRect.width = trackRect.width;
        // With ticks turned off, the strip has zero height.
        tickRect.height = slider.getPaintTicks() ? getTickLength() : 0;
    }

    protected int getTickLength() {
        return TICK_HEIGHT;
    }

    protected void calculateTrackRect() {
        int centerSpacing = thumbRect.height;
        if ( slider.getPaintTicks() ) centerSpacing += getTickLength();
        if ( slider.getPaintLabels() ) centerSpacing += getHeightOfTallestLabel();

        trackRect.x = contentRect.x + trackBuffer;
        // Example: content at y 0 with height 30, ticks on and no labels gives centerSpacing 10 +
        // 3 = 13, so y = (30 - 13 - 1) / 2 + 3 = 11.
        trackRect.y = contentRect.y + (((contentRect.height - (centerSpacing)) - 1) / 2) + TICK_POSITION_Y;

        trackRect.width = contentRect.width - (trackBuffer * 2);
        trackRect.height = thumbRect.height;
    }

    public void paintTrack(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        Rectangle trackBounds = trackRect;
        g2.drawImage(VRLook.sliderTrackLeft, trackBounds.x, trackBounds.y + TICK_POSITION_Y, null);
        // The caps are treated as 5 pixels wide, and the middle is filled one slice per pixel
        // across width - 10 pixels, so a track narrower than 10 gets only its caps; all three
        // parts are drawn TICK_POSITION_Y below trackRect.y.
        for(int i = 0; i < trackBounds.width-10; i++)
            g2.drawImage(VRLook.sliderTrackHorizontal, trackBounds.x+5+i, trackBounds.y + TICK_POSITION_Y, null);
        g2.drawImage(VRLook.sliderTrackRight, trackBounds.x+trackBounds.width-5, trackBounds.y + TICK_POSITION_Y, null);
    }

}
