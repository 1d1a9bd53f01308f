/*
 * Edits a project's render settings in a Swing settings group: output file, image format and its
 * quality or compression, output size, scaling, noise level, render type, grid size and whether
 * the result is shown. loadFromProject fills the controls from ProjectSettings, and saveToProject
 * writes them back, receiving the event of the control that changed and branching on its source.
 * Width and height can be shown in pixels or percent of the original image, and each side is kept
 * within 1..46300 pixels. updateControlsHook refreshes the aspect-ratio limits when the original
 * size changes, shows only the rows that fit the format and render type, and keeps the file
 * extension matching the format.
 */
package cz.quanenor.virtualrig.ui;

import cz.quanenor.virtualrig.core.Config;
import cz.quanenor.virtualrig.core.Project;
import cz.quanenor.virtualrig.core.ProjectSettings;
import cz.quanenor.virtualrig.tools.ListItem;
import cz.quanenor.virtualrig.tools.Utils;
import cz.quanenor.virtualrig.ui.vrlook.components.VRFileChooser;
import cz.quanenor.virtualrig.ui.vrlook.components.VRPanel;
import cz.quanenor.virtualrig.ui.vrlook.components.VRUnitsCombo;
import cz.quanenor.virtualrig.ui.vrlook.components.internal.VRGroupItem;
import cz.quanenor.virtualrig.ui.vrlook.components.internal.VRGroupItemInfoText;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.EventObject;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * View for the settings which affect image rendering such as render width, height, interpolation etc.
 * This class is 'front end' for the ProjectSettings class.
 */
public class RenderSettingsGroup extends SettingsGroupBase
{
    /**
     * Units the size spinners held after the last loadFromProject or saveToProject; saveToProject
     * compares it with the unit combos to detect a switch between pixels and percent.
     */
    private boolean _showingPercent;      // true if the width and height values are in percent
    /**
     * Set only in updateControlsHook from the project; every pixel/percent conversion divides or
     * multiplies by these, and the locked-ratio code scales the other side from them.
     */
    private int _originalWidth;           // original image width
    private int _originalHeight;          // original image height
    /**
     * Recomputed in updateControlsHook whenever the original size changes: the largest
     * original-proportioned size whose longer scaled side is 46300, used to cap the spinners while
     * the aspect ratio is locked.
     */
    private int _maxAspectWidth;          // maximum width allowed if aspect ratio locked (within the pixel limit)
    private int _maxAspectHeight;         // maximum height allowed if aspect ratio locked (within the pixel limit)
    private int _maxAspectPercent;        // maximum width in percent allowed if aspect ratio locked
    /**
     * Kept apart from _originalWidth/_originalHeight because updateControlsHook overwrites those
     * before it reaches the info label, so the label needs its own record of the size it last
     * showed.
     */
    private int _lastUpdateControlsOriginalWidth;   // this is needed to detect change of _originalWidth inside updateControlsHook
    private int _lastUpdateControlsOriginalHeight;  // this is needed to detect change of _originalHeight inside updateControlsHook

    /**
     * Pixel spinner models are bounded one step beyond 1..46300 so an arrow press near either end
     * still yields a new value instead of being refused by SpinnerNumberModel; saveToProject then
     * clamps the result back into 1..46300.
     */
    private static final int SPINNER_PIXELS_STEP = 100;

    /**
     * The leading spaces set these labels in from the row above them, like "   Lock aspect ratio";
     * the rows are shown or hidden in updateControlsHook.
     */
    private final String CURVATURE_GRID_LABEL_TEXT = "   Grid size";
    private final String JPEG_QUALITY_LABEL_TEXT = "   Quality";
    private final String TIFF_COMPRESSION_LABEL_TEXT = "   Compression";

