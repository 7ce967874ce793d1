/*
 * Action that copies the tracer's point area by calling its copy method.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

@SuppressWarnings("unused")
class CopyPointAreaListener implements ActionListener {
	private final MultiTracer tracer;
	
	CopyPointAreaListener(MultiTracer tracer) {
		this.tracer = tracer;
	}
	
	public void actionPerformed(ActionEvent e) {
		tracer.pointArea.copy();
	}
}
