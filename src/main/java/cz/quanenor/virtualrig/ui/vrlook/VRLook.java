/*
 * Holds the shared colors, fonts, size constants and icons of the dark look as static fields, and
 * installs the custom component delegates into Swing. initializeLook must run before any component
 * of this look is created or painted: it builds the fonts, loads every icon and slider image from
 * the classpath, and then registers the delegate classes and a few color and font defaults with
 * UIManager. The borders read the icon fields directly while painting, so painting before
 * initialisation would reach null icons. setGraphicsProperties gives each painter the desktop's
 * text anti-aliasing hints plus general anti-aliasing.
 */
package cz.quanenor.virtualrig.ui.vrlook;

import cz.quanenor.virtualrig.tools.Utils;
import cz.quanenor.virtualrig.ui.vrlook.components.VRButtonUI;
import cz.quanenor.virtualrig.ui.vrlook.components.VRCheckBoxUI;
import cz.quanenor.virtualrig.ui.vrlook.components.VRComboBoxUI;
import cz.quanenor.virtualrig.ui.vrlook.components.VRFormattedTextFieldUI;
import cz.quanenor.virtualrig.ui.vrlook.components.VRLabelUI;
import cz.quanenor.virtualrig.ui.vrlook.components.VROptionPaneUI;
import cz.quanenor.virtualrig.ui.vrlook.components.VRPanelUI;
import cz.quanenor.virtualrig.ui.vrlook.components.VRProgressBarUI;
import cz.quanenor.virtualrig.ui.vrlook.components.VRScrollBarUI;
import cz.quanenor.virtualrig.ui.vrlook.components.VRSliderUI;
import cz.quanenor.virtualrig.ui.vrlook.components.VRSpinnerUI;
import cz.quanenor.virtualrig.ui.vrlook.components.VRToggleButtonUI;
import cz.quanenor.virtualrig.ui.vrlook.components.VRToolBarSeparatorUI;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIManager;

/**
 * VRLook - modern flat dark look
 *
 */
public class VRLook {
	
	/**
	 * Guards initializeLook; it is set only after every resource has loaded and the defaults are
	 * installed, so a failed load leaves it false and a later call starts over.
	 */
	static boolean isInitialised = false;
	/**
	 * The Retina state is captured once at initialisation from Utils.isOSXRetina.
	 */
	static boolean isRetina;

    // ui constants
	public static Color leftLabelInactiveColor;
	public static final int rowHeight = 24;
    public static final Color leftLabelInactiveFontColor = new Color(255, 255, 255);
	
	/**
	 * The fonts stay null until initializeLook creates them.
	 */
	public static Font labelFont;
	public static Font messageBoxFont;	
	
	public static final Color buttonTitleColor = new Color(255, 255, 255);
	public static final Color buttonBackgroundColor = new Color(60, 60, 60);
	public static Font buttonTitleFont;
	
	public static int leftLabelTextHeight = -1;
	public static int leftLabelTextAscent = -1;
	
	public static final Color itemSeparatorColor = new Color(43, 43, 43);
	
	public static Font groupHeaderFont;
	public static final int groupHeaderHeight = 16;
	public static final int componentLeftOffset = 9; // offsets items from left border
	public static final int componentRightOffset = 9;
	/**
	 * Both borders use componentBgColor as the background-colored end of their shadow gradients;
	 * the button border also fills its outer columns with it, and the editor border its top row.
	 */
	public static final Color componentBgColor = new Color(80, 83, 87);
	public static final Color dialogTitleBgColor = new Color(42, 45, 48);
	
	public static final Color panelBgColor = new Color(59, 62, 65);
	public static Color highlightColor = new Color(1, 174, 240);
	public static Color textFieldBgColor = new Color(55, 58, 61);
	public static Color hyperlinkColor = new Color(49, 192, 255);	
	public static Color textFieldDisabledFontColor = new Color(180, 182, 184);
	
	// vr ui components - spinners
	public static Icon spinnerUpIcon;
	public static Icon spinnerUpRolloverIcon;
	public static Icon spinnerDownIcon;
	public static Icon spinnerDownRolloverIcon;
	public static Icon spinnerUpDisabledIcon;
	public static Icon spinnerDownDisabledIcon;
	
	// combos
	public static Icon comboButtonIcon;
	public static Icon comboButtonRolloverIcon;
	public static Icon comboButtonDisabledIcon;

	// checkboxes
	public static Icon checkboxOnIcon;
	public static Icon checkboxOnRolloverIcon;
	public static Icon checkboxOnDisabledIcon;
	public static Icon checkboxOffIcon;
	public static Icon checkboxOffRolloverIcon;
	public static Icon checkboxOffDisabledIcon;

