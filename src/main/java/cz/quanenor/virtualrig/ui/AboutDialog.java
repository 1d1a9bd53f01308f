/*
 * Shows a modal, fixed-size about box with product labels, links to the EULA and the log file, and
 * a read-only pane of system information with a button that copies that information as plain text.
 * The constructor builds every component through initComponents, then fills in the values known
 * only at run time: the system info in two renderings and the real log file path. runDialog is the
 * way to show it. It centres the dialog on its owner only the first time, and Close only hides it,
 * so one instance can be kept and shown again with its position and text intact.
 */
package cz.quanenor.virtualrig.ui;

import cz.quanenor.virtualrig.core.SystemInfo;
import cz.quanenor.virtualrig.tools.JLink;
import cz.quanenor.virtualrig.tools.Log;
import cz.quanenor.virtualrig.tools.Utils;
import cz.quanenor.virtualrig.ui.vrlook.VREditorBorder;
import cz.quanenor.virtualrig.ui.vrlook.VRLook;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

public class AboutDialog extends JDialog
{
    /**
     * Set to false by the first runDialog call, so the dialog is centred on its owner once; later
     * calls leave it wherever it was last shown or moved.
     */
    boolean _firstTime = true;
    /**
     * Plain rendering of the system info, built once in the constructor. The Copy button puts this
     * string on the clipboard instead of the styled pane's content, so the copied text is a
     * snapshot from construction time.
     */
    String _systemInfoPlainText;

    public AboutDialog(Frame owner)
    {
        // The true flag makes the dialog modal, so setVisible(true) in runDialog blocks the caller
        // until the dialog is hidden again.
        super(owner, true);
        // Must run first, because the steps below use the components it creates and override some
        // of the values it sets; the log link's URL, for example, is set from the bundle there and
        // then replaced here with the real log file path.
        initComponents();

        getContentPane().setBackground(VRLook.componentBgColor);
        // Pressing Enter anywhere in the dialog fires Close.
        getRootPane().setDefaultButton(_buttonClose);

        // Set cursors
        _labelHomepage.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // System info
        _textPaneSystemInfo.setText(SystemInfo.getSystemInfoText(true, this));
        // Resets the caret after setText so the small scroll pane, which the layout holds at 57
        // pixels high, shows the top of the text rather than the caret's last position.
        _textPaneSystemInfo.setCaretPosition(0);
        // The false flag asks for the second rendering, which is kept only for the clipboard; the
        // rendering built with true goes into the pane, whose content type comes from the resource
        // bundle.
        _systemInfoPlainText = SystemInfo.getSystemInfoText(false, this);

        // Log File
        _linkLogFile.setUrl(Log.getFile().getAbsolutePath());
    }

    /**
     * Shows the dialog unless a file dialog is already on screen; in that case the call returns at
     * once and the about box is not shown at all. Because the dialog is modal, the call otherwise
     * returns only after the user closes it.
     */
    public void runDialog()
    {
        if (Utils.isFileDialogShowing())
            return;

        // Centring happens only on the first show; hiding does not dispose the window, so later
        // shows reuse any position the user moved it to.
        if (_firstTime)
        {
            _firstTime = false;
            setLocationRelativeTo(getOwner());
        }
        setVisible(true);
    }

