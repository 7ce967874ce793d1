/*
 * Loads one or more same-sized 3-D volumes, from an image-plus-header pair, a MINC file or ImageJ,
 * into per-plane byte or short arrays, and tracks the largest unsigned voxel value across all of
 * them. Up to three views, each set up by setTracker, pull a 2-D slice into the data array of that
 * view's InterpolatedImage; when several volumes are loaded, the slice is a weighted blend of
 * them. Edits made on view 0's slice are written back into volume 0 by out, outsub and the clear
 * methods, and a wand grows a region from a clicked pixel and traces its outline into a polygon.
 * The volume is saved as raw data plus a header, and the displayed view can be saved as a TIFF;
 * ScalingPanel, ContrastFrame and GraphFrame share this object's scale, offset and weight arrays.
 */
import com.sun.media.jai.codec.TIFFEncodeParam;
import com.sun.media.jai.codecimpl.TIFFImageEncoder;

import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.Calibration;
import ij.process.ImageConverter;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.zip.GZIPInputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.ProgressMonitorInputStream;

public class DataVolumes {
	/**
	 * Reflection loader used when imagej_use_plugin is set. It is static, so a change affects
	 * every later load in any instance. It needs a public constructor taking one String and a
	 * public no-argument method returning an ImagePlus.
	 */
	private static Class myImportClass = RawImporter.class;
	
	/**
	 * Multiplier applied to offset-corrected values before display or blended saving. The
	 * constructor sets it so that the brightest voxel maps to 65535.
	 */
	double scale = 1.0;
	/**
	 * Subtracted from each unsigned value before scaling, so values at or below it display as
	 * black.
	 */
	int contrast_offset = 0;

	/**
	 * One header per volume. Every header after the first must match header 0, so the geometry
	 * fields below hold for all volumes.
	 */
	Header2[] myheader;
	/**
	 * Indexed [volume][plane][row*x_dim+column]. Only one of this array and volume16 is filled for
	 * a given volume, chosen by that header's bits.
	 */
	private byte[][][] volume;
	/**
	 * 16-bit voxels are kept in signed shorts; the rest of the class reads them as unsigned by
	 * adding 65536 to negatives.
	 */
	private short[][][] volume16;
	/**
	 * Blend weight per volume, each starting at 1/n. POSITIVE_INFINITY excludes a volume from
	 * blending. The same array object is handed to GraphFrame and ContrastFrame, so their changes
	 * are seen here.
	 */
	private double[] contrasts;
	/**
	 * Filled by showGraph with one unsigned value per volume at the probed voxel, and read by
	 * GraphFrame through the shared array.
	 */
	private int[] values;

	/**
	 * One display image per view index 0 to 2. It is null until setTracker or in() builds it, and
	 * it is nulled again by unsetTracker.
	 */
	final InterpolatedImage[] im = new InterpolatedImage[3];
	/**
	 * planeData[v] is the data array of im[v], taken in NewInterpolatedImage. Writes into it are
	 * therefore writes into the image's buffer, indexed [row][column] in display coordinates.
	 */
	private final short[][][] planeData = new short[3][][];
	/**
	 * Region mask for the wand on view 0, indexed row*x_dim[0]+column. It is allocated only when
	 * view 0's image is rebuilt.
	 */
	private boolean[] include;

	/**
	 * Slice size each image was built for. The -1 start forces the first in() to build the image.
	 */
	private short[] x_dim = {-1,-1,-1};
	private short[] y_dim = {-1,-1,-1};

	/**
	 * Largest raw unsigned voxel value over all loaded volumes: 0 to 255 for 8-bit data and 0 to
	 * 65535 for 16-bit data.
	 */
	private int max = 0;

	ContrastFrame contrastFrame;
	GraphFrame graphFrame;
	ScalingPanel scalingPanel;
	/**
	 * Supplies slice orientation, plane number, slice size and display size for each view. Most
	 * methods use only index 0 and need it set.
	 */
	private final PositionTracker[] tracker = {null,null,null};
	String label;
	private File latestSavedTIFFFile = null;
	MultiTracer multiTracer;

	/**
	 * The wand accepts values in [wand_min, wand_max]. The reset state has min above max, so no
	 * pixel passes until trainWand or setWand gives a range.
	 */
	private int wand_max = Integer.MIN_VALUE;
	private int wand_min = Integer.MAX_VALUE;


	/**
	 * Geometry taken from the first volume's header; matching headers make it valid for every
	 * volume.
	 */
	private int voxelsPerPlane = 0;
	private int voxelsPerLine = 0;
	private int planesPerVolume = 0;


