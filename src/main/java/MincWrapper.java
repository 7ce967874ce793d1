/*
 * Reads a MINC volume stored as a netCDF file with xspace, yspace and zspace dimensions and
 * produces either a Header2 of sizes and absolute voxel steps, a short volume, or, from main, an
 * AIR file holding a 4x4 world transform. The constructor runs getMincImage, which sets the header
 * field partway through and returns the volume. That method reads the whole image and permutes it
 * to z,y,x order, then flips axes according to the sign of each step. Two passes follow: the first
 * finds the largest rescaled voxel value, and the second scales every voxel against that maximum
 * into 16 bits. The static getHeader repeats only the axis checks and returns a header without
 * reading image data.
 */
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Point;
import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

import ucar.ma2.Array;
import ucar.ma2.Index;
import ucar.ma2.IndexIterator;
import ucar.nc2.Attribute;
import ucar.ma2.DataType;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
Class to load a MINC image.
*/
public class MincWrapper
{
	/**
	 * Set inside getMincImage once all three axis variables pass their checks. It stays null if
	 * loading stops before that point.
	 */
	Header2 header;
	/**
	 * Indexed [z][x + y*xSize] by getMincImage. It is null when any check fails, even one made
	 * after the header was built.
	 */
	short[][] volume;

	/**Reads the MINC header and image, constructing a header and
	short pointer for later retrieval
	@param filename name of the file to be read
	@param dialogParent parent frame for the progress dialog
	@exception IOException an I/O error occurred
	*/
	public MincWrapper(String filename,Component dialogParent) throws IOException
	{
		// getMincImage assigns the header field as a side effect, so getHeader is valid once this
		// returns. A file can leave a non-null header with a null volume, for example when the
		// image variable is missing.
		volume = getMincImage(filename,dialogParent);
	}
	
	/**
	 * Returns the header built while the constructor loaded the volume, not one re-read from the
	 * file.
	 */
	public Header2 getHeader()
	{
		return header;
	}
	
	public short[][] getVolume()
	{
		return volume;
	}

