import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Keys of the "Polygon" input style: Enter closes the trace being made. (Shift, which opens the
 * EditPointMenu, is taken by EditPointKeyAdapter.)
 */
public class PolygonKeyAdapter extends KeyAdapter {
	private final PolygonMouseInputAdapter polygonAdapter;

	public PolygonKeyAdapter(PolygonMouseInputAdapter polygonAdapter) {
		this.polygonAdapter = polygonAdapter;
	}

	public void keyPressed(KeyEvent e) {
		// Only Enter is handled. closeTrace does nothing when no trace is being made.
		if(e.getKeyCode() == KeyEvent.VK_ENTER)
			polygonAdapter.closeTrace();
	}
}
