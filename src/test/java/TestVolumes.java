import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import ucar.ma2.ArrayShort;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFileWriteable;

/** Writes the small volumes and files the tests read. */
class TestVolumes {
	/** An ANALYZE pair base.hdr/base.img of values[z][y*nx+x]; gz compresses the .img. */
	static File analyze(File dir, String name, int bits, boolean bigEndian, boolean gz, int nx, int ny, int nz,
			int[][] values) throws IOException {
		File base = new File(dir, name);
		// Header2 writes the header; a little-endian copy is made below when asked.
		new Header2((short) bits, (short) nx, (short) ny, (short) nz, 1f, 1f, 1f).saveHeader(base);
		if(!bigEndian) {
			// a little-endian header: swap the fields that are read
			java.nio.file.Path hdr = new File(base + ".hdr").toPath();
			java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(java.nio.file.Files.readAllBytes(hdr));
			// The header file must be at most 348 bytes or put overflows. Bytes not rewritten
			// below, such as strings, keep their order.
			java.nio.ByteBuffer l = java.nio.ByteBuffer.allocate(348).order(java.nio.ByteOrder.LITTLE_ENDIAN);
			l.put(b.array());
			// Offsets of sizeof_hdr, dim[0..4], datatype, bitpix, pixdim[0..3], glmax and glmin in
			// the ANALYZE header.
			l.putInt(0, 348);
			for(int off = 40; off < 50; off += 2)
				l.putShort(off, b.getShort(off));
			l.putShort(70, b.getShort(70));
			l.putShort(72, b.getShort(72));
			for(int off = 76; off < 92; off += 4)
				l.putFloat(off, b.getFloat(off));
			l.putInt(140, b.getInt(140));
			l.putInt(144, b.getInt(144));
			java.nio.file.Files.write(hdr, l.array());
		}
		OutputStream os = new FileOutputStream(base + (gz ? ".img.gz" : ".img"));
		if(gz)
			os = new GZIPOutputStream(os);
		// Closing the DataOutputStream also finishes the gzip trailer. Values beyond the bit depth
		// keep only their low 8 or 16 bits.
		try(DataOutputStream out = new DataOutputStream(os)) {
			for(int[] plane : values)
				for(int v : plane) {
					if(bits == 8)
						out.writeByte(v);
					else if(bigEndian)
						out.writeShort(v);
					else {
						// Low byte first.
						out.writeByte(v & 0xff);
						out.writeByte((v >> 8) & 0xff);
					}
				}
		}
		return base;
	}

	/** values[z][y*nx+x] = f(x, y, z) */
	static int[][] fill(int nx, int ny, int nz, java.util.function.IntUnaryOperator f) {
		int[][] v = new int[nz][nx * ny];
		for(int z = 0; z < nz; z++)
			for(int i = 0; i < nx * ny; i++)
				v[z][i] = f.applyAsInt((z * ny + i / nx) * 1000 + i % nx);
		return v;
	}

	/** voxel (x, y, z) of the 8x6x4 volumes the window tests load */
	static int value(int x, int y, int z, int base) {
		// The largest value, with base 300, is 300 + 70 + 500 + 3000 = 3870, well within 16 bits.
		return base + 10 * x + 100 * y + 1000 * z;
	}

	/** A 16-bit 8x6x4 ANALYZE volume of value(x, y, z, base). */
	static File volume(File dir, String name, int base) throws IOException {
		// Decodes the fill code with ny fixed at 6, so it fits only the 8x6x4 shape.
		return analyze(dir, name, 16, true, false, 8, 6, 4, fill(8, 6, 4, c -> value(c % 1000, (c / 1000) % 6, c / 6000, base)));
	}

	/** A MINC 1 file with dimensions zspace, yspace, xspace and a short image. */
	static File minc(File dir, String name, int nx, int ny, int nz, double[] steps, double[] starts, short[] data)
			throws Exception {
		return minc(dir, name, nx, ny, nz, steps, starts, data, null);
	}

	/** The same, with an image-max for each x column when xMax is not null. */
	static File minc(File dir, String name, int nx, int ny, int nz, double[] steps, double[] starts, short[] data,
			double[] xMax) throws Exception {
		File f = new File(dir, name);
		NetcdfFileWriteable nc = NetcdfFileWriteable.createNew(f.getPath(), false);
		String[] names = {"xspace", "yspace", "zspace"};
		int[] sizes = {nx, ny, nz};
		Dimension[] dims = new Dimension[3];
		for(int a = 0; a < 3; a++) {
			// Dimensions are declared x, y, z, but the image below is laid out z, y, x, with x
			// fastest.
			dims[a] = nc.addDimension(names[a], sizes[a]);
			nc.addVariable(names[a], DataType.DOUBLE, new Dimension[0]);
			nc.addVariableAttribute(names[a], "step", steps[a]);
			nc.addVariableAttribute(names[a], "start", starts[a]);
			nc.addVariableAttribute(names[a], "spacing", "regular__");
			ucar.ma2.Array cos = ucar.ma2.Array.factory(DataType.DOUBLE, new int[] {3});
			// A unit direction cosine along the dimension's own axis.
			cos.setDouble(a, 1.0);
			nc.addVariableAttribute(names[a], "direction_cosines", cos);
		}
		List<Dimension> imageDims = new ArrayList<Dimension>();
		imageDims.add(dims[2]);
		imageDims.add(dims[1]);
		imageDims.add(dims[0]);
		nc.addVariable("image", DataType.SHORT, imageDims);
		nc.addVariableAttribute("image", "signtype", "unsigned");
		if(xMax != null)
			nc.addVariable("image-max", DataType.DOUBLE, new Dimension[] {dims[0]});
		// Leaves define mode; writes work only after create.
		nc.create();
		if(xMax != null)
			nc.write("image-max", ucar.ma2.Array.factory(double.class, new int[] {nx}, xMax));
		ArrayShort.D3 image = new ArrayShort.D3(nz, ny, nx);
		for(int z = 0; z < nz; z++)
			for(int y = 0; y < ny; y++)
				for(int x = 0; x < nx; x++)
					image.set(z, y, x, data[(z * ny + y) * nx + x]);
		nc.write("image", image);
		nc.close();
		return f;
	}

	/** Runs a program's main in a new JVM and returns its exit code; its output goes to out. */
	static int run(File out, String mainClass, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		// Uses the same Java binary and class path as the tests; stderr is merged into out and the
		// call waits for exit.
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(mainClass);
		for(String a : args)
			cmd.add(a);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
		return p.waitFor();
	}

	static String read(File f) throws IOException {
		// Decoded with the default charset.
		return new String(java.nio.file.Files.readAllBytes(f.toPath()));
	}
}
