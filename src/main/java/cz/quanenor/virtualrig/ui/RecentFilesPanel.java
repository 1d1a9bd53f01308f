/*
 * Builds a start screen with two halves: a dark left panel holding large new-project and
 * open-project toggle buttons, and a white right panel with a title and a scrollable list of
 * recent-file buttons. initComponents lays out the form with GroupLayout. The constructor then
 * switches the list panel to a vertical BoxLayout, styles its scroll bar and gives both halves
 * rounded UIs. Callers fill the list through clear and addFile and reach the two large buttons and
 * the list panel through getters. Each file button forwards its clicks to the listener passed to
 * addFile.
 */
package cz.quanenor.virtualrig.ui;

import cz.quanenor.virtualrig.ui.vrlook.ResourceLoader;
import cz.quanenor.virtualrig.ui.vrlook.components.VRRecentButtonUI;
import cz.quanenor.virtualrig.ui.vrlook.components.VRRoundPanelUI;
import cz.quanenor.virtualrig.ui.vrlook.components.VRScrollBarUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.plaf.ScrollBarUI;

/**
 * Panel with buttons for a new or opened project and a list of recent files
 * to choose from.
 */
public class RecentFilesPanel extends JPanel {

    /** Creates new Panel. */
    public RecentFilesPanel() {
        // This must run first, since the statements below use fields that initComponents creates.
        initComponents();

        // Replaces the placeholder GroupLayout set in initComponents, so buttons added later stack
        // top to bottom in insertion order.
        _recentFilesScrollPaneContent.setLayout(new BoxLayout(_recentFilesScrollPaneContent, BoxLayout.Y_AXIS));
        // The track color is applied only when the installed scroll-bar UI is a VRScrollBarUI.
        if (_recentFilesScrollPane.getVerticalScrollBar() != null) {
            ScrollBarUI ui = _recentFilesScrollPane.getVerticalScrollBar().getUI();
            if (ui instanceof VRScrollBarUI)
                ((VRScrollBarUI) ui).setTrackColor(Color.WHITE);
        }

        // LEFT and RIGHT follow the order in which initComponents adds the panels: the buttons
        // panel first, then the content panel.
        _recentFilesButtonsPanel.setUI(new VRRoundPanelUI(VRRoundPanelUI.Type.LEFT));
        _recentFilesContentPanel.setUI(new VRRoundPanelUI(VRRoundPanelUI.Type.RIGHT));
    }

    /** Removes all recent files. */
    public void clear() {
        // Empties the list panel only; callers refill it with addFile.
        _recentFilesScrollPaneContent.removeAll();
    }

    /**
     * Adds recent file.
     * @param title     Name of the file
     * @param tip       Tooltip of the button
     * @param listener  Listener for click event
     */
    public void addFile(String title, String tip, ActionListener listener) {
        // Each call appends one button at the bottom of the list, so the order of calls sets the
        // order shown.
        JButton button = new JButton(title);
        button.setUI(new VRRecentButtonUI());
        button.setForeground(Color.BLACK);
        button.setIcon(ResourceLoader.getIcon("ui/resources/toolbar", "recentProject"));
        button.addActionListener(listener);
        // The fixed 200 by 25 size is narrower than the 229-pixel scroll pane, so rows fit even
        // though horizontal scrolling is off.
        button.setMinimumSize(new Dimension(200, 25));
        button.setPreferredSize(new Dimension(200, 25));
        button.setMaximumSize(new Dimension(200, 25)); // Without this scrollpanel would have incorrect viewport size
        // Giving every row the same left X alignment keeps the rows lined up in the BoxLayout.
        // Left horizontal alignment places the icon and text at the button's left edge.
        button.setAlignmentX(Component.LEFT_ALIGNMENT);
        button.setHorizontalAlignment(SwingConstants.LEFT);
        button.setRolloverEnabled(true);
        button.setIconTextGap(6);
        button.setVisible(true);
        button.setToolTipText(tip);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        _recentFilesScrollPaneContent.add(button);
    }

    /**
     * Returned as AbstractButton, though both large buttons are JToggleButtons.
     */
    public AbstractButton getButtonNewProject() {
        return _buttonRecentFilesNewProject;
    }

    public AbstractButton getButtonOpenProject() {
        return _buttonRecentFilesOpenProject;
    }

    /**
     * Exposes the panel that holds the file buttons.
     */
    public JPanel getScrollPaneContent() {
        return _recentFilesScrollPaneContent;
    }

