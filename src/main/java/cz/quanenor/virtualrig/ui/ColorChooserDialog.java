/*
 * Shows a color-picking dialog with three inputs: a hue/saturation field, a brightness strip and
 * six spinners (0–255 each). The floats _H, _S and _B are the shared state. Mouse handlers and the
 * spinner handler write them, then call updateControls, which derives _color, writes every
 * spinner, repaints both painted panels and notifies the change listener. The _blockHandlers flag
 * stops the spinner events fired by those writes from feeding back into the state. Callers
 * construct the dialog, call setListeners and setColor, then show it; OK and Cancel both only hide
 * it, so reading getColor is left to the caller's listeners.
 */
package cz.quanenor.virtualrig.ui;

import cz.quanenor.virtualrig.ui.vrlook.VREditorBorder;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ColorChooserDialog extends JDialog
{
	/**
	 * Value returned by getColor; replaced only inside updateControls, so it stays red until
	 * setColor or user input runs.
	 */
	private Color _color = Color.RED;
	/**
	 * Written only by the spinner handler from the red, green and blue spinners, as input to
	 * RGBtoHSB.
	 */
	int _r, _g, _b; // cache
	/**
	 * Hue, saturation and brightness in 0..1; every control is rebuilt from these three, so they
	 * are the single source of the current color.
	 */
	float _H, _S, _B;
	/**
	 * True only while updateControls writes the spinners; each setValue fires stateChanged
	 * synchronously, and the handler must ignore those echoes or the truncated spinner values
	 * would be read back and drift the HSB state.
	 */
	boolean _blockHandlers = false;
	/**
	 * Optional; called from updateControls with a null event, so it must read the color through
	 * getColor.
	 */
	ChangeListener _colorChangeListener;
	
	public ColorChooserDialog(Frame parent, String title, boolean modal)
	{
		super(parent, title, modal);

		// initComponents ends with pack, which gives the dialog its size; setLocationRelativeTo
		// needs that size to center correctly, so the order matters.
		this.initComponents();

		// center the dialog
		this.setLocationRelativeTo(parent);

		// event handlers
		this._buttonCancel.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent actionEvent)
			{
				// Hides rather than disposes, so the same dialog and its color state can be shown
				// again.
				setVisible(false);
			}
		});		
		this._buttonOK.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent actionEvent)
			{
				setVisible(false);
			}
		});				
	}	
	
	/**
	 * Adds the caller's listeners after the constructor's hide listeners; calling this again adds
	 * more button listeners instead of replacing them, while the change listener is simply
	 * overwritten. Null ok or cancel listeners skip the matching key binding and window hook.
	 */
	public void setListeners(
			final ActionListener okListener, 
			final ActionListener cancelListener,
			final ChangeListener colorChangeListener)
	{
		this._buttonOK.addActionListener(okListener);
		this._buttonCancel.addActionListener(cancelListener);

		this._colorChangeListener = colorChangeListener;

		//
		// window listeners
		//

		if(cancelListener != null)
		{
			// closing the window by 'x' button
			this.addWindowListener(new WindowAdapter()
			{
				@Override
				public void windowClosing(WindowEvent e)
				{
					// Listeners get a null ActionEvent here and in both key bindings, so they must
					// not read the event.
					cancelListener.actionPerformed(null);
				}		
			});

			// escape closes the dialog
			JRootPane rootPane = this.getRootPane();
			// WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child, such as a spinner editor,
			// holds focus.
			rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
			rootPane.getActionMap().put("close", new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Hides first so the cancel listener sees the dialog already closed, as when
					// the Cancel button is pressed.
					setVisible(false);
					cancelListener.actionPerformed(null);
				}
			});
		}

		if(okListener != null)
		{
			// enter accepts the dialog
			JRootPane rootPane = this.getRootPane();
			rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enter");
			// Enter mirrors the OK button: hide, then notify the caller.
			rootPane.getActionMap().put("enter", new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					setVisible(false);
					okListener.actionPerformed(null);
				}
			});
		}
	}

	/**
	 * Paints one pixel at a time: x sets hue (x/width) and y sets saturation, from 1 at the top
	 * down to 0 at the bottom, with brightness fixed at 1. For example, with width 200, x = 100
	 * gives hue 0.5. This takes width×height fillRect calls per repaint.
	 */
	protected void paintColorSpace(Graphics graphics)
	{
		Graphics2D g2d = (Graphics2D)graphics;
		
		int width = this._colorSpacePanel.getWidth();
		int height = this._colorSpacePanel.getHeight();

		for(int x=0; x<width; x++)
			for(int y=0; y<height; y++)
			{
				g2d.setColor(Color.getHSBColor((float)x/width, 1f-(float)y/height, 1));
				g2d.fillRect(x, y, 1, 1);
			}
		
		// mark Hue and Saturation
		int markX = (int)(width * this._H);
		// Inverse of the mouse mapping, e.g. _S = 0.25 with height 160 gives markY = 120.
		int markY = (int)(height * (1f - this._S));
		g2d.setColor(Color.BLACK);
		// Four arm segments run 3 to 8 pixels out from the mark, leaving its center open so the
		// chosen color stays visible.
		g2d.drawLine(markX - 8, markY, markX - 3, markY);
		g2d.drawLine(markX + 3, markY, markX + 8, markY);
		g2d.drawLine(markX, markY - 8, markX, markY - 3);
		g2d.drawLine(markX, markY + 3, markX, markY + 8);
	}

	/**
	 * Each row y is painted at brightness y/height using the current hue and saturation, so the
	 * strip runs dark at the top to full brightness at the bottom and is redrawn whenever _H or _S
	 * change.
	 */
	protected void paintBrightnessPanel(Graphics graphics)
	{
		Graphics2D g2d = (Graphics2D)graphics;
		
		int width = this._brightnessPanel.getWidth();
		int height = this._brightnessPanel.getHeight();

		for(int y=0; y<height; y++)
		{
			g2d.setColor(Color.getHSBColor(this._H, this._S, (float)y/height));
			g2d.drawLine(0, y, width, y);
		}
		
		// mark Brightness
		int markY = (int)(this._B * height);
		// XOR against white keeps the marker line visible over both the dark and light rows.
		g2d.setXORMode(Color.white);
		g2d.setColor(Color.black);
		g2d.drawLine(0, markY, width - 1, markY);
		// Restores normal painting so later drawing with this Graphics is not XORed.
		g2d.setPaintMode();
	}
	
	/**
	 * Converts a press or drag point to hue and saturation, using the same mapping as
	 * paintColorSpace. For example, width 200, height 160 and a click at (50, 40) give H = 0.25
	 * and S = 0.75.
	 */
	protected void _colorSpace_mouseHandler(MouseEvent event)
	{
		int x = event.getX();
		int y = event.getY();
		
		int width = this._colorSpacePanel.getWidth();
		int height = this._colorSpacePanel.getHeight();
		
		// Drags outside the panel are ignored, so the marker stays at the last in-range point; x
		// == width is accepted and gives hue 1.0, which getHSBColor treats like hue 0.
		if(x < 0 || x > width || y < 0 || y > height) return;
		float newH = (float)x/width;
		float newS = 1f-(float)y/height;
		this._H = newH;
		this._S = newS;
			
		this.updateControls();
	}	

	/**
	 * Maps y straight to brightness, as paintBrightnessPanel does: y = 0 gives black and y =
	 * height gives full brightness.
	 */
	protected void _brightness_mouseHandler(MouseEvent event)
	{
		int y = event.getY();
		
		int height = this._brightnessPanel.getHeight();
		
		if(y > height || y < 0) return;
		float newB = (float)y/height;
		this._B = newB;
			
		this.updateControls();
	}	
	
	/**
	 * Rebuilds every control from _H, _S and _B. Spinner values for HSB are truncated, e.g. H =
	 * 0.999 shows 254, while RGB comes from getHSBColor. Nested calls, including any made by the
	 * change listener, return at once while the flag is set.
	 */
	public void updateControls()
	{
		if(this._blockHandlers) return; // inhibit updating during manual update of controls
		
		try
		{
			this._blockHandlers = true;
			
			this._color = Color.getHSBColor(this._H, this._S, this._B);
			this._currentColorPanel.setBackground(this._color);
		
			this._spinnerRed.setValue(this._color.getRed());
			this._spinnerGreen.setValue(this._color.getGreen());
			this._spinnerBlue.setValue(this._color.getBlue());
			
			// HSB spinners use the same 0..255 scale as RGB, not degrees or percent.
			this._spinnerHue.setValue((int)(255*this._H));
			this._spinnerSat.setValue((int)(255*this._S));
			this._spinnerBright.setValue((int)(255*this._B));
			
			this._colorSpacePanel.repaint(); // force update
			this._brightnessPanel.repaint(); // force update
			
			// Runs inside the guarded block, so spinner events the listener causes are still
			// ignored.
			if(this._colorChangeListener != null)
				this._colorChangeListener.stateChanged(null);
		}
		finally
		{
			// Cleared in finally so a throwing listener cannot leave every handler blocked.
			this._blockHandlers = false;
		}
	}

	public Color getColor()
	{
		return this._color;
	}
	
	/**
	 * Only the red, green and blue components are read, so alpha is dropped; a null color throws
	 * on getRed. The HSB result goes through updateControls, so the control is re-derived rather
	 * than stored as given.
	 */
	public void setColor(Color color)
	{
		float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
		this._H = hsb[0];
		this._S = hsb[1];
		this._B = hsb[2];
		this.updateControls();
	}
	
    private void initComponents() 
    {

        _dialogPanel = new JPanel();
        // Both anonymous panels let super clear the background first, then delegate to this
        // dialog's paint methods, which read the live HSB fields.
        _colorSpacePanel = new JPanel()
        {
        	@Override
        	public void paintComponent(Graphics g)
        	{
        		super.paintComponent(g);
        		ColorChooserDialog.this.paintColorSpace(g);
        	}        	
        };
        _brightnessPanel = new JPanel()
        {
        	public void paintComponent(Graphics g)
        	{
        		super.paintComponent(g);
        		ColorChooserDialog.this.paintBrightnessPanel(g);
        	}
        };
        _currentColorPanel = new JPanel();
        _buttonOK = new JButton();
        _buttonCancel = new JButton();
        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        _spinnerHue = new JSpinner();
        jLabel4 = new JLabel();
        _spinnerRed = new JSpinner();
        jLabel2 = new JLabel();
        _spinnerSat = new JSpinner();
        jLabel5 = new JLabel();
        _spinnerGreen = new JSpinner();
        jLabel3 = new JLabel();
        _spinnerBright = new JSpinner();
        jLabel6 = new JLabel();
        _spinnerBlue = new JSpinner();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        _colorSpacePanel.setBorder(new VREditorBorder(true));
        // Press and drag go to the same handler, so a click sets the color and a drag keeps
        // updating it.
        _colorSpacePanel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                _colorSpacePanelMousePressed(evt);
            }
        });
        _colorSpacePanel.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
            public void mouseDragged(java.awt.event.MouseEvent evt) {
                _colorSpacePanelMouseDragged(evt);
            }
        });

        GroupLayout _colorSpacePanelLayout = new GroupLayout(_colorSpacePanel);
        _colorSpacePanel.setLayout(_colorSpacePanelLayout);
        // A 0..MAX gap lets the otherwise empty panel stretch to whatever space the dialog layout
        // gives it.
        _colorSpacePanelLayout.setHorizontalGroup(
            _colorSpacePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        _colorSpacePanelLayout.setVerticalGroup(
            _colorSpacePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );

        _brightnessPanel.setBorder(new VREditorBorder(true));
        _brightnessPanel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                _brightnessPanelMousePressed(evt);
            }
        });
        _brightnessPanel.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
            public void mouseDragged(java.awt.event.MouseEvent evt) {
                _brightnessPanelMouseDragged(evt);
            }
        });

        GroupLayout _brightnessPanelLayout = new GroupLayout(_brightnessPanel);
        _brightnessPanel.setLayout(_brightnessPanelLayout);
        // The brightness strip prefers 47×166; the dialog layout keeps its width at that preferred
        // size.
        _brightnessPanelLayout.setHorizontalGroup(
            _brightnessPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 47, Short.MAX_VALUE)
        );
        _brightnessPanelLayout.setVerticalGroup(
            _brightnessPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 166, Short.MAX_VALUE)
        );

        _currentColorPanel.setBackground(new Color(0, 0, 0));
        _currentColorPanel.setBorder(new VREditorBorder(true));

        GroupLayout _currentColorPanelLayout = new GroupLayout(_currentColorPanel);
        _currentColorPanel.setLayout(_currentColorPanelLayout);
        _currentColorPanelLayout.setHorizontalGroup(
            _currentColorPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 53, Short.MAX_VALUE)
        );
        _currentColorPanelLayout.setVerticalGroup(
            _currentColorPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 72, Short.MAX_VALUE)
        );

        // A missing bundle or key throws MissingResourceException here, before the dialog can be
        // shown.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("cz/quanenor/virtualrig/ui/resources/ColorChooserDialog"); // NOI18N
        _buttonOK.setText(bundle.getString("ok")); // NOI18N
        _buttonOK.setToolTipText("");

        _buttonCancel.setText(bundle.getString("cancel")); // NOI18N

        // Three rows of label/spinner pairs, filled row by row: hue beside red, saturation beside
        // green, brightness beside blue.
        jPanel1.setLayout(new GridLayout(3, 4, 5, 5));

        jLabel1.setForeground(new Color(255, 255, 255));
        jLabel1.setText(bundle.getString("hue")); // NOI18N
        jPanel1.add(jLabel1);

        // Every spinner model holds Integers from 0 to 255, which the handler relies on when
        // casting getValue to Integer.
        _spinnerHue.setModel(new SpinnerNumberModel(Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(255), Integer.valueOf(1)));
        _spinnerHue.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                _spinnerHueStateChanged(evt);
            }
        });
        jPanel1.add(_spinnerHue);

        jLabel4.setForeground(new Color(255, 255, 255));
        jLabel4.setText(bundle.getString("red")); // NOI18N
        jPanel1.add(jLabel4);

        _spinnerRed.setModel(new SpinnerNumberModel(0, 0, 255, 1));
        _spinnerRed.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                _spinnerRedStateChanged(evt);
            }
        });
        jPanel1.add(_spinnerRed);

        jLabel2.setForeground(new Color(255, 255, 255));
        jLabel2.setText(bundle.getString("saturation")); // NOI18N
        jPanel1.add(jLabel2);

        _spinnerSat.setModel(new SpinnerNumberModel(0, 0, 255, 1));
        _spinnerSat.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                _spinnerSatStateChanged(evt);
            }
        });
        jPanel1.add(_spinnerSat);

        jLabel5.setBackground(new Color(255, 255, 255));
        jLabel5.setForeground(new Color(255, 255, 255));
        jLabel5.setText(bundle.getString("green")); // NOI18N
        jPanel1.add(jLabel5);

        _spinnerGreen.setModel(new SpinnerNumberModel(0, 0, 255, 1));
        _spinnerGreen.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                _spinnerGreenStateChanged(evt);
            }
        });
        jPanel1.add(_spinnerGreen);

        jLabel3.setForeground(new Color(255, 255, 255));
        jLabel3.setText(bundle.getString("brightness")); // NOI18N
        jPanel1.add(jLabel3);

        _spinnerBright.setModel(new SpinnerNumberModel(0, 0, 255, 1));
        _spinnerBright.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                _spinnerBrightStateChanged(evt);
            }
        });
        jPanel1.add(_spinnerBright);

        jLabel6.setBackground(new Color(255, 255, 255));
        jLabel6.setForeground(new Color(255, 255, 255));
        jLabel6.setText(bundle.getString("blue")); // NOI18N
        jPanel1.add(jLabel6);

        _spinnerBlue.setModel(new SpinnerNumberModel(0, 0, 255, 1));
        _spinnerBlue.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                _spinnerBlueStateChanged(evt);
            }
        });
        jPanel1.add(_spinnerBlue);

        GroupLayout _dialogPanelLayout = new GroupLayout(_dialogPanel);
        _dialogPanel.setLayout(_dialogPanelLayout);
        // Horizontally, the color space stretches and the brightness strip keeps its preferred
        // width, the swatch sits left of the spinner grid, and Cancel and OK are pushed to
        // opposite edges.
        _dialogPanelLayout.setHorizontalGroup(
            _dialogPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(_dialogPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(_dialogPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(_dialogPanelLayout.createSequentialGroup()
                        .addComponent(_colorSpacePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(_brightnessPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(GroupLayout.Alignment.LEADING, _dialogPanelLayout.createSequentialGroup()
                        .addComponent(_currentColorPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, 247, Short.MAX_VALUE))
                    .addGroup(_dialogPanelLayout.createSequentialGroup()
                        .addComponent(_buttonCancel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(_buttonOK)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // The non-resizable parallel groups (false) give the color space and brightness strip one
        // shared height, and likewise the swatch and the spinner grid.
        _dialogPanelLayout.setVerticalGroup(
            _dialogPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(_dialogPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(_dialogPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(_brightnessPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(_colorSpacePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(_dialogPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(_currentColorPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(_dialogPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(_buttonOK)
                    .addComponent(_buttonCancel))
                .addGap(0, 0, Short.MAX_VALUE))
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(_dialogPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(_dialogPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Sizes the dialog to its preferred layout; the constructor relies on this before
        // centering it.
        pack();
    }

    /**
     * The four mouse wrappers only forward to the two shared handlers, keeping press and drag
     * behavior identical.
     */
    private void _colorSpacePanelMousePressed(MouseEvent evt) {
        _colorSpace_mouseHandler(evt);
    }

    private void _colorSpacePanelMouseDragged(MouseEvent evt) {
        _colorSpace_mouseHandler(evt);
    }

    private void _brightnessPanelMousePressed(MouseEvent evt) {
        _brightness_mouseHandler(evt);
    }

    private void _brightnessPanelMouseDragged(MouseEvent evt) {
        _brightness_mouseHandler(evt);
    }

    /**
     * The six spinner wrappers all funnel into one handler, which tells the spinners apart by
     * event source.
     */
    private void _spinnerHueStateChanged(ChangeEvent evt) {
        _spinnerChangeHandler(evt);
    }

    private void _spinnerSatStateChanged(ChangeEvent evt) {
        _spinnerChangeHandler(evt);
    }

    private void _spinnerBrightStateChanged(ChangeEvent evt) {
        _spinnerChangeHandler(evt);
    }

    private void _spinnerRedStateChanged(ChangeEvent evt) {
        _spinnerChangeHandler(evt);
    }

    private void _spinnerGreenStateChanged(ChangeEvent evt) {
        _spinnerChangeHandler(evt);
    }

    private void _spinnerBlueStateChanged(ChangeEvent evt) {
        _spinnerChangeHandler(evt);
    }

    /**
     * An HSB spinner changes just its own component, e.g. 128 becomes 128/255 ≈ 0.502. An RGB
     * spinner needs the full triple for RGBtoHSB, e.g. (255, 0, 0) gives H 0, S 1, B 1.
     * updateControls then rewrites all six spinners, so editing one side can adjust the other by
     * rounding.
     */
    private void _spinnerChangeHandler(ChangeEvent evt)
    {
    	// Returns for the echo events fired while updateControls writes the spinners.
    	if(this._blockHandlers) return;
		
		if(evt.getSource() == this._spinnerHue)
			this._H = (Integer)this._spinnerHue.getValue()/255f;
		else if(evt.getSource() == this._spinnerSat)
			this._S = (Integer)this._spinnerSat.getValue()/255f;
		else if(evt.getSource() == this._spinnerBright)
			this._B = (Integer)this._spinnerBright.getValue()/255f;
		else if(evt.getSource() == this._spinnerRed
				|| evt.getSource() == this._spinnerGreen
				|| evt.getSource() == this._spinnerBlue)
		{
			// All three values are read because RGBtoHSB needs the whole color, not just the
			// spinner that changed.
			this._r = (Integer)this._spinnerRed.getValue();
			this._g = (Integer)this._spinnerGreen.getValue();
			this._b = (Integer)this._spinnerBlue.getValue();
		
			float[] hsb = Color.RGBtoHSB(this._r, this._g, this._b, null);
			this._H = hsb[0];
			this._S = hsb[1];
			this._B = hsb[2];
		}
		// Refreshes the swatch, the spinners, both painted panels and the change listener from the
		// new HSB values.
		this.updateControls();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton _buttonCancel;
    private JButton _buttonOK;
    /**
     * Read by the paint and mouse methods for their current width and height; painted by the
     * anonymous subclass set up in initComponents.
     */
    private JPanel _colorSpacePanel;
    private JPanel _brightnessPanel;
    private JPanel _currentColorPanel;
    private JPanel _dialogPanel;
    /**
     * All six spinners are written by updateControls and read by the shared change handler.
     */
    private JSpinner _spinnerBlue;
    private JSpinner _spinnerBright;
    private JSpinner _spinnerGreen;
    private JSpinner _spinnerHue;
    private JSpinner _spinnerRed;
    private JSpinner _spinnerSat;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    /**
     * Grid panel holding the six labels and spinners in label/spinner order.
     */
    private JPanel jPanel1;
    // End of variables declaration//GEN-END:variables
}
