/*
 * A group row showing read-only text in the disabled text color. The constructor's text goes into
 * the left label. The right-hand JLabel starts empty and is what getLabel returns, so callers set
 * the shown text through it.
 */
package cz.quanenor.virtualrig.ui.vrlook.components.internal;

import cz.quanenor.virtualrig.ui.vrlook.VRLook;

import javax.swing.JLabel;

/**
 * VRGroupItem which shows a single text line
 */
public class VRGroupItemInfoText extends VRGroupItem
{
    public VRGroupItemInfoText(String text)
    {
        super();

        // Forecolor
        VRLeftLabel label = new VRLeftLabel(text);
        label.setForeground(VRLook.textFieldDisabledFontColor);

        JLabel textLabel = new JLabel();

        textLabel.setBackground(VRLook.componentBgColor);
        textLabel.setForeground(VRLook.textFieldDisabledFontColor);
        textLabel.setFocusable(false);
        textLabel.setFont(VRLook.labelFont);

        addLabel(label);
        addComponent(textLabel);
    }

    @Override
    public JLabel getLabel()
    {
        // The left caption stays in the label field, which layout and the enabled binding still
        // use.
        return (JLabel) getComponent();
    }
}
