/*
 * Inserts one vertex into a traced polygon where the user clicks. addPoint turns the mouse event
 * into a point and hands it to insertNewPoint, which looks up the nearest vertex and its region.
 * It then calls getSecondPointOfTrace, which picks the neighbouring segment by comparing angles
 * seen from that vertex. The closest-point and neighbour indices are fields shared between these
 * methods, so they must be set in that order. The polygon is rebuilt with the click between the
 * two neighbours, and the region, its permanent copy and the redraw flags are replaced.
 */
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

//Class for adding single points to a trace
public class AddNewPoints extends EditPointsOfATrace {
	
    private Point2D selectedPoint;                   // Point selected by the user with the mouse
    /**
     * Result of getIndexOfClosestPoint: [0] is the vertex index and [1] is the region index.
     */
    int[] indexOfClosestPoint = new int[2];
    private int addPointRegionindex;
    private int addPointIndexClosestPoint;
    /**
     * Vertices the new point goes between; when both are equal (0 or the last index) the point is
     * added beyond that end of the trace.
     */
    private int addPointPredecessor;
    private int addPointSuccessor;

	public AddNewPoints(MultiTracer mt) {
		super(mt);
	}
	
    public void addPoint(MouseEvent me) {
           selectedPoint = getSelectedPoint(me);
           insertNewPoint(selectedPoint);
           // Set only after the polygon has been replaced, so the edit is flagged for saving.
           mt.contoursNeedSaving = true;
    }

    public void insertNewPoint(Point2D selectedPoint)
    // Insert a new point in the polygon around the position of the selected point
   {
        int x = (int)selectedPoint.getX();
        int y = (int)selectedPoint.getY();
        indexOfClosestPoint = getIndexOfClosestPoint(selectedPoint);
        addPointIndexClosestPoint = indexOfClosestPoint[0];
        addPointRegionindex = indexOfClosestPoint[1];
        // Reads addPointIndexClosestPoint and addPointRegionindex, so it must follow the two
        // assignments above.
        getSecondPointOfTrace(selectedPoint);
        int npoints  = mt.region[addPointRegionindex].npoints;
        LabelledPolygon reg_temp = new LabelledPolygon(mt.region[addPointRegionindex].getIndex());
        // Copies vertices 0..predecessor, skipped when both are 0, so the click becomes the new
        // vertex 0.
        for (int i=0; i<=addPointPredecessor && 
        		!(addPointPredecessor==0 && addPointSuccessor==0); i++) {
            reg_temp.addPoint(mt.region[addPointRegionindex].xpoints[i],
            		mt.region[addPointRegionindex].ypoints[i]);
        }
		reg_temp.addPoint(x, y); // mouse click has added a new point here
        // Copies successor..end, skipped when both equal the last index, so the click is appended.
        // With 5 points, predecessor 2 and successor 3 the order is 0,1,2,new,3,4.
        for (int i=addPointSuccessor; 
        		i<npoints && !(addPointPredecessor==npoints-1 && addPointSuccessor==npoints-1); i++) {
            reg_temp.addPoint(mt.region[addPointRegionindex].xpoints[i], 
            		mt.region[addPointRegionindex].ypoints[i]);
        }

        mt.region[addPointRegionindex] = reg_temp;
        // Rebuilt from the new region on the current plane so both arrays describe the same trace.
        mt.permregion[addPointRegionindex] = 
        		new PermanentPolygon(mt.region[addPointRegionindex], 
        				mt.tracker.getPlaneNumber(), mt.tracker, mt.insets.left, mt.insets.top);
        mt.polygondone = true;
        mt.newimage=true;
        mt.repaint();
        return;
    }

	/** The real angle between two directions, 0..pi. */
	private static double between(double a, double b) {
		// Example: a=0.9π and b=-0.9π give d=1.8π, and the result is 0.2π.
		double d = Math.abs(a - b) % (2 * Math.PI);
		return Math.min(d, 2 * Math.PI - d);
	}

	/**
	 * Sets addPointPredecessor and addPointSuccessor by comparing the click direction from the
	 * closest vertex with the directions of its neighbour segments.
	 */
	public void getSecondPointOfTrace(Point2D selectedPoint) {
		int x = (int)selectedPoint.getX();
		int y = (int)selectedPoint.getY();
		double angle, pre_angle, suc_angle;
		int x_temp, y_temp;
		int point = addPointIndexClosestPoint;
		int x_closest = mt.region[addPointRegionindex].xpoints[point];
		int y_closest = mt.region[addPointRegionindex].ypoints[point];

		// At vertex 0 the reversed direction to vertex 1 points off the trace. For closest (0,0),
		// vertex 1 at (10,0) and a click at (-3,1), that gap is about 0.32 against about 2.82, so
		// the point goes before vertex 0.
		if (point == 0) {
			x_temp = mt.region[addPointRegionindex].xpoints[1];
			y_temp = mt.region[addPointRegionindex].ypoints[1];
			angle = Math.atan2(y-y_closest, x-x_closest);
			suc_angle = Math.atan2(y_temp-y_closest, x_temp-x_closest);
			if(between(angle,Math.atan2(-y_temp+y_closest,-x_temp+x_closest)) < 
					between(angle,suc_angle)) {
				addPointPredecessor = 0;
				addPointSuccessor = 0;
			} else {
				addPointPredecessor = 0;
				addPointSuccessor = 1;
			}
		} else {
			// Mirror of the first-vertex case: a click nearer the reversed direction to the
			// previous vertex extends past the last one.
			if (point == mt.region[addPointRegionindex].npoints-1){
				x_temp = mt.region[addPointRegionindex].xpoints[point-1];
				y_temp = mt.region[addPointRegionindex].ypoints[point-1];
				angle = Math.atan2(y-y_closest, x-x_closest);
				pre_angle = Math.atan2(y_temp-y_closest, x_temp-x_closest);
				if(between(angle,Math.atan2(-y_temp+y_closest,-x_temp+x_closest)) < 
						between(angle,pre_angle)) {
					addPointPredecessor = point;
					addPointSuccessor = point;
				} else {
					addPointPredecessor = point-1;
					addPointSuccessor = point;
				}
			}
			else {      //  vertex point: two adjacent segments, select the closest
				x_temp = mt.region[addPointRegionindex].xpoints[point-1];
				y_temp = mt.region[addPointRegionindex].ypoints[point-1];
				int x_temp2 = mt.region[addPointRegionindex].xpoints[point+1];
				int y_temp2 = mt.region[addPointRegionindex].ypoints[point+1];
				angle = Math.atan2(y-y_closest, x-x_closest);
				pre_angle = Math.atan2(y_temp-y_closest, x_temp-x_closest);
				suc_angle = Math.atan2(y_temp2-y_closest, x_temp2-x_closest);
				// The comparison is strict, so a tie selects the segment toward the successor.
				if(between(angle,pre_angle) < between(angle,suc_angle)) {
					addPointPredecessor = point-1;
					addPointSuccessor = point;
				} else {
					addPointPredecessor = point;
					addPointSuccessor = point+1;
				}
			}
		}
	}
}
