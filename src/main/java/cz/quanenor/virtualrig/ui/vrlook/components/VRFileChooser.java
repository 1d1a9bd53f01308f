/*
 * Builds a panel pairing a text field with an icon button, laid out the same way as the combo box:
 * the field on the left and the button at the right edge. The panel itself only creates and places
 * the widgets. The ActionListener passed to the constructor receives the button's action events,
 * and the getters let callers read the path text or attach further handlers.
 */
package cz.quanenor.virtualrig.ui.vrlook.components;

import cz.quanenor.virtualrig.ui.vrlook.VREditorBorder;
import cz.quanenor.virtualrig.ui.vrlook.VRLook;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.AbstractBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;

public class VRFileChooser extends JPanel {

	ActionListener listener;
	JTextField textField;
	JButton button; 
	
	AbstractBorder _editorBorder = new CompoundBorder(new VREditorBorder(false), new MatteBorder(0, 2, 0, 2, VRLook.textFieldBgColor));
	
	public VRFileChooser(ActionListener listener) {
		// this() must run first so the button exists before the listener is attached.
		this();
		this.listener = listener;
		button.addActionListener(listener);
	}
	
	public VRFileChooser() {
		
		setBackground(VRLook.componentBgColor);
		textField = new JTextField();
		// The UI's installDefaults sets its own border, so the compound border with side padding
		// has to be set after it to take effect.
		textField.setUI(new VRFormattedTextFieldUI());
		textField.setBorder(_editorBorder);
		button = new JButton();
		button.setIcon(VRLook.fileButtonIcon);
		button.setRolloverIcon(VRLook.fileButtonRolloverIcon);
		button.setDisabledIcon(VRLook.fileButtonDisabledIcon);
		button.setFocusable(false);
		button.setBorder(null);
		button.setRolloverEnabled(true);
		
		
		
		this.add(textField);
		this.add(button);
		
		// Sizes are left to the parent; layout only positions the two children from the panel's
		// current width.
		this.setLayout(new LayoutManager() {
			
			@Override
			public void removeLayoutComponent(Component comp) {				
			}
			
			@Override
			public Dimension preferredLayoutSize(Container parent) {
				return new Dimension(8, 8);
			}
			
			@Override
			public Dimension minimumLayoutSize(Container parent) {
				return new Dimension(8, 8);
			}
			
			@Override
			public void layoutContainer(Container parent) {
				// The button is 18 wide at 17 pixels from the right edge, matching the combo box
				// arrow.
				button.setBounds(getWidth() - 17, 3, 18, 17);
				// The field width is the button's x plus one, so the field runs one pixel under
				// the button. For example, a width of 150 gives the button x 133 and a field 134
				// wide.
				textField.setBounds(0, 2, button.getX() + 1, 18);
				
			}
			
			@Override
			public void addLayoutComponent(String name, Component comp) {
			}
		});
		
	}
	
	public JTextField getTextField() {
		return textField;
	}
	
	public JButton getButton() {
		return button;
	}

}