	/**
	 * Each file is read in turn. Any failure disposes of the frames already made through clean()
	 * and throws an IOException, so a partly built instance is never returned.
	 */
	DataVolumes(String[] filenames, Component parent, MultiTracer multiTracer, String label, boolean use_imagej, boolean imagej_use_plugin) throws IOException {
		this.multiTracer = multiTracer;
		this.label = label;
		final int n = filenames.length;

		myheader = new Header2[n];
		volume = new byte[n][][];
		volume16 = new short[n][][];
		contrasts = new double[n];
		values = new int[n];

		// The weights add up to 1, so an unweighted blend keeps the data range. With three
		// volumes, each weight is 0.333…
		for(int i = 0; i < n; i++)
			contrasts[i] = 1.0 / n;

		// The graph and contrast windows exist only when there is something to blend. Code
		// elsewhere tests graphFrame for null and contrasts.length for 1 to decide between
		// single-volume and blended paths.
		if(n > 1) {
			graphFrame = new GraphFrame(contrasts,values);
			contrastFrame = new ContrastFrame(contrasts,multiTracer,filenames);
			contrastFrame.setTitle(label);
			contrastFrame.setGraphFrame(graphFrame);
			graphFrame.setContrastFrame(contrastFrame);
		}

		for(int i = 0; i < n; i++) {
			// Native path: read the header, then the raw voxels.
			if(!use_imagej) {
				boolean minc_file = false;
				// Only the file name's ending decides between MINC and the header-plus-.img
				// layout.
				if(filenames[i].endsWith(".mnc") || filenames[i].endsWith(".minc"))
					minc_file = true;

				MincWrapper mincwrapper = null;
				if(minc_file) {
					mincwrapper = new MincWrapper(filenames[i],multiTracer);
				}

				if(minc_file) {
					myheader[i] = mincwrapper.getHeader();
				} else {
					myheader[i] = new Header2(filenames[i]);
				}

				// The first file fixes the geometry. A later file whose header differs stops the
				// whole load.
				if(i == 0) {
					voxelsPerPlane = myheader[0].x_dim * myheader[0].y_dim;
					voxelsPerLine = myheader[0].x_dim;
					planesPerVolume = myheader[0].z_dim;
				} else {
					if(!myheader[0].matches(myheader[i])) {
						clean();
						throw new IOException("The header of " + filenames[i] + " did not match that of " + filenames[0]);
					}
				}

				if(minc_file) {
					volume16[i] = mincwrapper.getVolume();
					// The MINC volume arrives already as shorts; this only updates max, reading
					// each short as unsigned (for example -1 counts as 65535).
					for(int plane = 0; plane < planesPerVolume; plane++) {
						for(int row = 0; row < voxelsPerPlane; row++) {
							int tmpInt = volume16[i][plane][row];
							if(tmpInt < 0) tmpInt += 65536;
							if(tmpInt > max) max = tmpInt;
						}
					}
					mincwrapper = null;
				} else {
					InputStream inputStream;

					// A progress dialog is attached only when a parent component is given. If
					// "name.img" is missing, "name.img.gz" is read through a gzip stream. The
					// buffer holds one plane, for example 256*256*16/8 = 131072 bytes.
					if(parent != null) {
						try {
							inputStream = new BufferedInputStream(new ProgressMonitorInputStream(parent, "Reading " + filenames[i], new FileInputStream(filenames[i] + ".img")),voxelsPerPlane*myheader[i].bits/8);
						} catch(FileNotFoundException e) {
							inputStream = new BufferedInputStream(new GZIPInputStream(new ProgressMonitorInputStream(parent, "Reading " + filenames[i], new FileInputStream(filenames[i] + ".img.gz")),voxelsPerPlane*myheader[i].bits/8));
						}
					} else {
						try {
							inputStream = new BufferedInputStream(new FileInputStream(filenames[i] + ".img"),voxelsPerPlane*myheader[i].bits/8);
						} catch(FileNotFoundException e) {
							inputStream = new BufferedInputStream(new GZIPInputStream(new FileInputStream(filenames[i] + ".img.gz"),voxelsPerPlane*myheader[i].bits/8));
						}
					}

					// A header with a bit depth other than 8 or 16 fills neither array for this
					// volume.
					switch(myheader[i].bits) 
					{
					case 8:
						volume[i] = new byte[planesPerVolume][voxelsPerPlane];
	 			
						for(int plane = 0; plane < planesPerVolume; plane++) {
							try {
								// A failure while reading a plane stops the load, as a bad header does.
								inputStream.read(volume[i][plane],0,voxelsPerPlane);
							} catch (Throwable t) {
								inputStream.close();
								clean();
								throw new IOException("Problem reading plane" + plane, t);
							}

							// Bytes are signed in Java, so a stored -56 is counted as 200 when
							// updating max.
							for(int row = 0; row < voxelsPerPlane; row++){
								int tmpInt = volume[i][plane][row];
								if(tmpInt < 0) tmpInt += 256;
								if(tmpInt > max) max = tmpInt;
							}
						}

						inputStream.close();
						inputStream = null;
						break;

					case 16:
						DataInputStream datainputstream = new DataInputStream(inputStream);

						volume16[i] = new short[planesPerVolume][voxelsPerPlane];

						// The header decides byte order. When glmax is below 32768, every value
						// should fit in a signed short, so negative reads are stored as 0 and max
						// is compared directly. Otherwise values are treated as unsigned up to
						// 65535.
						if(myheader[i].isBigEndian) {
							if(myheader[i].glmax < 32768) {
								for(int plane = 0; plane < planesPerVolume; plane++) {
									for(int row = 0; row < voxelsPerPlane; row++) {
										short shortin = datainputstream.readShort();
										if(shortin < 0) {
											volume16[i][plane][row] = 0;
											continue;
										}

										volume16[i][plane][row] = shortin;
										if(shortin > max) max = shortin;
									}
								}
							} else {
								for(int plane = 0; plane < planesPerVolume; plane++) {
									for(int row = 0; row < voxelsPerPlane; row++) {
										short shortin = datainputstream.readShort();
										volume16[i][plane][row] = shortin;

										int tmpInt = shortin;
										if(tmpInt < 0) tmpInt += 65536;
										if(tmpInt > max) max = tmpInt;
									}
								}
							}
						} else {
							// Same two rules as the big-endian branch, with each short assembled
							// by Header2.readLEShort.
							if(myheader[i].glmax < 32768) {
								for(int plane = 0; plane < planesPerVolume; plane++) {
									for(int row = 0; row < voxelsPerPlane; row++) {
										short shortin = Header2.readLEShort(datainputstream); 
										if(shortin < 0) {
											volume16[i][plane][row] = 0;
											continue;
										}

										volume16[i][plane][row] = shortin;
										if(shortin > max) max = shortin;
									}
								}
							} else {
								for(int plane = 0; plane < planesPerVolume; plane++) {
									for(int row = 0; row < voxelsPerPlane; row++) {
										short shortin = Header2.readLEShort(datainputstream); 
										volume16[i][plane][row] = shortin;

										int tmpInt = shortin;
										if(tmpInt < 0) tmpInt += 65536;
										if(tmpInt > max) max = tmpInt;
									}
								}
							}
						}

						datainputstream.close();
						datainputstream = null;
						break;
					}
				}
			} else {
				ImageStack ish = null;
				ImagePlus imp;

				// ImageJ path: open directly by name, or through the plugin class set by
				// setImportClass.
				if(!imagej_use_plugin) {
					try {
						imp = new ImagePlus(filenames[i]);
					} catch(Exception e) {
						clean();
						throw new IOException("The file or URL " + filenames[i] + " was not imported successfully");
					}
				} else {
					// The plugin is built from the file name, and its ImagePlus comes from a
					// getter that takes no arguments.
					final Class[] filenameSig = new Class[] { String.class };

					try {
						Object loader = myImportClass.getConstructor(filenameSig).newInstance(filenames[i]);


						final Method[] methods = myImportClass.getMethods();
						Method imagePlusGetter = null;

						// only the first method returning an ImagePlus is considered
						for(int m = 0; m < methods.length; m++) {
							final Class c = methods[m].getReturnType();

							if(!(ImagePlus.class.isAssignableFrom(c))) {
								continue;
							}

							if(methods[m].getParameterTypes().length == 0) {
								imagePlusGetter = methods[m];
							}
							break;
						}

						if(imagePlusGetter == null) {
							clean();
							throw new IOException("Failed to use plugin class correctly:\nCould not find ImagePlus method");
						}

						// Any exception thrown inside the plugin's getter reaches the
						// InvocationTargetException handler below.
						imp = (ImagePlus) imagePlusGetter.invoke(loader,(Object[]) null);
					} catch(NoSuchMethodException nsme) {
						clean();
						throw new IOException("Failed to use plugin class correctly:\nNoSuchMethodException");
					} catch(InstantiationException ie) {
						clean();
						throw new IOException("Failed to use plugin class correctly:\nInstantiationException");
					} catch(IllegalAccessException iae) {
						clean();
						throw new IOException("Failed to use plugin class correctly:\nIllegalAccessException");
					} catch(InvocationTargetException ite) {
						clean();
						throw new IOException("Failed to use plugin class correctly:\nInvocationTargetException");
					}
				}

				// A null ImagePlus or one without a stack is reported as an import failure, not as
				// a crash.
				if(imp == null) {
					clean();
					throw new IOException("The file or URL " + filenames[i] + " was not imported successfully");
				}

				try {
					ish = imp.getStack();
				} catch(NullPointerException e) {
					clean();
					throw new IOException("The file or URL " + filenames[i] + "\ncould not be converted to an ImageJ stack for importing");
				}

				int datatype = imp.getType();

				// Any type other than GRAY8 and GRAY16 is converted to 16-bit with scaling, and if
				// the result is still not GRAY16 the file is rejected.
				if(datatype != ImagePlus.GRAY8 && datatype != ImagePlus.GRAY16) {
					ImageConverter converter = new ImageConverter(imp);
					ImageConverter.setDoScaling(true);
					boolean converted = true;
					try { converter.convertToGray16(); } catch(IllegalArgumentException e) { converted = false; }
					if(converted) {
						ish = imp.getStack();
						datatype = imp.getType();
						if(datatype != ImagePlus.GRAY16) {
							System.out.println("The file " + filenames[i] + " was of type " + datatype);
							clean();
							throw new IOException("The file or URL " + filenames[i] + " was not an 8 or 16 bit file");
						}
					} else {
						clean();
						throw new IOException("Could not convert image to grayscale");
					}
				}

				// The stack sizes are narrowed to short, as Header2 takes. A width of 40000
				// becomes -25536 and is rejected by the check below.
				final short x_dim = (short) ish.getWidth();
				final short y_dim = (short) ish.getHeight();
				final short z_dim = (short) ish.getSize();

				if(x_dim <= 0 || y_dim <= 0 || z_dim <= 0) {
					clean();
					throw new IOException("The file or URL " + filenames[i] + " had dimensions that were negative or zero");
				}

				// Voxel sizes come from the ImageJ calibration and must be positive to build a
				// header.
				final Calibration cal = imp.getCalibration();
				final float res_x = (float) cal.pixelWidth;
				final float res_y = (float) cal.pixelHeight;
				final float res_z = (float) cal.pixelDepth;

				if(res_x <= 0 || res_y <= 0 || res_z <= 0) {
					clean();
					throw new IOException("The file or URL " + filenames[i] + " had voxel sizes that were negative or zero");
				}

				// Only GRAY8 and GRAY16 reach this point, so the bit depth follows from the type.
				if(datatype == ImagePlus.GRAY8)
					myheader[i] = new Header2((short) 8,x_dim,y_dim,z_dim,res_x,res_y,res_z);
				else
					myheader[i] = new Header2((short) 16,x_dim,y_dim,z_dim,res_x,res_y,res_z);

				if(i == 0) {
					voxelsPerPlane = myheader[0].x_dim * myheader[0].y_dim;
					voxelsPerLine = myheader[0].x_dim;
					planesPerVolume = myheader[0].z_dim;
				} else {
					if(!myheader[0].matches(myheader[i])) {
						clean();
						throw new IOException("The header of " + filenames[i] + " did not match that of " + filenames[0]);
					}
				}

				// The stack's plane arrays are used as they come, not copied here. A plane that is
				// not byte[] or short[] as the bit depth expects raises ClassCastException, which
				// is reported as an IOException.
				final Object[] pixPlanes = ish.getImageArray();

				switch(myheader[i].bits) 
				{

				case 8:
					// The first dimension is z_dim from the stack, which equals planesPerVolume
					// once the header check has passed.
					volume[i] = new byte[z_dim][];
	 			
					for(int plane = 0; plane < z_dim; plane++) {
						try {
							volume[i][plane] = (byte[]) pixPlanes[plane];
						} catch(ClassCastException cce) {
							clean();
							throw new IOException("File " + filenames[i] + " could not be converted to a representable type");
						}

						for(int row = 0; row < voxelsPerPlane; row++){
							int tmpInt = volume[i][plane][row];
							if(tmpInt < 0) tmpInt += 256;
							if(tmpInt > max) max = tmpInt;
						}
					}

					break;

				case 16:
					volume16[i] = new short[z_dim][];

					for(int plane = 0; plane < z_dim; plane++) {
						try {
							volume16[i][plane] = (short[]) pixPlanes[plane];
						} catch(ClassCastException cce) {
							clean();
							throw new IOException("File " + filenames[i] + " could not be converted to a representable type");
						}

						for(int row = 0; row < voxelsPerPlane; row++) {
							int tmpInt = volume16[i][plane][row];
							if(tmpInt < 0) tmpInt += 65536;
							if(tmpInt > max) max = tmpInt;
						}
					}

					break;
				}
			}
		}

		// With an 8-bit maximum of 200, getMax gives 51200, so scale is about 1.28. If every voxel
		// is 0, the division gives Infinity.
		scale = 65535.0 / getMax();

		// Without a MultiTracer, no scaling panel is created and the instance is headless.
		if(multiTracer != null) {
			scalingPanel = new ScalingPanel(this,multiTracer);
			multiTracer.scalingPane.add(label,scalingPanel);
			multiTracer.scalingPane.setSelectedIndex(multiTracer.scalingPane.indexOfComponent(scalingPanel));
			multiTracer.toFront();

		}
	}


