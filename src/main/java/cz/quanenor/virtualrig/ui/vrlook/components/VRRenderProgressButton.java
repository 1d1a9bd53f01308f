/*
 * Lays out a caller-supplied progress bar and button side by side on one row, each 20 pixels tall
 * and centred vertically, with the button's right edge fixed at x = 258. The panel only positions
 * the two components, and the getters hand them back to the caller.
 */
package cz.quanenor.virtualrig.ui.vrlook.components;

import cz.quanenor.virtualrig.ui.vrlook.VRLook;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class VRRenderProgressButton extends JPanel {

    JProgressBar _progressBar;
    JButton _button;

    public VRRenderProgressButton(JProgressBar progressBar, JButton button) {
        setBackground(VRLook.componentBgColor);
        _progressBar = progressBar;
        _button = button;
        add(progressBar);
        add(button);

        // The layout ignores add and remove calls and reports only an 8x8 size, so the enclosing
        // layout has to give this panel its real size.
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
                int h = 20;
                // With a panel height of 30, y = (30 - 20) / 2 = 5; a panel shorter than 20 gives
                // a negative y, and both components are clipped.
                int y = (parent.getHeight()-h)/2;
                // The progress bar ends 4 pixels before the button starts, and the button ends at
                // 258 whatever VRButtonsCombo.BUTTON_WIDTH is.
                int progressBarWidth = 254-VRButtonsCombo.BUTTON_WIDTH;
                int buttonX = 258-VRButtonsCombo.BUTTON_WIDTH;
                _progressBar.setBounds(0, y, progressBarWidth, h);
                _button.setBounds(buttonX, y, VRButtonsCombo.BUTTON_WIDTH, h);
            }
        });
    }

    public JProgressBar getProgressBar() {
        return _progressBar;
    }

    public JButton getButton() {
        return _button;
    }
}
