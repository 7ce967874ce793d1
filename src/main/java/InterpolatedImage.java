import java.awt.image.BufferedImage;

/**
 * The picture of one display slot: a plane of 16-bit data ([row][column], read as unsigned)
 * rendered at the display size as grey levels. 0 is black; other values become
 * (value - offset) * scale / 256, clamped to 1..255. Interpolation 0 is nearest neighbour,
 * 1 bilinear within the plane ("Trilinear"), 2 band-limited Fourier interpolation ("FFT/Chirp-z").
 */
public class InterpolatedImage extends BufferedImage {
	private final short[][] data;
	private int interp;
	private boolean flipX, flipY;
	private double scale;
	private int contrastOffset;

	InterpolatedImage(short dataW, short dataH, int dispW, int dispH, int interp, boolean flipX, boolean flipY,
			double scale, int contrastOffset) {
		// BufferedImage needs sizes of at least 1, so a zero display size gives a 1x1 image.
		super(Math.max(dispW, 1), Math.max(dispH, 1), BufferedImage.TYPE_INT_ARGB);
		data = new short[dataH][dataW];
		this.interp = interp;
		this.flipX = flipX;
		this.flipY = flipY;
		this.scale = scale;
		this.contrastOffset = contrastOffset;
		generateDisplayImage();
	}

	/** The live data array: writing it changes what the next generateDisplayImage shows. */
	short[][] getDataArray() {
		return data;
	}

	void setScale(double scale) {
		this.scale = scale;
		generateDisplayImage();
	}

	void setContrastOffset(int contrastOffset) {
		this.contrastOffset = contrastOffset;
		generateDisplayImage();
	}

	void setFlipX(boolean flipX) {
		this.flipX = flipX;
		generateDisplayImage();
	}

	void setFlipY(boolean flipY) {
		this.flipY = flipY;
		generateDisplayImage();
	}

	void setInterpMethod(int interp) {
		this.interp = interp;
		generateDisplayImage();
	}

	private int grey(double value) {
		// Rounding comes first, so true zeros and interpolated values at or below 0.5 are black.
		final long v = Math.round(value);
		if(v <= 0)
			return 0xff000000;
		final double temp = Math.max(v - contrastOffset, 0);
		// The division by 256 is on the int. Scale 64, value 600, offset 100 gives 64 * 500 =
		// 32000, so level 125. Positive values at or below the offset get level 1, not black.
		final int level = Math.min(Math.max((int) (scale * temp + 0.5) / 256, 1), 255);
		// 65793 is 0x010101, which puts the level in red, green and blue.
		return 0xff000000 | level * 65793;
	}

	void generateDisplayImage() {
		final int w = getWidth(), h = getHeight();
		// With an empty plane nothing is drawn, and the image keeps its previous pixels.
		final int dw = data.length == 0 ? 0 : data[0].length, dh = data.length;
		if(dw == 0 || dh == 0)
			return;
		final double[][] values;
		if(interp == 1 || interp == 2) {
			final double[][] wx = weights(dw, w, interp), wy = weights(dh, h, interp);
			// each row to the display width, then each column to the display height
			final double[][] rows = new double[dh][w];
			for(int r = 0; r < dh; r++)
				for(int c = 0; c < w; c++) {
					double sum = 0;
					for(int k = 0; k < dw; k++)
						if(wx[c][k] != 0)
							sum += wx[c][k] * (data[r][k] & 0xffff);
					rows[r][c] = sum;
				}
			values = new double[h][w];
			for(int r = 0; r < h; r++)
				for(int k = 0; k < dh; k++)
					if(wy[r][k] != 0)
						for(int c = 0; c < w; c++)
							values[r][c] += wy[r][k] * rows[k][c];
		} else {
			values = new double[h][w];
			for(int r = 0; r < h; r++)
				for(int c = 0; c < w; c++)
					values[r][c] = data[Math.min((int) ((long) r * dh / h), dh - 1)][Math.min((int) ((long) c * dw / w), dw - 1)] & 0xffff;
		}
		final int[] pixels = new int[w * h];
		for(int r = 0; r < h; r++)
			for(int c = 0; c < w; c++)
				pixels[(flipY ? h - 1 - r : r) * w + (flipX ? w - 1 - c : c)] = grey(values[r][c]);
		getRaster().setDataElements(0, 0, w, h, pixels);
	}

	/**
	 * Weights that take n samples to m display pixels, each pixel centre placed at its position
	 * in the samples, so a pixel centre on a sample centre keeps that sample's value.
	 */
	private static double[][] weights(int n, int m, int method) {
		final double[][] wt = new double[m][n];
		for(int j = 0; j < m; j++) {
			// Pixel centre in sample units: n 4, m 8 gives t = -0.25, 0.25, 0.75 and so on.
			final double t = (j + 0.5) * n / m - 0.5;
			if(method == 1) {
				// Clamping repeats the edge samples. At c = n - 1, f is 0, so k + 1 is never read.
				final double c = Math.min(Math.max(t, 0), n - 1);
				final int k = Math.min((int) Math.floor(c), n - 1);
				final double f = c - k;
				wt[j][k] += 1 - f;
				if(f > 0)
					wt[j][k + 1] += f;
			} else {
				// the periodic sinc (Dirichlet) kernel of the trigonometric interpolant of n samples
				for(int k = 0; k < n; k++) {
					final double u = t - k;
					final double s = Math.sin(Math.PI * u / n);
					if(Math.abs(s) < 1e-12)
						wt[j][k] = 1; // |u| < n, so only u = 0 lands here
					else if(n % 2 == 1)
						wt[j][k] = Math.sin(Math.PI * u) / (n * s);
					else
						wt[j][k] = Math.sin(Math.PI * u) / (n * Math.tan(Math.PI * u / n));
				}
			}
		}
		return wt;
	}
}