    /**
     * Creates and lays out every component. Every user-visible string except the application name
     * is read from the AboutDialog resource bundle, so a missing key throws
     * MissingResourceException while the dialog is being constructed. Captions that are never
     * touched again stay local variables; components that are read or updated later are fields.
     */
    private void initComponents()
    {
        jScrollPane3 = new JScrollPane();
        _textPaneSystemInfo = new JTextPane();
        _buttonClose = new JButton();
        _labelSystemInformation = new JLabel();
        _buttonCopy = new JButton();
        _paneLogo = new JPanel();
        _labelVRLogo = new JLabel();
        _labelCoolCar = new JLabel();
        _linkLogFile = new JLink();
        JLabel _labelApplicationName = new JLabel();
        JLabel _labelDescription = new JLabel();
        JLabel _labelVendorCaption = new JLabel();
        _labelVendor = new JLabel();
        _labelHomepage = new JLabel();
        JLabel _labelHomepageCaption = new JLabel();
        _linkEULA = new JLink();
        JLabel _labelCopyright = new JLabel();

        //======== this ========
        ResourceBundle bundle = ResourceBundle.getBundle("cz/quanenor/virtualrig/ui/resources/AboutDialog");
        setTitle(bundle.getString("About.title"));
        setBackground(VRLook.componentBgColor);

        setIconImage(null);
        setIconImages(null);

        // Sets a 471-pixel floor on the width only; a zero height leaves the height entirely to
        // pack().
        setMinimumSize(new Dimension(471, 0));
        setName("About");
        // Together with pack() at the end, this fixes the dialog at its computed preferred size.
        setResizable(false);

        //======== jScrollPane3 ========
        {
            jScrollPane3.setBackground(VRLook.textFieldBgColor);
            jScrollPane3.setBorder(new VREditorBorder(true));
            jScrollPane3.setName("jScrollPane3");

            //---- _textPaneSystemInfo ----
            _textPaneSystemInfo.setEditable(false);
            _textPaneSystemInfo.setBackground(VRLook.textFieldBgColor);
            _textPaneSystemInfo.setBorder(BorderFactory.createEmptyBorder(3, 4, 4, 4));
            // The content type comes from the bundle, and the constructor's text for this pane is
            // built with the formatted flag to match it.
            _textPaneSystemInfo.setContentType(bundle.getString("_textPaneSystemInfo.contentType"));
            _textPaneSystemInfo.setMargin(new Insets(5, 5, 5, 5));
            _textPaneSystemInfo.setName("_textPaneSystemInfo");
            // The text pane is the scroll pane's view, so long system info scrolls inside the
            // fixed height set in the layout.
            jScrollPane3.setViewportView(_textPaneSystemInfo);
        }

        //---- _buttonClose ----
        _buttonClose.setText(bundle.getString("_buttonClose.text"));
        _buttonClose.setName("_buttonClose");
        // The anonymous listeners only forward to the private handler methods near the end of the
        // class, so behaviour changes belong in those methods.
        _buttonClose.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                _buttonClose_ActionPerformed(e);
            }
        });

        //---- _labelSystemInformation ----
        _labelSystemInformation.setForeground(new Color(255, 255, 255));
        _labelSystemInformation.setText(bundle.getString("_labelSystemInformation.text"));
        _labelSystemInformation.setName("_labelSystemInformation");

        //---- _buttonCopy ----
        _buttonCopy.setText(bundle.getString("_buttonCopy.text"));
        _buttonCopy.setToolTipText(bundle.getString("_buttonCopy.toolTipText"));
        _buttonCopy.setName("_buttonCopy");
        _buttonCopy.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                _buttonCopyActionPerformed(e);
            }
        });

        //======== _paneLogo ========
        {
            // Uses the same colour as the logo label below, so the strip behind both images shows
            // as one area.
            _paneLogo.setBackground(new Color(42, 45, 48));
            _paneLogo.setName("_paneLogo");

            //---- _labelVRLogo ----
            _labelVRLogo.setBackground(new Color(42, 45, 48));
            _labelVRLogo.setIcon(new ImageIcon(getClass().getResource("/cz/quanenor/virtualrig/ui/resources/about.png")));
            _labelVRLogo.setName("_labelVRLogo");

            //---- _labelCoolCar ----
            _labelCoolCar.setIcon(new ImageIcon(getClass().getResource("/cz/quanenor/virtualrig/ui/vrlook/resources/aboutTop.png")));
            _labelCoolCar.setName("_labelCoolCar");

            // Both images stretch to the pane's full width. Vertically the logo sits at the top,
            // and the flexible gap pushes the second image to the bottom, with no gap after it.
            GroupLayout _paneLogoLayout = new GroupLayout(_paneLogo);
            _paneLogo.setLayout(_paneLogoLayout);
            _paneLogoLayout.setHorizontalGroup(
                    _paneLogoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(_labelVRLogo, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(_labelCoolCar, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            );
            _paneLogoLayout.setVerticalGroup(
                    _paneLogoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(_paneLogoLayout.createSequentialGroup()
                                    .addComponent(_labelVRLogo)
                                    .addGap(0, 0, Short.MAX_VALUE)
                                    .addComponent(_labelCoolCar)
                                    .addGap(0, 0, 0))
            );
        }

        //---- _linkLogFile ----
        _linkLogFile.setText(bundle.getString("_linkLogFile.text"));
        _linkLogFile.setToolTipText(bundle.getString("_linkLogFile.toolTipText"));
        _linkLogFile.setName("_linkLogFile");
        // This bundle value is short-lived: the constructor replaces it with the absolute path of
        // the current log file once initComponents returns.
        _linkLogFile.setUrl(bundle.getString("_linkLogFile.url"));

        //---- _labelApplicationName ----
        _labelApplicationName.setFont(_labelApplicationName.getFont().deriveFont(_labelApplicationName.getFont().getStyle() | Font.BOLD, _labelApplicationName.getFont().getSize() + 4f));
        _labelApplicationName.setForeground(new Color(255, 255, 255));
        // The only hard-coded label text. It is not taken from the bundle, so it is the same in
        // every locale.
        _labelApplicationName.setText("VirtualRig\u2122 Studio 3.2 Pro");
        _labelApplicationName.setName("_labelApplicationName");

        //---- _labelDescription ----
        _labelDescription.setForeground(new Color(255, 255, 255));
        _labelDescription.setText(bundle.getString("_labelDescription.text"));
        _labelDescription.setName("_labelDescription");

        //---- _labelVendorCaption ----
        _labelVendorCaption.setFont(_labelVendorCaption.getFont().deriveFont(_labelVendorCaption.getFont().getStyle() | Font.BOLD));
        _labelVendorCaption.setForeground(new Color(255, 255, 255));
        _labelVendorCaption.setText(bundle.getString("_labelVendorCaption.text"));
        _labelVendorCaption.setName("_labelVendorCaption");

        //---- _labelVendor ----
        _labelVendor.setForeground(new Color(255, 255, 255));
        _labelVendor.setText(bundle.getString("_labelVendor.text"));
        // The 20-pixel right padding counts toward the fixed 207-pixel width the layout gives this
        // value label.
        _labelVendor.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 20));
        _labelVendor.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        _labelVendor.setName("_labelVendor");
        _labelVendor.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                _labelVendorMouseClicked(e);
            }
        });

        //---- _labelHomepage ----
        _labelHomepage.setText(bundle.getString("_labelHomepage.text"));
        // Same 1, 1, 1, 20 padding as the vendor value, so the two value rows line up.
        _labelHomepage.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 20));
        _labelHomepage.setName("_labelHomepage");
        _labelHomepage.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                _labelHomepageMouseClicked(e);
            }
        });

        //---- _labelHomepageCaption ----
        _labelHomepageCaption.setFont(_labelHomepageCaption.getFont().deriveFont(_labelHomepageCaption.getFont().getStyle() | Font.BOLD));
        _labelHomepageCaption.setForeground(new Color(255, 255, 255));
        _labelHomepageCaption.setText(bundle.getString("_labelHomepageCaption.text"));
        _labelHomepageCaption.setName("_labelHomepageCaption");

        //---- _linkEULA ----
        _linkEULA.setForeground(new Color(255, 255, 255));
        _linkEULA.setText(bundle.getString("_linkEULA.text"));
        _linkEULA.setToolTipText(bundle.getString("_linkEULA.toolTipText"));
        _linkEULA.setName("_linkEULA");
        // Unlike the other texts, the EULA target comes from the main frame rather than from the
        // bundle.
        _linkEULA.setUrl(VirtualRigFrame.getPathToEula());

        //---- _labelCopyright ----
        _labelCopyright.setForeground(new Color(255, 255, 255));
        _labelCopyright.setText(bundle.getString("_labelCopyright.text"));
        _labelCopyright.setName("_labelCopyright");
        _labelCopyright.setVerticalTextPosition(SwingConstants.TOP);

        // Horizontally, the logo strip spans the full width, and everything else forms one
        // left-aligned column indented 22 pixels. Inside that column the caption/value pairs use
        // two sub-columns separated by an unrelated-size gap. The last block is a trailing,
        // non-resizable group whose width is set by the 429-pixel scroll pane. Its flexible gaps
        // push Close and the log link to the right edge of that width, while Copy and the heading
        // stay on the left.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(_paneLogo, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(22, 22, 22)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(_labelApplicationName)
                                        .addComponent(_labelDescription, GroupLayout.PREFERRED_SIZE, 440, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(_linkEULA, GroupLayout.PREFERRED_SIZE, 412, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(_labelCopyright, GroupLayout.PREFERRED_SIZE, 412, GroupLayout.PREFERRED_SIZE)
                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(_labelHomepageCaption)
                                                        .addComponent(_labelVendorCaption))
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(_labelHomepage, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(_labelVendor, GroupLayout.PREFERRED_SIZE, 207, GroupLayout.PREFERRED_SIZE)))
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(_buttonCopy)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(_buttonClose))
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(_labelSystemInformation)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(_linkLogFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                        .addComponent(jScrollPane3, GroupLayout.PREFERRED_SIZE, 429, GroupLayout.PREFERRED_SIZE))))
        );
        // Vertically the rows stack top to bottom with fixed 6-pixel gaps. Caption/value pairs and
        // the button row are baseline-aligned, the system info pane is held at 57 pixels, and the
        // bottom container gap is at least 15 pixels.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(_paneLogo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(21, 21, 21)
                                .addComponent(_labelApplicationName)
                                .addGap(6, 6, 6)
                                .addComponent(_labelDescription, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(6, 6, 6)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(_labelVendorCaption)
                                        .addComponent(_labelVendor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addGap(6, 6, 6)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(_labelHomepageCaption)
                                        .addComponent(_labelHomepage, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addGap(6, 6, 6)
                                .addComponent(_linkEULA, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(6, 6, 6)
                                .addComponent(_labelCopyright, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(6, 6, 6)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(_labelSystemInformation)
                                        .addComponent(_linkLogFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jScrollPane3, GroupLayout.PREFERRED_SIZE, 57, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(_buttonCopy)
                                        .addComponent(_buttonClose))
                                .addContainerGap(15, Short.MAX_VALUE))
        );

        //---- accessibility ----
        _labelCopyright.getAccessibleContext().setAccessibleName(bundle.getString("AboutDialog._labelCopyright.AccessibleContext.accessibleName"));
        // Sizes the dialog to the layout's preferred sizes. Since the dialog is not resizable this
        // is its final size, subject to the 471-pixel minimum width.
        pack();
    }

    /**
     * Hides instead of disposing, so the next runDialog call reuses the same instance and its
     * state.
     */
    private void _buttonClose_ActionPerformed(ActionEvent e)
    {
        setVisible(false);
    }

    private void _labelHomepageMouseClicked(MouseEvent e)
    {
        // The target address is fixed here, not read from the bundle, even though the label text
        // is.
        Utils.openFile("https://www.homepage.example");
    }

    private void _labelVendorMouseClicked(MouseEvent e)
    {

    }

    /**
     * Copies the plain-text rendering captured in the constructor, not the pane's styled content.
     */
    private void _buttonCopyActionPerformed(ActionEvent e)
    {
        // Copy into clipboard
        java.awt.datatransfer.StringSelection ss = new StringSelection(_systemInfoPlainText);
        // A null owner means the dialog is not told when another application takes over the
        // clipboard.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, null);
    }

    /**
     * Fields for components that are referenced after initComponents. Each is created there and
     * never reassigned afterwards.
     */
    private JScrollPane jScrollPane3;
    private JTextPane _textPaneSystemInfo;
    private JButton _buttonClose;
    private JLabel _labelSystemInformation;
    private JButton _buttonCopy;
    private JLabel _labelCoolCar;
    private JPanel _paneLogo;
    private JLabel _labelVRLogo;
    private JLabel _labelVendor;
    private JLabel _labelHomepage;
    private JLink _linkEULA;
    private JLink _linkLogFile;
}
