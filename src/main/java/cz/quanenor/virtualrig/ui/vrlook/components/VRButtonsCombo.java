/*
 * Builds a panel holding two fixed-size buttons, one pinned to the left edge and one to the right
 * edge, both vertically centred by an inline layout manager. Callers reach the buttons through the
 * getters to set listeners or text.
 */
package cz.quanenor.virtualrig.ui.vrlook.components;

import cz.quanenor.virtualrig.tools.Utils;
import cz.quanenor.virtualrig.ui.vrlook.VRLook;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JButton;
import javax.swing.JPanel;

public class VRButtonsCombo extends JPanel {

	JButton leftButton;
	JButton rightButton;
	
	public static final int BUTTON_HEIGHT = 20;
	/**
	 * The buttons are 10 pixels wider on macOS.
	 */
	public static final int BUTTON_WIDTH = Utils.isMacOs()? 90:80;
	
	public VRButtonsCombo(String leftText, String rightText) {
		setBackground(VRLook.componentBgColor);
		leftButton = new JButton(leftText);
		rightButton = new JButton(rightText);
		add(leftButton);
		add(rightButton);
		
		this.setLayout(new LayoutManager() {

			@Override
			public void addLayoutComponent(String name, Component comp) {
			}

			@Override
			public void removeLayoutComponent(Component comp) {
			}

			@Override
			public Dimension preferredLayoutSize(Container parent) {
				// The tiny preferred and minimum sizes leave the real size to the enclosing
				// layout.
				return new Dimension(8, 8);
			}

			@Override
			public Dimension minimumLayoutSize(Container parent) {
				return new Dimension(8, 8);
			}

			@Override
			public void layoutContainer(Container parent) {
				// Centres the buttons vertically; for example, a panel 30 high gives y = (30 - 20)
				// / 2 = 5.
				int y = (parent.getHeight()-BUTTON_HEIGHT)/2;
				// The right button is placed relative to the current width. For example, a width
				// of 200 with 80-wide buttons puts it at x 120.
				rightButton.setBounds(parent.getWidth() - BUTTON_WIDTH, y, BUTTON_WIDTH, BUTTON_HEIGHT);
				leftButton.setBounds(0, y, BUTTON_WIDTH, BUTTON_HEIGHT);
			}
		});
	}
	
	public JButton getLeftButton() {
		return leftButton;
	}
	
	public JButton getRightButton() {
		return rightButton;
	}

}
