import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** MincWrapper and MincWrapperNeuro: the AIR file of a MINC file's voxel-to-world transform. */
public class MincToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	static File dir, minc;

	@BeforeClass
	public static void writeMinc() throws Exception {
		// The per-test folder rule does not exist yet in @BeforeClass, so the shared file gets its
		// own directory.
		dir = java.nio.file.Files.createTempDirectory("minc").toFile();
		// x: 3 voxels of 2 mm from 10; y: 4 of 1 mm from -5; z: 2 of 1 mm from 0
		minc = TestVolumes.minc(dir, "t.mnc", 3, 4, 2, new double[] {2, 1, 1}, new double[] {10, -5, 0}, new short[24]);
	}

	/** The sixteen matrix entries, then the standard file's bits, dimensions and voxel sizes. */
	private static double[] readAir(File air) throws Exception {
		try(DataInputStream in = new DataInputStream(new FileInputStream(air))) {
			double[] v = new double[22];
			for(int i = 0; i < 16; i++)
				v[i] = in.readDouble();
			// The 128 bytes after the matrix are not checked.
			in.skipBytes(128);
			for(int i = 16; i < 19; i++)
				v[i] = in.readInt();
			v[19] = in.readInt();
			// Read past, not returned; v[20] and v[21] stay 0.
			in.readDouble();
			return v;
		}
	}

	private void checkAir(String program, double[] matrix) throws Exception {
		File air = new File(tmp.getRoot(), program + ".air");
		assertEquals(0, TestVolumes.run(tmp.newFile(), program, minc.getPath(), air.getPath()));
		double[] v = readAir(air);
		for(int i = 0; i < 16; i++)
			assertEquals(program + " entry " + i, matrix[i], v[i], 1e-9);
		// bits, x, y, z
		assertEquals(16, v[16], 0);
		assertEquals(3, v[17], 0);
		assertEquals(4, v[18], 0);
		assertEquals(2, v[19], 0);
		try(DataInputStream in = new DataInputStream(new FileInputStream(air))) {
			// Matrix, the 128 skipped bytes and four ints bring the stream to the voxel sizes, 2,
			// 1 and 1.
			in.skipBytes(16 * 8 + 128 + 16);
			assertEquals(2.0, in.readDouble(), 0);
			assertEquals(1.0, in.readDouble(), 0);
			assertEquals(1.0, in.readDouble(), 0);
		}
	}

	/**
	 * World = voxel * step * cosine + start, with MincWrapper reversing x about its last voxel;
	 * the AIR matrix is the inverse, per voxel size: x' = (14 - X) / 2, y' = Y + 5, z' = Z.
	 */
	@Test
	public void mincWrapperWritesTheInverseWorldTransform() throws Exception {
		// Translations are entries 12 to 14. The last x voxel is at 10 + 2 * 2 = 14, so x' = -0.5
		// X + 7.
		checkAir("MincWrapper", new double[] {-0.5, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 7, 5, 0, 1});
	}

	/** MincWrapperNeuro keeps x as it is: x' = (X - 10) / 2, y' = Y + 5, z' = Z. */
	@Test
	public void mincWrapperNeuroKeepsTheAxes() throws Exception {
		// Here x' = 0.5 X - 5.
		checkAir("MincWrapperNeuro", new double[] {0.5, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, -5, 5, 0, 1});
	}

	@Test
	public void tooFewArgumentsPrintTheUsage() throws Exception {
		for(String program : new String[] {"MincWrapper", "MincWrapperNeuro"}) {
			File out = tmp.newFile();
			// Output path missing: exit code 1.
			assertEquals(1, TestVolumes.run(out, program, minc.getPath()));
			assertTrue(TestVolumes.read(out).startsWith("Usage"));
		}
	}

	@Test
	public void anExistingOutputIsOnlyReplacedWithY() throws Exception {
		for(String program : new String[] {"MincWrapper", "MincWrapperNeuro"}) {
			File air = tmp.newFile();
			// An existing output with no answer argument is left as it was, and the exit code is
			// 1.
			assertEquals(1, TestVolumes.run(tmp.newFile(), program, minc.getPath(), air.getPath()));
			assertEquals(0, air.length());
			assertEquals(1, TestVolumes.run(tmp.newFile(), program, minc.getPath(), air.getPath(), "n"));
			assertEquals(0, air.length());
			assertEquals(0, TestVolumes.run(tmp.newFile(), program, minc.getPath(), air.getPath(), "y"));
			assertFalse(air.length() == 0);
		}
	}
}
