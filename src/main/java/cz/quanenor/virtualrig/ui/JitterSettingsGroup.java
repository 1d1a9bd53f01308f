/*
 * Builds the jitter settings group: an enable checkbox, six numeric spinners, a preview of the
 * jittered curve, and a reset/random button pair. It also moves values between these controls and
 * the project's ProjectSettings. loadFromProject copies the settings into the controls,
 * saveToProject copies them back, and resetToDefaults writes fixed defaults straight into the
 * settings. Every checkbox and spinner listener forwards its event to the inherited
 * controlStateChanged. updateControlsHook enables the parameter controls only when jitter is on
 * and the group itself is enabled, and repaints the preview when the settings hash changes. The
 * random button takes an undo snapshot, randomizes the settings and reloads the controls.
 */
package cz.quanenor.virtualrig.ui;

import cz.quanenor.virtualrig.core.Project;
import cz.quanenor.virtualrig.core.ProjectSettings;
import cz.quanenor.virtualrig.tools.Utils;
import cz.quanenor.virtualrig.ui.vrlook.components.VRButtonsCombo;
import cz.quanenor.virtualrig.ui.vrlook.components.VRPanel;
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
 * Settings group - Jitter
 */
public class JitterSettingsGroup extends SettingsGroupBase
{
    // UI controls
	private final JCheckBox _checkBoxJitterEnabled;
	/**
	 * Spinners for lateral and longitudinal amplitude and frequency and the two noise parameters;
	 * every model is built from double arguments, so getValue returns a Double that saveToProject
	 * can cast to double.
	 */
	private final JSpinner _spinnerLateralAmplitude;
	private final JSpinner _spinnerLateralFrequency;
	private final JSpinner _spinnerLongitudinalAmplitude;
	private final JSpinner _spinnerLongitudinalFrequency;
	private final JSpinner _spinnerNoiseStdev;
	private final JSpinner _spinnerNoiseAutoreg;
	/**
	 * Layout row holding the reset/random pair; the two buttons are the left and right buttons of
	 * _buttonsCombo.
	 */
	private final VRGroupItem _buttonsGroupItem;
	private final VRButtonsCombo _buttonsCombo;
	private final JButton _buttonReset;
	private final JButton _buttonRandomize;
	/**
	 * Preview of the curve produced by the current jitter settings, placed in its own group item
	 * two rows high.
	 */
	private final JitterVisualizer _jitterVisualizer;
	private final VRGroupItem _jitterVisualizerGroupItem;
	