    /** This method is called from within the constructor to
     * initialize the form. */
    private void initComponents() {

        // Every field is created before any is configured, because the layout definitions below
        // refer to several of them.
        _recentFilesButtonsPanel = new JPanel();
        _buttonRecentFilesNewProject = new JToggleButton();
        _buttonRecentFilesOpenProject = new JToggleButton();
        _recentFilesContentPanel = new JPanel();
        _recentFilesTitleLabel = new JLabel();
        _recentFilesScrollPane = new JScrollPane();
        _recentFilesScrollPaneContent = new JPanel();

        // The X-axis BoxLayout places the buttons panel and the content panel side by side, in the
        // order they are added.
        setBackground(new Color(59, 62, 65));
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        _recentFilesButtonsPanel.setBackground(new Color(42, 45, 48));

        _buttonRecentFilesNewProject.setIcon(ResourceLoader.getIcon("ui/resources/toolbar", "newBig"));
        // The tooltips and title come from this resource bundle; a missing key makes getString
        // throw MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("cz/quanenor/virtualrig/ui/resources/RecentFilesPanel");
        _buttonRecentFilesNewProject.setToolTipText(bundle.getString("RecentFilesPanel._butttonRecentFilesNewProject.text"));
        _buttonRecentFilesNewProject.setFocusable(false);

        _buttonRecentFilesOpenProject.setIcon(ResourceLoader.getIcon("ui/resources/toolbar", "openBig"));
        _buttonRecentFilesOpenProject.setToolTipText(bundle.getString("RecentFilesPanel._buttonRecentFilesOpenProject.text"));
        _buttonRecentFilesOpenProject.setFocusable(false);

        // Buttons column: 34-pixel margins and 123-pixel-high buttons with an 18-pixel gap between
        // them. The non-resizable parallel group, combined with Short.MAX_VALUE maxima, stretches
        // both buttons to one shared width.
        GroupLayout recentFilesButtonsPanelLayout = new GroupLayout(_recentFilesButtonsPanel);
        _recentFilesButtonsPanel.setLayout(recentFilesButtonsPanelLayout);
        recentFilesButtonsPanelLayout.setHorizontalGroup(
                recentFilesButtonsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(recentFilesButtonsPanelLayout.createSequentialGroup()
                                .addGap(34, 34, 34)
                                .addGroup(recentFilesButtonsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                        .addComponent(_buttonRecentFilesNewProject, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(_buttonRecentFilesOpenProject, GroupLayout.DEFAULT_SIZE, 123, Short.MAX_VALUE))
                                .addContainerGap(34, Short.MAX_VALUE))
        );
        recentFilesButtonsPanelLayout.setVerticalGroup(
                recentFilesButtonsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(recentFilesButtonsPanelLayout.createSequentialGroup()
                                .addGap(34, 34, 34)
                                .addComponent(_buttonRecentFilesNewProject, GroupLayout.PREFERRED_SIZE, 123, GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addComponent(_buttonRecentFilesOpenProject, GroupLayout.DEFAULT_SIZE, 123, Short.MAX_VALUE)
                                .addGap(34, 34, 34)
                        )
        );

        add(_recentFilesButtonsPanel);

        _recentFilesContentPanel.setBackground(new Color(255, 255, 255));

        // Style 0 is Font.PLAIN.
        _recentFilesTitleLabel.setFont(new Font("SansSerif", 0, 18));
        _recentFilesTitleLabel.setForeground(Color.BLACK);
        _recentFilesTitleLabel.setText(bundle.getString("RecentFilesPanel._recentFilesTitleLabel.text"));

        _recentFilesScrollPane.setBorder(null);
        // Only vertical scrolling is allowed, so the list grows downward.
        _recentFilesScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        _recentFilesScrollPaneContent.setBackground(new Color(255, 255, 255));
        _recentFilesScrollPaneContent.setForeground(new Color(255, 255, 255));

        // A placeholder layout with 229 by 204 gaps; the constructor swaps it for a BoxLayout as
        // soon as initComponents returns.
        GroupLayout gl_recentFilesScrollPaneContent = new GroupLayout(_recentFilesScrollPaneContent);
        _recentFilesScrollPaneContent.setLayout(gl_recentFilesScrollPaneContent);
        gl_recentFilesScrollPaneContent
                .setHorizontalGroup(gl_recentFilesScrollPaneContent.createParallelGroup(Alignment.LEADING).addGap(0, 229, Short.MAX_VALUE));
        gl_recentFilesScrollPaneContent
                .setVerticalGroup(gl_recentFilesScrollPaneContent.createParallelGroup(Alignment.LEADING).addGap(0, 204, Short.MAX_VALUE));

        _recentFilesScrollPane.setViewportView(_recentFilesScrollPaneContent);

        // Content column: 52-pixel side margins, the title 36 pixels from the top, then an
        // 18-pixel gap and the scroll pane fixed at 229 by 202.
        GroupLayout _recentFilesContentPanelLayout = new GroupLayout(_recentFilesContentPanel);
        _recentFilesContentPanel.setLayout(_recentFilesContentPanelLayout);
        _recentFilesContentPanelLayout.setHorizontalGroup(
                _recentFilesContentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(_recentFilesContentPanelLayout.createSequentialGroup()
                                .addGap(52, 52, 52)
                                .addGroup(_recentFilesContentPanelLayout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(_recentFilesScrollPane, GroupLayout.PREFERRED_SIZE, 229, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(_recentFilesTitleLabel))
                                .addGap(52, 52, 52))
        );
        _recentFilesContentPanelLayout.setVerticalGroup(
                _recentFilesContentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(_recentFilesContentPanelLayout.createSequentialGroup()
                                .addGap(36, 36, 36)
                                .addComponent(_recentFilesTitleLabel)
                                .addGap(18, 18, 18)
                                .addComponent(_recentFilesScrollPane, GroupLayout.PREFERRED_SIZE, 202, GroupLayout.PREFERRED_SIZE)
                                .addGap(52, 52, 52))
        );

        add(_recentFilesContentPanel);
    }

    /**
     * These are assigned only in initComponents and are not reassigned anywhere else in this
     * class.
     */
    private JToggleButton _buttonRecentFilesNewProject;
    private JToggleButton _buttonRecentFilesOpenProject;
    private JPanel _recentFilesButtonsPanel;
    private JPanel _recentFilesContentPanel;
    private JScrollPane _recentFilesScrollPane;
    private JPanel _recentFilesScrollPaneContent;
    private JLabel _recentFilesTitleLabel;
}
