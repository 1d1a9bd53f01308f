/*
 * A label UI delegate that applies the VRLook font and colors when installed and draws disabled
 * text in a single flat color.
 */
package cz.quanenor.virtualrig.ui.vrlook.components;

import cz.quanenor.virtualrig.ui.vrlook.VRLook;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicLabelUI;

import sun.swing.SwingUtilities2;

public class VRLabelUI extends BasicLabelUI
{
        
    /**
     * Creates a new delegate for each component; Swing's UI lookup calls this factory.
     */
    public static ComponentUI createUI(JComponent c) 
    {
        return new VRLabelUI();
    }
    
    @Override
    protected void installDefaults(JLabel l) 
    {
        // The super call runs first so these values replace the basic defaults.
        super.installDefaults(l);
        l.setFont(VRLook.labelFont);
        l.setBackground(VRLook.leftLabelInactiveColor);
        l.setForeground(VRLook.buttonTitleColor);
    }
    
    @Override
    protected void paintDisabledText(JLabel l, Graphics g, 
                            String s, int textX, int textY) 
    {
        // Keeps the mnemonic underline but replaces the basic two-tone disabled rendering with one
        // color.
        int accChar = l.getDisplayedMnemonicIndex();
        g.setColor(VRLook.textFieldDisabledFontColor);            
        SwingUtilities2.drawStringUnderlineCharAt(l, g, s, 
                        accChar, textX, textY);
    }
    
}