    // member controls start here
    private final VRFileChooser _fileChooser = new VRFileChooser(new ActionListener(){
        // Routed through fileChooserActionPerformed, which opens the save dialog before reporting
        // the change.
        public void actionPerformed(final ActionEvent e) { fileChooserActionPerformed(e); }
    });
    /**
     * saveToProject compares the event source with these two to decide whether the output path
     * must be re-read.
     */
    private final JTextField _textFieldFile = _fileChooser.getTextField();
    private final JButton _buttonFile = _fileChooser.getButton();
    private final JComboBox<ListItem> _comboBoxImageType;
    private final VRUnitsCombo _imgWidthCombo;
    private final VRUnitsCombo _imgHeightCombo;
    private final JSpinner _spinnerWidth;
    private final JSpinner _spinnerHeight;
    private final JComboBox<ListItem> _comboBoxRenderType;
    /**
     * Its label shows the original image size, written by updateControlsHook.
     */
    private final VRGroupItem _infoGroupItem;
    /**
     * Hidden by updateControlsHook for image types 6 and 7.
     */
    private final VRGroupItem _interpolationGroupItem;
    private final JComboBox<ListItem> _comboBoxInterpolation;
    private final JCheckBox _checkBoxShowResult;
    private final JCheckBox _checkBoxAspectRatio;
    private final JSpinner _spinnerCurvatureGridSize;
    /**
     * This row and the two group items below are shown or hidden in updateControlsHook by render
     * type or image type.
     */
    private final VRGroupItem _curvatureGridSizeGroupItem;
    private final JSpinner _spinnerJpegQuality;
    private final VRGroupItem _jpegQualityGroupItem;
    private final JSpinner _spinnerNoiseLevel;
    private final JComboBox<ListItem> _comboBoxTiffCompression;
    private final VRGroupItem _tiffCompressionGroupItem;
    private final VRGroupItem _buttonsGroupItem;
    private final JButton _buttonReset;
    // controls end here


