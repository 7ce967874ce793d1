import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A tab of the main window's scaling pane: the display scale and contrast offset of one loaded
 * volume or, for the master tab (built with no volume), of every volume that joined it.
 */
public class ScalingPanel extends JPanel implements ChangeListener {
	/**
	 * The master tab starts empty and gets its volumes through addDataVolume.
	 */
	private final List<DataVolumes> volumes = new ArrayList<DataVolumes>();
	private final MultiTracer multiTracer;
	final JSpinner scaleSpinner, offsetSpinner;

	ScalingPanel(DataVolumes volume, MultiTracer multiTracer) {
		super(new FlowLayout(FlowLayout.LEFT));
		this.multiTracer = multiTracer;
		// Used for the master tab, which has no volume to take values from.
		double scale = 1.0;
		int offset = 0;
		if(volume != null) {
			volumes.add(volume);
			scale = volume.getScale();
			offset = volume.getContrastOffset();
		}
		// an all-zero volume has an infinite scale, shown as the largest the spinner takes
		scaleSpinner = new JSpinner(new SpinnerNumberModel(Math.min(scale, 65535.0), 0.0001, 65535.0, 0.1));
		offsetSpinner = new JSpinner(new SpinnerNumberModel(offset, 0, 65535, 16));
		add(new JLabel("Scale"));
		add(scaleSpinner);
		add(new JLabel("Offset"));
		add(offsetSpinner);
		scaleSpinner.addChangeListener(this);
		offsetSpinner.addChangeListener(this);
	}

	void addDataVolume(DataVolumes volume) {
		volumes.add(volume);
	}

	void removeDataVolume(DataVolumes volume) {
		volumes.remove(volume);
	}

	/**
	 * Applies the values to every volume that has an image (each re-renders its pictures), then
	 * shows the views again.
	 */
	public void stateChanged(ChangeEvent e) {
		for(DataVolumes v : volumes) {
			// Volumes without an image are left alone.
			if(v.im[0] == null)
				continue;
			// Read as Number so the call does not depend on the boxed type the model returns.
			v.setScale(((Number) scaleSpinner.getValue()).doubleValue());
			v.setContrastOffset(((Number) offsetSpinner.getValue()).intValue());
		}
		// All three views are repainted, since the changed volumes may be shown in any of them.
		multiTracer.drawingCanvas.repaint();
		multiTracer.orthoFrame1.repaint();
		multiTracer.orthoFrame2.repaint();
	}
}
