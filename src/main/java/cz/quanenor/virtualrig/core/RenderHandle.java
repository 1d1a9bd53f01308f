package cz.quanenor.virtualrig.core;

import cz.quanenor.virtualrig.tools.Log;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;

import javax.swing.SwingUtilities;

/**
 * A handle that allows querrying after the progress of the render.
 */
public class RenderHandle implements IRenderTracker
{
	String _queueName;
	Project.Snapshot _snapshot;
	String _outputFilename;
	int _state;
	double _percentDone;
	int _permileDone;
	long _lastUpdateTime;
	StateChangedCallback _stateChangedCallback;
	final Runnable _stateChangedCallbackAsRunnable;
	Throwable _renderingException;
	Object _renderResult;
	Date _renderingStartDate;
	boolean _showResult;
	boolean _dontTrackPercentDone;
	boolean _passSourceImage;
	BufferedImage _sourceImage;
	
	public static final int STATE_UNDEFINED = -1;
	public static final int STATE_ENQUEUED = 0;
	public static final int STATE_EXECUTING = 1;
	public static final int STATE_FINISHED = 2;
	public static final int STATE_CANCELED = 3;
	
	RenderHandle(String queueName, Project.Snapshot snapshot, String outputFilename, boolean passSourceImage)
	{
		_queueName = queueName;
		_snapshot = snapshot;
		_outputFilename = outputFilename;
		_passSourceImage = passSourceImage;
		_state = STATE_ENQUEUED;
		_stateChangedCallbackAsRunnable = new Runnable()
		{
			@Override public void run()
			{
				synchronized (RenderHandle.this)
				{
					if (_stateChangedCallback != null)
						_stateChangedCallback.stateChanged(RenderHandle.this);
				}
			}
		};
	}

	/**
	 * Returns the function that will be called when the state of the rendering changes.<br/>
	 * Please note that the callback will be invoked on the swing event dispatching thread rather than the rendering thread ({@link SwingUtilities#invokeLater(java.lang.Runnable) })
	 * @return the current callback, or null if none is set
	 */
	public synchronized StateChangedCallback getStateChangedCallback()
	{
		return _stateChangedCallback;
	}

	/**
	 * Sets the function that will be called when the state of the rendering changes.<br/>
	 * Please note that the callback will be invoked on the swing event dispatching thread rather than the rendering thread ({@link SwingUtilities#invokeLater(java.lang.Runnable) })
	 * @param callback the callback to use, or null to remove it
	 */
	public synchronized void setStateChangedCallback(StateChangedCallback callback)
	{
		_stateChangedCallback = callback;
	}

	private void invokeStateChangedCallback()
	{
		// The runnable takes the lock again on the event thread and rechecks the callback, since
		// it may have been cleared before it runs.
		if (_stateChangedCallback != null)
			SwingUtilities.invokeLater(_stateChangedCallbackAsRunnable);
	}

	public synchronized Throwable getRenderingException()
	{
		return _renderingException;
	}

	@Override
	public synchronized void progressUpdate(double doneInPercent)
	{
		progressUpdateInternal(doneInPercent);
	}

	@Override
	public synchronized void progressAdd(double percentToAdd)
	{
		progressUpdateInternal(_percentDone + percentToAdd);
	}

	private void progressUpdateInternal(double doneInPercent)
	{
		// Throwing here is how a cancel reaches the rendering thread, since progress reports are
		// its only check of the state.
		if (_state == STATE_CANCELED)
			throw new ProjectRenderer.RenderCancelledException();

		if (_dontTrackPercentDone)
			return;

		// Percent is clamped to 0..100 before deriving per mille, so progressAdd can overshoot
		// without exceeding 1000.
		_percentDone = Math.min(Math.max(doneInPercent, 0), 100);

		// compute the "per mille value" like e.g. 793 (which equals 79.3%)
		int roundedPermile = (int) (_percentDone * 10f + 0.5);


		long currTime = System.currentTimeMillis();
		// Callbacks fire only when the per mille value changes and at least 50 ms have passed
		// since the last one, limiting event queue traffic; a change inside that window is not
		// reported until a later update.
		if (_permileDone != roundedPermile && currTime - _lastUpdateTime >= 50)
		{
			_permileDone = roundedPermile;
			_lastUpdateTime = currTime;
			invokeStateChangedCallback();
		}
	}

