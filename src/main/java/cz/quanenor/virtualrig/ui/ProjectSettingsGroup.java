/*
 * Builds the project-settings panel and keeps it in step with the ProjectSettings of the current
 * project. The panel holds three color buttons, a speed spinner, a margin-blur combo box, a
 * real-time preview check box and a reset button. loadFromProject copies the settings into the
 * controls, while saveToProject copies back only the spinner, combo box and check box. Colors skip
 * that path: each color button opens a chooser dialog whose listeners write the settings directly.
 * The dialog previews colors live, takes one undo snapshot on confirm, and on cancel restores the
 * old color and the project's modified flag.
 */
package cz.quanenor.virtualrig.ui;

import cz.quanenor.virtualrig.core.Project;
import cz.quanenor.virtualrig.core.ProjectSettings;
import cz.quanenor.virtualrig.tools.Utils;
import cz.quanenor.virtualrig.ui.vrlook.components.VRPanel;
import cz.quanenor.virtualrig.ui.vrlook.components.internal.VRGroupItem;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ProjectSettingsGroup extends SettingsGroupBase {

    /**
     * Each color button shows its color as its background. buttonColorActionPerformed tells the
     * three apart by comparing the event source to these fields by identity, and only these three
     * buttons register that handler.
     */
    private final JButton _buttonVectorsColor = new JButton();
    private final JButton _buttonBlurrersColor;
    private final JButton _buttonSelectionColor;

    private final JSpinner _spinnerSpeedCoefficient;
    private final JComboBox<String> _comboBoxMarginBlur;

    private final JCheckBox _checkBoxRealtimePreview;

    private final VRGroupItem _resetGroupItem;
    private final JButton _buttonReset;

    public ProjectSettingsGroup(VirtualRigFrame parentFrame, VRPanel panel) {
        super(parentFrame, panel, "PROJECT SETTINGS");

        // Init _buttonVectorsColor
        _buttonVectorsColor.setToolTipText("Change color of vectors.");
        _buttonVectorsColor.setFocusable(false);
        _buttonVectorsColor.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                buttonColorActionPerformed(e);
            }
        });

        // Init _buttonBlurrersColor
        _buttonBlurrersColor = new JButton();
        _buttonBlurrersColor.setToolTipText("Change color of blurrers.");
        _buttonBlurrersColor.setFocusable(false);
        _buttonBlurrersColor.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                buttonColorActionPerformed(e);
            }
        });

        // Init _buttonSelectionColor
        _buttonSelectionColor = new JButton();
        _buttonSelectionColor.setToolTipText("Change color of selected objects.");
        _buttonSelectionColor.setFocusable(false);
        _buttonSelectionColor.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) { buttonColorActionPerformed(e);
            }
        });

        // Init _spinnerSpeedCoefficient
        _spinnerSpeedCoefficient = new JSpinner();
        // The model is built from double arguments, so it yields Double values, which the cast in
        // saveToProject relies on. It starts at 0.5 and steps by 0.05 within -99 to 99.
        _spinnerSpeedCoefficient.setModel(new SpinnerNumberModel(0.5, -99.0, 99.0, 0.05));
        // The pattern shows two decimals to match the 0.05 step, e.g. 0.55.
        _spinnerSpeedCoefficient.setEditor(new JSpinner.NumberEditor(_spinnerSpeedCoefficient, "0.00"));
        _spinnerSpeedCoefficient.setToolTipText("<html>This multiplicative coefficient allows you to extend or reduce the length of " +
                "all vectors globally. <br/>If the value is 1.0, the vector length is as displayed in the editor.");
        // Every value change, typed or stepped, is passed to controlStateChanged, as are the
        // combo-box and check-box actions below.
        _spinnerSpeedCoefficient.addChangeListener(new ChangeListener() {
            @Override public void stateChanged(ChangeEvent e) {
                controlStateChanged(e);
            }
        });

        // Init _comboBoxMarginBlur
        _comboBoxMarginBlur = new JComboBox<>(new String[]{"None", "Last pixel", "Mirror" });
        _comboBoxMarginBlur.setEditable(false);
        _comboBoxMarginBlur.setToolTipText("<html>Near the edges of the image there are not enough pixels to generate the blur " +
                "effect. <br />Here you can specify how the missing pixels should be approximated.");
        _comboBoxMarginBlur.setFocusable(false);
        _comboBoxMarginBlur.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                controlStateChanged(e);
            }
        });

        _checkBoxRealtimePreview = new JCheckBox();
        _checkBoxRealtimePreview.setFocusable(false);
        _checkBoxRealtimePreview.setToolTipText("If checked, a render preview is displayed in the workspace.");
        _checkBoxRealtimePreview.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                controlStateChanged(e);
            }
        });

        _resetGroupItem = new VRGroupItem();
        _buttonReset = new JButton("Reset");
        _buttonReset.setToolTipText("Resets the settings in this group to their defaut values.");
        // The reset button writes no settings itself; it only calls resetToDefault with false.
        _buttonReset.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                resetToDefault(false);
            }
        });
        _resetGroupItem.addComponent(_buttonReset);
        _resetGroupItem.setPrefferedComponentWidth(80);

        // The color buttons get a 60-pixel preferred width and the spinner 59; the combo box and
        // check box keep whatever width addItem gives them.
        addItem("Vector color", _buttonVectorsColor).setPrefferedComponentWidth(60);
        addItem("Blurrer color", _buttonBlurrersColor).setPrefferedComponentWidth(60);
        addItem("Selection color", _buttonSelectionColor).setPrefferedComponentWidth(60);
        addItem("Speed coeficient", _spinnerSpeedCoefficient).setPrefferedComponentWidth(59);

        // Only the label text depends on the platform; macOS gets the shorter "Margin approx".
        if (Utils.isMacOs()) addItem("Margin approx", _comboBoxMarginBlur);
        else addItem("Margin approximation", _comboBoxMarginBlur);

        addItem("Real-time preview", _checkBoxRealtimePreview);
        addItem(_resetGroupItem);
    }

    /**
     * Pushes stored values into the controls without writing to the settings. The margin-blur
     * value is used directly as the combo-box index, so it has to lie in 0 to 2.
     */
    @Override
    protected void loadFromProject(Project project) {
        ProjectSettings settings = project.getSettings();
        _buttonVectorsColor.setBackground(settings.getVectorColor());
        _buttonBlurrersColor.setBackground(settings.getCurveBlurrerColor());
        _buttonSelectionColor.setBackground(settings.getSelectionColor());

        _spinnerSpeedCoefficient.setValue(settings.getSpeedCoefficient());
        _comboBoxMarginBlur.setSelectedIndex(settings.getMarginBlur());
        _checkBoxRealtimePreview.setSelected(settings.getRealtimePreview());
    }

    /**
     * Writes back only the three non-color controls, because the color-dialog listeners have
     * already written colors to the settings. The Double cast holds because the spinner model was
     * built from doubles.
     */
    @Override
    protected void saveToProject(Project project, EventObject event) {
        ProjectSettings settings = project.getSettings();
        settings.setSpeedCoefficient((Double) _spinnerSpeedCoefficient.getValue());
        settings.setMarginBlur(_comboBoxMarginBlur.getSelectedIndex());
        settings.setRealtimePreview(_checkBoxRealtimePreview.isSelected());
    }

    /**
     * Changes the settings only; the controls show the new values once loadFromProject next copies
     * them. A margin blur of 2 selects "Mirror", the third combo item, and 0.5 equals the
     * spinner's starting value.
     */
    @Override
    protected void resetToDefaults(Project project) {
        ProjectSettings settings = project.getSettings();
        settings.setVectorColor(ProjectSettings.DEFAULT_VECTOR_COLOR);
        settings.setCurveBlurrerColor(ProjectSettings.DEFAULT_CURVE_BLURRER_COLOR);
        settings.setSelectionColor(ProjectSettings.DEFAULT_SELECTION_COLOR);
        settings.setSpeedCoefficient(0.5);
        settings.setMarginBlur(2);
    }

    /**
     * Opens a color chooser for the button that fired and wires three listeners to it: a live
     * preview on change, a confirm that takes one undo snapshot, and a cancel that rolls back. It
     * returns early while a file dialog is showing; with no project it only refreshes the parent's
     * controls.
     */
    private void buttonColorActionPerformed(ActionEvent event) {
        if (Utils.isFileDialogShowing()) return;
        Project project = _parent.getProject();
        if (project == null) {
            _parent.updateControls();
            return;
        }

        // The dialog text is the button tooltip minus its final period, so "Change color of
        // vectors." becomes "Change color of vectors". The fixed text is used when the source is
        // not a JComponent.
        String tip = "Choose the color";
        if (event != null && event.getSource() instanceof JComponent) {
            tip = ((JComponent) event.getSource()).getToolTipText();
        }

        if (Utils.endsWithIgnoreCase(tip, "."))
            tip = tip.substring(0, tip.length() - 1);

        // Open ColorChooser
        final JButton button = (JButton) event.getSource();
        // These values are captured before the dialog opens, and a cancel restores them. The
        // button background stands in for the current color because the listeners always set the
        // button and the setting together.
        final Color originalColor = button.getBackground();
        final boolean wasModified = project.isModified();

        final ColorChooserDialog dialog = new ColorChooserDialog(_parent, tip, true);

        final ActionListener okListener = new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                Color color = dialog.getColor();
                // A confirmed color equal to the starting one is ignored, so no undo snapshot is
                // taken.
                if (color == null || color.equals(originalColor)) return;

                // Restore the original color so the undo snapshot captures it
                if (button == _buttonVectorsColor) project.getSettings().setVectorColor(originalColor);
                else if (button == _buttonBlurrersColor) project.getSettings().setCurveBlurrerColor(originalColor);
                else if (button == _buttonSelectionColor) project.getSettings().setSelectionColor(originalColor);

                // The live preview has already written the chosen color into the settings. Without
                // the restore above, this snapshot would record the new color rather than the old
                // one.
                project.createUndoRedoSnapshot();

                // Other buttons would match no branch here, but only the three color buttons
                // register this handler, so exactly one branch runs.
                if (button == _buttonVectorsColor) project.getSettings().setVectorColor(color);
                else if (button == _buttonBlurrersColor) project.getSettings().setCurveBlurrerColor(color);
                else if (button == _buttonSelectionColor) project.getSettings().setSelectionColor(color);

                button.setBackground(color);
                _parent.updateControls();
            }
        };

        // Load listeners
        dialog.setListeners(okListener, new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                if (Utils.isMacOs() && (e == null || e.getModifiers() == 0)) {
                    // On macOS closing the dialog without modifiers confirms the chosen color
                    okListener.actionPerformed(e);
                    return;
                }

                // Any other close is a cancel: the settings and button return to the captured
                // color, and the modified flag goes back to its value before the dialog, clearing
                // any change left by the preview.
                if (button == _buttonVectorsColor) project.getSettings().setVectorColor(originalColor);
                else if (button == _buttonBlurrersColor) project.getSettings().setCurveBlurrerColor(originalColor);
                else if (button == _buttonSelectionColor) project.getSettings().setSelectionColor(originalColor);

                button.setBackground(originalColor);
                project.setModified(wasModified);
                _parent.updateControls();
            }
        }, new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                Color color = dialog.getColor();
                if (color == null) return;

                // The flag read here is put back after the setter, so a preview alone leaves the
                // project's modified state as it was. The undo snapshot waits for confirm.
                boolean modified = project.isModified();
                if (button == _buttonVectorsColor) project.getSettings().setVectorColor(color);
                else if (button == _buttonBlurrersColor) project.getSettings().setCurveBlurrerColor(color);
                else if (button == _buttonSelectionColor) project.getSettings().setSelectionColor(color);
                button.setBackground(color);
                project.setModified(modified);
                _parent.updateControls();
            }
        });

        // Show
        dialog.setColor(originalColor);
        // The dialog starts at the current color, so confirming without a change hits the equality
        // check in okListener and does nothing.
        dialog.setVisible(true);
        updateControls();
    }

    /**
     * Picks black or white to contrast with a color by comparing its weighted squared distance
     * from black with its distance from white, with green weighted most. Red (255,0,0) gives about
     * 15671 against 49354, so white. Yellow (255,255,0) gives about 60603 against 4422, so black.
     * Ties and null give white.
     */
    private static Color getContrastColor(Color color) {
        if (color == null) return Color.WHITE;

        int r = color.getRed(), g = color.getGreen(), b = color.getBlue();

        double colorSquareSum = 0.241 * r * r + 0.691 * g * g + 0.068 * b * b;
        double squareSum = 0.241 * (255 - r) * (255 - r) + 0.691 * (255 - g) * (255 - g) + 0.068 * (255 - b) * (255 - b);

        if (colorSquareSum > squareSum) return Color.BLACK;
        else return Color.WHITE;
    }

    /**
     * Enables or disables every control of the group together, following isEnabled, including both
     * the reset item and its button.
     */
    @Override
    protected void updateControlsHook(Project project) {
        boolean enabled = isEnabled();
        Utils.setEnabled(_buttonVectorsColor, enabled);
        Utils.setEnabled(_buttonBlurrersColor, enabled);
        Utils.setEnabled(_buttonSelectionColor, enabled);
        Utils.setEnabled(_spinnerSpeedCoefficient, enabled);
        Utils.setEnabled(_comboBoxMarginBlur, enabled);
        Utils.setEnabled(_checkBoxRealtimePreview, enabled);
        Utils.setEnabled(_resetGroupItem, enabled);
        Utils.setEnabled(_buttonReset, enabled);
    }
}
