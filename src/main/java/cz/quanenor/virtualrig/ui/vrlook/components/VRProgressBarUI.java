/*
 * A progress bar UI delegate that, after the basic defaults, gives the bar an editor-style border,
 * the text field background, the highlight foreground and the label font.
 */
package cz.quanenor.virtualrig.ui.vrlook.components;

import cz.quanenor.virtualrig.ui.vrlook.VREditorBorder;
import cz.quanenor.virtualrig.ui.vrlook.VRLook;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicProgressBarUI;

    public class VRProgressBarUI extends BasicProgressBarUI
    {
        
    public static ComponentUI createUI(JComponent c) 
    {
        return new VRProgressBarUI();
    }
    
    @Override
    protected void installDefaults() 
    {
        super.installDefaults();
        progressBar.setBorder(new VREditorBorder());
        progressBar.setBackground(VRLook.textFieldBgColor);
        // BasicProgressBarUI fills the progress with the foreground color, so this sets the bar's
        // fill color.
        progressBar.setForeground(VRLook.highlightColor);
        progressBar.setFont(VRLook.labelFont);
    }
    
    }
