/*
 * Builds the Overlay image group of the settings panel and keeps its controls in step with the
 * project's overlay settings. The chooser's button opens an open-file dialog and hands the chosen
 * path to the parent frame. The checkboxes, the opacity slider and the Remove button share one
 * listener that passes their events to controlStateChanged. The overrides load the controls from
 * the project's settings, write them back, restore the defaults, and enable each control by
 * whether overlays are supported, an image is loaded and the overlay is switched on. Opacity is a
 * fraction in the settings and a whole percent on the slider.
 */
package cz.quanenor.virtualrig.ui;

import cz.quanenor.virtualrig.core.Config;
import cz.quanenor.virtualrig.core.Project;
import cz.quanenor.virtualrig.core.ProjectSettings;
import cz.quanenor.virtualrig.tools.Utils;
import cz.quanenor.virtualrig.ui.vrlook.components.VRButtonsCombo;
import cz.quanenor.virtualrig.ui.vrlook.components.VRFileChooser;
import cz.quanenor.virtualrig.ui.vrlook.components.VRLabelSliderCombo;
import cz.quanenor.virtualrig.ui.vrlook.components.VRPanel;
import cz.quanenor.virtualrig.ui.vrlook.components.internal.VRGroupItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.EventObject;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Settings group - Overlay image: an image shown over the project's image at a set opacity, and
 * optionally added to the render.
 */
public class OverlayImageSettingsGroup extends SettingsGroupBase
{
    private final VRFileChooser _fileChooser;
    private final JCheckBox _checkBoxEnabled;
    private final JCheckBox _checkBoxScaleToFit;
    private final JCheckBox _checkBoxAddToRender;
    private final VRLabelSliderCombo _opacityCombo;
    /**
     * The slider inside _opacityCombo, kept for direct access; its value is the opacity in
     * percent, and the combo's label shows that value with a percent sign.
     */
    private final JSlider _sliderOpacity;
    private final JButton _buttonRemove;
    private final JButton _buttonReset;

