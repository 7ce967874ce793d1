/*
 * Moves a vertex of a traced region with the mouse. The first drag event only picks the point
 * nearest the cursor and stores its vertex and region indices. Each later drag writes the cursor
 * position into that vertex of mt.region, rebuilds the matching mt.permregion entry for the
 * current plane, and repaints. isAlreadyMoving is cleared only through setAlreadyMoving(false);
 * until then every drag moves the same vertex.
 */
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

public class MovePoint extends EditPointsOfATrace{
    // Move a point of a trace by dragging it
    public MovePoint(MultiTracer mt) {
        super(mt);
    }

    public void move_mouseDragged(MouseEvent evt) {
        if (!isAlreadyMoving) {
            getStartPoint(evt);
            setAlreadyMoving(true);
        }
        else {
            x_TempPoint = evt.getX();
            y_TempPoint = evt.getY();
            drawPoint(x_TempPoint, y_TempPoint);
            mt.region[regionIndexOfSelectedPoint].xpoints[indexOfSelectedPoint] = x_TempPoint;
            mt.region[regionIndexOfSelectedPoint].ypoints[indexOfSelectedPoint] = y_TempPoint;
            mt.permregion[regionIndexOfSelectedPoint] = new PermanentPolygon(mt.region[regionIndexOfSelectedPoint],
                    mt.tracker.getPlaneNumber(), mt.tracker, mt.insets.left, mt.insets.top);
            mt.polygondone = true;
            mt.newimage = true;
            Graphics g = mt.getGraphics();
            mt.paint(g);
            g.dispose();
        }
    }

    public void getStartPoint(MouseEvent evt) {
        selectedPointToMove = getSelectedPoint(evt);
        // Index 0 of the returned pair is used as the vertex index and index 1 as the region index
        // into mt.region.
        indexOfSelectedPoint = getIndexOfClosestPoint(selectedPointToMove)[0];
        regionIndexOfSelectedPoint = getIndexOfClosestPoint(selectedPointToMove)[1];
        drawPoint(selectedPointToMove);
        mt.repaint();
    }

    public void setAlreadyMoving(boolean alreadyMoving) {
        isAlreadyMoving = alreadyMoving;
    }

    public boolean getAlreadyMoving() {
        return isAlreadyMoving;
    }

    private Point2D selectedPointToMove;
    private int regionIndexOfSelectedPoint;
    private int indexOfSelectedPoint;
    private Point2D pointToInsert;
    private int x_TempPoint, y_TempPoint;
    private boolean isAlreadyMoving = false;

}
