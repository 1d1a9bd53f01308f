/*
 * Combines a spinner and a "Default" button in one panel, with the spinner fixed at 67 pixels wide
 * on the left and the button taking the rest of the width. The layout reports only an 8x8 size, so
 * the enclosing container decides the actual size.
 */
package cz.quanenor.virtualrig.ui.vrlook.components;

import cz.quanenor.virtualrig.ui.vrlook.VRLook;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSpinner;

public class VRSpinnerButtonCombo extends JPanel {

    JSpinner spinner;
    JButton button;
    int _spinnerWidth = 67;
    int _buttonHeightOffset = 2;

    public VRSpinnerButtonCombo() {
        setBackground(VRLook.componentBgColor);
        spinner = new JSpinner();
        button = new JButton("Default");
        add(spinner);
        add(button);

        setLayout(new LayoutManager() {
            public void addLayoutComponent(String name, Component comp) {    }
            public void removeLayoutComponent(Component comp) {    }

            public Dimension preferredLayoutSize(Container parent) {
                return new Dimension(8, 8);
            }

            public Dimension minimumLayoutSize(Container parent) {
                return new Dimension(8, 8);
            }

            public void layoutContainer(Container parent) {
                // The button is inset 2 pixels at top and bottom, so it is shorter than the
                // spinner; a 150x24 panel gives it bounds (67, 2, 83, 20) and the spinner (0, 0,
                // 67, 24).
                button.setBounds(_spinnerWidth, _buttonHeightOffset, parent.getWidth()-_spinnerWidth, parent.getHeight()-(_buttonHeightOffset*2));
                spinner.setBounds(0, 0, _spinnerWidth, parent.getHeight());
            }
        });
    }

    public JSpinner getSpinner() {
        return spinner;
    }

    public JButton getButton() {
        return button;
    }

}
