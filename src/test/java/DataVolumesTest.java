/*
 * Tests that load Analyze, MINC, image and raw volumes into a single MultiTracer window and check
 * what DataVolumes shows and saves. Volumes are written by TestVolumes into a fresh temporary
 * folder, loaded through load, and checked against the grey picture in im[0] and the plane and
 * volume arrays. The window is created once before all tests and disposed after them, so a test
 * that changes flips, magnification, interpolation or scaling sets them back before it ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Volumes loaded as the main window loads them, and the pictures of their display slots. */
public class DataVolumesTest {
	/**
	 * A new folder for each test, so files of the same name in different tests do not clash.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Shared by every test in the class; settings changed on it carry over to the next test unless
	 * reset.
	 */
	static MultiTracer mt;

	/** 5x4x3, voxel (x, y, z) = 700 * (x + 1) + 40 * y + z */
	static final int[][] VALUES = TestVolumes.fill(5, 4, 3, c -> 700 * (c % 1000 + 1) + 40 * ((c / 1000) % 4) + c / 4000);

	@BeforeClass
	public static void openWindow() throws Exception {
		SwingUtilities.invokeAndWait(() -> mt = new MultiTracer());
	}

	@AfterClass
	public static void closeWindow() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			mt.orthoFrame1.dispose();
			mt.orthoFrame2.dispose();
			mt.dispose();
		});
	}

	/**
	 * Loads on the event thread through Dialogs.run, which closes any message shown and returns
	 * loadVolume's result; the first file name becomes the volume's title.
	 */
	static boolean load(MultiTracer mt, int cell, boolean imageJ, String... names) throws Exception {
		return Dialogs.run(() -> mt.loadVolume(cell, names, imageJ, false, new File(names[0]).getName()), null);
	}

	static void on(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** The picture shown of cell 0 is the grey mapping of its voxels. */
	private void assertShows(DataVolumes dv, int nx, int ny, int[] plane, int factor) {
		BufferedImage im = dv.im[0];
		assertEquals(nx, im.getWidth());
		for(int y = 0; y < ny; y++)
			for(int x = 0; x < nx; x++) {
				// The plane holds each voxel multiplied by factor and cast to short, so 8-bit data
				// given factor 256 is checked in the upper byte.
				assertEquals((short) (factor * plane[y * nx + x]), dv.getPlaneData()[y][x]);
				// Every pixel must be exactly the colour scaledshort gives for that stored value.
				assertEquals(dv.scaledshort((short) (factor * plane[y * nx + x])), im.getRGB(x, y));
			}
	}

	@Test
	public void loadsAnalyzeVolumesOfEitherDepthAndByteOrder() throws Exception {
		int[][] bytes = TestVolumes.fill(5, 4, 3, c -> 20 * (c % 1000) + 5 * ((c / 1000) % 4) + 1);
		File b8 = TestVolumes.analyze(tmp.getRoot(), "b8", 8, true, false, 5, 4, 3, bytes);
		assertTrue(load(mt, 0, false, b8.getPath()));
		// Factor 256 covers the 8-bit file: its largest value, 20 * 4 + 5 * 3 + 1 = 96, is stored
		// as 24576, which still fits in a short.
		assertShows(mt.ovolume[0], 5, 4, bytes[0], 256);
		File le = TestVolumes.analyze(tmp.getRoot(), "le", 16, false, false, 5, 4, 3, VALUES);
		assertTrue(load(mt, 0, false, le.getPath()));
		assertShows(mt.ovolume[0], 5, 4, VALUES[0], 1);
		File gz = TestVolumes.analyze(tmp.getRoot(), "gz", 16, true, true, 5, 4, 3, VALUES);
		assertTrue(load(mt, 0, false, gz.getPath()));
		assertShows(mt.ovolume[0], 5, 4, VALUES[0], 1);
		// The largest voxel is x = 4, y = 3, z = 2: 700 * 5 + 40 * 3 + 2 = 3622.
		assertEquals(700 * 5 + 40 * 3 + 2, mt.ovolume[0].getMax());
		// a compressed file that breaks off is not loaded
		File cut = TestVolumes.analyze(tmp.getRoot(), "cut", 8, true, true, 5, 4, 3, bytes);
		File cutImg = new File(cut + ".img.gz");
		// Keeps only the first 20 bytes of the compressed image, so the stream ends before the
		// data does.
		Files.write(cutImg.toPath(), java.util.Arrays.copyOf(Files.readAllBytes(cutImg.toPath()), 20));
		assertFalse(load(mt, 0, false, cut.getPath()));
	}

	@Test
	public void flipsAndInterpolationsOfTheShownPlane() throws Exception {
		File f = TestVolumes.analyze(tmp.getRoot(), "v", 16, true, false, 5, 4, 3, VALUES);
		assertTrue(load(mt, 0, false, f.getPath()));
		DataVolumes dv = mt.ovolume[0];
		on(() -> mt.setFlips(true, false));
		for(int x = 0; x < 5; x++)
			assertEquals(dv.scaledshort((short) VALUES[0][x]), dv.im[0].getRGB(4 - x, 0));
		on(() -> {
			mt.setFlips(false, false);
			mt.setMagnification(3);
		});
		for(int method = 1; method <= 2; method++) {
			final int m = method;
			on(() -> mt.setInterpolation(m));
			BufferedImage im = dv.im[0];
			// Magnification 3 turns the 5 by 4 plane into 15 by 12 pixels, with the centre of
			// voxel (x, y) at pixel (3x + 1, 3y + 1).
			assertEquals(15, im.getWidth());
			assertEquals(12, im.getHeight());
			for(int y = 0; y < 4; y++)
				for(int x = 0; x < 5; x++)
					assertEquals("method " + m, dv.scaledshort((short) VALUES[0][y * 5 + x]), im.getRGB(3 * x + 1, 3 * y + 1));
		}
		// between voxel centres the two methods differ from each other and from both neighbours
		on(() -> mt.setInterpolation(1));
		// Pixel column 2 lies between the centres of voxels 0 and 1, where the two interpolations
		// give different colours.
		int bilinear = dv.im[0].getRGB(2, 1);
		on(() -> mt.setInterpolation(2));
		assertNotEquals(bilinear, dv.im[0].getRGB(2, 1));
		// Puts the shared window back to no interpolation and no magnification for the tests that
		// follow.
		on(() -> {
			mt.setInterpolation(0);
			mt.setMagnification(0);
		});
	}

	@Test
	public void loadsAMincVolume() throws Exception {
		short[] data = new short[60];
		for(int i = 0; i < 60; i++)
			data[i] = (short) VALUES[i / 20][i % 20];
		File minc = TestVolumes.minc(tmp.getRoot(), "v.mnc", 5, 4, 3, new double[] {1, 1, 1}, new double[] {0, 0, 0}, data);
		assertTrue(load(mt, 0, false, minc.getPath()));
		assertEquals(16, mt.ovolume[0].myheader[0].bits);
		// MincWrapper scales the data to the 16-bit range and runs x the other way
		final double full = 65535.0 / (700 * 5 + 40 * 3 + 2);
		// Shown row 1, column 0 is file voxel x = 4, y = 1 because x is reversed: 3540 * 18.09 is
		// about 64045.
		assertEquals(VALUES[0][5 + 4] * full, mt.ovolume[0].getPlaneData()[1][0] & 0xffff, 1);
		// Plane z = 2, index 9 holds file voxel x = 0, y = 1, value 742, at its reversed position
		// x = 4.
		assertEquals(VALUES[2][5] * full, mt.ovolume[0].getVolumeData()[0][2][5 + 4] & 0xffff, 1);
		// an image-max for each x column and no image-min: each column keeps its own scale
		java.util.Arrays.fill(data, (short) 1000);
		File scaled = TestVolumes.minc(tmp.getRoot(), "s.mnc", 5, 4, 3, new double[] {1, 1, 1}, new double[] {0, 0, 0}, data,
				new double[] {1, 2, 3, 4, 5});
		assertTrue(load(mt, 0, false, scaled.getPath()));
		// Every voxel is 1000, so only the per-column maxima 1 to 5 set the result: one shown
		// column reaches 65535 and another is a fifth of it, 13107.
		assertEquals(65535, mt.ovolume[0].getPlaneData()[0][0] & 0xffff, 1);
		assertEquals(65535 / 5, mt.ovolume[0].getPlaneData()[0][4] & 0xffff, 1);
	}

	@Test
	public void rgbAnd32BitImagesBecome16BitVolumes() throws Exception {
		BufferedImage rgb = new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB);
		for(int i = 0; i < 24; i++)
			rgb.setRGB(i % 6, i / 6, 0xff0000 - 0x0a0000 * i + 0x000a00 * i);
		File jpeg = tmp.newFile("c.jpg");
		ImageIO.write(rgb, "jpeg", jpeg);
		assertTrue(load(mt, 0, true, jpeg.getPath()));
		assertEquals(16, mt.ovolume[0].myheader[0].bits);
		assertEquals(6, mt.ovolume[0].myheader[0].x_dim);

		ij.process.FloatProcessor fp = new ij.process.FloatProcessor(3, 2, new float[] {0.5f, 1.5f, 2.5f, 3.5f, 4.5f, 5.5f});
		File tiff = new File(tmp.getRoot(), "f.tif");
		new ij.io.FileSaver(new ij.ImagePlus("f", fp)).saveAsTiff(tiff.getPath());
		// A 32-bit float TIFF must also come back as a 16-bit volume.
		assertTrue(load(mt, 0, true, tiff.getPath()));
		assertEquals(16, mt.ovolume[0].myheader[0].bits);
		assertEquals(2, mt.ovolume[0].myheader[0].y_dim);
	}

	@Test
	public void readsARawVolumeThroughTheImportDialog() throws Exception {
		File raw = tmp.newFile("v.raw");
		try(FileOutputStream out = new FileOutputStream(raw)) {
			// Each voxel i is written low byte then high byte, so as little-endian 16-bit data it
			// reads back as 256 + i.
			for(int i = 0; i < 4 * 3 * 2; i++) {
				out.write(i);
				out.write(1);
			}
		}
		DataVolumes[] dv = new DataVolumes[1];
		// The macro options are set for this thread, so the constructor and its import dialog run
		// on it and not on the event thread.
		Thread t = new Thread(() -> {
			// the dialog takes its answers from ImageJ's macro options
			ij.Macro.setOptions(Thread.currentThread(), "image=[16-bit Unsigned] width=4 height=3 offset=0 number=2 gap=0 little-endian");
			try {
				dv[0] = new DataVolumes(new String[] {raw.getPath()}, mt, mt, "raw", true, true);
			} catch(Exception e) {
				throw new RuntimeException(e);
			}
		}, "Run$_raw");
		t.start();
		// Waits at most 20 seconds; if the thread has not finished, dv[0] may still be null and
		// the assertions fail.
		t.join(20000);
		assertEquals(4, dv[0].myheader[0].x_dim);
		assertEquals(2, dv[0].myheader[0].z_dim);
		// Plane z = 1 starts after 4 * 3 = 12 voxels, so index 11 there is voxel 23, whose value
		// is 256 + 23 = 279.
		assertEquals(256 + 23, dv[0].getVolumeData()[0][1][11]);
		on(() -> dv[0].clean());
	}

	@Test
	public void twoEqualChannelsShowAndSaveAsOne() throws Exception {
		int[][] bytes = TestVolumes.fill(5, 4, 3, c -> 30 * (c % 1000) + 7 * ((c / 1000) % 4) + 10);
		File b8 = TestVolumes.analyze(tmp.getRoot(), "b8", 8, true, false, 5, 4, 3, bytes);
		assertTrue(load(mt, 0, false, b8.getPath()));
		int[] single = mt.ovolume[0].im[0].getRGB(0, 0, 5, 4, null, 0, 5);
		// The same file given twice loads two identical channels into the cell.
		assertTrue(load(mt, 0, false, b8.getPath(), b8.getPath()));
		DataVolumes blend = mt.ovolume[0];
		// Two equal channels must blend to exactly the picture of the single channel.
		assertArrayEquals(single, blend.im[0].getRGB(0, 0, 5, 4, null, 0, 5));
		File saved = new File(tmp.getRoot(), "blend");
		on(() -> {
			try {
				blend.SaveFile(saved, mt);
			} catch(Exception e) {
				throw new RuntimeException(e);
			}
		});
		byte[] out = Files.readAllBytes(new File(saved + ".img").toPath());
		// The first 20 bytes of the saved image are plane 0 (5 * 4 voxels) and must match the grey
		// level shown for each.
		for(int i = 0; i < 20; i++)
			assertEquals(single[i] & 0xff, out[i] & 0xff);
		// The two-channel load opens a contrast frame and a graph frame, which the shared window
		// does not close.
		on(() -> {
			blend.contrastFrame.dispose();
			blend.graphFrame.dispose();
		});
	}

	@Test
	public void scalingPanelsSetScaleAndOffset() throws Exception {
		File f = TestVolumes.analyze(tmp.getRoot(), "v", 16, true, false, 5, 4, 3, VALUES);
		assertTrue(load(mt, 0, false, f.getPath()));
		DataVolumes dv = mt.ovolume[0];
		int before = dv.im[0].getRGB(1, 1);
		on(() -> dv.scalingPanel.scaleSpinner.setValue(dv.getScale() / 2));
		// The starting scale is 65535 divided by the maximum, so setting the spinner to half of it
		// halves the scale.
		assertEquals(65535.0 / dv.getMax() / 2, dv.getScale(), 1e-9);
		assertNotEquals(before, dv.im[0].getRGB(1, 1));
		on(() -> mt.masterScalingPanel.offsetSpinner.setValue(1000));
		assertEquals(1000, dv.getContrastOffset());
		// Voxel index 6 is x = 1, y = 1, value 1440; the pixel must still match scaledshort once
		// the offset has changed.
		assertEquals(dv.scaledshort((short) VALUES[0][6]), dv.im[0].getRGB(1, 1));
		on(() -> {
			mt.masterScalingPanel.offsetSpinner.setValue(0);
			// Resets the master offset and scale so later tests start from the default mapping.
			mt.masterScalingPanel.scaleSpinner.setValue(65535.0 / dv.getMax());
		});
	}

	@Test
	public void aSavedVolumeLoadsBackUnchanged() throws Exception {
		File f = TestVolumes.analyze(tmp.getRoot(), "le", 16, false, false, 5, 4, 3, VALUES);
		assertTrue(load(mt, 0, false, f.getPath()));
		File saved = new File(tmp.getRoot(), "saved");
		mt.ovolume[0].SaveFile(saved, null);
		// A 16-bit little-endian volume saved unchanged must reproduce both the image and header
		// files byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(f + ".img").toPath()), Files.readAllBytes(new File(saved + ".img").toPath()));
		assertArrayEquals(Files.readAllBytes(new File(f + ".hdr").toPath()), Files.readAllBytes(new File(saved + ".hdr").toPath()));
		// a plane that cannot be written fails the save
		File big = TestVolumes.analyze(tmp.getRoot(), "big", 8, true, false, 100, 100, 2, TestVolumes.fill(100, 100, 2, c -> 1));
		assertTrue(load(mt, 0, false, big.getPath()));
		File full = new File(tmp.getRoot(), "full");
		// On Linux, writing to /dev/full fails for lack of space, so the save through this link
		// must throw IOException.
		Files.createSymbolicLink(new File(full + ".img").toPath(), java.nio.file.Paths.get("/dev/full"));
		try {
			mt.ovolume[0].SaveFile(full, null);
			fail("saved onto a full disk");
		} catch(java.io.IOException e) {
		}
	}
}