    public RenderSettingsGroup(final VirtualRigFrame parent, final VRPanel settingsPanel)
    {
        // Builds each control, routes its listener to controlStateChanged, then adds the rows in
        // display order and hides the optional ones until updateControlsHook picks what to show.
        super(parent, settingsPanel, "RENDER SETTINGS");

        // Not editable, so the path changes only through the save dialog or through code that sets
        // the text.
        _textFieldFile.setEditable(false);

        // The ListItem numbers 1..5 are what the project stores as the TIFF compression type;
        // resetToDefaults writes 5, the "Deflate" entry.
        _comboBoxTiffCompression = new JComboBox<ListItem>(new ListItem[] {
            new ListItem(1, "None"),
            new ListItem(2, "JPEG"),
            new ListItem(3, "ZLib"),
            new ListItem(4, "PackBits"),
            new ListItem(5, "Deflate")
        });
        _comboBoxTiffCompression.setEditable(false);
        _comboBoxTiffCompression.setSelectedIndex(0);
        _comboBoxTiffCompression.setFocusable(false);
        _comboBoxTiffCompression.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                controlStateChanged(e);
            }
        });


        _spinnerJpegQuality = new JSpinner();
        // Quality runs 1..100 in steps of 1; the initial 100 is replaced by the project value in
        // loadFromProject, and resetToDefaults writes 90.
        _spinnerJpegQuality.setModel(new SpinnerNumberModel(100, 1, 100, 1));
        _spinnerJpegQuality.setEditor(new JSpinner.NumberEditor(_spinnerJpegQuality, "0"));
        _spinnerJpegQuality.addChangeListener(new ChangeListener() {
            public void stateChanged(final ChangeEvent e) {
                controlStateChanged(e);
            }
        });

        _spinnerNoiseLevel = new JSpinner();
        // A Double model, which is why saveToProject casts this value to Double; values run
        // 0.0..100.0 in steps of 0.1.
        _spinnerNoiseLevel.setModel(new SpinnerNumberModel(0.2, 0.0, 100.0, 0.1));
        _spinnerNoiseLevel.setEditor(new JSpinner.NumberEditor(_spinnerNoiseLevel, "0.0"));
        _spinnerNoiseLevel.setToolTipText("<html>With certain input images, periodic artifacts might appear in the render. <br />" +
                "Use the noise level setting to add a random noise to the blur to avoid these artifacts. <br />" +
                "The value is specified in pixels, the higher the value the more noisy blur.");
        _spinnerNoiseLevel.addChangeListener(new ChangeListener() {
            public void stateChanged(final ChangeEvent e) {
                controlStateChanged(e);
            }
        });

        _spinnerCurvatureGridSize = new JSpinner();
        // Grid size runs 5..1000 in steps of 5; the row is visible only for render type 2.
        _spinnerCurvatureGridSize.setModel(new SpinnerNumberModel(100, 5, 1000, 5));
        _spinnerCurvatureGridSize.setEditor(new JSpinner.NumberEditor(_spinnerCurvatureGridSize, "0"));
        _spinnerCurvatureGridSize.addChangeListener(new ChangeListener() {
            public void stateChanged(final ChangeEvent e) {
                controlStateChanged(e);
            }
        });

        final ArrayList<ListItem> renderTypes = new ArrayList<ListItem>();
        renderTypes.add(new ListItem(1, "Motion blur"));
        renderTypes.add(new ListItem(2, "Motion paths"));
        // Type 3 is offered only when the configuration flag enables it, so the list holds two or
        // three entries.
        if ( Config.RENDER_TYPE_TRIANGULATION_ENABLED ) {
            renderTypes.add(new ListItem(3, "Triangulation"));
        }
        _comboBoxRenderType = new JComboBox<ListItem>(renderTypes.toArray(new ListItem[renderTypes.size()]));
        _comboBoxRenderType.setEditable(false);
        _comboBoxRenderType.setFocusable(false);
        _comboBoxRenderType.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                controlStateChanged(e);
            }
        });

        // These numbers are the stored image type: updateControlsHook shows JPEG quality for 1,
        // TIFF compression for 2, and hides scaling for 6 and 7.
        final ArrayList<ListItem> imageTypes = new ArrayList<ListItem>();
        imageTypes.add(new ListItem(1, "JPEG"));
        imageTypes.add(new ListItem(2, "TIFF"));
        imageTypes.add(new ListItem(3, "PNG"));
        imageTypes.add(new ListItem(4, "GIF"));
        imageTypes.add(new ListItem(5, "BMP"));
        imageTypes.add(new ListItem(6, "HDRI"));
        imageTypes.add(new ListItem(7, "EXR"));
        _comboBoxImageType = new JComboBox<ListItem>(imageTypes.toArray(new ListItem[imageTypes.size()]));
        _comboBoxImageType.setEditable(false);
        _comboBoxImageType.setFocusable(false);
        _comboBoxImageType.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                controlStateChanged(e);
            }
        });

        // Values 1..3 are the stored interpolation type; resetToDefaults writes 1, the "Bicubic"
        // entry.
        _comboBoxInterpolation = new JComboBox<ListItem>(new ListItem[] {
            new ListItem(1, "Bicubic"),
            new ListItem(2, "Bilinear"),
            new ListItem(3, "Nearest neighbour")
        });
        _comboBoxInterpolation.setToolTipText("<html>Select the image resampling algorithm: <br />" +
                "Bicubic - best quality but slow<br />" +
                "Bilinear - good speed and quality<br />" +
                "Nearest neighbour - low quality but fast");
        _comboBoxInterpolation.setEditable(false);
        _comboBoxInterpolation.setFocusable(false);
        _comboBoxInterpolation.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                controlStateChanged(e);
            }
        });

        _checkBoxShowResult = new JCheckBox();
        _checkBoxShowResult.setFocusable(false);
        _checkBoxShowResult.setToolTipText("If checked, the resulting image is automatically shown after rendering.");
        _checkBoxShowResult.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                controlStateChanged(e);
            }
        });

        // Has no listener, so toggling it alone saves nothing; saveToProject reads it only when a
        // size spinner fires.
        _checkBoxAspectRatio = new JCheckBox();
        _checkBoxAspectRatio.setFocusable(false);
        _checkBoxAspectRatio.setSelected(true); // lock aspect ratio by default

        _imgWidthCombo = new VRUnitsCombo();
        _imgWidthCombo.getComboBox().setEditable(false);
        // Index 0 means pixels and index 1 percent; saveToProject reads the units from these
        // indices.
        _imgWidthCombo.getComboBox().addItem("pixels");
        _imgWidthCombo.getComboBox().addItem("percent");
        _imgWidthCombo.getComboBox().addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                controlStateChanged(e);
            }
        });

        _imgHeightCombo = new VRUnitsCombo();
        _imgHeightCombo.getComboBox().setEditable(false);
        _imgHeightCombo.getComboBox().addItem("pixels");
        _imgHeightCombo.getComboBox().addItem("percent");
        _imgHeightCombo.getComboBox().addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                controlStateChanged(e);
            }
        });

        // The spinners belong to the unit combos; their models are replaced in loadFromProject and
        // saveToProject, while the listener added here stays on the spinner.
        _spinnerHeight = _imgHeightCombo.getSpinner();
        _spinnerHeight.addChangeListener(new ChangeListener() {
            public void stateChanged(final ChangeEvent e) {
                controlStateChanged(e);
            }
        });

        _spinnerWidth = _imgWidthCombo.getSpinner();
        _spinnerWidth.addChangeListener(new ChangeListener() {
            public void stateChanged(final ChangeEvent e) {
                controlStateChanged(e);
            }
        });

        _infoGroupItem = new VRGroupItemInfoText("Original image size");

        _buttonsGroupItem = new VRGroupItem();
        _buttonReset = new JButton("Reset");
        _buttonReset.setToolTipText("Resets the settings in this group to their defaut values.");
        _buttonReset.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                resetToDefault(false);
            }
        });
        _buttonsGroupItem.addComponent(_buttonReset);
        _buttonsGroupItem.setPrefferedComponentWidth(80);

        // Row order on screen follows the order of these addItem calls; the returned group items
        // are kept where a row is later resized, hidden or shown.
        addItem("Output file", _fileChooser);
        addItem("Format", _comboBoxImageType);
        _jpegQualityGroupItem = addItem(JPEG_QUALITY_LABEL_TEXT, _spinnerJpegQuality);
        _jpegQualityGroupItem.setPrefferedComponentWidth(59);
        _tiffCompressionGroupItem = addItem(TIFF_COMPRESSION_LABEL_TEXT, _comboBoxTiffCompression);
        _tiffCompressionGroupItem.setPrefferedComponentWidth(59);
        addItem(_infoGroupItem);
        // The "Width" and "Height" labels follow the enabled state of their spinners.
        addItem("Width", _imgWidthCombo).bindLabelEnabledState(_imgWidthCombo.getSpinner());
        addItem("Height", _imgHeightCombo).bindLabelEnabledState(_imgHeightCombo.getSpinner());
        addItem("   Lock aspect ratio", _checkBoxAspectRatio);
        _interpolationGroupItem = addItem("Scaling", _comboBoxInterpolation);
        addItem("Noise level", _spinnerNoiseLevel).setPrefferedComponentWidth(59);
        addItem("Render type", _comboBoxRenderType);
        _curvatureGridSizeGroupItem = addItem(CURVATURE_GRID_LABEL_TEXT, _spinnerCurvatureGridSize);
        addItem("Show results after", _checkBoxShowResult);
        addItem(_buttonsGroupItem);

        // Hidden until updateControlsHook checks the selected image type and render type.
        _jpegQualityGroupItem.setVisible(false);
        _tiffCompressionGroupItem.setVisible(false);
        _curvatureGridSizeGroupItem.setVisible(false);
    }

    protected void loadFromProject(final Project project)
    {
        // The output path comes from the parent frame, not from the settings object; every other
        // value comes from the settings.
        final ProjectSettings settings = project.getSettings();
        _textFieldFile.setText(_parent.getRenderImageFilePath());
        _checkBoxShowResult.setSelected(settings.getRenderShowResult());
        _spinnerNoiseLevel.setValue( settings.getNoiseLevel() );
        // Selection is made by building a ListItem from the stored number rather than by index.
        _comboBoxRenderType.setSelectedItem(new ListItem( settings.getRenderType() ));
        _comboBoxInterpolation.setSelectedItem(new ListItem( settings.getRenderInterpolationType() ));
        _spinnerCurvatureGridSize.setValue( settings.getRenderCurvatureGridSize() );

        // An image type with no known name falls back to item 1, JPEG, instead of leaving the
        // previous selection.
        if ( ProjectSettings.imageTypeConstToName(settings.getRenderImageType()) != null )
            _comboBoxImageType.setSelectedItem(new ListItem(settings.getRenderImageType()));
        else {
            // unknown project setting, so reset to default
            _comboBoxImageType.setSelectedItem(new ListItem(1));
        }

        // The stored quality is clamped to 0..100 before it reaches the spinner.
        _spinnerJpegQuality.setValue( Math.max(Math.min(100, settings.getRenderJpegQuality()), 0) );
        _comboBoxTiffCompression.setSelectedItem(new ListItem(settings.getRenderTiffCompressionType()));

        // Non-positive stored sizes become 1, so the scaling below never divides by zero.
        int widthPixels = Math.max(settings.getRenderImageWidth(), 1);
        int heightPixels = Math.max(settings.getRenderImageHeight(), 1);

        // width and height may be big at this point, so scale them down to the pixel limit keeping the ratio
        if (widthPixels > 46300 || heightPixels > 46300) {
            // Scales both sides by the smaller factor so the ratio is kept, e.g. 92600 x 10000
            // gives factor min(0.5, 4.63) = 0.5 and becomes 46300 x 5000.
            final double factor = Math.min(46300 / (double)widthPixels,
                    46300 / (double)heightPixels);
            widthPixels = (int)(widthPixels * factor + 0.5);
            heightPixels = (int)(heightPixels * factor + 0.5);
        }

        // set width and height to current output image resolution in pixels
        final int safeWidth = Math.min(widthPixels, 46300);
        final int safeHeight = Math.min(heightPixels, 46300);
        final int positiveSafeWidth = Math.max(safeWidth, 1);
        final int positiveSafeHeight = Math.max(safeHeight, 1);

        // change units to pixels
        _imgHeightCombo.getComboBox().setSelectedIndex(0);
        _imgWidthCombo.getComboBox().setSelectedIndex(0);

        // Pixel model: step SPINNER_PIXELS_STEP with bounds one step outside 1..46300; a fresh
        // editor is set to match the new model.
        _spinnerWidth.setModel(new SpinnerNumberModel(positiveSafeWidth,
                1 - SPINNER_PIXELS_STEP, 46300 + SPINNER_PIXELS_STEP, SPINNER_PIXELS_STEP));
        _spinnerWidth.setEditor(new JSpinner.NumberEditor(_spinnerWidth, "0"));

        _spinnerHeight.setModel(new SpinnerNumberModel(positiveSafeHeight,
                1 - SPINNER_PIXELS_STEP, 46300 + SPINNER_PIXELS_STEP, SPINNER_PIXELS_STEP));
        _spinnerHeight.setEditor(new JSpinner.NumberEditor(_spinnerHeight, "0"));

        // Matches the pixel units set above, so the next saveToProject sees no unit switch.
        _showingPercent = false;
    }

    protected void saveToProject(final Project project, final EventObject e)
    {
        // Detects a pixel/percent switch and converts the spinners, clamps them when a size
        // spinner fired, re-reads the path when the file controls fired, and then copies every
        // control into the settings, turning percent back into pixels.
        final ProjectSettings settings = project.getSettings();

        boolean percentMode;
        final boolean oldShowingPercent = _showingPercent;

        // percent mode if one of the unit combo boxes shows 'percent'
        percentMode = _imgHeightCombo.getComboBox().getSelectedIndex() == 1
                      || _imgWidthCombo.getComboBox().getSelectedIndex() == 1;

        // is one of the width or height combo boxes changed to 'pixels' mode? If yes, change the second one too
        if (oldShowingPercent && (_imgHeightCombo.getComboBox().getSelectedIndex() == 0
                || _imgWidthCombo.getComboBox().getSelectedIndex() == 0))
            percentMode = false;

        // Spinner models are replaced only on a real switch; otherwise the values are kept in
        // their current units.
        if (percentMode != oldShowingPercent) {

            // did we change from pixel representation to percent representation?
            if (percentMode) {

                // Both combos are forced to percent, so the two sides never show mixed units.
                _imgHeightCombo.getComboBox().setSelectedIndex(1);
                _imgWidthCombo.getComboBox().setSelectedIndex(1);

                final int percentSpinnerStep = 1;

                // convert to percent
                final int pixelsHeightPercentLimit = 4630000 / _originalWidth;
                final int pixelsWidthPercentLimit = 4630000 / _originalHeight;

                // make sure we set sane numbers here and not zero
                final int safePercentHeightLimit = Math.max(pixelsHeightPercentLimit, 1);
                final int safePercentWidthLimit = Math.max(pixelsWidthPercentLimit, 1);

                // Pixels to rounded percent, e.g. 6000 px of a 4000 px original is 150.
                final int percentWidth = (int)(100.0 * ((Integer)_spinnerWidth.getValue()) / _originalWidth + 0.5);
                final int percentHeight = (int)(100.0 * ((Integer)_spinnerHeight.getValue()) / _originalHeight + 0.5);

                final int safePercentWidth = Math.min(percentWidth, safePercentHeightLimit);
                final int safePercentHeight = Math.min(percentHeight, safePercentWidthLimit);

                // make sure that we didn't accidentaly set the values to zero
                final int positiveSafePercentWidth = Math.max(safePercentWidth, 1);
                final int positiveSafePercentHeight = Math.max(safePercentHeight, 1);

                // Percent models step by 1 from 1 up to the side's own percent limit, with no
                // extra step past the bounds.
                _spinnerWidth.setModel(new SpinnerNumberModel(positiveSafePercentWidth, 1, safePercentHeightLimit, percentSpinnerStep));
                _spinnerWidth.setEditor(new JSpinner.NumberEditor(_spinnerWidth, "0"));

                _spinnerHeight.setModel(new SpinnerNumberModel(positiveSafePercentHeight, 1, safePercentWidthLimit, percentSpinnerStep));
                _spinnerHeight.setEditor(new JSpinner.NumberEditor(_spinnerHeight, "0"));
            }
            else {

                // convert to pixels
                _imgHeightCombo.getComboBox().setSelectedIndex(0);
                _imgWidthCombo.getComboBox().setSelectedIndex(0);

                // we need to limit this here (pixels value can be higher than the pixel limit)
                final int pixelsWidth =  (int)(0.01 * _originalWidth * ((Integer)_spinnerWidth.getValue()) + 0.5);
                final int pixelsHeight = (int)(0.01 * _originalHeight * ((Integer)_spinnerHeight.getValue()) + 0.5);

                final int safeWidth = Math.min(pixelsWidth, 46300);
                final int safeHeight = Math.min(pixelsHeight, 46300);

                // boundaries check (make sure the numbers are not zero)
                final int positiveSafeWidth = Math.max(safeWidth, 1);
                final int positiveSafeHeight = Math.max(safeHeight, 1);

                _spinnerWidth.setModel(new SpinnerNumberModel(positiveSafeWidth,
                        1 - SPINNER_PIXELS_STEP, 46300 + SPINNER_PIXELS_STEP, SPINNER_PIXELS_STEP));
                _spinnerWidth.setEditor(new JSpinner.NumberEditor(_spinnerWidth, "0"));

                _spinnerHeight.setModel(new SpinnerNumberModel(positiveSafeHeight,
                        1 - SPINNER_PIXELS_STEP, 46300 + SPINNER_PIXELS_STEP, SPINNER_PIXELS_STEP));
                _spinnerHeight.setEditor(new JSpinner.NumberEditor(_spinnerHeight, "0"));
            }
        }

        // Stored before the clamping below, which reads it to know which units the spinners hold.
        _showingPercent = percentMode;

        // make sure we don't violate the pixel limit (this has to come after _showingPercent assignment above)
        if (e.getSource() == _spinnerWidth || e.getSource() == _spinnerHeight) {
            if (_checkBoxAspectRatio.isSelected()) {

                // width and height combo boxes are locked by aspect ratio
                // note that _originalWidth and _originalHeight can be anything, for example 20x100, so we need to keep the final image inside the pixel limit

                if (_showingPercent) {

                    final int percentRatio;

                    // get the most recently changed value
                    if (e.getSource() == _spinnerWidth)
                        percentRatio = (Integer)_spinnerWidth.getValue();
                    else
                        percentRatio = (Integer)_spinnerHeight.getValue();

                    // make sure the value is sane number and not too much
                    final int safePercentRatio = Math.min(percentRatio, _maxAspectPercent);
                    final int positiveSafePercentRatio = Math.max(safePercentRatio, 1);

                    _spinnerWidth.setValue(positiveSafePercentRatio);
                    _spinnerHeight.setValue(positiveSafePercentRatio);
                }
                else {

                    // Both values are capped at the aspect maximums first; then the side just
                    // changed is kept and the other is derived from it.
                    final int newWidth = (Integer)_spinnerWidth.getValue();
                    final int newHeight = (Integer)_spinnerHeight.getValue();

                    final int safeNewWidth = Math.min(newWidth, _maxAspectWidth);
                    final int safeNewHeight = Math.min(newHeight, _maxAspectHeight);

                    final int positiveSafeNewWidth = Math.max(safeNewWidth, 1);
                    final int positiveSafeNewHeight = Math.max(safeNewHeight, 1);

                    // keep the value changed last and compute the other side from the ratio
                    final int finalWidth;
                    final int finalHeight;

                    if (e.getSource() == _spinnerWidth) {
                        // The other side is rounded up, e.g. a 4000 x 3000 original with width set
                        // to 4001 gives ratio 1.00025 and height ceil(3000.75) = 3001.
                        final double ratio = positiveSafeNewWidth / (double)_originalWidth;
                        // round the other side up
                        final int heightByRatio = (int)(Math.ceil(_originalHeight * ratio) + 0.001);

                        finalHeight = heightByRatio;
                        finalWidth = positiveSafeNewWidth;
                    }
                    else {
                        final double ratio = positiveSafeNewHeight / (double)_originalHeight;
                        // round the other side up
                        final int widthByRatio = (int)(Math.ceil(_originalWidth * ratio) + 0.001);

                        finalWidth = widthByRatio;
                        finalHeight = positiveSafeNewHeight;
                    }

                    // Capped again because rounding up can push the derived side past its maximum.
                    final int finalSafeWidth = Math.min(finalWidth, _maxAspectWidth);
                    final int finalSafeHeight = Math.min(finalHeight, _maxAspectHeight);

                    final int doubleSafeWidth = Math.max(finalSafeWidth, 1);
                    final int doubleSafeHeight = Math.max(finalSafeHeight, 1);

                    _spinnerWidth.setValue(doubleSafeWidth);
                    _spinnerHeight.setValue(doubleSafeHeight);
                }
            }
            else {

                // width and height combo boxes are now free
                // force the individual value to not exceed the pixel limit at least

                final int newWidth = (Integer)_spinnerWidth.getValue();
                final int newHeight = (Integer)_spinnerHeight.getValue();

                // the values must not be zero either
                final int safeNewWidth = Math.min(newWidth, 46300);
                final int safeNewHeight = Math.min(newHeight, 46300);

                final int positiveSafeNewWidth = Math.max(safeNewWidth, 1);
                final int positiveSafeNewHeight = Math.max(safeNewHeight, 1);

                _spinnerWidth.setValue(positiveSafeNewWidth);
                _spinnerHeight.setValue(positiveSafeNewHeight);
            }
        }

        if (e.getSource() == _buttonFile || e.getSource() == _textFieldFile) {
            String newPathName = _textFieldFile.getText();

            // note that we also support null paths
            if (newPathName != null && newPathName.trim().length() == 0)
                newPathName = null;

            // The settings keep the custom path, the parent stores the same value, and the parent
            // is then asked to refresh from it.
            settings.setRenderCustomImageFilePath(newPathName);
            _parent.setRenderImageFilePath(newPathName);
            _parent.updateRenderImageFilePath();
        }

        // Every setting below is written on each call, whatever control fired.
        settings.setRenderImageType(((ListItem)_comboBoxImageType.getSelectedItem()).getValue());
        settings.setRenderJpegQuality( (Integer)_spinnerJpegQuality.getValue() );
        settings.setRenderTiffCompressionType(((ListItem)_comboBoxTiffCompression.getSelectedItem()).getValue());
        settings.setRenderShowResult( _checkBoxShowResult.isSelected() );
        settings.setRenderInterpolationType(((ListItem)_comboBoxInterpolation.getSelectedItem()).getValue());
        settings.setNoiseLevel( (Double)_spinnerNoiseLevel.getValue() );
        settings.setRenderType(((ListItem)_comboBoxRenderType.getSelectedItem()).getValue());
        settings.setRenderCurvatureGridSize( (Integer)_spinnerCurvatureGridSize.getValue() );

        // take unit combo box selection in account as well
        final int newImageWidth, newImageHeight;
        if (_showingPercent) {
            // Percent is turned back into pixels for storage, e.g. 150 percent of a 3000 px
            // original height stores 4500.
            newImageWidth = (int)((double)_originalWidth * ((Integer)_spinnerWidth.getValue()) / 100.0 + 0.5);
            newImageHeight = (int)((double)_originalHeight * ((Integer)_spinnerHeight.getValue()) / 100.0 + 0.5);
        }
        else {
            newImageWidth = (Integer)_spinnerWidth.getValue();
            newImageHeight = (Integer)_spinnerHeight.getValue();
        }
        settings.setRenderImageWidth(newImageWidth);
        settings.setRenderImageHeight(newImageHeight);
    }

    protected void resetToDefaults(final Project project)
    {
        // Writes the default values straight into the settings; the output size goes back to the
        // original image size.
        final ProjectSettings settings = project.getSettings();

        // 1 is the "JPEG" entry of the format combo, and the values below likewise follow the
        // numbers given to each combo's items.
        settings.setRenderImageType( 1 );
        settings.setRenderJpegQuality( 90 );
        settings.setRenderTiffCompressionType( 5 );
        settings.setRenderShowResult( true );
        settings.setRenderInterpolationType( 1 );
        settings.setNoiseLevel( 0.2 );
        settings.setRenderType( 1 );
        settings.setRenderCurvatureGridSize( 100 );
        settings.setRenderImageWidth(_originalWidth);       // width and height are set to width and height of original image resolution (in pixels)
        settings.setRenderImageHeight(_originalHeight);
        // The aspect-ratio lock lives only in this checkbox, not in the settings, so it is reset
        // directly on the control.
        _checkBoxAspectRatio.setSelected(true);             // aspect ratio is locked by default
        // Clears the custom path in the settings and in the parent, then asks the parent to
        // refresh its path.
        settings.setRenderCustomImageFilePath(null);        // clear custom file path
        _parent.setRenderImageFilePath(null);
        _parent.updateRenderImageFilePath();
    }

    protected void updateControlsHook(final Project project)
    {
        // on new project reset (or project load), width and height of the original image changes
        if (_originalWidth != project.getOriginalWidth() || _originalHeight != project.getOriginalHeight()) {
            // The limits below depend only on the original size, so they are recomputed only when
            // it changes.
            _originalWidth = project.getOriginalWidth();
            _originalHeight = project.getOriginalHeight();

            // maximums for locked aspect ratio
            final double ratio = Math.min(46300 / (double)_originalWidth,
                    46300 / (double)_originalHeight);
            _maxAspectWidth = (int)(_originalWidth * ratio + 0.5);
            _maxAspectHeight = (int)(_originalHeight * ratio + 0.5);
            // Clamped to 1..46300 so rounding cannot leave the range the spinners accept.
            _maxAspectWidth = Math.min(_maxAspectWidth, 46300);
            _maxAspectHeight = Math.min(_maxAspectHeight, 46300);
            _maxAspectWidth = Math.max(_maxAspectWidth, 1);
            _maxAspectHeight = Math.max(_maxAspectHeight, 1);
            _maxAspectPercent = (int)(Math.floor(100*ratio) + 0.001);
        }

        final int renderType = ((ListItem)_comboBoxRenderType.getSelectedItem()).getValue();
        // The grid size row applies only to render type 2, "Motion paths".
        Utils.setVisible(_curvatureGridSizeGroupItem, (renderType == 2));

        final int imageType = ((ListItem)_comboBoxImageType.getSelectedItem()).getValue();
        Utils.setVisible(_jpegQualityGroupItem, (imageType == 1));
        Utils.setVisible(_tiffCompressionGroupItem, (imageType == 2));

        // no scaling option for HDR and EXR output
        if (imageType == 6 || imageType == 7)
            Utils.setVisible(_interpolationGroupItem, false);
        else
            Utils.setVisible(_interpolationGroupItem, true);

        // check that the current parent file image path is equal to this file path
        final String parentFilePath = _parent.getRenderImageFilePath();
        if (!Utils.stringsEqual(parentFilePath, _textFieldFile.getText()))
            _textFieldFile.setText(parentFilePath);

        // make sure that a correct extension is used for current image type
        final String requiredExtension = ProjectSettings.imageTypeToFileExtension(imageType);
        // A null path or an image type with no known extension skips the extension change.
        final boolean pathNotEqualToItsExtension = parentFilePath != null && requiredExtension != null
                && !Utils.endsWithIgnoreCase(parentFilePath, requiredExtension);

        if (pathNotEqualToItsExtension) {

            // remove the existing extensions (if there is any)
            final String newPathWithoutExtension = Utils.removeFileExtension(parentFilePath);
            final String newPathWithExtension = newPathWithoutExtension + requiredExtension;

            _textFieldFile.setText(newPathWithExtension);
            _parent.setRenderImageFilePath(newPathWithExtension);
        }

        // update width and height info strings
        if (_lastUpdateControlsOriginalWidth != project.getOriginalWidth()
                || _lastUpdateControlsOriginalHeight != project.getOriginalHeight()) {

            // Written only when the original size differs from what the label last showed.
            final String str = String.format("%d x %d pixels", project.getOriginalWidth(), project.getOriginalHeight());
            Utils.setText(_infoGroupItem.getLabel(), str);

            _lastUpdateControlsOriginalWidth = project.getOriginalWidth();
            _lastUpdateControlsOriginalHeight = project.getOriginalHeight();
        }

        // update controls enabled state
        final boolean isEnabled = isEnabled();

        Utils.setEnabled(_fileChooser, isEnabled);
        Utils.setEnabled(_textFieldFile, isEnabled);
        Utils.setEnabled(_buttonFile, isEnabled);
        Utils.setEnabled(_comboBoxImageType, isEnabled);
        Utils.setEnabled(_imgWidthCombo, isEnabled);
        Utils.setEnabled(_imgHeightCombo, isEnabled);
        Utils.setEnabled(_spinnerWidth, isEnabled);
        Utils.setEnabled(_spinnerHeight, isEnabled);
        Utils.setEnabled(_comboBoxRenderType, isEnabled);
        Utils.setEnabled(_infoGroupItem, isEnabled);
        Utils.setEnabled(_comboBoxInterpolation, isEnabled);
        Utils.setEnabled(_checkBoxShowResult, isEnabled);
        Utils.setEnabled(_checkBoxAspectRatio, isEnabled);
        Utils.setEnabled(_spinnerCurvatureGridSize, isEnabled);
        Utils.setEnabled(_spinnerJpegQuality, isEnabled);
        Utils.setEnabled(_jpegQualityGroupItem, isEnabled);
        Utils.setEnabled(_spinnerNoiseLevel, isEnabled);
        Utils.setEnabled(_comboBoxTiffCompression, isEnabled);
        Utils.setEnabled(_tiffCompressionGroupItem, isEnabled);
        Utils.setEnabled(_buttonsGroupItem, isEnabled);
        Utils.setEnabled(_buttonReset, isEnabled);
    }

    private void fileChooserActionPerformed(final ActionEvent e)
    {
        // Does nothing while handlers are blocked or while a file dialog is already open, so a
        // second dialog cannot be opened on top of the first.
        if (!_blockHandlers && !Utils.isFileDialogShowing()) {

            final String newPath;

            // The dialog starts from the current text, and the chooser's filter lists the
            // supported image types.
            newPath = Utils.showSaveFileDialog(this, "Choose output file name", Config.SUPPORTED_IMAGES_FILTER, _textFieldFile.getText(), null, false);

            // A null result, such as a cancelled dialog, leaves the path and settings unchanged.
            if (newPath != null) {

                // file has been chosen
                _textFieldFile.setText(newPath);
                // The new path is put in the text field before the change is reported, since
                // saveToProject reads the path from that field.
                controlStateChanged(e);
            }
        }
    }
}