	/**
	Converts the header and world transformation of a MINC image to an AIR file
	*/
	public static void main(String[] args) throws IOException
	{
		// args[0] is the MINC file and args[1] is the AIR output. An optional third argument "y"
		// allows overwriting the output.
		if(args.length < 2)
		{
			System.out.println("Usage: java MincWrapper filename .airfile " +
							   "[overwrite?(y/n)]");
			System.exit(1);
		}

		NetcdfFile netcdfFile;
		Dimension xDimension, yDimension, zDimension;
		Variable xVariable, yVariable, zVariable;
		Attribute stepAttribute, startAttribute, cosinesAttribute;
		int xSize = 0, ySize = 0, zSize = 0;
		double[] xCosine = new double[3];
		double[] yCosine = new double[3];
		double[] zCosine = new double[3];
		double[] offset = new double[3];
		double xStep, yStep, zStep; // step=size of each voxel
		double xStart, yStart, zStart; // start=position of first voxel

		// Open the file
		netcdfFile = new NetcdfFile(args[0]);

		// Find the dimensions
		xDimension = netcdfFile.findDimension("xspace");
		// Each missing dimension or axis variable closes the file and exits with status 1, so the
		// rest of main can assume all three axes exist.
		if(xDimension == null)
		{
			System.out.println("Could not access x-dimension");
			netcdfFile.close();
			System.exit(1);
		}
		xSize = xDimension.getLength();

		yDimension = netcdfFile.findDimension("yspace");
		if(yDimension == null)
		{
			System.out.println("Could not access y-dimension");
			netcdfFile.close();
			System.exit(1);
		}
		ySize = yDimension.getLength();

		zDimension = netcdfFile.findDimension("zspace");
		if(zDimension == null)
		{
			System.out.println("Could not access z-dimension");
			netcdfFile.close();
			System.exit(1);
		}
		zSize = zDimension.getLength();

		// Find the metadata variables
		xVariable = netcdfFile.findVariable("xspace");
		if(xVariable == null)
		{
			System.out.println("Could not access xspace variable");
			netcdfFile.close();
			System.exit(1);
		}
		// Defaults used when an attribute is absent: step 1, start 0, and the unit vector of that
		// axis as its direction cosines. For x that is (1,0,0).
		xStep = 1.0;
		stepAttribute = xVariable.findAttribute("step");
		if(stepAttribute != null)
		{
			xStep = stepAttribute.getNumericValue().doubleValue();
		}
		xStart = 0.0;
		startAttribute = xVariable.findAttribute("start");
		if(startAttribute != null)
		{
			xStart = startAttribute.getNumericValue().doubleValue();
		}
		xCosine[0] = 1.0;
		xCosine[1] = 0.0;
		xCosine[2] = 0.0;
		cosinesAttribute = xVariable.findAttribute("direction_cosines");
		if(cosinesAttribute != null)
		{
			// Only the first three values of direction_cosines are read, one per world component.
			xCosine[0] = cosinesAttribute.getNumericValue(0).doubleValue();
			xCosine[1] = cosinesAttribute.getNumericValue(1).doubleValue();
			xCosine[2] = cosinesAttribute.getNumericValue(2).doubleValue();
		}

		// For y and z the defaults are assigned before the variable lookup, unlike x; the values
		// are the same either way.
		yStep = 1.0;
		yStart = 0.0;
		yCosine[0] = 0.0;
		yCosine[1] = 1.0;
		yCosine[2] = 0.0;
		yVariable = netcdfFile.findVariable("yspace");
		if(yVariable == null)
		{
			System.out.println("Could not access yspace variable");
			netcdfFile.close();
			System.exit(1);
		}
		stepAttribute = yVariable.findAttribute("step");
		if(stepAttribute != null)
		{
			yStep = stepAttribute.getNumericValue().doubleValue();
		}
		startAttribute = yVariable.findAttribute("start");
		if(startAttribute != null)
		{
			yStart = startAttribute.getNumericValue().doubleValue();
		}
		cosinesAttribute = yVariable.findAttribute("direction_cosines");
		if(cosinesAttribute != null)
		{
			yCosine[0] = cosinesAttribute.getNumericValue(0).doubleValue();
			yCosine[1] = cosinesAttribute.getNumericValue(1).doubleValue();
			yCosine[2] = cosinesAttribute.getNumericValue(2).doubleValue();
		}

		zStep = 1.0;
		zStart = 0.0;
		zCosine[0] = 0.0;
		zCosine[1] = 0.0;
		zCosine[2] = 1.0;
		zVariable = netcdfFile.findVariable("zspace");
		if(zVariable == null)
		{
			System.out.println("Could not access zspace variable");
			netcdfFile.close();
			System.exit(1);
		}
		stepAttribute = zVariable.findAttribute("step");
		if(stepAttribute != null)
		{
			zStep = stepAttribute.getNumericValue().doubleValue();
		}
		startAttribute = zVariable.findAttribute("start");
		if(startAttribute != null)
		{
			zStart = startAttribute.getNumericValue().doubleValue();
		}
		cosinesAttribute = zVariable.findAttribute("direction_cosines");
		if(cosinesAttribute != null)
		{
			zCosine[0] = cosinesAttribute.getNumericValue(0).doubleValue();
			zCosine[1] = cosinesAttribute.getNumericValue(1).doubleValue();
			zCosine[2] = cosinesAttribute.getNumericValue(2).doubleValue();
		}
		// Every needed value has been read, so the file is closed before the pure arithmetic
		// below.
		netcdfFile.close();

		// Now compute the image origin. This requires changing from RAS to LAS
		offset[0] = xCosine[0] * xStart;
		// The offset starts as the sum of cosine times start over the three axes, which is the
		// world position of voxel (0,0,0). Example: cosines along the unit axes with starts -90,
		// -126 and -72 give an offset of (-90,-126,-72).
		offset[1] = xCosine[1] * xStart;
		offset[2] = xCosine[2] * xStart;
		offset[0] += yCosine[0] * yStart;
		offset[1] += yCosine[1] * yStart;
		offset[2] += yCosine[2] * yStart;
		offset[0] += zCosine[0] * zStart;
		offset[1] += zCosine[1] * zStart;
		offset[2] += zCosine[2] * zStart;

		// A positive x step moves the origin to the last x voxel and negates the x cosine, so x
		// indices count the other way. Example: xStep 1, xSize 181 and offset[0] -90 give 90 with
		// cosine (-1,0,0). A negative x step is only made positive and leaves the origin
		// unchanged. getMincImage flips its x data under the same condition.
		if(xStep > 0.0)
		{
			offset[0] += xCosine[0] * xStep * (xSize - 1);
			offset[1] += xCosine[1] * xStep * (xSize - 1);
			offset[2] += xCosine[2] * xStep * (xSize - 1);
			xCosine[0] *= -1;
			xCosine[1] *= -1;
			xCosine[2] *= -1;
		}
		else
		{
			xStep *= -1.0;
		}
		// For y and z the rule is the reverse: only a negative step moves the origin, by
		// step*(size-1), toward the far end, and the cosine keeps its sign. Example: yStep -2 and
		// ySize 100 shift the offset by -198 along the y cosine.
		if(yStep < 0.0)
		{
			offset[0] += yCosine[0] * yStep * (ySize - 1);
			offset[1] += yCosine[1] * yStep * (ySize - 1);
			offset[2] += yCosine[2] * yStep * (ySize - 1);
			yStep *= -1.0;
		}
		if(zStep < 0.0)
		{
			offset[0] += zCosine[0] * zStep * (zSize - 1);
			offset[1] += zCosine[1] * zStep * (zSize - 1);
			offset[2] += zCosine[2] * zStep * (zSize - 1);
			zStep *= -1.0;
		}

		// Rows 0 to 2 hold the (possibly negated) axis cosines and row 3 holds the origin, with
		// column 3 set to (0,0,0,1). Voxel steps are not folded into the matrix; they travel in
		// the header instead.
		double[][] transformMatrix = new double[4][4];
		transformMatrix[0][0] = xCosine[0];
		transformMatrix[0][1] = xCosine[1];
		transformMatrix[0][2] = xCosine[2];
		transformMatrix[0][3] = 0.0;
		transformMatrix[1][0] = yCosine[0];
		transformMatrix[1][1] = yCosine[1];
		transformMatrix[1][2] = yCosine[2];
		transformMatrix[1][3] = 0.0;
		transformMatrix[2][0] = zCosine[0];
		transformMatrix[2][1] = zCosine[1];
		transformMatrix[2][2] = zCosine[2];
		transformMatrix[2][3] = 0.0;
		transformMatrix[3][0] = offset[0];
		transformMatrix[3][1] = offset[1];
		transformMatrix[3][2] = offset[2];
		transformMatrix[3][3] = 1.0;
		// Sizes and steps are narrowed to short and float. The steps are all non-negative by this
		// point.
		Header2 header2 = new Header2((short) 16,
									  (short) xSize,
									  (short) ySize,
									  (short) zSize,
									  (float) xStep,
									  (float) yStep,
									  (float) zStep);
		AirFile newBVol = new AirFile("World",header2,args[0],header2);

		AirFile.gael(transformMatrix);

		// Save the transform
		newBVol.setWorldTransformation(transformMatrix);

		// Overwrite is enabled only when the third argument equals "y" exactly; "Y" or "yes" leave
		// it false.
		boolean overwrite = false;

		if(args.length > 2)
		{
			if(args[2].compareTo("y") == 0)
			{
				overwrite = true;
			}
		}

		// Without permission, an existing output file ends the program with status 1 before
		// anything is written.
		if(!overwrite)
		{
			File testOpen = new File(args[1]);
			if(testOpen.exists())
			{
				System.out.println("File "+args[1]+" exists, no permission " +
								   "to overwrite");
				System.exit(1);
			}
		}

		newBVol.save(args[1]);
	}