	/**
	 * Must run before in(), getValueAt or the wand for this view, since it builds the image and
	 * the planeData and include arrays they use.
	 */
	public void setTracker(int index, PositionTracker tracker) {
		this.tracker[index] = tracker;

		NewInterpolatedImage(index);
 	}

	/**
	 * Only the image reference is dropped; planeData keeps its last array until the next rebuild.
	 */
	public void unsetTracker(int i) {
		tracker[i] = null;

		releaseImages(i);
	}

	/**
	 * Takes effect for DataVolumes constructed afterwards with imagej_use_plugin set.
	 */
	public static void setImportClass(Class myImportClass) {
		DataVolumes.myImportClass = myImportClass;
	}

	public static Class getImportClass() {
		return myImportClass;
	}

	/**
	 * Returns view 0's live slice array, so changes to it show on the next redraw.
	 */
	public short[][] getPlaneData() {
		return planeData[0];
	}

	/**
	 * Copies over tracker 0's slice size into the existing array. inedited then refills every
	 * nonzero cell from volume data, so in effect only the zeros of midata survive, acting as an
	 * erase mask.
	 */
	public void setPlaneData(short[][] midata) {
		for(int i = 0; i < tracker[0].y_dim; i++)
			for(int j = 0; j < tracker[0].x_dim; j++)
				planeData[0][i][j] = midata[i][j];

		inedited();
	}

	/**
	 * Returns the live 16-bit array, not a copy. It is empty for volumes loaded as 8-bit.
	 */
	public short[][][] getVolumeData() {
		return volume16;
	}

	/**
	 * Replaces the reference without checking its shape against the header.
	 */
	public void setVolumeData(short[][][] midata) {
		volume16 = midata;
	}

	/**
	 * Safe to call repeatedly: each window is disposed once and then nulled, and the panel
	 * removals are skipped when absent. Every constructor failure path calls it.
	 */
	public void clean() {
		if(graphFrame != null) {
			graphFrame.dispose();
			graphFrame = null;
		}

		if(contrastFrame != null) {
			contrastFrame.dispose();
			contrastFrame = null;
		}

		if(multiTracer != null) {
			if(scalingPanel != null)
				multiTracer.scalingPane.remove(scalingPanel);
			if(multiTracer.masterScalingPanel != null)
				multiTracer.masterScalingPanel.removeDataVolume(this);


		}
	}


	/**
	 * Arguments are plane k, row j and column i in tracker 0's frame. The orientation switch maps
	 * them to the stored plane, row and column; for example, orientation 2 reads stored plane j,
	 * row k, column i. Out-of-range coordinates return without drawing.
	 */
	public void showGraph(short k, short j, short i) {
		if(graphFrame == null)
			return;

		int index;
		short plane_number;
		int hmm;

		if(k >= tracker[0].z_dim || k < 0) return;
		if(j >= tracker[0].y_dim || j < 0) return;
		if(i >= tracker[0].x_dim || i < 0) return;

		// Only the 8/16 split differs between the two branches: how many volumes are read and how
		// a negative value is made unsigned.
		switch(myheader[0].bits) 
		{
		case 8:
			switch(tracker[0].orientation) {
			case 0: plane_number = k; j = j; index = i; break;
			case 1: plane_number = k; index = j; j = i; break;
			case 2: plane_number = j; j = k; index = i; break;
			case 3: plane_number = i; index = j; j = k; break;
			case 4: plane_number = j; j = i; index = k; break;
			case 5: plane_number = i; j = j; index = k; break;
 
			default: plane_number = k; j = j; index = i; break;
			}


			graphFrame.setLabel(label + ": (" + index + ", " + j + ", " + plane_number + ")");

			// Each volume's value at the same voxel goes into the shared values array before the
			// graph is redrawn.
			for(int g = 0; g < volume.length; g++) {
				hmm = volume[g][plane_number][j*voxelsPerLine+index];
				values[g] = hmm<0? 256+hmm : hmm;
			}

			graphFrame.regraph();

			break;

		case 16:
			switch(tracker[0].orientation) {
			case 0: plane_number = k; j = j; index = i; break;
			case 1: plane_number = k; index = j; j = i; break;
			case 2: plane_number = j; j = k; index = i; break;
			case 3: plane_number = i; index = j; j = k; break;
			case 4: plane_number = j; j = i; index = k; break;
			case 5: plane_number = i; j = j; index = k; break;

			default: plane_number = k; j = j; index = i; break;
			}


			graphFrame.setLabel(label + ": (" + index + ", " + j + ", " + plane_number + ")");

			for(int g = 0; g < volume16.length; g++) {
				hmm = volume16[g][plane_number][j*voxelsPerLine+index];
				values[g] = hmm < 0? 65536+hmm : hmm;
			}

			graphFrame.regraph();

			break;
		}
	}

	/**
	 * Returns the range to its empty state, so the next trainWand sets both ends from one pixel.
	 */
	public void resetWand() {
		wand_max = Integer.MIN_VALUE;
		wand_min = Integer.MAX_VALUE;
	}

	/**
	 * No order is enforced: min above max makes the wand reject every pixel.
	 */
	public void setWand(int min, int max) {
		wand_min = min;
		wand_max = max;
	}

	public int getWandMin() {
		return wand_min;
	}

	public int getWandMax() {
		return wand_max;
	}

	/**
	 * Widens the wand range to include the displayed value at (j,i). Clicking a pixel of 1200
	 * after a reset gives 1200..1200; a later 1500 gives 1200..1500.
	 */
	public void trainWand(short j, short i) {
		if(j >= tracker[0].y_dim || j < 0) return;
		if(i >= tracker[0].x_dim || i < 0) return;

		// planeData holds the displayed, possibly blended, value, so the wand works on what is
		// shown, not on raw volume 0.
		int g = planeData[0][j][i];
		if(g < 0) g += 65536;

		if(g > wand_max)
			wand_max = g;
		if(g < wand_min)
			wand_min = g;
	}

	/**
	 * Reads volume 0 at display row j, column i of the current plane, mapping through the
	 * orientation as in(). Out-of-range input returns 0, the same as a zero voxel.
	 */
	public int getValueAt(short j, short i) {
		if(j >= tracker[0].y_dim || j < 0) return 0;
		if(i >= tracker[0].x_dim || i < 0) return 0;



		// In orientations 2 to 5 the displayed plane number is a stored row or column, not a
		// stored plane.
		final short displayed_plane = tracker[0].getPlaneNumber();
		short plane_number, j_in_plane, i_in_plane;

		int the_value = 0;

		switch(myheader[0].bits) 
		{
		case 8:
			switch(tracker[0].orientation) {
			case 0: plane_number = displayed_plane; j_in_plane = j; i_in_plane = i; break;
			case 1: plane_number = displayed_plane; j_in_plane = i; i_in_plane = j; break;
			case 2: plane_number = j; j_in_plane = displayed_plane; i_in_plane = i; break;
			case 3: plane_number = i; j_in_plane = displayed_plane; i_in_plane = j; break;
			case 4: plane_number = j; j_in_plane = i; i_in_plane = displayed_plane; break;
			case 5: plane_number = i; j_in_plane = j; i_in_plane = displayed_plane; break;
 
			default: plane_number = displayed_plane; j_in_plane = j; i_in_plane = i; break;
			}

			// The byte or short is returned as stored, without the unsigned conversion used by
			// showGraph.
			the_value = volume[0][plane_number][j_in_plane*voxelsPerLine+i_in_plane];

			break;
		case 16:
			switch(tracker[0].orientation) {
			case 0: plane_number = displayed_plane; j_in_plane = j; i_in_plane = i; break;
			case 1: plane_number = displayed_plane; j_in_plane = i; i_in_plane = j; break;
			case 2: plane_number = j; j_in_plane = displayed_plane; i_in_plane = i; break;
			case 3: plane_number = i; j_in_plane = displayed_plane; i_in_plane = j; break;
			case 4: plane_number = j; j_in_plane = i; i_in_plane = displayed_plane; break;
			case 5: plane_number = i; j_in_plane = j; i_in_plane = displayed_plane; break;

			default: plane_number = displayed_plane; j_in_plane = j; i_in_plane = i; break;
			}

			the_value = volume16[0][plane_number][j_in_plane*voxelsPerLine+i_in_plane];

			break;
		} 

		return the_value;
	}

