/*
 * Removes the polygon vertex nearest a mouse position from the tracer's regions. deletePoint takes
 * the event's coordinates, setIndexAndMark finds the nearest vertex over all regions and marks it
 * with a red dot, and deletePointInPolygon rebuilds that region without it. The chosen indexes are
 * kept in fields, so deletePointInPolygon relies on setIndexAndMark having run first.
 */
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

/**
  * This class helps in deleting one of the vertices in a polygon
  * @see EditPointsOfATrace
*/

public class DeletePoint extends EditPointsOfATrace
{
    private Point2D pointToDelete;
    private int  x_PointToDelete;
    private int  y_PointToDelete;
    private int [] indexesOfClosestPoint = new int[2];
    private int deletePointRegionindex;
    private int deletePointIndex;

    public DeletePoint(  MultiTracer mt )
    {
        super( mt );
    }

    /**
      * method deletes the point from the polygon
    */
    public void deletePoint( MouseEvent me )
    {
        pointToDelete = getSelectedPoint( me );
        setIndexAndMark( pointToDelete );
        deletePointInPolygon();
        mt.contoursNeedSaving = true;
    }

    public void setIndexAndMark( Point2D pt )
    {
        // The search returns a reused array holding the vertex index first and the region index
        // second.
        indexesOfClosestPoint = getIndexOfClosestPoint( pt );
        deletePointIndex    = indexesOfClosestPoint[0];
        deletePointRegionindex   = indexesOfClosestPoint[1];
        x_PointToDelete     = mt.region[deletePointRegionindex].xpoints[ deletePointIndex ];
        y_PointToDelete     = mt.region[deletePointRegionindex].ypoints[ deletePointIndex ];
        drawPoint( x_PointToDelete, y_PointToDelete );
    }

    /**
      * This method builds a new polygon from the remaining vertices of the
      * region at deletePointRegionindex and a new PermanentPolygon from it.
    */
    public void deletePointInPolygon()
    {
        int nPnts = mt.region[deletePointRegionindex].npoints;
        // The new polygon keeps the old region's label index, and the vertices on either side of
        // the deleted one keep their order, so a five-point region becomes four points.
        LabelledPolygon pg = new LabelledPolygon( mt.region[deletePointRegionindex].getIndex() );
        for( int i = 0; i < deletePointIndex; i++ )
        {
            pg.addPoint( 
                mt.region[deletePointRegionindex].xpoints[i], 
                mt.region[deletePointRegionindex].ypoints[i]
            );
        }
        for( int i = deletePointIndex + 1; i < nPnts; i++ )
        {
            pg.addPoint( 
                mt.region[deletePointRegionindex].xpoints[i], 
                mt.region[deletePointRegionindex].ypoints[i]
            );
        }
        mt.region[deletePointRegionindex] = pg;
        // The permanent copy is rebuilt from the new polygon with the tracker's current plane and
        // the tracer's left and top insets.
        mt.permregion[deletePointRegionindex] = 
                new PermanentPolygon( 
                    mt.region[deletePointRegionindex], mt.tracker.getPlaneNumber(),
                    mt.tracker, mt.insets.left, mt.insets.top );
        mt.polygondone = true; mt.newimage = true;
        mt.repaint();
    }
    
}
