package cz.quanenor.virtualrig.ui.vrlook.components.internal;

import cz.quanenor.virtualrig.core.RenderHandle;
import cz.quanenor.virtualrig.ui.vrlook.components.VRRenderProgressButton;

import javax.swing.JButton;
import javax.swing.JProgressBar;

/**
 * A VRGroupItem which shows a progress bar and a cancel button.
 */
public class VRGroupItemRenderProgress extends VRGroupItem
{
    /** The min value possible for the progress bar. */
    public static final int PROGRESS_BAR_MIN = 0;
    /** The max value possible for the progress bar. */
    public static final int PROGRESS_BAR_MAX = 100;

    /** The render connected to the progress bar. */
    private final RenderHandle _render;

    /**
     * -1 until setLastRenderState is called; the meaning of other values is decided by the caller.
     */
    private int _lastRenderState;

    /**
     * Constructs a new progress bar for rendering.
     *
     * @param render The render the progress bar will be connected to. Cannot be null.
     */
    public VRGroupItemRenderProgress(RenderHandle render)
    {
        if(render == null)
            throw new NullPointerException("Paramter 'render' cannot be null.");

        _render = render;
        _lastRenderState = -1;

        // The arguments are orientation, min, max; PROGRESS_BAR_MIN (0) serves as the orientation,
        // which JProgressBar reads as horizontal.
        JProgressBar renderProgressBar = new JProgressBar(PROGRESS_BAR_MIN, PROGRESS_BAR_MIN, PROGRESS_BAR_MAX);
        renderProgressBar.setValue(PROGRESS_BAR_MIN);
        renderProgressBar.setStringPainted(true);

            JButton cancelButton = new JButton();
            cancelButton.setText("Cancel");

        addComponent(new VRRenderProgressButton(renderProgressBar, cancelButton));
    }

    /**
     * Returns the progress bar.
     *
     * @return The progress bar.
     */
    public JProgressBar getProgressBar()
    {
        // The cast holds because the constructor always sets a VRRenderProgressButton as the
        // component.
        return ((VRRenderProgressButton)component).getProgressBar();
    }

    /**
     * Returns the cancel button.
     *
     * @return The cancel button.
     */
    public JButton getButton()
    {
        return ((VRRenderProgressButton)component).getButton();
    }

    /**
     * Returns the render.
     *
     * @return The render.
     */
    public RenderHandle getRender()
    {
        return _render;
    }

    /**
     * Sets the last render state shown in the progress bar.
     *
     * @param renderState The last state.
     */
    public void setLastRenderState(int renderState)
    {
        _lastRenderState = renderState;
    }

    /**
     * Returns the last render state shown in the progress bar.
     *
     * @return The last state.
     */
    public int getLastRenderState()
    {
        return _lastRenderState;
    }
}
