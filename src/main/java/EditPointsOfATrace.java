import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

/**
 * This class provides methods that are used by other classes to
 * find the closest vertex from the mouse position, get the selected point
 * and draw a point on the canvas etc.
*/

public class EditPointsOfATrace {

    MultiTracer mt;
    private Point2D selectedPoint;
    /**
     * The same array is returned by every call; callers must copy it before the next search.
     */
    private int [] arrayOfReturn = new int[2];
    /**
     * The indexes are never reset between calls. If no points are searched, the call returns the
     * previous result, or Integer.MAX_VALUE on a first call.
     */
    private int indexOfClosestPoint = Integer.MAX_VALUE, 
                regionIndexOfClosestPoint = Integer.MAX_VALUE;
    private double distanceOfClosestPoint = Integer.MAX_VALUE;
    private double tempPointDistance = Integer.MAX_VALUE;

    public EditPointsOfATrace( MultiTracer mt )
    {
        this.mt = mt;
    }
    
    /**
     * Returns the indexes of the closest Point. 0th position has the point index 
     * and 1st position has the index of the region
    */
    public int [] getIndexOfClosestPoint( Point2D pt )
    {
        distanceOfClosestPoint = Integer.MAX_VALUE;
        // Only the first mt.regionindex regions are searched. Because the test is strict, a tie
        // keeps the earliest point.
        for( int i = 0; i < mt.regionindex; i++ )
        {
            if( mt.region[i] == null ) continue;
            for( int j = 0; j < mt.region[i].npoints; j++ )
            {
                tempPointDistance = pt.distance( mt.region[i].xpoints[ j ], mt.region[i].ypoints[ j ] );
                if( tempPointDistance < distanceOfClosestPoint )
                {
                    distanceOfClosestPoint = tempPointDistance;
                    indexOfClosestPoint            = j;
                    regionIndexOfClosestPoint      = i;
                }
            }
        }

        arrayOfReturn[0] = indexOfClosestPoint;
        arrayOfReturn[1] = regionIndexOfClosestPoint;
        return arrayOfReturn;
    }

    /**
     * Returns the Point2D of the current mouse position
    */
    public Point2D getSelectedPoint( MouseEvent me )
    {
        int x = me.getX();
        int y = me.getY();
        Point2D.Float fp = new Point2D.Float( );
        fp.setLocation( x, y );
        return fp;
    }

    /**
     * Draws a point on the drawing canvas without destroying the existing image
    */
    public void drawPoint( int xPoint, int yPoint )
    {
        // Paints directly on the canvas outside paint, so the next repaint erases the mark. The
        // 6x6 oval is centred on the point.
        Graphics gg = mt.drawingCanvas.getGraphics();
        gg.setColor( Color.red );
        gg.fillOval( xPoint - 3, yPoint - 3, 6,6 );
        gg.dispose();
    }

    /**
     * Method used to draw a point onto the canvas
    */
    public void drawPoint( Point2D pt )
    {
        int x, y;
        // Coordinates are truncated toward zero.
        x = (int) pt.getX();
        y = (int) pt.getY();
        Graphics gg = mt.drawingCanvas.getGraphics();
        gg.setColor( Color.red );
        gg.fillOval( x - 3, y - 3, 6,6 );
        gg.dispose();
    }
}
