/*
 * GUI tests for the main window's commands to add traces from a file, paste a trace, select a
 * whole plane, export UCF files, run the contour analyzers and clear planes. Each test starts a
 * new window through Ui.start and loads an 8 by 6 by 4 volume whose voxels are 100 + x, then
 * drives menus, dialogs and the drawing canvas with the Ui and Dialogs helpers and checks the
 * window's trace and structure fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The main window, part 3: add traces, paste, select all, UCF export, analyzers, clearing. */
public class MultiTracerToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	MultiTracer mt;

	@Before
	public void start() throws Exception {
		// A new window for each test, closed again in close.
		mt = Ui.start();
		// The lambda reads x as c % 1000, so every voxel in a row holds 100 + x; voxel x = 1 is
		// 101.
		File v = TestVolumes.analyze(tmp.getRoot(), "a", 16, true, false, 8, 6, 4, TestVolumes.fill(8, 6, 4, c -> 100 + c % 1000));
		assertTrue(Dialogs.run(() -> mt.loadVolume(0, new String[] {v.getPath()}, false, false, "a"), null));
	}

	@After
	public void close() throws Exception {
		Ui.close(mt);
	}

	/** A freehand 2x2 square with its corner at (2, 2). */
	void square() throws Exception {
		// The corners (2, 2) and (4, 4) make a 2 by 2 square, area 4.
		Ui.freehand(mt.drawingCanvas, new int[][] {{2, 2}, {4, 2}, {4, 4}, {2, 4}}, 2, 3);
	}

	/** Squares on planes 0, 1 and 2 of the structure renamed to a file in the test folder. */
	void threeSquares() throws Exception {
		// Naming the structure by a path in the test folder puts its UCF file there.
		Ui.on(() -> mt.structureComboBox.setSelectedItem(new File(tmp.getRoot(), "Caudate").getPath()));
		for(int plane = 0; plane < 3; plane++) {
			square();
			Ui.menu(mt, "View", "Next Plane");
		}
	}

	@Test
	public void addsTheTracesOfAnotherFileKeepingTheirStructures() throws Exception {
		square();
		File traces = new File(tmp.getRoot(), "traces");
		Ui.on(() -> mt.saveTraces(traces));
		// Renames the selected structure, so the structure of the added trace can no longer match
		// an existing name.
		Ui.on(() -> mt.structureComboBox.setSelectedItem(new File(tmp.getRoot(), "Renamed").getPath()));
		Dialogs.later(Ui.menuAction(mt, "File", "Add Traces..."));
		JFileChooser chooser = Dialogs.find(Dialogs.waitFor(JFileChooser.class), JFileChooser.class);
		Ui.on(() -> chooser.setSelectedFile(traces));
		JTextField version = Dialogs.find((java.awt.Container) chooser.getAccessory(), JTextField.class);
		assertEquals("4.0", version.getText());
		// Selecting the file in the chooser must not leave it open; openHandles counts links to it
		// in /proc/self/fd.
		assertEquals(0, openHandles(traces));
		Ui.on(chooser::approveSelection);
		assertTrue(Dialogs.answer("OK").contains("1 traces added from a"));
		// The trace already drawn plus the one added from the file.
		assertEquals(2, mt.regionindex);
		assertEquals(3, mt.structureNames[0].length);
		assertEquals("Structure", mt.structureNames[0][2]);
		// The added trace gets the new structure slot 2.
		assertEquals(2, mt.permregion[1].getIndex());
		assertEquals(3, mt.structureComboBox.getItemCount());
	}

	/** How many of this program's open files are f (Linux lists them in /proc/self/fd). */
	static long openHandles(File f) throws Exception {
		// Resolves the real path, because the links in /proc/self/fd name real paths and the test
		// folder may sit behind a symbolic link.
		java.nio.file.Path real = f.toPath().toRealPath();
		try(java.util.stream.Stream<java.nio.file.Path> fds = java.nio.file.Files.list(java.nio.file.Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					// A descriptor that closes while the list is read makes readSymbolicLink fail;
					// it is simply not counted.
					return java.nio.file.Files.readSymbolicLink(fd).equals(real);
				} catch(Exception e) {
					return false;
				}
			}).count();
		}
	}

	@Test
	public void pastesTheSelectedTraceOntoThePlaneShown() throws Exception {
		square();
		Ui.menu(mt, "View", "Next Plane");
		Ui.on(() -> mt.structureComboBox.setSelectedIndex(1));
		Ui.menu(mt, "Trace", "Paste Selected Trace");
		assertEquals(2, mt.regionindex);
		// The copy lands on plane 1, the plane shown, with the selected structure 1.
		assertEquals(1, mt.permregion[1].getPlane());
		assertEquals(1, mt.region[1].getIndex());
		assertTrue(mt.region[1].contains(3, 3));
		Ui.menu(mt, "Trace", "Paste Selected Trace");
		// Pasting a second trace of that structure onto the same plane brings up the warning with
		// its check box.
		tick(Dialogs.waitFor(JCheckBox.class));
		assertFalse(mt.warnAboutMultipleTraces);
	}

	private void tick(java.awt.Dialog warning) throws Exception {
		JCheckBox dontShow = Dialogs.find(warning, JCheckBox.class);
		Ui.on(dontShow::doClick);
		Dialogs.answer("OK");
	}

	@Test
	public void selectsTheWholePlane() throws Exception {
		Ui.menu(mt, "View", "Flip Display Horizontal");
		Ui.menu(mt, "View", "Flip Display Vertical");
		Ui.menu(mt, "Trace", "Select All");
		assertEquals(1, mt.regionindex);
		// The 8 by 6 plane's outline runs from voxel 0 to 7 and 0 to 5, so the bounds are 7 by 5
		// in either flip.
		assertEquals(new java.awt.Rectangle(0, 0, 7, 5), mt.region[0].getBounds());
		// the same voxels unflipped
		Ui.menu(mt, "View", "Flip Display Horizontal");
		Ui.menu(mt, "View", "Flip Display Vertical");
		assertEquals(new java.awt.Rectangle(0, 0, 7, 5), mt.region[0].getBounds());
		Ui.menu(mt, "Trace", "Select All");
		tick(Dialogs.waitFor(JCheckBox.class));
		assertFalse(mt.warnAboutMultipleTraces);
	}

	@Test
	public void exportsEachStructureToItsUcfFile() throws Exception {
		threeSquares();
		Dialogs.later(Ui.menuAction(mt, "File", "Export UCF"));
		assertTrue(Dialogs.answer("OK").contains("Caudate.ucf"));
		Ucf ucf = new Ucf(new File(tmp.getRoot(), "Caudate.ucf"));
		assertTrue(ucf.isValid());
		// Three 2 by 2 squares on planes 0, 1 and 2: area 3 * 4 = 12, and the top plane is z = 2.
		assertEquals(12, ucf.getArea(), 1e-6);
		assertEquals(2, ucf.getMax().getZ(), 0);
	}

	private JTable table(String title) throws Exception {
		// Only a visible frame with exactly this title counts.
		for(Frame f : Frame.getFrames())
			if(f instanceof JFrame && f.getTitle().equals(title) && f.isVisible())
				return Dialogs.find(((JFrame) f).getContentPane(), JTable.class);
		throw new AssertionError("no " + title);
	}

	@Test
	public void theContourAnalyzersMeasureEveryStructure() throws Exception {
		threeSquares();
		Ui.menu(mt, "Tools", "Contour Analyzer");
		JTable volumes = table("Contour Analyzer");
		// The analyzer lists six rows; row 1 has no traces and reports NaN.
		assertEquals(6, volumes.getRowCount());
		assertTrue(((String) volumes.getValueAt(0, 0)).endsWith("Caudate"));
		assertEquals(12.0, (Double) volumes.getValueAt(0, 1), 1e-6);
		assertEquals(8.0, (Double) volumes.getValueAt(0, 2), 1e-6);
		assertEquals(8.0, (Double) volumes.getValueAt(0, 3), 1e-6);
		assertEquals(4.0, (Double) volumes.getValueAt(0, 7), 0);
		assertTrue(Double.isNaN((Double) volumes.getValueAt(1, 1)));

		Ui.menu(mt, "Tools", "Contour Analyzer 2D");
		JTable planes = table("Contour Analyzer 2D");
		assertEquals(2, planes.getRowCount());
		assertEquals(12.0, (Double) planes.getValueAt(0, 1), 1e-6);
		assertEquals(18.0, (Double) planes.getValueAt(0, 2), 1e-6);
		assertEquals(24.0, (Double) planes.getValueAt(0, 3), 1e-6);
	}

	@Test
	public void clearsToTheEndAndFromTheStart() throws Exception {
		Ui.menu(mt, "View", "Next Plane");
		Ui.menu(mt, "View", "Next Plane");
		// Clears from the plane shown, plane 2, to the last plane.
		Ui.menu(mt, "Tools", "Clear To End");
		short[][][] v = mt.ovolume[0].getVolumeData();
		// Planes 2 and 3 are zeroed; index 47 is the last voxel of a 48-voxel plane.
		assertEquals(0, v[0][3][5] + v[0][2][47]);
		// Plane 1 keeps voxel x = 1, value 101.
		assertEquals(101, v[0][1][1]);
		assertEquals(0, mt.ovolume[0].getPlaneData()[0][0]);
		Ui.menu(mt, "View", "Previous Plane");
		Ui.menu(mt, "View", "Previous Plane");
		// Clearing from the start up to plane 0, the plane shown, leaves plane 1 untouched.
		Ui.menu(mt, "Tools", "Clear From Start");
		assertEquals(0, v[0][0][1]);
		assertEquals(101, v[0][1][1]);
	}
}
