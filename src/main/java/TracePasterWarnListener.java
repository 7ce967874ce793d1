/*
 * Checkbox action for the trace paster. Ticking the box turns off multiple-trace warnings in the
 * paster's data, and unticking turns them back on. The source must be a JCheckBox.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

@SuppressWarnings("unused")
class TracePasterWarnListener implements ActionListener {
	private final MultiTracer.TracePaster paster;
	
	TracePasterWarnListener(MultiTracer.TracePaster paster) {
		this.paster = paster;
	}
	
	public void actionPerformed(ActionEvent e) {
		if(((JCheckBox)e.getSource()).isSelected()){
			paster.data.warnAboutMultipleTraces=false;
		}
		else{
			paster.data.warnAboutMultipleTraces=true;
		}
	}
}