	/**
	Reads the header from a MINC file
	@param filename name of the MINC file to read the header from
	@exception IOException an I/O error occurred while reading the header
	*/
	public static Header2 getHeader(String filename) throws IOException
	{
		// Open the file
		NetcdfFile netcdfFile = new NetcdfFile(filename);

		Dimension xDimension, yDimension, zDimension;
		short xSize=0, ySize=0, zSize=0;
		Variable xVariable, yVariable, zVariable;
		Attribute spacingAttribute;
		Attribute stepAttribute;
		float xStepSize, yStepSize, zStepSize;
		boolean flippedAnatomical = false;

		// Find the dimensions
		xDimension = netcdfFile.findDimension("xspace");
		// Unlike main, failures here print a message, close the file and return null instead of
		// exiting.
		if(xDimension == null)
		{
			System.out.println("Could not access x-dimension");
			netcdfFile.close();
			return null;
		}
		// The dimension length is cast to short, so the value stored is its low 16 bits.
		xSize = (short) xDimension.getLength();

		yDimension = netcdfFile.findDimension("yspace");
		if(yDimension == null)
		{
			System.out.println("Could not access y-dimension");
			netcdfFile.close();
			return null;
		}
		ySize = (short) yDimension.getLength();

		zDimension = netcdfFile.findDimension("zspace");
		if(zDimension == null)
		{
			System.out.println("Could not access z-dimension");
			netcdfFile.close();
			return null;
		}
		zSize = (short) zDimension.getLength();

		// Find the metadata variables
		xVariable = netcdfFile.findVariable("xspace");
		if(xVariable == null)
		{
			System.out.println("Could not access xspace variable");
			netcdfFile.close();
			return null;
		}

		// A step of 1 is used when the axis has no step attribute.
		xStepSize = 1.0f;

		// The axis is rejected only when spacing is present, is a string, and differs from
		// "regular__". An absent or non-string attribute passes.
		spacingAttribute = xVariable.findAttribute("spacing");
		if((spacingAttribute != null) &&
		   (spacingAttribute.isString()) &&
		   (spacingAttribute.getStringValue().compareTo("regular__") != 0))
		{
			System.out.println("x-dimension is not regularly sampled");
			netcdfFile.close();
			return null;
		}

		// A negative step is stored as its absolute value, so the header always carries positive
		// voxel sizes.
		stepAttribute = xVariable.findAttribute("step");
		if(stepAttribute != null)
		{
			xStepSize = stepAttribute.getNumericValue().floatValue();
			if(xStepSize < 0.0f)
			{
				xStepSize *= -1;
				flippedAnatomical = true;
			}
		}

		yVariable = netcdfFile.findVariable("yspace");
		if(yVariable == null)
		{
			System.out.println("Could not access yspace variable");
			netcdfFile.close();
			return null;
		}
		yStepSize = 1.0f;

		spacingAttribute = yVariable.findAttribute("spacing");
		if((spacingAttribute != null) &&
		   (spacingAttribute.isString()) &&
		   (spacingAttribute.getStringValue().compareTo("regular__") != 0))
		{
			System.out.println("y-dimension is not regularly sampled");
			netcdfFile.close();
			return null;
		}

		stepAttribute = yVariable.findAttribute("step");
		if(stepAttribute != null)
		{
			yStepSize = stepAttribute.getNumericValue().floatValue();
			if(yStepSize < 0.0f)
			{
				yStepSize *= -1;
				flippedAnatomical = true;
			}
		}

		zVariable = netcdfFile.findVariable("zspace");
		if(zVariable == null)
		{
			System.out.println("Could not access zspace variable");
			netcdfFile.close();
			return null;
		}

		zStepSize = 1.0f;

		spacingAttribute = zVariable.findAttribute("spacing");
		if((spacingAttribute != null) &&
		   (spacingAttribute.isString()) &&
		   (spacingAttribute.getStringValue().compareTo("regular__") != 0))
		{
			System.out.println("z_dimension is not regularly sampled");
			netcdfFile.close();
			return null;
		}

		stepAttribute = zVariable.findAttribute("step");
		if(stepAttribute != null)
		{
			zStepSize = stepAttribute.getNumericValue().floatValue();
			if(zStepSize < 0.0f)
			{
				zStepSize *= -1;
				flippedAnatomical = true;
			}
		}

		// The file is closed before the header is built, since the header needs only the values
		// already read.
		netcdfFile.close();

		Header2 returnHeader = new Header2((short) 16,
										   xSize,ySize,zSize,
										   xStepSize,yStepSize,zStepSize);

		return returnHeader;
	}