	/**
	 * The seed at (j,i) must lie in the wand range or null is returned. The region is grown from
	 * it through 4-connected neighbours whose displayed values are in range, and its outline is
	 * traced into a polygon in display pixel coordinates. The result is tied to tracker 0's
	 * current plane and orientation.
	 */
	public PermanentPolygon getPermanentPolygonAt(short j, short i, int imageNr) {
		if (j >= tracker[0].y_dim || j < 0) {
			return null;
		}

		if (i >= tracker[0].x_dim || i < 0) {
			return null;
		}



		final short displayed_plane = tracker[0].getPlaneNumber();
		short plane_number, j_in_plane, i_in_plane;

		int the_value = 0;

		// Stays empty when the bit depth is neither 8 nor 16, giving a polygon with no points.
		LabelledPolygon lpoly = new LabelledPolygon(imageNr);

		switch(myheader[0].bits) 
		{
		case 8: {
			switch(tracker[0].orientation) {
			case 0: plane_number = displayed_plane; j_in_plane = j; i_in_plane = i; break;
			case 1: plane_number = displayed_plane; j_in_plane = i; i_in_plane = j; break;
			case 2: plane_number = j; j_in_plane = displayed_plane; i_in_plane = i; break;
			case 3: plane_number = i; j_in_plane = displayed_plane; i_in_plane = j; break;
			case 4: plane_number = j; j_in_plane = i; i_in_plane = displayed_plane; break;
			case 5: plane_number = i; j_in_plane = j; i_in_plane = displayed_plane; break;
 
			default: plane_number = displayed_plane; j_in_plane = j; i_in_plane = i; break;
			}

			the_value = volume[0][plane_number][j_in_plane*voxelsPerLine+i_in_plane];

			// The mask is cleared each call, so regions from earlier clicks never carry over.
			for(int jj = 0; jj < y_dim[0]; jj++)
				for(int ii = 0; ii < x_dim[0]; ii++)
					include[jj*x_dim[0]+ii] = false;

			// The same unsigned reading and range test as trainWand, applied to the seed pixel.
			int g = planeData[0][j][i];
			if(g < 0) g += 65536;
			if(!(g <= wand_max && g >= wand_min))
				return null;

			include[j*x_dim[0]+i] = true;

			// Each pass scans the whole slice and adds in-range neighbours of every included
			// pixel. Passes repeat until none adds a pixel, so a long winding region may need many
			// full scans. Because of the r == b || s == a test, only up, down, left and right
			// neighbours count, never diagonals.
			boolean changed = true;
			int somenumber = 0;
			while(changed) {
			changed = false;

			for(int a = 0; a < y_dim[0]; a++) {
			for(int b = 0; b < x_dim[0]; b++) {
				if(include[a*x_dim[0]+b]) {
					int r1, r2;
					r1 = b-1;
					if(r1 < 0) r1++;
					r2 = b+1;
					if(r2 == x_dim[0]) r2--;
					int s1, s2;
					s1 = a-1;
					if(s1 < 0) s1++;
					s2 = a+1;
					if(s2 == y_dim[0]) s2--;

					for(int s = s1; s <= s2; s++) {
					for(int r = r1; r <= r2; r++) {
						if((r == b || s == a) &&
						   (!include[s*x_dim[0]+r])) {
							g = planeData[0][s][r];
							if(g < 0) g += 65536;
							if(g <= wand_max && g >= wand_min) {
								include[s*x_dim[0]+r] = true;
								changed = true;
								somenumber++;
							}
						}
					}
					}
				}
			}
			}
			}

			// The first included pixel in row-major order is on the top row of the region and
			// leftmost there, so it lies on the outline.
			int first_i = 0, first_j = 0;
			boolean found = false;

			for(int r = 0; r < y_dim[0]; r++) {
				for(int s = 0; s < x_dim[0]; s++) {
					if(include[r*x_dim[0]+s]) {
						first_i = s;
						first_j = r;
						found = true;
						break;
					}
				}
				if(found)
					break;
			}

			// Outline tracing: from each pixel, directions are tried clockwise starting one turn
			// left of the last step, and the first included neighbour is taken. The trace ends
			// when no move is possible or the start is re-entered.
			final int start_i = first_i;
			final int start_j = first_j;
			int now_i = first_i;
			int now_j = first_j;

			// steps for up, right, down, left and the direction to try first after each step
			final int[] step_i = {0, 1, 0, -1};
			final int[] step_j = {-1, 0, 1, 0};
			final int[] next_dir = {3, 0, 1, 2};

			lpoly.addPoint(now_i, now_j);

			// Example: a region of (0,0) and (1,0) only. From (0,0), "up" is off the slice and
			// "right" reaches (1,0). From there, entering (0,0) moving left is refused because
			// (0,1) is not included, so the polygon is (0,0), (1,0).
			int dir = 0;
			boolean moved;
			do {
				moved = false;

				// (dir + t) % 4 keeps the clockwise order wrapping from "left" back to "up".
				for(int t = 0; t < 4; t++) {
					final int d = (dir + t) % 4;
					final int r = now_j + step_j[d];
					if(r < 0 || r >= y_dim[0]) continue;
					final int c = now_i + step_i[d];
					if(c < 0 || c >= x_dim[0] || !include[r*x_dim[0]+c]) continue;

					if(c == start_i && r == start_j) {
						// reaching the start ends the trace unless it is entered from the right with the pixel below it included
						if(d != 3) break;
						final int below = now_j + 1;
						if(below >= y_dim[0] || !include[below*x_dim[0]+c]) break;
					}

					moved = true;
					now_j = r;
					now_i = c;
					lpoly.addPoint(now_i, now_j);
					dir = next_dir[d];
					break;
				}
			} while(moved);

			break;
		}
		// Same region growing and outline tracing as the 8-bit branch; the wand reads planeData,
		// so the volume's bit depth does not change the result.
		case 16: {
			switch(tracker[0].orientation) {
			case 0: plane_number = displayed_plane; j_in_plane = j; i_in_plane = i; break;
			case 1: plane_number = displayed_plane; j_in_plane = i; i_in_plane = j; break;
			case 2: plane_number = j; j_in_plane = displayed_plane; i_in_plane = i; break;
			case 3: plane_number = i; j_in_plane = displayed_plane; i_in_plane = j; break;
			case 4: plane_number = j; j_in_plane = i; i_in_plane = displayed_plane; break;
			case 5: plane_number = i; j_in_plane = j; i_in_plane = displayed_plane; break;

			default: plane_number = displayed_plane; j_in_plane = j; i_in_plane = i; break;
			}

			the_value = volume16[0][plane_number][j_in_plane*voxelsPerLine+i_in_plane];

			for(int jj = 0; jj < y_dim[0]; jj++)
				for(int ii = 0; ii < x_dim[0]; ii++)
					include[jj*x_dim[0]+ii] = false;

			int g = planeData[0][j][i];
			if(g < 0) g += 65536;
			if(!(g <= wand_max && g >= wand_min))
				return null;

			include[j*x_dim[0]+i] = true;

			boolean changed = true;
			int somenumber = 0;
			while(changed) {
			changed = false;

			for(int a = 0; a < y_dim[0]; a++) {
			for(int b = 0; b < x_dim[0]; b++) {
				if(include[a*x_dim[0]+b]) {
					int r1, r2;
					r1 = b-1;
					if(r1 < 0) r1++;
					r2 = b+1;
					if(r2 == x_dim[0]) r2--;
					int s1, s2;
					s1 = a-1;
					if(s1 < 0) s1++;
					s2 = a+1;
					if(s2 == y_dim[0]) s2--;

					for(int s = s1; s <= s2; s++) {
					for(int r = r1; r <= r2; r++) {
						if((r == b || s == a) &&
						   (!include[s*x_dim[0]+r])) {
							g = planeData[0][s][r];
							if(g < 0) g += 65536;
							if(g <= wand_max && g >= wand_min) {
								include[s*x_dim[0]+r] = true;
								changed = true;
								somenumber++;
							}
						}
					}
					}
				}
			}
			}
			}

			int first_i = 0, first_j = 0;
			boolean found = false;

			for(int r = 0; r < y_dim[0]; r++) {
				for(int s = 0; s < x_dim[0]; s++) {
					if(include[r*x_dim[0]+s]) {
						first_i = s;
						first_j = r;
						found = true;
						break;
					}
				}
				if(found)
					break;
			}

			final int start_i = first_i;
			final int start_j = first_j;
			int now_i = first_i;
			int now_j = first_j;

			// steps for up, right, down, left and the direction to try first after each step
			final int[] step_i = {0, 1, 0, -1};
			final int[] step_j = {-1, 0, 1, 0};
			final int[] next_dir = {3, 0, 1, 2};

			lpoly.addPoint(now_i, now_j);

			int dir = 0;
			boolean moved;
			do {
				moved = false;

				for(int t = 0; t < 4; t++) {
					final int d = (dir + t) % 4;
					final int r = now_j + step_j[d];
					if(r < 0 || r >= y_dim[0]) continue;
					final int c = now_i + step_i[d];
					if(c < 0 || c >= x_dim[0] || !include[r*x_dim[0]+c]) continue;

					if(c == start_i && r == start_j) {
						// reaching the start ends the trace unless it is entered from the right with the pixel below it included
						if(d != 3) break;
						final int below = now_j + 1;
						if(below >= y_dim[0] || !include[below*x_dim[0]+c]) break;
					}

					moved = true;
					now_j = r;
					now_i = c;
					lpoly.addPoint(now_i, now_j);
					dir = next_dir[d];
					break;
				}
			} while(moved);

			break;
		}

		default:
			break;
		}	

		// A plain tracker at plane 0 with header 0 and tracker 0's orientation gives the polygon
		// its frame; the actual plane number is passed separately.
		PositionTracker simpletracker = new PositionTracker(myheader[0],0,tracker[0].orientation,false,false,false,1.0,null);
		return new PermanentPolygon(lpoly,tracker[0].getPlaneNumber(),simpletracker,0,0);
	}

