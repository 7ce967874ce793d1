/*
 * Tests PositionTracker geometry and PermanentPolygon traces against H, a 16-bit header of 5 by 4
 * by 3 voxels. The tracker tests check, for each of the six orientations, the plane size, the
 * screen size at a magnification, where flipped bounds start, and a plane number taken over from
 * another tracker. The trace tests draw a polygon in one view and read it back through other
 * trackers, magnifications and insets. They also pass an array of traces, null slot included,
 * through object streams.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

/** The views of a display slot and the traces kept independently of them. */
public class TraceGeometryTest {
	static final Header2 H = new Header2((short) 16, (short) 5, (short) 4, (short) 3, 1f, 1f, 1f);

	@Test
	public void planeSizesFlipsAndPlanesOfATracker() {
		// One entry per orientation 0 to 5, giving every order of the axes 5, 4, 3.
		int[][] dims = {{5, 4, 3}, {4, 5, 3}, {5, 3, 4}, {3, 5, 4}, {4, 3, 5}, {3, 4, 5}};
		for(int o = 0; o < 6; o++) {
			PositionTracker t = new PositionTracker(H, 0, o, false, false, false, 2, null);
			assertArrayEquals("orientation " + o, dims[o], new int[] {t.x_dim, t.y_dim, t.z_dim});
			// Screen size is magnification 2 times the plane size.
			assertEquals(2 * dims[o][0], t.getWidth());
			assertEquals(2 * dims[o][1], t.getHeight());
			assertEquals(0, t.boundsx[0] + t.boundsy[0]);
		}
		PositionTracker flipped = new PositionTracker(H, 0, 0, true, true, false, 2, null);
		// Flipped both ways at magnification 2, the bounds start at the far edge: 2 × 5 = 10 and 2
		// × 4 = 8.
		assertEquals(10, flipped.boundsx[0]);
		assertEquals(8, flipped.boundsy[0]);
		flipped.setPlaneNumber(2);
		// A tracker built from another takes over its plane number.
		assertEquals(2, new PositionTracker(H, 0, 0, false, false, false, 1, flipped).getPlaneNumber());
		// the x axis has 5 planes, the y axis only 4
		flipped.changeOrientation(H, 4);
		flipped.setPlaneNumber(4);
		// Orientation 2 has only 4 planes, so plane 4 from orientation 4 becomes the last plane,
		// 3.
		assertEquals(3, new PositionTracker(H, 0, 2, false, false, false, 1, flipped).getPlaneNumber());
	}

	@Test
	public void aTraceIsReadBackThroughAnyViewOfItsAxis() {
		// drawn at insets (7, 9), flipped horizontally, magnification 2 (screen width 10)
		PositionTracker drawn = new PositionTracker(H, 0, 0, true, false, false, 2, null);
		LabelledPolygon p = new LabelledPolygon(1);
		p.addPoint(7 + 10 - 1 - 2, 9 + 4);   // voxel column 1, row 2
		p.addPoint(7 + 10 - 1 - 8, 9 + 6);   // voxel column 4, row 3
		PermanentPolygon pp = new PermanentPolygon(p, 2, drawn, 7, 9);
		assertEquals(2, pp.getPlane());
		// Read back through the drawing tracker with no insets, columns 1 and 4 give 10 − 1 − 2 =
		// 7 and 10 − 1 − 8 = 1.
		assertArrayEquals(new int[] {7, 1}, java.util.Arrays.copyOf(pp.getLabelledPolygon(drawn, 0, 0).xpoints, 2));

		PositionTracker read = new PositionTracker(H, 0, 0, false, false, false, 3, null);
		LabelledPolygon back = pp.getLabelledPolygon(read, 1, 1);
		assertEquals(1, back.getIndex());
		// At magnification 3 with inset 1, columns 1 and 4 become 1 + 3 and 1 + 12, rows 2 and 3
		// become 1 + 6 and 1 + 9.
		assertArrayEquals(new int[] {1 + 3, 1 + 12}, java.util.Arrays.copyOf(back.xpoints, 2));
		assertArrayEquals(new int[] {1 + 6, 1 + 9}, java.util.Arrays.copyOf(back.ypoints, 2));
		// the swapped view of the same axis puts rows across
		LabelledPolygon swapped = pp.getLabelledPolygon(new PositionTracker(H, 0, 1, false, false, false, 1, null), 0, 0);
		assertArrayEquals(new int[] {2, 3}, java.util.Arrays.copyOf(swapped.xpoints, 2));

		// Orientation 2 looks along another axis, so it has no view of this trace.
		assertNull(pp.getLabelledPolygon(new PositionTracker(H, 0, 2, false, false, false, 3, null), 0, 0));
		assertNull(pp.getLabelledPolygon(0, read, 0, 0));
		// The overloads that also take a plane number give no trace for plane 0 and a trace for
		// plane 1.
		assertNotNull(pp.getLabelledPolygon(1, read, 0, 0));
		assertNull(pp.getLabelledPolygon(false, 1, 1, read, 0, 0));
		assertNotNull(pp.getLabelledPolygon(false, 0, 2, read, 0, 0));
		assertNull(pp.getLabelledPolygon(true, 0, 2, read, 0, 0));
	}

	@Test
	public void tracesWithGapsSurviveAnObjectStream() throws Exception {
		LabelledPolygon p = new LabelledPolygon(0);
		p.addPoint(1, 2);
		PositionTracker t = new PositionTracker(H, 0, 0, false, false, false, 1, null);
		// The null slot checks that gaps in a trace array survive the round trip.
		PermanentPolygon[] traces = {new PermanentPolygon(p, 1, t, 0, 0), null};
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try(ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(traces);
		}
		PermanentPolygon[] back = (PermanentPolygon[]) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertNull(back[1]);
		assertEquals(1, back[0].getPlane());
		// After deserializing, the point (1, 2) reads back unchanged through the same unflipped
		// tracker.
		assertEquals(2, back[0].getLabelledPolygon(t, 0, 0).ypoints[0]);
	}
}
