/*
 * GUI tests for tracing, editing, erasing, replacing, the magic wand, structures and saving in the
 * main window. Each test starts a new window, loads the volume "a" made by TestVolumes with base
 * 100 into cell 0, drives the canvas and menus with Ui and answers dialogs with Dialogs. The
 * assertions read region (the traces shown on the current plane), permregion (all traces),
 * regionindex (the trace count) and the plane and volume data of ovolume[0].
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The main window, part 2: tracing, editing, erase, replace, wand, structures, saving. */
public class MultiTracerTraceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	MultiTracer mt;
	/**
	 * The volume loaded into cell 0 before each test; the saving tests load it again or hand its
	 * header to TraceWalker.
	 */
	File volume;


	File volume(String name, int base) throws Exception {
		return TestVolumes.volume(tmp.getRoot(), name, base);
	}

	static int value(int x, int y, int z, int base) {
		return TestVolumes.value(x, y, z, base);
	}

	/**
	 * Loads through Dialogs.run so any message is closed, and returns loadVolume's result.
	 */
	boolean load(int cell, File f) throws Exception {
		return Dialogs.run(() -> mt.loadVolume(cell, new String[] {f.getPath()}, false, false, f.getName()), null);
	}

	@Before
	public void start() throws Exception {
		mt = Ui.start();
		volume = volume("a", 100);
		assertTrue(load(0, volume));
	}

	@After
	public void close() throws Exception {
		Ui.close(mt);
	}

	/** A freehand trace of the rectangle (2,2)-(6,5): click, move round, click. */
	void freehandRectangle() throws Exception {
		Ui.freehand(mt.drawingCanvas, new int[][] {{2, 2}, {6, 2}, {6, 5}, {2, 5}}, 2, 3);
	}

	@Test
	public void tracesInEachInputStyle() throws Exception {
		freehandRectangle();
		assertEquals(1, mt.regionindex);
		assertEquals(0, mt.permregion[0].getPlane());
		assertTrue(mt.region[0].contains(4, 3));
		assertTrue(Ui.shows(Ui.picture(mt.drawingCanvas), Color.yellow));
		// the ortho frame looking along y at y = 3 shows where the trace crosses it
		Ui.move(mt.drawingCanvas, 4, 3);
		// Moving over the trace at y = 3 shows that y plane in the first ortho frame, which must
		// then show part of the trace in yellow.
		assertEquals(3, mt.orthoFrame1.tracker.getPlaneNumber());
		assertTrue(Ui.shows(Ui.picture(mt.orthoFrame1), Color.yellow));

		Ui.menu(mt, "View", "Next Plane");
		// region holds only the traces of the plane shown, so plane 1 shows none.
		assertNull(mt.region[0]);
		Ui.menu(mt, "Trace", "Tablet");
		// Tablet mode draws with press, drag and release instead of clicks.
		assertEquals(2, mt.tracification);
		Ui.press(mt.drawingCanvas, 1, 1);
		Ui.drag(mt.drawingCanvas, 5, 1);
		Ui.drag(mt.drawingCanvas, 5, 4);
		Ui.release(mt.drawingCanvas, 5, 4);
		assertEquals(2, mt.regionindex);
		assertEquals(1, mt.permregion[1].getPlane());

		Ui.menu(mt, "View", "Previous Plane");
		assertNotNull(mt.region[0]);
		assertNull(mt.region[1]);
		Ui.menu(mt, "Trace", "Polygon");
		for(int[] p : new int[][] {{1, 1}, {6, 1}, {6, 5}, {1, 5}, {1, 2}})
			Ui.press(mt.drawingCanvas, p[0], p[1]);
		// The fifth press, one voxel from the first, closes the polygon without adding a point, so
		// it keeps four.
		assertEquals(3, mt.regionindex);
		assertEquals(4, mt.region[2].npoints);
		// a second trace of the structure on this plane warns
		assertTrue(Dialogs.answer("OK").contains("more than one trace"));
	}

	@Test
	public void traceAndMergeJoinsTheNewTraceToTheSelectedOne() throws Exception {
		// At five times magnification the canvas coordinates below are pixels, not voxels.
		Ui.menu(mt, "View", "Magnify", "X 5");
		Ui.freehand(mt.drawingCanvas, new int[][] {{5, 5}, {30, 5}, {30, 25}, {5, 25}}, 5, 6);
		final int before = mt.region[0].npoints;
		Ui.menu(mt, "Trace", "Trace And Merge");
		// State 2 waits for the trace to merge; it goes back to 1 once the merge is done.
		assertEquals(2, mt.tracingState.getState());
		// the right edge of the trace is on the screen
		java.awt.Robot robot = new java.awt.Robot();
		java.awt.Point o = mt.drawingCanvas.getLocationOnScreen();
		// Screen pixel (30, 15) lies on the right edge of the first trace; waits until it is
		// painted yellow.
		Ui.waitUntil(() -> robot.getPixelColor(o.x + 30, o.y + 15).equals(Color.yellow));
		// The second trace starts on that edge and extends it to x = 36.
		Ui.freehand(mt.drawingCanvas, new int[][] {{30, 10}, {36, 10}, {36, 20}, {30, 20}}, 30, 20);
		// Merging leaves one trace, now with more points and reaching x = 33.
		assertEquals(1, mt.regionindex);
		assertTrue(mt.region[0].npoints > before);
		assertTrue(mt.region[0].contains(33, 15));
		assertEquals(1, mt.tracingState.getState());
		// the merged outline shows at once: the edge inside it is gone from the screen
		Ui.waitUntil(() -> !robot.getPixelColor(o.x + 30, o.y + 15).equals(Color.yellow));
	}

	private void choose(String mode) throws Exception {
		// Shift opens the point edit popup; the item whose text is mode is clicked, then the popup
		// is hidden.
		Ui.key(mt.drawingCanvas, KeyEvent.VK_SHIFT);
		assertTrue(mt.editPointMenu.isVisible());
		for(java.awt.Component c : mt.editPointMenu.getComponents())
			if(c instanceof JMenuItem && ((JMenuItem) c).getText().equals(mode))
				Ui.on(((JMenuItem) c)::doClick);
		Ui.on(() -> mt.editPointMenu.setVisible(false));
		assertEquals(mode, mt.editPointMode);
	}

	@Test
	public void editsThePointsOfAPolygonTrace() throws Exception {
		Ui.menu(mt, "Trace", "Polygon");
		// a trace on another plane is not shown here, and the point editors pass it by
		Ui.menu(mt, "View", "Next Plane");
		// The polygon on plane 1 is drawn first, so the one on plane 0 becomes region[1] and the
		// editors must pass the first by.
		for(int[] p : new int[][] {{1, 1}, {5, 1}, {5, 4}, {1, 1}})
			Ui.press(mt.drawingCanvas, p[0], p[1]);
		Ui.menu(mt, "View", "Previous Plane");
		for(int[] p : new int[][] {{2, 1}, {6, 1}, {6, 5}, {2, 5}, {2, 1}})
			Ui.press(mt.drawingCanvas, p[0], p[1]);
		assertEquals(4, mt.region[1].npoints);

		// up and left of the vertex (6, 1): the point goes on the top edge
		choose("Add new point");
		// (5, 0) lies above the top edge between (2, 1) and (6, 1), so the new point goes between
		// them: x = 2, 5, 6, 6, 2.
		Ui.press(mt.drawingCanvas, 5, 0);
		assertEquals(5, mt.region[1].npoints);
		assertArrayEquals(new int[] {2, 5, 6, 6, 2}, java.util.Arrays.copyOf(mt.region[1].xpoints, 5));
		choose("Delete point");
		Ui.press(mt.drawingCanvas, 5, 0);
		assertEquals(4, mt.region[1].npoints);
		choose("Move point");
		// Dragging the vertex (6, 5) to (7, 5) leaves x = 2, 6, 7, 2.
		Ui.press(mt.drawingCanvas, 6, 5);
		Ui.drag(mt.drawingCanvas, 7, 5);
		Ui.release(mt.drawingCanvas, 7, 5);
		assertArrayEquals(new int[] {2, 6, 7, 2}, java.util.Arrays.copyOf(mt.region[1].xpoints, 4));
		// The stored trace in permregion changes too, not only the polygon shown.
		assertEquals(7, mt.permregion[1].getLabelledPolygon(mt.tracker, 0, 0).xpoints[2]);
		assertTrue(mt.contoursNeedSaving);
	}

	@Test
	public void erasesInsideAndOutsideATrace() throws Exception {
		freehandRectangle();
		Ui.menu(mt, "Trace", "Erase");
		// Clicking inside the trace zeroes the voxels inside it and leaves (1, 1) outside as it
		// was.
		Ui.press(mt.drawingCanvas, 4, 3);
		short[][] shown = mt.ovolume[0].getPlaneData();
		assertEquals(0, shown[3][4]);
		assertEquals(0, shown[2][2]);
		assertEquals(value(1, 1, 0, 100), shown[1][1]);
		// the erasure reaches the volume when the plane is left
		Ui.menu(mt, "View", "Next Plane");
		// Leaving the plane writes it back: voxel (4, 3) is index 3 * 8 + 4 = 28 of plane 0.
		assertEquals(0, mt.ovolume[0].getVolumeData()[0][0][3 * 8 + 4]);
		Ui.menu(mt, "View", "Previous Plane");
		assertEquals(0, mt.ovolume[0].getPlaneData()[3][4]);

		Ui.menu(mt, "View", "Next Plane");
		Ui.menu(mt, "Trace", "Trace");
		freehandRectangle();
		Ui.menu(mt, "Trace", "Erase");
		// Clicking outside the trace zeroes the outside, (0, 0) and (7, 5), and keeps (4, 3)
		// inside.
		Ui.press(mt.drawingCanvas, 0, 0);
		shown = mt.ovolume[0].getPlaneData();
		assertEquals(0, shown[0][0]);
		assertEquals(0, shown[5][7]);
		assertEquals(value(4, 3, 1, 100), shown[3][4]);
	}

	@Test
	public void replacesATracedRegionFromAnotherCell() throws Exception {
		// Cells 1 and 4 hold the same shape with bases 200 and 300.
		assertTrue(load(1, volume("b", 200)));
		assertTrue(load(4, volume("c", 300)));
		freehandRectangle();
		Ui.menu(mt, "Trace", "Replace");
		// right of the fourth column there is no cell, though cell 5 starts the next row
		Ui.press(mt.drawingCanvas, 4 * 9 + 4, 3);
		assertEquals(value(4, 3, 0, 100), mt.ovolume[0].getPlaneData()[3][4]);
		// cell 2 of the grid starts one cell width (8 + 1) to the right
		Ui.press(mt.drawingCanvas, 9 + 4, 3);
		short[][] shown = mt.ovolume[0].getPlaneData();
		assertEquals(value(4, 3, 0, 200), shown[3][4]);
		assertEquals(value(2, 2, 0, 200), shown[2][2]);
		// Only voxels inside the trace take the other cell's values; (0, 0) keeps base 100.
		assertEquals(value(0, 0, 0, 100), shown[0][0]);
	}

	@Test
	public void theMagicWandTracesAndItsSlidersRedoTheTrace() throws Exception {
		// a block of 500 at x 2..4, y 1..3 on a floor of 100
		File block = TestVolumes.analyze(tmp.getRoot(), "block", 16, true, false, 8, 6, 4,
				TestVolumes.fill(8, 6, 4, c -> c % 1000 >= 2 && c % 1000 <= 4 && (c / 1000) % 6 >= 1 && (c / 1000) % 6 <= 3 ? 500 : 100));
		assertTrue(load(0, block));
		Ui.menu(mt, "Trace", "Magic Wand");
		assertTrue(mt.wandFrame.isVisible());
		// A shift-click starts a wand trace from the value under the cursor, 500.
		Ui.mouse(mt.drawingCanvas, MouseEvent.MOUSE_PRESSED, 3, 2, InputEvent.SHIFT_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK);
		assertEquals(1, mt.regionindex);
		assertEquals(500, mt.ovolume[0].getWandMin());
		assertEquals(500, mt.wandFrame.maximum.getValue());
		java.awt.Rectangle bounds = mt.region[0].getBounds();
		// The outline runs through the centres of voxels 2 to 4 and 1 to 3, giving a 2 by 2
		// rectangle.
		assertEquals(new java.awt.Rectangle(2, 1, 2, 2), bounds);

		Scrollbar min = mt.wandFrame.minimum;
		Ui.on(() -> {
			min.setValue(100);
			// Setting a Scrollbar's value in code sends no AdjustmentEvent, so the event is
			// dispatched by hand to make the wand trace again.
			min.dispatchEvent(new AdjustmentEvent(min, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, 100));
		});
		assertEquals(1, mt.regionindex);
		// With minimum 100 every voxel passes, so the trace covers the whole 7 by 5 plane.
		assertEquals(new java.awt.Rectangle(0, 0, 7, 5), mt.region[0].getBounds());

		Ui.mouse(mt.drawingCanvas, MouseEvent.MOUSE_PRESSED, 3, 2, InputEvent.ALT_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK);
		// An alt-click sets the wand minimum to Integer.MAX_VALUE.
		assertEquals(Integer.MAX_VALUE, mt.ovolume[0].getWandMin());
	}

	@Test
	public void structuresAreAddedRenamedAndShownAlone() throws Exception {
		File named = new File(tmp.getRoot(), "Hippocampus");
		Dialogs.later(Ui.menuAction(mt, "Trace", "Add Structure..."));
		java.awt.Dialog input = Dialogs.waitFor(JOptionPane.class);
		JTextField field = Dialogs.find(input, JTextField.class);
		Ui.on(() -> field.setText(named.getPath()));
		Dialogs.answer("OK");
		Ui.waitUntil(() -> mt.structureNames[0].length == 3);
		assertEquals(named.getPath(), mt.structureNames[0][2]);
		assertEquals(2, mt.structureComboBox.getSelectedIndex());

		// Entering new text in the combo box renames the selected structure in place.
		Ui.on(() -> mt.structureComboBox.setSelectedItem(named.getPath() + "2"));
		assertEquals(named.getPath() + "2", mt.structureNames[0][2]);
		// the selected structure's file is not given to a new one; an unexportable one gets none
		Ui.on(() -> assertFalse(mt.structureComboBox.addStructureName(named.getPath() + "2")));
		Ui.on(() -> assertTrue(mt.structureComboBox.addStructureName("Left unexportable")));
		// The structure that cannot be exported is given no UCF file.
		assertNull(mt.ucfFiles[0][3]);
		Ui.on(() -> mt.structureComboBox.setSelectedIndex(2));

		freehandRectangle();
		assertEquals(2, mt.region[0].getIndex());
		Ui.on(() -> mt.structureComboBox.setSelectedIndex(0));
		Ui.freehand(mt.drawingCanvas, new int[][] {{1, 1}, {3, 1}, {3, 3}}, 1, 2);
		Ui.menu(mt, "Trace", "Show Selected Structure Only");
		assertTrue(mt.restrictDisplay);
		// With only structure 0 selected, the trace of structure 2 in region[0] is hidden.
		assertNull(mt.region[0]);
		assertNotNull(mt.region[1]);
		Ui.on(() -> mt.structureComboBox.setSelectedIndex(2));
		assertNotNull(mt.region[0]);
		assertNull(mt.region[1]);
	}

	@Test
	public void savedTracesLoadBackAndTraceWalkerReadsThem() throws Exception {
		freehandRectangle();
		Ui.on(() -> mt.structureComboBox.setSelectedIndex(1));
		// A trace of structure 1 along column 7.
		Ui.freehand(mt.drawingCanvas, new int[][] {{7, 0}, {7, 5}, {7, 2}}, 7, 1);
		File traces = new File(tmp.getRoot(), "traces");
		Dialogs.later(Ui.menuAction(mt, "File", "Save Traces..."));
		Dialogs.choose(traces, null);
		// Saving runs after the chooser closes; contoursNeedSaving going false shows the save has
		// finished.
		Ui.waitUntil(() -> !mt.contoursNeedSaving);

		File out = new File(tmp.getRoot(), "walked");
		File log = tmp.newFile();
		assertEquals(0, TestVolumes.run(log, "TraceWalker", volume + ".hdr", traces.getPath(), out.getPath()));
		assertTrue(TestVolumes.read(log).contains("were drawn on a"));
		try(DataInputStream d = new DataInputStream(new FileInputStream(out + ".img"))) {
			// Skips the 28 shorts before voxel (4, 3) of plane 0, which lies inside the rectangle
			// and keeps its value.
			d.skipBytes(2 * (3 * 8 + 4));
			assertEquals(value(4, 3, 0, 100), d.readShort());
		}

		// unsaved traces are offered for saving before others are loaded
		Ui.menu(mt, "View", "Next Plane");
		Ui.freehand(mt.drawingCanvas, new int[][] {{1, 1}, {3, 1}, {3, 3}}, 1, 2);
		assertTrue(mt.contoursNeedSaving);
		Dialogs.later(() -> mt.loadTraces(traces));
		// Answering No drops the unsaved trace and loads the two saved ones.
		assertTrue(Dialogs.answer("No").contains("Save the traces first?"));
		Ui.waitUntil(() -> mt.regionindex == 2);
		Ui.menu(mt, "View", "Previous Plane");
		assertTrue(mt.region[0].contains(4, 3));
		assertEquals(1, mt.region[1].getIndex());

		File old = new File(tmp.getRoot(), "old");
		try(ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream(old))) {
			// A stream holding only the double 3.0 is rejected as an older format, and the traces
			// stay as they were.
			o.writeDouble(3.0);
		}
		StringBuilder shown = new StringBuilder();
		Dialogs.run(() -> {
			mt.loadTraces(old);
			return null;
		}, shown);
		assertTrue(shown.toString().contains("older format"));
		assertEquals(2, mt.regionindex);

		// A volume with five planes instead of four; its traces are refused as not matching.
		File other = TestVolumes.analyze(tmp.getRoot(), "other", 16, true, false, 8, 6, 5, TestVolumes.fill(8, 6, 5, c -> 1));
		assertTrue(load(0, other));
		shown.setLength(0);
		Dialogs.run(() -> {
			mt.loadTraces(traces);
			return null;
		}, shown);
		assertTrue(shown.toString().contains("does not match"));
		assertEquals(2, mt.regionindex);
	}

	@Test
	public void savesTheEditedVolumeAndPicturesAsTiff() throws Exception {
		freehandRectangle();
		Ui.menu(mt, "Trace", "Erase");
		Ui.press(mt.drawingCanvas, 4, 3);
		File saved = new File(tmp.getRoot(), "edited.hdr");
		Dialogs.later(Ui.menuAction(mt, "File", "Save Volume..."));
		Dialogs.choose(saved, null);
		File img = new File(tmp.getRoot(), "edited.img");
		// The header is complete at 348 bytes, the size of an Analyze header.
		Ui.waitUntil(() -> new File(tmp.getRoot(), "edited.hdr").length() == 348);
		try(DataInputStream d = new DataInputStream(new FileInputStream(img))) {
			d.skipBytes(2 * (3 * 8 + 4));
			// Voxel (4, 3), erased before the save, is 0.
			assertEquals(0, d.readShort());
			d.skipBytes(2 * 2);
			// After skipping two shorts the read reaches index 31, voxel (7, 3), which lies
			// outside the trace and keeps its value.
			assertEquals(value(7, 3, 0, 100), d.readShort());
		}

		BufferedImage view = saveTiff(() -> Ui.menuAction(mt, "File", "Save View As TIFF...").run(), "view.tif");
		assertEquals(8, view.getWidth());
		// The trace corner (2, 2) is yellow in the saved view.
		assertEquals(Color.yellow.getRGB(), view.getRGB(2, 2));
		BufferedImage ortho = saveTiff(Ui.menuAction(mt.orthoFrame1, "File", "Save As TIFF"), "ortho.tif");
		assertEquals(mt.orthoFrame1.tracker.getWidth() + mt.orthoFrame1.getInsets().left, ortho.getWidth());
		// a file that cannot be opened, or a disk that is full, is reported
		File full = new File(tmp.getRoot(), "full.tif");
		java.nio.file.Files.createSymbolicLink(full.toPath(), java.nio.file.Paths.get("/dev/full"));
		// A path in a folder that does not exist and a link to /dev/full must each report that the
		// picture was not saved.
		for(File bad : new File[] {new File(tmp.getRoot(), "none/ortho.tif"), full}) {
			Dialogs.later(Ui.menuAction(mt.orthoFrame2, "File", "Save As TIFF"));
			Dialogs.choose(bad, null);
			assertTrue(Dialogs.answer("OK").contains("not saved"));
		}

		// Loading two channels into cell 0 gives the volume a graph frame to save.
		assertTrue(load(0, volume) && Dialogs.run(() -> mt.loadVolume(0, new String[] {volume.getPath(), volume.getPath()}, false, false, "two"), null));
		BufferedImage graph = saveTiff(Ui.menuAction(mt.ovolume[0].graphFrame, "File", "Save TIFF..."), "graph.tif");
		assertEquals(mt.ovolume[0].graphFrame.getWidth(), graph.getWidth());
	}

	private BufferedImage saveTiff(Runnable action, String name) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Dialogs.later(action);
		Dialogs.choose(f, null);
		// Waits until the file has content before reading it back as an image.
		Ui.waitUntil(() -> f.length() > 0);
		BufferedImage img = ImageIO.read(f);
		assertNotNull(img);
		return img;
	}
}
