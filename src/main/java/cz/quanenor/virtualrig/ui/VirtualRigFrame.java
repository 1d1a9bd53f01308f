/*
 * Main application window: it builds the toolbar, menus, settings panel and image editor, and
 * keeps them in step with the single open Project. Menu items and toolbar buttons share handlers,
 * and nearly every handler ends in updateControls(), which recomputes enabled, selected and
 * visible states from _project, _backgroundOperation, the editor's mode and the settings panel
 * visibility. Loading, creating, saving and image changes run as SwingWorkers. Each worker's
 * done() applies its result on the event thread only if that worker is still the one stored in
 * _backgroundOperation, then clears the field and refreshes the controls. Renders are queued
 * through performRender(), and key listeners pass single-key shortcuts from settings controls back
 * to the frame's menu bindings.
 */
package cz.quanenor.virtualrig.ui;

import cz.quanenor.virtualrig.core.Config;
import cz.quanenor.virtualrig.core.Project;
import cz.quanenor.virtualrig.core.ProjectRenderer;
import cz.quanenor.virtualrig.core.ProjectSettings;
import cz.quanenor.virtualrig.core.RenderHandle;
import cz.quanenor.virtualrig.core.VirtualRigException;
import cz.quanenor.virtualrig.tools.Log;
import cz.quanenor.virtualrig.tools.Utils;
import cz.quanenor.virtualrig.ui.vrlook.ResourceLoader;
import cz.quanenor.virtualrig.ui.vrlook.VRLook;
import cz.quanenor.virtualrig.ui.vrlook.components.VRGroup;
import cz.quanenor.virtualrig.ui.vrlook.components.VRPanel;
import cz.quanenor.virtualrig.ui.vrlook.components.VRScrollBarUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.ToolTipManager;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.transitions.ScreenTransition;
import org.jdesktop.animation.transitions.TransitionTarget;

/**
 * Meant to be built and used on the event dispatch thread. The handlers and the workers' done()
 * methods read and write the fields below with no locking, and the worker threads only touch the
 * snapshots handed to them.
 */
public class VirtualRigFrame extends JFrame
{
    /**
     * The six settings groups are created in createPanel() and registered in _vrPanel in this
     * order. updateControls(), undo and redo reach them through _vrPanel.getGroups() and cast each
     * one to SettingsGroupBase.
     */
    private ProjectSettingsGroup _projectSettingsGroup;
    private HdrSettingsGroup _hdriSettingsGroup;
    private OverlayImageSettingsGroup _overlayImageSettingsGroup;
    private JitterSettingsGroup _jitterSettingsGroup;
    private RenderSettingsGroup _renderSettingsGroup;
    private RenderQueueGroup _renderQueueGroup;
    /**
     * The single open project, or null when none is open. updateControls() derives most enabled
     * states from whether this is null, and the workers' done() methods are the only places that
     * set it to a new project.
     */
    private Project _project;
    private String _projectFilePath; // file path of the project's ".vrs" file, not the source image; should this be null, the project has not been saved yet
    /**
     * Reset to null whenever the project or its save location changes, then rebuilt by
     * updateRenderImageFilePath(). For a single render, performRender() may point it at a
     * temporary directory.
     */
    private String _renderImageFilePath; // target file path of the rendered image, may be null or empty
    /**
     * Each dialog is created lazily on first use and then kept, so its state survives between
     * showings.
     */
    private AboutDialog _aboutDialog;
    private ChangeImageDialog _changeImageDialog;
    private ResultsViewerFrame _resultsViewerDialog;
    /**
     * Each worker's done() compares this field with itself to decide whether its result still
     * applies.
     */
    private SwingWorker _backgroundOperation; // if not null, a background operation is in progress; shall be updated only in the EDT
    /**
     * The frame's glass pane, holding the centered loading animation. updateControls() shows it
     * while _backgroundOperation is set.
     */
    private JPanel _loadingAnimationPane;
    /**
     * updateControls() notifies it through maybeProjectWasModified() after each refresh, so it
     * sees every change the frame reacts to.
     */
    RenderPreviewManager _renderPreview;
    /**
     * The three cached values are only written in updateFrameTitle(), and the project and path are
     * compared there by reference.
     */
    Project _lastUpdateControlsProject = null; // update controls may be called often, so this will reduce unnecessary updates of the frame title
    /**
     * Starts as a literal that is never the same reference as a real path or as null, so the first
     * updateFrameTitle() call always sets the title.
     */
    String _lastUpdateControlsProjectFilePath = "some unique string"; // see _lastUpdateControlsProject
    boolean _lastUpdateControlsProjectModified = false; // see _lastUpdateControlsProject

