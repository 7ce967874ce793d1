/*
 * Tests the MultiTracer main window by driving it through the Ui and Dialogs helpers: start opens
 * a fresh window before each test and close shuts it after. Each test writes small volumes with
 * TestVolumes into a temporary folder and loads them into display cells, either directly with
 * loadVolume or through the File menu's chooser. It then checks the loaded flags, the plane data,
 * the rendered pixels, the ortho frames, the point area and the clipboard. Expected voxels come
 * from value, so value(3, 2, 1, 100) is 100 + 30 + 200 + 1000 = 1330.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/** The main window, part 1: start, open volumes, view them, the cursor, contrast. */
public class MultiTracerViewTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The window under test, replaced before each test by start and closed after it.
	 */
	MultiTracer mt;


	File volume(String name, int base) throws Exception {
		// Files go into the rule's temporary folder, so each test starts without files from
		// earlier tests.
		return TestVolumes.volume(tmp.getRoot(), name, base);
	}

	static int value(int x, int y, int z, int base) {
		return TestVolumes.value(x, y, z, base);
	}

	boolean load(int cell, File... files) throws Exception {
		// At least one file is needed, because the name passed to loadVolume comes from files[0];
		// the paths of all the files go to the same cell.
		String[] names = new String[files.length];
		for(int i = 0; i < files.length; i++)
			names[i] = files[i].getPath();
		// The null stands where aFileThatCannotBeReadGivesAMessage passes a StringBuilder to
		// gather dialog text.
		return Dialogs.run(() -> mt.loadVolume(cell, names, false, false, files[0].getName()), null);
	}

	@Before
	public void start() throws Exception {
		mt = Ui.start();
	}

	@After
	public void close() throws Exception {
		Ui.close(mt);
	}

	@Test
	public void startsWithTheGridTheToolsAndTheOrthoFrames() throws Exception {
		assertTrue(mt.isShowing());
		for(String menu : new String[] {"File", "View", "Trace", "Tools"})
			assertNotNull(Ui.item(mt, menu));
		assertSame(mt.ovolume, mt.orthoFrame1.ovolume);
		assertSame(mt.ovolume, mt.orthoFrame2.ovolume);
		assertTrue(mt.structureComboBox.isShowing());
		assertTrue(mt.scalingPane.isShowing());
		assertTrue(mt.pointArea.isShowing());
		// with nothing shown the ortho frames have no picture to save and ask for no file
		Dialogs.later(Ui.menuAction(mt.orthoFrame1, "File", "Save As TIFF"));
		Dialogs.later(Ui.menuAction(mt.orthoFrame2, "File", "Save As TIFF"));
		Ui.on(() -> {
		});
		// No JFileChooser may be showing after both ortho frames' Save As TIFF actions.
		assertNull(Dialogs.showing(JFileChooser.class));
		File a = volume("a", 100);
		assertTrue(load(0, a));
		assertTrue(load(15, a));
		BufferedImage shown = Ui.picture(mt.drawingCanvas);
		assertEquals(mt.ovolume[0].im[0].getRGB(2, 1), shown.getRGB(2, 1));
		// Cell 15 sits at column 3, row 3 of the grid, each cell taking 9 by 7 pixels for an 8 by
		// 6 plane, so its voxel (2, 1) lands at (29, 22).
		assertEquals(mt.ovolume[15].im[0].getRGB(2, 1), shown.getRGB(3 * 9 + 2, 3 * 7 + 1));
		assertTrue(mt.orthoFrame1.isShowing());
		assertTrue(mt.orthoFrame2.isShowing());
	}

	/** Opens a file into a cell through the chooser, with the filter named. */
	private JFileChooser open(int cell, File f, String filter) throws Exception {
		// Menu items number cells from 1, so cell 0 is item "1".
		Dialogs.later(Ui.menuAction(mt, "File", "Open Into Cell", Integer.toString(cell + 1)));
		return Dialogs.choose(f, filter);
	}

	private void waitUntil(java.util.function.BooleanSupplier condition) throws Exception {
		// Polls up to 300 times at 20 ms, about six seconds. A JOptionPane showing meanwhile, such
		// as a load error, ends the test with the text from Dialogs.answer, so the test does not
		// just wait for its time to run out.
		for(int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			if(Dialogs.showing(JOptionPane.class) != null)
				throw new AssertionError(Dialogs.answer("OK"));
			Thread.sleep(20);
		}
		Ui.waitUntil(condition);
	}

	@Test
	public void opensAnalyzeMincImageJAndChannelFiles() throws Exception {
		File a = volume("a", 100);
		JFileChooser chooser = open(0, new File(a + ".hdr"), "ANALYZE (.hdr, .hdr.gz)");
		waitUntil(() -> mt.ofileisloaded[0]);
		// The chooser's accessory holds the dimension fields of the chosen ANALYZE header; its x
		// field shows 8 for the 8 by 6 by 4 volume.
		JTextField xdim = Dialogs.find(chooser.getAccessory() instanceof java.awt.Container ? (java.awt.Container) chooser.getAccessory() : null, JTextField.class);
		assertEquals("8", xdim.getText());

		// A 16-bit, big-endian, gzip-compressed ANALYZE volume whose voxels are all 5, opened
		// through its .img.gz name and the .img filter.
		File b = TestVolumes.analyze(tmp.getRoot(), "b", 16, true, true, 8, 6, 4, TestVolumes.fill(8, 6, 4, c -> 5));
		open(1, new File(b + ".img.gz"), "ANALYZE (.img, .img.gz)");
		waitUntil(() -> mt.ofileisloaded[1]);
		assertEquals(5, mt.ovolume[1].getPlaneData()[0][0]);

		// 192 is 8 × 6 × 4, one short per voxel of the MINC volume.
		short[] ones = new short[192];
		java.util.Arrays.fill(ones, (short) 1);
		File minc = TestVolumes.minc(tmp.getRoot(), "c.mnc", 8, 6, 4, new double[] {1, 1, 1}, new double[] {0, 0, 0}, ones);
		open(2, minc, "MINC (.mnc)");
		waitUntil(() -> mt.ofileisloaded[2]);

		// Four empty 16-bit slices of 8 by 6, saved as one TIFF stack with ImageJ.
		ij.ImageStack stack = new ij.ImageStack(8, 6);
		for(int z = 0; z < 4; z++)
			stack.addSlice(new ij.process.ShortProcessor(8, 6));
		File tiff = new File(tmp.getRoot(), "d.tif");
		new ij.io.FileSaver(new ij.ImagePlus("d", stack)).saveAsTiffStack(tiff.getPath());
		open(3, tiff, "Any file ImageJ reads");
		waitUntil(() -> mt.ofileisloaded[3]);

		// several files at once are the channels of one volume
		File e = volume("e", 300);
		// Item "5" is cell index 4.
		Dialogs.later(Ui.menuAction(mt, "File", "Open Into Cell", "5"));
		JFileChooser several = Dialogs.find(Dialogs.waitFor(JFileChooser.class), JFileChooser.class);
		Ui.on(() -> {
			// Selecting two headers at once loads them as two channels of one volume, which gets a
			// contrast frame and a graph frame.
			several.setSelectedFiles(new File[] {new File(a + ".hdr"), new File(e + ".hdr")});
			several.approveSelection();
		});
		waitUntil(() -> mt.ofileisloaded[4]);
		assertNotNull(mt.ovolume[4].contrastFrame);
		assertNotNull(mt.ovolume[4].graphFrame);

		// loading into an occupied cell cleans the old volume: its tab goes
		final int tabs = mt.scalingPane.getTabCount();
		DataVolumes old = mt.ovolume[1];
		assertTrue(load(1, a));
		assertEquals(tabs, mt.scalingPane.getTabCount());
		assertEquals(-1, mt.scalingPane.indexOfComponent(old.scalingPanel));
	}

	@Test
	public void opensAUrlAndARawFile() throws Exception {
		assertTrue(load(0, volume("a", 100)));
		// Port 0 lets the system pick a free port, read back from getAddress when the URL is
		// typed.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		ij.ImageStack stack = new ij.ImageStack(8, 6);
		for(int z = 0; z < 4; z++)
			stack.addSlice(new ij.process.ByteProcessor(8, 6));
		File tiff = new File(tmp.getRoot(), "u.tif");
		new ij.io.FileSaver(new ij.ImagePlus("u", stack)).saveAsTiffStack(tiff.getPath());
		server.createContext("/u.tif", exchange -> {
			byte[] body = Files.readAllBytes(tiff.toPath());
			// The exact body length is sent with status 200 before the bytes are written.
			exchange.sendResponseHeaders(200, body.length);
			try(OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		try {
			Dialogs.later(Ui.menuAction(mt, "File", "Open Into Cell", "2"));
			JButton url = Dialogs.find(Dialogs.waitFor(JFileChooser.class), MultiTracer.ChooserURLButton.class);
			// The click goes through Dialogs.later because it opens the JOptionPane waited for
			// next.
			Dialogs.later(url::doClick);
			Dialog input = Dialogs.waitFor(JOptionPane.class);
			JTextField field = Dialogs.find(input, JTextField.class);
			Ui.on(() -> field.setText("http://127.0.0.1:" + server.getAddress().getPort() + "/u.tif"));
			Dialogs.answer("OK");
			waitUntil(() -> mt.ofileisloaded[1]);
			// The served stack was built from ByteProcessor slices, so the loaded header reports 8
			// bits.
			assertEquals(8, mt.ovolume[1].myheader[0].bits);
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}

		File raw = tmp.newFile("r.raw");
		try(FileOutputStream out = new FileOutputStream(raw)) {
			// 8 × 6 × 4 voxels of 2 bytes each is 384 zero bytes.
			out.write(new byte[8 * 6 * 4 * 2]);
		}
		open(2, raw, "Raw volume (ImageJ import dialog)");
		// ImageJ's import dialog: type, then width, height, offset, number of images, gap
		Dialog importDialog = Dialogs.waitFor(TextField.class);
		java.util.List<TextField> fields = new java.util.ArrayList<TextField>();
		collect(importDialog, fields);
		java.awt.Choice type = Dialogs.find(importDialog, java.awt.Choice.class);
		Ui.on(() -> {
			type.select("16-bit Unsigned");
			// Filled in order into the first five text fields that collect finds: width 8, height
			// 6, offset 0, four images, gap 0.
			String[] answers = {"8", "6", "0", "4", "0"};
			for(int i = 0; i < answers.length; i++)
				fields.get(i).setText(answers[i]);
		});
		// When several buttons read OK after trimming, the last one found is used.
		Button ok = null;
		for(Button bt : buttons(importDialog))
			if(bt.getLabel().trim().equals("OK"))
				ok = bt;
		final Button pressOk = ok;
		// An ActionEvent is dispatched straight to the AWT button on the UI thread.
		Ui.on(() -> pressOk.dispatchEvent(new java.awt.event.ActionEvent(pressOk, java.awt.event.ActionEvent.ACTION_PERFORMED, "OK")));
		waitUntil(() -> mt.ofileisloaded[2]);
		// The four images given in the import dialog become the volume's z size.
		assertEquals(4, mt.ovolume[2].myheader[0].z_dim);
	}

	private static void collect(java.awt.Container c, java.util.List<TextField> out) {
		// Depth-first in component order, not descending into a TextField; the order matters
		// because the answers are matched by position.
		for(java.awt.Component child : c.getComponents()) {
			if(child instanceof TextField)
				out.add((TextField) child);
			else if(child instanceof java.awt.Container)
				collect((java.awt.Container) child, out);
		}
	}

	private static java.util.List<Button> buttons(java.awt.Container c) {
		// Same walk as collect, but returns a new list built from the lists of nested containers.
		java.util.List<Button> out = new java.util.ArrayList<Button>();
		for(java.awt.Component child : c.getComponents()) {
			if(child instanceof Button)
				out.add((Button) child);
			else if(child instanceof java.awt.Container)
				out.addAll(buttons((java.awt.Container) child));
		}
		return out;
	}

	@Test
	public void aFileThatCannotBeReadGivesAMessage() throws Exception {
		File bad = tmp.newFile("bad.hdr");
		// A three-byte file named .hdr that the loader cannot read as a header.
		Files.write(bad.toPath(), new byte[] {1, 2, 3});
		StringBuilder shown = new StringBuilder();
		// Passed as the base path without its extension, as the other loads are through getPath on
		// the base file.
		assertFalse(Dialogs.run(() -> mt.loadVolume(0, new String[] {tmp.getRoot() + "/bad"}, false, false, "bad"), shown));
		assertTrue(shown.toString().contains("not loaded"));
		assertFalse(mt.ofileisloaded[0]);
		// The failed load leaves cell 0 usable for a good volume.
		assertTrue(load(0, volume("a", 100)));
	}

	/** Each ortho frame is at least as wide as the labels of its four menus with their margins. */
	private void orthoFramesShowTheirMenus() {
		for(java.awt.Frame f : new java.awt.Frame[] {mt.orthoFrame1, mt.orthoFrame2}) {
			java.awt.MenuBar bar = f.getMenuBar();
			int labels = 0;
			for(int m = 0; m < bar.getMenuCount(); m++)
				labels += f.getFontMetrics(bar.getFont()).stringWidth(bar.getMenu(m).getLabel()) + 20;
			assertEquals(4, bar.getMenuCount());
			assertTrue(f.getTitle() + " is " + f.getWidth() + " wide", f.getWidth() >= labels);
		}
	}

	@Test
	public void viewChangesRefreshEveryCellAndTheOrthoFrames() throws Exception {
		File a = volume("a", 100), b = volume("b", 200);
		assertTrue(load(0, a));
		assertTrue(load(1, b));
		orthoFramesShowTheirMenus();
		Ui.menu(mt, "View", "Next Plane");
		orthoFramesShowTheirMenus();
		// getPlaneData is indexed [y][x], so [2][3] is voxel x 3, y 2 on plane 1 after Next Plane.
		assertEquals(value(3, 2, 1, 100), mt.ovolume[0].getPlaneData()[2][3]);
		assertEquals(value(3, 2, 1, 200), mt.ovolume[1].getPlaneData()[2][3]);
		Ui.menu(mt, "View", "Last Data Plane");
		// The volumes have four planes along z, so the last is 3.
		assertEquals(3, mt.tracker.getPlaneNumber());
		Ui.menu(mt, "View", "First Data Plane");
		assertEquals(0, mt.tracker.getPlaneNumber());
		Ui.menu(mt, "View", "Next Plane");
		Ui.menu(mt, "View", "Previous Plane");
		assertEquals(value(3, 2, 0, 200), mt.ovolume[1].getPlaneData()[2][3]);

		// looking along y: columns x, rows z
		Ui.menu(mt, "View", "Orientation", "Coronal (Y)");
		// Looking along y the plane is 8 wide (x) and 4 high (z), with 6 planes (y).
		assertArrayEquals(new int[] {8, 4, 6}, new int[] {mt.tracker.x_dim, mt.tracker.y_dim, mt.tracker.z_dim});
		// Still plane 0, now y = 0: row 3 is z 3, column 5 is x 5.
		assertEquals(value(5, 0, 3, 200), mt.ovolume[1].getPlaneData()[3][5]);
		assertEquals(4, mt.orthoFrame1.tracker.getOrientation());
		assertEquals(0, mt.orthoFrame2.tracker.getOrientation());
		// Ortho frame 1's im[1] is 6 wide here, the y size of the volume.
		assertEquals(6, mt.orthoFrame1.ovolume[0].im[1].getWidth());

		int left = mt.ovolume[0].im[0].getRGB(0, 1);
		Ui.menu(mt, "View", "Flip Display Horizontal");
		// With 8 columns, flipping moves column 0 to column 7.
		assertEquals(left, mt.ovolume[0].im[0].getRGB(7, 1));
		Ui.menu(mt, "View", "Magnify", "X 2");
		assertEquals(16, mt.ovolume[1].im[0].getWidth());
		Ui.menu(mt, "View", "Interpolation", "Trilinear");
		assertEquals(1, mt.selectedinterp[0]);

		// a width given to an ortho frame stays
		Ui.on(() -> mt.orthoFrame2.setSize(400, mt.orthoFrame2.getHeight()));
		Ui.menu(mt, "View", "Next Plane");
		assertEquals(400, mt.orthoFrame2.getWidth());

		// scrolling moves the grid under the canvas
		Ui.on(() -> {
			// Leaves the canvas about 20 pixels wide so the grid can scroll.
			mt.setSize(mt.getWidth() - mt.drawingCanvas.getWidth() + 20, 300);
			mt.validate();
		});
		Ui.on(() -> mt.scrollPane.hbar.setValue(17));
		assertEquals(17, mt.scrollPane.getHValue());
		// At magnification 2 a cell is 16 pixels plus the gap that made the 9-pixel step earlier,
		// so scrolling by 17 puts cell 1's first pixel at the canvas origin.
		assertEquals(mt.ovolume[1].im[0].getRGB(0, 0), Ui.picture(mt.drawingCanvas).getRGB(0, 0));
	}

	@Test
	public void theCursorMovesTheOrthoPlanesAndShowsTheValues() throws Exception {
		File a = volume("a", 100);
		assertTrue(load(0, a));
		assertTrue(load(5, volume("b", 200)));
		Ui.move(mt.drawingCanvas, 3, 2);
		assertEquals(3, mt.getDX(), 0);
		assertEquals(2, mt.getDY(), 0);
		assertEquals(0, mt.getDZ(), 0);
		// Ortho frame 1 shows the y plane of the cursor (2) and ortho frame 2 the x plane (3).
		assertEquals(2, mt.orthoFrame1.tracker.getPlaneNumber());
		assertEquals(3, mt.orthoFrame2.tracker.getPlaneNumber());
		// Each loaded cell is listed as its number from 1 and its name: cell 0 as "1 a", cell 5 as
		// "6 b".
		assertEquals("x 3  y 2  z 0\n1 a: " + value(3, 2, 0, 100) + "\n6 b: " + value(3, 2, 0, 200), mt.pointArea.getText());

		// the same voxel looked at along x: columns y, rows z
		Ui.menu(mt, "View", "Orientation", "Sagittal (X)");
		Ui.menu(mt, "View", "Next Plane");
		// Along x the screen columns are y and the rows z, so (2, 3) on plane 1 is voxel x 1, y 2,
		// z 3.
		Ui.move(mt.drawingCanvas, 2, 3);
		assertTrue(mt.pointArea.getText().startsWith("x 1  y 2  z 3\n"));
		assertEquals(1, mt.getDZ(), 0);

		Ui.on(() -> mt.pointArea.selectAll());
		javax.swing.AbstractButton copy = Dialogs.button(mt, "Copy");
		Ui.on(copy::doClick);
		assertEquals(mt.pointArea.getText(), Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
	}

	@Test
	public void contrastAndScalingRerenderEveryView() throws Exception {
		File a = volume("a", 100), b = volume("b", 200);
		assertTrue(load(0, a, b));
		DataVolumes channels = mt.ovolume[0];
		// a double-click on the right half of the graph picks the second channel
		GraphFrame graph = channels.graphFrame;
		// A double click, count 2, at three quarters of the graph's width.
		Ui.on(() -> graph.dispatchEvent(new java.awt.event.MouseEvent(graph, java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0,
				graph.getWidth() * 3 / 4, graph.getHeight() / 2, 2, false, java.awt.event.MouseEvent.BUTTON1)));
		assertEquals(value(3, 2, 0, 200), channels.getPlaneData()[2][3]);
		// the ortho frame looking along y shows plane y = 0 of the blend too: columns x, rows z
		assertEquals(value(3, 0, 2, 200), channels.im[1].getDataArray()[2][3] & 0xffff);
		int before = channels.im[0].getRGB(3, 2);
		Ui.on(() -> mt.masterScalingPanel.scaleSpinner.setValue(channels.getScale() * 2));
		// After the scale doubles, the pixel equals scaledshort of the voxel value and differs
		// from before.
		assertEquals(channels.scaledshort((short) value(3, 2, 0, 200)), channels.im[0].getRGB(3, 2));
		assertTrue(before != channels.im[0].getRGB(3, 2));
	}
}