	/**
	 * Fills planeData for one view from volume 0, or from the blend when several volumes are
	 * loaded, then redraws. A missing tracker or out-of-range plane leaves the image untouched.
	 */
	public void in(int contoursIndex) {
		if(tracker[contoursIndex] == null) return;
		final short k = tracker[contoursIndex].getPlaneNumber();
		if(tracker[contoursIndex].z_dim <= k) {
			System.err.println("DataVolumes().in called with out of bounds plane number");
			return;
		}

		// With more than one volume the slice always comes from the weighted blend.
		if(contrasts.length > 1) {
			contrast(contoursIndex,k);
			return;
		}

		// The image is rebuilt when the slice size changed, for example after switching
		// orientation, or when the on-screen size changed.
		if(im[contoursIndex] == null || x_dim[contoursIndex] != tracker[contoursIndex].x_dim || y_dim[contoursIndex] != tracker[contoursIndex].y_dim)
			NewInterpolatedImage(contoursIndex);


		if(im[contoursIndex].getWidth() != tracker[contoursIndex].getWidth() || im[contoursIndex].getHeight() != tracker[contoursIndex].getHeight())
			NewInterpolatedImage(contoursIndex);

		switch(myheader[0].bits) 
		{
		case 8:
			for(int i = 0; i < tracker[contoursIndex].y_dim; i++) {
			for(int j = 0; j < tracker[contoursIndex].x_dim; j++) {
				switch(tracker[contoursIndex].orientation) {
				case 0:
				// 8-bit values are multiplied by 256 onto the 16-bit display scale. The signed
				// byte -56 (200) gives -14336, which is the same bits as 51200 once cast to short.
				planeData[contoursIndex][i][j] = (short) (256*volume[0][k][i*voxelsPerLine+j]);
				break;

				case 1:
				planeData[contoursIndex][i][j] = (short) (256*volume[0][k][j*voxelsPerLine+i]);
				break;

				case 2:
				// In orientations 2 to 5, the displayed row or column selects the stored plane,
				// and k picks a row or column inside each plane.
				planeData[contoursIndex][i][j] = (short) (256*volume[0][i][k*voxelsPerLine+j]);
				break;

				case 3:
				planeData[contoursIndex][i][j] = (short) (256*volume[0][j][k*voxelsPerLine+i]);
				break;

				case 4:
				planeData[contoursIndex][i][j] = (short) (256*volume[0][i][j*voxelsPerLine+k]);
				break;

				case 5:
				planeData[contoursIndex][i][j] = (short) (256*volume[0][j][i*voxelsPerLine+k]);
				break;
				}
			}
			}
			break;

		case 16:
			for(int i = 0; i < tracker[contoursIndex].y_dim; i++) {
			for(int j = 0; j < tracker[contoursIndex].x_dim; j++) {
				switch(tracker[contoursIndex].orientation) {
				case 0:
				planeData[contoursIndex][i][j] = volume16[0][k][i*voxelsPerLine+j];
				break;

				case 1:
				planeData[contoursIndex][i][j] = volume16[0][k][j*voxelsPerLine+i];
				break;

				case 2:
				planeData[contoursIndex][i][j] = volume16[0][i][k*voxelsPerLine+j];
				break;

				case 3:
				planeData[contoursIndex][i][j] = volume16[0][j][k*voxelsPerLine+i];
				break;

				case 4:
				planeData[contoursIndex][i][j] = volume16[0][i][j*voxelsPerLine+k];
				break;

				case 5:
				planeData[contoursIndex][i][j] = volume16[0][j][i*voxelsPerLine+k];
				break;
				}
			}
			}
			break;
		}

		im[contoursIndex].generateDisplayImage();


	}

	/**
	 * For each display pixel, mixes the voxel of every weighted volume at the mapped position and
	 * writes the result into planeData, then redraws. Example: 16-bit values 1000 and 3000 with
	 * weights 0.5 each give 2000.
	 */
	private void contrast(int contoursIndex, short k_in_plane) {
		if(tracker[contoursIndex] == null) return;

		int g;
		double sum;

		if(im[contoursIndex] == null || x_dim[contoursIndex] != tracker[contoursIndex].x_dim || y_dim[contoursIndex] != tracker[contoursIndex].y_dim)
			NewInterpolatedImage(contoursIndex);


		if(im[contoursIndex].getWidth() != tracker[contoursIndex].getWidth() || im[contoursIndex].getHeight() != tracker[contoursIndex].getHeight())
			NewInterpolatedImage(contoursIndex);

		switch(myheader[0].bits) 
		{
		case 8:
			for(int i = 0; i < tracker[contoursIndex].y_dim; i++) {
			for(int j = 0; j < tracker[contoursIndex].x_dim; j++) {
				int k, a, b;
				switch(tracker[contoursIndex].orientation) {
				case 0: k = k_in_plane; a = i; b = j; break;
				case 1: k = k_in_plane; a = j; b = i; break;
				case 2: k = i; a = k_in_plane; b = j; break;
				case 3: k = j; a = k_in_plane; b = i; break;
				case 4: k = i; a = j; b = k_in_plane; break;
				case 5: k = j; a = i; b = k_in_plane; break;

				default: k = k_in_plane; a = i; b = j; break;
				}

				// The running weighted sum restarts for every pixel.
				sum = 0;

				for(int h = 0; h < volume.length; h++) {
					if(contrasts[h] == Double.POSITIVE_INFINITY)
						continue;

					g = volume[h][k][a*voxelsPerLine+b];

					// A zero in any contributing volume forces the pixel to 0, so zeroed or masked
					// voxels stay black in the blend. Volumes with infinite weight are skipped
					// before this test.
					if(g == 0) {
						sum = 0;
						break;
					}

					// 8-bit values join the blend on the 16-bit display scale, as in() puts them.
					g = 256*(g<0? 256+g : g);

					sum += g*contrasts[h];
				}

				// Clamped to the 16-bit range, because weights need not add up to 1.
				if(sum < 0) sum = 0;
				else if(sum > 65535) sum = 65535;

				// Shifted to signed form before the cast: 40000 becomes -25536, which reads back
				// as 40000 unsigned.
				if(sum > 32767) sum -= 65536;

				planeData[contoursIndex][i][j] = (short) sum;
			}
			}
			break;

		case 16:
			for(int i = 0; i < tracker[contoursIndex].y_dim; i++) {
			for(int j = 0; j < tracker[contoursIndex].x_dim; j++) {
				int k, a, b;
				switch(tracker[contoursIndex].orientation) {
				case 0: k = k_in_plane; a = i; b = j; break;
				case 1: k = k_in_plane; a = j; b = i; break;
				case 2: k = i; a = k_in_plane; b = j; break;
				case 3: k = j; a = k_in_plane; b = i; break;
				case 4: k = i; a = j; b = k_in_plane; break;
				case 5: k = j; a = i; b = k_in_plane; break;

				default: k = k_in_plane; a = i; b = j; break;
				}

				sum = 0;

				for(int h = 0; h < volume16.length; h++) {
					if(contrasts[h] == Double.POSITIVE_INFINITY)
						continue;

					g = volume16[h][k][a*voxelsPerLine+b];

					if(g == 0) {
						sum = 0;
						break;
					}

					g = g<0? 65536+g : g;

					sum += g*contrasts[h];
				}

				if(sum < 0) sum = 0;
				else if(sum > 65535) sum = 65535;

				if(sum > 32767) sum -= 65536;

				planeData[contoursIndex][i][j] = (short) sum;
			}
			}
			break;

		}

		im[contoursIndex].generateDisplayImage();
	}

	/**
	 * Scans planes in tracker 0's frame from the last down to 1 and returns the first that has any
	 * nonzero voxel in volume 0. If none is found, 0 is returned.
	 */
	public int getLastDataPlane() {
		switch(myheader[0].bits) 
		{

		case 8:
			for(int k = tracker[0].z_dim-1; k > 0; k--)
				for(int j = 0; j < tracker[0].y_dim; j++)
					for(int i = 0; i < tracker[0].x_dim; i++)
						switch(tracker[0].orientation) {
						case 0: if(volume[0][k][j*voxelsPerLine+i] != 0) return k; break;
						case 1: if(volume[0][k][i*voxelsPerLine+j] != 0) return k; break;
						case 2: if(volume[0][j][k*voxelsPerLine+i] != 0) return k; break;
						case 3: if(volume[0][i][k*voxelsPerLine+j] != 0) return k; break;
						case 4: if(volume[0][j][i*voxelsPerLine+k] != 0) return k; break;
						case 5: if(volume[0][i][j*voxelsPerLine+k] != 0) return k; break;

						default: if(volume[0][k][j*voxelsPerLine+i] != 0) return k; break;
						}

			break;

		case 16:
			for(int k = tracker[0].z_dim-1; k > 0; k--)
				for(int j = 0; j < tracker[0].y_dim; j++)
					for(int i = 0; i < tracker[0].x_dim; i++)
						switch(tracker[0].orientation) {
						case 0: if(volume16[0][k][j*voxelsPerLine+i] != 0) return k; break;
						case 1: if(volume16[0][k][i*voxelsPerLine+j] != 0) return k; break;
						case 2: if(volume16[0][j][k*voxelsPerLine+i] != 0) return k; break;
						case 3: if(volume16[0][i][k*voxelsPerLine+j] != 0) return k; break;
						case 4: if(volume16[0][j][i*voxelsPerLine+k] != 0) return k; break;
						case 5: if(volume16[0][i][j*voxelsPerLine+k] != 0) return k; break;

						default: if(volume16[0][k][j*voxelsPerLine+i] != 0) return k; break;
						}

			break;
		}

		return 0;
	} 