	/**
	Reads the image from a MINC file, showing a progress frame while loading
	@param filename name of the file to be read
	@param dialogParent parent frame for the progress dialog
	@exception IOException an I/O error occurred reading the image
	*/
	public short[][] getMincImage(String filename,Component dialogParent)
		throws IOException
	{
		// The bar shows 10 when the read starts, moves from 10 to 50 during the first pass and
		// from 50 to 100 during the second, and reaches 100 when done.
		JProgressBar progress = new JProgressBar(0,100);
		progress.setValue(0);
		progress.setStringPainted(true);
		JFrame progressFrame = new JFrame("MINC Import Progress");
		progressFrame.setDefaultCloseOperation(WindowConstants.
											   DISPOSE_ON_CLOSE);
		Point location;
		// getLocationOnScreen throws for a component that is not showing, so an absent or invisible
		// parent places the frame relative to the screen origin.
		if(dialogParent != null && dialogParent.isShowing())
		{
			location = dialogParent.getLocationOnScreen();
		}
		else
		{
			location = new Point(0,0);
		}
		// The frame is placed 50 pixels right of and below the parent's top-left corner, or of the
		// screen origin.
		progressFrame.setLocation(location.x + 50,location.y + 50);
		JLabel progressLabel = new JLabel("Loading: "+filename);
		progressFrame.getContentPane().setLayout(new GridLayout(2,1));
		progressFrame.getContentPane().add(progressLabel);
		progressFrame.getContentPane().add(progress);
		progress.setString("Opening file");
		progressFrame.pack();
		progressFrame.show();

		int i, j, k;
		NetcdfFile netcdfFile;
		Dimension xDimension, yDimension, zDimension;
		Variable xVariable, yVariable, zVariable, imageVariable, imageMaxVariable, imageMinVariable;
		Attribute spacingAttribute;
		Attribute signTypeAttribute;
		Attribute validMaxAttribute, validMinAttribute, validRangeAttribute;
		Attribute stepAttribute;
		int xSize = 0, ySize = 0, zSize = 0;
		double xStep, yStep, zStep; // step=size of each voxel
		boolean flippedX = false;
		boolean flippedY = false;
		boolean flippedZ = false;

		// Open the file
		netcdfFile = new NetcdfFile(filename);

		// Find the dimensions
		xDimension = netcdfFile.findDimension("xspace");
		// Each failure below shows its message in the progress bar, closes the file, and blocks
		// the calling thread for three seconds so the message can be read. It then disposes the
		// frame and returns null.
		if(xDimension == null)
		{
			progress.setString("Could not access x-dimension");
			netcdfFile.close();
			try
			{
				Thread.sleep(3000);
			}
			catch(Exception ex){}
			progressFrame.dispose();
			return null;
		}
		xSize = xDimension.getLength();

		yDimension = netcdfFile.findDimension("yspace");
		if(yDimension == null)
		{
			progress.setString("Could not access y-dimension");
			netcdfFile.close();
			try
			{
				Thread.sleep(3000);
			}
			catch(Exception ex){}
			progressFrame.dispose();
			return null;
		}
		ySize = yDimension.getLength();

		zDimension = netcdfFile.findDimension("zspace");
		if(zDimension == null)
		{
			progress.setString("Could not access z-dimension");
			netcdfFile.close();
			try
			{
				Thread.sleep(3000);
			}
			catch(Exception ex){}
			progressFrame.dispose();
			return null;
		}
		zSize = zDimension.getLength();

		// Find the metadata variables
		xVariable = netcdfFile.findVariable("xspace");
		if(xVariable == null)
		{
			progress.setString("Could not access xspace variable");
			netcdfFile.close();
			try
			{
				Thread.sleep(3000);
			}
			catch(Exception ex){}
			progressFrame.dispose();
			return null;
		}
		xStep = 1.0;
		spacingAttribute = xVariable.findAttribute("spacing");
		if((spacingAttribute != null) &&
		   (spacingAttribute.isString()) &&
		   (spacingAttribute.getStringValue().compareTo("regular__") != 0))
		{
			progress.setString("x-dimension is not regularly sampled");
			netcdfFile.close();
			try
			{
				Thread.sleep(3000);
			}
			catch(Exception ex){}
			progressFrame.dispose();
			return null;
		}
		stepAttribute = xVariable.findAttribute("step");
		if(stepAttribute != null)
		{
			// A negative step is made positive, and flippedX records the sign for the axis flips
			// after the read. The same holds for y and z below.
			xStep = stepAttribute.getNumericValue().doubleValue();
			if(xStep < 0.0)
			{
				xStep *= -1;
				flippedX = true;
			}
		}

		yStep = 1.0;
		yVariable = netcdfFile.findVariable("yspace");
		if(yVariable == null)
		{
			progress.setString("Could not access yspace variable");
			netcdfFile.close();
			try
			{
				Thread.sleep(3000);
			}
			catch(Exception ex){}
			progressFrame.dispose();
			return null;
		}
		spacingAttribute = yVariable.findAttribute("spacing");
		if((spacingAttribute != null) &&
		   (spacingAttribute.isString()) &&
		   (spacingAttribute.getStringValue().compareTo("regular__") != 0))
		{
			progress.setString("y-dimension is not regularly sampled");
			netcdfFile.close();
			try
			{
				Thread.sleep(3000);
			}
			catch(Exception ex){}
			progressFrame.dispose();
			return null;
		}
		stepAttribute = yVariable.findAttribute("step");
		if(stepAttribute != null)
		{
			yStep = stepAttribute.getNumericValue().doubleValue();
			if(yStep < 0.0)
			{
				yStep *= -1;
				flippedY = true;
			}
		}

		zStep = 1.0;
		zVariable = netcdfFile.findVariable("zspace");
		if(zVariable == null)
		{
			progress.setString("Could not access zspace variable");
			netcdfFile.close();
			try
			{
				Thread.sleep(3000);
			}
			catch(Exception ex){}
			progressFrame.dispose();
			return null;
		}
		spacingAttribute = zVariable.findAttribute("spacing");
		if((spacingAttribute != null) &&
		   (spacingAttribute.isString()) &&
		   (spacingAttribute.getStringValue().compareTo("regular__") != 0))
		{
			progress.setString("z_dimension is not regularly sampled");
			netcdfFile.close();
			try
			{
				Thread.sleep(3000);
			}
			catch(Exception ex){}
			progressFrame.dispose();
			return null;
		}
		stepAttribute = zVariable.findAttribute("step");
		if(stepAttribute != null)
		{
			zStep = stepAttribute.getNumericValue().doubleValue();
			if(zStep < 0.0)
			{
				zStep *= -1;
				flippedZ = true;
			}
		}

		// Build the header from the sizes and step sizes
		header = new Header2((short) 16,
							 (short) xSize,
							 (short) ySize,
							 (short) zSize,
							 (float) xStep,
							 (float) yStep,
							 (float) zStep);

		// Read the image, permute in case the dimensions are reversed
		double validMax = 32767.0;
		// The signed short range is the default. It stays in force for data types not listed
		// below, such as floating point, unless valid-range attributes override it.
		double validMin = -32768.0;
		boolean signedImage = true;
		double unsignedMax = 0.0;
		imageVariable = netcdfFile.findVariable("image");
		if(imageVariable == null)
		{
			progress.setString("Could not find variable called image");
			netcdfFile.close();
			try
			{
				Thread.sleep(3000);
			}
			catch(Exception ex){}
			progressFrame.dispose();
			return null;
		}
		// The image variable must have at least three dimensions; only the first three are
		// examined.
		Dimension dim0 = imageVariable.getDimension(0);
		Dimension dim1 = imageVariable.getDimension(1);
		Dimension dim2 = imageVariable.getDimension(2);
		// permutation[a] holds the image dimension that becomes axis a, with 0=z, 1=y and 2=x, so
		// permute yields z,y,x order. Example: dimensions (xspace, yspace, zspace) give {2,1,0}.
		// An unrecognised name leaves its entry at 0.
		int[] permutation = new int[3];
		if(dim0.getName().compareTo("zspace") == 0)
		{
			permutation[0] = 0;
		}
		else if(dim0.getName().compareTo("yspace") == 0)
		{
			permutation[1] = 0;
		}
		else if(dim0.getName().compareTo("xspace") == 0)
		{
			permutation[2] = 0;
		}
		if(dim1.getName().compareTo("zspace") == 0)
		{
			permutation[0] = 1;
		}
		else if(dim1.getName().compareTo("yspace") == 0)
		{
			permutation[1] = 1;
		}
		else if(dim1.getName().compareTo("xspace") == 0)
		{
			permutation[2] = 1;
		}
		if(dim2.getName().compareTo("zspace") == 0)
		{
			permutation[0] = 2;
		}
		else if(dim2.getName().compareTo("yspace") == 0)
		{
			permutation[1] = 2;
		}
		else if(dim2.getName().compareTo("xspace") == 0)
		{
			permutation[2] = 2;
		}
		// A signtype starting with "unsigned" marks the data unsigned. Any other string, or no
		// attribute, keeps the signed default.
		signTypeAttribute = imageVariable.findAttribute("signtype");
		if((signTypeAttribute != null) && (signTypeAttribute.isString()))
		{
			String temp = signTypeAttribute.getStringValue();
			if(temp.startsWith("unsigned"))
			{
				signedImage = false;
			}
			else if(temp.startsWith("signed"))
			{
				signedImage = true;
			}
		}
		// Integer types get their full signed range. When unsigned, unsignedMax is 2 to the bit
		// width and the range is 0 to unsignedMax-1. Example: BYTE gives 2*(127+1)=256, so 0 to
		// 255. unsignedMax stays 0 for other types.
		DataType type = imageVariable.getDataType();
		if(type == DataType.BYTE)
		{
			validMax = 127.0;
			validMin = -128.0;
			if(signedImage == false)
			{
				unsignedMax = 2.0 * ((new Byte(Byte.MAX_VALUE)).doubleValue()+1.0);
				validMin = 0.0;
				validMax = unsignedMax - 1.0;
			}
		}
		else if(type == DataType.SHORT)
		{
			validMax = 32767.0;
			validMin = -32768.0;
			if(signedImage == false)
			{
				unsignedMax = 2.0 * ((new Short(Short.MAX_VALUE)).doubleValue()+1.0);
				validMin = 0.0;
				validMax = unsignedMax - 1.0;
			}
		}
		else if(type == DataType.INT)
		{
			validMax = (new Integer(Integer.MAX_VALUE)).doubleValue();
			validMin = -1.0 * validMax - 1.0;
			if(signedImage == false)
			{
				unsignedMax = 2.0 * ((new Integer(Integer.MAX_VALUE)).doubleValue()+1.0);
				validMin = 0.0;
				validMax = unsignedMax - 1.0;
			}
		}
		else if(type == DataType.LONG)
		{
			validMax = (new Long(Long.MAX_VALUE)).doubleValue();
			validMin = -1.0 * validMax - 1.0;
			if(signedImage == false)
			{
				unsignedMax = 2.0 * ((new Long(Long.MAX_VALUE)).doubleValue()+1.0);
				validMin = 0.0;
				validMax = unsignedMax - 1.0;
			}
		}
		// valid_range replaces both limits. For unsigned data a negative limit, as stored in
		// signed form, is moved up by unsignedMax: byte limits (0,-1) become (0,255). valid_min
		// and valid_max are consulted only when valid_range is absent.
		validRangeAttribute = imageVariable.findAttribute("valid_range");
		if(validRangeAttribute != null)
		{
			validMin = validRangeAttribute.getNumericValue(0).doubleValue();
			validMax = validRangeAttribute.getNumericValue(1).doubleValue();
			if(signedImage == false)
			{
				if(validMin < 0.0) validMin += unsignedMax;
				if(validMax < 0.0) validMax += unsignedMax;
			}
		}
		else
		{
			validMinAttribute = imageVariable.findAttribute("valid_min");
			if(validMinAttribute != null)
			{
				validMin = validMinAttribute.getNumericValue().doubleValue();
				if((signedImage == false) && (validMin < 0.0))
				{
					validMin += unsignedMax;
				}
			}
			validMaxAttribute = imageVariable.findAttribute("valid_max");
			if(validMaxAttribute != null)
			{
				validMax = validMaxAttribute.getNumericValue().doubleValue();
				if((signedImage == false) && (validMax < 0.0))
				{
					validMax += unsignedMax;
				}
			}
		}
		// Check for image-max and image-min variables
		boolean xScale = false;
		boolean yScale = false;
		boolean zScale = false;
		Array imageMinArray = null;
		imageMinVariable = netcdfFile.findVariable("image-min");
		if(imageMinVariable != null)
		{
			if(imageMinVariable.getRank() == 1)
			{
				Dimension tempDim = imageMinVariable.getDimension(0);
				if(tempDim.getName().compareTo("xspace") == 0)
				{
					xScale = true;
				}
				else if(tempDim.getName().compareTo("yspace") == 0)
				{
					yScale = true;
				}
				else if(tempDim.getName().compareTo("zspace") == 0)
				{
					zScale = true;
				}
			}
			imageMinArray = imageMinVariable.read();
		}
		Array imageMaxArray = null;
		imageMaxVariable = netcdfFile.findVariable("image-max");
		if(imageMaxVariable != null)
		{
			if(imageMaxVariable.getRank() == 1)
			{
				Dimension tempDim = imageMaxVariable.getDimension(0);
				if(tempDim.getName().compareTo("xspace") == 0)
				{
					xScale = true;
				}
				else if(tempDim.getName().compareTo("yspace") == 0)
				{
					yScale = true;
				}
				else if(tempDim.getName().compareTo("zspace") == 0)
				{
					zScale = true;
				}
			}
			imageMaxArray = imageMaxVariable.read();
		}
		// Rejects files whose image-min and image-max run along different axes, because one loop
		// index can select only one of them.
		if(((xScale==true) && (yScale==true)) ||
		   ((xScale==true) && (zScale==true)) ||
		   ((yScale==true) && (zScale==true)))
		{
			progress.setString("Invalid file--scales apply to different dimensions");
			netcdfFile.close();
			try
			{
				Thread.sleep(3000);
			}
			catch(Exception ex){}
			progressFrame.dispose();
			return null;
		}
		progress.setValue(10);
		progress.setString("Reading image");
		// The whole image variable is read into memory at once.
		Array array = imageVariable.read();
		array = array.permute(permutation);
		// The x axis is reversed when its step was positive, but y and z are reversed only when
		// their step was negative. main treats xStep > 0 the same way when building the transform.
		// A rank-1 scale array along a reversed axis is reversed too, where the file has it, so
		// index k, j or i still lines up with its slice, row or column.
		if(flippedX == false)
		{
			array = array.flip(2);
			if(xScale == true)
			{
				if(imageMinArray != null) imageMinArray = imageMinArray.flip(0);
				if(imageMaxArray != null) imageMaxArray = imageMaxArray.flip(0);
			}
		}
		if(flippedY == true)
		{
			array = array.flip(1);
			if(yScale == true)
			{
				if(imageMinArray != null) imageMinArray = imageMinArray.flip(0);
				if(imageMaxArray != null) imageMaxArray = imageMaxArray.flip(0);
			}
		}
		if(flippedZ == true)
		{
			array = array.flip(0);
			if(zScale == true)
			{
				if(imageMinArray != null) imageMinArray = imageMinArray.flip(0);
				if(imageMaxArray != null) imageMaxArray = imageMaxArray.flip(0);
			}
		}
		// With no image-min or image-max, voxels are mapped onto 0 to 32767.
		double minFloat = 0.0;
		double maxFloat = 32767.0;
		double maxValue = 0.0;
		// The iterator walks the permuted and flipped view in logical order, z outermost, then y,
		// then x. This matches the k, j, i loops so that each getDoubleNext belongs to the current
		// voxel.
		IndexIterator iter = array.getIndexIterator();
		Index imageMinIndex = null;
		Index imageMaxIndex = null;
		if(imageMinArray != null)
		{
			imageMinIndex = imageMinArray.getIndex();
		}
		if(imageMaxArray != null)
		{
			imageMaxIndex = imageMaxArray.getIndex();
		}
		if((xScale == false) && (yScale == false) && (zScale == false))
		{
			IndexIterator minIter = null;
			IndexIterator maxIter = null;
			if(imageMinArray != null)
			{
				minIter = imageMinArray.getIndexIterator();
				minFloat = minIter.getDoubleNext();
			}
			if(imageMaxArray != null)
			{
				maxIter = imageMaxArray.getIndexIterator();
				maxFloat = maxIter.getDoubleNext();
			}
		}
		// The first pass only finds maxValue, the largest rescaled value among valid voxels. It
		// starts at 0, so it is never negative.
		double ngroes = 0.0;
		double value = 0.0;
		for(k=0; k<zSize; k++)
		{
			// Example: with zSize 100, slice 50 shows 10 + 40*0.5 = 30 percent.
			int percent = 10 + (int) (40.0f * ((float) k / (float) zSize));
			progress.setValue(percent);
			// set0 moves the rank-1 scale index to the current slice. The same is done for rows
			// and columns below.
			if(zScale == true)
			{
				if(imageMinArray != null)
				{
					minFloat = imageMinArray.getDouble(imageMinIndex.set0(k));
				}
				if(imageMaxArray != null)
				{
					maxFloat = imageMaxArray.getDouble(imageMaxIndex.set0(k));
				}
			}
			for(j=0; j<ySize; j++)
			{
				if(yScale == true)
				{
					if(imageMinArray != null)
					{
						minFloat = imageMinArray.getDouble(imageMinIndex.set0(j));
					}
					if(imageMaxArray != null)
					{
						maxFloat = imageMaxArray.getDouble(imageMaxIndex.set0(j));
					}
				}
				if(signedImage == true)
				{
					for(i=0; i<xSize; i++)
					{
						if(xScale == true)
						{
							if(imageMinArray != null)
							{
								minFloat = imageMinArray.getDouble(imageMinIndex.set0(i));
							}
							if(imageMaxArray != null)
							{
								maxFloat = imageMaxArray.getDouble(imageMaxIndex.set0(i));
							}
						}
						value = iter.getDoubleNext();
						// Voxels outside the valid range do not count toward the maximum.
						if((value > validMax) || (value < validMin))
						{
							// Do nothing--ignore this value
						}
						else
						{
							// Maps validMin to minFloat and validMax to maxFloat linearly.
							// Example: with signed short limits, minFloat 0 and maxFloat 1000, a
							// raw 0 gives 32768/65535*1000, about 500.008.
							ngroes = ((value - validMin) / (validMax - validMin) *
									  (maxFloat - minFloat) + minFloat);
							if(ngroes > maxValue)
							{
								maxValue = ngroes;
							}
						}
					}
				}
				else
				{
					for(i=0; i<xSize; i++)
					{
						if(xScale == true)
						{
							if(imageMinArray != null)
							{
								minFloat = imageMinArray.getDouble(imageMinIndex.set0(i));
							}
							if(imageMaxArray != null)
							{
								maxFloat = imageMaxArray.getDouble(imageMaxIndex.set0(i));
							}
						}
						value = iter.getDoubleNext();
						// Raw values come back signed, so a negative one is moved up by
						// unsignedMax. For example, byte -1 becomes 255 before the range test.
						if(value < 0.0) value += unsignedMax;
						if((value > validMax) || (value < validMin))
						{
							// Do nothing--ignore this value
						}
						else
						{
							ngroes = ((value - validMin) / (validMax - validMin) *
									  (maxFloat - minFloat) + minFloat);
							if(ngroes > maxValue)
							{
								maxValue = ngroes;
							}
						}
					}
				}
			}
		}
		progress.setValue(50);
		progress.setString("Converting image");
		// Each z slice is a flat array with x varying fastest: element i+j*xSize is column i of
		// row j.
		short[][] shortVolume = new short[zSize][xSize * ySize];
		double outMin = 0.0;
		double outMax = 32767.0;
		Index imageMinIndex2 = null;
		Index imageMaxIndex2 = null;
		// A fresh iterator restarts at the first voxel, so the second pass sees the same order as
		// the first. outMin and outMax follow the same scale lookups as minFloat and maxFloat.
		IndexIterator iter2 = array.getIndexIterator();
		if(imageMinArray != null)
		{
			imageMinIndex2 = imageMinArray.getIndex();
		}
		if(imageMaxArray != null)
		{
			imageMaxIndex2 = imageMaxArray.getIndex();
		}
		if((xScale == false) && (yScale == false) && (zScale == false))
		{
			IndexIterator minIter = null;
			IndexIterator maxIter = null;
			if(imageMinArray != null)
			{
				minIter = imageMinArray.getIndexIterator();
				outMin = minIter.getDoubleNext();
			}
			if(imageMaxArray != null)
			{
				maxIter = imageMaxArray.getIndexIterator();
				outMax = maxIter.getDoubleNext();
			}
		}
		double sValue = 0.0;
		for(k=0; k<zSize; k++)
		{
			int percent = 50 + (int) (50.0f * ((float) k / (float) zSize));
			progress.setValue(percent);
			if(zScale == true)
			{
				if(imageMinArray != null)
				{
					outMin = imageMinArray.getDouble(imageMinIndex2.set0(k));
				}
				if(imageMaxArray != null)
				{
					outMax = imageMaxArray.getDouble(imageMaxIndex2.set0(k));
				}
			}
			for(j=0; j<ySize; j++)
			{
				if(yScale == true)
				{
					if(imageMinArray != null)
					{
						outMin = imageMinArray.getDouble(imageMinIndex2.set0(j));
					}
					if(imageMaxArray != null)
					{
						outMax = imageMaxArray.getDouble(imageMaxIndex2.set0(j));
					}
				}
				if(signedImage == true)
				{
					for(i=0; i<xSize; i++)
					{
						if(xScale == true)
						{
							if(imageMinArray != null)
							{
								outMin = imageMinArray.getDouble(imageMinIndex2.set0(i));
							}
							if(imageMaxArray != null)
							{
								outMax = imageMaxArray.getDouble(imageMaxIndex2.set0(i));
							}
						}
						value = iter2.getDoubleNext();
						// Out-of-range voxels become 0 in the output.
						if((value > validMax) || (value < validMin))
						{
							shortVolume[k][i+j*xSize] = 0;
						}
						else
						{
							// The same linear map as the first pass is applied again, now to
							// produce the stored value.
							ngroes = ((value - validMin) /
									  (validMax - validMin) *
									  (outMax - outMin) + outMin);
							if(ngroes >= 0.0)
							{
								// Scales the value to 0 to 65535 relative to maxValue. Results
								// above 32767 are shifted down by 65536, so the short holds the
								// unsigned 16-bit bit pattern. Example: ngroes equal to maxValue
								// gives 65535, stored as -1; half of maxValue gives
								// floor(32767.5)=32767.
								sValue = Math.floor(ngroes / maxValue * 65535.0);
								if(sValue > 32767.0) sValue -= 65536.0;
								// Anything still below the short range is stored as -32768.
								if(sValue < -32768.0)
								{
									shortVolume[k][i+j*xSize] = -32768;
								}
								else
								{
									shortVolume[k][i+j*xSize] = (short) sValue;
								}
							}
							else
							{
								// Negative rescaled values are stored as 0.
								shortVolume[k][i+j*xSize] = 0;
							}
						}
					}
				}
				else
				{
					for(i=0; i<xSize; i++)
					{
						if(xScale == true)
						{
							if(imageMinArray != null)
							{
								outMin = imageMinArray.getDouble(imageMinIndex2.set0(i));
							}
							if(imageMaxArray != null)
							{
								outMax = imageMaxArray.getDouble(imageMaxIndex2.set0(i));
							}
						}
						value = iter2.getDoubleNext();
						// The unsigned branch converts negative raw values exactly as the first
						// pass did, so both passes see identical values.
						if(value < 0.0) value += unsignedMax;
						if((value > validMax) || (value < validMin))
						{
							shortVolume[k][i+j*xSize] = 0;
						}
						else
						{
							ngroes = ((value - validMin) / (validMax - validMin) *
									  (outMax - outMin) + outMin);
							if(ngroes >= 0.0)
							{
								sValue = Math.floor(ngroes / maxValue * 65535.0);
								if(sValue > 32767.0) sValue -= 65536.0;
								if(sValue < -32768.0)
								{
									shortVolume[k][i+j*xSize] = -32768;
								}
								else
								{
									shortVolume[k][i+j*xSize] = (short) sValue;
								}
							}
							else
							{
								shortVolume[k][i+j*xSize] = 0;
							}
						}
					}
				}
			}
		}

		// Once the volume is built, the references are released, the file is closed and the
		// progress frame is removed.
		imageVariable = null;
		iter2 = null;
		iter = null;
		array = null;
		netcdfFile.close();
		progress.setValue(100);
		progressFrame.dispose();
		return shortVolume;
	}
}