	// header buttons
	public static Icon headerMinIcon;
	public static Icon headerMinRolloverIcon;
	public static Icon headerMaxIcon;
	public static Icon headerMaxRolloverIcon;
	public static Icon headerMoveIcon;
	
	// file button
	public static Icon fileButtonIcon;
	public static Icon fileButtonRolloverIcon;
	public static Icon fileButtonDisabledIcon;
	
	// slider
	public static BufferedImage sliderThumb;
	public static BufferedImage sliderTrackLeft;
	public static BufferedImage sliderTrackRight;
	public static BufferedImage sliderTrackHorizontal;
	
	// button border
	public static Icon buttonTopLeft;
	public static Icon buttonTopMiddle;
	public static Icon buttonTopRight;
	
	public static Icon buttonBottomLeft;
	public static Icon buttonBottomMiddle;
	public static Icon buttonBottomRight;
	
	public static Icon buttonLeftMiddle;
	public static Icon buttonRightMiddle;
	
	public static ImageIcon renderButtonIcon;
    public static ImageIcon vrLogoIcon;
	
	/**
	 * Cached on first use by setGraphicsProperties; it is a raw Map because the desktop property
	 * comes back as Object.
	 */
	static Map desktopHints;

	/** 
	 * Sets additional graphics properties - mainly the text anti-aliasing values 
	 */	
	public static void setGraphicsProperties(Graphics2D g) {
            // The desktop hints are fetched once; if the toolkit has none, desktopHints stays
            // null, the lookup repeats on each call, and no hints are added.
            if (desktopHints == null) {
                desktopHints = (Map) Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
	            if (desktopHints != null)
		            desktopHints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            }

	        if (desktopHints != null) g.addRenderingHints(desktopHints);
    }

	/**
	 * Initialises all look values (call just once)
	 */
	public static void initializeLook() throws Exception {
		// Repeat calls return at once after a complete initialisation.
		if (isInitialised) return;

        isRetina = Utils.isOSXRetina();

		// load fonts
	    labelFont = new Font("Sans", Font.PLAIN, 11);
        messageBoxFont = new Font("Sans", Font.PLAIN, 11);
	    buttonTitleFont = new Font("Sans", Font.PLAIN, 9);
	    groupHeaderFont = new Font("Sans", Font.BOLD, 11);

		// load resources
		spinnerUpIcon = ResourceLoader.getIcon("ui/vrlook/resources", "spinnerUp");
		spinnerUpRolloverIcon = ResourceLoader.getIcon("ui/vrlook/resources", "spinnerUpRollover");
		spinnerDownIcon = ResourceLoader.getIcon("ui/vrlook/resources", "spinnerDown");
		spinnerDownRolloverIcon = ResourceLoader.getIcon("ui/vrlook/resources", "spinnerDownRollover");
		spinnerUpDisabledIcon = ResourceLoader.getIcon("ui/vrlook/resources", "spinnerUpDisabled");
		spinnerDownDisabledIcon = ResourceLoader.getIcon("ui/vrlook/resources", "spinnerDownDisabled");
		
		comboButtonIcon = ResourceLoader.getIcon("ui/vrlook/resources", "comboBtn");
		comboButtonRolloverIcon = ResourceLoader.getIcon("ui/vrlook/resources", "comboBtnRollover");
		comboButtonDisabledIcon = ResourceLoader.getIcon("ui/vrlook/resources", "comboBtnDisabled");
		
		checkboxOnIcon = ResourceLoader.getIcon("ui/vrlook/resources", "checkboxOn");
		checkboxOnRolloverIcon = ResourceLoader.getIcon("ui/vrlook/resources", "checkboxOnRollover");
		checkboxOnDisabledIcon = ResourceLoader.getIcon("ui/vrlook/resources", "checkboxOnDisabled");
		checkboxOffIcon = ResourceLoader.getIcon("ui/vrlook/resources", "checkboxOff");
		checkboxOffRolloverIcon = ResourceLoader.getIcon("ui/vrlook/resources", "checkboxOffRollover");
		checkboxOffDisabledIcon = ResourceLoader.getIcon("ui/vrlook/resources", "checkboxOffDisabled");
		
		headerMinIcon = ResourceLoader.getIcon("ui/vrlook/resources", "headerMinBtn");
		headerMinRolloverIcon = ResourceLoader.getIcon("ui/vrlook/resources", "headerMinBtnRollover");
		headerMaxIcon = ResourceLoader.getIcon("ui/vrlook/resources", "headerMaxBtn");
		headerMaxRolloverIcon = ResourceLoader.getIcon("ui/vrlook/resources", "headerMaxBtnRollover");
		headerMoveIcon = ResourceLoader.getIcon("ui/vrlook/resources", "headerMoveBtn");	
		
		fileButtonIcon = ResourceLoader.getIcon("ui/vrlook/resources", "fileBtn");
		fileButtonRolloverIcon = ResourceLoader.getIcon("ui/vrlook/resources", "fileBtnRollover");
		fileButtonDisabledIcon = ResourceLoader.getIcon("ui/vrlook/resources", "fileBtnDisabled");
		
		// The slider images use the full classpath path; a missing file makes getResource return
		// null, ImageIO.read then throws, and the exception leaves initializeLook with
		// isInitialised still false.
		sliderThumb = ImageIO.read(VRLook.class.getResource("/cz/quanenor/virtualrig/ui/vrlook/resources/sliderThumb.png"));
		sliderTrackLeft = ImageIO.read(VRLook.class.getResource("/cz/quanenor/virtualrig/ui/vrlook/resources/sliderTrackLeft.png"));
		sliderTrackRight = ImageIO.read(VRLook.class.getResource("/cz/quanenor/virtualrig/ui/vrlook/resources/sliderTrackRight.png"));
		sliderTrackHorizontal = ImageIO.read(VRLook.class.getResource("/cz/quanenor/virtualrig/ui/vrlook/resources/sliderTrackHorizontal.png"));
		
		buttonTopLeft = ResourceLoader.getIcon("ui/vrlook/resources", "buttonTopLeft");
		buttonTopMiddle = ResourceLoader.getIcon("ui/vrlook/resources", "buttonTopMiddle");
		buttonTopRight = ResourceLoader.getIcon("ui/vrlook/resources", "buttonTopRight");
		
		buttonBottomLeft = ResourceLoader.getIcon("ui/vrlook/resources", "buttonBottomLeft");
		buttonBottomMiddle = ResourceLoader.getIcon("ui/vrlook/resources", "buttonBottomMiddle");
		buttonBottomRight = ResourceLoader.getIcon("ui/vrlook/resources", "buttonBottomRight");
		
		buttonLeftMiddle = ResourceLoader.getIcon("ui/vrlook/resources", "buttonLeftMiddle");
		buttonRightMiddle = ResourceLoader.getIcon("ui/vrlook/resources", "buttonRightMiddle");

		// register custom parts
		installUIDefaults();
		
		isInitialised = true;
	}
	
