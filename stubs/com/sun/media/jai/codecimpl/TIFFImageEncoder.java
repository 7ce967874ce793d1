/*
 * Stand-in for JAI's TIFF encoder, which no registry reachable here serves. It hands the
 * encoding on to the JDK's own javax.imageio TIFF writer; the caller closes the stream.
 */
package com.sun.media.jai.codecimpl;

import com.sun.media.jai.codec.TIFFEncodeParam;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class TIFFImageEncoder {
	private final OutputStream output;

	/**
	 * The stub ignores param, while JAI's encoder applies its settings, such as compression.
	 */
	public TIFFImageEncoder(OutputStream output, TIFFEncodeParam param) {
		this.output = output;
	}

	public void encode(RenderedImage image) throws IOException {
		if(!ImageIO.write(image, "tiff", output))
			throw new IOException("No TIFF writer for this image");
		output.flush();
	}
}