	public synchronized void cancel()
	{
		// Cancelling a finished render also deletes a file result; calling cancel on an already
		// cancelled handle only fires the callback again.
		switch (_state)
		{
			case STATE_ENQUEUED:
				_state = STATE_CANCELED;
				ProjectRenderer.removeEnqueuedRender(_queueName, this);
				break;

			case STATE_EXECUTING:
				_state = STATE_CANCELED;
				break;

			case STATE_FINISHED:
				_state = STATE_CANCELED;
				try
				{
					if (_renderResult instanceof File)
						((File) _renderResult).delete();
				}
				catch (Throwable ex)
				{
					Log.exception(ex);
				}
				break;

			default:
				// do nothing
		}
		invokeStateChangedCallback();
	}

	void execute(ThreadPoolExecutor executorService)
	{
		Throwable renderingExceptionLocal;
		Object renderResultLocal;

		// switch to the executing state, unless the render was cancelled meanwhile:
		synchronized (this)
		{
			switch (_state)
			{
				case STATE_ENQUEUED:
					_state = STATE_EXECUTING;
					_renderingStartDate = new Date();
					invokeStateChangedCallback();
					break;

				case STATE_CANCELED:
					Log.write("The render has been cancelled in the meantime, skipping it.");
					return;

				default:
					throw new IllegalStateException("Render is in an invalid state (A:" + _state + ").");
			}
			renderingExceptionLocal = null;
			renderResultLocal = null;
		}

		// run the render:
		try
		{
			renderResultLocal = ProjectRenderer.render(_snapshot, _outputFilename, executorService, this);
		}
		catch (Throwable ex)
		{
			// Cancellation surfaces as RenderCancelledException, directly or as a cause, and is
			// not logged as a failure, but it is still stored as the exception.
			if (!(ex instanceof ProjectRenderer.RenderCancelledException) && !(ex.getCause() instanceof ProjectRenderer.RenderCancelledException))
				Log.exception("Rendering failed (project: " + _snapshot + ", imageFilePath: " + _outputFilename + ")", ex);
			renderingExceptionLocal = ex;
		}

		// copy the result into this object:
		synchronized (this)
		{
			// A render cancelled while executing keeps the CANCELED state and discards its result
			// and exception.
			switch (_state)
			{
				case STATE_EXECUTING:
					_state = STATE_FINISHED;
					_renderingException = renderingExceptionLocal;
					_renderResult = renderResultLocal;
					break;

				case STATE_CANCELED:
					// do nothing
					break;

				default:
					throw new IllegalStateException("Render is in an invalid state (B:" + _state + ").");
			}
			invokeStateChangedCallback();
		}
	}

	public synchronized int getState()
	{
		return _state;
	}

	public synchronized int getPermileDone()
	{
		return _permileDone;
	}

	public synchronized boolean getDontTrackPercentDone()
	{
		return _dontTrackPercentDone;
	}

	public synchronized void setDontTrackPercentDone(boolean dontTrackPercentDone)
	{
		_dontTrackPercentDone = dontTrackPercentDone;
	}

	public synchronized String getOutputFilename()
	{
		return _outputFilename;
	}

	/**
	 *
	 * @return The number of seconds that remain until this render finishes or -1 if it cannot yet be computed.
	 */
	public synchronized double getSecondsLeft()
	{
		// Estimates remaining time by linear extrapolation from elapsed time; below 0.5% the
		// estimate is too unstable and -1 is returned. E.g. 20 s elapsed at 25% gives 20 / 25 × 75
		// = 60 s.
		if (_percentDone >= 0.5)
			return (((new Date().getTime() - _renderingStartDate.getTime()) / 1000d) / _percentDone) * (100 - _percentDone);
		else
			return -1;
	}

	public synchronized void setShowResult(boolean showResult)
	{
		_showResult = showResult;
	}

	public synchronized boolean getShowResult()
	{
		return _showResult;
	}

	public synchronized Object getRenderResult()
	{
		return _renderResult;
	}

	@Override
	public synchronized void setSourceImage(BufferedImage sourceImage)
	{
		// The image is stored only when the handle was created with passSourceImage, so other
		// renders do not keep a reference to it.
		if (_passSourceImage)
			_sourceImage = sourceImage;
	}

	public synchronized BufferedImage getSourceImage()
	{
		return _sourceImage;
	}

	public interface StateChangedCallback
	{
		void stateChanged(RenderHandle renderHandle);
	}
}