	/**
	 * Scans from plane 0 up to z_dim-2 and returns the first that holds a nonzero voxel in volume
	 * 0. If none is found, the last plane index is returned.
	 */
	public int getFirstDataPlane() {
		switch(myheader[0].bits) 
		{
		case 8:
			for(int k = 0; k < tracker[0].z_dim-1; k++)
				for(int j = 0; j < tracker[0].y_dim; j++)
					for(int i = 0; i < tracker[0].x_dim; i++)
						switch(tracker[0].orientation) {
						case 0: if(volume[0][k][j*voxelsPerLine+i] != 0) return k; break;
						case 1: if(volume[0][k][i*voxelsPerLine+j] != 0) return k; break;
						case 2: if(volume[0][j][k*voxelsPerLine+i] != 0) return k; break;
						case 3: if(volume[0][i][k*voxelsPerLine+j] != 0) return k; break;
						case 4: if(volume[0][j][i*voxelsPerLine+k] != 0) return k; break;
						case 5: if(volume[0][i][j*voxelsPerLine+k] != 0) return k; break;

						default: if(volume[0][k][j*voxelsPerLine+i] != 0) return k; break;
						}

			break;

		case 16:
			for(int k = 0; k < tracker[0].z_dim-1; k++)
				for(int j = 0; j < tracker[0].y_dim; j++)
					for(int i = 0; i < tracker[0].x_dim; i++)
						switch(tracker[0].orientation) {
						case 0: if(volume16[0][k][j*voxelsPerLine+i] != 0) return k; break;
						case 1: if(volume16[0][k][i*voxelsPerLine+j] != 0) return k; break;
						case 2: if(volume16[0][j][k*voxelsPerLine+i] != 0) return k; break;
						case 3: if(volume16[0][i][k*voxelsPerLine+j] != 0) return k; break;
						case 4: if(volume16[0][j][i*voxelsPerLine+k] != 0) return k; break;
						case 5: if(volume16[0][i][j*voxelsPerLine+k] != 0) return k; break;

						default: if(volume16[0][k][j*voxelsPerLine+i] != 0) return k; break;
						}

			break;
		}

		return tracker[0].z_dim-1;
	} 

	/**
	 * Zeroes volume 0 from the current plane through the last one, in tracker 0's frame. Nothing
	 * happens when several volumes are blended.
	 */
	public void clearToEnd() {
		if(contrasts.length > 1)
			return;

		switch(myheader[0].bits) 
		{
		case 8:
			for(short k = tracker[0].getPlaneNumber(); k < tracker[0].z_dim; k++)
				for(int j = 0; j < tracker[0].y_dim; j++)
					for(int i = 0; i < tracker[0].x_dim; i++)
						switch(tracker[0].orientation) {
						case 0: volume[0][k][j*voxelsPerLine+i] = 0; break;
						case 1: volume[0][k][i*voxelsPerLine+j] = 0; break;
						case 2: volume[0][j][k*voxelsPerLine+i] = 0; break;
						case 3: volume[0][i][k*voxelsPerLine+j] = 0; break;
						case 4: volume[0][j][i*voxelsPerLine+k] = 0; break;
						case 5: volume[0][i][j*voxelsPerLine+k] = 0; break;

						default: volume[0][k][j*voxelsPerLine+i] = 0; break;
						}

			break;

		case 16:
			for(short k = tracker[0].getPlaneNumber(); k < tracker[0].z_dim; k++)
				for(int j = 0; j < tracker[0].y_dim; j++)
					for(int i = 0; i < tracker[0].x_dim; i++)
						switch(tracker[0].orientation) {
						case 0: volume16[0][k][j*voxelsPerLine+i] = 0; break;
						case 1: volume16[0][k][i*voxelsPerLine+j] = 0; break;
						case 2: volume16[0][j][k*voxelsPerLine+i] = 0; break;
						case 3: volume16[0][i][k*voxelsPerLine+j] = 0; break;
						case 4: volume16[0][j][i*voxelsPerLine+k] = 0; break;
						case 5: volume16[0][i][j*voxelsPerLine+k] = 0; break;

						default: volume16[0][k][j*voxelsPerLine+i] = 0; break;
						}

			break;
		}
	}

	/**
	 * Zeroes volume 0 from plane 0 through the current plane inclusive; the z_dim test also stops
	 * it at the last plane.
	 */
	public void clearFromStart() {
		if(contrasts.length > 1)
			return;

		switch(myheader[0].bits) 
		{
		case 8:
			for(short k = 0; k <= tracker[0].getPlaneNumber() && k < tracker[0].z_dim; k++)
				for(int j = 0; j < tracker[0].y_dim; j++)
					for(int i = 0; i < tracker[0].x_dim; i++)
						switch(tracker[0].orientation) {
						case 0: volume[0][k][j*voxelsPerLine+i] = 0; break;
						case 1: volume[0][k][i*voxelsPerLine+j] = 0; break;
						case 2: volume[0][j][k*voxelsPerLine+i] = 0; break;
						case 3: volume[0][i][k*voxelsPerLine+j] = 0; break;
						case 4: volume[0][j][i*voxelsPerLine+k] = 0; break;
						case 5: volume[0][i][j*voxelsPerLine+k] = 0; break;

						default: volume[0][k][j*voxelsPerLine+i] = 0; break;
						}

			break;

		case 16:
			for(short k = 0; k <= tracker[0].getPlaneNumber() && k < tracker[0].z_dim; k++)
				for(int j = 0; j < tracker[0].y_dim; j++)
					for(int i = 0; i < tracker[0].x_dim; i++)
						switch(tracker[0].orientation) {
						case 0: volume16[0][k][j*voxelsPerLine+i] = 0; break;
						case 1: volume16[0][k][i*voxelsPerLine+j] = 0; break;
						case 2: volume16[0][j][k*voxelsPerLine+i] = 0; break;
						case 3: volume16[0][i][k*voxelsPerLine+j] = 0; break;
						case 4: volume16[0][j][i*voxelsPerLine+k] = 0; break;
						case 5: volume16[0][i][j*voxelsPerLine+k] = 0; break;

						default: volume16[0][k][j*voxelsPerLine+i] = 0; break;
						}

			break;
		}
	}

	/**
	 * Commits erasing: every zero in view 0's slice becomes a zero voxel in volume 0 at the mapped
	 * position. Nonzero display cells leave the volume unchanged.
	 */
	public void out() {
		if(contrasts.length > 1)
			return;

		final short k = tracker[0].getPlaneNumber();
		if(tracker[0].z_dim <= k) {
			System.err.println("DataVolumes().out called with out of bounds plane number");
			return;
		}

		switch(myheader[0].bits) 
		{
		case 8:
			for(int j = 0; j < tracker[0].y_dim; j++)
				for(int i = 0; i < tracker[0].x_dim; i++ ) {
					switch(tracker[0].orientation) {
					case 0: if(planeData[0][j][i] == 0) volume[0][k][j*voxelsPerLine+i] = 0; break;
					case 1: if(planeData[0][j][i] == 0) volume[0][k][i*voxelsPerLine+j] = 0; break;
					case 2: if(planeData[0][j][i] == 0) volume[0][j][k*voxelsPerLine+i] = 0; break;
					case 3: if(planeData[0][j][i] == 0) volume[0][i][k*voxelsPerLine+j] = 0; break;
					case 4: if(planeData[0][j][i] == 0) volume[0][j][i*voxelsPerLine+k] = 0; break;
					case 5: if(planeData[0][j][i] == 0) volume[0][i][j*voxelsPerLine+k] = 0; break;
					}
				}

			break;

		case 16:
			for(int j = 0; j < tracker[0].y_dim; j++)
				for(int i = 0; i < tracker[0].x_dim; i++ ) {
					switch(tracker[0].orientation) {
					case 0: if(planeData[0][j][i] == 0) volume16[0][k][j*voxelsPerLine+i] = 0; break;
					case 1: if(planeData[0][j][i] == 0) volume16[0][k][i*voxelsPerLine+j] = 0; break;
					case 2: if(planeData[0][j][i] == 0) volume16[0][j][k*voxelsPerLine+i] = 0; break;
					case 3: if(planeData[0][j][i] == 0) volume16[0][i][k*voxelsPerLine+j] = 0; break;
					case 4: if(planeData[0][j][i] == 0) volume16[0][j][i*voxelsPerLine+k] = 0; break;
					case 5: if(planeData[0][j][i] == 0) volume16[0][i][j*voxelsPerLine+k] = 0; break;
					}
				}

			break;
		}
	}
	
