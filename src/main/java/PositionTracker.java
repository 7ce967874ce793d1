/**
 * The view of one display slot: which axis is looked along (orientation), which plane is shown,
 * the flips and the magnification, and from these the size of a plane in voxels and on screen.
 * Orientation codes: axis = orientation/2 (0 = z, 1 = y, 2 = x); an odd code swaps the display
 * axes. The swap argument of the constructor is that same swap; the odd codes carry it.
 */
public class PositionTracker {
	/** plane size in voxels (screen column, screen row) and the number of planes */
	short x_dim, y_dim, z_dim;
	int orientation;
	/** screen pixels per voxel */
	double scale_x, scale_y;
	/** [0] is the screen edge where voxel 0 lies: the screen width or height when flipped, else 0 */
	int[] boundsx = new int[2], boundsy = new int[2];

	private int zoomstyle;
	private boolean flipx, flipy;
	private double magnification;
	private short plane = 0;

	PositionTracker(Header2 h, int zoomstyle, int orientation, boolean flipx, boolean flipy, boolean swap,
			double magnification, PositionTracker previous) {
		this.zoomstyle = zoomstyle;
		this.flipx = flipx;
		this.flipy = flipy;
		this.magnification = magnification;
		setDimensions(h, orientation);
		// The plane shown before is kept, clamped to this view's plane count.
		if(previous != null)
			setPlaneNumber(previous.getPlaneNumber());
	}

	private void setDimensions(Header2 h, int orientation) {
		this.orientation = orientation;
		short[] dims;
		switch(orientation) {
		// Order is screen column, screen row, planes. With a 256x128x40 header, code 4 gives 128
		// columns (y), 40 rows (z) and 256 planes (x).
		case 1: dims = new short[] {h.y_dim, h.x_dim, h.z_dim}; break;
		case 2: dims = new short[] {h.x_dim, h.z_dim, h.y_dim}; break;
		case 3: dims = new short[] {h.z_dim, h.x_dim, h.y_dim}; break;
		case 4: dims = new short[] {h.y_dim, h.z_dim, h.x_dim}; break;
		case 5: dims = new short[] {h.z_dim, h.y_dim, h.x_dim}; break;
		default: dims = new short[] {h.x_dim, h.y_dim, h.z_dim}; break;
		}
		x_dim = dims[0];
		y_dim = dims[1];
		z_dim = dims[2];
		// The plane count may shrink with a new axis, so the plane is clamped again. The scale
		// comes after because the bounds depend on the new sizes.
		setPlaneNumber(plane);
		setScale();
	}

	/** Zoom style 0, the only one, shows a voxel as magnification screen pixels. */
	private void setScale() {
		scale_x = magnification;
		scale_y = magnification;
		// 100 voxels at magnification 2 give a width of 200. Flipped, voxel 0 lies at 200.
		boundsx[0] = flipx ? getWidth() : 0;
		boundsx[1] = flipx ? 0 : getWidth();
		boundsy[0] = flipy ? getHeight() : 0;
		boundsy[1] = flipy ? 0 : getHeight();
	}

	short getPlaneNumber() {
		return plane;
	}

	/** Moves to a plane, clamped to 0..z_dim-1. */
	void setPlaneNumber(int p) {
		// With z_dim 0 the min gives -1 and the max lifts it to 0.
		plane = (short) Math.max(0, Math.min(p, z_dim - 1));
	}

	int getWidth() {
		return (int) Math.round(x_dim * scale_x);
	}

	int getHeight() {
		return (int) Math.round(y_dim * scale_y);
	}

	int getOrientation() {
		return orientation;
	}

	boolean changeOrientation(Header2 h, int o) {
		if(o == orientation)
			return false;
		setDimensions(h, o);
		return true;
	}

	boolean changeZoomstyle(Header2 h, int z) {
		if(z == zoomstyle)
			return false;
		zoomstyle = z;
		setDimensions(h, orientation);
		return true;
	}

	/**
	 * Each change method returns false, doing nothing, when the value is already set.
	 */
	boolean changeFlipx(boolean f) {
		if(f == flipx)
			return false;
		flipx = f;
		setScale();
		return true;
	}

	boolean changeFlipy(boolean f) {
		if(f == flipy)
			return false;
		flipy = f;
		setScale();
		return true;
	}

	boolean changeMagnification(double m) {
		if(m == magnification)
			return false;
		magnification = m;
		setScale();
		return true;
	}
}
