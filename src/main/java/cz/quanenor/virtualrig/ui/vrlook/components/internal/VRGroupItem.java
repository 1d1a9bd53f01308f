/*
 * A single row of a group: an optional left label plus one control, laid out by the panel itself
 * acting as its own LayoutManager. Height comes from heightRows times 24 pixels rather than from
 * the container. The layout places the label at a fixed left offset and width, then gives the
 * control the remaining width, optionally capped by a preferred width. A shared border draws
 * 1-pixel top and bottom lines. bindLabelEnabledState keeps the label's enabled state following
 * the control's.
 */
package cz.quanenor.virtualrig.ui.vrlook.components.internal;

import cz.quanenor.virtualrig.ui.vrlook.VRLook;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.AbstractBorder;

/**
 * Item in a VRGroup
 */
public class VRGroupItem extends JPanel implements LayoutManager
{
    /**
     * Read by VRGroupItemBorder for its top and bottom lines.
     */
    static Color borderTop = new Color(92, 95, 99);
    static Color borderBottom = new Color(69, 72, 76);

    JLabel label = null;

    JComponent component;

    /**
     * One border instance is shared by every item.
     */
    static AbstractBorder vrBorder = new VRGroupItemBorder();

    /**
     * A value of -1 or 0 leaves the control at the full remaining width.
     */
    private int prefferedComponentWidth = -1;
    private int heightRows = 1; // Combined height is row height * heightRows

    private boolean haveLabel()
    {
        return label != null;
    }

    public JLabel getLabel()
    {
        return label;
    }

    /**
     * addLabel both adds the child and records it, while setLabel only records the reference
     * without adding it as a child.
     */
    public void addLabel(VRLeftLabel label)
    {
        add(label);
        setLabel(label);
    }

    public void setLabel(VRLeftLabel label)
    {
        this.label = label;
    }

    public JComponent getComponent()
    {
        return component;
    }

    public void addComponent(JComponent component)
    {
        add(component);
        setComponent(component);
    }

    protected void setComponent(JComponent component)
    {
        this.component = component;
    }

    public int getPrefferedHeight()
    {
        // Example: heightRows 2 gives 48 pixels, while 0 or a negative count gives no visible
        // height.
        return heightRows * 24;
    }

    public void setHeightRows(int height)
    {
        this.heightRows = height;
    }

    public int getHeightRows()
    {
        return heightRows;
    }


    public void setPrefferedComponentWidth(int width)
    {
        prefferedComponentWidth = width;
    }

    public int getPrefferedComponentWidth()
    {
        return prefferedComponentWidth;
    }

    public VRGroupItem()
    {
        setLayout(this);
        setBackground(VRLook.componentBgColor);
        setBorder(vrBorder);
    }

    @Override
    public void addLayoutComponent(String name, Component comp)
    {

    }

    @Override
    public void removeLayoutComponent(Component comp)
    {

    }

    @Override
    public Dimension preferredLayoutSize(Container parent)
    {
        // Reports the raw preferred component width, which is -1 when none was set.
        return new Dimension(getPrefferedComponentWidth(), getPrefferedHeight());
    }

    @Override
    public Dimension minimumLayoutSize(Container parent)
    {
        return new Dimension(0, 0);
    }

    @Override
    public void layoutContainer(Container container)
    {
        // Uses the row-based height rather than the container's, so a taller container leaves
        // empty space below the row.
        int height = getPrefferedHeight();

        Insets insets = getInsets();

        int labelWidth = haveLabel() ? VRLeftLabel.leftLabelWidth : 0;

        if (haveLabel())
        {
            // With the border's 1-pixel top and bottom insets, a one-row item gives the label x 9,
            // y 1, width 121 and height 22.
            label.setBounds(VRLeftLabel.leftLabelLeftOffset + insets.left, 0 + insets.top, labelWidth,
                height - insets.top - insets.bottom);
        }

        int componentLeftOffset = 9;
        int componentRightOffset = 9 + insets.right;

        // Example: at 400 wide with a label this gives 400 - 121 - 9 - 9 = 261, or 382 without a
        // label; insets.right is 0 with the shared border.
        int componentWidth = container.getWidth() - labelWidth - componentLeftOffset - componentRightOffset;
        if (this.prefferedComponentWidth > 0 && this.prefferedComponentWidth < componentWidth)
        {
            componentWidth = this.prefferedComponentWidth;
        }

        // The control starts at 9 + labelWidth, so with a label it begins at 130, exactly where
        // the label's 9 + 121 ends.
        component.setBounds(componentLeftOffset + labelWidth, 0 + insets.top,
            componentWidth, height - insets.top - insets.bottom);
    }

    /**
     * Bind property "enabled" between the component and the label
     */
    public void bindLabelEnabledState()
    {
        bindLabelEnabledState(getComponent());
    }

    public void bindLabelEnabledState(JComponent component)
    {
        // Returns without binding when this item has no label or no own component, even if a
        // different component is passed in.
        if (label == null || this.component == null) return;

        component.addPropertyChangeListener("enabled", new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                label.setEnabled((Boolean) evt.getNewValue());
            }
        });
        // Copies the current state at once so the label matches before any change event arrives;
        // each call adds another listener.
        label.setEnabled(component.isEnabled());
    }
}
