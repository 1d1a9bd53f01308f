/*
 * Shows the render button and one progress row per queued render, and keeps those rows in step
 * with the render handles. The button asks the main frame to perform a render. addRender then
 * attaches a row for the new handle and registers a callback so that each state change calls
 * updateRenders. updateRenders walks the rows from last to first and refreshes each progress bar
 * and button label. For renders flagged to show their result, it opens the result viewer or an
 * error dialog when the state first changes to 2, then removes the row. A row's button cancels a
 * pending render or shows a finished one, and then removes the row; the project load, save and
 * reset hooks do nothing.
 */
package cz.quanenor.virtualrig.ui;

import cz.quanenor.virtualrig.core.Project;
import cz.quanenor.virtualrig.core.RenderHandle;
import cz.quanenor.virtualrig.tools.Utils;
import cz.quanenor.virtualrig.ui.vrlook.ResourceLoader;
import cz.quanenor.virtualrig.ui.vrlook.VRLook;
import cz.quanenor.virtualrig.ui.vrlook.components.VRPanel;
import cz.quanenor.virtualrig.ui.vrlook.components.VRRenderButtonUI;
import cz.quanenor.virtualrig.ui.vrlook.components.internal.VRGroupItem;
import cz.quanenor.virtualrig.ui.vrlook.components.internal.VRGroupItemRenderProgress;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JProgressBar;

/**
 * Settings group with the render button and the render queue.
 *
 */
public class RenderQueueGroup extends SettingsGroupBase {

    VRGroupItem _renderGroupItem;
    JButton     _renderButton;


