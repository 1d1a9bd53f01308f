/*
 * Builds the HDRI group of the settings panel: an exposure spinner with a Default button, a
 * spherical-image check box, and a Reset button. The spinner and the check box pass user changes
 * to the inherited controlStateChanged, and the overridden hooks copy values between these
 * controls and the project's ProjectSettings. updateControlsHook enables each control from the
 * group's enabled state, whether the project is an HDR image, and a Config flag.
 */
package cz.quanenor.virtualrig.ui;

import cz.quanenor.virtualrig.core.Config;
import cz.quanenor.virtualrig.core.Project;
import cz.quanenor.virtualrig.core.ProjectSettings;
import cz.quanenor.virtualrig.tools.Utils;
import cz.quanenor.virtualrig.ui.vrlook.components.VRPanel;
import cz.quanenor.virtualrig.ui.vrlook.components.VRSpinnerButtonCombo;
import cz.quanenor.virtualrig.ui.vrlook.components.internal.VRGroupItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Settings group - HDRI: the exposure of an HDR image and the spherical image mode.
 */
public class HdrSettingsGroup extends SettingsGroupBase
{
    private final JSpinner _spinnerExposure;
    private final JButton _buttonDefaultExposure;
    private final JCheckBox _checkBoxSphereMode;
    private final VRGroupItem _resetGroupItem;
    private final JButton _buttonReset;

    public HdrSettingsGroup(VirtualRigFrame parentFrame, VRPanel panel)
    {
        super(parentFrame, panel, "HDRI SETTINGS");

        // Exposure spinner with the "Default" button
        VRSpinnerButtonCombo exposureCombo = new VRSpinnerButtonCombo();
        _spinnerExposure = exposureCombo.getSpinner();
        // The 0.5 step selects the double constructor, so the model holds Double values; the
        // (Double) casts in saveToProject and updateControlsHook depend on this.
        _spinnerExposure.setModel(new SpinnerNumberModel(ProjectSettings.DEFAULT_HDR_EXPOSURE_VALUE,
            ProjectSettings.MIN_HDR_EXPOSURE_VALUE, ProjectSettings.MAX_HDR_EXPOSURE_VALUE, 0.5));
        // The "0.0" pattern always shows exactly one decimal place.
        _spinnerExposure.setEditor(new JSpinner.NumberEditor(_spinnerExposure, "0.0"));
        _spinnerExposure.setToolTipText("<html>Exposure of the displayed and rendered HDR image in EV. ");
        _spinnerExposure.addChangeListener(new ChangeListener() {
            @Override public void stateChanged(ChangeEvent e) {
                controlStateChanged(e);
            }
        });
        _buttonDefaultExposure = exposureCombo.getButton();
        _buttonDefaultExposure.setToolTipText("Sets the exposure back to 0 EV.");
        _buttonDefaultExposure.setFocusable(false);
        _buttonDefaultExposure.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                // Setting the model value fires the spinner's change listener when the value
                // changes, so this goes through the same path as a typed change.
                _spinnerExposure.setValue(ProjectSettings.DEFAULT_HDR_EXPOSURE_VALUE);
            }
        });

        // Spherical image mode
        _checkBoxSphereMode = new JCheckBox();
        _checkBoxSphereMode.setFocusable(false);
        _checkBoxSphereMode.setToolTipText("<html>If checked, the image is a spherical panorama: the blur wraps around its left and right edges. ");
        // An ActionListener fires on user clicks but not on setSelected, so loading the project
        // into the check box does not report a change.
        _checkBoxSphereMode.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                controlStateChanged(e);
            }
        });

        _resetGroupItem = new VRGroupItem();
        _buttonReset = new JButton("Reset");
        _buttonReset.setToolTipText(RESET_BUTTON_TOOLTIP);
        _buttonReset.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                resetToDefault(false);
            }
        });
        _resetGroupItem.addComponent(_buttonReset);
        _resetGroupItem.setPrefferedComponentWidth(PREFERRED_COMPONENT_WIDTH);

        addItem("Exposure [EV]", exposureCombo);
        addItem("Spherical image", _checkBoxSphereMode);
        addItem(_resetGroupItem);
    }

    @Override
    protected void loadFromProject(Project project)
    {
        ProjectSettings settings = project.getSettings();
        _spinnerExposure.setValue(settings.getHdrExposureValue());
        // Only SPHERE_MODE_HORIZONTAL shows as checked; any other stored mode shows as unchecked.
        _checkBoxSphereMode.setSelected(settings.getSphereMode() == ProjectSettings.SPHERE_MODE_HORIZONTAL);
    }

    @Override
    protected void saveToProject(Project project, EventObject e)
    {
        ProjectSettings settings = project.getSettings();
        settings.setHdrExposureValue((Double) _spinnerExposure.getValue());
        // The mapping has two states, so a stored mode other than horizontal or none is saved back
        // as SPHERE_MODE_NONE.
        settings.setSphereMode(_checkBoxSphereMode.isSelected() ? ProjectSettings.SPHERE_MODE_HORIZONTAL : ProjectSettings.SPHERE_MODE_NONE);
    }

    @Override
    protected void resetToDefaults(Project project)
    {
        ProjectSettings settings = project.getSettings();
        settings.setHdrExposureValue(ProjectSettings.DEFAULT_HDR_EXPOSURE_VALUE);
        settings.setSphereMode(ProjectSettings.DEFAULT_SPHERE_MODE);
    }

    @Override
    protected void updateControlsHook(Project project)
    {
        // only an HDR image has an exposure
        boolean enabled = isEnabled();
        boolean exposureEnabled = enabled && project.isHdri();
        Utils.setEnabled(_spinnerExposure, exposureEnabled);
        // The Default button is enabled only when the exposure is editable and differs from the
        // default, so it stays disabled when pressing it would change nothing.
        Utils.setEnabled(_buttonDefaultExposure, exposureEnabled
            && (Double) _spinnerExposure.getValue() != ProjectSettings.DEFAULT_HDR_EXPOSURE_VALUE);
        // Spherical mode does not depend on the image being HDR; it depends only on the group
        // being enabled and on the Config flag.
        Utils.setEnabled(_checkBoxSphereMode, enabled && Config.IS_SPHERE_MODE_SUPPORTED);
        Utils.setEnabled(_resetGroupItem, enabled);
        Utils.setEnabled(_buttonReset, enabled);
    }
}
