/*
 * Stand-in for the animated transitions library (org.jdesktop.animation.transitions), which no
 * package registry serves. It does not animate: start() sets up the next screen at once and lays
 * out and repaints the container.
 */
package org.jdesktop.animation.transitions;

import javax.swing.JComponent;

import org.jdesktop.animation.timing.Animator;

public class ScreenTransition
{
    private final JComponent _container;
    private final TransitionTarget _target;

    /**
     * Ignores animator; the library animates the change.
     */
    public ScreenTransition(JComponent container, TransitionTarget target, Animator animator)
    {
        _container = container;
        _target = target;
    }

    public void start()
    {
        _target.setupNextScreen();
        _container.revalidate();
        _container.repaint();
    }
}
