/*
 * Holds the rows of a group body and lays them out itself. A private layout stacks each visible
 * VRGroupItem from the top, at full width and at the item's own preferred height. The order comes
 * from groupItems rather than from Swing's child order. Items must be added and removed through
 * addItem and removeItem so that the list and the panel's children stay in step.
 * getPrefferedHeight sums the same visible heights the layout uses, so callers can size the panel
 * from it.
 */
package cz.quanenor.virtualrig.ui.vrlook.components.internal;

import cz.quanenor.virtualrig.ui.vrlook.VRLook;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Content of a VRGroup
 */
public class VRGroupContent extends JPanel
{
    /**
     * Owns the row order used by both layout and height, and is kept parallel to the panel's Swing
     * children.
     */
    List<VRGroupItem> groupItems;

    public VRGroupContent()
    {
        setBackground(VRLook.componentBgColor);

        groupItems = new ArrayList<VRGroupItem>();

        // Preferred and minimum size are a fixed 8 by 8, so the panel's real height has to come
        // from getPrefferedHeight rather than from Swing sizing.
        LayoutManager layout = new LayoutManager()
        {
            @Override
            public Dimension preferredLayoutSize(Container parent)
            {
                return new Dimension(8, 8);
            }

            @Override
            public Dimension minimumLayoutSize(Container parent)
            {
                return new Dimension(8, 8);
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
                // Example: visible items of 24 and 48 pixels with a hidden one between them get
                // tops 0 and 24; the hidden item keeps its old bounds and takes no space.
                int top = 0;
                for (int i = 0; i < groupItems.size(); i++)
                {
                    VRGroupItem component = groupItems.get(i);
                    if(component.isVisible())
                    {
                        int rowHeight = component.getPrefferedHeight();
                        component.setBounds(0, top, container.getWidth(), rowHeight);
                        top += rowHeight;
                    }
                }
            }
        };

        setLayout(layout);
    }

    public void removeItem(int index)
    {
        // The Swing child is removed first because it is looked up through the list entry, which
        // the next line deletes.
        remove(groupItems.get(index));
        groupItems.remove(index);
    }

    public void removeItem(VRGroupItem item)
    {
        remove(item);
        groupItems.remove(item);
    }

    public VRGroupItem addItem(String labelText, JComponent component)
    {
        VRGroupItem group = new VRGroupItem();
        group.addLabel(new VRLeftLabel(labelText));
        group.addComponent(component);
        addItem(group);
        return group;
    }

    public void addItem(VRGroupItem item)
    {
        groupItems.add(item);
        // Binding does nothing while the item lacks a label or a component, so both must be
        // attached before the item is added here.
        item.bindLabelEnabledState();
        add(item);
    }

    public VRGroupItem addItemWithoutLabel(JComponent component)
    {
        VRGroupItem group = new VRGroupItem();
        group.addComponent(component);
        addItem(group);
        return group;
    }

    public int getPrefferedHeight()
    {
        int res = 0;
        for (VRGroupItem i : groupItems)
        {
            // Uses the same visibility test as the layout, so the example above sums to 24 + 48 =
            // 72.
            if(i.isVisible()) res += i.getPrefferedHeight();
        }
        return res;
    }


    public List<VRGroupItem> getGroupItems()
    {
        // Returns the live list, so changing it directly skips adding or removing the matching
        // Swing child.
        return groupItems;
    }
}