	/**
	 * Restores voxels from maindata where the displayed slice is nonzero but this volume holds 0.
	 * maindata must have the same geometry and bit depth, because the same indices are used in
	 * both volumes.
	 */
	public void outsub(DataVolumes maindata) {
		if(contrasts.length > 1)
			return;

		final short k = tracker[0].getPlaneNumber();
		if(tracker[0].z_dim <= k) {
			System.err.println("DataVolumes().outsub called with out of bounds plane number");
			return;
		}

		switch(myheader[0].bits) 
		{
		case 8:
			for(int j = 0; j < tracker[0].y_dim; j++)
				for(int i = 0; i < tracker[0].x_dim; i++ ) {
					switch(tracker[0].orientation) {
					case 0:
					if(planeData[0][j][i] != 0 && volume[0][k][j*voxelsPerLine+i] == 0)
						volume[0][k][j*voxelsPerLine+i] = maindata.volume[0][k][j*voxelsPerLine+i];
					break;

					case 1:
					if(planeData[0][j][i] != 0 && volume[0][k][i*voxelsPerLine+j] == 0)
						volume[0][k][i*voxelsPerLine+j] = maindata.volume[0][k][i*voxelsPerLine+j];
					break;

					case 2:
					if(planeData[0][j][i] != 0 && volume[0][j][k*voxelsPerLine+i] == 0)
						volume[0][j][k*voxelsPerLine+i] = maindata.volume[0][j][k*voxelsPerLine+i];
					break;

					case 3:
					if(planeData[0][j][i] != 0 && volume[0][i][k*voxelsPerLine+j] == 0)
						volume[0][i][k*voxelsPerLine+j] = maindata.volume[0][i][k*voxelsPerLine+j];
					break;

					case 4:
					if(planeData[0][j][i] != 0 && volume[0][j][i*voxelsPerLine+k] == 0)
						volume[0][j][i*voxelsPerLine+k] = maindata.volume[0][j][i*voxelsPerLine+k];
					break;

					case 5:
					if(planeData[0][j][i] != 0 && volume[0][i][j*voxelsPerLine+k] == 0)
						volume[0][i][j*voxelsPerLine+k] = maindata.volume[0][i][j*voxelsPerLine+k];
					break;
					}
				}

			break;

		case 16:
			for(int j = 0; j < tracker[0].y_dim; j++)
				for(int i = 0; i < tracker[0].x_dim; i++ ) {
					switch(tracker[0].orientation) {
					case 0:
					if(planeData[0][j][i] != 0 && volume16[0][k][j*voxelsPerLine+i] == 0)
						volume16[0][k][j*voxelsPerLine+i] = maindata.volume16[0][k][j*voxelsPerLine+i];
					break;

					case 1:
					if(planeData[0][j][i] != 0 && volume16[0][k][i*voxelsPerLine+j] == 0)
						volume16[0][k][i*voxelsPerLine+j] = maindata.volume16[0][k][i*voxelsPerLine+j];
					break;

					case 2:
					if(planeData[0][j][i] != 0 && volume16[0][j][k*voxelsPerLine+i] == 0)
						volume16[0][j][k*voxelsPerLine+i] = maindata.volume16[0][j][k*voxelsPerLine+i];
					break;

					case 3:
					if(planeData[0][j][i] != 0 && volume16[0][i][k*voxelsPerLine+j] == 0)
						volume16[0][i][k*voxelsPerLine+j] = maindata.volume16[0][i][k*voxelsPerLine+j];
					break;

					case 4:
					if(planeData[0][j][i] != 0 && volume16[0][j][i*voxelsPerLine+k] == 0)
						volume16[0][j][i*voxelsPerLine+k] = maindata.volume16[0][j][i*voxelsPerLine+k];
					break;

					case 5:
					if(planeData[0][j][i] != 0 && volume16[0][i][j*voxelsPerLine+k] == 0)
						volume16[0][i][j*voxelsPerLine+k] = maindata.volume16[0][i][j*voxelsPerLine+k];
					break;
					}
				}

			break;
		}
	}

	/**
	 * 8-bit maxima are put on the 16-bit display scale, so 255 reports as 65280.
	 */
	public int getMax() {
		if(myheader[0].bits == 8)
			return max*256;
		return max;
	}

	/**
	 * Refreshes view 0 after an edit. Every nonzero display cell is reloaded from volume 0, while
	 * zero cells stay zero, so erased pixels remain visible until out() writes them back.
	 */
	public void inedited() {
		if(tracker == null)
			return;
	
		final short k = tracker[0].getPlaneNumber();
		if(tracker[0].z_dim <= k) {
			System.err.println("DataVolumes().inedited called with out of bounds plane number");
			return;
		}

		if(contrasts.length > 1) {
			contrast(0,k);
			return;
		}

		switch(myheader[0].bits) 
		{
		case 8:
			for(int j = 0; j < tracker[0].y_dim; j++)
				for(int i = 0; i < tracker[0].x_dim; i++ ) {
					// Reloading only nonzero cells is what lets zeros from setPlaneData or drawing
					// act as a mask.
					if(planeData[0][j][i] != 0)
						switch(tracker[0].orientation) {
						case 0: planeData[0][j][i] = (short) (256*volume[0][k][j*voxelsPerLine+i]); break;
						case 1: planeData[0][j][i] = (short) (256*volume[0][k][i*voxelsPerLine+j]); break;
						case 2: planeData[0][j][i] = (short) (256*volume[0][j][k*voxelsPerLine+i]); break;
						case 3: planeData[0][j][i] = (short) (256*volume[0][i][k*voxelsPerLine+j]); break;
						case 4: planeData[0][j][i] = (short) (256*volume[0][j][i*voxelsPerLine+k]); break;
						case 5: planeData[0][j][i] = (short) (256*volume[0][i][j*voxelsPerLine+k]); break;
						}
				}

			break;

		case 16:
			for(int j = 0; j < tracker[0].y_dim; j++)
				for(int i = 0; i < tracker[0].x_dim; i++ ) {
					if(planeData[0][j][i] != 0)
						switch(tracker[0].orientation) {
						case 0: planeData[0][j][i] = volume16[0][k][j*voxelsPerLine+i]; break;
						case 1: planeData[0][j][i] = volume16[0][k][i*voxelsPerLine+j]; break;
						case 2: planeData[0][j][i] = volume16[0][j][k*voxelsPerLine+i]; break;
						case 3: planeData[0][j][i] = volume16[0][i][k*voxelsPerLine+j]; break;
						case 4: planeData[0][j][i] = volume16[0][j][i*voxelsPerLine+k]; break;
						case 5: planeData[0][j][i] = volume16[0][i][j*voxelsPerLine+k]; break;
						}
				}

			break;
		}

		im[0].generateDisplayImage();
	}

	/**
	 * Asks for a file, draws view 0's image and the traces from the drawing canvas into an ARGB
	 * image at display size, and writes it as TIFF. Cancelling, running out of memory, or a file
	 * error ends the save with no file or a message.
	 */
	public void saveAsTIFF() {
		File savefile = null;
		final JFileChooser fc;

		// The chooser opens at the last TIFF saved in this instance, otherwise at the working
		// directory.
		if(latestSavedTIFFFile == null)
			fc = new JFileChooser(System.getProperty("user.dir"));
		else
			fc = new JFileChooser(latestSavedTIFFFile);

		int returnVal = fc.showSaveDialog(null);

		if(returnVal == JFileChooser.APPROVE_OPTION)
			savefile = fc.getSelectedFile();

		if(savefile == null)
			return;

		latestSavedTIFFFile = savefile;
				
		Graphics2D g2d = null;
		BufferedImage img;
		try {
			// The image is display-sized, so the TIFF holds the scaled, interpolated view, not raw
			// voxels.
			img = new BufferedImage(tracker[0].getWidth(),tracker[0].getHeight(),BufferedImage.TYPE_4BYTE_ABGR);
		} catch(OutOfMemoryError oome) {
			JOptionPane.showMessageDialog(null,"The file was not saved because Java\nran out of memory","Memory Error",JOptionPane.ERROR_MESSAGE);
			return;
		}

		try {
			g2d = (Graphics2D) img.getGraphics();
		} catch(NullPointerException e) {}

		// With no graphics context the image stays blank but is still encoded.
		if(g2d != null) {
			g2d.drawImage(im[0],0,0,tracker[0].getWidth(),tracker[0].getHeight(),null);
			multiTracer.drawingCanvas.paintTracesForOthers(g2d);
			g2d.dispose();
			g2d = null;
		}

		// Default TIFF parameters are used.
		TIFFEncodeParam param = new TIFFEncodeParam();
		FileOutputStream fo = null;
		try {
			fo = new FileOutputStream(savefile);
		} catch(FileNotFoundException e) {
			JOptionPane.showMessageDialog(null,"The file was not saved:\n" + e.getMessage(),"File Error",JOptionPane.ERROR_MESSAGE);
		}
		if(fo != null) {
			TIFFImageEncoder encoder = new TIFFImageEncoder(fo, param);
			if(encoder != null) {
				try {
					encoder.encode(img);
				} catch(IOException e) {
					JOptionPane.showMessageDialog(null,"The file was not saved:\n" + e.getMessage(),"File Error",JOptionPane.ERROR_MESSAGE);
				}
			}
			try {
				fo.close();
			} catch(IOException e) {}
		}
	}

	/**
	 * Only the image reference is dropped; the planeData entry still points to its array.
	 */
	private void releaseImages(int i) {
		im[i] = null;
	}

	/**
	 * Records the slice size, builds the display image with the current scale and offset, and
	 * points planeData at its buffer. Called from setTracker and whenever in() or contrast() sees
	 * a size change.
	 */
	private void NewInterpolatedImage(int contoursIndex) {
		x_dim[contoursIndex] = tracker[contoursIndex].x_dim;
		y_dim[contoursIndex] = tracker[contoursIndex].y_dim;

		// Interpolation mode comes from MultiTracer per view, and the two flags are true when the
		// tracker's first x or y bound is nonzero.
		im[contoursIndex] = new InterpolatedImage(x_dim[contoursIndex],y_dim[contoursIndex],tracker[contoursIndex].getWidth(),tracker[contoursIndex].getHeight(),multiTracer.selectedinterp[contoursIndex],tracker[contoursIndex].boundsx[0] != 0,tracker[contoursIndex].boundsy[0] != 0,scale,contrast_offset);
		planeData[contoursIndex] = im[contoursIndex].getDataArray();


		// Only view 0 has a wand, so only its rebuild resizes include.
		if(contoursIndex == 0)
			include = new boolean[x_dim[contoursIndex]*y_dim[contoursIndex]];
	}

	/**
	 * im[0] must exist, while views 1 and 2 are updated only when built.
	 */
	public void setScale(double to) {
		scale = to;

		im[0].setScale(scale);

		if(im[1] != null)
			im[1].setScale(scale);

		if(im[2] != null)
			im[2].setScale(scale);

	}

