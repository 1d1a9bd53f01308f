/*
 * Keeps a low-cost preview of the current project's blur render on the editor panel, refining it
 * step by step. A repeating Swing timer, each render's state-change callback and a deferred
 * runnable all call heartBeat. heartBeat waits until the project has been unchanged for a set
 * delay, then enqueues renders at rising resolutions and hands each finished image to the editor
 * panel. maybeProjectWasModified watches the project identity, version and HDR exposure; a
 * modification cancels the running render and clears the preview, so the sequence restarts from
 * the lowest level. Source images from finished renders are cached per detail level and reused
 * while the scene's display image stays the same.
 */
package cz.quanenor.virtualrig.ui;

import cz.quanenor.virtualrig.core.Config;
import cz.quanenor.virtualrig.core.Project;
import cz.quanenor.virtualrig.core.ProjectRenderer;
import cz.quanenor.virtualrig.core.RenderHandle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Renders the realtime preview of the current project in increasing detail levels.
 */
public class RenderPreviewManager {

    VirtualRigFrame _parent;


    /**
     * Project identity and version seen last, compared on each check to spot a modification; the
     * time of that modification starts the settle delay in heartBeat.
     */
    private Project     _lastModificationProject;
    private long        _lastModificationProjectVersion;
    private long        _lastModificationSystemTimeMillis;
    /**
     * Exposure that the cached source images belong to; it starts at 0.0, so a nonzero exposure
     * clears the cache on the first check.
     */
    private double      _lastHdrExposureValue;

    private Timer       _timer;
    private RenderHandle.StateChangedCallback _renderStateChangedCallback;


    private Runnable    _heartBeatAsRunnable;
    private RenderHandle _currentRender;
    /**
     * Index into _cachedSourceImages; the render size is halved once for each level below
     * DETAIL_LEVELS-1.
     */
    private int         _currentDetailLevel;


