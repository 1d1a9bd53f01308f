/*
 * After the Basic defaults are installed, applies the look's editor border, text field background,
 * text colour and label font to formatted text fields. The caret colour matches the text.
 * VRFileChooser also sets this UI on a plain JTextField.
 */
package cz.quanenor.virtualrig.ui.vrlook.components;

import cz.quanenor.virtualrig.ui.vrlook.VREditorBorder;
import cz.quanenor.virtualrig.ui.vrlook.VRLook;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicFormattedTextFieldUI;
import javax.swing.text.JTextComponent;

public class VRFormattedTextFieldUI extends BasicFormattedTextFieldUI {
	
	public static ComponentUI createUI( JComponent c ) {
		return new VRFormattedTextFieldUI();
	}

	protected void installDefaults() {
		super.installDefaults();
		
		JTextComponent c = getComponent();

		// This border is set anew on every install, replacing whatever border the field had.
		c.setBorder(new VREditorBorder());
		c.setBackground(VRLook.textFieldBgColor);
		c.setForeground(VRLook.leftLabelInactiveFontColor);
		c.setFont(VRLook.labelFont);
		c.setCaretColor(VRLook.leftLabelInactiveFontColor);
	}
}
