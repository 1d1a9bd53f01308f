/*
 * An option pane UI delegate that, after the basic defaults are installed, sets the pane's
 * background, foreground and font from VRLook.
 */
package cz.quanenor.virtualrig.ui.vrlook.components;

import cz.quanenor.virtualrig.ui.vrlook.VRLook;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicOptionPaneUI;

public class VROptionPaneUI extends BasicOptionPaneUI
{
    public static ComponentUI createUI(JComponent c) 
    {
        return new VROptionPaneUI();
    }
    
    @Override
    protected void installDefaults()
    {
        super.installDefaults();
        optionPane.setBackground(VRLook.componentBgColor);
        optionPane.setForeground(VRLook.leftLabelInactiveFontColor);
        optionPane.setFont(VRLook.labelFont);
    }
}
