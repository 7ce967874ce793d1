import java.awt.Graphics;
import java.awt.event.MouseEvent;

/**
 * The "Polygon" input style: a trace is made vertex by vertex with clicks and closed, as a
 * freehand trace is, by a click on its first point or by Enter (PolygonKeyAdapter). In the
 * edit-point modes of the EditPointMenu, presses and drags add, delete or move a point instead.
 */
public class PolygonMouseInputAdapter extends FreehandMouseInputAdapter {
	/** a click this close to the first point closes the trace */
	static final int CLOSING_DISTANCE = 3;

	private final AddNewPoints addNewPoints;
	private final DeletePoint deletePoint;
	private final MovePoint movePoint;

	public PolygonMouseInputAdapter(MultiTracer mt) {
		super(mt);
		addNewPoints = new AddNewPoints(mt);
		deletePoint = new DeletePoint(mt);
		movePoint = new MovePoint(mt);
	}

	public void showEditPointMenu() {
		mt.editPointMenu.show(mt.drawingCanvas, mt.getEndX(), mt.getEndY());
	}

	public void mousePressed(MouseEvent e) {
		// Nothing is taken until the first volume is loaded.
		if(!mt.ofileisloaded[0])
			return;
		// A set edit-point mode takes the press before any tracing.
		if(mt.editPointMode.equals("Add new point")) {
			addNewPoints.addPoint(e);
			return;
		}
		if(mt.editPointMode.equals("Delete point")) {
			deletePoint.deletePoint(e);
			return;
		}
		if(mt.editPointMode.equals("Move point")) {
			// In Move point mode a press goes to the drag handler too, so the point is taken up at
			// the press.
			movePoint.move_mouseDragged(e);
			return;
		}
		final int state = mt.tracingState.getState();
		// In tracing states 1 and 2, a click farther than CLOSING_DISTANCE from the first point
		// adds a vertex. A nearer click, or any click outside a trace, goes to the freehand
		// handling.
		if(mt.traceon && (state == 1 || state == 2)
				&& e.getPoint().distance(mt.getGenesisX(), mt.getGenesisY()) > CLOSING_DISTANCE) {
			addVertex(e.getX(), e.getY());
			return;
		}
		super.mousePressed(e);
	}

	/** Draws the side from the last vertex to the new one and adds it to the trace. */
	private void addVertex(int x, int y) {
		// The last end becomes the start, so the new side runs from the previous vertex.
		mt.setStartX(mt.getEndX());
		mt.setStartY(mt.getEndY());
		mt.setEndX(x);
		mt.setEndY(y);
		mt.region[mt.regionindex].addPoint(x, y);
		Graphics g = mt.getGraphics();
		if(g != null) {
			try {
				mt.paint(g);
			} finally {
				// Disposed even if painting throws, since each getGraphics call yields its own
				// context.
				g.dispose();
			}
		}
		drawPoint(x, y);
	}

	/** Closes the trace being made, as a click on its first point does. */
	void closeTrace() {
		if(!mt.traceon)
			return;
		// A single press exactly on the first point, so the freehand handling takes it as the
		// closing click.
		super.mousePressed(new MouseEvent(mt.drawingCanvas, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
				mt.getGenesisX(), mt.getGenesisY(), 1, false));
	}

	public void mouseDragged(MouseEvent e) {
		if(mt.editPointMode.equals("Move point"))
			movePoint.move_mouseDragged(e);
	}

	public void mouseReleased(MouseEvent e) {
		if(mt.editPointMode.equals("Move point"))
			movePoint.setAlreadyMoving(false);
	}

	public void mouseMoved(MouseEvent e) {
		// While a trace is being made, moves are not passed on.
		if(!mt.traceon)
			super.mouseMoved(e);
	}
}
