/*
 * Lets the user pick a new source image for the parent frame's open project and apply it, from a
 * dialog that does not block the frame. The choose button opens a file dialog that starts at the
 * typed path or at the folder of the project's current image. Apply checks that the path names an
 * existing regular file, hides the dialog, and passes the path and the check box state to the
 * parent's asynchronous image change. Each time the dialog is hidden, the path field and check box
 * are reset and the parent refreshes its controls. Both actions do nothing while a file dialog is
 * already showing, and they hide the dialog if the project has been closed.
 */
package cz.quanenor.virtualrig.ui;

import cz.quanenor.virtualrig.core.Config;
import cz.quanenor.virtualrig.core.Project;
import cz.quanenor.virtualrig.core.VirtualRigException;
import cz.quanenor.virtualrig.tools.Utils;
import cz.quanenor.virtualrig.ui.vrlook.VRLook;
import cz.quanenor.virtualrig.ui.vrlook.components.VRFileChooser;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;

/**
 * Dialog for changing the source image for the current project.
 * 
 */
public class ChangeImageDialog extends JDialog
{
	// Parent frame which created this window.
	VirtualRigFrame _parent;
	// Flag for first time showing this window.
	boolean _firstShowing = true;
	// Text box containing the image file path.
	JTextField _textFieldFile;

	/**
	 * Creates new instance of ChangeImageDialog.
	 * 
	 * @param parent
	 *            parent frame
	 */
	public ChangeImageDialog (VirtualRigFrame parent)
	{
		// The second argument makes the dialog modeless. The null check can only follow this call,
		// because Java requires the super call to come first.
		super(parent, false);
		if (parent == null)
			throw new NullPointerException("Parameter 'parent' cannot be null. ");
		_parent = parent;
		initComponents();
		// This must run after initComponents, which creates the chooser; before that, the chooser
		// field is still null.
		_textFieldFile = _fileChooser.getTextField();
		_fileChooser.getButton().addActionListener(new ActionListener()
		{
			public void actionPerformed (ActionEvent e)
			{
				_chooseButtonClicked();
			}
		});
		// Pressing Enter anywhere in the dialog triggers Apply.
		getRootPane().setDefaultButton(_buttonApply);
	}

	/**
	 * Shows this dialog.
	 */
	public void showDialog ()
	{
		// Inputs are cleared on every show, so a path left from an earlier use is not reapplied by
		// mistake.
		_textFieldFile.setText("");
		_checkBoxScaleObjects.setSelected(true);

		// The dialog is centred on the parent only on its first show, so later shows keep wherever
		// the user last moved it.
		if (_firstShowing)
		{
			_firstShowing = false;
			setLocationRelativeTo(_parent);
		}

		setVisible(true);
		repaint();
	}

	// Hides this dialog when there is no open project.
	public void updateControls ()
	{
		// The dialog only reacts to a closed project; while a project is open, nothing here
		// changes.
		Project project = _parent.getProject();
		if (project == null)
		{
			setVisible(false);
			return;
		}
	}

	// Called when the choose file button is clicked.
	protected void _chooseButtonClicked ()
	{
		// Prevents a second file dialog from opening on top of one that is already showing.
		if (Utils.isFileDialogShowing())
			return;

		Project project = _parent.getProject();
		if (project == null)
		{
			updateControls();
			return;
		}

		String folder;
		// A non-blank typed value is passed as the start location exactly as typed, even if it
		// names a file. Otherwise the start is the parent folder of the project's original image.
		if (_textFieldFile.getText() != null && _textFieldFile.getText().trim().length() > 0)
			folder = _textFieldFile.getText();
		else
			folder = Utils.getParentDir(project.getOriginalImagePath());
		String newFile = Utils.showOpenFileDialog(this, "Choose image for your project", Config.SUPPORTED_IMAGES_FILTER, folder);

		// A null result means the user cancelled, so the field keeps its previous text.
		if (newFile != null)
			_textFieldFile.setText(newFile);
	}