	/**
	 * Constructs JitterSettingsGroup object
	 */
	public JitterSettingsGroup(VirtualRigFrame parentFrame, VRPanel panel)
	{
	    super(parentFrame, panel, "JITTER EFFECT");	    
		
		// Enable checkbox
		_checkBoxJitterEnabled = new JCheckBox();
		_checkBoxJitterEnabled.setEnabled(true);
		_checkBoxJitterEnabled.setToolTipText("<html>Jitter effect simulates vibrations of the camera rig. ");
		// The checkbox uses an ActionListener, which fires on user clicks but not on setSelected,
		// so loadFromProject does not reach controlStateChanged through this control.
		_checkBoxJitterEnabled.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				controlStateChanged(e);
			}
		});
		
		// Lateral amplitude of the simple vibrations applied to the curve
		_spinnerLateralAmplitude = new JSpinner();
		_spinnerLateralAmplitude.setEnabled(true);
		// Range 0 to 1 in steps of 0.005, starting at 0.03; this start value repeats the one
		// written by resetToDefaults, so the two must change together.
		_spinnerLateralAmplitude.setModel(	new SpinnerNumberModel(
												0.03, 0.0, 1.0, 0.005));
		// The three-decimal pattern shows each step exactly, e.g. one click up from 0.03 displays
		// 0.035.
		_spinnerLateralAmplitude.setEditor(	new JSpinner.NumberEditor(
												_spinnerLateralAmplitude, "0.000"));
		_spinnerLateralAmplitude.setToolTipText("<html>The magnitude of vertical vibrations. ");
		// Spinner change listeners also fire when setValue changes the value in code, as
		// loadFromProject does, so controlStateChanged sees those updates too.
		_spinnerLateralAmplitude.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				controlStateChanged(e);
			}
		});
		
		// Lateral frequency of the simple vibrations applied to the curve
		_spinnerLateralFrequency = new JSpinner();
		_spinnerLateralFrequency.setEnabled(true);
		// Range 0 to 5 in steps of 0.05, default 1.8 as in resetToDefaults.
		_spinnerLateralFrequency.setModel(	new SpinnerNumberModel(
												1.8, 0.0, 5.0, 0.05));
		_spinnerLateralFrequency.setEditor(	new JSpinner.NumberEditor(
												_spinnerLateralFrequency, "0.000"));
		_spinnerLateralFrequency.setToolTipText("<html>The number of vertical vibrations. ");
		_spinnerLateralFrequency.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				controlStateChanged(e);
			}
		});
		
		// Longitudinal amplitude of the simple vibrations applied to the curve
		_spinnerLongitudinalAmplitude = new JSpinner();
		_spinnerLongitudinalAmplitude.setEnabled(true);
		_spinnerLongitudinalAmplitude.setModel(	new SpinnerNumberModel(
														0.03,
														0.0, 1.0, 0.005));
		_spinnerLongitudinalAmplitude.setEditor(	new JSpinner.NumberEditor(
														_spinnerLongitudinalAmplitude, "0.000"));
		_spinnerLongitudinalAmplitude.setToolTipText("<html>The magnitude of horizontal vibrations. ");
		_spinnerLongitudinalAmplitude.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				controlStateChanged(e);
			}
		});
		
		// Longitudinal frequency of the simple vibrations applied to the curve
		_spinnerLongitudinalFrequency = new JSpinner();
		_spinnerLongitudinalFrequency.setEnabled(true);
		// Default 1.0, lower than the lateral 1.8, again matching resetToDefaults.
		_spinnerLongitudinalFrequency.setModel(	new SpinnerNumberModel(
														1.0,
														0.0, 5.0, 0.05));
		_spinnerLongitudinalFrequency.setEditor(	new JSpinner.NumberEditor(
														_spinnerLongitudinalFrequency, "0.000"));
		_spinnerLongitudinalFrequency.setToolTipText("<html>The number of horizontal vibrations. ");
		_spinnerLongitudinalFrequency.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				controlStateChanged(e);
			}
		});
		
		// Standard deviation of the Gaussian noise
		_spinnerNoiseStdev = new JSpinner();
		_spinnerNoiseStdev.setEnabled(true);
		// Noise level capped at 0.5 in steps of 0.01, default 0.1.
		_spinnerNoiseStdev.setModel(	new SpinnerNumberModel(
												0.1, 0.0, 0.5, 0.01));
		_spinnerNoiseStdev.setEditor(	new JSpinner.NumberEditor(
												_spinnerNoiseStdev, "0.000"));
		_spinnerNoiseStdev.setToolTipText("<html>Magnitude of noise in vibrations. ");
		_spinnerNoiseStdev.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				controlStateChanged(e);
			}
		});		

		// Autoregressive coefficient of the noise
		_spinnerNoiseAutoreg = new JSpinner();
		_spinnerNoiseAutoreg.setEnabled(true);
		// Coefficient kept between 0 and 1 in steps of 0.05, default 0.8.
		_spinnerNoiseAutoreg.setModel(	new SpinnerNumberModel(
												0.8, 0.0, 1.0, 0.05));
		_spinnerNoiseAutoreg.setEditor(	new JSpinner.NumberEditor(
												_spinnerNoiseAutoreg, "0.000"));
		_spinnerNoiseAutoreg.setToolTipText("<html>Autoregressive coefficient of noise in vibrations. ");
		_spinnerNoiseAutoreg.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				controlStateChanged(e);
			}
		});		

		// Set controls defaults
		_spinnerLateralAmplitude.setEnabled(false);
		// Together with the line above, these calls turn every parameter spinner off despite the
		// setEnabled(true) at creation, so they stay inactive until updateControlsHook finds
		// jitter enabled.
		_spinnerLateralFrequency.setEnabled(false);
		_spinnerLongitudinalAmplitude.setEnabled(false);
		_spinnerLongitudinalFrequency.setEnabled(false);
		_spinnerNoiseStdev.setEnabled(false);
		_spinnerNoiseAutoreg.setEnabled(false);

		// Add the controls and texts into the UI layout
		addItem("Enabled", _checkBoxJitterEnabled);
		// The leading spaces indent the parameter labels under the Enabled row; each spinner gets
		// a preferred width of 59 through the item that addItem returns.
		addItem("   Lateral amplitude", _spinnerLateralAmplitude).setPrefferedComponentWidth(59);
		addItem("   Lateral frequency", _spinnerLateralFrequency).setPrefferedComponentWidth(59);
		addItem("   Longit. amplitude", _spinnerLongitudinalAmplitude).setPrefferedComponentWidth(59);
		addItem("   Longit. frequency", _spinnerLongitudinalFrequency).setPrefferedComponentWidth(59);
		addItem("   Noise level", _spinnerNoiseStdev).setPrefferedComponentWidth(59);
		addItem("   Noise memory", _spinnerNoiseAutoreg).setPrefferedComponentWidth(59);

		// Jitter visualizer
		_jitterVisualizer = new JitterVisualizer(_parent);		
		// The preview is wrapped in its own group item so that setHeightRows can give it two rows.
		_jitterVisualizerGroupItem = new VRGroupItem();
		_jitterVisualizerGroupItem.addComponent(_jitterVisualizer);
		_jitterVisualizerGroupItem.setHeightRows(2);
		addItem(_jitterVisualizerGroupItem);
				
        // Reset and randomize buttons
		_buttonsGroupItem = new VRGroupItem();
		_buttonsCombo = new VRButtonsCombo("Reset", "Random");
		// Both buttons come from the combo, left for reset and right for randomize; they start
		// enabled here and later follow controlsEnabled in updateControlsHook.
		_buttonReset = _buttonsCombo.getLeftButton();
		_buttonReset.setToolTipText("Resets the settings in this group to their defaut values.");
		Utils.setEnabled(_buttonReset, true);

		_buttonRandomize = _buttonsCombo.getRightButton();
		_buttonRandomize.setToolTipText("Randomizes the jitter settings, maybe you'll find what you're looking for.");
		Utils.setEnabled(_buttonRandomize, true);
		
		_buttonReset.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The reset button goes through the inherited resetToDefault(false) rather than
				// calling resetToDefaults directly.
				resetToDefault(false);
			}
		});

		_buttonRandomize.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				randomizeJitterSettings();
			}
		});
		
		_buttonsGroupItem.addComponent(_buttonsCombo);
		addItem(_buttonsGroupItem);
	}
	
	/**
	 * Loads the parameters from the project into the UI controls
	 */
	protected void loadFromProject(Project project)
	{	
		// Each spinner's setValue fires its change listener; the preview is repainted last so it
		// reflects all the loaded values.
		ProjectSettings settings = project.getSettings();
		
		_checkBoxJitterEnabled.setSelected(settings.isJitterEnabled());
		_spinnerLateralAmplitude.setValue(settings.getJitterLateralAmplitude());
		_spinnerLateralFrequency.setValue(settings.getJitterLateralFrequency());
		_spinnerLongitudinalAmplitude.setValue(settings.getJitterLongitudinalAmplitude());
		_spinnerLongitudinalFrequency.setValue(settings.getJitterLongitudinalFrequency());
		_spinnerNoiseStdev.setValue(settings.getJitterNoiseStdev());
		_spinnerNoiseAutoreg.setValue(settings.getJitterNoiseAutoreg());
		_jitterVisualizer.repaint();
	}
	
	/**
	 * Saves the parameters from the UI controls to the project
	 */
	protected void saveToProject(Project project, EventObject eventObject)
	{
		// Writes every control back, including ones left unchanged; invalidate only marks layout
		// as invalid, and the preview is redrawn by the hash check in updateControlsHook.
		ProjectSettings settings = project.getSettings();
		settings.setJitterEnabled(_checkBoxJitterEnabled.isSelected());
		settings.setJitterLateralAmplitude((double)_spinnerLateralAmplitude.getValue());
		settings.setJitterLateralFrequency((double)_spinnerLateralFrequency.getValue());
		settings.setJitterLongitudinalAmplitude((double)_spinnerLongitudinalAmplitude.getValue());
		settings.setJitterLongitudinalFrequency((double)_spinnerLongitudinalFrequency.getValue());
		settings.setJitterNoiseStdev((double)_spinnerNoiseStdev.getValue());
		settings.setJitterNoiseAutoreg((double)_spinnerNoiseAutoreg.getValue());			
		_jitterVisualizer.invalidate();
	}
	
	/**
	 * Sets the project settings to their default settings
	 */
	protected void resetToDefaults(Project project)
	{
		// Changes only the settings, not the controls; the values repeat the spinner model start
		// values and must stay in step with them.
		ProjectSettings settings = project.getSettings();

		settings.setJitterEnabled(false);
		settings.setJitterLateralAmplitude(0.03);
		settings.setJitterLateralFrequency(1.8);
		settings.setJitterLongitudinalAmplitude(0.03);
		settings.setJitterLongitudinalFrequency(1.0);
		settings.setJitterNoiseStdev(0.1);
		settings.setJitterNoiseAutoreg(0.8);
		_jitterVisualizer.repaint();
	}
		
	/**
	 * Called from updateControls() to update component-specific controls
	 */
	protected void updateControlsHook(Project project)
	{			
		// Parameter validation
		if(project==null) return;
		
		// Update the controls		
		boolean controlsEnabled = project.getSettings().isJitterEnabled() && isEnabled();
		
		// The checkbox depends only on the group's own enabled state, while the spinners and both
		// buttons also need jitter on; e.g. an enabled group with jitter off leaves only the
		// checkbox usable.
		Utils.setEnabled(_checkBoxJitterEnabled, isEnabled());
		Utils.setEnabled(_spinnerLateralAmplitude, controlsEnabled);
		Utils.setEnabled(_spinnerLateralFrequency, controlsEnabled);
		Utils.setEnabled(_spinnerLongitudinalAmplitude, controlsEnabled);
		Utils.setEnabled(_spinnerLongitudinalFrequency, controlsEnabled);
		Utils.setEnabled(_spinnerNoiseStdev, controlsEnabled);
		Utils.setEnabled(_spinnerNoiseAutoreg, controlsEnabled);
		Utils.setEnabled(_buttonRandomize, controlsEnabled);
		Utils.setEnabled(_buttonReset, controlsEnabled);
		
		// Check if jitter settings have changed and repaint the jitter visualizer
		long jitterSettingsHash = project.getSettings().getJitterSettingsHash();
		// Repainting only when the hash differs from the last one seen avoids redrawing the
		// preview on every control update with unchanged settings.
		if (jitterSettingsHash != _lastUpdateControlsJitterHash) {
			_jitterVisualizer.repaint();
			_lastUpdateControlsJitterHash = jitterSettingsHash;
		}
	}
	/**
	 * Hash of the jitter settings seen at the last updateControlsHook call, compared with the
	 * fresh hash to decide whether the preview needs repainting.
	 */
	private long _lastUpdateControlsJitterHash = -1163005939;
	
	/**
	 * Randomizes the jitter settings
	 */
	private void randomizeJitterSettings()
	{
        // Returns at once while _blockHandlers is set, which this method itself holds for its
        // whole body.
        if(_blockHandlers) return;		
		try {
			// The flag stays set while the settings change and the controls reload, and the
			// finally block clears it even on the early return below.
			_blockHandlers = true;
			Project project = _parent.getProject();
			// With no project the finally block still runs, but the updateControls call after it
			// is skipped.
			if(project==null) return;

			// Create snapshot for undo/redo
			project.createUndoRedoSnapshot();

			// Randomize the settings and reload its values to UI
			project.getSettings().randomizeJitterSettings();
			// After the undo snapshot, which lets undo return to the previous values, and the
			// randomization, these two inherited fields are cleared before reloadControls copies
			// the new settings into the controls.
			_lastSaveProjectVersion = -1;
			_lastSaveComponent = null;
			this.reloadControls();
		} finally {
			_blockHandlers = false;
		}
		// Runs only after the flag is cleared, so the frame-wide update sees handlers unblocked.
		_parent.updateControls();
	}	
}
