/*
 * Paints buttons with a vertical gradient background that depends on the button model's pressed
 * and rollover state, then lets BasicButtonUI draw the icon and text on top. paint draws the
 * gradient before calling super.paint. The two static colour methods are public, so other code can
 * reuse the same state-dependent colours. installDefaults makes the button non-opaque with no
 * content fill, so the gradient here is the only background. paintText and getPreferredSize adjust
 * where the text sits and how wide the button is.
 */
package cz.quanenor.virtualrig.ui.vrlook.components;

import cz.quanenor.virtualrig.tools.Utils;
import cz.quanenor.virtualrig.ui.vrlook.VRButtonBorder;
import cz.quanenor.virtualrig.ui.vrlook.VRLook;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;

import sun.swing.SwingUtilities2;

public class VRButtonUI extends BasicButtonUI {
	public static ComponentUI createUI(JComponent c) {
		return new VRButtonUI();
	}
	
	public void paint(Graphics g, JComponent c) {
		paintBackground(g, c);
		
		// The superclass runs after the gradient so that the icon and text land over it instead of
		// being covered.
		super.paint(g, c);
	}
	
	protected void paintBackground(Graphics g, JComponent c) {
		AbstractButton button = (AbstractButton) c;
		Object textAA = null;
		Insets i = c.getInsets();
		// hInsets holds the vertical sum (top plus bottom) and vInsets the horizontal sum, so each
		// is subtracted from the matching dimension below.
		int hInsets = i.top + i.bottom;
		int vInsets = i.left + i.right;
		int w = c.getWidth();
		int h = c.getHeight();
		Graphics2D g2d = (Graphics2D) g;
		
		VRLook.setGraphicsProperties(g2d);

		// The gradient ends at h minus the vertical insets while the fill starts at i.top. For
		// example, with height 24 and insets of 2 at top and bottom, the gradient spans y 0 to 20
		// and the rectangle covers y 2 to 22.
		g2d.setPaint(new GradientPaint(0, 0, getGradientColorTop(button), 0, h -  hInsets, getGradientColorBottom(button), false));
		g2d.fillRect(i.left, i.top, w-vInsets, h-hInsets);
	}
	
	public static Color getGradientColorTop(AbstractButton button) {
		ButtonModel model = button.getModel();
		// Both colour methods start from a darkened background, so its brighter() gives roughly
		// the original background back.
		Color color = button.getBackground().darker();
		
		Color gradientTop = color.brighter();
		Color gradientTopRollover = gradientTop.brighter();
		
		// When the button is armed and pressed, the top returns the darker base and the bottom
		// returns the brighter one, which flips the gradient so the button looks pushed in.
		// Rollover brightens the top twice and the bottom once. A client property of "false" turns
		// off the matching effect.
		if (model.isArmed() && model.isPressed() && !"false".equals(button.getClientProperty("VRToggleButtonSelectionPainted"))) {
			return color;
		}
		else if (model.isRollover() && !"false".equals(button.getClientProperty("VRToggleButtonRolloverPainted"))) {
			return gradientTopRollover;
		}
		return gradientTop;
	}
	
	public static Color getGradientColorBottom(AbstractButton button) {
		ButtonModel model = button.getModel();
		Color color = button.getBackground().darker();
		
		Color gradientTop = color.brighter();
		Color gradientTopRollover = color.brighter();
		
		if (model.isArmed() && model.isPressed() && !"false".equals(button.getClientProperty("VRToggleButtonSelectionPainted"))) {
			return gradientTop;
		}
		else if (model.isRollover() && !"false".equals(button.getClientProperty("VRToggleButtonRolloverPainted"))) {
			return gradientTopRollover;
		}
		return color;
	}
	
	protected void installDefaults(AbstractButton b) {
		super.installDefaults(b);
		b.setFont(VRLook.labelFont);
		b.setBackground(VRLook.componentBgColor);
		b.setForeground(VRLook.buttonTitleColor);
		b.setOpaque(false);
		b.setBorder(new VRButtonBorder());
		b.setContentAreaFilled(false);
		b.setFocusable(false);
		b.setRolloverEnabled(true);
	}
	
	protected void paintText(Graphics g, JComponent c, Rectangle t, String s) {
		AbstractButton b = (AbstractButton)c;
		ButtonModel m = b.getModel();
		
		FontMetrics fm = SwingUtilities2.getFontMetrics(c, g);
		
		int mnemIndex = b.getDisplayedMnemonicIndex();
		
		// On macOS the text baseline drops one more pixel.
		int mnemOs = Utils.isMacOs() ? 1 : 0; 
		
		if (m.isEnabled()) {
			g.setColor(b.getForeground());			
			// Enabled text moves by BasicButtonUI's text shift offset on both axes.
			SwingUtilities2.drawStringUnderlineCharAt(c, g, s, mnemIndex, t.x + getTextShiftOffset(), t.y + fm.getAscent() + getTextShiftOffset() + mnemOs);
		}
		else {
			// Disabled text is the foreground darkened twice and drawn without the shift offset.
			g.setColor(b.getForeground().darker().darker());
			SwingUtilities2.drawStringUnderlineCharAt(c, g, s, mnemIndex, t.x, t.y + fm.getAscent() + mnemOs);
		}
		
	}
	
	public Dimension getPreferredSize(JComponent c) {
		Dimension d = super.getPreferredSize(c);
		// Adds 15 pixels of horizontal room beyond the Basic size.
		d.width = d.width + 15;
		
		return d;
	}
}
