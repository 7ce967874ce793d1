/*
 * Checkbox action for the all-selecter. Ticking the box turns off multiple-trace warnings in its
 * data, and unticking turns them on again. The event source must be a JCheckBox.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

@SuppressWarnings("unused")
class WarnAboutTracesListener implements ActionListener {
	private final MultiTracer.AllSelecter selecter;
	
	WarnAboutTracesListener(MultiTracer.AllSelecter selecter) {
		this.selecter = selecter;
	}
	
	public void actionPerformed(ActionEvent e) {
		if(((JCheckBox)e.getSource()).isSelected()){
			selecter.data.warnAboutMultipleTraces=false;
		}
		else{
			selecter.data.warnAboutMultipleTraces=true;
		}
	}
}
