/*
 * A panel UI delegate that sets each installed panel's background to the VRLook component color
 * after the basic defaults.
 */
package cz.quanenor.virtualrig.ui.vrlook.components;

import cz.quanenor.virtualrig.ui.vrlook.VRLook;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPanelUI;

public class VRPanelUI extends BasicPanelUI
{
        
    public static ComponentUI createUI(JComponent c) 
    {
        return new VRPanelUI();
    }
    
    @Override
    protected void installDefaults(JPanel p) 
    {
        super.installDefaults(p);
        p.setBackground(VRLook.componentBgColor);
    }
    

    
}
