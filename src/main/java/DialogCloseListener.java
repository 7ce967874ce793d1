/*
 * Action that closes the dialog it was built with by disposing it, whatever event triggers it.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

class DialogCloseListener implements ActionListener {
	private final MultiTracer.StateAdder stateAdder;
	private final JDialog dialog;
	
	DialogCloseListener(MultiTracer.StateAdder adder, JDialog dialog) {
		this.stateAdder = adder;
		this.dialog=dialog;
	}

	public void actionPerformed(ActionEvent e) {
		dialog.dispose();
	}
}