    /**
     * The call order below matters. initComponents() creates every component, and createPanel()
     * needs _vrPanel from it. setupMenuBars() appends shortcuts to tooltips that initComponents()
     * set. refreshRecentFiles() fills the recent-projects submenu whose item count
     * updateControls() reads.
     */
    public VirtualRigFrame()
    {
        if (Utils.isWindows()) // set the main form's icon under Windows
            Utils.setWindowIcon(this, Config.RESOURCES_APP_ICONS);

        if (Utils.isMacOs()) // under OS X, allow the application to switch to fullscreen
            Utils.setOSXFullscreen(this, true);

        // A failure to install the look is logged, and the window still opens with whatever look
        // is already in place.
        try
        {
            // Runs before initComponents() creates any component, so new components pick up the
            // look's defaults.
            VRLook.initializeLook();
        }
        catch (Throwable ex)
        {
            Log.exception("VRLook.initalizeLook()", ex);
        }
        
        initComponents();
        createPanel();
        setupMenuBars();
        addDragDropListener();
        addObjectChangeListeners();
        refreshRecentFiles();

        if (Utils.isMacOs())
        {
            // attach the Apple-specific application handlers with a dock menu that can start another instance of the program
            try
            {
                PopupMenu dockMenu = new PopupMenu(); // build the dock menu for OS X
                MenuItem menuItemNewWindow = new MenuItem("New Window");
                // Runs on the event thread when the dock item is chosen. The new process is
                // started and not waited for, and a failure is only logged.
                menuItemNewWindow.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        try
                        {
                            ProcessBuilder pb = new ProcessBuilder();
                            pb.command("open", "-n", AppleApplicationHandlers.getPathToApplicationBundle()); // "-n" specifies "open a new instance"
                            pb.start();
                        }
                        catch (Exception ex)
                        {
                            Log.exception("Failed to open new instance", ex);
                        }
                    }
                });
                dockMenu.add(menuItemNewWindow);
                // Any failure while attaching is logged, and the window then opens without the
                // dock menu.
                AppleApplicationHandlers.attach(this, dockMenu);
            }
            catch (Throwable ex)
            {
                Log.exception("Couldn't attach Apple application handlers", ex);
            }
        }

        try // set up the loading animation in the glass pane
        {
            // getGlassPane() is declared to return Component, so the cast relies on the root
            // pane's glass pane being a JPanel. If it is not, the failure is logged and
            // _loadingAnimationPane stays null.
            _loadingAnimationPane = (JPanel)getGlassPane();
            _loadingAnimationPane.setLayout(new GridBagLayout()); // let the animation be centered
            _loadingAnimationPane.add(new LoadingAnimationPanel());
        }
        catch (Throwable ex)
        {
            Log.exception(ex);
        }

        // keep the editor's scroll bars from taking the keyboard focus
        JScrollBar sb;
        sb = _scrollPaneEditor.getHorizontalScrollBar(); if (sb != null) sb.setFocusable(false);
        sb = _scrollPaneEditor.getVerticalScrollBar(); if (sb != null) sb.setFocusable(false);

        // tooltip timing
        ToolTipManager.sharedInstance().setInitialDelay(Config.TOOLTIP_INITIAL_DELAY);
        ToolTipManager.sharedInstance().setDismissDelay(Config.TOOLTIP_DISMISS_DELAY);

        // toolTipLabel will be located in the bottom left corner
        _editorPanel.setTooltipLabel(_editorTooltipLabel);
        // The editor shows its hints through this label, which starts hidden. Its position comes
        // from the layout manager set up just below.
        _editorTooltipLabel.setVisible(false);
        // A custom layout for the layered pane: the scroll pane fills it, while the two overlay
        // components keep their own sizes and are only moved. The bounds given in initComponents()
        // are replaced on every layout pass.
        _editorLayeredPane.setLayout(new LayoutManager()
        {
            @Override public void addLayoutComponent(String name, Component comp) { }
            @Override public void removeLayoutComponent(Component comp) { }
            // Reporting zero sizes leaves the pane's size to its parent, where it fills the
            // BorderLayout center slot.
            @Override public Dimension preferredLayoutSize(Container parent) { return new Dimension(0, 0); }
            @Override public Dimension minimumLayoutSize(Container parent) { return new Dimension(0, 0); }
            @Override
            public void layoutContainer(Container parent)
            {
                // Scroll pane is full size of layered pane
                _scrollPaneEditor.setBounds(new Rectangle(0, 0, parent.getWidth(), parent.getHeight()));

                // Tooltip label is placed above the horizontal scroll bar
                Insets insets = parent.getInsets();
                int x = 0;
                // Example: in a 700 pixel high pane with no bottom inset, a 16 pixel label goes at
                // y = 700 - SCROLLBAR_SIZE - 16, just above the horizontal scroll bar.
                int y = parent.getHeight() - insets.bottom - VRScrollBarUI.SCROLLBAR_SIZE - _editorTooltipLabel.getHeight();
                _editorTooltipLabel.setLocation(x, y);

                // Recent files pane is centered in a layered pane
                x = (parent.getWidth() - _recentFilesPane.getWidth()) / 2;
                // Example: a 1000 x 700 pane and a 524 x 332 recent files pane give x = 238 and y
                // = 184. When the pane is smaller than the panel, the clamps to zero keep the
                // panel's top left corner visible.
                if (x < 0) x = 0;
                y = (parent.getHeight() - _recentFilesPane.getHeight()) / 2;
                if (y < 0) y = 0;
                _recentFilesPane.setLocation(x, y);
            }
        });

        _renderPreview = new RenderPreviewManager(this); // must exist before the first updateControls()

        // attach the button actions for RecentFilesPane
        _recentFilesPane.getButtonNewProject().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // The recent-files pane's New and Open buttons reuse the File menu handlers, so
                // they also ask to close the current project before showing a file dialog.
                _menuItemFileNew_ActionPerformed(ae);
            }
        });
        _recentFilesPane.getButtonOpenProject().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                _menuItemFileOpen_ActionPerformed(ae);
            }
        });

        // Restores the fullscreen state and the minimized state of each group, now that
        // createPanel() has made the groups. The settings panel's visibility is loaded later, when
        // a project opens.
        loadUIState(true);
        // The first refresh, with no project open: it hides the settings panel, shows the recent
        // files pane and disables the project actions.
        updateControls();

        // open or create a project from the first usable command-line argument
        String[] args = VirtualRigApp.getArgs();
        // VirtualRigApp.getArgs() may return null, which skips the loop entirely.
        if (args != null)
        {
            for (String arg : args)
            {
                if (Utils.isEmpty(arg))
                    continue;

                if (arg.startsWith("-psn"))
                    continue; // the process serial number passed by OS X is not a file name
                
                Log.write("Opening/creating project from command-line: " + arg);
                // Only the first usable argument is used. With ignoreExceptions set to true, a
                // file that fails to load is logged by the worker, but no error dialog appears
                // while the window is still starting up.
                createOrOpenProject(arg, true);
                break;
            }
        }
    }

    /**
     * Groups appear in _vrPanel in the order they are added here. The key forwarding walks every
     * component present in each group at this moment, so only those components get the shortcut
     * listeners.
     */
    protected void createPanel()
    {
        // create all settings groups
        _projectSettingsGroup = new ProjectSettingsGroup(this, _vrPanel);
        _hdriSettingsGroup = new HdrSettingsGroup(this, _vrPanel);
        _overlayImageSettingsGroup = new OverlayImageSettingsGroup(this, _vrPanel);
        _jitterSettingsGroup = new JitterSettingsGroup(this, _vrPanel);
        _renderSettingsGroup = new RenderSettingsGroup(this, _vrPanel);
        _renderQueueGroup = new RenderQueueGroup(this, _vrPanel);

        // register the settings groups in the VRPanel
        _vrPanel.addGroup(_projectSettingsGroup);
        _vrPanel.addGroup(_hdriSettingsGroup);
        _vrPanel.addGroup(_overlayImageSettingsGroup);
        _vrPanel.addGroup(_jitterSettingsGroup);
        _vrPanel.addGroup(_renderSettingsGroup);
        _vrPanel.addGroup(_renderQueueGroup);
        // the settings controls hand the frame's single-key shortcuts on to it
        for (VRGroup g : _vrPanel.getGroups())
            suckKeyEventsFromTree(g);

        _scrollPaneLeft.getVerticalScrollBar().setUnitIncrement(10); // faster scrolling
        // Keeps this scroll bar out of the focus cycle, as the constructor does for the editor's
        // bars.
        _scrollPaneLeft.getVerticalScrollBar().setFocusable(false);
    }

    /**
     * The accelerators set here drive the menu shortcuts and also the keys that forwardKeyEvent()
     * passes on from settings controls. The tooltip code at the end reads them back, so it depends
     * on initComponents() having set the base tooltip texts.
     */
    protected void setupMenuBars()
    {
        // This mask gives Control on Windows and Linux and Command on OS X, so one line yields the
        // usual shortcut on each platform.
        int m = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

        // set the keyboard shortcuts, using the platform's menu shortcut key
		_menuItemFileNew.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, m));
		_menuItemFileOpen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, m));
		_menuItemFileSave.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, m));
		if (Utils.isMacOs()) // on OS X, "Save As" has the shortcut Command+Shift+S
		    _menuItemFileSaveAs.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, m | ActionEvent.SHIFT_MASK));
		// Escape with no modifier cancels the running worker. The item itself is only shown while
		// _backgroundOperation is set.
		_menuItemFileCancelBackgroundOperation.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
		_menuItemEditUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, m));
		_menuItemEditCopy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, m));
		_menuItemEditPaste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, m));
		// Plain letter keys with no modifier act as tool shortcuts: V selects, D adds vectors and
		// C adds curve blurrers. Copy also uses C, so the two C bindings differ only by the menu
		// shortcut modifier.
		_menuItemEditSelect.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, 0));
		_menuItemEditSelectAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, m));
		_menuItemEditAddVector.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, 0));
		_menuItemEditAddCurveBlurrer.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, 0));
		// KeyStroke.getKeyStroke(char) builds a KEY_TYPED stroke, unlike the key-code strokes
		// above, which match key presses.
		_menuItemEditZeroSize.setAccelerator(KeyStroke.getKeyStroke('0'));
		_menuItemEditStraightenObjects.setAccelerator(KeyStroke.getKeyStroke('9'));
		if (Utils.isMacOs()) // OS X conventions: Command+W closes, Command+Shift+Z redoes, Backspace deletes
		{
			_menuItemFileClose.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, m));
			_menuItemEditRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, m | ActionEvent.SHIFT_MASK));
			// On OS X Backspace acts as Delete, following the platform convention.
			_menuItemEditDelete.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0));
		}
        else
		{
			_menuItemEditRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, m));
			_menuItemEditDelete.setAccelerator(KeyStroke.getKeyStroke(127, 0)); // the Delete key
		}
		_menuItemToolsMove.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, 0));
		_menuItemToolsZoomIn.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, 0));
		// Zoom out is Alt+Z and zoom in is plain Z, so the two differ only by the Alt modifier.
		_menuItemToolsZoomOut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyEvent.ALT_MASK));
        _menuItemToolsZoomFull.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, 0));
        _menuItemToolsHideVectors.setAccelerator(KeyStroke.getKeyStroke('5'));
		_menuItemToolsProjectSettings.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, 0));
		_menuItemToolsChangeImage.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, 0));
		_menuItemToolsRender.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, 0));
		_menuItemToolsResultsViewer.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, 0));

        // mnemonics are set everywhere except on OS X
        if (!Utils.isMacOs())
        {
            _menuFile.setMnemonic(KeyEvent.VK_F);
            _menuEdit.setMnemonic(KeyEvent.VK_E);
            _menuTools.setMnemonic(KeyEvent.VK_T);
            _menuHelp.setMnemonic(KeyEvent.VK_H);
            _menuItemFileNew.setMnemonic(KeyEvent.VK_N);
            _menuItemFileOpen.setMnemonic(KeyEvent.VK_O);
            // A mnemonic only has to be unique within its own menu, so a letter such as R is used
            // again in File, Edit and Tools without conflict.
            _menuItemFileClose.setMnemonic(KeyEvent.VK_C);
            _menuFileRecentProjects.setMnemonic(KeyEvent.VK_R);
            _menuItemFileSave.setMnemonic(KeyEvent.VK_S);
            _menuItemFileSaveAs.setMnemonic(KeyEvent.VK_A);
            _menuItemFileExit.setMnemonic(KeyEvent.VK_X);
            _menuItemEditUndo.setMnemonic(KeyEvent.VK_U);
            _menuItemEditRedo.setMnemonic(KeyEvent.VK_R);
            _menuItemEditCopy.setMnemonic(KeyEvent.VK_C);
            _menuItemEditPaste.setMnemonic(KeyEvent.VK_P);
            _menuItemEditDelete.setMnemonic(KeyEvent.VK_D);
			_menuItemEditSelect.setMnemonic(KeyEvent.VK_S);
			_menuItemEditSelectAll.setMnemonic(KeyEvent.VK_A);
			_menuItemEditAddVector.setMnemonic(KeyEvent.VK_V);
			_menuItemEditAddCurveBlurrer.setMnemonic(KeyEvent.VK_B);
			_menuItemEditZeroSize.setMnemonic(KeyEvent.VK_Z);
			_menuItemEditStraightenObjects.setMnemonic(KeyEvent.VK_T);
			_menuItemEditInvertObjects.setMnemonic(KeyEvent.VK_I);
            _menuItemToolsMove.setMnemonic(KeyEvent.VK_M);
            _menuItemToolsZoomIn.setMnemonic(KeyEvent.VK_Z);
            _menuItemToolsZoomOut.setMnemonic(KeyEvent.VK_O);
            _menuItemToolsZoomFull.setMnemonic(KeyEvent.VK_E);
            _menuItemToolsHideVectors.setMnemonic(KeyEvent.VK_H);
            _menuItemToolsProjectSettings.setMnemonic(KeyEvent.VK_P);
            _menuItemToolsResetSettings.setMnemonic(KeyEvent.VK_S);
            _menuItemToolsChangeImage.setMnemonic(KeyEvent.VK_I);
            _menuItemToolsRender.setMnemonic(KeyEvent.VK_R);
			_menuItemToolsResultsViewer.setMnemonic(KeyEvent.VK_W);
            _menuItemHelpAbout.setMnemonic(KeyEvent.VK_A);
        }

        // add keyboard shortcuts to the toolbar's tooltips
        _buttonNew.setToolTipText(_buttonNew.getToolTipText() + " (" + Utils.keyStroke2String(_menuItemFileNew.getAccelerator()) + ")");
        _buttonOpen.setToolTipText(_buttonOpen.getToolTipText() + " (" + Utils.keyStroke2String(_menuItemFileOpen.getAccelerator()) + ")");
        _buttonSave.setToolTipText(_buttonSave.getToolTipText() + " (" + Utils.keyStroke2String(_menuItemFileSave.getAccelerator()) + ")");
        _buttonRender.setToolTipText(_buttonRender.getToolTipText() + " (" + Utils.keyStroke2String(_menuItemToolsRender.getAccelerator()) + ")");
        _buttonProjectSettings.setToolTipText(_buttonProjectSettings.getToolTipText() + " (" + Utils.keyStroke2String(_menuItemToolsProjectSettings.getAccelerator()) + ")");
        _buttonResultsViewer.setToolTipText(_buttonResultsViewer.getToolTipText() + " (" + Utils.keyStroke2String(_menuItemToolsResultsViewer.getAccelerator()) + ")");
		_buttonUndo.setToolTipText(_buttonUndo.getToolTipText() + " (" + Utils.keyStroke2String(_menuItemEditUndo.getAccelerator()) + ")");
		_buttonRedo.setToolTipText(_buttonRedo.getToolTipText() + " (" + Utils.keyStroke2String(_menuItemEditRedo.getAccelerator()) + ")");
        // The Move and Zoom tooltips also name the mouse alternatives after the key.
        _buttonMove.setToolTipText(_buttonMove.getToolTipText() + " (" + Utils.keyStroke2String(_menuItemToolsMove.getAccelerator()) + " or press SPACE and left mouse button)");
        _buttonZoomIn.setToolTipText(_buttonZoomIn.getToolTipText() + " (" + Utils.keyStroke2String(_menuItemToolsZoomIn.getAccelerator()) + " or use the mouse wheel)");
        _buttonZoomOut.setToolTipText(_buttonZoomOut.getToolTipText() + " (" + Utils.keyStroke2String(_menuItemToolsZoomOut.getAccelerator()) + " or use the mouse wheel)");
        _buttonZoomFull.setToolTipText(_buttonZoomFull.getToolTipText() + " (" + Utils.keyStroke2String(_menuItemToolsZoomFull.getAccelerator()) + ")");
        _buttonHideVectors.setToolTipText(_buttonHideVectors.getToolTipText() + " (" + Utils.keyStroke2String(_menuItemToolsHideVectors.getAccelerator()) + ")");
		_buttonAddVector.setToolTipText(_buttonAddVector.getToolTipText() + " (" + Utils.keyStroke2String(_menuItemEditAddVector.getAccelerator()) + ")");
		_buttonAddCurveBlurrer.setToolTipText(_buttonAddCurveBlurrer.getToolTipText() + " (" + Utils.keyStroke2String(_menuItemEditAddCurveBlurrer.getAccelerator()) + ")");
		// The Select tooltip is replaced outright rather than appended, because it is HTML with a
		// line break. The text from the bundle is dropped.
		_buttonSelect.setToolTipText("<html>Select and move objects (" + Utils.keyStroke2String(_menuItemEditSelect.getAccelerator()) + ")<br/>\n(alternatively, you can press Alt key when in drawing mode to enable the selection mode)");
		// This shows Backspace on OS X and the Delete key elsewhere, following the
		// platform-specific accelerators set above.
		_buttonDelete.setToolTipText(_buttonDelete.getToolTipText() + " (" + Utils.keyStroke2String(_menuItemEditDelete.getAccelerator()) + ")");
		_buttonZeroSize.setToolTipText(_buttonZeroSize.getToolTipText() + " (" + Utils.keyStroke2String(_menuItemEditZeroSize.getAccelerator()) + ")");
		_buttonStraightenObjects.setToolTipText(_buttonStraightenObjects.getToolTipText() + " (" + Utils.keyStroke2String(_menuItemEditStraightenObjects.getAccelerator()) + ")");
    }

    /**
     * Any change the editor reports to its objects triggers a full updateControls(). That call
     * also refreshes the title, the undo and redo state and the render preview.
     */
    protected void addObjectChangeListeners()
    {
        _editorPanel.setObjectsChangedListener(new EditorPanel.ObjectsChangedListener()
        {
            @Override
            public void fire()
            {
                updateControls();
            }
        });
    }

    /**
     * Only file lists are accepted. A drop opens or creates a project from the first file and
     * ignores the rest.
     */
    protected void addDragDropListener()
    {
        // setup drag & drop of files onto the editor
        DropTargetListener dtl = new DropTargetListener()
        {
            @Override
            public void dragEnter(DropTargetDragEvent dtde)
            {
                // Rejecting here refuses drags of text, images or any other data that is not a
                // file list.
                DataFlavor[] dfs = dtde.getCurrentDataFlavors();
                for (DataFlavor df : dfs)
                {
                    // A single file-list flavour is enough to let the drag continue.
                    if (df.isFlavorJavaFileListType())
                        return;
                }

                // no compatible data flavour for a file was found
                dtde.rejectDrag();
            }

            @Override
            public void dragExit(DropTargetEvent dte)
            {

            }

            @Override
            public void dragOver(DropTargetDragEvent dtde)
            {

            }

            @Override
            public void drop(DropTargetDropEvent dtde)
            {
                if (Utils.isFileDialogShowing())
                    return; // cannot process drop if we have another file dialog

                try
                {
                    List<File> droppedFiles = null;
                    DataFlavor[] dfs = dtde.getCurrentDataFlavors();
                    for (DataFlavor df : dfs)
                    {
                        if (df.isFlavorJavaFileListType())
                        {
                            // accept the drop as a link
                            dtde.acceptDrop(DnDConstants.ACTION_LINK);

                            // get the data
                            Transferable tr = dtde.getTransferable();
                            // The drop was accepted as ACTION_LINK, so the files are only
                            // referenced and never moved or copied. With the Java file list
                            // flavour, the transfer data is a java.util.List of File, which is
                            // what this cast relies on.
                            droppedFiles = (List<File>)tr.getTransferData(df);
                            break;
                        }
                    }

                    // Example: dropping three files opens only the first. An image starts a new
                    // project, and a file ending in the project extension is loaded as a project.
                    if (droppedFiles.size() > 0)
                    {
                        File f = droppedFiles.get(0);

                        // The close check runs only after the data has been read. If the user
                        // cancels the save prompt, the current project stays open and the drop
                        // does nothing.
                        if (!canCloseProject())
                            return;

                        // open the first dropped file
                        Log.write("Opening/creating project from drag&drop: " + f.getAbsolutePath());
                        // ignoreExceptions is false, so a file that cannot be opened or turned
                        // into a project produces an error dialog.
                        createOrOpenProject(f.getAbsolutePath(), false);
                    }
                }
                catch (Exception ex)
                {
                    Log.exception("drag&drop", ex);
                }
            }

            @Override
            public void dropActionChanged(DropTargetDragEvent dtde)
            {
                
            }
        };

        // The editor panel is the only drop target, so files dropped on the toolbar or the
        // settings panel are not accepted there.
        _editorPanel.setDropTarget(new DropTarget(_editorPanel, dtl));
    }

    /**
     * Called from every updateControls(). The cache check below keeps setTitle() from running when
     * nothing shown in the title has changed.
     */
    private void updateFrameTitle()
    {
        // create the main form's title, marked as edited on Windows if the project has been modified
        Project project = _project;
        // A null project counts as unmodified.
        boolean projectModified = (project != null && project.isModified());

        // The project and the path are compared by reference, so a different String holding the
        // same path text still counts as a change and refreshes the title.
        if (_lastUpdateControlsProject == project && _lastUpdateControlsProjectFilePath == _projectFilePath && _lastUpdateControlsProjectModified == projectModified && _lastUpdateControlsProject == project)
            return;

        // Examples: a saved, modified project on Windows gives its file name, then " [edited] - ",
        // then the application name. An unsaved new project gives "New project - " and the name,
        // and no project gives the name alone. On other systems the modified mark is left out
        // here; OS X gets it through setContentsChanged in updateControls().
        setTitle((_projectFilePath != null ? Utils.getFilename(_projectFilePath) + (projectModified && Utils.isWindows() ? " [edited]" : "") + " - " : (project != null ? "New project" + " - " : "")) + "VirtualRig™ Studio Pro");
        _lastUpdateControlsProject = project;
        _lastUpdateControlsProjectFilePath = _projectFilePath;
        _lastUpdateControlsProjectModified = projectModified;
    }

    /**
     * Recomputes the state of every control from _project, _backgroundOperation, the editor's mode
     * and selection, and the settings panel visibility, so any handler can call it after a change.
     * Each call also refreshes the change-image dialog and every settings group.
     */
    void updateControls()
    {
        // Read once into a local, so every check below sees the same project.
        Project p = _project;

        // The title is refreshed first. It has its own cache and returns early when nothing
        // changed.
        updateFrameTitle();

        // check the object(s)'s selection state
        boolean wholeObjectSelected = p != null && _editorPanel.isWholeObjectSelected();

        // controls from the "left panel"
        _scrollPaneLeft.validate();
        if (p == null) // no project => hidden settings panel
            Utils.setVisible(_scrollPaneLeft, false);

        // the recent files pane is shown when no project is loaded and nothing is being loaded
        boolean showRecentFilesPane = p == null && _backgroundOperation == null;
        // The recent files pane and the editor's scroll bars switch together: the start screen
        // shows with no bars, and the editor shows with both bars.
        Utils.setVisible(_recentFilesPane, showRecentFilesPane);

        // Both policies always change together here, so comparing only the horizontal policy is
        // enough to detect a switch.
        int horizontalPolicy = showRecentFilesPane ? ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER : ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS;
        int verticalPolicy = showRecentFilesPane ? ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER : ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS;
        if (horizontalPolicy != _scrollPaneEditor.getHorizontalScrollBarPolicy())
        {
            _scrollPaneEditor.setHorizontalScrollBarPolicy(horizontalPolicy);
            _scrollPaneEditor.setVerticalScrollBarPolicy(verticalPolicy);
        }

        // menu items
        boolean noBackgroundOperation = _backgroundOperation == null;
        // While a worker runs, the actions listed below are disabled, and the loading animation
        // and the Cancel item are shown instead.
        Utils.setVisible(_loadingAnimationPane, !noBackgroundOperation);
        Utils.setVisible(_menuItemFileCancelBackgroundOperation, !noBackgroundOperation);
        Utils.setEnabled(_changeImageDialog, noBackgroundOperation); // block the dialog as well during a background operation
        Utils.setEnabled(_editorPanel, noBackgroundOperation);
        Utils.setEnabled(_menuItemFileNew, noBackgroundOperation);
        Utils.setEnabled(_menuItemFileOpen, noBackgroundOperation);
        // The recent-projects submenu stays disabled whenever refreshRecentFiles() left it empty.
        Utils.setEnabled(_menuFileRecentProjects, noBackgroundOperation && _menuFileRecentProjects.getItemCount() > 0);
        Utils.setEnabled(_menuItemFileSave, noBackgroundOperation && p != null);
        Utils.setEnabled(_menuItemFileSaveAs, noBackgroundOperation && p != null);
        Utils.setEnabled(_menuItemFileClose, noBackgroundOperation && p != null);
        // Undo and redo follow the project's own history, so they are also disabled when it has
        // nothing to undo or redo.
        Utils.setEnabled(_menuItemEditUndo, noBackgroundOperation && p != null && p.canUndo());
        Utils.setEnabled(_menuItemEditRedo, noBackgroundOperation && p != null && p.canRedo());
        // Copy and paste get their availability from the editor panel rather than from _project.
        Utils.setEnabled(_menuItemEditCopy, noBackgroundOperation && _editorPanel.canCopyToClipboard());
        Utils.setEnabled(_menuItemEditPaste, noBackgroundOperation && _editorPanel.canPasteFromClipboard());
        // Delete, Zero size, Straighten and Invert depend only on wholeObjectSelected, which is
        // false whenever no project is open, and on there being no worker.
        Utils.setEnabled(_menuItemEditDelete, noBackgroundOperation && wholeObjectSelected);
		Utils.setEnabled(_menuItemEditSelect, noBackgroundOperation && p != null);
        Utils.setEnabled(_menuItemEditSelectAll, noBackgroundOperation && p != null);
        Utils.setEnabled(_menuItemEditAddVector, noBackgroundOperation && p != null);
		Utils.setEnabled(_menuItemEditAddCurveBlurrer, noBackgroundOperation && p != null);
        Utils.setEnabled(_menuItemEditZeroSize, noBackgroundOperation && wholeObjectSelected);
		Utils.setEnabled(_menuItemEditStraightenObjects, noBackgroundOperation && wholeObjectSelected);
		Utils.setEnabled(_menuItemEditInvertObjects, noBackgroundOperation && wholeObjectSelected);
        Utils.setEnabled(_menuItemToolsMove, noBackgroundOperation && p != null);
        Utils.setEnabled(_menuItemToolsZoomIn, noBackgroundOperation && p != null);
        Utils.setEnabled(_menuItemToolsZoomOut, noBackgroundOperation && p != null);
        Utils.setEnabled(_menuItemToolsZoomFull, noBackgroundOperation && p != null);
        Utils.setEnabled(_menuItemToolsHideVectors, noBackgroundOperation && p != null);
        Utils.setEnabled(_menuItemToolsProjectSettings, noBackgroundOperation && p != null);
        Utils.setEnabled(_menuItemToolsResetSettings, noBackgroundOperation && p != null);
        Utils.setEnabled(_menuItemToolsChangeImage, noBackgroundOperation && p != null);
        Utils.setEnabled(_menuItemToolsRender, noBackgroundOperation && p != null);
        Utils.setEnabled(_menuItemToolsResultsViewer, noBackgroundOperation && p != null);

        // editor modes: 1 = move, 2 = zoom in, 3 = zoom out, 4 = add vectors, 5 = select, 6 = add curve blurrer
        int mode = _editorPanel.getMode();
		Utils.setSelected(_menuItemEditSelect, mode == 5);
		Utils.setSelected(_menuItemEditAddVector, mode == 4);
		Utils.setSelected(_menuItemEditAddCurveBlurrer, mode == 6);
        Utils.setSelected(_menuItemToolsMove, mode == 1);
        Utils.setSelected(_menuItemToolsZoomIn, mode == 2);
        Utils.setSelected(_menuItemToolsZoomOut, mode == 3);
        Utils.setSelected(_menuItemToolsHideVectors, _editorPanel.getHideVectors());
        Utils.setSelected(_menuItemToolsProjectSettings, isProjectSettingsPanelShown());
        // The results viewer item is a check box but is never shown as checked here.
        Utils.setSelected(_menuItemToolsResultsViewer, false);
        // Reflects whether the change image dialog is currently open. Toggling it goes through
        // _menuItemToolsChangeImage_ActionPerformed.
        Utils.setSelected(_menuItemToolsChangeImage, _changeImageDialog != null && _changeImageDialog.isVisible());

        // toolbar
        Utils.setEnabled(_buttonSave, noBackgroundOperation && p != null);
        Utils.setEnabled(_buttonSaveAs, noBackgroundOperation && p != null);
        Utils.setEnabled(_buttonProjectSettings, noBackgroundOperation && p != null);
        Utils.setEnabled(_buttonRender, noBackgroundOperation && p != null);
        Utils.setEnabled(_buttonResultsViewer, noBackgroundOperation && p != null);
        Utils.setEnabled(_buttonUndo, noBackgroundOperation && p != null && p.canUndo());
        Utils.setEnabled(_buttonRedo, noBackgroundOperation && p != null && p.canRedo());
        Utils.setEnabled(_buttonMove, noBackgroundOperation && p != null);
        Utils.setEnabled(_buttonZoomIn, noBackgroundOperation && p != null);
        Utils.setEnabled(_buttonZoomOut, noBackgroundOperation && p != null);
        Utils.setEnabled(_buttonZoomFull, noBackgroundOperation && p != null);
        Utils.setEnabled(_buttonHideVectors, noBackgroundOperation && p != null);
		Utils.setEnabled(_buttonAddVector, noBackgroundOperation && p != null);
		Utils.setEnabled(_buttonAddCurveBlurrer, noBackgroundOperation && p != null);
		Utils.setEnabled(_buttonSelect, noBackgroundOperation && p != null);
        Utils.setEnabled(_buttonDelete, noBackgroundOperation && wholeObjectSelected);
		Utils.setEnabled(_buttonZeroSize, noBackgroundOperation && wholeObjectSelected);
		Utils.setEnabled(_buttonStraightenObjects, noBackgroundOperation && wholeObjectSelected);

        // The action buttons are JToggleButtons, which a click leaves selected. Resetting them to
        // false here makes them behave as plain buttons, while the mode buttons below show the
        // current editor mode.
        Utils.setSelected(_buttonNew, false);
        Utils.setSelected(_buttonOpen, false);
        Utils.setSelected(_buttonSave, false);
        Utils.setSelected(_buttonProjectSettings, isProjectSettingsPanelShown());
        Utils.setSelected(_buttonRender, false);
        Utils.setSelected(_buttonResultsViewer, false);
        Utils.setSelected(_buttonUndo, false);
        Utils.setSelected(_buttonRedo, false);
        Utils.setSelected(_buttonMove, _editorPanel.getMode() == 1);
        Utils.setSelected(_buttonZoomIn, _editorPanel.getMode() == 2);
        Utils.setSelected(_buttonZoomOut, _editorPanel.getMode() == 3);
        Utils.setSelected(_buttonZoomFull, false);
        Utils.setSelected(_buttonHideVectors, _editorPanel.getHideVectors());
        Utils.setSelected(_buttonAddVector, _editorPanel.getMode() == 4);
        Utils.setSelected(_buttonAddCurveBlurrer, _editorPanel.getMode() == 6);
		Utils.setSelected(_buttonSelect, _editorPanel.getMode() == 5);
		Utils.setSelected(_buttonZeroSize, false);
		Utils.setSelected(_buttonStraightenObjects, false);
		Utils.setSelected(_buttonDelete, false);

        // controls from other panels - change image dialog
        if (_changeImageDialog != null)
        {
            _changeImageDialog.updateControls();
        }

        // "settings" panel
        for (VRGroup g : _vrPanel.getGroups())
        {
            // Every registered group must be a SettingsGroupBase, or the cast on the next line
            // throws. Groups are disabled while a worker runs.
            Utils.setEnabled(g, noBackgroundOperation);
            ((SettingsGroupBase) g).updateControls();
        }

        // deal with the automatic rendering preview
        _renderPreview.maybeProjectWasModified();

        if (Utils.isMacOs()) // on OS X, mark the window as having unsaved changes
            AppleApplicationHandlers.setContentsChanged(p != null && p.isModified());

        _scrollPaneEditor.repaint();
    }

    /**
     * Saves the application's UI state. <br/>
     * - true = save the window's fullscreen state and the minimized state of the settings groups <br/>
     * - false = save the visibility of the settings panel
     * 
     * @param forAppState - see the description above
     */
    void saveUIState(boolean forAppState)
    {
        // Values are stored as the strings "1" or "0", matching what loadUIState() tests with
        // "1".equals.
        if (forAppState)
        {
            // Only a fully maximized window counts, because MAXIMIZED_BOTH needs both the
            // horizontal and the vertical bit set.
            Config.putUserPreference(Config.APP_FULLSCREEN_PREF_KEY, ((getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH) ? "1" : "0");
            Config.putUserPreference(Config.SETTINGS_PANEL_PROJECT_SETTINGS_MINIMIZED_PREF_KEY, _projectSettingsGroup.isMinimized() ? "1" : "0");
            Config.putUserPreference(Config.SETTINGS_PANEL_RENDER_SETTINGS_MINIMIZED_PREF_KEY, _renderSettingsGroup.isMinimized() ? "1" : "0");
            Config.putUserPreference(Config.SETTINGS_PANEL_HDRI_SETTINGS_MINIMIZED_PREF_KEY, _hdriSettingsGroup.isMinimized() ? "1" : "0");
            Config.putUserPreference(Config.SETTINGS_PANEL_OVERLAY_IMAGE_SETTINGS_MINIMIZED_PREF_KEY, _overlayImageSettingsGroup.isMinimized() ? "1" : "0");
            Config.putUserPreference(Config.SETTINGS_PANEL_JITTER_SETTINGS_MINIMIZED_PREF_KEY, _jitterSettingsGroup.isMinimized() ? "1" : "0");
			Config.putUserPreference(Config.SETTINGS_PANEL_RENDER_QUEUE_MINIMIZED_PREF_KEY, _renderQueueGroup.isMinimized() ? "1" : "0");
        }
        else
        {
            // Stored when the user toggles the panel, so a project opened later shows or hides it
            // the same way.
            Config.putUserPreference(Config.SHOW_SETTINGS_PANEL_PREF_KEY, _scrollPaneLeft.isVisible() ? "1" : "0");
        }
    }

    /**
     * Loads the application's UI state stored by "saveUIState()". <p/>
     * If "forAppState" is true, loads the window's fullscreen state and the minimized state of the settings groups; if false, loads the visibility of the settings panel.
     * @param forAppState
     */
    private void loadUIState(boolean forAppState)
    {
        if (forAppState)
        {
            // The default is "0", so the window keeps its packed size unless the preference says
            // "1".
            if ("1".equals(Config.getUserPreference(Config.APP_FULLSCREEN_PREF_KEY, "0")))
                setExtendedState(getExtendedState() | Frame.MAXIMIZED_BOTH);

			// A missing preference defaults to "1", so every group starts minimized the first
			// time.
			_projectSettingsGroup.setMinimized("1".equals(Config.getUserPreference(Config.SETTINGS_PANEL_PROJECT_SETTINGS_MINIMIZED_PREF_KEY, "1")));
			_renderSettingsGroup.setMinimized("1".equals(Config.getUserPreference(Config.SETTINGS_PANEL_RENDER_SETTINGS_MINIMIZED_PREF_KEY, "1")));
			_hdriSettingsGroup.setMinimized("1".equals(Config.getUserPreference(Config.SETTINGS_PANEL_HDRI_SETTINGS_MINIMIZED_PREF_KEY, "1")));
			_overlayImageSettingsGroup.setMinimized("1".equals(Config.getUserPreference(Config.SETTINGS_PANEL_OVERLAY_IMAGE_SETTINGS_MINIMIZED_PREF_KEY, "1")));
			_jitterSettingsGroup.setMinimized("1".equals(Config.getUserPreference(Config.SETTINGS_PANEL_JITTER_SETTINGS_MINIMIZED_PREF_KEY, "1")));
			_renderQueueGroup.setMinimized("1".equals(Config.getUserPreference(Config.SETTINGS_PANEL_RENDER_QUEUE_MINIMIZED_PREF_KEY, "1")));
        }
        else
        {
            // The default is "1", so the settings panel shows when a project opens unless the user
            // hid it last time.
            boolean showSettingsPanel = "1".equals(Config.getUserPreference(Config.SHOW_SETTINGS_PANEL_PREF_KEY, "1"));
            _scrollPaneLeft.setVisible(showSettingsPanel);
        }
    }

    /**
     * A debug helper that prints the focus owner, and a text field's content, to standard output.
     * The caption is put in front of each line.
     */
    void printFocusOwnerInfo(String caption)
    {
        Component c = getFocusOwner();
        System.out.println(caption + "FocusOwner=" + c);
        if (c instanceof JTextField)
            System.out.println(caption + "JTextField.text=" + ((JTextField)c).getText());
    }

    /**
     * Updates the internal "_renderImageFilePath" variable so if it is "empty", it will obtain an automatically suggested file path. <br/>
     * If the file name ends with three digits, they are replaced with the next number not yet used by existing or queued renders, so existing files won't be overwritten.
     */
    void updateRenderImageFilePath()
    {
        // With no project there is neither a source path nor an image type, so
        // _renderImageFilePath is left exactly as it is.
        if (_project == null)
            return; // nothing can be done now

        // get the extension of the current image type
        String finalExtension = ProjectSettings.imageTypeToFileExtension(_project.getSettings().getRenderImageType());

        // obtain a default path if we don't have one already
        if (Utils.isEmpty(_renderImageFilePath))
        {
            // Stays null when a custom target is used, so the default name below is not built.
            String source = null;

            // use the custom render target as it is, if one is stored in the project
            String projectCustomRenderTarget = _project.getSettings().getRenderCustomImageFilePath();
            if (!Utils.isEmpty(projectCustomRenderTarget))
                _renderImageFilePath = projectCustomRenderTarget;
            else
            {
                // use the current project's file path, if it exists; if not, use the currently opened image's path, if it exists
                if (_projectFilePath != null)
                    source = _projectFilePath;
                else if (_project.getOriginalImagePath() != null)
                    source = _project.getOriginalImagePath();
            }
            
            // Example: a project at /work/car.vrs gives /work/ + RENDERS_DIRECTORY_NAME +
            // separator + car + RENDERS_FILE_SUFFIX + extension. The result of Utils.getParentDir
            // is joined with no separator added, so it must end with one. With no project path,
            // image path or custom target, the target stays empty.
            if (source != null)
            {
                // get the default target's name
                _renderImageFilePath = Utils.getParentDir(source) + Config.RENDERS_DIRECTORY_NAME + File.separatorChar + Utils.removeFileExtension(Utils.getFilename(source)) + Config.RENDERS_FILE_SUFFIX + finalExtension;
            }
        }

        // make sure the file won't overwrite an existing image file
        if (_renderImageFilePath != null)
        {
            // Runs on every call, also for a path that is already numbered, so repeated calls keep
            // moving to the next free number as files appear.
            File curFile = new File(_renderImageFilePath);
            File folder = curFile.getParentFile();
            // The name without its extension decides the numbering. A renumbered target always
            // gets the current image type's extension, while a target without trailing digits
            // keeps its own extension.
            String suggestedName = Utils.removeFileExtension(curFile.getName());
            int l = suggestedName.length();

            // Only the last three characters count: "shot_012" qualifies, but "shot_12" and "shot"
            // do not, and such names are used as they are apart from becoming absolute. A bare
            // file name with no parent directory is also left unchanged.
            if (folder != null && l >= 3 && Character.isDigit(suggestedName.charAt(l - 1)) && Character.isDigit(suggestedName.charAt(l - 2)) && Character.isDigit(suggestedName.charAt(l - 3)))
            {
                // the name ends with three digits: replace them with the next free number
                suggestedName = suggestedName.substring(0, l - 3);
                // A copy for the anonymous filter below, because suggestedName was just reassigned
                // and so cannot be captured.
                String suggestedNameBaseCopy = suggestedName;

                // build a list of rendered or existing files with the same base name
                final ArrayList<String> renders = _renderQueueGroup.getRenderedFiles();
                // Entries from the render queue are all taken, whatever their base name. Files on
                // disk are filtered by a case-insensitive prefix, so "Car_003.PNG" counts for the
                // base "car_".
                String[] arr = folder.list(new FilenameFilter()
                {
                    @Override
                    public boolean accept(File dir, String name)
                    {
                        return Utils.startsWithIgnoreCase(name, suggestedNameBaseCopy);
                    }
                });
                // folder.list returns null when the folder is missing or cannot be read. The queue
                // entries still count in that case.
                if (arr != null)
                    for (String s : arr)
                        renders.add(s);

                // get the highest number used so far - consider both the existing files on the disk as well as the queue's rendered files
                int nextNumber = 0;
                // Example: with the base "car_", car_004.png and car_007.tif on disk and no queued
                // renders, the highest number found is 7.
                for (String file : renders)
                {
                    String name = Utils.removeFileExtension(file);
                    int nameLength = name.length();
                    if (nameLength >= 3 && Character.isDigit(name.charAt(nameLength - 1)) && Character.isDigit(name.charAt(nameLength - 2)) && Character.isDigit(name.charAt(nameLength - 3)))
                    {
                        // Safe to parse, since the three characters were just checked to be
                        // digits, so the value is between 0 and 999.
                        int n = Integer.parseInt(name.substring(nameLength - 3));
                        nextNumber = Math.max(n, nextNumber);
                    }
                }

                // the number has only three digits, so cap it at 999
                nextNumber++;
                // Example: a highest number of 7 gives 8, and 998 gives 999. A highest number of
                // 999 also gives 999, which is the same number again.
                if (nextNumber >= 999)
                    nextNumber = 999;

                // create a file name with the next number (like "Image 1_001.png")
                String nextNumberFinal;
                // Pads with zeros to three digits: 8 becomes "008", 42 becomes "042" and 137 stays
                // "137".
                if (nextNumber <= 9)
                    nextNumberFinal = "00" + Integer.toString(nextNumber);
                else if (nextNumber <= 99)
                    nextNumberFinal = "0" + Integer.toString(nextNumber);
                else
                    nextNumberFinal = Integer.toString(nextNumber);
                // Makes sure exactly one separator sits between the folder and the name.
                String parentPath = folder.getAbsolutePath();
                if (!parentPath.endsWith(File.separator))
                    parentPath += File.separator;
                // Example: the trace above gives the folder, then car_008, then the extension of
                // the current image type.
                curFile = new File(parentPath + suggestedNameBaseCopy + nextNumberFinal + finalExtension);
            }

            // sync to the _renderImageFilePath
            _renderImageFilePath = curFile.getAbsolutePath();
        }
        
        if (_renderImageFilePath != null)
        {
            // convert the path to its canonical form
            try
            {
                // Resolves "." and ".." parts into a single form. If the file system cannot do
                // this, the absolute path is kept and the error is logged.
                _renderImageFilePath = new File(_renderImageFilePath).getCanonicalPath();
            }
            catch (Exception ex)
            {
                Log.exception(ex);
            }
        }
        
        // update the render settings controls
        if (_renderSettingsGroup != null)
            _renderSettingsGroup.updateControls();
    }

    /**
     * Checks whether the current project may be closed: asks the user whether active renders may be aborted and whether unsaved changes shall be saved. <p/>
     * @return true if the project may be closed, false if not (e.g. cancel was pressed)
     */
    boolean canCloseProject()
    {
        // A file dialog being open counts as a refusal, so no action can close the project behind
        // that dialog.
        if (Utils.isFileDialogShowing())
            return false;

        // Active renders are checked before the project's own state, so the question is asked even
        // when the project has no unsaved changes.
        if (_renderQueueGroup.hasActiveRenders())
        {
            int r = JOptionPane.showConfirmDialog(
                this,
                "There are some active renders in the queue. Closing the project will abort them all. " + "\n"
                + "Are you sure you want to continue ?" + "\n"
                + "\n"
                + "Press OK if you want to abort all active renders, otherwise press CANCEL." + "\n",
                "VirtualRig™ Studio Pro",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE
            );

            // 0 is JOptionPane.OK_OPTION. Closing the dialog returns -1, which is treated like
            // Cancel.
            if (r == 0)
                _renderQueueGroup.removeAllRenders();
            else
                return false;
        }

        if (_project == null) // no project, nothing to save
            return true;

        if (!_project.isModified()) // an unmodified project => no user prompts are needed here
            return true;

        int r = JOptionPane.showConfirmDialog(this,
                                              "The project has been modified." + "\n"
                                              + "Do you want to save the changes ?" + "\n"
                                              + " ",
                                              "VirtualRig™ Studio Pro",
                                              JOptionPane.YES_NO_CANCEL_OPTION,
                                              JOptionPane.WARNING_MESSAGE);
        // Anything but yes or no, including closing the dialog, cancels the close.
        switch (r)
        {
            case JOptionPane.YES_OPTION:
                // With forceSaveAs false, a project saved before is written to its path with no
                // dialog. With waitForResult true, the save runs on this thread before the call
                // returns.
                SwingWorker sw = saveProjectAsync(false, true);
                boolean result = false;
                try
                {
                    // The save runs here on the EDT, done() included, so the caller learns whether
                    // it succeeded and goes on with a saved project. A null worker means the user
                    // cancelled the file dialog, which counts as "do not close".
                    result = (sw != null) ? (Boolean) sw.get() : false;
                }
                catch (Throwable ex)
                {
                    Log.exception(ex);
                }
                // Refreshes the title and menus before the caller goes on; done() has already
                // refreshed them once.
                updateControls();
                return result;

            case JOptionPane.NO_OPTION:
                return true; // the user chose to NOT save the project, so it is Ok to close it

            default: // "cancel" or the dialog was closed
                return false;
        }
    }

    /**
     * Saves the current project in the background, or at once where waitForResult is set. Returns null if the user cancelled the file dialog.
     */
    private SwingWorker<Boolean, Void> saveProjectAsync(final boolean forceSaveAs, boolean waitForResult)
    {
        // if the project hasn't been saved yet or "save as" was requested, ask for the file path
        String projectFilePathFinal;
        // A new project has no _projectFilePath, so the first Save behaves like Save As.
        if (_projectFilePath == null || forceSaveAs)
        {
            String suggestedPath;
            // Suggestions are tried in order: the current project file, then the image path with
            // the project extension (/photos/car.jpg gives /photos/car plus the extension), then
            // the last used directory.
            if (_projectFilePath != null)
                suggestedPath = _projectFilePath;
            else if (_project.getOriginalImagePath() != null)
                suggestedPath = Utils.removeFileExtension(_project.getOriginalImagePath()) + Config.PROJECT_FILE_EXTENSION;
            else
                suggestedPath = Config.getUserPreference(Config.LAST_ACTION_DIRECTORY_PREF_KEY, null);
            projectFilePathFinal = Utils.showSaveFileDialog(this, "Save project to file", Config.PROJECT_FILE_FILTER, suggestedPath, Config.PROJECT_FILE_EXTENSION, true);
            if (projectFilePathFinal == null)
                return null; // cancelled
        }
        else
            projectFilePathFinal = _projectFilePath;

        // Captured so that done() marks this exact project as saved, even if _project has been
        // replaced in the meantime.
        final Project myProject = _project;
        // Taken on the event thread, so the background write sees a fixed state while the user
        // keeps editing.
        final Project.Snapshot snapshot = _project.takeSnapshot();
        // Overwriting the field means only the newest worker's done() applies its result.
        if (_backgroundOperation != null)
            Log.write("WARNING: another background operation was running when invoking saveAsync().");

        SwingWorker<Boolean, Void> sw = new SwingWorker<Boolean, Void>()
        {
            // Written on the worker thread and read in done() on the event thread. volatile makes
            // the write visible there.
            private volatile Throwable ex = null;

            @Override protected Boolean doInBackground() throws Exception
            {
                try
                {
                    Project.saveToFile(snapshot, projectFilePathFinal);
                    return true;
                }
                catch (Throwable ex2)
                {
                    // The exception is kept for done(), which shows the error dialog. Returning
                    // false makes a caller waiting on get() treat the save as failed.
                    ex = ex2;
                    Log.exception(ex);
                    return false;
                }
            }

            // Runs on the event thread after doInBackground() ends, or directly on the calling
            // thread when run() was used.
            @Override protected void done()
            {
                try
                {
                    // A worker that was cancelled or replaced returns here, but the finally block
                    // still runs, clearing _backgroundOperation and refreshing the controls. After
                    // a cancel, this is the step that hides the loading animation.
                    if (_backgroundOperation != this)
                        return;

                    if (ex != null)
                    {
                        Utils.showErrorDialog(VirtualRigFrame.this, "Error saving the project file", ex);
                    }
                    else
                    {
                        // The modified flag is cleared only after a successful write.
                        myProject.setModified(false);
                        // Only a new location resets the render target, so it is rebuilt next to
                        // the new project file, and adds the file to the recent list.
                        if (!projectFilePathFinal.equals(_projectFilePath))
                        {
                            _projectFilePath = projectFilePathFinal;
                            _renderImageFilePath = null;
                            updateRenderImageFilePath();
                            addRecentFile(projectFilePathFinal);
                            // The next file dialog then starts in the folder of the saved project.
                            Config.putUserPreference(Config.LAST_ACTION_DIRECTORY_PREF_KEY, new File(projectFilePathFinal).getParent());
                        }
                    }
                }
                catch (Throwable ex2)
                {
                    Log.exception(ex2);
                }
                finally
                {
                    _backgroundOperation = null;
                    updateControls();
                }
            }
        };
        // Must be set before the worker runs, so done() finds itself current; with run(), done()
        // is called before run() returns.
        _backgroundOperation = sw;
        if (waitForResult)
            sw.run(); // on the EDT, so done() has run when this returns
        else
            _backgroundOperation.execute();
        // For an asynchronous save, this shows the loading animation and disables the controls.
        // For a synchronous save, done() has already restored them.
        updateControls();
        return sw;
    }

    /**
     * Builds a new project from an image file on a worker thread. ignoreExceptions suppresses the
     * error dialog and is used for command-line arguments.
     */
    private SwingWorker<Project, Void> createProjectAsync(final String imageFilePath, final boolean ignoreExceptions)
    {
        if (_backgroundOperation != null)
            Log.write("WARNING: another background operation was running when invoking saveAsync().");

        SwingWorker<Project, Void> sw = new SwingWorker<Project, Void>()
        {
            private volatile Throwable ex = null;

            @Override protected Project doInBackground() throws Exception
            {
                try
                {
                    // The Project constructor does the loading work here, off the event thread.
                    return new Project(imageFilePath);
                }
                catch (Throwable ex2)
                {
                    ex = ex2;
                    Log.exception(ex);
                    return null;
                }
            }

            @Override protected void done()
            {
                try
                {
                    if (_backgroundOperation != this)
                        return;

                    if (ex != null)
                    {
                        if (!ignoreExceptions)
                            Utils.showErrorDialog(VirtualRigFrame.this, "Error creating new project", ex);
                    }
                    else
                    {
                        // get() does not block here, because done() only runs after
                        // doInBackground() has finished.
                        Project newProject = get();

                        // The editor receives the project before _project changes. Clearing
                        // _projectFilePath makes the title read "New project" and makes the first
                        // Save ask for a path.
                        _editorPanel.setProject(newProject);
                        _project = newProject;
                        _projectFilePath = null;

                        // Cleared so that updateRenderImageFilePath() derives a fresh target, from
                        // the project's custom target or else from the image path, which is the
                        // only path a new project has.
                        _renderImageFilePath = null;
                        updateRenderImageFilePath();
						// The next file dialog then starts in the image's folder.
						Config.putUserPreference(Config.LAST_ACTION_DIRECTORY_PREF_KEY, new File(imageFilePath).getParent());
						// updateControls() hid the settings panel while no project was open. This
						// call restores its saved visibility.
						loadUIState(false);

                        SwingUtilities.invokeLater(new Runnable()
                        {
                            @Override public void run()
                            {
                                _editorPanel.zoomToFullExtent(); // zoom after "updateControls" has been invoked, so the panel has already been resized
                            }
                        });
                    }
                }
                catch (Throwable ex2)
                {
                    Log.exception(ex2);
                }
                finally
                {
                    _backgroundOperation = null;
                    updateControls();
                }
            }
        };
        // Set before execute(), so done() recognises itself as the current operation.
        _backgroundOperation = sw;
        _backgroundOperation.execute();
        updateControls();
        return sw;
    }

    /**
     * With storePreference false the last used directory is left unchanged; the recent-file and
     * example entries open projects this way.
     */
    private SwingWorker<Project, Void> openProjectAsync(String projectFilePath, final boolean storePreference, final boolean ignoreExceptions)
    {
        // Made absolute, so the recent list and the title keep a full path even for relative
        // command-line arguments.
        final String projectFilePathFinal = new File(projectFilePath).getAbsolutePath(); // make the path absolute
        SwingWorker<Project, Void> sw = new SwingWorker<Project, Void>()
        {
            private volatile Throwable ex = null;

            @Override protected Project doInBackground()
            {
                try
                {
                    return Project.loadFromFile(projectFilePathFinal, true, VirtualRigFrame.this);
                }
                catch (Throwable ex2)
                {
                    ex = ex2;
                    Log.exception(ex);
                    return null;
                }
            }

            @Override protected void done()
            {
                try
                {
                    if (_backgroundOperation != this)
                        return;

                    if (ex != null)
                    {
                        if (!ignoreExceptions)
                            Utils.showErrorDialog(VirtualRigFrame.this, "Error opening project file", ex);
                    }
                    else
                    {
                        Project newProject = get();

                        // Set before updateRenderImageFilePath(), so the target is derived from
                        // this project's settings and file location.
                        _project = newProject;
                        _projectFilePath = projectFilePathFinal;

                        _renderImageFilePath = null;
                        updateRenderImageFilePath();

                        _editorPanel.setProject(newProject);
                        // Moves this file to the top of the recent list and rebuilds both the
                        // submenu and the pane.
                        addRecentFile(projectFilePathFinal);
                        if (storePreference)
                            Config.putUserPreference(Config.LAST_ACTION_DIRECTORY_PREF_KEY, new File(projectFilePathFinal).getParent());
                        loadUIState(false); // restore the visibility of the settings panel

                        SwingUtilities.invokeLater(new Runnable()
                        {
                            @Override public void run()
                            {
                                _editorPanel.zoomToFullExtent(); // zoom after "updateControls" has been invoked, so the panel has already been resized
                            }
                        });
                    }
                }
                catch (Throwable ex2)
                {
                    Log.exception(ex2);
                }
                finally
                {
                    _backgroundOperation = null;
                    updateControls();
                }
            }
        };
        _backgroundOperation = sw;
        _backgroundOperation.execute();
        updateControls();
        return sw;
    }

    /** Launches a background operation that changes the project's image or overlay image. SHOULD be called on the EDT. */
    SwingWorker<Void, Void> changeImageAsync(final boolean changeOverlay, final String imageFilePath, final boolean reTransform)
    {
        final Project myProject = _project; // the snapshot is applied to this project when the operation is done
        // Returns null without starting anything when a file dialog is open or no project is
        // loaded.
        if (Utils.isFileDialogShowing())
            return null;

        if (myProject == null)
        {
            updateControls();
            return null;
        }

        // The undo point is recorded before the change, so a single Undo returns to the previous
        // image.
        myProject.createUndoRedoSnapshot();
        // The worker changes this copy, not the live project. The live project is only touched in
        // done(), through applySnapshot.
        final Project.Snapshot snapshot = _project.takeSnapshot();

        SwingWorker<Void, Void> sw = new SwingWorker<Void, Void>()
        {
            private volatile Throwable ex = null;

            @Override
            protected Void doInBackground()
            {
                try
                {
                    // reTransform is passed only to changeImage; the overlay branch does not use
                    // it.
                    if (!changeOverlay)
                        Project.changeImage(snapshot, imageFilePath, reTransform);
                    else
                        Project.changeOverlayImage(snapshot, imageFilePath);
                }
                catch (Throwable ex2)
                {
                    ex = ex2;
                    Log.exception(ex);
				}
				return null;
            }

            @Override protected void done()
            {
                try
                {
                    if (_backgroundOperation != this)
                        return;

                    if (ex != null)
                    {
                        String msg = !changeOverlay ? "Error changing the image" : "Error changing the overlay image";
                        Utils.showErrorDialog(VirtualRigFrame.this, msg, ex);
                    }
                    else
                    {
                        // Applied on the event thread, and only after the background work has
                        // finished without an exception.
                        myProject.applySnapshot(snapshot);
                        Config.putUserPreference(Config.LAST_ACTION_DIRECTORY_PREF_KEY, new File(imageFilePath).getParent());
                        // Zooms out so the whole new image is in view.
                        _editorPanel.zoomToFullExtent();
                    }
                }
                catch (Throwable ex2)
                {
                    Log.exception(ex2);
                }
                finally
                {
                    _backgroundOperation = null;
                    updateControls();
                }
            }
        };
        _backgroundOperation = sw;
        _backgroundOperation.execute();
        updateControls();
        return sw;
    }

    /**
     * Performs the GUI for opening a new file or selecting an image. If "newProject" is true, "Open" = image selection for a new project, otherwise "Open" = opening an existing project or a raw image.
     * @param newProject
     */
    void openFile(boolean newProject)
    {
        if (Utils.isFileDialogShowing())
            return;

        // The close check comes before the file dialog. If the user then cancels the dialog, the
        // current project simply stays open.
        if (!canCloseProject())
            return;

        // New Project filters the dialog to supported images, while Open also accepts project
        // files.
        String filePath = Utils.showOpenFileDialog(this,
            newProject ? "Choose image for your new project" : "Open existing project or image",
            newProject ? Config.SUPPORTED_IMAGES_FILTER : Config.ALL_SUPPORTED_FILES_FILTER,
            Config.getUserPreference(Config.LAST_ACTION_DIRECTORY_PREF_KEY, null)
        );

        if (Utils.isEmpty(filePath))
            return; // the user cancelled the dialog

        // try to open or create a project
        createOrOpenProject(filePath, false);
    }

    /**
     * Chooses only by extension, ignoring case: "Scene.VRS" is opened as a project. Any other file
     * is handed to the Project constructor as an image, and a failure there shows up through the
     * worker.
     */
    void createOrOpenProject(String filePath, boolean ignoreExceptions)
    {
        if (Utils.endsWithIgnoreCase(filePath, Config.PROJECT_FILE_EXTENSION))
            openProjectAsync(filePath, true, ignoreExceptions);
        else
            createProjectAsync(filePath, ignoreExceptions);
    }

    /**
     * Stores the list as one preference string, with the newest entry first.
     */
    private void addRecentFile(String newFile)
    {
        if (newFile == null || newFile.trim().length() == 0) // prevent wrong values
            return;

        if (newFile.contains("\n"))
            return; // the list is separated by line breaks

        // Writing uses the system line separator, and StringTokenizer treats each of its
        // characters as a delimiter when reading.
        String lineSeparator = System.getProperty("line.separator");
        // A missing preference reads as an empty list, which leaves just the new file.
        String recentFilesList = Config.getUserPreference(Config.RECENT_FILES_PREF_KEY, "");

        // put the new file first, followed by the older files
        StringTokenizer st = new StringTokenizer(recentFilesList, lineSeparator);
        // The new file goes first, so it is always kept, whatever the limit.
        StringBuilder sb = new StringBuilder();
        sb.append(newFile);
        sb.append(lineSeparator);

        boolean ci = Utils.isWindows();
        int n = 0;
        // n counts only the older entries that are kept, so up to RECENT_FILES_COUNT + 1 paths are
        // stored. refreshRecentFiles() shows at most RECENT_FILES_COUNT of them.
        while (st.hasMoreTokens() && n < Config.RECENT_FILES_COUNT)
        {
            String s = st.nextToken();

            if (s.trim().length() == 0)
                continue; // skip empty records

            // Example: stored "a", "b", "c" with new file "b" gives "b", "a", "c". On Windows, "B"
            // would also replace "b".
            if (ci ? s.equalsIgnoreCase(newFile) : s.equals(newFile))
                continue; // prevent duplicate records

            sb.append(s);
            sb.append(lineSeparator);
            n++;
        }

        // store the file list again, without the last character of the separator written above
        sb.setLength(sb.length() - 1);
        // A separator made of two characters leaves a trailing carriage return.
        // refreshRecentFiles() drops it, because it splits on both line feed and carriage return.
        Config.putUserPreference(Config.RECENT_FILES_PREF_KEY, sb.toString());

        // refresh the GUI
        refreshRecentFiles();
    }

    /**
     * Rebuilds the recent-projects submenu and the start-screen pane from the stored list. Each
     * entry's listener asks to close the current project and then opens its file.
     */
    private void refreshRecentFiles()
    {
        String fileList = Config.getUserPreference(Config.RECENT_FILES_PREF_KEY, "");
        // Splitting on both line feed and carriage return reads lists written with any line
        // separator.
        StringTokenizer st = new StringTokenizer(fileList, "\n\r");

        // Both targets are emptied first, so repeated calls never duplicate entries.
        _menuFileRecentProjects.removeAll();
        _recentFilesPane.clear();

        // paths already shown in the recent files pane
        HashSet<String> hs = new HashSet<String>();

        // process the list of recent files
        int n = 0;
        while (st.hasMoreTokens() && n < Config.RECENT_FILES_COUNT)
        {
            // Made final so the listener below can capture it, which gives each item its own path.
            final String fileName = st.nextToken();

            if (fileName.trim().length() == 0)
                continue; // skip empty records

            // create a menu item and add an ActionListener to it
            JMenuItem item = new JMenuItem(fileName);
            // One listener serves both the menu item and the pane entry for this file.
            ActionListener al = new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    if (!canCloseProject())
                        return;

                    // With storePreference false, opening from the list does not change the last
                    // used directory.
                    openProjectAsync(fileName, false, false);
                }
            };
            item.addActionListener(al);

            _menuFileRecentProjects.add(item);
            
            // the recent files pane shows only the first 8 files
            if (n < Config.RECENT_FILES_PANEL_COUNT)
            {
                // The pane shows just the file name, while the menu item shows the full path.
                _recentFilesPane.addFile(Utils.getFilename(fileName), fileName, al);
                hs.add(fileName);
            }

            // Counts every non-empty entry, so the menu stops at RECENT_FILES_COUNT items.
            n++;
        }

        // fill the rest of the recent files pane with example projects
        if (n < Config.RECENT_FILES_PANEL_COUNT)
        {
            // Nothing is added when the examples directory is missing or is not a directory.
            String exampleDir = Config.getExampleProjectsDirectory();
            File testDir = new File(exampleDir); // test that the directory exists
            if (testDir.exists() && testDir.isDirectory())
            {
                // Example: with 3 recent files and a pane capacity of 8, up to 5 examples are
                // added. Entries already shown, or missing on disk, are skipped and do not use a
                // slot.
                for (int i = 0; i < Config.EXAMPLE_PROJECTS_PATHS.length && n < Config.RECENT_FILES_PANEL_COUNT; i++)
                {
                    // Each example path is a fixed relative name joined to the examples directory.
                    final String fullExamplePath = exampleDir + File.separator + Config.EXAMPLE_PROJECTS_PATHS[i];
                    // The label is "Example: " followed by the file name without its extension.
                    final String exampleDescription = "Example: " + Utils.removeFileExtension(Utils.getFilename(fullExamplePath));

                    // examples are not added to the menu
                    if (!hs.contains(fullExamplePath)) // prevent adding the same project again
                    {
                        // A missing example is skipped before it can take a pane slot.
                        if (!new File(fullExamplePath).exists())
                            continue;

                        final ActionListener al = new ActionListener()
                        {
                            @Override
                            public void actionPerformed(ActionEvent e)
                            {
                                if (!canCloseProject())
                                    return;

                                openProjectAsync(fullExamplePath, false, false);
                            }
                        };

                        _recentFilesPane.addFile(exampleDescription, fullExamplePath, al);
                        hs.add(fullExamplePath);
                        n++;
                    }
                }
            }
        }

        // add a separator and the "Clear" item at the bottom
        if (_menuFileRecentProjects.getItemCount() > 0)
        {
            _menuFileRecentProjects.add(new JPopupMenu.Separator());
            JMenuItem item = new JMenuItem("Clear");
            item.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Clearing stores an empty string. The rebuild then leaves the submenu empty
                    // and disabled, and the pane holds examples only.
                    Config.putUserPreference(Config.RECENT_FILES_PREF_KEY, "");
                    refreshRecentFiles();
                    updateControls();
                }
            });

            _menuFileRecentProjects.add(item);
        }
        _menuFileRecentProjects.setEnabled(_menuFileRecentProjects.getItemCount() > 0); // no menu items => be disabled
    }

    /** Checks the target file and adds a render of the current project to the render queue. The render's settings are taken from the respective panels */
    public void performRender()
    {
        if (Utils.isFileDialogShowing())
            return;
        if (_project == null)
            return;

        try
        {
            // An empty target comes from updateRenderImageFilePath() finding no custom target, no
            // project file and no image path.
            if (_renderImageFilePath == null || _renderImageFilePath.trim().length() == 0)
                throw new VirtualRigException("The target image file was not specified.");

            // HDRI output types (6 and 7) need an HDRI image
            ProjectSettings ps = _project.getSettings();
            int imageType = _project.getSettings().getRenderImageType();
            if (imageType == 6 || imageType == 7)
                if (!_project.isHdri())
                    throw new VirtualRigException("HDRI render output can only be selected for HDRI images.");

            // if the file already exists, ask the user for allowing overwrite
            _renderImageFilePath = Utils.normalizeFilePath(_renderImageFilePath);
            File f = new File(_renderImageFilePath);
            if (f.exists())
            {
                // A directory of that name cannot be overwritten, so the render is refused.
                if (!f.isFile())
                    throw new VirtualRigException("The target '" + _renderImageFilePath + "' is a directory, not a file. Please choose a different target file in the RENDER SETTINGS panel.");
                
                int option = JOptionPane.showConfirmDialog(this, "The file '" + _renderImageFilePath + "' already exists. " + "\n"
                                                                 + "\n"
                                                                 + "Do you want to overwrite it ?" + "\n"
                                                                 + " ",
                                                           "VirtualRig™ Studio Pro",
                                                           JOptionPane.YES_NO_OPTION,
                                                           JOptionPane.WARNING_MESSAGE
                );
                if (option != 0) // 0 = yes
                    return;

                // the overwriting was allowed => delete the file now
                boolean deleted = false;
                // A failed delete is only logged; the check below decides whether to go on.
                try { deleted = f.delete(); } catch (Throwable ex2) { Log.exception(ex2); }
                if (!deleted && f.exists()) // a file that is gone without being reported as deleted is fine
                    throw new VirtualRigException("The file '" + _renderImageFilePath + "' cannot be deleted, most likely the file is locked by some other application or the disk is write-protected. Please choose a different target file in the RENDER SETTINGS panel.");
            }

            // test-create the target file to find out whether it can be written
            boolean fileExistsNow = false;
            try
            {
                File parentDir = f.getParentFile(); // if some component of the path does not exist, the file cannot be created
                if (parentDir != null && !parentDir.exists())
                {
                    // Missing parent directories are created here and are kept even after the
                    // probe file is deleted.
                    boolean create = parentDir.mkdirs();
                    if (!create)
                        throw new Exception("Cannot create the target directory");
                }

                // createNewFile() returns true only when it creates a new file. Any existing
                // target was deleted above, so false or an exception means this location cannot be
                // written.
                fileExistsNow = f.createNewFile();
            }
            catch (Throwable ex2)
            {
                Log.exception(ex2);
            }
            if (fileExistsNow)
            {
                // the file can be created - delete the probe and go on
                try { f.delete(); } catch (Throwable ex2) { Log.exception(ex2); }
            }
            else
            {
                // the file cannot be created => render into a new random directory in the temporary directory
                String tempFolderBase = Utils.getTemporaryDir().getAbsolutePath();
                if (!tempFolderBase.endsWith(File.separator))
                    tempFolderBase += File.separator;

                // Example: a target named car_008.png that cannot be written becomes the temporary
                // directory, then a random folder, then car_008.png, keeping the file name.
                String finalPart = Utils.getRandomFilename(null, 10);
                String tempFolderWithPath = tempFolderBase + finalPart + File.separator;
                // mkdirs() returning false means the folder could not be made, and the render is
                // refused.
                if (!new File(tempFolderWithPath).mkdirs())
                    throw new VirtualRigException("Cannot create a temporary directory at '" + tempFolderWithPath + "'.");

                // The temporary path is used only for this render, because _renderImageFilePath is
                // recomputed after queueing.
                _renderImageFilePath = tempFolderWithPath + f.getName();
            }

            // insert the render into the queue
            // The render receives its own snapshot, so later edits in the editor do not affect a
            // queued render.
            RenderHandle h = ProjectRenderer.enqueueRender(Config.RENDER_FULL_QUEUE_NAME, _project.takeSnapshot(), _renderImageFilePath,
                Config.RENDER_FULL_THREAD_PRIORITY, Config.RENDER_FULL_RELATIVE_NUM_OF_THREADS, false);
			// Whether the result is shown after rendering is read from the project settings when
			// the render is queued.
			h.setShowResult(ps.getRenderShowResult());
            _renderQueueGroup.addRender(h);

            updateControls();
            
            // Makes the new entry visible: an expanded queue is scrolled into view, and a
            // minimized queue is expanded with an animation.
            if (_renderQueueGroup.isMinimized())
                _renderQueueGroup.animateToggleMinimize(true);
			else
				_renderQueueGroup.scrollToView();

            // The queue lives in the settings panel, so the panel is shown if it is hidden.
            if (!isProjectSettingsPanelShown())
				toggleProjectSettingsPanel();
        }
        catch (Throwable ex)
        {
            // Every failure above, including the checks' own VirtualRigException messages, ends in
            // this one error dialog, and the render is then not queued.
            Utils.showErrorDialog(this, "An error occured when rendering or saving the image file", ex);
        }

        // Runs on success and failure alike, so the next target is ready. A name ending in three
        // digits moves on to the next free number once the queue or the disk holds the current
        // one.
        updateRenderImageFilePath();
        updateControls();
    }

    public Project getProject()
    {
        return _project;
    }

    public EditorPanel getEditorPanel()
    {
        return _editorPanel;
    }

    /**
     * Resolves the license file relative to the directory of this class's code location, adding a
     * separator only when one is missing.
     */
    public static String getPathToEula()
    {
        String appDirWithSlash = Utils.getClassFile(VirtualRigFrame.class).getParent();
        if (!appDirWithSlash.endsWith(File.separator))
            appDirWithSlash += File.separator;
        return appDirWithSlash + Config.LICENSE_PATH;
    }

    /**
     * Registers a key listener on the given component that forwards the keys the component does not need to this frame,
     * so the frame's shortcuts keep working while the component has the focus. <br/>
     * <br/>
     * Spinners keep digits, separators, the minus sign (for negative ranges), Left/Right, Backspace and Delete; key combinations are forwarded without being consumed.<br/>
     * Check boxes and buttons keep the Space key.<br/>
     * Windows keep Left/Right, combo boxes keep Up/Down.<br/>
     * Non-editable text fields keep Left/Right and 'C'; editable text fields get no listener.
     */
    public void suckKeyEventsFrom(Container c)
    {
        // Each branch handles one kind of component. A component that matches none of them gets no
        // listener.
        if (c instanceof JSpinner)
        {
            // The cast to JSpinner.DefaultEditor below means a spinner with a different editor
            // type throws here.
            final JSpinner spinner = (JSpinner)c;

            // the listener is attached to the spinner's text field

            // find out if the spinner accepts fractions and negative numbers
            final boolean consumeDot, consumeMinus;
            // Temporaries are needed because the final flags must be assigned exactly once for the
            // listener to capture them.
            boolean consumeDotTemp = false;
            boolean consumeMinusTemp = false;
            SpinnerModel sm = spinner.getModel();
            if (sm instanceof SpinnerNumberModel)
            {
                // a fractional step size => the spinner keeps the period key
                Number stepSizeX = ((SpinnerNumberModel)sm).getStepSize();
                // Example: a step of 0.5 gives rint 0.0, which is not equal, so "." stays in the
                // spinner. A step of 1.0 gives 1.0, which is equal, so "." is forwarded. Integer
                // and other Number types never keep ".".
                if (stepSizeX instanceof Double && Math.rint(((Double)stepSizeX)) != ((Double)stepSizeX)
                 || stepSizeX instanceof Float && (float)Math.rint(((Float)stepSizeX)) != ((Float)stepSizeX))
                {
                    consumeDotTemp = true;
                }

				// no or a negative minimum => the spinner keeps the minus key
                Comparable minimum = ((SpinnerNumberModel)sm).getMinimum();
                // Example: a minimum of -10, or no minimum at all, keeps "-". A minimum of 0
                // forwards it as a shortcut.
                if (minimum == null || (minimum instanceof Number && ((Number)minimum).doubleValue() < 0))
                    consumeMinusTemp = true;
            }
            consumeDot = consumeDotTemp;
            consumeMinus = consumeMinusTemp;

            ((JSpinner.DefaultEditor)spinner.getEditor()).getTextField().addKeyListener(new KeyListener()
            {
                @Override
                public void keyTyped(KeyEvent e)
                {
                    if (e.getModifiers() != 0) // Ctrl/Alt/Shift
                    {
                        dispatchEvent(e); // forward the key to the main window's key bindings
                        return;
                    }

                    if (isSpinnerKeyEvent(e, consumeDot, consumeMinus)) // the spinner handles this key
                        return;

                    // Commits the text typed so far to the model before the shortcut runs
                    // elsewhere, so the edit is not lost.
                    Utils.spinnerCommitValue(spinner);
                    forwardKeyEvent(e);
                    // Consumed, so the text field does not also insert or act on the key.
                    e.consume();
                }

                @Override
                public void keyPressed(KeyEvent e)
                {
                    // Pressed, released and typed events all go through the same rule, so a
                    // forwarded key never reaches the field in any phase.
                    keyTyped(e);
                }

                @Override
                public void keyReleased(KeyEvent e)
                {
                    keyTyped(e);
                }
            });
        }
        else if (c instanceof JCheckBox || c instanceof JButton) // check boxes and buttons keep the Space key
        {
            c.addKeyListener(new KeyListener()
            {
                @Override
                public void keyTyped(KeyEvent e)
                {
                    // Pressed and released events carry VK_SPACE, while typed events carry the ' '
                    // character, so both tests are needed.
                    if (e.getKeyCode() == KeyEvent.VK_SPACE || e.getKeyChar() == ' ')
                        return;

                    forwardKeyEvent(e);
                    e.consume();
                }

                @Override
                public void keyPressed(KeyEvent e)
                {
                    keyTyped(e);
                }

                @Override
                public void keyReleased(KeyEvent e)
                {
                    keyTyped(e);
                }
            });
        }
        else if (c instanceof Window)
        {
            c.addKeyListener(new KeyListener()
            {
                @Override
                public void keyTyped(KeyEvent e)
                {
                    // Typed events have VK_UNDEFINED as key code, so for windows only the pressed
                    // and released arrow events stay. Every typed character is forwarded.
                    switch (e.getKeyCode())
                    {
                        case KeyEvent.VK_RIGHT:
                        case KeyEvent.VK_LEFT:
                            return;
                    }

                    forwardKeyEvent(e);
                    e.consume();
                }

                @Override
                public void keyPressed(KeyEvent e)
                {
                    keyTyped(e);
                }

                @Override
                public void keyReleased(KeyEvent e)
                {
                    keyTyped(e);
                }
            });
        }
        else if (c instanceof JComboBox)
        {
            c.addKeyListener(new KeyListener()
            {
                @Override
                public void keyTyped(KeyEvent e)
                {
                    switch (e.getKeyCode())
                    {
                        case KeyEvent.VK_UP: // change selected item
                        case KeyEvent.VK_DOWN:
                            return;
                    }

                    forwardKeyEvent(e);
                    e.consume();
                }

                @Override
                public void keyPressed(KeyEvent e)
                {
                    keyTyped(e);
                }

                @Override
                public void keyReleased(KeyEvent e)
                {
                    keyTyped(e);
                }
            });
        }
        else if (c instanceof JTextField)
        {
            final JTextField tf = (JTextField) c;
            if (!tf.isEditable()) // editable text fields keep all their keys
            {
                tf.addKeyListener(new KeyListener() {
                    @Override
                    public void keyTyped(KeyEvent e)
                    {
                        if (e.getModifiers() != 0) // Ctrl/Alt/Shift
                        {
                            dispatchEvent(e); // forward the key to the main window's key bindings
                            return;
                        }

                        // Typed events are matched by character and pressed or released events by
                        // key code, so "c" stays in both forms, as do the arrows.
                        switch (e.getKeyCode())
                        {
                            case KeyEvent.VK_UNDEFINED: // typed characters
								if (e.getKeyChar() == 'C' || e.getKeyChar() == 'c')
									return;
                                break;
                            case KeyEvent.VK_LEFT: // move in text
                            case KeyEvent.VK_RIGHT:
                            case KeyEvent.VK_C:
                                return;
                        }

                        forwardKeyEvent(e);
                        e.consume();
                    }

                    @Override
                    public void keyPressed(KeyEvent e)
                    {
                        keyTyped(e);
                    }

                    @Override
                    public void keyReleased(KeyEvent e)
                    {
                        keyTyped(e);
                    }
                });
            }
        }
    }

    /** Hands a key on to the main window's key bindings, its menu shortcuts among them. */
    private void forwardKeyEvent(KeyEvent e)
    {
        // The copy names this frame as its source, so the frame's key bindings, the menu
        // accelerators among them, are searched. The caller consumes the original event
        // afterwards.
        SwingUtilities.processKeyBindings(new KeyEvent(this, e.getID(), e.getWhen(), e.getModifiersEx(), e.getKeyCode(), e.getKeyChar(), e.getKeyLocation()));
    }

    /**
     * Calls suckKeyEventsFrom for the container and every component inside it, except the parts
     * of spinners and combo boxes.
     */
    private void suckKeyEventsFromTree(Container c)
    {
        suckKeyEventsFrom(c);
        // Recurses depth first. The spinner and combo box themselves still get their listener from
        // the suckKeyEventsFrom call above.
        if (!(c instanceof JSpinner) && !(c instanceof JComboBox))
            for (Component child : c.getComponents())
                if (child instanceof Container)
                    suckKeyEventsFromTree((Container) child);
    }

    /**
     * Returns true when the spinner keeps the key: digits, comma, Backspace, Delete and the arrows
     * always stay, while minus and period stay only when their flags are set.
     */
    private static boolean isSpinnerKeyEvent(KeyEvent e, boolean consumeDot, boolean consumeMinus)
    {
        switch (e.getKeyCode())
        {
            case KeyEvent.VK_UNDEFINED: // typed characters are checked by their character
                switch (e.getKeyChar())
                {
                    // Backspace and Delete arrive in typed events as control characters and are
                    // matched here by character.
                    case '\b': case ',': case '0': case '1': case '2': case '3': case '4': case '5': case '6': case '7': case '8': case '9': case '\u007f':
                        return true;

                    case '-':
                        return consumeMinus;

                    case '.':
                        return consumeDot;

                    // Any other typed character, letters included, is forwarded as a shortcut.
                    default: return false;
                }

            // Numeric keypad digits are kept as well as the top-row digits.
            case KeyEvent.VK_BACK_SPACE: case KeyEvent.VK_LEFT: case KeyEvent.VK_RIGHT: case KeyEvent.VK_COMMA:
            case KeyEvent.VK_0: case KeyEvent.VK_1: case KeyEvent.VK_2: case KeyEvent.VK_3: case KeyEvent.VK_4: case KeyEvent.VK_5: case KeyEvent.VK_6: case KeyEvent.VK_7: case KeyEvent.VK_8: case KeyEvent.VK_9:
            case KeyEvent.VK_NUMPAD0: case KeyEvent.VK_NUMPAD1: case KeyEvent.VK_NUMPAD2: case KeyEvent.VK_NUMPAD3: case KeyEvent.VK_NUMPAD4: case KeyEvent.VK_NUMPAD5: case KeyEvent.VK_NUMPAD6: case KeyEvent.VK_NUMPAD7: case KeyEvent.VK_NUMPAD8: case KeyEvent.VK_NUMPAD9:
            case KeyEvent.VK_DELETE:
                return true;

            case KeyEvent.VK_MINUS:
                return consumeMinus;

            case KeyEvent.VK_PERIOD:
                return consumeDot;

            // Any other key code, letters and function keys included, is forwarded.
            default: return false;
        }
    }

    public String getRenderImageFilePath()
    {
        return _renderImageFilePath;
    }

    /**
     * Stores the value as given. Only updateRenderImageFilePath() normalizes it and picks a free
     * number.
     */
    public void setRenderImageFilePath(String renderImageFilePath)
    {
        _renderImageFilePath = renderImageFilePath;
    }

    public ResultsViewerFrame getResultsViewerFrame()
    {
        // Created on first request and reused afterwards; the Tools menu handler creates it the
        // same way.
        if (_resultsViewerDialog == null)
            _resultsViewerDialog = new ResultsViewerFrame(this);

        return _resultsViewerDialog;
    }

    public JScrollPane getScrollPaneLeft()
    {
        return _scrollPaneLeft;
    }

    public void showAboutDialog()
    {
        if (Utils.isFileDialogShowing())
            return;
        
        // The About dialog is created once, and runDialog() shows it each time.
        if (_aboutDialog == null)
            _aboutDialog = new AboutDialog(this);

        _aboutDialog.runDialog();
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents()
    {//GEN-BEGIN:initComponents
        // Every component is created first and configured afterwards, so the listeners added below
        // may refer to any of them.
        _toolBar = new JToolBar();
        filler0 = new Box.Filler(new Dimension(8, 0), new Dimension(8, 0), new Dimension(8, 32767));
        _buttonNew = new JToggleButton();
        filler1 = new Box.Filler(new Dimension(5, 0), new Dimension(5, 0), new Dimension(5, 32767));
        _buttonOpen = new JToggleButton();
        filler2 = new Box.Filler(new Dimension(5, 0), new Dimension(5, 0), new Dimension(5, 32767));
        _buttonSave = new JToggleButton();
        filler3 = new Box.Filler(new Dimension(5, 0), new Dimension(5, 0), new Dimension(5, 32767));
        _buttonSaveAs = new JToggleButton();
        _separator2 = new JToolBar.Separator();
        _buttonUndo = new JToggleButton();
        filler4 = new Box.Filler(new Dimension(5, 0), new Dimension(5, 0), new Dimension(5, 32767));
        _buttonRedo = new JToggleButton();
        _separator6 = new JToolBar.Separator();
        _buttonProjectSettings = new JToggleButton();
        filler5 = new Box.Filler(new Dimension(5, 0), new Dimension(5, 0), new Dimension(5, 32767));
        _buttonRender = new JToggleButton();
        _buttonResultsViewer = new JToggleButton();
        filler6 = new Box.Filler(new Dimension(5, 0), new Dimension(5, 0), new Dimension(5, 32767));
        _separator8 = new JToolBar.Separator();
        _buttonMove = new JToggleButton();
        filler7 = new Box.Filler(new Dimension(5, 0), new Dimension(5, 0), new Dimension(5, 32767));
        _buttonZoomIn = new JToggleButton();
        filler8 = new Box.Filler(new Dimension(5, 0), new Dimension(5, 0), new Dimension(5, 32767));
        _buttonZoomOut = new JToggleButton();
        filler9 = new Box.Filler(new Dimension(5, 0), new Dimension(5, 0), new Dimension(5, 32767));
        _buttonZoomFull = new JToggleButton();
        filler9b = new Box.Filler(new Dimension(5, 0), new Dimension(5, 0), new Dimension(5, 32767));
        _buttonHideVectors = new JToggleButton();
        _separator7 = new JToolBar.Separator();
        _buttonAddVector = new JToggleButton();
        filler10 = new Box.Filler(new Dimension(5, 0), new Dimension(5, 0), new Dimension(5, 32767));
        _buttonAddCurveBlurrer = new JToggleButton();
        filler11 = new Box.Filler(new Dimension(5, 0), new Dimension(5, 0), new Dimension(5, 32767));
        _buttonSelect = new JToggleButton();
        filler12 = new Box.Filler(new Dimension(5, 0), new Dimension(5, 0), new Dimension(5, 32767));
        _buttonZeroSize = new JToggleButton();
        filler13 = new Box.Filler(new Dimension(5, 0), new Dimension(5, 0), new Dimension(5, 32767));
        _buttonStraightenObjects = new JToggleButton();
        filler14 = new Box.Filler(new Dimension(5, 0), new Dimension(5, 0), new Dimension(5, 32767));
        _buttonDelete = new JToggleButton();
        _mainPanel = new JPanel();
        _scrollPaneLeft = new JScrollPane();
        _leftPanel = new JPanel();
        _vrPanel = new VRPanel();
        _editorLayeredPane = new JLayeredPane();
        _scrollPaneEditor = new JScrollPane();
        _editorPanel = new EditorPanel();
        _editorTooltipLabel = new JLabel();
        _recentFilesPane = new RecentFilesPanel();
        _menuBar = new JMenuBar();
        _menuFile = new JMenu();
        _menuItemFileNew = new JMenuItem();
        _separatorFile1 = new JPopupMenu.Separator();
        _menuItemFileOpen = new JMenuItem();
        _menuFileRecentProjects = new JMenu();
        _menuItemFileClose = new JMenuItem();
        _separatorFile2 = new JPopupMenu.Separator();
        _menuItemFileSave = new JMenuItem();
        _menuItemFileSaveAs = new JMenuItem();
        _separatorFile3 = new JPopupMenu.Separator();
        _menuItemFileCancelBackgroundOperation = new JMenuItem();
        _menuItemFileExit = new JMenuItem();
        _menuEdit = new JMenu();
        _menuItemEditUndo = new JMenuItem();
        _menuItemEditRedo = new JMenuItem();
        _menuItemEditSeparator1 = new JPopupMenu.Separator();
        _menuItemEditCopy = new JMenuItem();
        _menuItemEditPaste = new JMenuItem();
        _menuItemEditSelect = new JRadioButtonMenuItem();
        _menuItemEditSelectAll = new JMenuItem();
        _menuItemEditSeparator2 = new JPopupMenu.Separator();
        _menuItemEditDelete = new JMenuItem();
        _menuItemEditSeparator3 = new JPopupMenu.Separator();
        _menuItemEditAddVector = new JRadioButtonMenuItem();
        _menuItemEditAddCurveBlurrer = new JRadioButtonMenuItem();
        _menuItemEditZeroSize = new JMenuItem();
        _menuItemEditStraightenObjects = new JMenuItem();
        _menuItemEditInvertObjects = new JMenuItem();
        _menuTools = new JMenu();
        _menuItemToolsMove = new JRadioButtonMenuItem();
        _menuItemToolsZoomIn = new JRadioButtonMenuItem();
        _menuItemToolsZoomOut = new JRadioButtonMenuItem();
        _menuItemToolsZoomFull = new JMenuItem();
        _menuItemToolsHideVectors = new JRadioButtonMenuItem();
        _menuItemToolsSeparator1 = new JPopupMenu.Separator();
        _menuItemToolsProjectSettings = new JCheckBoxMenuItem();
        _menuItemToolsResetSettings = new JMenuItem();
        _menuItemToolsChangeImage = new JCheckBoxMenuItem();
        _menuItemToolsSeparator2 = new JPopupMenu.Separator();
        _menuItemToolsRender = new JMenuItem();
        _menuItemToolsResultsViewer = new JCheckBoxMenuItem();
        _menuHelp = new JMenu();
        _menuItemHelpUserManual = new JMenuItem();
        _menuItemHelpSeparator1 = new JPopupMenu.Separator();
        _menuItemHelpEula = new JMenuItem();
        _menuItemHelpSeparator3 = new JPopupMenu.Separator();
        _menuItemHelpAbout = new JMenuItem();

        // Closing is left to formWindowClosing(), which asks canCloseProject() before exiting.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setMinimumSize(new Dimension(400, 400));
        setName("Form"); // NOI18N
        // The preferred size feeds pack() at the end of this method.
        setPreferredSize(new Dimension(1024, 768));
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent evt)
            {
                formWindowClosing(evt);
            }
        });

        _toolBar.setBackground(new Color(42, 45, 48));
        _toolBar.setBorder(null);
        // A fixed, non-floating toolbar whose buttons never take the focus, so keyboard shortcuts
        // keep reaching the editor.
        _toolBar.setFloatable(false);
        _toolBar.setForeground(new Color(42, 45, 48));
        _toolBar.setRollover(true);
        _toolBar.setBorderPainted(false);
        _toolBar.setDoubleBuffered(true);
        _toolBar.setFocusable(false);
        _toolBar.setName("_toolBar"); // NOI18N
        _toolBar.setPreferredSize(new Dimension(100, 52));

        filler0.setName("filler0"); // NOI18N
        _toolBar.add(filler0);

        _buttonNew.setIcon(ResourceLoader.getIcon("ui/resources/toolbar", "new"));
        // All texts and tooltips come from this resource bundle. setupMenuBars() later appends
        // shortcut keys to the tooltips set here.
        ResourceBundle bundle = ResourceBundle.getBundle("cz/quanenor/virtualrig/ui/resources/VirtualRigFrame"); // NOI18N
        _buttonNew.setToolTipText(bundle.getString("VirtualRigFrame._buttonNew.toolTipText")); // NOI18N
        _buttonNew.setFocusable(false);
        _buttonNew.setHorizontalTextPosition(SwingConstants.CENTER);
        // Each toolbar button is fixed at 35 x 35 by giving it equal minimum, preferred and
        // maximum sizes.
        _buttonNew.setMaximumSize(new Dimension(35, 35));
        _buttonNew.setMinimumSize(new Dimension(35, 35));
        _buttonNew.setName("_buttonNew"); // NOI18N
        _buttonNew.setPreferredSize(new Dimension(35, 35));
        _buttonNew.setVerticalTextPosition(SwingConstants.BOTTOM);
        // Every toolbar button uses the same handler, which tells them apart by the event's
        // source.
        _buttonNew.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                toolbarButtonClicked(evt);
            }
        });
        _toolBar.add(_buttonNew);

        filler1.setName("filler1"); // NOI18N
        _toolBar.add(filler1);

        _buttonOpen.setIcon(ResourceLoader.getIcon("ui/resources/toolbar", "open"));
        _buttonOpen.setToolTipText(bundle.getString("VirtualRigFrame._buttonOpen.toolTipText")); // NOI18N
        _buttonOpen.setFocusable(false);
        _buttonOpen.setHorizontalTextPosition(SwingConstants.CENTER);
        _buttonOpen.setMaximumSize(new Dimension(35, 35));
        _buttonOpen.setMinimumSize(new Dimension(35, 35));
        _buttonOpen.setName("_buttonOpen"); // NOI18N
        _buttonOpen.setPreferredSize(new Dimension(35, 35));
        _buttonOpen.setVerticalTextPosition(SwingConstants.BOTTOM);
        _buttonOpen.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                toolbarButtonClicked(evt);
            }
        });
        _toolBar.add(_buttonOpen);

        filler2.setName("filler2"); // NOI18N
        _toolBar.add(filler2);

        _buttonSave.setIcon(ResourceLoader.getIcon("ui/resources/toolbar", "save"));
        _buttonSave.setText(bundle.getString("VirtualRigFrame._buttonSave.text")); // NOI18N
        _buttonSave.setToolTipText(bundle.getString("VirtualRigFrame._buttonSave.toolTipText")); // NOI18N
        _buttonSave.setFocusable(false);
        _buttonSave.setHorizontalTextPosition(SwingConstants.CENTER);
        _buttonSave.setMaximumSize(new Dimension(35, 35));
        _buttonSave.setMinimumSize(new Dimension(35, 35));
        _buttonSave.setName("_buttonSave"); // NOI18N
        _buttonSave.setPreferredSize(new Dimension(35, 35));
        _buttonSave.setVerticalTextPosition(SwingConstants.BOTTOM);
        _buttonSave.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                toolbarButtonClicked(evt);
            }
        });
        _toolBar.add(_buttonSave);

        filler3.setName("filler3"); // NOI18N
        _toolBar.add(filler3);

        _buttonSaveAs.setIcon(ResourceLoader.getIcon("ui/resources/toolbar", "saveAs"));
        _buttonSaveAs.setToolTipText(bundle.getString("VirtualRigFrame._buttonSaveAs.toolTipText")); // NOI18N
        _buttonSaveAs.setFocusable(false);
        _buttonSaveAs.setHorizontalTextPosition(SwingConstants.CENTER);
        _buttonSaveAs.setMaximumSize(new Dimension(35, 35));
        _buttonSaveAs.setMinimumSize(new Dimension(35, 35));
        _buttonSaveAs.setName("_buttonSaveAs"); // NOI18N
        _buttonSaveAs.setPreferredSize(new Dimension(35, 35));
        _buttonSaveAs.setVerticalTextPosition(SwingConstants.BOTTOM);
        _buttonSaveAs.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                toolbarButtonClicked(evt);
            }
        });
        _toolBar.add(_buttonSaveAs);

        _toolBar.add(_separator2);

        _buttonUndo.setIcon(ResourceLoader.getIcon("ui/resources/toolbar", "undo"));
        _buttonUndo.setToolTipText(bundle.getString("VirtualRigFrame._buttonUndo.toolTipText")); // NOI18N
        _buttonUndo.setFocusable(false);
        _buttonUndo.setHorizontalTextPosition(SwingConstants.CENTER);
        _buttonUndo.setMaximumSize(new Dimension(35, 35));
        _buttonUndo.setMinimumSize(new Dimension(35, 35));
        _buttonUndo.setName("_buttonUndo"); // NOI18N
        _buttonUndo.setPreferredSize(new Dimension(35, 35));
        _buttonUndo.setVerticalTextPosition(SwingConstants.BOTTOM);
        _buttonUndo.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                toolbarButtonClicked(evt);
            }
        });
        _toolBar.add(_buttonUndo);

        filler4.setName("filler4"); // NOI18N
        _toolBar.add(filler4);

        _buttonRedo.setIcon(ResourceLoader.getIcon("ui/resources/toolbar", "redo"));
        _buttonRedo.setToolTipText(bundle.getString("VirtualRigFrame._buttonRedo.toolTipText")); // NOI18N
        _buttonRedo.setFocusable(false);
        _buttonRedo.setHorizontalTextPosition(SwingConstants.CENTER);
        _buttonRedo.setMaximumSize(new Dimension(35, 35));
        _buttonRedo.setMinimumSize(new Dimension(35, 35));
        _buttonRedo.setName("_buttonRedo"); // NOI18N
        _buttonRedo.setPreferredSize(new Dimension(35, 35));
        _buttonRedo.setVerticalTextPosition(SwingConstants.BOTTOM);
        _buttonRedo.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                toolbarButtonClicked(evt);
            }
        });
        _toolBar.add(_buttonRedo);

        _toolBar.add(_separator6);

        _buttonProjectSettings.setIcon(ResourceLoader.getIcon("ui/resources/toolbar", "projectSettings"));
        // This is only the starting selection; updateControls() resets it from the settings
        // panel's visibility.
        _buttonProjectSettings.setSelected(true);
        _buttonProjectSettings.setToolTipText(bundle.getString("VirtualRigFrame._buttonProjectSettings.toolTipText")); // NOI18N
        _buttonProjectSettings.setFocusable(false);
        _buttonProjectSettings.setHorizontalTextPosition(SwingConstants.CENTER);
        _buttonProjectSettings.setMaximumSize(new Dimension(35, 35));
        _buttonProjectSettings.setMinimumSize(new Dimension(35, 35));
        _buttonProjectSettings.setName("_buttonProjectSettings"); // NOI18N
        _buttonProjectSettings.setPreferredSize(new Dimension(35, 35));
        _buttonProjectSettings.setVerticalTextPosition(SwingConstants.BOTTOM);
        _buttonProjectSettings.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                toolbarButtonClicked(evt);
            }
        });
        _toolBar.add(_buttonProjectSettings);

        filler5.setName("filler5"); // NOI18N
        _toolBar.add(filler5);

        _buttonRender.setIcon(ResourceLoader.getIcon("ui/resources/toolbar", "render"));
        _buttonRender.setToolTipText(bundle.getString("VirtualRigFrame._buttonRender.toolTipText")); // NOI18N
        _buttonRender.setFocusable(false);
        _buttonRender.setMaximumSize(new Dimension(35, 35));
        _buttonRender.setMinimumSize(new Dimension(35, 35));
        _buttonRender.setName("_buttonRender"); // NOI18N
        _buttonRender.setPreferredSize(new Dimension(35, 35));
        _buttonRender.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                toolbarButtonClicked(evt);
            }
        });
        _toolBar.add(_buttonRender);

        _buttonResultsViewer.setIcon(ResourceLoader.getIcon("ui/resources/toolbar", "resultsViewer"));
        _buttonResultsViewer.setToolTipText(bundle.getString("VirtualRigFrame._buttonResultsViewer.toolTipText")); // NOI18N
        _buttonResultsViewer.setFocusable(false);
        _buttonResultsViewer.setHorizontalTextPosition(SwingConstants.CENTER);
        _buttonResultsViewer.setMaximumSize(new Dimension(35, 35));
        _buttonResultsViewer.setMinimumSize(new Dimension(35, 35));
        _buttonResultsViewer.setName("_buttonResultsViewer"); // NOI18N
        _buttonResultsViewer.setPreferredSize(new Dimension(35, 35));
        _buttonResultsViewer.setVerticalTextPosition(SwingConstants.BOTTOM);
        _buttonResultsViewer.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                toolbarButtonClicked(evt);
            }
        });
        _toolBar.add(_buttonResultsViewer);

        filler6.setName("filler6"); // NOI18N
        _toolBar.add(filler6);

        _toolBar.add(_separator8);

        _buttonMove.setIcon(ResourceLoader.getIcon("ui/resources/toolbar", "move"));
        _buttonMove.setToolTipText(bundle.getString("VirtualRigFrame._buttonMove.toolTipText")); // NOI18N
        _buttonMove.setFocusable(false);
        _buttonMove.setHorizontalTextPosition(SwingConstants.CENTER);
        _buttonMove.setMaximumSize(new Dimension(35, 35));
        _buttonMove.setMinimumSize(new Dimension(35, 35));
        _buttonMove.setName("_buttonMove"); // NOI18N
        _buttonMove.setPreferredSize(new Dimension(35, 35));
        _buttonMove.setVerticalTextPosition(SwingConstants.BOTTOM);
        _buttonMove.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                toolbarButtonClicked(evt);
            }
        });
        _toolBar.add(_buttonMove);

        filler7.setName("filler7"); // NOI18N
        _toolBar.add(filler7);

        _buttonZoomIn.setIcon(ResourceLoader.getIcon("ui/resources/toolbar", "zoomIn"));
        _buttonZoomIn.setToolTipText(bundle.getString("VirtualRigFrame._buttonZoomIn.toolTipText")); // NOI18N
        _buttonZoomIn.setFocusable(false);
        _buttonZoomIn.setHorizontalTextPosition(SwingConstants.CENTER);
        _buttonZoomIn.setMaximumSize(new Dimension(35, 35));
        _buttonZoomIn.setMinimumSize(new Dimension(35, 35));
        _buttonZoomIn.setName("_buttonZoomIn"); // NOI18N
        _buttonZoomIn.setPreferredSize(new Dimension(35, 35));
        _buttonZoomIn.setVerticalTextPosition(SwingConstants.BOTTOM);
        _buttonZoomIn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                toolbarButtonClicked(evt);
            }
        });
        _toolBar.add(_buttonZoomIn);

        filler8.setName("filler8"); // NOI18N
        _toolBar.add(filler8);

        _buttonZoomOut.setIcon(ResourceLoader.getIcon("ui/resources/toolbar", "zoomOut"));
        _buttonZoomOut.setToolTipText(bundle.getString("VirtualRigFrame._buttonZoomOut.toolTipText")); // NOI18N
        _buttonZoomOut.setFocusable(false);
        _buttonZoomOut.setHorizontalTextPosition(SwingConstants.CENTER);
        _buttonZoomOut.setMaximumSize(new Dimension(35, 35));
        _buttonZoomOut.setMinimumSize(new Dimension(35, 35));
        _buttonZoomOut.setName("_buttonZoomOut"); // NOI18N
        _buttonZoomOut.setPreferredSize(new Dimension(35, 35));
        _buttonZoomOut.setVerticalTextPosition(SwingConstants.BOTTOM);
        _buttonZoomOut.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                toolbarButtonClicked(evt);
            }
        });
        _toolBar.add(_buttonZoomOut);

        filler9.setName("filler9"); // NOI18N
        _toolBar.add(filler9);

        _buttonZoomFull.setIcon(ResourceLoader.getIcon("ui/resources/toolbar", "zoomFull"));
        _buttonZoomFull.setToolTipText(bundle.getString("VirtualRigFrame._buttonZoomFull.toolTipText")); // NOI18N
        _buttonZoomFull.setFocusable(false);
        _buttonZoomFull.setHorizontalTextPosition(SwingConstants.CENTER);
        _buttonZoomFull.setMaximumSize(new Dimension(35, 35));
        _buttonZoomFull.setMinimumSize(new Dimension(35, 35));
        _buttonZoomFull.setName("_buttonZoomFull"); // NOI18N
        _buttonZoomFull.setPreferredSize(new Dimension(35, 35));
        _buttonZoomFull.setVerticalTextPosition(SwingConstants.BOTTOM);
        _buttonZoomFull.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                toolbarButtonClicked(evt);
            }
        });
        _toolBar.add(_buttonZoomFull);

        filler9b.setName("filler9b"); // NOI18N
        _toolBar.add(filler9b);

        _buttonHideVectors.setIcon(ResourceLoader.getIcon("ui/resources/toolbar", "hideVectors"));
        _buttonHideVectors.setToolTipText(bundle.getString("VirtualRigFrame._buttonHideVectors.toolTipText")); // NOI18N
        _buttonHideVectors.setFocusable(false);
        _buttonHideVectors.setHorizontalTextPosition(SwingConstants.CENTER);
        _buttonHideVectors.setMaximumSize(new Dimension(35, 35));
        _buttonHideVectors.setMinimumSize(new Dimension(35, 35));
        _buttonHideVectors.setName("_buttonHideVectors"); // NOI18N
        _buttonHideVectors.setPreferredSize(new Dimension(35, 35));
        _buttonHideVectors.setVerticalTextPosition(SwingConstants.BOTTOM);
        _buttonHideVectors.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                toolbarButtonClicked(evt);
            }
        });
        _toolBar.add(_buttonHideVectors);

        _toolBar.add(_separator7);

        _buttonAddVector.setIcon(ResourceLoader.getIcon("ui/resources/toolbar", "addVector"));
        _buttonAddVector.setToolTipText(bundle.getString("VirtualRigFrame._buttonAddVector.toolTipText")); // NOI18N
        _buttonAddVector.setFocusable(false);
        _buttonAddVector.setHorizontalTextPosition(SwingConstants.CENTER);
        _buttonAddVector.setMaximumSize(new Dimension(35, 35));
        _buttonAddVector.setMinimumSize(new Dimension(35, 35));
        _buttonAddVector.setName("_buttonAddVector"); // NOI18N
        _buttonAddVector.setPreferredSize(new Dimension(35, 35));
        _buttonAddVector.setVerticalTextPosition(SwingConstants.BOTTOM);
        _buttonAddVector.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                toolbarButtonClicked(evt);
            }
        });
        _toolBar.add(_buttonAddVector);

        filler10.setName("filler10"); // NOI18N
        _toolBar.add(filler10);

        _buttonAddCurveBlurrer.setIcon(ResourceLoader.getIcon("ui/resources/toolbar", "addCurveBlurrer"));
        _buttonAddCurveBlurrer.setText(bundle.getString("VirtualRigFrame._buttonAddCurveBlurrer.text")); // NOI18N
        _buttonAddCurveBlurrer.setToolTipText(bundle.getString("VirtualRigFrame._buttonAddCurveBlurrer.toolTipText")); // NOI18N
        _buttonAddCurveBlurrer.setFocusable(false);
        _buttonAddCurveBlurrer.setHorizontalTextPosition(SwingConstants.CENTER);
        _buttonAddCurveBlurrer.setMaximumSize(new Dimension(35, 35));
        _buttonAddCurveBlurrer.setMinimumSize(new Dimension(35, 35));
        _buttonAddCurveBlurrer.setName("_buttonAddCurveBlurrer"); // NOI18N
        _buttonAddCurveBlurrer.setPreferredSize(new Dimension(35, 35));
        _buttonAddCurveBlurrer.setVerticalTextPosition(SwingConstants.BOTTOM);
        _buttonAddCurveBlurrer.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                toolbarButtonClicked(evt);
            }
        });
        _toolBar.add(_buttonAddCurveBlurrer);

        filler11.setName("filler11"); // NOI18N
        _toolBar.add(filler11);

        _buttonSelect.setIcon(ResourceLoader.getIcon("ui/resources/toolbar", "select"));
        _buttonSelect.setToolTipText(bundle.getString("VirtualRigFrame._buttonSelect.toolTipText")); // NOI18N
        _buttonSelect.setFocusable(false);
        _buttonSelect.setHorizontalTextPosition(SwingConstants.CENTER);
        _buttonSelect.setMaximumSize(new Dimension(35, 35));
        _buttonSelect.setMinimumSize(new Dimension(35, 35));
        _buttonSelect.setName("_buttonSelect"); // NOI18N
        _buttonSelect.setPreferredSize(new Dimension(35, 35));
        _buttonSelect.setVerticalTextPosition(SwingConstants.BOTTOM);
        _buttonSelect.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                toolbarButtonClicked(evt);
            }
        });
        _toolBar.add(_buttonSelect);

        filler12.setName("filler12"); // NOI18N
        _toolBar.add(filler12);

        _buttonZeroSize.setIcon(ResourceLoader.getIcon("ui/resources/toolbar", "zeroSize"));
        _buttonZeroSize.setToolTipText(bundle.getString("VirtualRigFrame._buttonZeroSize.toolTipText")); // NOI18N
        _buttonZeroSize.setFocusable(false);
        _buttonZeroSize.setHorizontalTextPosition(SwingConstants.CENTER);
        _buttonZeroSize.setMaximumSize(new Dimension(35, 35));
        _buttonZeroSize.setMinimumSize(new Dimension(35, 35));
        _buttonZeroSize.setName("_buttonZeroSize"); // NOI18N
        _buttonZeroSize.setPreferredSize(new Dimension(35, 35));
        _buttonZeroSize.setVerticalTextPosition(SwingConstants.BOTTOM);
        _buttonZeroSize.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                toolbarButtonClicked(evt);
            }
        });
        _toolBar.add(_buttonZeroSize);

        filler13.setName("filler13"); // NOI18N
        _toolBar.add(filler13);

        _buttonStraightenObjects.setIcon(ResourceLoader.getIcon("ui/resources/toolbar", "straightenObjects"));
        _buttonStraightenObjects.setToolTipText(bundle.getString("VirtualRigFrame._buttonStraightenObjects.toolTipText")); // NOI18N
        _buttonStraightenObjects.setFocusable(false);
        _buttonStraightenObjects.setHorizontalTextPosition(SwingConstants.CENTER);
        _buttonStraightenObjects.setMaximumSize(new Dimension(35, 35));
        _buttonStraightenObjects.setMinimumSize(new Dimension(35, 35));
        _buttonStraightenObjects.setName("_buttonStraightenObjects"); // NOI18N
        _buttonStraightenObjects.setPreferredSize(new Dimension(35, 35));
        _buttonStraightenObjects.setVerticalTextPosition(SwingConstants.BOTTOM);
        _buttonStraightenObjects.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                toolbarButtonClicked(evt);
            }
        });
        _toolBar.add(_buttonStraightenObjects);

        filler14.setName("filler14"); // NOI18N
        _toolBar.add(filler14);

        _buttonDelete.setIcon(ResourceLoader.getIcon("ui/resources/toolbar", "delete"));
        _buttonDelete.setToolTipText(bundle.getString("VirtualRigFrame._buttonDelete.toolTipText")); // NOI18N
        _buttonDelete.setFocusable(false);
        _buttonDelete.setHorizontalTextPosition(SwingConstants.CENTER);
        _buttonDelete.setMaximumSize(new Dimension(35, 35));
        _buttonDelete.setMinimumSize(new Dimension(35, 35));
        _buttonDelete.setName("_buttonDelete"); // NOI18N
        _buttonDelete.setPreferredSize(new Dimension(35, 35));
        _buttonDelete.setVerticalTextPosition(SwingConstants.BOTTOM);
        _buttonDelete.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                toolbarButtonClicked(evt);
            }
        });
        _toolBar.add(_buttonDelete);

        // The toolbar sits at the top, and the main panel holding the settings and the editor
        // fills the center.
        getContentPane().add(_toolBar, BorderLayout.NORTH);

        _mainPanel.setBackground(new Color(33, 35, 38));
        _mainPanel.setName("_mainPanel"); // NOI18N
        _mainPanel.setLayout(new BorderLayout());

        _scrollPaneLeft.setBorder(null);
        // The vertical bar is always shown, so the panel's width stays the same as groups expand
        // and collapse.
        _scrollPaneLeft.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        _scrollPaneLeft.setDoubleBuffered(true);
        _scrollPaneLeft.setFocusable(false);
        _scrollPaneLeft.setName("_scrollPaneLeft"); // NOI18N
        // 310 pixels wide; the height follows from the BorderLayout west slot.
        _scrollPaneLeft.setPreferredSize(new Dimension(310, 100));
        _scrollPaneLeft.setRequestFocusEnabled(false);

        _leftPanel.setBackground(new Color(33, 35, 38));
        // A 10 pixel border in the background color spaces the groups from the panel's edges.
        _leftPanel.setBorder(BorderFactory.createLineBorder(new Color(33, 35, 38), 10));
        _leftPanel.setName("_leftPanel"); // NOI18N
        _leftPanel.setLayout(new BorderLayout());

        _vrPanel.setFocusable(false);
        _vrPanel.setName("_vrPanel"); // NOI18N
        _leftPanel.add(_vrPanel, BorderLayout.CENTER);

        _scrollPaneLeft.setViewportView(_leftPanel);

        // In the west slot the panel keeps its preferred width, and the editor area takes the
        // rest.
        _mainPanel.add(_scrollPaneLeft, BorderLayout.WEST);

        _editorLayeredPane.setName("_editorLayeredPane"); // NOI18N

        _scrollPaneEditor.setBackground(new Color(43, 46, 49));
        _scrollPaneEditor.setBorder(null);
        _scrollPaneEditor.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        _scrollPaneEditor.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        _scrollPaneEditor.setDoubleBuffered(true);
        _scrollPaneEditor.setFocusable(false);
        _scrollPaneEditor.setName("_scrollPaneEditor"); // NOI18N
        _scrollPaneEditor.setRequestFocusEnabled(false);

        _editorPanel.setToolTipText(null);
        _editorPanel.setName("_editorPanel"); // NOI18N

        // A layout with no children, only gaps, giving a preferred size of 5184 x 1588 and
        // allowing any larger size.
        GroupLayout _editorPanelLayout = new GroupLayout(_editorPanel);
        _editorPanel.setLayout(_editorPanelLayout);
        _editorPanelLayout.setHorizontalGroup(
            _editorPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 5184, Short.MAX_VALUE)
        );
        _editorPanelLayout.setVerticalGroup(
            _editorPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 1588, Short.MAX_VALUE)
        );

        _scrollPaneEditor.setViewportView(_editorPanel);

        // Layer 50 for the scroll pane and 51 for the overlays: higher layers paint on top, so the
        // tooltip label and the recent files pane appear over the editor.
        _editorLayeredPane.setLayer(_scrollPaneEditor, 50);
        _editorLayeredPane.add(_scrollPaneEditor);
        // These bounds are replaced by the layered pane's custom layout set in the constructor.
        _scrollPaneEditor.setBounds(2747, 0, 5199, 793);

        _editorTooltipLabel.setBackground(new Color(59, 62, 65));
        _editorTooltipLabel.setForeground(new Color(255, 255, 255));
        _editorTooltipLabel.setText(bundle.getString("VirtualRigFrame._editorTooltipLabel.text")); // NOI18N
        _editorTooltipLabel.setToolTipText(bundle.getString("VirtualRigFrame._editorTooltipLabel.toolTipText")); // NOI18N
        _editorTooltipLabel.setFocusable(false);
        _editorTooltipLabel.setName("_editorTooltipLabel"); // NOI18N
        _editorTooltipLabel.setOpaque(true);
        _editorLayeredPane.setLayer(_editorTooltipLabel, 51);
        _editorLayeredPane.add(_editorTooltipLabel);
        _editorTooltipLabel.setBounds(0, 0, 586, 16);

        _recentFilesPane.setMinimumSize(new Dimension(524, 330));
        _recentFilesPane.setName("_recentFilesPane"); // NOI18N
        _editorLayeredPane.setLayer(_recentFilesPane, 51);
        _editorLayeredPane.add(_recentFilesPane);
        _recentFilesPane.setBounds(60, 110, 524, 332);

        _mainPanel.add(_editorLayeredPane, BorderLayout.CENTER);

        getContentPane().add(_mainPanel, BorderLayout.CENTER);

        _menuBar.setBorder(null);
        _menuBar.setName("_menuBar"); // NOI18N

        _menuFile.setText(bundle.getString("VirtualRigFrame._menuFile.text")); // NOI18N
        _menuFile.setName("_menuFile"); // NOI18N

        // ImageIcon needs the resource URL, so each menu icon must exist on the classpath, or
        // building the frame throws here.
        _menuItemFileNew.setIcon(new ImageIcon(getClass().getResource("/cz/quanenor/virtualrig/ui/resources/menu/new.png"))); // NOI18N
        _menuItemFileNew.setText(bundle.getString("VirtualRigFrame._menuItemFileNew.text")); // NOI18N
        _menuItemFileNew.setName("_menuItemFileNew"); // NOI18N
        _menuItemFileNew.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                _menuItemFileNew_ActionPerformed(evt);
            }
        });
        _menuFile.add(_menuItemFileNew);

        _separatorFile1.setName("_separatorFile1"); // NOI18N
        _menuFile.add(_separatorFile1);

        _menuItemFileOpen.setIcon(new ImageIcon(getClass().getResource("/cz/quanenor/virtualrig/ui/resources/menu/open.png"))); // NOI18N
        _menuItemFileOpen.setText(bundle.getString("VirtualRigFrame._menuItemFileOpen.text")); // NOI18N
        _menuItemFileOpen.setName("_menuItemFileOpen"); // NOI18N
        _menuItemFileOpen.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                _menuItemFileOpen_ActionPerformed(evt);
            }
        });
        _menuFile.add(_menuItemFileOpen);

        _menuFileRecentProjects.setText(bundle.getString("VirtualRigFrame._menuFileRecentProjects.text")); // NOI18N
        _menuFileRecentProjects.setName("_menuFileRecentProjects"); // NOI18N
        _menuFile.add(_menuFileRecentProjects);

        _menuItemFileClose.setText(bundle.getString("VirtualRigFrame._menuItemFileClose.text")); // NOI18N
        _menuItemFileClose.setName("_menuItemFileClose"); // NOI18N
        _menuItemFileClose.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                _menuItemFileClose_ActionPerformed(evt);
            }
        });
        _menuFile.add(_menuItemFileClose);

        _separatorFile2.setName("_separatorFile2"); // NOI18N
        _menuFile.add(_separatorFile2);

        _menuItemFileSave.setIcon(new ImageIcon(getClass().getResource("/cz/quanenor/virtualrig/ui/resources/menu/save.png"))); // NOI18N
        _menuItemFileSave.setText(bundle.getString("VirtualRigFrame._menuItemFileSave.text")); // NOI18N
        _menuItemFileSave.setToolTipText(bundle.getString("VirtualRigFrame._menuItemFileSave.toolTipText")); // NOI18N
        _menuItemFileSave.setName("_menuItemFileSave"); // NOI18N
        _menuItemFileSave.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                _menuItemFileSave_ActionPerformed(evt);
            }
        });
        _menuFile.add(_menuItemFileSave);

        _menuItemFileSaveAs.setIcon(new ImageIcon(getClass().getResource("/cz/quanenor/virtualrig/ui/resources/menu/saveAs.png"))); // NOI18N
        _menuItemFileSaveAs.setText(bundle.getString("VirtualRigFrame._menuItemFileSaveAs.text")); // NOI18N
        _menuItemFileSaveAs.setToolTipText(bundle.getString("VirtualRigFrame._menuItemFileSaveAs.toolTipText")); // NOI18N
        _menuItemFileSaveAs.setName("_menuItemFileSaveAs"); // NOI18N
        _menuItemFileSaveAs.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                _menuItemFileSaveAs_ActionPerformed(evt);
            }
        });
        _menuFile.add(_menuItemFileSaveAs);

        _separatorFile3.setName("_separatorFile3"); // NOI18N
        _menuFile.add(_separatorFile3);

        // Hidden until a worker runs; updateControls() shows it.
        _menuItemFileCancelBackgroundOperation.setText(bundle.getString("VirtualRigFrame._menuItemFileCancelBackgroundOperation.text")); // NOI18N
        _menuItemFileCancelBackgroundOperation.setToolTipText(bundle.getString("VirtualRigFrame._menuItemFileCancelBackgroundOperation.toolTipText")); // NOI18N
        _menuItemFileCancelBackgroundOperation.setName("_menuItemFileCancelBackgroundOperation"); // NOI18N
        _menuItemFileCancelBackgroundOperation.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                _menuItemFileCancelBackgroundOperation_ActionPerformed(evt);
            }
        });
        _menuFile.add(_menuItemFileCancelBackgroundOperation);

        _menuItemFileExit.setText(bundle.getString("VirtualRigFrame._menuItemFileExit.text")); // NOI18N
        _menuItemFileExit.setToolTipText(bundle.getString("VirtualRigFrame._menuItemFileExit.toolTipText")); // NOI18N
        _menuItemFileExit.setName("_menuItemFileExit"); // NOI18N
        _menuItemFileExit.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                _menuItemFileExit_ActionPerformed(evt);
            }
        });
        _menuFile.add(_menuItemFileExit);

        _menuBar.add(_menuFile);

        _menuEdit.setText(bundle.getString("VirtualRigFrame._menuEdit.text")); // NOI18N
        _menuEdit.setName("_menuEdit"); // NOI18N

        _menuItemEditUndo.setIcon(new ImageIcon(getClass().getResource("/cz/quanenor/virtualrig/ui/resources/menu/undo.png"))); // NOI18N
        _menuItemEditUndo.setText(bundle.getString("VirtualRigFrame._menuItemEditUndo.text")); // NOI18N
        _menuItemEditUndo.setName("_menuItemEditUndo"); // NOI18N
        _menuItemEditUndo.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                _menuItemEditUndo_ActionPerformed(evt);
            }
        });
        _menuEdit.add(_menuItemEditUndo);

        _menuItemEditRedo.setIcon(new ImageIcon(getClass().getResource("/cz/quanenor/virtualrig/ui/resources/menu/redo.png"))); // NOI18N
        _menuItemEditRedo.setText(bundle.getString("VirtualRigFrame._menuItemEditRedo.text")); // NOI18N
        _menuItemEditRedo.setName("_menuItemEditRedo"); // NOI18N
        _menuItemEditRedo.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                _menuItemEditRedo_ActionPerformed(evt);
            }
        });
        _menuEdit.add(_menuItemEditRedo);

        _menuItemEditSeparator1.setName("_menuItemEditSeparator1"); // NOI18N
        _menuEdit.add(_menuItemEditSeparator1);

        _menuItemEditCopy.setText(bundle.getString("VirtualRigFrame._menuItemEditCopy.text")); // NOI18N
        _menuItemEditCopy.setName("_menuItemEditCopy"); // NOI18N
        _menuItemEditCopy.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                _menuItemEditCopy_ActionPerformed(evt);
            }
        });
        _menuEdit.add(_menuItemEditCopy);

        _menuItemEditPaste.setText(bundle.getString("VirtualRigFrame._menuItemEditPaste.text")); // NOI18N
        _menuItemEditPaste.setName("_menuItemEditPaste"); // NOI18N
        _menuItemEditPaste.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                _menuItemEditPaste_ActionPerformed(evt);
            }
        });
        _menuEdit.add(_menuItemEditPaste);

        _menuItemEditSelect.setText(bundle.getString("VirtualRigFrame._menuItemEditSelect.text")); // NOI18N
        _menuItemEditSelect.setToolTipText(bundle.getString("VirtualRigFrame._menuItemEditSelect.toolTipText")); // NOI18N
        _menuItemEditSelect.setIcon(new ImageIcon(getClass().getResource("/cz/quanenor/virtualrig/ui/resources/menu/select.png"))); // NOI18N
        _menuItemEditSelect.setName("_menuItemEditSelect"); // NOI18N
        _menuItemEditSelect.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                _menuItemEditSelect_ActionPerformed(evt);
            }
        });
        _menuEdit.add(_menuItemEditSelect);

        _menuItemEditSelectAll.setText(bundle.getString("VirtualRigFrame._menuItemEditSelectAll.text")); // NOI18N
        _menuItemEditSelectAll.setName("_menuItemEditSelectAll"); // NOI18N
        _menuItemEditSelectAll.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                _menuItemEditSelectAll_ActionPerformed(evt);
            }
        });
        _menuEdit.add(_menuItemEditSelectAll);

        _menuItemEditSeparator2.setName("_menuItemEditSeparator2"); // NOI18N
        _menuEdit.add(_menuItemEditSeparator2);

        _menuItemEditDelete.setIcon(new ImageIcon(getClass().getResource("/cz/quanenor/virtualrig/ui/resources/menu/delete.png"))); // NOI18N
        _menuItemEditDelete.setText(bundle.getString("VirtualRigFrame._menuItemEditDelete.text")); // NOI18N
        _menuItemEditDelete.setName("_menuItemEditDelete"); // NOI18N
        _menuItemEditDelete.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                _menuItemEditDelete_ActionPerformed(evt);
            }
        });
        _menuEdit.add(_menuItemEditDelete);

        _menuItemEditSeparator3.setName("_menuItemEditSeparator3"); // NOI18N
        _menuEdit.add(_menuItemEditSeparator3);

        _menuItemEditAddVector.setText(bundle.getString("VirtualRigFrame._menuItemEditAddVector.text")); // NOI18N
        _menuItemEditAddVector.setIcon(new ImageIcon(getClass().getResource("/cz/quanenor/virtualrig/ui/resources/menu/addVector.png"))); // NOI18N
        _menuItemEditAddVector.setName("_menuItemEditAddVector"); // NOI18N
        _menuItemEditAddVector.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                _menuItemEditAddVector_ActionPerformed(evt);
            }
        });
        _menuEdit.add(_menuItemEditAddVector);

        _menuItemEditAddCurveBlurrer.setText(bundle.getString("VirtualRigFrame._menuItemEditAddCurveBlurrer.text")); // NOI18N
        _menuItemEditAddCurveBlurrer.setIcon(new ImageIcon(getClass().getResource("/cz/quanenor/virtualrig/ui/resources/menu/addCurveBlurrer.png"))); // NOI18N
        _menuItemEditAddCurveBlurrer.setName("_menuItemEditAddCurveBlurrer"); // NOI18N
        _menuItemEditAddCurveBlurrer.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                _menuItemEditAddCurveBlurrer_ActionPerformed(evt);
            }
        });
        _menuEdit.add(_menuItemEditAddCurveBlurrer);

        _menuItemEditZeroSize.setIcon(new ImageIcon(getClass().getResource("/cz/quanenor/virtualrig/ui/resources/menu/zeroSize.png"))); // NOI18N
        _menuItemEditZeroSize.setText(bundle.getString("VirtualRigFrame._menuItemEditZeroSize.text")); // NOI18N
        _menuItemEditZeroSize.setToolTipText(bundle.getString("VirtualRigFrame._menuItemEditZeroSize.toolTipText")); // NOI18N
        _menuItemEditZeroSize.setName("_menuItemEditZeroSize"); // NOI18N
        _menuItemEditZeroSize.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                _menuItemEditZeroSize_ActionPerformed(evt);
            }
        });
        _menuEdit.add(_menuItemEditZeroSize);

        _menuItemEditStraightenObjects.setIcon(new ImageIcon(getClass().getResource("/cz/quanenor/virtualrig/ui/resources/menu/straightenObjects.png"))); // NOI18N
        _menuItemEditStraightenObjects.setText(bundle.getString("VirtualRigFrame._menuItemEditStraightenObjects.text")); // NOI18N
        _menuItemEditStraightenObjects.setToolTipText(bundle.getString("VirtualRigFrame._menuItemEditStraightenObjects.toolTipText")); // NOI18N
        _menuItemEditStraightenObjects.setName("_menuItemEditStraightenObjects"); // NOI18N
        _menuItemEditStraightenObjects.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                _menuItemEditStraightenObjects_ActionPerformed(evt);
            }
        });
        _menuEdit.add(_menuItemEditStraightenObjects);

        _menuItemEditInvertObjects.setText(bundle.getString("VirtualRigFrame._menuItemEditInvertObjects.text")); // NOI18N
        _menuItemEditInvertObjects.setToolTipText(bundle.getString("VirtualRigFrame._menuItemEditInvertObjects.toolTipText")); // NOI18N
        _menuItemEditInvertObjects.setName("_menuItemEditInvertObjects"); // NOI18N
        _menuItemEditInvertObjects.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                _menuItemEditInvertObjects_ActionPerformed(evt);
            }
        });
        _menuEdit.add(_menuItemEditInvertObjects);

        _menuBar.add(_menuEdit);

        _menuTools.setText(bundle.getString("VirtualRigFrame._menuTools.text")); // NOI18N
        _menuTools.setName("_menuTools"); // NOI18N

        // This is only the starting selection; updateControls() replaces it from the editor's
        // mode.
        _menuItemToolsMove.setSelected(true);
        _menuItemToolsMove.setText(bundle.getString("VirtualRigFrame._menuItemToolsMove.text")); // NOI18N
        _menuItemToolsMove.setIcon(new ImageIcon(getClass().getResource("/cz/quanenor/virtualrig/ui/resources/menu/move.png"))); // NOI18N
        _menuItemToolsMove.setName("_menuItemToolsMove"); // NOI18N
        _menuItemToolsMove.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                _menuItemToolsMove_ActionPerformed(evt);
            }
        });
        _menuTools.add(_menuItemToolsMove);

        _menuItemToolsZoomIn.setText(bundle.getString("VirtualRigFrame._menuItemToolsZoomIn.text")); // NOI18N
        _menuItemToolsZoomIn.setIcon(new ImageIcon(getClass().getResource("/cz/quanenor/virtualrig/ui/resources/menu/zoomIn.png"))); // NOI18N
        _menuItemToolsZoomIn.setName("_menuItemToolsZoomIn"); // NOI18N
        _menuItemToolsZoomIn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                _menuItemToolsZoomIn_ActionPerformed(evt);
            }
        });
        _menuTools.add(_menuItemToolsZoomIn);

        _menuItemToolsZoomOut.setText(bundle.getString("VirtualRigFrame._menuItemToolsZoomOut.text")); // NOI18N
        _menuItemToolsZoomOut.setIcon(new ImageIcon(getClass().getResource("/cz/quanenor/virtualrig/ui/resources/menu/zoomOut.png"))); // NOI18N
        _menuItemToolsZoomOut.setName("_menuItemToolsZoomOut"); // NOI18N
        _menuItemToolsZoomOut.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                _menuItemToolsZoomOut_ActionPerformed(evt);
            }
        });
        _menuTools.add(_menuItemToolsZoomOut);

        _menuItemToolsZoomFull.setIcon(new ImageIcon(getClass().getResource("/cz/quanenor/virtualrig/ui/resources/menu/zoomFull.png"))); // NOI18N
        _menuItemToolsZoomFull.setText(bundle.getString("VirtualRigFrame._menuItemToolsZoomFull.text")); // NOI18N
        _menuItemToolsZoomFull.setName("_menuItemToolsZoomFull"); // NOI18N
        _menuItemToolsZoomFull.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                _menuItemToolsZoomFull_ActionPerformed(evt);
            }
        });
        _menuTools.add(_menuItemToolsZoomFull);

        _menuItemToolsHideVectors.setText(bundle.getString("VirtualRigFrame._menuItemToolsHideVectors.text")); // NOI18N
        _menuItemToolsHideVectors.setToolTipText(bundle.getString("VirtualRigFrame._menuItemToolsHideVectors.toolTipText")); // NOI18N
        _menuItemToolsHideVectors.setIcon(new ImageIcon(getClass().getResource("/cz/quanenor/virtualrig/ui/resources/menu/hideVectors.png"))); // NOI18N
        _menuItemToolsHideVectors.setName("_menuItemToolsHideVectors"); // NOI18N
        _menuItemToolsHideVectors.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                _menuItemToolsHideVectors_ActionPerformed(evt);
            }
        });
        _menuTools.add(_menuItemToolsHideVectors);

        _menuItemToolsSeparator1.setName("_menuItemToolsSeparator1"); // NOI18N
        _menuTools.add(_menuItemToolsSeparator1);

        _menuItemToolsProjectSettings.setSelected(true);
        _menuItemToolsProjectSettings.setText(bundle.getString("VirtualRigFrame._menuItemToolsProjectSettings.text")); // NOI18N
        _menuItemToolsProjectSettings.setIcon(new ImageIcon(getClass().getResource("/cz/quanenor/virtualrig/ui/resources/menu/projectSettings.png"))); // NOI18N
        _menuItemToolsProjectSettings.setName("_menuItemToolsProjectSettings"); // NOI18N
        _menuItemToolsProjectSettings.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                _menuItemToolsProjectSettingsActionPerformed(evt);
            }
        });
        _menuTools.add(_menuItemToolsProjectSettings);

        _menuItemToolsResetSettings.setText(bundle.getString("VirtualRigFrame._menuItemToolsResetSettings.text")); // NOI18N
        _menuItemToolsResetSettings.setToolTipText(bundle.getString("VirtualRigFrame._menuItemToolsResetSettings.toolTipText")); // NOI18N
        _menuItemToolsResetSettings.setName("_menuItemToolsResetSettings"); // NOI18N
        _menuItemToolsResetSettings.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                _menuItemToolsResetSettingsActionPerformed(evt);
            }
        });
        _menuTools.add(_menuItemToolsResetSettings);

        _menuItemToolsChangeImage.setText(bundle.getString("VirtualRigFrame._menuItemToolsChangeImage.text")); // NOI18N
        _menuItemToolsChangeImage.setName("_menuItemToolsChangeImage"); // NOI18N
        _menuItemToolsChangeImage.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                _menuItemToolsChangeImage_ActionPerformed(evt);
            }
        });
        _menuTools.add(_menuItemToolsChangeImage);

        _menuItemToolsSeparator2.setName("_menuItemToolsSeparator2"); // NOI18N
        _menuTools.add(_menuItemToolsSeparator2);

        _menuItemToolsRender.setIcon(new ImageIcon(getClass().getResource("/cz/quanenor/virtualrig/ui/resources/menu/render.png"))); // NOI18N
        _menuItemToolsRender.setText(bundle.getString("VirtualRigFrame._menuItemToolsRender.text")); // NOI18N
        _menuItemToolsRender.setName("_menuItemToolsRender"); // NOI18N
        _menuItemToolsRender.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                _menuItemToolsRender_ActionPerformed(evt);
            }
        });
        _menuTools.add(_menuItemToolsRender);

        _menuItemToolsResultsViewer.setText(bundle.getString("VirtualRigFrame._menuItemToolsResultsViewer.text")); // NOI18N
        _menuItemToolsResultsViewer.setIcon(new ImageIcon(getClass().getResource("/cz/quanenor/virtualrig/ui/resources/menu/resultsViewer.png"))); // NOI18N
        _menuItemToolsResultsViewer.setName("_menuItemToolsResultsViewer"); // NOI18N
        _menuItemToolsResultsViewer.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                _menuItemToolsResultsViewer_ActionPerformed(evt);
            }
        });
        _menuTools.add(_menuItemToolsResultsViewer);

        _menuBar.add(_menuTools);

        _menuHelp.setText(bundle.getString("VirtualRigFrame._menuHelp.text")); // NOI18N
        _menuHelp.setName("_menuHelp"); // NOI18N

        _menuItemHelpUserManual.setText(bundle.getString("VirtualRigFrame._menuItemHelpUserManual.text")); // NOI18N
        _menuItemHelpUserManual.setToolTipText(bundle.getString("VirtualRigFrame._menuItemHelpUserManual.toolTipText")); // NOI18N
        _menuItemHelpUserManual.setName("_menuItemHelpUserManual"); // NOI18N
        _menuItemHelpUserManual.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                _menuItemHelpUserManual_ActionPerformed(evt);
            }
        });
        _menuHelp.add(_menuItemHelpUserManual);

        _menuItemHelpSeparator1.setName("_menuItemHelpSeparator1"); // NOI18N
        _menuHelp.add(_menuItemHelpSeparator1);

        _menuItemHelpEula.setText(bundle.getString("VirtualRigFrame._menuItemHelpEula.text")); // NOI18N
        _menuItemHelpEula.setToolTipText(bundle.getString("VirtualRigFrame._menuItemHelpEula.toolTipText")); // NOI18N
        _menuItemHelpEula.setName("_menuItemHelpEula"); // NOI18N
        _menuItemHelpEula.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                _menuItemHelpEula_ActionPerformed(evt);
            }
        });
        _menuHelp.add(_menuItemHelpEula);

        _menuItemHelpSeparator3.setName("_menuItemHelpSeparator3"); // NOI18N
        _menuHelp.add(_menuItemHelpSeparator3);

        _menuItemHelpAbout.setText(bundle.getString("VirtualRigFrame._menuItemHelpAbout.text")); // NOI18N
        _menuItemHelpAbout.setName("_menuItemHelpAbout"); // NOI18N
        _menuItemHelpAbout.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                _menuItemHelpAbout_ActionPerformed(evt);
            }
        });
        _menuHelp.add(_menuItemHelpAbout);

        _menuBar.add(_menuHelp);

        setJMenuBar(_menuBar);

        // Sizes the window from its preferred sizes, then centers it on the screen.
        pack();
        setLocationRelativeTo(null);
    }//GEN-END:initComponents

    /**
     * New and Open both go through openFile(), differing only in the dialog title and filter.
     */
    private void _menuItemFileNew_ActionPerformed(ActionEvent evt)//GEN-FIRST:event__menuItemFileNew_ActionPerformed
    {//GEN-HEADEREND:event__menuItemFileNew_ActionPerformed
        openFile(true);
    }//GEN-LAST:event__menuItemFileNew_ActionPerformed

    private void _menuItemFileOpen_ActionPerformed(ActionEvent evt)//GEN-FIRST:event__menuItemFileOpen_ActionPerformed
    {//GEN-HEADEREND:event__menuItemFileOpen_ActionPerformed
        openFile(false);
    }//GEN-LAST:event__menuItemFileOpen_ActionPerformed

    /**
     * With a known path, Save writes there without a dialog; otherwise it asks for a path like
     * Save As.
     */
    private void _menuItemFileSave_ActionPerformed(ActionEvent evt)//GEN-FIRST:event__menuItemFileSave_ActionPerformed
    {//GEN-HEADEREND:event__menuItemFileSave_ActionPerformed
        if (Utils.isFileDialogShowing())
            return;
        
        if (_project == null)
            return;

        saveProjectAsync(false, false);
    }//GEN-LAST:event__menuItemFileSave_ActionPerformed

    /**
     * forceSaveAs set to true always asks for a path, suggesting the current one.
     */
    private void _menuItemFileSaveAs_ActionPerformed(ActionEvent evt)//GEN-FIRST:event__menuItemFileSaveAs_ActionPerformed
    {//GEN-HEADEREND:event__menuItemFileSaveAs_ActionPerformed
        if (Utils.isFileDialogShowing())
            return;
        
        if (_project == null)
            return;

        saveProjectAsync(true, false);
    }//GEN-LAST:event__menuItemFileSaveAs_ActionPerformed

    /**
     * Exit uses the same close check as the window's close button.
     */
    private void _menuItemFileExit_ActionPerformed(ActionEvent evt)//GEN-FIRST:event__menuItemFileExit_ActionPerformed
    {//GEN-HEADEREND:event__menuItemFileExit_ActionPerformed
        if (Utils.isFileDialogShowing())
            return;
        
        if (canCloseProject())
            VirtualRigApp.exit();
    }//GEN-LAST:event__menuItemFileExit_ActionPerformed

    /**
     * The single entry point for all toolbar buttons, mapping each source to the matching menu
     * handler.
     */
    private void toolbarButtonClicked(ActionEvent evt)//GEN-FIRST:event_toolbarButtonClicked
    {//GEN-HEADEREND:event_toolbarButtonClicked
        if (Utils.isFileDialogShowing())
            return;
		
		// Focus goes back to the editor, so plain-key shortcuts work right after a click.
		_editorPanel.requestFocusInWindow();

        Object o = evt.getSource();

        if (o == _buttonNew)
            _menuItemFileNew_ActionPerformed(evt);

        else if (o == _buttonOpen)
            _menuItemFileOpen_ActionPerformed(evt);

        else if (o == _buttonSave)
            _menuItemFileSave_ActionPerformed(evt);

        else if (o == _buttonSaveAs)
            _menuItemFileSaveAs_ActionPerformed(evt);

        else if (o == _buttonProjectSettings)
            _menuItemToolsProjectSettingsActionPerformed(evt);

        else if (o == _buttonRender)
            _menuItemToolsRender_ActionPerformed(evt);

        else if (o == _buttonResultsViewer)
            _menuItemToolsResultsViewer_ActionPerformed(evt);

        else if (o == _buttonUndo)
            _menuItemEditUndo_ActionPerformed(evt);

        else if (o == _buttonRedo)
            _menuItemEditRedo_ActionPerformed(evt);

        else if (o == _buttonMove)
            _menuItemToolsMove_ActionPerformed(evt);

        else if (o == _buttonZoomIn)
            _menuItemToolsZoomIn_ActionPerformed(evt);

        else if (o == _buttonZoomOut)
            _menuItemToolsZoomOut_ActionPerformed(evt);

        else if (o == _buttonZoomFull)
            _menuItemToolsZoomFull_ActionPerformed(evt);

        else if (o == _buttonHideVectors)
            _menuItemToolsHideVectors_ActionPerformed(evt);

        else if (o == _buttonAddVector)
            _menuItemEditAddVector_ActionPerformed(evt);

        else if (o == _buttonSelect)
            _menuItemEditSelect_ActionPerformed(evt);

        else if (o == _buttonDelete)
            _menuItemEditDelete_ActionPerformed(evt);

        else if (o == _buttonZeroSize)
            _menuItemEditZeroSize_ActionPerformed(evt);

		else if (o == _buttonStraightenObjects)
			_menuItemEditStraightenObjects_ActionPerformed(evt);

		else if (o == _buttonAddCurveBlurrer)
			_menuItemEditAddCurveBlurrer_ActionPerformed(evt);

        else
            assert false;

        // Needed even when the handler has already refreshed, because the click left the toggle
        // button selected and this call resets it.
        updateControls();
    }//GEN-LAST:event_toolbarButtonClicked

    /**
     * The menu item toggles the dialog: a second use hides it again.
     */
    private void _menuItemToolsChangeImage_ActionPerformed(ActionEvent evt)//GEN-FIRST:event__menuItemToolsChangeImage_ActionPerformed
    {//GEN-HEADEREND:event__menuItemToolsChangeImage_ActionPerformed
        if (Utils.isFileDialogShowing())
            return;
        
        if (_project == null)
            return;

        if (_changeImageDialog == null)
            _changeImageDialog = new ChangeImageDialog(this);

        if (_changeImageDialog.isVisible()) // toggle the dialog
            _changeImageDialog.setVisible(false);
        else
            _changeImageDialog.showDialog();
        
        updateControls();
    }//GEN-LAST:event__menuItemToolsChangeImage_ActionPerformed

    private void _menuItemEditSelectAll_ActionPerformed(ActionEvent evt)//GEN-FIRST:event__menuItemEditSelectAll_ActionPerformed
    {//GEN-HEADEREND:event__menuItemEditSelectAll_ActionPerformed
        if (Utils.isFileDialogShowing())
            return;
        
        _editorPanel.selectAllObjects();
        updateControls();
    }//GEN-LAST:event__menuItemEditSelectAll_ActionPerformed

    private void _menuItemEditDelete_ActionPerformed(ActionEvent evt)//GEN-FIRST:event__menuItemEditDelete_ActionPerformed
    {//GEN-HEADEREND:event__menuItemEditDelete_ActionPerformed
        if (Utils.isFileDialogShowing())
            return;
        
        // Removal goes through the editor panel. The refresh then disables the delete controls
        // once no whole object stays selected.
        _editorPanel.removeSelectedObjects();
        updateControls();
    }//GEN-LAST:event__menuItemEditDelete_ActionPerformed

    /**
     * After an undo, the editor limits, every settings group and the render target are refreshed
     * from the restored project state.
     */
    private void _menuItemEditUndo_ActionPerformed(ActionEvent evt)//GEN-FIRST:event__menuItemEditUndo_ActionPerformed
    {//GEN-HEADEREND:event__menuItemEditUndo_ActionPerformed
        if (Utils.isFileDialogShowing())
            return;
        
        if (_project == null)
            return;

        if (_project.canUndo())
        {
            _project.undo();
            _editorPanel.updateLimits(false);
            VRGroup[] groups = _vrPanel.getGroups();
            for (VRGroup g : groups)
                ((SettingsGroupBase) g).reloadControls();
            // The target is taken from the restored settings. When that is empty,
            // updateRenderImageFilePath() derives a default again.
            _renderImageFilePath = _project.getSettings().getRenderCustomImageFilePath();
            updateRenderImageFilePath();
        }
        updateControls();
    }//GEN-LAST:event__menuItemEditUndo_ActionPerformed

    /**
     * Mirrors the undo handler step for step, using the redo history.
     */
    private void _menuItemEditRedo_ActionPerformed(ActionEvent evt)//GEN-FIRST:event__menuItemEditRedo_ActionPerformed
    {//GEN-HEADEREND:event__menuItemEditRedo_ActionPerformed
        if (Utils.isFileDialogShowing())
            return;
        
        if (_project == null)
            return;

        if (_project.canRedo())
        {
            _project.redo();
            _editorPanel.updateLimits(false);
            VRGroup[] groups = _vrPanel.getGroups();
            for (VRGroup g : groups)
                ((SettingsGroupBase) g).reloadControls();
            _renderImageFilePath = _project.getSettings().getRenderCustomImageFilePath();
            updateRenderImageFilePath();
        }
        updateControls();
    }//GEN-LAST:event__menuItemEditRedo_ActionPerformed

    private void _menuItemToolsMove_ActionPerformed(ActionEvent evt)//GEN-FIRST:event__menuItemToolsMove_ActionPerformed
    {//GEN-HEADEREND:event__menuItemToolsMove_ActionPerformed
        if (Utils.isFileDialogShowing())
            return;
        
        _editorPanel.setMode(1); // move
        updateControls();
    }//GEN-LAST:event__menuItemToolsMove_ActionPerformed

    private void _menuItemToolsZoomIn_ActionPerformed(ActionEvent evt)//GEN-FIRST:event__menuItemToolsZoomIn_ActionPerformed
    {//GEN-HEADEREND:event__menuItemToolsZoomIn_ActionPerformed
        if (Utils.isFileDialogShowing())
            return;
        
        // The first use switches to zoom-in mode. Using it again while already in that mode zooms
        // in around the view's center, so pressing Z twice enters the mode and then zooms once.
        if (_editorPanel.getMode() != 2) // zoom in
            _editorPanel.setMode(2);
        else
            _editorPanel.zoomInCenter();
        updateControls();
    }//GEN-LAST:event__menuItemToolsZoomIn_ActionPerformed

    private void _menuItemToolsZoomOut_ActionPerformed(ActionEvent evt)//GEN-FIRST:event__menuItemToolsZoomOut_ActionPerformed
    {//GEN-HEADEREND:event__menuItemToolsZoomOut_ActionPerformed
        if (Utils.isFileDialogShowing())
            return;
        
        // Same pattern as zoom in: the first use enters the mode, and a repeat zooms out around
        // the center.
        if (_editorPanel.getMode() != 3) // zoom out
            _editorPanel.setMode(3);
        else
            _editorPanel.zoomOutCenter();
        updateControls();
    }//GEN-LAST:event__menuItemToolsZoomOut_ActionPerformed

    private void _menuItemToolsZoomFull_ActionPerformed(ActionEvent evt)//GEN-FIRST:event__menuItemToolsZoomFull_ActionPerformed
    {//GEN-HEADEREND:event__menuItemToolsZoomFull_ActionPerformed
        if (Utils.isFileDialogShowing())
            return;
        
        _editorPanel.zoomToFullExtent();
        updateControls();
    }//GEN-LAST:event__menuItemToolsZoomFull_ActionPerformed

    private void _menuItemEditSelect_ActionPerformed(ActionEvent evt)//GEN-FIRST:event__menuItemEditSelect_ActionPerformed
    {//GEN-HEADEREND:event__menuItemEditSelect_ActionPerformed
        if (Utils.isFileDialogShowing())
            return;
        
        _editorPanel.setMode(5); // select
        updateControls();
    }//GEN-LAST:event__menuItemEditSelect_ActionPerformed

    private void _menuItemEditAddVector_ActionPerformed(ActionEvent evt)//GEN-FIRST:event__menuItemEditAddVector_ActionPerformed
    {//GEN-HEADEREND:event__menuItemEditAddVector_ActionPerformed
        if (Utils.isFileDialogShowing())
            return;
        
        _editorPanel.setMode(4); // add vectors
        updateControls();
    }//GEN-LAST:event__menuItemEditAddVector_ActionPerformed

    private void _menuItemEditZeroSize_ActionPerformed(ActionEvent evt)//GEN-FIRST:event__menuItemEditZeroSize_ActionPerformed
    {//GEN-HEADEREND:event__menuItemEditZeroSize_ActionPerformed
        if (Utils.isFileDialogShowing())
            return;
        
        _editorPanel.makeSelectedVectorsZero();
        updateControls();
    }//GEN-LAST:event__menuItemEditZeroSize_ActionPerformed

	private void _menuItemEditStraightenObjects_ActionPerformed(ActionEvent evt)//GEN-FIRST:event__menuItemEditStraightenObjects_ActionPerformed
	{//GEN-HEADEREND:event__menuItemEditStraightenObjects_ActionPerformed
        if (Utils.isFileDialogShowing())
            return;

		_editorPanel.straightenSelectedObjects();
		updateControls();
	}//GEN-LAST:event__menuItemEditStraightenObjects_ActionPerformed

    /**
     * Clears the editor, project, save path and render target together, so updateControls()
     * returns to the start screen.
     */
    private void _menuItemFileClose_ActionPerformed(ActionEvent evt)//GEN-FIRST:event__menuItemFileClose_ActionPerformed
    {//GEN-HEADEREND:event__menuItemFileClose_ActionPerformed
        if (Utils.isFileDialogShowing())
            return;
        
        if (!canCloseProject())
            return;

        _editorPanel.setProject(null);
        _project = null;
        _projectFilePath = null;
        _renderImageFilePath = null;

        updateControls();
    }//GEN-LAST:event__menuItemFileClose_ActionPerformed

    private void _menuItemToolsRender_ActionPerformed(ActionEvent evt)//GEN-FIRST:event__menuItemToolsRender_ActionPerformed
    {//GEN-HEADEREND:event__menuItemToolsRender_ActionPerformed
        performRender();
    }//GEN-LAST:event__menuItemToolsRender_ActionPerformed

    private void _menuItemHelpAbout_ActionPerformed(ActionEvent evt)//GEN-FIRST:event__menuItemHelpAbout_ActionPerformed
    {//GEN-HEADEREND:event__menuItemHelpAbout_ActionPerformed
        showAboutDialog();
    }//GEN-LAST:event__menuItemHelpAbout_ActionPerformed

	private void _menuItemEditAddCurveBlurrer_ActionPerformed(ActionEvent evt)//GEN-FIRST:event__menuItemEditAddCurveBlurrer_ActionPerformed
	{//GEN-HEADEREND:event__menuItemEditAddCurveBlurrer_ActionPerformed
        if (Utils.isFileDialogShowing())
            return;

		_editorPanel.setMode(6); // add curve blurrer
		updateControls();
	}//GEN-LAST:event__menuItemEditAddCurveBlurrer_ActionPerformed

	private void _menuItemEditInvertObjects_ActionPerformed(ActionEvent evt)//GEN-FIRST:event__menuItemEditInvertObjects_ActionPerformed
	{//GEN-HEADEREND:event__menuItemEditInvertObjects_ActionPerformed
        if (Utils.isFileDialogShowing())
            return;

		_editorPanel.invertSelectedObjects();
		updateControls();
	}//GEN-LAST:event__menuItemEditInvertObjects_ActionPerformed

    /**
     * The manual is looked up next to this class's code location. Utils.openFile reports false
     * when the file cannot be opened.
     */
    private void _menuItemHelpUserManual_ActionPerformed(ActionEvent evt)//GEN-FIRST:event__menuItemHelpUserManual_ActionPerformed
    {//GEN-HEADEREND:event__menuItemHelpUserManual_ActionPerformed
        if (Utils.isFileDialogShowing())
            return;

        String pdfPath = Utils.getClassFile(VirtualRigFrame.class).getParent();
        if (!pdfPath.endsWith(File.separator))
            pdfPath += File.separator;
        pdfPath += Config.USER_MANUAL_PATH;

        // Shows an error dialog when the file is missing or no application can open it.
        if (!Utils.openFile(pdfPath))
            JOptionPane.showMessageDialog(this, "Cannot open the user manual. \nThe file is either missing or no application can open a PDF document.", "VirtualRig™ Studio Pro", JOptionPane.ERROR_MESSAGE);
    }//GEN-LAST:event__menuItemHelpUserManual_ActionPerformed

    private void _menuItemHelpEula_ActionPerformed(ActionEvent evt)//GEN-FIRST:event__menuItemHelpEula_ActionPerformed
    {//GEN-HEADEREND:event__menuItemHelpEula_ActionPerformed
        if (Utils.isFileDialogShowing())
            return;

        String txtPath = getPathToEula();

        if (!Utils.openFile(txtPath))
            JOptionPane.showMessageDialog(this, "Cannot open the license text. \nThe file is either missing or no application can open a text document.", "VirtualRig™ Studio Pro", JOptionPane.ERROR_MESSAGE);
    }//GEN-LAST:event__menuItemHelpEula_ActionPerformed

    /**
     * The refresh afterwards lets Paste reflect the new clipboard content.
     */
    private void _menuItemEditCopy_ActionPerformed(ActionEvent evt)//GEN-FIRST:event__menuItemEditCopy_ActionPerformed
    {//GEN-HEADEREND:event__menuItemEditCopy_ActionPerformed
        if (Utils.isFileDialogShowing())
            return;
        
        if (_project == null)
            return;

        _editorPanel.copyToClipboard();
        updateControls();
    }//GEN-LAST:event__menuItemEditCopy_ActionPerformed

    private void _menuItemEditPaste_ActionPerformed(ActionEvent evt)//GEN-FIRST:event__menuItemEditPaste_ActionPerformed
    {//GEN-HEADEREND:event__menuItemEditPaste_ActionPerformed
        if (Utils.isFileDialogShowing())
            return;
        
        if (_project == null)
            return;

        _editorPanel.pasteFromClipboard();
        updateControls();
    }//GEN-LAST:event__menuItemEditPaste_ActionPerformed

    /**
     * Only clears the field and asks the worker to stop. The controls are refreshed when the
     * cancelled worker's done() runs its finally block.
     */
    private void _menuItemFileCancelBackgroundOperation_ActionPerformed(ActionEvent evt)//GEN-FIRST:event__menuItemFileCancelBackgroundOperation_ActionPerformed
    {//GEN-HEADEREND:event__menuItemFileCancelBackgroundOperation_ActionPerformed
        SwingWorker sw = _backgroundOperation;
        _backgroundOperation = null; // clear first, so the worker's done() ignores its result

        // cancel(true) may interrupt the worker thread. A worker that has already finished or been
        // cancelled is left alone.
        if (sw != null && !sw.isCancelled() && !sw.isDone())
            sw.cancel(true);        
    }//GEN-LAST:event__menuItemFileCancelBackgroundOperation_ActionPerformed

    /**
     * The settings panel counts as shown whenever its scroll pane is visible; no separate flag is
     * kept.
     */
    private boolean isProjectSettingsPanelShown()
    {
        return _scrollPaneLeft.isVisible();
    }

    /**
     * Animates the settings panel in or out with a screen transition over _mainPanel.
     */
    private void toggleProjectSettingsPanel()
    {
        final boolean isShown = isProjectSettingsPanelShown();

        // toggle the visibility of the "project settings" panel with an animated transition
        final Animator animator = new Animator(500 /*milliseconds*/);
        // Speeds up over the first 40 percent and slows down over the last 20 percent of the 500
        // ms.
        animator.setAcceleration(0.4f);
        animator.setDeceleration(0.2f);
        // 40 ms between timing events, about 25 frames per second.
        animator.setResolution(40);

        TransitionTarget itp = new TransitionTarget()
        {
            @Override
            public void setupNextScreen()
            {
                // Uses the state read before the transition began, so the panel flips exactly
                // once.
                _scrollPaneLeft.setVisible(!isShown);
                updateControls();

                saveUIState(false); // remember the visibility of the settings panel
                // 600 ms is just over the 500 ms animation, so the focus returns after the
                // animation ends.
                Timer t = new Timer(600, new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        _editorPanel.requestFocusInWindow(); // give the focus back to the editor after the animation has finished
                    }
                });

                // Fires once only.
                t.setRepeats(false);
                t.start();
            }
        };

        // Animates _mainPanel's children from their current layout to the one that
        // setupNextScreen() produces.
        ScreenTransition st = new ScreenTransition(_mainPanel, itp, animator);
        st.start();
    }

    private void _menuItemToolsProjectSettingsActionPerformed(ActionEvent evt)//GEN-FIRST:event__menuItemToolsProjectSettingsActionPerformed
    {//GEN-HEADEREND:event__menuItemToolsProjectSettingsActionPerformed
        toggleProjectSettingsPanel();
    }//GEN-LAST:event__menuItemToolsProjectSettingsActionPerformed

    /**
     * Shows the viewer for the render target when one is set, and otherwise for the renders
     * directory next to the project file or the image.
     */
    private void _menuItemToolsResultsViewer_ActionPerformed(ActionEvent evt)//GEN-FIRST:event__menuItemToolsResultsViewer_ActionPerformed
    {//GEN-HEADEREND:event__menuItemToolsResultsViewer_ActionPerformed
        if (Utils.isFileDialogShowing())
            return;

        if (_project == null)
            return;

        if (_resultsViewerDialog == null)
        {
            _resultsViewerDialog = new ResultsViewerFrame(this);
        }

        try
        {
            File imagePath = null;

            // find the path to show: the render target, or the default renders directory
            String absoluteFolderPath;            
            // Example: with no target and a project at /work/car.vrs, the viewer opens /work/ +
            // RENDERS_DIRECTORY_NAME + separator.
            if (!Utils.isEmpty(_renderImageFilePath))
            {
                absoluteFolderPath = _renderImageFilePath;
            }
            else
            {
                if (_projectFilePath != null)
                    absoluteFolderPath = Utils.getParentDir(_projectFilePath) + Config.RENDERS_DIRECTORY_NAME + File.separator;
                else if (_project.getOriginalImagePath() != null)
                    absoluteFolderPath = Utils.getParentDir(_project.getOriginalImagePath()) + Config.RENDERS_DIRECTORY_NAME + File.separator;
                else
                    throw new VirtualRigException("There are no images to show.");
            }

            // Receives either a file path or a folder path, depending on which branch chose it.
            _resultsViewerDialog.showDialog(absoluteFolderPath);

            updateControls();
        }
        catch (Exception ex)
        {
            // The exception for a project with neither a project path nor an image path also ends
            // up here.
            Utils.showErrorDialog(this, "Cannot show render viewer", ex);
        }
    }//GEN-LAST:event__menuItemToolsResultsViewer_ActionPerformed

    /**
     * The window only closes through VirtualRigApp.exit(). Refusing here keeps it open, because
     * the default close action does nothing.
     */
    private void formWindowClosing(WindowEvent evt)//GEN-FIRST:event_formWindowClosing
    {//GEN-HEADEREND:event_formWindowClosing
        if (canCloseProject())
            VirtualRigApp.exit();
    }//GEN-LAST:event_formWindowClosing

    /**
     * One undo snapshot covers all five resets, so a single Undo restores every group. The render
     * queue group is not reset.
     */
    private void _menuItemToolsResetSettingsActionPerformed(ActionEvent evt)//GEN-FIRST:event__menuItemToolsResetSettingsActionPerformed
    {//GEN-HEADEREND:event__menuItemToolsResetSettingsActionPerformed
        if (_project == null)
            return;

        _project.createUndoRedoSnapshot();

        _renderSettingsGroup.resetToDefault(true);
        _projectSettingsGroup.resetToDefault(true);
        _hdriSettingsGroup.resetToDefault(true);
        _overlayImageSettingsGroup.resetToDefault(true);
        _jitterSettingsGroup.resetToDefault(true);
    }//GEN-LAST:event__menuItemToolsResetSettingsActionPerformed

    /**
     * Forwards to the File > New handler.
     */
    private void _buttonRecentFilesNewProjectActionPerformed(ActionEvent evt)//GEN-FIRST:event__buttonRecentFilesNewProjectActionPerformed
    {//GEN-HEADEREND:event__buttonRecentFilesNewProjectActionPerformed
        _menuItemFileNew_ActionPerformed(evt);
    }//GEN-LAST:event__buttonRecentFilesNewProjectActionPerformed

    private void _buttonRecentFilesOpenProjectActionPerformed(ActionEvent evt)//GEN-FIRST:event__buttonRecentFilesOpenProjectActionPerformed
    {//GEN-HEADEREND:event__buttonRecentFilesOpenProjectActionPerformed
        _menuItemFileOpen_ActionPerformed(evt);
    }//GEN-LAST:event__buttonRecentFilesOpenProjectActionPerformed

    /**
     * Toggles the editor's flag. The refresh then updates both the toolbar button and the menu
     * item.
     */
    private void _menuItemToolsHideVectors_ActionPerformed(ActionEvent evt)//GEN-FIRST:event__menuItemToolsHideVectors_ActionPerformed
    {//GEN-HEADEREND:event__menuItemToolsHideVectors_ActionPerformed
        _editorPanel.setHideVectors(!_editorPanel.getHideVectors());
        updateControls();
    }//GEN-LAST:event__menuItemToolsHideVectors_ActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JToggleButton _buttonAddCurveBlurrer;
    private JToggleButton _buttonAddVector;
    private JToggleButton _buttonDelete;
    private JToggleButton _buttonHideVectors;
    private JToggleButton _buttonMove;
    private JToggleButton _buttonNew;
    private JToggleButton _buttonOpen;
    private JToggleButton _buttonProjectSettings;
    private JToggleButton _buttonRedo;
    private JToggleButton _buttonRender;
    private JToggleButton _buttonResultsViewer;
    private JToggleButton _buttonSave;
    private JToggleButton _buttonSaveAs;
    private JToggleButton _buttonSelect;
    private JToggleButton _buttonStraightenObjects;
    private JToggleButton _buttonUndo;
    private JToggleButton _buttonZeroSize;
    private JToggleButton _buttonZoomFull;
    private JToggleButton _buttonZoomIn;
    private JToggleButton _buttonZoomOut;
    private JLayeredPane _editorLayeredPane;
    /**
     * Holds the project being edited along with the current mode and selection; most handlers
     * above act through it.
     */
    private EditorPanel _editorPanel;
    private JLabel _editorTooltipLabel;
    private Box.Filler filler0;
    private Box.Filler filler1;
    private Box.Filler filler10;
    private Box.Filler filler11;
    private Box.Filler filler12;
    private Box.Filler filler13;
    private Box.Filler filler14;
    private Box.Filler filler2;
    private Box.Filler filler3;
    private Box.Filler filler4;
    private Box.Filler filler5;
    private Box.Filler filler6;
    private Box.Filler filler7;
    private Box.Filler filler8;
    private Box.Filler filler9;
    private Box.Filler filler9b;
    private JPanel _leftPanel;
    private JPanel _mainPanel;
    private JMenuBar _menuBar;
    private JMenu _menuEdit;
    private JMenu _menuFile;
    private JMenu _menuFileRecentProjects;
    private JMenu _menuHelp;
    private JRadioButtonMenuItem _menuItemEditAddCurveBlurrer;
    private JRadioButtonMenuItem _menuItemEditAddVector;
    private JMenuItem _menuItemEditCopy;
    private JMenuItem _menuItemEditDelete;
    private JMenuItem _menuItemEditInvertObjects;
    private JMenuItem _menuItemEditPaste;
    private JMenuItem _menuItemEditRedo;
    private JRadioButtonMenuItem _menuItemEditSelect;
    private JMenuItem _menuItemEditSelectAll;
    private JPopupMenu.Separator _menuItemEditSeparator1;
    private JPopupMenu.Separator _menuItemEditSeparator3;
    private JPopupMenu.Separator _menuItemEditSeparator2;
    private JMenuItem _menuItemEditStraightenObjects;
    private JMenuItem _menuItemEditUndo;
    private JMenuItem _menuItemEditZeroSize;
    private JMenuItem _menuItemFileCancelBackgroundOperation;
    private JMenuItem _menuItemFileClose;
    private JMenuItem _menuItemFileExit;
    private JMenuItem _menuItemFileNew;
    private JMenuItem _menuItemFileOpen;
    private JMenuItem _menuItemFileSave;
    private JMenuItem _menuItemFileSaveAs;
    private JMenuItem _menuItemHelpAbout;
    private JMenuItem _menuItemHelpEula;
    private JPopupMenu.Separator _menuItemHelpSeparator1;
    private JPopupMenu.Separator _menuItemHelpSeparator3;
    private JMenuItem _menuItemHelpUserManual;
    private JCheckBoxMenuItem _menuItemToolsChangeImage;
    private JRadioButtonMenuItem _menuItemToolsHideVectors;
    private JRadioButtonMenuItem _menuItemToolsMove;
    private JCheckBoxMenuItem _menuItemToolsProjectSettings;
    private JMenuItem _menuItemToolsRender;
    private JMenuItem _menuItemToolsResetSettings;
    private JCheckBoxMenuItem _menuItemToolsResultsViewer;
    private JPopupMenu.Separator _menuItemToolsSeparator1;
    private JPopupMenu.Separator _menuItemToolsSeparator2;
    private JMenuItem _menuItemToolsZoomFull;
    private JRadioButtonMenuItem _menuItemToolsZoomIn;
    private JRadioButtonMenuItem _menuItemToolsZoomOut;
    private JMenu _menuTools;
    /**
     * The start-screen overlay on the editor, shown only while no project is open and no worker
     * runs.
     */
    private RecentFilesPanel _recentFilesPane;
    private JScrollPane _scrollPaneEditor;
    /**
     * Its visibility is the settings panel state that isProjectSettingsPanelShown() reports and
     * saveUIState(false) stores.
     */
    private JScrollPane _scrollPaneLeft;
    private JToolBar.Separator _separator2;
    private JToolBar.Separator _separator6;
    private JToolBar.Separator _separator7;
    private JToolBar.Separator _separator8;
    private JPopupMenu.Separator _separatorFile1;
    private JPopupMenu.Separator _separatorFile2;
    private JPopupMenu.Separator _separatorFile3;
    private JToolBar _toolBar;
    /**
     * The container of the six settings groups created in createPanel().
     */
    private VRPanel _vrPanel;
    // End of variables declaration//GEN-END:variables
}
