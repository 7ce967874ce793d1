import java.io.IOException;
import java.io.Reader;

/**
 * A contour of 3D points in UCF format, linked to the next contour of a list.
 */
public class Contour {

    int numberOfPoints = 0;
    Vector3D[] pts;  // array of vectors (triplet)
    Contour next = null;  // linked list
    private Vector3D direction = null; // uninitialized contour's direction
    /**
     * Next free slot in pts; setNextPoint advances it and nothing resets it.
     */
    private int index = 0; // index for setting next point
    private Vector3D centroid = null;  // uninitialized centroid

    Contour(int num) {
        numberOfPoints = num;
        pts = new Vector3D[numberOfPoints];
    }

    void setNext(final Contour nextContour) {
        next = nextContour;
    }

    Contour getNext() {
        return next;
    }

    /**
     * Set the next point in the sequence, or nothing if this Contour is full
     *
     * @param point the vector describing the next set of coordinates.
     */
    private void setNextPoint(final Vector3D point) {
        // Points past capacity are dropped silently, so numberOfPoints never grows.
        if (index >= numberOfPoints) // point count remains the same
        {
            return;
        }
        pts[index++] = point;
    }

    /** Print this contour to stdout, in modified UCF format (no valid_num). */
    void printUCFformat() {
        // Any null entry in pts throws NullPointerException here; isValid reports that case
        // instead.
        System.out.println("<point_num=>"); // no valid_num= ever
        System.out.println(numberOfPoints);
        System.out.println("<contour_data=>");
        for (int i = 0; i < numberOfPoints; i++) {
            pts[i].printUCFformat();
        }
    }

    boolean isValid() {
        for (int i = 0; i < numberOfPoints; i++) {
            if (pts[i] == null) {
                System.err.println("Corrupt ucf: after " + i + " valid points, a corrupt point was found");
                return false;
            }
        }
        return true;
    }

    /**
     * @return the area of the entire contour (0 <= a < Double.POSITIVE_INFINITY)
     */
    double getArea() {
        // direction is cached. reverse and readContourData clear it so it is recomputed.
        if (direction == null) {
            computeTracedArea();
        }
        if (numberOfPoints < 3) {
            return 0D;
        }
        return direction.magnitude();
    }

    /** Find this contour's traced area as a normal vector */
    Vector3D getDirection() {
        if (direction == null) {
            computeTracedArea();
        }
        return direction;
    }

    /** calculate the centroid (arithmetic average) of all of the points */
    private void computeCentroid() throws UndefinedVectorException {
        // An empty contour has no average, hence the exception rather than a division by zero.
        if (numberOfPoints < 1) {
            throw new UndefinedVectorException();
        }
        Vector3D sumTally = new Vector3D(0F, 0F, 0F);
        for (int i = 0; i < numberOfPoints; i++) {
            sumTally = sumTally.add(pts[i]);
        }
        centroid = sumTally.scale(1.0D / (float) numberOfPoints);
    }

    float getComputedLevelnum(final NormalizedVector3D normal) {
        // Gives d of the plane n·p + d = 0 through the first point, so at least one point is
        // needed.
        return -(float) normal.dot(pts[0]);   // -n dot p = d
    }

    /**
     * Get the maximum dot-product magnitude between the contour's normal
     * direction and the vectors from each point to the centroid.
     *
     * @return the maximum absolute dot product found, at least 0
     */
    double getMaxBend() throws UndefinedVectorException, UnnormalizableVectorException {
        // For a contour lying in a plane perpendicular to its area vector, every vector to the
        // centroid lies in that plane, so the result is 0. Larger values mean the points leave
        // that plane.
        final double SHAPE_BEND_THRESHOLD = 0D;
        double maxDot = SHAPE_BEND_THRESHOLD;

        if (centroid == null) {
            computeCentroid();
        }
        if (direction == null) {
            computeTracedArea();
        }
        NormalizedVector3D subjectParallelNV = new NormalizedVector3D(direction);

        for (int i = 0; i < numberOfPoints; i++) {
            final Vector3D centripetal = centroid.subtract(pts[i]);
            final double centripetalMag = centripetal.magnitude();
            if (centripetalMag != 0D) {
                centripetal.scale(1.0D / centripetalMag);
            }
            final double magnitude = StrictMath.abs(subjectParallelNV.dot(centripetal));
            if (magnitude > maxDot) {
                maxDot = magnitude;
            }
        }
        return maxDot;
    }

    /** Compute the traced arc length, including the segment from the last point back to the first */
    double getClosedLength() {
        // For a unit square the closed length is 4 and the open length 3.
        if (numberOfPoints < 2) {
            return 0D;
        }
        double arcLength = 0D;
        for (int i = 1; i < numberOfPoints; i++) {
            arcLength += pts[i].subtract(pts[i - 1]).magnitude();
        }
        arcLength += pts[0].subtract(pts[numberOfPoints - 1]).magnitude();
        return arcLength;
    }

    /** Compute the arc length without connecting end to start */
    double getOpenLength() {
        if (numberOfPoints < 2) {
            return 0D;
        }
        double arcLength = 0D;
        for (int i = 1; i < numberOfPoints; i++) {
            arcLength += pts[i].subtract(pts[i - 1]).magnitude();
        }
        return arcLength;
    }

