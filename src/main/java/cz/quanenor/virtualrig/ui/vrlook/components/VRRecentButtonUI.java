/*
 * A flat, borderless button UI whose text changes color on rollover. installDefaults turns off the
 * border and content fill and enables rollover tracking. paintText relies on that tracking to
 * choose between the normal foreground, a light blue rollover color and a darkened disabled color.
 * Disabled icons are derived from the normal icon through IconLoader, unless a client property
 * asks for the default.
 */
package cz.quanenor.virtualrig.ui.vrlook.components;

import com.bulenkov.iconloader.IconLoader;

import cz.quanenor.virtualrig.tools.Utils;
import cz.quanenor.virtualrig.ui.vrlook.VRLook;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;

import sun.swing.SwingUtilities2;

/**
 * BasicButtonUI with setting fonts, colors and backgroud
 */
public class VRRecentButtonUI extends BasicButtonUI
{
    public static final Color ROLLOVER_FONT_COLOR=new Color(106,174,239);
    
    public static ComponentUI createUI(JComponent c) 
    {
        return new VRRecentButtonUI();
    }
    
    @Override
    public void paint(Graphics g, JComponent c) 
    {
        Graphics2D g2d = (Graphics2D)g;
        
        AbstractButton b = (AbstractButton)c;
        ButtonModel model = b.getModel();
        
        // Rendering hints from VRLook are set on the graphics before the basic painting runs.
        VRLook.setGraphicsProperties(g2d);
        
        super.paint(g,c);
    }
    
    @Override
    protected void installDefaults(AbstractButton b) 
    {
        super.installDefaults(b);
        b.setFont(VRLook.labelFont);
        b.setBackground(VRLook.componentBgColor);
        
        b.setOpaque(false);
        b.setBorder(null);
        b.setBorderPainted(false);
        b.setContentAreaFilled(false);
        // Without rollover enabled the model never reports rollover, so the rollover text color
        // would never appear.
        b.setRolloverEnabled(true);
    }
    

    @Override
    protected void paintIcon(Graphics g, JComponent c, Rectangle iconRect) 
    {
        AbstractButton b = (AbstractButton) c;
        
        if(b.isEnabled()) {
            super.paintIcon(g,b,iconRect);
        } else {
            // Only the string "true" selects the basic disabled icon; any other value, or none,
            // uses IconLoader's disabled version of the current icon.
            if(!"true".equals(b.getClientProperty(
                "VRToggleButtonUseDefaultDisabledIcon"))) {
                Icon icon = IconLoader.getDisabledIcon(b.getIcon());
                icon.paintIcon(b,g,iconRect.x,iconRect.y);
            } else {
                super.paintIcon(g,b,iconRect);
            }
        }
    }
    
    @Override
    protected void paintText(Graphics g, AbstractButton b,
        Rectangle textRect, String text) 
        {
            ButtonModel model = b.getModel();
            FontMetrics fm = SwingUtilities2.getFontMetrics(b, g);
            int mnemIndex = b.getDisplayedMnemonicIndex();
            
            // Text is drawn one pixel lower on macOS.
            int macOSadjust = (Utils.isMacOs()?1:0);
        
            // The baseline is the text rectangle's top plus the font ascent; enabled text also
            // gets the pressed shift offset.
            if (model.isEnabled() && !model.isRollover()) 
            {
                g.setColor(b.getForeground());
                SwingUtilities2.drawStringUnderlineCharAt(b, g, text, mnemIndex,
                        textRect.x  + getTextShiftOffset(),
                        textRect.y + fm.getAscent() + getTextShiftOffset() + macOSadjust);
                
            } else if(model.isEnabled() && model.isRollover())
            {
                g.setColor(ROLLOVER_FONT_COLOR);
                SwingUtilities2.drawStringUnderlineCharAt(b, g, text, mnemIndex,
                        textRect.x  + getTextShiftOffset(),
                        textRect.y + fm.getAscent() + getTextShiftOffset() + macOSadjust);
            }
            else if(!model.isEnabled()) 
            { 
               // Disabled text is drawn without the shift offset, in the foreground color darkened
               // twice.
               g.setColor(b.getForeground().darker().darker());
               SwingUtilities2.drawStringUnderlineCharAt(b, g, text, mnemIndex,
                                                    textRect.x, 
                                                    textRect.y + fm.getAscent() + macOSadjust);
            }    

    }

}
