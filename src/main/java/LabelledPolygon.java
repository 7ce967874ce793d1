import java.awt.Polygon;

/**
 * A polygon that carries the index of the structure it outlines.
 */
public class LabelledPolygon extends Polygon {
    /**
     * The structure's position in its axis' list; it picks the colour.
     */
    private final int index;

    public LabelledPolygon(int index) {
        super();
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
