/*
 * Replaces the spinner's look with borderless arrow buttons drawn from VRLook icons, plus its own
 * layout that stacks the two buttons to the right of the editor. The base class calls
 * createNextButton, createPreviousButton and createLayout while installing the UI. The button
 * factories keep references to the buttons so hideBorders can later switch on their edge
 * overpainting and give the text field a matching border. VRSpinnerLayoutManager learns the three
 * children from the names they are added under.
 */
package cz.quanenor.virtualrig.ui.vrlook.components;

import cz.quanenor.virtualrig.ui.vrlook.VRLook;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.border.MatteBorder;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSpinnerUI;

public class VRSpinnerUI extends BasicSpinnerUI {

    /**
     * Button column width, and the height of the lower button; the upper button is one pixel
     * taller.
     */
    static final int buttonW = 17;
    static final int buttonH = 8;

    SpinnerButton nextButton;
    SpinnerButton previousButton;

    public static ComponentUI createUI(JComponent c) {
        return new VRSpinnerUI();
    }

    protected void installDefaults() {
        super.installDefaults();
        spinner.setBorder(null);
        spinner.setOpaque(false);
    }

    protected LayoutManager createLayout() {
        return new VRSpinnerLayoutManager();
    }

    protected class SpinnerButton extends JButton {

        public static final int UP = 1;
        public static final int DOWN = 2;

        int type;

        /**
         * When true, paint overdraws some edge pixels in the spinner's background color;
         * hideBorders sets it.
         */
        boolean bordersHack = false;

        public SpinnerButton(int type) {
            super();
            this.type = type;
            // A value of "false" for these properties stops VRToggleButtonUI from painting its
            // selected and rollover backgrounds, so only the icon changes on hover.
            this.putClientProperty("VRToggleButtonSelectionPainted", "false");
            this.putClientProperty("VRToggleButtonRolloverPainted", "false");
            setFocusable(false);
            setBorder(null);
            setBorderPainted(false);
            if(type == UP) {
                this.setIcon(VRLook.spinnerUpIcon);
                this.setRolloverIcon(VRLook.spinnerUpRolloverIcon);
                this.setDisabledIcon(VRLook.spinnerUpDisabledIcon);
            } else {
                this.setIcon(VRLook.spinnerDownIcon);
                this.setRolloverIcon(VRLook.spinnerDownRolloverIcon);
                this.setDisabledIcon(VRLook.spinnerDownDisabledIcon);
            }
            this.setRolloverEnabled(true);
            this.setFocusPainted(false);
            this.setBackground(VRLook.componentBgColor);
            this.setOpaque(true);
        }

        public void setBordersHack(boolean bordersHack) {
            this.bordersHack = bordersHack;
        }

        public void paint(Graphics g) {
            // The overdrawing runs after the normal paint so its pixels end up on top.
            super.paint(g);
            if(bordersHack) {
                Graphics2D g2 = (Graphics2D) g;
                VRLook.setGraphicsProperties(g2);
                g2.setColor(spinner.getBackground());
                if(type == UP) {
                    // Up button: blanks the top row, a 1x2 spot beside the top-right corner, and
                    // the rightmost column; the 10-row column is clipped to the button's 9-pixel
                    // height.
                    g2.fillRect(0, 0, buttonW, 1);
                    g2.fillRect(buttonW - 2, 0, 1, 2);
                    g2.fillRect(buttonW - 1, 0, 1, 10);
                } else {
                    // Down button: blanks the bottom row, a 2x2 bottom-right corner, and the right
                    // column above that corner.
                    g2.fillRect(0, buttonH - 1, buttonW, 1);
                    g2.fillRect(buttonW - 2, buttonH - 2, 2, 2);
                    g2.fillRect(buttonW - 1, 0, 1, buttonH - 2);
                }
            }
        }

    }

    protected Component createNextButton() {
        SpinnerButton b = new SpinnerButton(SpinnerButton.UP);
        // The base class's listeners make pressing this button step the spinner's value forward.
        installNextButtonListeners(b);
        nextButton = b;
        return b;
    }

    protected Component createPreviousButton() {
        SpinnerButton b = new SpinnerButton(SpinnerButton.DOWN);
        installPreviousButtonListeners(b);
        previousButton = b;
        return b;
    }

    /**
     * Dereferences both stored buttons, so it must run after the UI has created them, and the cast
     * requires the editor to be a JSpinner.DefaultEditor. The text field gets a 1-pixel border in
     * the spinner's background on top, left and bottom, and none on the right where the buttons
     * sit.
     */
    public void hideBorders() {
        ((JSpinner.DefaultEditor)spinner.getEditor()).getTextField().setBorder(new MatteBorder(1,1,1,0, spinner.getBackground()));
        nextButton.setBordersHack(true);
        previousButton.setBordersHack(true);
    }

    public class VRSpinnerLayoutManager implements LayoutManager {

        /**
         * These fields shadow the outer nextButton and previousButton and are set only through
         * addLayoutComponent.
         */
        private Component nextButton = null;
        private Component previousButton = null;
        private Component editor = null;

        public void addLayoutComponent(String s, Component c) {
            // The strings match the constraints BasicSpinnerUI uses when adding its children; any
            // other name is ignored.
            if ("Next".equals(s)) nextButton = c;
            else if ("Previous".equals(s)) previousButton = c;
            else if ("Editor".equals(s)) editor = c;
        }

        public void removeLayoutComponent(Component c) {
            if (c == nextButton) nextButton = null;
            else if (c == previousButton) previousButton = null;
            else if (c == editor) editor = null;
        }

        public Dimension preferredLayoutSize(Container parent) {
            return new Dimension(8, 8);
        }

        public Dimension minimumLayoutSize(Container parent) {
            return new Dimension(8, 8);
        }

        public void layoutContainer(Container parent) {
            // The editor takes all of the width except the 17-pixel button column.
            int w = parent.getWidth() - buttonW;
            int h = 18;
            // For a 24-pixel-tall spinner, buttonY = 4 + (24 - 18 - 6) / 2 = 4: the editor spans
            // rows 3 to 20, the up button rows 4 to 12, and the down button rows 13 to 20.
            int buttonY = 4 + ((parent.getHeight() - h - 6) / 2);
            // All three children must already be registered, since none of them is checked for
            // null here.
            editor.setBounds(0, buttonY - 1, w, h);
            nextButton.setBounds(editor.getX() + w, buttonY, buttonW, buttonH + 1);
            previousButton.setBounds(editor.getX() + w, buttonY + buttonH + 1, buttonW, buttonH);
        }

    }

}
