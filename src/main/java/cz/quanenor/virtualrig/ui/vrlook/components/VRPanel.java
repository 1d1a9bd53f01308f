/*
 * A vertical stack of VRGroup sections, kept in the groups array in the order they were added. Its
 * layout places each group at full width, one under another, at the height the group reports
 * through getPrefferedHeight. This way a group's animated height moves the groups below it
 * whenever the panel is revalidated.
 */
package cz.quanenor.virtualrig.ui.vrlook.components;

import cz.quanenor.virtualrig.ui.vrlook.VRLook;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.util.Arrays;

import javax.swing.JPanel;

public class VRPanel extends JPanel
{
    VRGroup[] groups;
    static final int paddingBetweenGroups=0;
    
    public VRPanel()
    {
        groups=new VRGroup[0];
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
                // Also sets the bounds, and returns the summed height so an enclosing scroll pane
                // knows the scrollable length; the width is fixed at 8. Example: groups of height
                // 125 and 25 sit at y 0 and y 125, giving 150.
                int y=0;
                for(VRGroup group : groups)
                {
                    group.setBounds(0,y,parent.getWidth(),group.getPrefferedHeight());
                    y+=group.getPrefferedHeight()+paddingBetweenGroups;
                }
                return new Dimension(8,y);   //width isn't set
            }

            @Override
            public Dimension minimumLayoutSize(Container parent)
            {
                return new Dimension(8,8);
            }

            @Override
            public void layoutContainer(Container parent)
            {
                int y=0;
                for(VRGroup group : groups)
                {
                    group.setBounds(0,y,parent.getWidth(),group.getPrefferedHeight());
                    y+=group.getPrefferedHeight()+paddingBetweenGroups;
                }
            }

        });
        
        setBackground(VRLook.panelBgColor);
    }
    
    public void addGroup(VRGroup group)
    {
        // The array grows by one copy per add; the group is also added as a child so that it is
        // painted.
        groups=Arrays.copyOf(groups, groups.length+1);
        groups[groups.length-1]=group;
        add(group);
    }
    
    public VRGroup[] getGroups()
    {
        // Returns the internal array itself; a later addGroup replaces it with a new array.
        return groups;
    }
    
}
