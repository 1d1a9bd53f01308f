/*
 * A panel with a label in a fixed 32-pixel column on the left and a slider filling the remaining
 * width, both at full height. Its preferred and minimum sizes are a fixed 8x8, so the parent must
 * assign its bounds.
 */
package cz.quanenor.virtualrig.ui.vrlook.components;

import cz.quanenor.virtualrig.ui.vrlook.VRLook;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * two components in one container - a label and a slider
 */
public class VRLabelSliderCombo extends JPanel
{

    JLabel label;
    JSlider slider;
    
    /**
     * Width of the label column, which is also the slider's left offset.
     */
    int _labelWidth=32;
    
    public VRLabelSliderCombo()
    {
        setBackground(VRLook.componentBgColor);
        label=new JLabel();
        slider=new JSlider();
        
        add(label);
        add(slider);
        
        setLayout(new LayoutManager(){

            @Override
            public void addLayoutComponent(String name, Component comp)
            {}

            @Override
            public void removeLayoutComponent(Component comp)
            {}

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
            public void layoutContainer(Container parent)
            {
                // With a width of 200, the slider is placed at x 32 with width 168.
                slider.setBounds(_labelWidth, 0, parent.getWidth()-_labelWidth, parent.getHeight());
                label.setBounds(0, 0,_labelWidth, parent.getHeight());
            }
            
        });
    }
    
    public JLabel getLabel(){return label;}
    public JSlider getSlider(){return slider;}
    
    
}