    /** Computes the area vector as half the sum of the cross products of the triangles fanned out from the first point */
    private void computeTracedArea() {
        // For the unit square (0,0,0),(1,0,0),(1,1,0),(0,1,0), the fans give (0,0,1) twice plus a
        // zero term for the last point, whose wrap index is 0. That sums to area vector (0,0,1),
        // area 1. Its sign follows the point order.
        if (numberOfPoints < 3) {
            direction = new Vector3D(0F, 0F, 0F);
            return;
        }
        Vector3D areaTally = new Vector3D(0F, 0F, 0F);
        for (int i = 1; i < numberOfPoints; i++) {
            final Vector3D p1 = pts[i].subtract(pts[0]);
            final Vector3D p2 = pts[(i + 1) % numberOfPoints].subtract(pts[0]);
            areaTally = areaTally.add(Vector3D.cross_product(p1, p2));
        }
        direction = areaTally.scale(0.5D);
    }

    /**
     * Reverse the order of the points.
     */
    void reverse() {
        // Reversing the order flips the sign of the area vector, so the cached one is dropped.
        direction = null;
        for (int i = numberOfPoints - 1, j = 0; j < i; j++, --i) {
            final Vector3D swapTemp = pts[j];
            pts[j] = pts[i];
            pts[i] = swapTemp;
        }
    }

    boolean readContourData(Reader reader) throws IOException {
        direction = null;

        for (int i = 0; i < numberOfPoints; i++) {
            //parse UCF formatted lines
            StringBuffer num = new StringBuffer();
            // Each line must hold three whitespace-separated numbers. A missing line ends the read
            // with false, keeping points already stored.
            if (!Ucf.readNextLine(reader, num)) {
                return false;
            }

            boolean foundNonSpaceCharacter = false;
            int n;
            for (n = 0;n < num.length(); n++) {
                if (foundNonSpaceCharacter) {
                    if (Character.isWhitespace(num.charAt(n))) {
                        break;  // token edge detected
                    }
                }   //else searching for token
                else if (!Character.isWhitespace(num.charAt(n))) {
                    foundNonSpaceCharacter = true;
                }
            }
            // n is the whitespace after the first token; if at most one character remains from n,
            // two more tokens cannot follow. For "1.0 2.0 3.0", n = 3, num keeps "1.0" and num2
            // gets " 2.0 3.0".
            if (n >= num.length() - 1) {
                return false;
            }

            StringBuffer num2 = new StringBuffer(num.substring(n, num.length()));
            num.delete(n, num.length());

            foundNonSpaceCharacter = false;
            for (n = 0; n < num2.length(); n++) {
                if (foundNonSpaceCharacter) {
                    if (Character.isWhitespace(num2.charAt(n))) {
                        break;  // token edge detected
                    }
                }   //else searching for token
                else if (!Character.isWhitespace(num2.charAt(n))) {
                    foundNonSpaceCharacter = true;
                }
            }
            // For " 2.0 3.0", n = 4, leaving " 2.0" and " 3.0"; parseFloat ignores leading and
            // trailing whitespace. Extra tokens stay in num3 and make parsing fail.
            if (n >= num2.length() - 1) {
                return false;
            }

            StringBuffer num3 = new StringBuffer(num2.substring(n, num2.length()));
            num2.delete(n, num2.length());

            float x, y, z;
            try {
                x = Float.parseFloat(new String(num));
                y = Float.parseFloat(new String(num2));
                z = Float.parseFloat(new String(num3));
            } catch (NumberFormatException e) {
                System.err.println("Corrupt ucf: " + i + " of " + numberOfPoints + " points in the contour had been successfully read");
                return false;
            }
            setNextPoint(new Vector3D(x, y, z));
        }
        return true;
    }

    public Vector3D getMin() {
        // An empty contour returns positive infinity for every coordinate; getMax likewise returns
        // negative infinity.
        float x_s = Float.POSITIVE_INFINITY;
        float y_s = Float.POSITIVE_INFINITY;
        float z_s = Float.POSITIVE_INFINITY;
        for (int i = 0; i < numberOfPoints; i++) {
            if (pts[i].getX() < x_s) {
                x_s = pts[i].getX();
            }
            if (pts[i].getY() < y_s) {
                y_s = pts[i].getY();
            }
            if (pts[i].getZ() < z_s) {
                z_s = pts[i].getZ();
            }
        }
        return new Vector3D(x_s, y_s, z_s);

    }

    public Vector3D getMax() {
        float x_b = Float.NEGATIVE_INFINITY;
        float y_b = Float.NEGATIVE_INFINITY;
        float z_b = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < numberOfPoints; i++) {
            if (pts[i].getX() > x_b) {
                x_b = pts[i].getX();
            }
            if (pts[i].getY() > y_b) {
                y_b = pts[i].getY();
            }
            if (pts[i].getZ() > z_b) {
                z_b = pts[i].getZ();
            }
        }
        return new Vector3D(x_b, y_b, z_b);

    }
}
