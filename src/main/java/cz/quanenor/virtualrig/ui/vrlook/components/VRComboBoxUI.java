/*
 * Styles combo boxes with an icon-only arrow button on the right and a value area to its left. A
 * custom layout manager places the arrow and gives the editor the rectangle from
 * rectangleForCurrentValue. The editor's text field and the renderer for the closed value both use
 * _editorBorder, so editable and non-editable combos show the same frame. Fonts and colours come
 * from VRLook.
 */
package cz.quanenor.virtualrig.ui.vrlook.components;

import cz.quanenor.virtualrig.ui.vrlook.VREditorBorder;
import cz.quanenor.virtualrig.ui.vrlook.VRLook;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.ComboBoxEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.border.AbstractBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.plaf.basic.BasicComboBoxUI;

public class VRComboBoxUI extends BasicComboBoxUI {

	/**
	 * VREditorBorder wrapped around 2-pixel side padding painted in the text field background
	 * colour. The editor and the closed-value renderer share this one instance.
	 */
	AbstractBorder _editorBorder = new CompoundBorder(new VREditorBorder(false), new MatteBorder(0, 2, 0, 2, VRLook.textFieldBgColor));
	
	public static ComponentUI createUI( JComponent c ) {
		return new VRComboBoxUI();
	}
	
	@Override
	protected LayoutManager createLayoutManager() {
		return new LayoutManager() {
			@Override
			public void addLayoutComponent(String name, Component comp) {	
			}

			@Override
			public void removeLayoutComponent(Component comp) {				
			}

			@Override
			public Dimension preferredLayoutSize(Container parent) {
				// Size queries go back to the combo box itself rather than being computed from the
				// children.
				return ((JComboBox<?>) parent).getPreferredSize();
			}

			@Override
			public Dimension minimumLayoutSize(Container parent) {
				return ((JComboBox<?>) parent).getMinimumSize();
			}

			@Override
			public void layoutContainer(Container parent) {
				JComboBox<?> b = (JComboBox<?>) parent;
				// The arrow button starts 17 pixels from the right edge but is 18 wide, so it
				// reaches one pixel past the edge. It is 17 high at y 3.
				arrowButton.setBounds(b.getWidth() - 17, 3, 18, 17);
				// The editor always gets the same rectangle used for the displayed value.
				b.getEditor().getEditorComponent().setBounds(rectangleForCurrentValue());
			}
		};
	}
	
	protected JButton createArrowButton() {		
		JButton button = new JButton();
		button.setFocusable(false);
		button.setIcon(VRLook.comboButtonIcon);
		button.setRolloverIcon(VRLook.comboButtonRolloverIcon);
		button.setDisabledIcon(VRLook.comboButtonDisabledIcon);
		button.setBorder(null);
		button.setRolloverEnabled(true);
		return button;
	}
	
	protected void installDefaults() {
		super.installDefaults();  
		
		// The combo box itself has no border, because the frame comes from the editor and renderer
		// border.
		comboBox.setFocusable(false);
		comboBox.setBorder(null);
		comboBox.setBackground(VRLook.componentBgColor);
		comboBox.setForeground(VRLook.leftLabelInactiveFontColor);
		comboBox.setFont(VRLook.labelFont);
	}
	
	protected ComboBoxEditor createEditor() { 
	    return new BasicComboBoxEditor() {
	      protected JTextField createEditorComponent(){
	        JTextField f = new JTextField(); 
	        f.setBorder(_editorBorder);
	        f.setForeground(VRLook.leftLabelInactiveFontColor);
	        f.setBackground(VRLook.textFieldBgColor);
	        f.setFont(VRLook.labelFont);
	        return f;
	      }
	    };
	  }
	 
	 protected ListCellRenderer<Object> createRenderer() { 
	    return new ListCellRenderer<Object>() {    		    	
	    	// Each created renderer delegates to its own DefaultListCellRenderer for colours and
	    	// text, and only changes the font and border.
	    	protected DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();
	    	
	    	@Override
	    	public Component getListCellRendererComponent(JList<? extends Object> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

	    		JLabel label = (JLabel) defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
	    		label.setFont(VRLook.labelFont);
	    		// index -1 is the value shown in the closed combo box
	    		if (index == -1) {
	    			// The closed display gets the editor border so it matches the editable text
	    			// field.
	    			label.setBorder(_editorBorder);
	    		}
				return label;
	    	}
	    };	    
	  }
	 
	 @Override
	protected Rectangle rectangleForCurrentValue() {
		 // The value area is 18 high at y 2 and leaves 16 pixels for the arrow. For example, a
		 // combo 120 wide gives a value area 104 wide, while the arrow starts at x 103.
		 return new Rectangle(0, 2, comboBox.getWidth() - 16, 18);
	}

}
