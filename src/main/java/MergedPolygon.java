/**
 * Splices polygon p2 into polygon p1 under p1's index. Each end of p2 is paired with the nearest
 * vertex of p1 by Euclidean distance, with the first index winning ties. When the paired vertices
 * are fewer than npoints/2 apart, p2 replaces the p1 points strictly between them and is reversed
 * if its end pairs with the lower index. Otherwise p2 is followed only by the p1 stretch between
 * the pairs. With npoints 10, pairs 2 and 5 give p1[0..2], p2, p1[5..9]; pairs 2 and 7 give
 * reversed p2, then p1[2..7]. Pairs on one vertex copy p1 unchanged.
 */
public class MergedPolygon extends LabelledPolygon {
    MergedPolygon(LabelledPolygon p1, LabelledPolygon p2) {
        super(p1.getIndex());

        // skip trailing points of p2 that repeat its first point
        int endIndex2=p2.npoints-1;
        while (endIndex2>=0 &&
                p2.xpoints[endIndex2]==p2.xpoints[0] &&
                p2.ypoints[endIndex2]==p2.ypoints[0])
            --endIndex2;

        int [] index1 = new int[2];
        int [] xs = new int[2];
        int [] ys = new int[2];

        xs[0]=p2.xpoints[0]; ys[0]=p2.ypoints[0];
        xs[1]=p2.xpoints[endIndex2]; ys[1]=p2.ypoints[endIndex2];

        // find the points of p1 closest to the two ends of p2
        for (byte i=0; i<2; ++i) {
            index1[i]=0;
            int dx = p1.xpoints[0] - xs[i];
            int dy = p1.ypoints[0] - ys[i];
            double mindist = Math.sqrt((double) dx * dx + (double) dy * dy);
            for (int j=1; j<p1.npoints; ++j) {
                dx = p1.xpoints[j] - xs[i];
                dy = p1.ypoints[j] - ys[i];
                double d = Math.sqrt((double) dx * dx + (double) dy * dy);
                if (d < mindist) {
                    mindist = d;
                    index1[i] = j;
                }
            }
        }

        if ((index1[1]>index1[0]) && ((index1[1]-index1[0])<p1.npoints/2) ) {
            for (int i=0; i<=index1[0]; ++i)
                addPoint(p1.xpoints[i], p1.ypoints[i]);
            for (int i=0; i<=endIndex2; ++i)
                addPoint(p2.xpoints[i], p2.ypoints[i]);
            for (int i=index1[1]; i<p1.npoints; ++i)
                addPoint(p1.xpoints[i], p1.ypoints[i]);
        }
        else if ((index1[0]>index1[1]) && ((index1[0]-index1[1])<p1.npoints/2) ) {
            for (int i=0; i<=index1[1]; ++i)
                addPoint(p1.xpoints[i], p1.ypoints[i]);
            for (int i=endIndex2; i>=0; --i)
                addPoint(p2.xpoints[i], p2.ypoints[i]);
            for (int i=index1[0]; i<p1.npoints; ++i)
                addPoint(p1.xpoints[i], p1.ypoints[i]);
        }
        else if ((index1[1]>index1[0]) && ((index1[1]-index1[0])>=p1.npoints/2) ) {
            for (int i=endIndex2; i>=0; --i)
                addPoint(p2.xpoints[i], p2.ypoints[i]);
            for (int i=index1[0]; i<=index1[1]; ++i)
                addPoint(p1.xpoints[i], p1.ypoints[i]);
        }
        else if ((index1[0]>index1[1]) && ((index1[0]-index1[1])>=p1.npoints/2) ) {
            for (int i=0; i<=endIndex2; ++i)
                addPoint(p2.xpoints[i], p2.ypoints[i]);
            for (int i=index1[1]; i<=index1[0]; ++i)
                addPoint(p1.xpoints[i], p1.ypoints[i]);
        }
        else { // degenerate case i.e. index1[0]==index1[1]
            for (int i=0; i<p1.npoints; ++i)
                addPoint(p1.xpoints[i], p1.ypoints[i]);
        }
    }
}
