package cz.quanenor.virtualrig.ui;

import cz.quanenor.virtualrig.core.Project;
import cz.quanenor.virtualrig.ui.vrlook.components.VRGroup;
import cz.quanenor.virtualrig.ui.vrlook.components.VRPanel;

import java.util.EventObject;

/**
 * Base class for settings groups that load from and save to the current project.
 *
 */
public abstract class SettingsGroupBase extends VRGroup {

    /**
     * The frame providing the current project; never null after construction.
     */
    protected final VirtualRigFrame _parent;


    protected SettingsGroupBase(VirtualRigFrame parent, VRPanel panel, String headerText, boolean collapsed) {
        super(panel, headerText, collapsed);
        if (parent==null) {
            throw new NullPointerException("Parameter 'parent' cannot be null.");
        }
        if (panel==null) {
            throw new NullPointerException("Parameter 'panel' cannot be null.");
        }
        _parent = parent;
    }


    protected SettingsGroupBase(VirtualRigFrame parent, VRPanel panel, String headerText) {
        this(parent, panel, headerText, false);
    }


    protected Project _lastProject;
    /**
     * -1 means no control change has been saved since the controls were last loaded or reset.
     */
    protected long _lastSaveProjectVersion = -1;
    protected Object _lastSaveComponent = null;


    protected abstract void saveToProject(Project project, EventObject e);
    protected abstract void loadFromProject(Project project);
    protected abstract void resetToDefaults(Project project);

    protected void updateControlsHook(Project project) {
    }


    /**
     * Reentrancy guard: saveToProject and loadFromProject change controls, and the listeners those
     * changes fire must not save back into the project.
     */
    protected boolean _blockHandlers = false;


    /**
     * Saves a control change into the project. Repeated changes from the same component at the
     * same version share one undo snapshot, so dragging a slider makes a single undo step.
     */
    protected void controlStateChanged(EventObject e) {

        // block changes during update of the control
        if (_blockHandlers) {
            return;
        }

        _blockHandlers = true;
        try {
            // find out current project
            Project project = _parent.getProject();
            // plus throw out possible events without project at all
            if (project==null) {
                // Runs while the guard is still set; only this group's handlers are blocked, while
                // other groups refresh.
                _parent.updateControls();
                return;
            }

            // backup only the first change to the project
            if (!project.isModified() || _lastSaveProjectVersion!=project.getVersion() || _lastSaveComponent!=e.getSource()) {
                project.createUndoRedoSnapshot();
            }

            saveToProject(project, e);
            // Stored after saving, so the next event from the same source sees the version this
            // save produced.
            _lastSaveProjectVersion = project.getVersion();
            _lastSaveComponent = e.getSource();

        } finally {
            _blockHandlers = false;
        }

        // Called after the guard is released, so this group's own updateControls is not skipped.
        _parent.updateControls();
        validate();
    }



    public void reloadControls() {
        // forced reload on project change
        _lastProject = null;
    }

    /**
     * Controls are reloaded from the project only when the project object differs from the last
     * one loaded; otherwise only the hook runs.
     */
    public void updateControls() {
        // ignore if running from control change handler
        if (_blockHandlers) {
            return;
        }

        _blockHandlers = true;
        try {

            // find out current project
            Project project = _parent.getProject();
            if (project==null) {
                return;
            }

            // reload controls on project change
            if (_lastProject!=project) {
                // reload controls from project
                loadFromProject(project);
                _lastProject = project;
                // no event has changed controls after loading from project, resetting
                _lastSaveProjectVersion = -1;
                _lastSaveComponent = null;
            }

            updateControlsHook(project);

        } finally {
            _blockHandlers = false;
        }
    }

    /**
     * A reset is ignored during a control handler. When dontCreateUndo is false, one undo snapshot
     * is taken before the defaults are applied.
     */
    public void resetToDefault(boolean dontCreateUndo) {
        // ignore if running from control change handler
        if (_blockHandlers) {
            return;
        }

        _blockHandlers = true;
        try {
            // find out current project
            Project project = _parent.getProject();
            if (project==null) {
                return;
            }

            // make undo backup
            if (!dontCreateUndo) {
                project.createUndoRedoSnapshot();
            }

            // reset to defaults
            resetToDefaults(project);

            // no any controls change
            _lastSaveProjectVersion = -1;
            _lastSaveComponent = null;

            // we need to reload for defaults to take effect
            reloadControls();

        } finally {
            _blockHandlers = false;
        }

        // refresh all controls
        _parent.updateControls();
    }


    public static final String SUBITEM_PREFIX = "   ";

    public static final int PREFERRED_COMPONENT_WIDTH = 80;

    public static final int PREFERRED_SPINNER_WIDTH = 59;

    protected static final String RESET_BUTTON_TOOLTIP = "Resets the settings in this group to their defaut values.";
}
