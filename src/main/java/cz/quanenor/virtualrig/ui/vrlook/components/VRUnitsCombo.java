/*
 * Pairs a spinner for a value with a combo box for its unit: the spinner is 59 pixels wide at the
 * left, and the combo is 67 pixels wide against the right edge. The combo starts empty, and the
 * caller fills it through getComboBox. setEnabled forwards the flag to both children rather than
 * to the panel itself.
 */
package cz.quanenor.virtualrig.ui.vrlook.components;

import cz.quanenor.virtualrig.tools.Utils;
import cz.quanenor.virtualrig.ui.vrlook.VRLook;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;

public class VRUnitsCombo extends JPanel {

    JSpinner editor;
    JComboBox<Object> comboBox;

    public VRUnitsCombo() {
        this(new JSpinner());
    }

    public VRUnitsCombo(JSpinner spinner) {
        setBackground(VRLook.componentBgColor);
        editor = spinner;
        comboBox = new JComboBox<>();
        add(editor);
        add(comboBox);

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
                int comboWidth = 67;
                // Whatever space the two fixed widths leave lies between them: in a 140-pixel
                // panel the spinner covers 0 to 59 and the combo 73 to 140, and below 126 pixels
                // they overlap.
                comboBox.setBounds(parent.getWidth()-comboWidth, 0, comboWidth, parent.getHeight());
                int editorWidth = 59;
                editor.setBounds(0, 0, editorWidth, parent.getHeight());
            }
        });
    }

    public JSpinner getSpinner() {
        return editor;
    }

    public JComboBox<Object> getComboBox() {
        return comboBox;
    }

    public void setEnabled(boolean enableFlag) {
        // super.setEnabled is not called, so isEnabled on this panel keeps its previous value.
        Utils.setEnabled(editor, enableFlag);
        Utils.setEnabled(comboBox, enableFlag);
    }

}
