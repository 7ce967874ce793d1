import java.io.Serializable;

/**
 * A trace kept independently of any view: its structure label, its plane, the axis looked along
 * (orientation/2) and its points in voxel units of that plane. The first coordinate is the screen
 * column and the second the screen row of the unswapped (even) orientation of the axis.
 * This is what the trace files hold.
 */
public class PermanentPolygon implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int label, plane, axis;
	private final double[] u, v;

	/**
	 * Takes the points of p, drawn under t at the given insets, back to voxel units.
	 */
	PermanentPolygon(LabelledPolygon p, int plane, PositionTracker t, int insetLeft, int insetTop) {
		label = p.getIndex();
		this.plane = plane;
		axis = t.orientation / 2;
		u = new double[p.npoints];
		v = new double[p.npoints];
		for(int k = 0; k < p.npoints; k++) {
			final int sx = p.xpoints[k] - insetLeft;
			final int sy = p.ypoints[k] - insetTop;
			// When flipped, boundsx[0] is the screen width and screen x is counted back from it.
			// With a width of 200 and a scale of 2, sx 0 gives (200-0-1)/2 = 99.5.
			final double column = (t.boundsx[0] == 0 ? sx : t.boundsx[0] - sx - 1) / t.scale_x;
			final double row = (t.boundsy[0] == 0 ? sy : t.boundsy[0] - sy - 1) / t.scale_y;
			// An odd code swaps the display axes, so the values are swapped back. u is always the
			// even orientation's column, and the two codes of one axis store the same trace alike.
			u[k] = t.orientation % 2 == 0 ? column : row;
			v[k] = t.orientation % 2 == 0 ? row : column;
		}
	}

	/** The same trace under another structure label. */
	PermanentPolygon(PermanentPolygon p, int label) {
		this.label = label;
		plane = p.plane;
		axis = p.axis;
		// The point arrays are shared with p, not copied. Nothing here writes them after
		// construction.
		u = p.u;
		v = p.v;
	}

	int getPlane() {
		return plane;
	}

	int getAxis() {
		return axis;
	}

	int getIndex() {
		return label;
	}

	/** The trace in t's screen coordinates plus the insets; null when t looks along another axis. */
	LabelledPolygon getLabelledPolygon(PositionTracker t, int insetLeft, int insetTop) {
		// Points are stored per axis, so a view along another axis cannot show them.
		if(t.orientation / 2 != axis)
			return null;
		LabelledPolygon p = new LabelledPolygon(label);
		for(int k = 0; k < u.length; k++) {
			final double column = (t.orientation % 2 == 0 ? u[k] : v[k]) * t.scale_x;
			final double row = (t.orientation % 2 == 0 ? v[k] : u[k]) * t.scale_y;
			// The 1e-6 keeps a value that should be whole, such as 2.9999999, from flooring one
			// pixel short.
			p.addPoint(insetLeft + (int) Math.floor((t.boundsx[0] == 0 ? column : t.boundsx[0] - 1 - column) + 1e-6),
					insetTop + (int) Math.floor((t.boundsy[0] == 0 ? row : t.boundsy[0] - 1 - row) + 1e-6));
		}
		return p;
	}

	/** As above, and null for another structure. */
	LabelledPolygon getLabelledPolygon(int structure, PositionTracker t, int insetLeft, int insetTop) {
		if(structure != label)
			return null;
		return getLabelledPolygon(t, insetLeft, insetTop);
	}

	/**
	 * The trace as the main window shows it on a plane: null off that plane or axis, and for
	 * another structure when restrictDisplay is set.
	 */
	LabelledPolygon getLabelledPolygon(boolean restrictDisplay, int structure, int plane, PositionTracker t,
			int insetLeft, int insetTop) {
		// The plane is checked first, so restrictDisplay only matters for traces on the shown
		// plane.
		if(plane != this.plane || (restrictDisplay && structure != label))
			return null;
		return getLabelledPolygon(t, insetLeft, insetTop);
	}
}
