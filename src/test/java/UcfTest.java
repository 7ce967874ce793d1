/*
 * Tests the measures Ucf computes on contour sets that squares builds as UCF text, one square per
 * level with corners (0,0), (s,0), (s,s) and (0,s) at height z. They cover area, open and closed
 * contour length, bounds and three volume estimates. They also check that a contour off its
 * level's plane gives NaN volumes, and how the reader treats line endings and empty files.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The UCF contour measures, through Ucf as it reads a contour set. */
public class UcfTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A UCF text of one square contour per level: {z, side} pairs, squares from the origin. */
	static String squares(float[][] levels) {
		StringBuilder sb = new StringBuilder("<width=>\n4\n<height=>\n4\n<xrange=>\n0 4\n<yrange=>\n0 4\n<zrange=>\n0 2\n<levels>\n"
				+ levels.length + "\n");
		for(float[] l : levels) {
			final float z = l[0], s = l[1];
			sb.append("<level number=>\n").append(z).append("\n<point_num=>\n4\n<contour_data=>\n");
			sb.append("0 0 " + z + "\n" + s + " 0 " + z + "\n" + s + " " + s + " " + z + "\n0 " + s + " " + z + "\n");
			sb.append("<end of level>\n");
		}
		return sb.append("<end>\n").toString();
	}

	@Test
	public void measuresThreeEqualSquares() throws Exception {
		// Three 2 by 2 squares one unit apart: area is 3 * 4 = 12, open length counts three sides
		// each, 3 * 6 = 18, and closed length four, 3 * 8 = 24; classic volume is 12, trapezoid
		// and frustum volumes are 2 gaps * 4 = 8.
		Ucf ucf = new Ucf(new StringReader(squares(new float[][] {{0, 2}, {1, 2}, {2, 2}})));
		assertTrue(ucf.isValid());
		assertEquals(12, ucf.getArea(), 1e-6);
		assertEquals(18, ucf.getOpenLength(), 1e-6);
		assertEquals(24, ucf.getClosedLength(), 1e-6);
		Vector3D min = ucf.getMin(), max = ucf.getMax();
		assertEquals(0, min.getX() + min.getY() + min.getZ(), 0);
		assertEquals(2, max.getX(), 0);
		assertEquals(2, max.getY(), 0);
		assertEquals(2, max.getZ(), 0);
		assertEquals(12, ucf.getClassicVolume(), 1e-6);
		assertEquals(8, ucf.getTrapVolume(), 1e-6);
		assertEquals(8, ucf.getFrustVolume(), 1e-6);
	}

	@Test
	public void volumesOfTwoUnequalSquares() throws Exception {
		// Areas 4 and 16, one apart: classic gives 4 + 16 = 20, trapezoid (4 + 16) / 2 = 10,
		// frustum (4 + 16 + sqrt(4 * 16)) / 3 = 28 / 3.
		Ucf ucf = new Ucf(new StringReader(squares(new float[][] {{0, 2}, {1, 4}})));
		assertEquals(20, ucf.getClassicVolume(), 1e-6);
		assertEquals(10, ucf.getTrapVolume(), 1e-6);
		assertEquals(28.0 / 3, ucf.getFrustVolume(), 1e-6);
	}

	@Test
	public void aContourThatIsNotPlanarHasNoVolume() throws Exception {
		// Only level 1 has the corner "2.0 2.0 1.0", so this lifts one corner of that square to z
		// = 1.5.
		String text = squares(new float[][] {{0, 2}, {1, 2}}).replace("2.0 2.0 1.0\n", "2.0 2.0 1.5\n");
		Ucf ucf = new Ucf(new StringReader(text));
		assertTrue(Double.isNaN(ucf.getClassicVolume()));
		assertTrue(Double.isNaN(ucf.getTrapVolume()));
		assertTrue(Double.isNaN(ucf.getFrustVolume()));
	}

	/**
	 * The timeout fails the test instead of letting a reader that never finishes hang the build.
	 */
	@Test(timeout = 10000)
	public void readsEveryLineEndingAndRejectsBrokenFiles() throws Exception {
		String text = squares(new float[][] {{0, 2}, {1, 2}});
		// the last line needs no line break, and CR LF ends a line as LF does
		assertTrue(new Ucf(new StringReader(text.substring(0, text.length() - 1))).isValid());
		File crlf = tmp.newFile("crlf.ucf");
		Files.write(crlf.toPath(), text.replace("\n", "\r\n").getBytes());
		Ucf ucf = new Ucf(crlf);
		assertTrue(ucf.isValid());
		// Two 2 by 2 squares, 4 + 4 = 8.
		assertEquals(8, ucf.getArea(), 1e-6);
		// an empty file is corrupt
		assertFalse(new Ucf(tmp.newFile("empty.ucf")).isValid());
	}
}
