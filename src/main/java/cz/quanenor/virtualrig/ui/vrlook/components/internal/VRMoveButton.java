/*
 * Plain JButton subclass with no added behavior.
 */
package cz.quanenor.virtualrig.ui.vrlook.components.internal;

import javax.swing.JButton;

public class VRMoveButton extends JButton {

}