    /**
     * The first item added here is the button row; FIXED_ITEMS counts it, and the loops below cast
     * every later item to VRGroupItemRenderProgress.
     */
    public RenderQueueGroup(VirtualRigFrame parent, VRPanel panel) {
        super(parent, panel, "RENDER QUEUE");


        _renderGroupItem = new VRGroupItem();
        _renderButton = new JButton("Render!");
        _renderButton.setIcon(ResourceLoader.getIcon("ui/resources", "renderButton"));
        _renderButton.setIconTextGap(8);
        _renderButton.setUI(new VRRenderButtonUI());
        _renderButton.setBorder(BorderFactory.createMatteBorder(7, 0, 7, 0, VRLook.componentBgColor));
        _renderButton.setBackground(VRLook.highlightColor);
        _renderButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Goes through the static main frame rather than _parent.
                VirtualRigApp.getMainFrame().performRender();
            }
        });

        _renderGroupItem.setHeightRows(2);
        _renderGroupItem.addComponent(_renderButton);
        addItem(_renderGroupItem);
    }


    public void addRender(RenderHandle render) {
        if (render==null) {
            throw new NullPointerException("Parameter 'render' cannot be null.");
        }
        // Replaces any callback the handle had, so state changes of this render refresh the rows.
        render.setStateChangedCallback(_renderStateChangedCallback);

        VRGroupItemRenderProgress renderProgress = new VRGroupItemRenderProgress(render);
        addItem(renderProgress);

        final VRGroupItemRenderProgress renderProgressFinal = renderProgress;
        final RenderHandle renderFinal = render;
        renderProgress.getButton().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                itemButtonClicked(renderProgressFinal, renderFinal);
            }
        });

        // Progress is kept in permille: the range 0..1000 matches getPermileDone, giving a tenth
        // of a percent per step.
        renderProgress.getProgressBar().setMinimum(PROGRESS_BAR_MIN);
        renderProgress.getProgressBar().setMaximum(PROGRESS_BAR_MAX);
        renderProgress.getProgressBar().setString("0.0%");

        // Refreshes at once so the new row reflects a render that may already have progressed.
        updateRenders();
    }

    /**
     * Collects the output filenames of the listed renders, newest row first because the loop runs
     * backwards; the capacity leaves out the fixed button row.
     */
    public ArrayList<String> getRenderedFiles() {
        List<VRGroupItem> groupItems = getGroupItems();
        ArrayList<String> outputFilenames = new ArrayList<String>(groupItems.size()-FIXED_ITEMS);

        for (int i=groupItems.size()-1; i>=FIXED_ITEMS; i--) {
            VRGroupItemRenderProgress item = (VRGroupItemRenderProgress)groupItems.get(i);
            outputFilenames.add(item.getRender().getOutputFilename());
        }
        return outputFilenames;
    }


    public boolean hasActiveRenders() {
        List<VRGroupItem> groupItems = getGroupItems();
        for (int i=groupItems.size()-1; i>=FIXED_ITEMS; i--) {
            VRGroupItemRenderProgress item = (VRGroupItemRenderProgress)groupItems.get(i);
            RenderHandle render = item.getRender();
            int state = render.getState();
            // States 0 and 1 count as active; any other state does not.
            if (state==0 || state==1) {
                return true;
            }
        }
        return false;
    }

    public void removeAllRenders() {
        List<VRGroupItem> groupItems = getGroupItems();
        // Walks backwards so removing index i does not shift rows not yet visited; active renders
        // are cancelled before their row is dropped.
        for (int i=groupItems.size()-1; i>=FIXED_ITEMS; i--) {
            VRGroupItemRenderProgress item = (VRGroupItemRenderProgress)groupItems.get(i);
            RenderHandle render = item.getRender();
            int state = render.getState();
            if (state==0 || state==1) {
                render.cancel();
            }
            removeItem(i);
        }
        updateRenders();
    }


    private final RenderHandle.StateChangedCallback _renderStateChangedCallback = new RenderHandle.StateChangedCallback() {
        @Override
        public void stateChanged(RenderHandle handle) {
            updateRenders();
        }
    };



    /**
     * Number of leading items that are not render rows; every loop stops at this index.
     */
    public static final int FIXED_ITEMS = 1;
    public static final int PROGRESS_BAR_MIN = 0;
    public static final int PROGRESS_BAR_MAX = 1000;

    public void updateRenders() {
        List<VRGroupItem> groupItems = getGroupItems();

        // Backward iteration keeps indices valid when removeItem(i) drops a row mid-loop.
        for (int i=groupItems.size()-1; i>=FIXED_ITEMS; i--) {
            VRGroupItemRenderProgress item = (VRGroupItemRenderProgress)groupItems.get(i);
            RenderHandle render = item.getRender();
            JProgressBar progressBar = item.getProgressBar();
            JButton button = item.getButton();

            int lastState = item.getLastRenderState();
            int currentState = render.getState();

            // A result is shown automatically only once, when the state first becomes 2; while a
            // file dialog is open the row stays and the display waits for a later update, because
            // the new state is not recorded yet.
            if (lastState!=currentState && currentState==2 && render.getShowResult()) {
                if (!Utils.isFileDialogShowing()) {
                    showResults(render);
                    removeItem(i);
                    continue;
                }
                // Keeping the old state means the next update still sees a change to 2 and retries
                // showing the result once the dialog closes.
                currentState = lastState;
            }
            item.setLastRenderState(currentState);

            int percentDone = render.getPermileDone();

            // The bar is updated only when the value changed; e.g. 537 permille becomes "53.7%".
            if (progressBar.getValue()!=percentDone) {
                progressBar.setValue(percentDone);
                progressBar.setString("" + (percentDone/10) + "." + (percentDone%10) + "%");
            }

            // The label follows the state read again here, not currentState, so it reflects the
            // handle even while showing the result is deferred.
            switch (render.getState()){
                case RenderHandle.STATE_ENQUEUED:
                case RenderHandle.STATE_EXECUTING:
                    Utils.setText(button, "Remove");
                    break;
                case RenderHandle.STATE_FINISHED:
                    if (!Utils.stringsEqual(progressBar.getString(), "Done")) {
                        progressBar.setString("Done");
                    }
                    Utils.setText(button, "Show");
                    break;
            }
        }
    }

    /**
     * Unless a file dialog is open, a pending render is cancelled or a finished one is shown, and
     * then the row is removed.
     */
    private void itemButtonClicked(VRGroupItemRenderProgress item, RenderHandle render) {
        if (Utils.isFileDialogShowing()) {
            // ignore clicks while a file dialog is open
            return;
        }
        switch (render.getState()){
            case RenderHandle.STATE_ENQUEUED:
            case RenderHandle.STATE_EXECUTING:
                render.cancel();
                break;
            case RenderHandle.STATE_FINISHED:
                showResults(render);
                break;
        }
        removeItem(item);
        updateRenders();
    }

    /**
     * A render that failed shows its exception instead of the output file.
     */
    private void showResults(RenderHandle render) {
        Throwable exDuringRender = render.getRenderingException();
        if (exDuringRender==null) {
            _parent.getResultsViewerFrame().showDialog(render.getOutputFilename());
        } else {
            Utils.showErrorDialog(_parent, "An error occured while rendering or saving the image file", exDuringRender);
        }
    }

    @Override
    protected void loadFromProject(Project project) {
    }

    @Override
    protected void saveToProject(Project project, EventObject e) {
    }

    @Override
    protected void resetToDefaults(Project project) {
    }

    /**
     * The render button is enabled or disabled together with the group.
     */
    @Override
    public void updateControlsHook(Project project) {
        Utils.setEnabled(_renderButton, isEnabled());
    }
}