	@SuppressWarnings ("serial")
	private void initComponents ()
	{
		_labelFile = new JLabel();
		_buttonApply = new JButton();
		_checkBoxScaleObjects = new JCheckBox();
		_fileChooser = new VRFileChooser();

		ResourceBundle bundle = ResourceBundle.getBundle("cz/quanenor/virtualrig/ui/resources/ChangeImageDialog");
		setTitle(bundle.getString("Form.title"));
		setName("Form");
		setResizable(false);
		// This fires whenever the dialog is hidden, whether by Apply, by updateControls or by
		// closing the window, so the reset logic lives in one place.
		addComponentListener(new ComponentAdapter()
		{
			public void componentHidden (ComponentEvent evt)
			{
				formComponentHidden(evt);
			}
		});

		_labelFile.setFont(VRLook.labelFont);
		_labelFile.setForeground(VRLook.buttonTitleColor);
		_labelFile.setText(bundle.getString("_labelFile.text"));
		_labelFile.setToolTipText(bundle.getString("ChangeImageDialog._labelFile.toolTipText"));
		_labelFile.setName("_labelFile");

		_buttonApply.setFont(VRLook.labelFont);
		_buttonApply.setText(bundle.getString("_buttonApply.text"));
		_buttonApply.setToolTipText(bundle.getString("_buttonApply.toolTipText"));
		_buttonApply.setMaximumSize(new Dimension(100, 23));
		_buttonApply.setMinimumSize(new Dimension(67, 23));
		_buttonApply.setName("_buttonApply");
		_buttonApply.setPreferredSize(new Dimension(67, 23));
		_buttonApply.addActionListener(new ActionListener()
		{
			public void actionPerformed (ActionEvent evt)
			{
				_buttonApply_ActionPerformed(evt);
			}
		});

		_checkBoxScaleObjects.setFont(VRLook.labelFont);
		_checkBoxScaleObjects.setSelected(true);
		_checkBoxScaleObjects.setText(bundle.getString("_checkBoxScaleObjects.text"));
		_checkBoxScaleObjects.setToolTipText(bundle.getString("_checkBoxScaleObjects.toolTipText"));
		_checkBoxScaleObjects.setName("_checkBoxScaleObjects");

		_fileChooser.setName("_fileChooser");

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// The check box and Apply share one row, and a stretchable gap pushes Apply to the right
		// edge. The label and chooser share another row, where only the chooser widens.
		layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING)
			.addGroup(
				layout
					.createSequentialGroup()
					.addContainerGap()
					.addGroup(
						layout
							.createParallelGroup(Alignment.LEADING)
							.addGroup(
								layout
									.createSequentialGroup()
									.addComponent(_checkBoxScaleObjects)
									.addPreferredGap(ComponentPlacement.RELATED, 217, Short.MAX_VALUE)
									.addComponent(_buttonApply, GroupLayout.PREFERRED_SIZE, 96, GroupLayout.PREFERRED_SIZE))
							.addGroup(
								layout.createSequentialGroup().addComponent(_labelFile).addGap(18, 18, 18)
									.addComponent(_fileChooser, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(Alignment.LEADING)
			.addGroup(
				layout
					.createSequentialGroup()
					.addContainerGap()
					.addGroup(
						layout.createParallelGroup(Alignment.LEADING, false)
							.addComponent(_fileChooser, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addComponent(_labelFile, GroupLayout.DEFAULT_SIZE, 22, Short.MAX_VALUE)).addGap(18, 18, 18)
					.addGroup(
						layout.createParallelGroup(Alignment.BASELINE)
							.addComponent(_checkBoxScaleObjects)
							.addComponent(_buttonApply, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		pack();
	}

	private void _buttonApply_ActionPerformed (ActionEvent evt)
	{
		// The same guard as the choose button, so Apply cannot act while the file dialog is open.
		if (Utils.isFileDialogShowing())
			return;

		try
		{
			if (_parent.getProject() == null)
			{
				updateControls();
				return;
			}

			String imageFile = _textFieldFile.getText();
			// An empty or whitespace-only path is rejected. The exception is caught below, so the
			// dialog stays open with an error message.
			if (imageFile == null || imageFile.trim().length() == 0)
				throw new VirtualRigException("The image file path cannot be empty.");

			File f = new File(imageFile);
			// Directories fail this check as well as missing paths.
			if (!f.exists() || !f.isFile())
				throw new VirtualRigException("The file '" + imageFile + "' does not exist.");

			// The dialog is hidden before the change starts, and hiding it also runs the reset
			// handler.
			setVisible(false);

			_parent.changeImageAsync(false, _textFieldFile.getText(), _checkBoxScaleObjects.isSelected());
		}
		catch (Exception ex)
		{
			// Every failure, whether from validation or from starting the change, is reported to
			// the user with this dialog as the owner.
			Utils.showErrorDialog(this, "Error changing the image", ex);
		}
	}

	private void formComponentHidden (ComponentEvent evt)
	{
		_textFieldFile.setText("");
		_checkBoxScaleObjects.setSelected(true);

		// Lets the frame update its own controls once the dialog closes.
		_parent.updateControls();
	}

	private javax.swing.JButton _buttonApply;
	private javax.swing.JCheckBox _checkBoxScaleObjects;
	private VRFileChooser _fileChooser;
	private javax.swing.JLabel _labelFile;
}
