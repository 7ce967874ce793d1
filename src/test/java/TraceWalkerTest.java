/*
 * Tests the TraceWalker command-line tool and the SparseMatrix arithmetic it solves with. The tool
 * tests build a small Analyze or MINC volume through TestVolumes and write a trace file in the
 * layout traceFile lays down. They then run the tool as its own program and check its exit code,
 * its log, or the voxels it writes. The last test reads SparseMatrix entries straight from its
 * column-compressed arrays p, i and x to check the Laplacian, the submatrix and the product.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** TraceWalker: random-walker segmentation of a volume from a trace file. */
public class TraceWalkerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 4x4x2, columns x = 0, 1 near 100 and x = 2, 3 near 1000 */
	static final int[][] VALUES = TestVolumes.fill(4, 4, 2, c -> (c % 1000 < 2 ? 100 : 1000) + (c / 1000) % 3);

	/** A trace file as the main window saves it: structure 0 at x = 0 on plane 0, structure 1 at x = 3 on plane 1. */
	static File traceFile(File dir, double version, Header2 h) throws Exception {
		PositionTracker t = new PositionTracker(h, 0, 0, false, false, false, 1, null);
		LabelledPolygon inside = new LabelledPolygon(0), outside = new LabelledPolygon(1);
		for(int y = 0; y < 4; y++) {
			inside.addPoint(0, y);
			outside.addPoint(3, y);
		}
		// Only the first two slots hold traces; the other eight stay null but are written with the
		// array.
		PermanentPolygon[] traces = new PermanentPolygon[10];
		traces[0] = new PermanentPolygon(inside, 0, t, 0, 0);
		traces[1] = new PermanentPolygon(outside, 1, t, 0, 0);
		File f = new File(dir, "traces" + version);
		try(ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
			// The version comes first; a run given 3.0 here is refused with "older file format".
			out.writeDouble(version);
			out.writeObject("in");
			out.writeObject("tester");
			// The header comes from the Header2 passed in, so header(5) gives a trace file whose
			// header differs from the 4-wide volume and the run is refused with "does not match".
			out.writeObject(h.getHeader());
			String[] names = {"a", "b"};
			out.writeObject(new String[][] {names, names, names});
			Color[] colours = {Color.red, Color.blue};
			out.writeObject(new Color[][] {colours, colours, colours});
			out.writeShort(2);
			out.writeObject(traces);
		}
		return f;
	}

	/**
	 * Only the width varies between tests; the height is 4, there are 2 planes and every voxel
	 * size is 1.
	 */
	private static Header2 header(int nx) {
		return new Header2((short) 16, (short) nx, (short) 4, (short) 2, 1f, 1f, 1f);
	}

	@Test
	public void segmentsTheTracedStructure() throws Exception {
		File in = TestVolumes.analyze(tmp.getRoot(), "in", 16, true, false, 4, 4, 2, VALUES);
		File out = new File(tmp.getRoot(), "out");
		// Exit code 0 means success; the refusal cases in refusesBadArgumentsAndTraceFiles expect
		// 1.
		assertEquals(0, TestVolumes.run(tmp.newFile(), "TraceWalker", in + ".hdr", traceFile(tmp.getRoot(), 4.0, header(4)).getPath(), out + ".img"));
		try(DataInputStream d = new DataInputStream(new FileInputStream(out + ".img"))) {
			// Columns x = 0 and 1 around the traced structure keep their input value and columns 2
			// and 3 become 0; voxel 5 of plane 0 (x = 1) reads VALUES[0][5], while voxel 6 (x = 2)
			// reads 0.
			for(int z = 0; z < 2; z++)
				for(int i = 0; i < 16; i++)
					assertEquals("voxel " + i + " of plane " + z, i % 4 < 2 ? VALUES[z][i] : 0, d.readShort());
		}
		// The output header must be byte for byte the input header.
		assertArrayEquals(Files.readAllBytes(new File(in + ".hdr").toPath()), Files.readAllBytes(new File(out + ".hdr").toPath()));
	}

	@Test
	public void segmentsAMincVolume() throws Exception {
		// Flattens VALUES plane by plane, so data[20] is VALUES[1][4].
		short[] data = new short[32];
		for(int i = 0; i < 32; i++)
			data[i] = (short) VALUES[i / 16][i % 16];
		File in = TestVolumes.minc(tmp.getRoot(), "in.mnc", 4, 4, 2, new double[] {1, 1, 1}, new double[] {0, 0, 0}, data);
		File out = new File(tmp.getRoot(), "out");
		assertEquals(0, TestVolumes.run(tmp.newFile(), "TraceWalker", in.getPath(), traceFile(tmp.getRoot(), 4.0, header(4)).getPath(), out.getPath()));
		// MincWrapper reverses x and rescales to the unsigned 16-bit range: the traced structure lies above 32767
		try(DataInputStream d = new DataInputStream(new FileInputStream(out + ".img"))) {
			for(int i = 0; i < 32; i++) {
				// The mask reads the 16 bits as unsigned, from 0 to 65535.
				int v = d.readShort() & 0xffff;
				assertTrue("voxel " + i + " is " + v, i % 4 < 2 ? v > 32767 : v == 0);
			}
		}
	}

	@Test
	public void refusesBadArgumentsAndTraceFiles() throws Exception {
		File log = tmp.newFile();
		assertEquals(1, TestVolumes.run(log, "TraceWalker", "a", "b"));
		assertTrue(TestVolumes.read(log).startsWith("Usage"));
		File in = TestVolumes.analyze(tmp.getRoot(), "in", 16, true, false, 4, 4, 2, VALUES);
		File out = new File(tmp.getRoot(), "out");
		log = tmp.newFile();
		assertEquals(1, TestVolumes.run(log, "TraceWalker", in + ".hdr", traceFile(tmp.getRoot(), 3.0, header(4)).getPath(), out.getPath()));
		assertTrue(TestVolumes.read(log).contains("older file format"));
		log = tmp.newFile();
		assertEquals(1, TestVolumes.run(log, "TraceWalker", in + ".hdr", traceFile(tmp.getRoot(), 4.0, header(5)).getPath(), out.getPath()));
		assertTrue(TestVolumes.read(log).contains("does not match"));
		// None of the refused runs may leave an output image.
		assertTrue(!new File(out + ".img").exists());
	}

	/**
	 * Looks for row r among column c's entries, p[c] up to p[c + 1] - 1; a position without an
	 * entry counts as 0.
	 */
	private static double at(SparseMatrix a, int r, int c) {
		for(int e = a.p[c]; e < a.p[c + 1]; e++)
			if(a.i[e] == r)
				return a.x[e];
		return 0;
	}

	/** The rules of the solve: Laplacian rows sum to 0, null takes everything in order, products. */
	@Test
	public void sparseMatrixRules() {
		// The first array holds rows and the second columns, giving weights (0,1) = 2, (1,0) = 2,
		// (1,2) = 3, (2,1) = 3 and (0,2) = 5.
		SparseMatrix w = SparseMatrix.sparse(new int[] {0, 1, 1, 2, 0}, new int[] {1, 0, 2, 1, 2}, new double[] {2, 2, 3, 3, 5});
		w.laplacianize();
		for(int r = 0; r < 3; r++) {
			double sum = 0;
			for(int c = 0; c < 3; c++)
				sum += at(w, r, c);
			assertEquals(0, sum, 1e-12);
		}
		// The diagonal of row 0 is its weights 2 + 5 = 7 and the off-diagonal entries are negated,
		// so row 0 is 7 - 2 - 5 = 0.
		assertEquals(7, at(w, 0, 0), 0);
		assertEquals(-2, at(w, 1, 0), 0);

		// Null rows and columns take all of them in their order, so the structure arrays come out
		// equal.
		SparseMatrix all = w.subMatrix(null, null);
		assertArrayEquals(w.p, all.p);
		assertArrayEquals(w.i, all.i);
		// Rows 2 and 0, in that order, with all columns: picked row 1 is original row 0, whose
		// column 2 holds -5.
		SparseMatrix picked = w.subMatrix(new int[] {2, 0}, null);
		assertEquals(2, picked.m);
		assertEquals(-5, at(picked, 1, 2), 0);
		assertEquals(-3, at(picked, 0, 1), 0);

		// [1 2; 0 3] * [4 0; 5 6] = [14 12; 15 18]
		SparseMatrix a = SparseMatrix.sparse(new int[] {0, 0, 1}, new int[] {0, 1, 1}, new double[] {1, 2, 3});
		SparseMatrix b = SparseMatrix.sparse(new int[] {0, 1, 1}, new int[] {0, 0, 1}, new double[] {4, 5, 6});
		SparseMatrix c = a.multiply(b);
		assertEquals(14, at(c, 0, 0), 0);
		// Entry (1,0) is 0*4 + 3*5 = 15.
		assertEquals(15, at(c, 1, 0), 0);
		assertEquals(12, at(c, 0, 1), 0);
		assertEquals(18, at(c, 1, 1), 0);
	}
}
