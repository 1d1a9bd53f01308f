/*
 * Borderless, non-focusable toggle for a group header. The unselected state shows the minimize
 * icons and the selected state the maximize icons, each with a rollover variant. The disabled
 * icons reuse the normal ones. The client properties are string flags, and their effect depends on
 * whatever UI code reads those keys.
 */
package cz.quanenor.virtualrig.ui.vrlook.components.internal;

import cz.quanenor.virtualrig.ui.vrlook.VRLook;

import javax.swing.JToggleButton;

/**
 * Simple header group minimize button
 */
public class VRMinimizeButton extends JToggleButton
{
    public VRMinimizeButton()
    {
        setBorder(null);
        setFocusable(false);
        setRolloverEnabled(true);
        setFocusPainted(false);
        setFocusable(false);

        setIcon(VRLook.headerMinIcon);
        setSelectedIcon(VRLook.headerMaxIcon);
        setRolloverIcon(VRLook.headerMinRolloverIcon);
        setRolloverSelectedIcon(VRLook.headerMaxRolloverIcon);
        setDisabledIcon(VRLook.headerMinIcon);
        setDisabledSelectedIcon(VRLook.headerMaxIcon);
        putClientProperty("VRToggleButtonUseDefaultDisabledIcon", "true");
        putClientProperty("VRToggleButtonSelectionPainted", "false");
        putClientProperty("VRToggleButtonRolloverPainted", "false");
    }
}
