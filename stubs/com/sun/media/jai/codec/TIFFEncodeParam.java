/*
 * Stand-in for JAI's TIFF encoding parameters, which no registry reachable here serves.
 * The program only creates one with its defaults and hands it to TIFFImageEncoder.
 */
package com.sun.media.jai.codec;

/**
 * This stub holds no settings, while JAI's class has setters such as setCompression.
 */
public class TIFFEncodeParam {
	public TIFFEncodeParam() {
	}
}