	/**
	 * Same rule as setScale: view 0's image is required, the others are optional.
	 */
	public void setContrastOffset(int to) {
		contrast_offset = to;

		im[0].setContrastOffset(contrast_offset);

		if(im[1] != null)
			im[1].setContrastOffset(contrast_offset);

		if(im[2] != null)
			im[2].setContrastOffset(contrast_offset);

	}

	public double getScale() {
		return scale;
	}

	public int getContrastOffset() {
		return contrast_offset;
	}

	// the results are opaque grey ARGB pixels: 65793 repeats the level in red, green and blue
	int scaledpseudoshort(double value) {
		// Maps a display value to an opaque grey ARGB pixel. Subtracting 256*256*256 sets alpha to
		// 255 in two's complement. Example with scale 1 and offset 0: value 51200 gives 51200/256
		// = level 200.
		final double temp = value - contrast_offset;
		if(temp <= 0)
			return 0 - 256*256*256;

		// The cast to int happens before the division, so the division by 256 is integer division.
		final int temp2 = (int) (scale*temp+0.5)/256;
		// Positive values are held at level 1 or higher, so only values at or below the offset
		// show as pure black.
		if(temp2 == 0) return 1*65793 - 256*256*256;
		if(temp2 > 255) return 255*65793 - 256*256*256;
		return temp2*65793 - 256*256*256;
	}

	/**
	 * Zero stays pure black regardless of offset, so masked or erased voxels differ from dim data,
	 * which is held at level 1 or higher.
	 */
	int scaledshort(short value) {
		if(value == 0) return 0 - 256*256*256;

		int temp = value<0? 65536 + value : value;
		temp -= contrast_offset;
		if(temp < 0) temp = 0;

		final int temp2 = (int) (scale*temp+0.5)/256;
		if(temp2 == 0) return 1*65793 - 256*256*256;
		if(temp2 > 255) return 255*65793 - 256*256*256;
		return temp2*65793 - 256*256*256;
	}

	/**
	 * For values already on an 8-bit range: no division by 256. Otherwise the same clamping to
	 * 1..255 as scaledpseudoshort.
	 */
	int scaledpseudobyte(double value) {
		final double temp = value - contrast_offset;
		if(temp <= 0)
			return 0 - 256*256*256;

		final int temp2 = (int) (scale*temp+0.5);
		if(temp2 == 0) return 1*65793 - 256*256*256;
		if(temp2 > 255) return 255*65793 - 256*256*256;

		return temp2*65793 - 256*256*256;
	}

	/**
	 * A zero byte is pure black. Other bytes are read unsigned (-56 becomes 200), offset, scaled
	 * and clamped like scaledshort.
	 */
	int scaledbyte(byte value) {
		if(value == 0) return 0 - 256*256*256;

		int temp = value<0? 256 + value:value;
		temp -= contrast_offset;
		if(temp < 0) temp = 0;

		final int temp2 = (int) (scale*temp+0.5);
		if(temp2 == 0) return 1*65793 - 256*256*256;
		if(temp2 > 255) return 255*65793 - 256*256*256;
		return temp2*65793 - 256*256*256;
	}

	/**
	 * With several volumes, the blended data is written instead. Otherwise volume 0's raw planes
	 * go to "file.img", followed by header 0 through saveHeader.
	 */
	void SaveFile(File file, Component parent) throws IOException {
		if(volume.length > 1) {
			SaveFileWithContrasts(file,parent);
			return;
		}

		// Progress shows only with a parent; its range is one step per plane.
		ProgressMonitor progmon = null;

		if(parent != null)
			progmon = new ProgressMonitor(parent,"Saving...",file.getName(),1,planesPerVolume);

		// The ".img" suffix is added here, while saveHeader receives the bare file.
		BufferedOutputStream outputstream = new BufferedOutputStream(new FileOutputStream(file + ".img"));

		switch(myheader[0].bits) 
		{
		case 8:
			for(int plane = 0; plane < planesPerVolume; plane++) {
				if(progmon != null)
					progmon.setProgress(plane+1);
				Thread.yield();
				try {
					// A failure while writing a plane stops the save and reaches the caller.
					outputstream.write(volume[0][plane],0,voxelsPerPlane);
				} catch (Throwable t) {
					throw new IOException("Problem writing plane" + plane, t);
				}
			}

			outputstream.close();
			break;

		case 16:
			DataOutputStream dataoutputstream = new DataOutputStream(outputstream);

			for(int plane = 0; plane < planesPerVolume; plane++) {
				if(progmon != null)
					progmon.setProgress(plane+1);
				Thread.yield();
				try {
					// Byte order follows the loaded header, so the written data matches the header
					// saved after it.
					if(myheader[0].isBigEndian) {
						for(int row = 0; row < voxelsPerPlane; row++)
							dataoutputstream.writeShort(volume16[0][plane][row]);
					} else {
						for(int row = 0; row < voxelsPerPlane; row++)
							Header2.writeLEShort(volume16[0][plane][row],dataoutputstream);
					}
				} catch(Throwable t) {
					throw new IOException("Problem writing plane" + plane, t);
				}
			}

			dataoutputstream.close();
			break;
		}

		myheader[0].saveHeader(file);

		return;
	}

	/**
	 * Blends all volumes as contrast() does, then applies contrast_offset and scale, and writes
	 * the shown levels instead of raw data. 8-bit headers get one byte per voxel and 16-bit
	 * headers get one short, using header 0's byte order.
	 */
	void SaveFileWithContrasts(File file, Component parent) throws IOException {
		final ProgressMonitor progmon = new ProgressMonitor(parent,"Saving...",file.getName(),1,planesPerVolume);

		BufferedOutputStream outputstream = new BufferedOutputStream(new FileOutputStream(file + ".img"));

		double sum, temp2;
		int g;

		// A bit depth other than 8 or 16 writes an empty data file but still saves the header.
		switch(myheader[0].bits) 
		{
		case 8:
			final DataOutputStream dataoutputstream = new DataOutputStream(outputstream);

			for(int k = 0; k < planesPerVolume; k++) {
				progmon.setProgress(k+1);
				Thread.yield();			
				try {
					for(int a = 0; a < voxelsPerPlane; a++) {

						sum = 0;

						for(int h = 0; h < volume.length; h++) {
							if(contrasts[h] == Double.POSITIVE_INFINITY)
								continue;

							// Planes are read straight by voxel index here, in stored order, not
							// in a view's orientation.
							g = volume[h][k][a];

							if(g == 0) {
								sum = 0;
								break;
							}

							g = 256*(g<0? 256+g : g);

							sum += g*contrasts[h];
						}

						if(sum < 0) sum = 0;
						else if(sum > 65535) sum = 65535;

						// The same offset as the display is applied, so the file matches what the
						// screen shows.
						sum = sum - contrast_offset;

						if(sum < 0) sum = 0;

						// Example with scale 1: a sum of 51200 gives level 200.0, and the byte
						// cast stores the bits of 200.
						temp2 = (sum*scale+0.5)/256;

						if(temp2 > 255)
							temp2 = 255;
						if(temp2 >= 256)
							temp2 -= 256;

						dataoutputstream.writeByte((byte)temp2);
					}
				} catch (Throwable t) {
					throw new IOException("Problem writing plane" + k, t);
				}
			}

			dataoutputstream.close();
			outputstream.close();

			break;

		case 16:
			final DataOutputStream dataoutputstream2 = new DataOutputStream(outputstream);

			for(int k = 0; k < planesPerVolume; k++) {
				progmon.setProgress(k+1);
				Thread.yield();			
				try {
					if(myheader[0].isBigEndian) {
						for(int a = 0; a < voxelsPerPlane; a++) {
							sum = 0;

							for(int h = 0; h < volume.length; h++) {
								if(contrasts[h] == Double.POSITIVE_INFINITY)
									continue;

								g = volume16[h][k][a];

								if(g == 0) {
									sum = 0;
									break;
								}

								g = g<0? 65536+g : g;

								sum += g*contrasts[h];
							}

							if(sum < 0) sum = 0;
							else if(sum > 65535) sum = 65535;

							sum -= contrast_offset;

							if(sum < 0) sum = 0;

							// Example: sum 2000 with scale 1.5 gives 3000.5, written as the short
							// 3000.
							temp2 = sum*scale+0.5;

							if(temp2 > 65535)
								temp2 = 65535;

							// Shifted into signed form before the cast so that levels up to 65535
							// keep their bits; 50000 becomes -15536.
							if(temp2 >= 32768)
								temp2 -= 65536;

							dataoutputstream2.writeShort((short)temp2);
						}
					} else {
						for(int a = 0; a < voxelsPerPlane; a++) {
							sum = 0;

							for(int h = 0; h < volume.length; h++) {
								if(contrasts[h] == Double.POSITIVE_INFINITY)
									continue;

								g = volume16[h][k][a];

								if(g == 0) {
									sum = 0;
									break;
								}

								g = g<0? 65536+g : g;

								sum += g*contrasts[h];
							}

							if(sum < 0) sum = 0;
							else if(sum > 65535) sum = 65535;

							sum -= contrast_offset;

							if(sum < 0) sum = 0;

							temp2 = sum*scale+0.5;

							if(temp2 > 65535)
								temp2 = 65535;

							if(temp2 >= 32768)
								temp2 -= 65536;

							Header2.writeLEShort((short)temp2,dataoutputstream2);
						}
					}
				} catch (Throwable t) {
					throw new IOException("Problem writing plane" + k, t);
				}
			}

			dataoutputstream2.close();
			outputstream.close();

			break;

		default:
			break;
		}

		myheader[0].saveHeader(file);
	}
}
