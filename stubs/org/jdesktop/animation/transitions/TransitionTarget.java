/*
 * Stand-in for the animated transitions library (org.jdesktop.animation.transitions), which no
 * package registry serves: the target that sets up the next screen of a transition.
 */
package org.jdesktop.animation.transitions;

public interface TransitionTarget
{
    void setupNextScreen();
}