	/**
	 * Register custom parts delegates
	 */
	private static void installUIDefaults() {
		// Each key is a component's UI class ID mapped to a delegate class name; Swing loads that
		// class when a component creates its UI, so only components created after this call, or
		// updated later, pick up these delegates.
		UIManager.put("ScrollBarUI", VRScrollBarUI.class.getName());
		UIManager.put("ButtonUI", VRButtonUI.class.getName());
		UIManager.put("ToggleButtonUI", VRToggleButtonUI.class.getName());		
		
		UIManager.put("OptionPaneUI", VROptionPaneUI.class.getName());
		// Option pane messages use the white title color and messageBoxFont, which must already be
		// created above this call.
		UIManager.put("OptionPane.messageForeground", buttonTitleColor);
		UIManager.put("OptionPane.messageFont", messageBoxFont);
		
		UIManager.put("PanelUI", VRPanelUI.class.getName());
		UIManager.put("LabelUI", VRLabelUI.class.getName());
		UIManager.put("CheckBoxUI", VRCheckBoxUI.class.getName());
		UIManager.put("SpinnerUI", VRSpinnerUI.class.getName());
		UIManager.put("FormattedTextFieldUI", VRFormattedTextFieldUI.class.getName());		
		UIManager.put("SliderUI", VRSliderUI.class.getName());
		UIManager.put("ProgressBarUI", VRProgressBarUI.class.getName());

		UIManager.put("ComboBoxUI", VRComboBoxUI.class.getName());
		// Combo boxes use the text field background whether they are enabled or disabled.
		UIManager.put("ComboBox.background", textFieldBgColor);
		UIManager.put("ComboBox.disabledBackground", textFieldBgColor);

		UIManager.put("ToolBarSeparatorUI", VRToolBarSeparatorUI.class.getName());
	}
	
	// border constants
	public static final Color borderTop = new Color(46, 48, 51);
	/**
	 * borderBottom is the dark end of the editor border's side gradients and its line just above
	 * the bottom shadow row.
	 */
	public static final Color borderBottom = new Color(38, 40, 43);
	/**
	 * These refer to earlier constants, so they must stay declared after borderTop, borderBottom
	 * and componentBgColor or they would read null during class initialisation.
	 */
	public static final Color borderLeft = borderTop;
	public static final Color borderRight = borderTop;
	public static final Color borderShadowLeft1 = borderBottom;
	public static final Color borderShadowLeft2 = componentBgColor;
	/**
	 * The lightest edge color: the editor border's last row and the far end of its shadow
	 * gradient.
	 */
	public static final Color borderShadowBottom = new Color(104, 105, 109);

}