    public RenderPreviewManager(VirtualRigFrame parentFrame) {
        if (parentFrame==null) {
            throw new IllegalArgumentException("Parameter 'parent' cannot be null.");
        }
        _parent = parentFrame;

        // The callback, the runnable and the timer below are three entry points to heartBeat; the
        // timer begins firing as soon as the object is built.
        _renderStateChangedCallback = new RenderHandle.StateChangedCallback() {
            @Override
            public void stateChanged(RenderHandle handle) {
                heartBeat();
            }
        };

        _heartBeatAsRunnable = new Runnable() {
            @Override
            public void run() {
                heartBeat();
            }
        };

        _timer = new Timer(Config.RENDER_PREVIEW_TIMER_INTERVAL, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                heartBeat();
            }
        });
        _timer.setRepeats(true);
        // Coalescing drops queued ticks when heartBeat runs late, so ticks do not pile up.
        _timer.setCoalesce(true);
        _timer.start();
    }


    public void maybeProjectWasModified() {
        Project project = _parent.getProject();

        boolean shouldCancelLastRender = false;

        if (project!=null) {
            // A different project object or a changed version counts as a modification, and only
            // that cancels the running render.
            if (project!=_lastModificationProject || project.getVersion()!=_lastModificationProjectVersion) {
                _lastModificationProject = project;
                _lastModificationProjectVersion = project.getVersion();
                _lastModificationSystemTimeMillis = System.currentTimeMillis();
                shouldCancelLastRender = true;
            }

            double currentHdrExposureValue = project.getSettings().getHdrExposureValue();

            // A new exposure invalidates every cached source image, the full-size slot too, so
            // heartBeat stores a fresh display image; the running render is not cancelled here.
            if (currentHdrExposureValue!=_lastHdrExposureValue) {
                for (int i=DETAIL_LEVELS-1; i>=0; i--) {
                    _cachedSourceImages[i] = null;
                }
                _lastHdrExposureValue = currentHdrExposureValue;
            }
        }

        if (project==null || shouldCancelLastRender) {
            
            if (_currentRender!=null) {
                _currentRender.cancel();
            }
            _currentRender = null;
            // The null image is passed with version -1 when the preview is cleared.
            _parent.getEditorPanel().setRealtimePreviewImage(null, -1);
        }
    }


    /**
     * One slot per detail level; the last slot holds the snapshot display image itself and acts as
     * the key that decides whether the lower slots still match the scene.
     */
    BufferedImage[] _cachedSourceImages = new BufferedImage[DETAIL_LEVELS];

    private void heartBeat() {
        Project project = _parent.getProject();

        // A version change hands over to maybeProjectWasModified and ends this tick; rendering
        // resumes on a later tick once the delay has passed.
        if (project==null || project.getVersion()!=_lastModificationProjectVersion) {
            maybeProjectWasModified();
            return;
        }

        // realtime preview disabled
        if (!project.getSettings().getRealtimePreview()) {
            return;
        }

        // nothing to blur
        if (project.getBlurObjects().size()<=0) {
            return;
        }

        // wait 500 ms after the last modification
        if (Config.RENDER_PREVIEW_DELAY>System.currentTimeMillis() - _lastModificationSystemTimeMillis) {
            return;
        }

        // check current render and display its result
        if (_currentRender!=null) {
            if (_currentRender.getState() == RenderHandle.STATE_FINISHED) {
                BufferedImage renderResult = (BufferedImage) _currentRender.getRenderResult();
                _parent.getEditorPanel().setRealtimePreviewImage(renderResult, _lastModificationProjectVersion);
                _cachedSourceImages[_currentDetailLevel] = _currentRender.getSourceImage();
            } else {
                // wait to finish current render before enqueueing another one
                return;
            }


            // Once the last level is reached, _currentRender stays set and finished, so later
            // ticks show the same result again until a modification clears it.
            if (_currentDetailLevel==DETAIL_LEVELS-1) {
                // if end of detail levels, wait for change and then start again from base detail level
                return;
            }
            _currentDetailLevel++;
        } else {
            // With no render yet, on the first run or after a cancel, the sequence starts from the
            // coarsest level.
            _currentDetailLevel = 0;
        }


        Project.Snapshot snapshot = project.takeSnapshot();
        int renderType = snapshot.settings.getRenderType();

        // this render type goes straight to the full detail level
        if (renderType==2 || renderType==2) {
            _currentDetailLevel = DETAIL_LEVELS-1;
        }

        int wantedWidth = snapshot.displayImage.getWidth();
        int wantedHeight = snapshot.displayImage.getHeight();

        // clamp to the maximum image size
        if (wantedWidth>46300 || wantedHeight>46300) {
            // Scales by the longer side to keep the aspect ratio; e.g. 92600 x 50000 gives scale
            // 0.5 and 46300 x 25000, and Math.min stops rounding from going past the limit.
            double scale = 46300 / (double)Math.max(wantedWidth, wantedHeight);
            wantedWidth = Math.min((int)((double)wantedWidth * scale + 0.5), 46300);
            wantedHeight = Math.min((int)((double)wantedHeight * scale + 0.5), 46300);
        }

        // Halves both sides once per level above the current one; with 4 levels, level 0 turns
        // 1600 x 900 into 200 x 112 by integer division.
        for (int i=DETAIL_LEVELS-1; i>_currentDetailLevel; i--) {
            wantedWidth /= 2;
            wantedHeight /= 2;
        }

        // Very small images could halve down to 0, so each side is kept at least 1.
        wantedWidth = Math.max(wantedWidth, 1);
        wantedHeight = Math.max(wantedHeight, 1);

        // These changes touch only the snapshot's settings, not the project.
        snapshot.settings.setRenderImageWidth(wantedWidth);
        snapshot.settings.setRenderImageHeight(wantedHeight);
        snapshot.settings.setRenderImageType(1);
        snapshot.settings.setOverlayImageEnabled(false);

        // check to clear cache if scene was changed
        if (snapshot.displayImage!=_cachedSourceImages[DETAIL_LEVELS-1]) {
            for (int i=DETAIL_LEVELS-2; i>=0; i--) {
                _cachedSourceImages[i] = null;
            }
            _cachedSourceImages[DETAIL_LEVELS-1] = snapshot.displayImage;
        } else {
            if (_cachedSourceImages[_currentDetailLevel]!=null) {
                snapshot.displayImage = _cachedSourceImages[_currentDetailLevel];
                assert snapshot.displayImage.getWidth()==wantedWidth && snapshot.displayImage.getHeight()==wantedHeight;
            }
        }

        // The handle is kept so the next tick can poll its state and the callback can trigger the
        // next step.
        _currentRender = ProjectRenderer.enqueueRender(Config.RENDER_PREVIEW_QUEUE_NAME, snapshot, null,
                Config.RENDER_PREVIEW_THREAD_PRIORITY, Config.RENDER_PREVIEW_RELATIVE_NUM_OF_THREADS, true);
        _currentRender.setDontTrackPercentDone(true);
        _currentRender.setStateChangedCallback(_renderStateChangedCallback);

        // a render that finished synchronously is handled later to avoid recursion
        if (_currentRender.getState()==RenderHandle.STATE_FINISHED) {
            SwingUtilities.invokeLater(_heartBeatAsRunnable);
        }
    }

    private static final int DETAIL_LEVELS = Config.RENDER_PREVIEW_DETAIL_LEVELS;
}
