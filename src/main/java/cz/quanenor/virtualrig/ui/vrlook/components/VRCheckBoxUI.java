/*
 * Installs the look's colours and its checkbox icons for the off, on, disabled and rollover
 * states. It also removes the border, focus painting and content fill, so the icon alone shows the
 * checked state.
 */
package cz.quanenor.virtualrig.ui.vrlook.components;

import cz.quanenor.virtualrig.ui.vrlook.VRLook;

import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicCheckBoxUI;

public class VRCheckBoxUI extends BasicCheckBoxUI {
	
	public static ComponentUI createUI( JComponent c ) {
		return new VRCheckBoxUI();
	}

	protected void installDefaults(AbstractButton b) {
		super.installDefaults(b);
		
		b.setBackground(VRLook.componentBgColor);
		b.setBorder(null);
		b.setSelectedIcon(VRLook.checkboxOnIcon);
		b.setDisabledSelectedIcon(VRLook.checkboxOnDisabledIcon);
		b.setForeground(VRLook.buttonTitleColor);
		b.setIcon(VRLook.checkboxOffIcon);
		b.setDisabledIcon(VRLook.checkboxOffDisabledIcon);
		b.setFocusPainted(false);
		b.setFocusable(false);
		b.setRolloverEnabled(true);
		b.setRolloverIcon(VRLook.checkboxOffRolloverIcon);
		b.setRolloverSelectedIcon(VRLook.checkboxOnRolloverIcon);
		b.setContentAreaFilled(false);
		// A zero margin and left alignment keep the icon flush with the left edge.
		b.setMargin(new Insets(0,0,0,0));
		b.setHorizontalAlignment(SwingConstants.LEFT);
	}
}
