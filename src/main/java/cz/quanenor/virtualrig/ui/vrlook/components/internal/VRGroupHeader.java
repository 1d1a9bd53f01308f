/*
 * Draws and drives the title bar of a VRGroup: a gradient strip with the title text and a small
 * minimize toggle at the right edge. A click on the toggle and a click on the strip both go
 * through minButtonClicked. That method asks the group to animate its minimize state only when the
 * group is enabled and not already animating. A listener mirrors the group's enabled property onto
 * the toggle. The constructor must store the group before createButtons runs, because that method
 * registers on it.
 */
package cz.quanenor.virtualrig.ui.vrlook.components.internal;

import cz.quanenor.virtualrig.ui.vrlook.VRLook;
import cz.quanenor.virtualrig.ui.vrlook.components.VRGroup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;

/**
 * A group header for the VRGroup
 */
public class VRGroupHeader extends JPanel
{
    /**
     * Only read by paintComponent; setTitle stores it without triggering a repaint.
     */
    String title;
    VRMinimizeButton minMaxButton;
    VRGroup group;

    // Some colors for the group headers
    public static final Color groupHeaderColor1 = new Color(40, 42, 45);
    /**
     * Top and bottom stops of the vertical gradient painted across the whole header.
     */
    public static final Color groupHeaderColor2 = new Color(47, 49, 52);
    public static final Color groupHeaderTextColor = Color.WHITE;
    /**
     * At this height the title baseline at height - 9 lands at y 16, and the 10-pixel button
     * placed at y 7 covers rows 7 to 16.
     */
    public static final int groupHeaderHeight = 25;

    private void createButtons()
    {
        minMaxButton = new VRMinimizeButton();
        add(minMaxButton);

        minMaxButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                minButtonClicked();
            }
        });

        // Keeps the toggle's enabled state equal to the group's; the cast relies on the enabled
        // event carrying a Boolean.
        group.addPropertyChangeListener("enabled", new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                minMaxButton.setEnabled((Boolean) evt.getNewValue());
            }
        });
    }

    /**
     * Invoked when the user presses the minimize/maximize button (or a user clicks into the header)
     */
    protected void minButtonClicked()
    {
        // Clicks made during an animation or on a disabled group are dropped rather than queued.
        if(!group.isAnimating() && group.isEnabled())
        {
            group.animateToggleMinimize(true);
        }
    }

    public VRGroupHeader(VRGroup group)
    {
        this.group = group;

        createButtons();

        // Only the toggle is positioned; the fixed 8 by 8 sizes mean the header's actual size is
        // set by its parent.
        LayoutManager layout = new LayoutManager()
        {
            @Override
            public Dimension preferredLayoutSize(Container parent)
            {
                return new Dimension(8,8);
            }

            @Override
            public Dimension minimumLayoutSize(Container parent)
            {
                return new Dimension(8,8);
            }

            @Override
            public void addLayoutComponent(String name, Component component)
            {

            }

            @Override
            public void removeLayoutComponent(Component component)
            {

            }

            @Override
            public void layoutContainer(Container container)
            {
                // The 14 by 10 button sits 1 pixel in from the right edge, e.g. x 385 to 398 in a
                // 400-pixel-wide header.
                minMaxButton.setBounds(container.getWidth() - 15, 7, 14, 10);
            }
        };
        setLayout(layout);


        addMouseListener(new MouseListener()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                minButtonClicked();
            }

            @Override
            public void mousePressed(MouseEvent e)
            {

            }

            @Override
            public void mouseReleased(MouseEvent e)
            {

            }

            @Override
            public void mouseEntered(MouseEvent e)
            {

            }

            @Override
            public void mouseExited(MouseEvent e)
            {

            }
        });
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getTitle()
    {
        return title;
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        int width = getWidth();
        int height = getHeight();

        super.paintComponent(g);

        Graphics2D g2D = (Graphics2D) g;
        VRLook.setGraphicsProperties(g2D);

        // The gradient runs from color1 at y 0 to color2 at the bottom edge, so it stretches with
        // the header height.
        Paint paint = new GradientPaint(0, 0, groupHeaderColor1, 0, height, groupHeaderColor2);

        g2D.setPaint(paint);
        g2D.fillRect(0, 0, width, height);

        g2D.setColor(groupHeaderTextColor);
        g2D.setFont(VRLook.groupHeaderFont);
        // The text starts 9 pixels from the left, with its baseline 9 pixels above the bottom
        // edge.
        g2D.drawString(getTitle(), 9, height - 9);
    }

    public VRGroup getGroup()
    {
        return group;
    }

    public VRMinimizeButton getMinMaxButton()
    {
        return minMaxButton;
    }
}
