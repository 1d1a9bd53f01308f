/*
 * Left-hand caption for group rows, styled with the look's inactive label colors and its label
 * font.
 */
package cz.quanenor.virtualrig.ui.vrlook.components.internal;

import cz.quanenor.virtualrig.ui.vrlook.VRLook;

import java.awt.Color;

import javax.swing.JLabel;

/**
 * Small label for a VRGroupItem
 */
public class VRLeftLabel extends JLabel
{
    public static Color leftLabelInactiveColor = VRLook.componentBgColor;
    /**
     * VRGroupItem layout reads these public statics, so changing one alters the layout of every
     * item at once.
     */
    public static int leftLabelWidth = 121;
    public static int leftLabelLeftOffset = 9;

    public VRLeftLabel()
    {
        this("");
    }

    public VRLeftLabel(String text)
    {
        super(text);

        // Set default colors and fonts
        setBackground(VRLook.leftLabelInactiveColor);
        setForeground(VRLook.leftLabelInactiveFontColor);

        setFont(VRLook.labelFont);
    }
}