    public OverlayImageSettingsGroup(VirtualRigFrame parentFrame, VRPanel panel)
    {
        super(parentFrame, panel, "OVERLAY IMAGE");

        _fileChooser = new VRFileChooser(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                chooseOverlayImage();
            }
        });
        // The text field is read-only: a path gets in only through the dialog, and
        // updateControlsHook shows just its file name.
        _fileChooser.getTextField().setEditable(false);
        _fileChooser.setToolTipText("The overlay image file.");

        ActionListener changed = new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                controlStateChanged(e);
            }
        };
        _checkBoxEnabled = new JCheckBox();
        _checkBoxEnabled.setFocusable(false);
        _checkBoxEnabled.setToolTipText("If checked, the overlay image is displayed over the project's image.");
        _checkBoxEnabled.addActionListener(changed);
        _checkBoxScaleToFit = new JCheckBox();
        _checkBoxScaleToFit.setFocusable(false);
        _checkBoxScaleToFit.setToolTipText("If checked, the overlay image is stretched over the whole project's image.");
        _checkBoxScaleToFit.addActionListener(changed);
        _checkBoxAddToRender = new JCheckBox();
        _checkBoxAddToRender.setFocusable(false);
        _checkBoxAddToRender.setToolTipText("If checked, the overlay image is added to the rendered image.");
        _checkBoxAddToRender.addActionListener(changed);

        _opacityCombo = new VRLabelSliderCombo();
        _sliderOpacity = _opacityCombo.getSlider();
        // The bounds are the settings' opacity limits scaled by 100, so an opacity of 0.5 sits at
        // slider value 50.
        _sliderOpacity.setMinimum((int) (ProjectSettings.MIN_OVERLAY_IMAGE_OPACITY * 100));
        _sliderOpacity.setMaximum((int) (ProjectSettings.MAX_OVERLAY_IMAGE_OPACITY * 100));
        _sliderOpacity.setFocusable(false);
        _sliderOpacity.setToolTipText("Opacity of the overlay image.");
        _sliderOpacity.addChangeListener(new ChangeListener() {
            @Override public void stateChanged(ChangeEvent e) {
                // The label follows every slider move before the change is passed on, so it shows
                // the percent being set.
                _opacityCombo.getLabel().setText(_sliderOpacity.getValue() + "%");
                controlStateChanged(e);
            }
        });

        VRGroupItem buttonsGroupItem = new VRGroupItem();
        VRButtonsCombo buttonsCombo = new VRButtonsCombo("Reset", "Remove");
        _buttonReset = buttonsCombo.getLeftButton();
        _buttonReset.setToolTipText(RESET_BUTTON_TOOLTIP);
        _buttonReset.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                resetToDefault(false);
            }
        });
        _buttonRemove = buttonsCombo.getRightButton();
        _buttonRemove.setToolTipText("Removes the overlay image from the project.");
        // Remove shares the change listener with the checkboxes, so saveToProject recognises it by
        // the event's source.
        _buttonRemove.addActionListener(changed);
        buttonsGroupItem.addComponent(buttonsCombo);

        addItem("Image file", _fileChooser);
        addItem("Enabled", _checkBoxEnabled);
        addItem(SUBITEM_PREFIX + "Scale to fit", _checkBoxScaleToFit);
        addItem(SUBITEM_PREFIX + "Add to render", _checkBoxAddToRender);
        addItem(SUBITEM_PREFIX + "Opacity", _opacityCombo);
        addItem(buttonsGroupItem);
    }

    private void chooseOverlayImage()
    {
        // An already open file dialog makes this a no-op, so a second click cannot stack another
        // dialog.
        if (Utils.isFileDialogShowing())
            return;
        Project project = _parent.getProject();
        if (project == null)
        {
            // With no project there is nothing to attach an image to; the controls are refreshed
            // and the dialog is not shown.
            _parent.updateControls();
            return;
        }
        // The dialog starts at the current overlay image's path, else at the last used directory
        // from the user preferences, else with no folder.
        String folder = project.getOverlayImagePath() != null ? project.getOverlayImagePath()
            : Config.getUserPreference(Config.LAST_ACTION_DIRECTORY_PREF_KEY, null);
        String path = Utils.showOpenFileDialog(this, "Choose overlay image", Config.SUPPORTED_IMAGES_FILTER, folder);
        // A null path from the dialog leaves the project unchanged.
        if (path != null)
            _parent.changeImageAsync(true, path, false);
    }

    @Override
    protected void loadFromProject(Project project)
    {
        ProjectSettings settings = project.getSettings();
        _checkBoxEnabled.setSelected(settings.isOverlayImageEnabled());
        _checkBoxScaleToFit.setSelected(settings.getOverlayImageScaleToFit());
        _checkBoxAddToRender.setSelected(settings.getOverlayImageAddToRender());
        // Rounding instead of truncating keeps small values right: 0.29 * 100 is
        // 28.999999999999996 in double, which Math.round gives as 29 where a plain cast would give
        // 28.
        _sliderOpacity.setValue((int) Math.round(settings.getOverlayImageOpacity() * 100));
        // Set here as well because setValue fires no change event when the value is already the
        // same, and then the listener would not update the label.
        _opacityCombo.getLabel().setText(_sliderOpacity.getValue() + "%");
    }

    @Override
    protected void saveToProject(Project project, EventObject e)
    {
        // Removal clears the overlay image and returns before the checkbox and slider values are
        // written.
        if (e.getSource() == _buttonRemove)
        {
            project.resetOverlayImage();
            project.setModified(true);
            return;
        }
        ProjectSettings settings = project.getSettings();
        settings.setOverlayImageEnabled(_checkBoxEnabled.isSelected());
        settings.setOverlayImageScaleToFit(_checkBoxScaleToFit.isSelected());
        settings.setOverlayImageAddToRender(_checkBoxAddToRender.isSelected());
        // Percent back to a fraction: slider value 75 is stored as 0.75.
        settings.setOverlayImageOpacity(_sliderOpacity.getValue() / 100.0);
    }

    @Override
    protected void resetToDefaults(Project project)
    {
        // Restores the four overlay settings to their defaults; the overlay image path is left as
        // it is.
        ProjectSettings settings = project.getSettings();
        settings.setOverlayImageEnabled(ProjectSettings.DEFAULT_OVERLAY_IMAGE_ENABLED);
        settings.setOverlayImageScaleToFit(ProjectSettings.DEFAULT_OVERLAY_IMAGE_SCALE_TO_FIT);
        settings.setOverlayImageAddToRender(ProjectSettings.DEFAULT_OVERLAY_IMAGE_ADD_TO_RENDER);
        settings.setOverlayImageOpacity(ProjectSettings.DEFAULT_OVERLAY_IMAGE_OPACITY);
    }

    @Override
    protected void updateControlsHook(Project project)
    {
        String path = project.getOverlayImagePath();
        String text = path != null ? new File(path).getName() : "";
        // Setting the text only when it differs keeps the field's content from being rewritten on
        // every update.
        if (!text.equals(_fileChooser.getTextField().getText()))
            _fileChooser.getTextField().setText(text);
        _fileChooser.getTextField().setToolTipText(path);

        // Each level requires the one before: overlays supported and group enabled, then an image
        // path, then the Enabled checkbox. With an image loaded and Enabled unchecked, only the
        // chooser button, the Enabled checkbox and Remove are active.
        boolean enabled = isEnabled() && Config.IS_OVERLAY_IMAGE_SUPPORTED;
        boolean hasImage = enabled && path != null;
        boolean controlsEnabled = hasImage && _checkBoxEnabled.isSelected();
        Utils.setEnabled(_fileChooser.getButton(), enabled);
        Utils.setEnabled(_checkBoxEnabled, hasImage);
        Utils.setEnabled(_checkBoxScaleToFit, controlsEnabled);
        Utils.setEnabled(_checkBoxAddToRender, controlsEnabled);
        Utils.setEnabled(_sliderOpacity, controlsEnabled);
        Utils.setEnabled(_buttonRemove, hasImage);
        // Reset depends only on the group being enabled, not on overlay support or a loaded image.
        Utils.setEnabled(_buttonReset, isEnabled());
    }
}
