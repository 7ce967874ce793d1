/*
 * Prompts for an image URL and stores the answer on the chooser button. If a URL was entered, the
 * file chooser is cancelled. Dismissing the prompt yields null, which leaves the chooser open.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

class UrlInputListener implements ActionListener {
	private final MultiTracer.ChooserURLButton button;
	private final JFileChooser chooser;
	
	UrlInputListener(MultiTracer.ChooserURLButton button, JFileChooser chooser) {
		this.button = button;
		this.chooser=chooser;
	}

	public void actionPerformed(ActionEvent e) {
		button.theURL=null;
		button.theURL = JOptionPane.showInputDialog("URL of 8- or 16-bit tiff, gif or jpeg:");
		if(button.theURL!=null){
			chooser.cancelSelection();
		}
	}
}
