import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Point;
import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import ucar.ma2.Array;
import ucar.ma2.Index;
import ucar.ma2.IndexIterator;
import ucar.nc2.Attribute;
import ucar.ma2.DataType;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 * Loads a MINC volume through the NetCDF library into 16-bit slices, and can also write its
 * voxel-to-world geometry to an AIR file from the command line.
 */
public class MincWrapperNeuro {

  Header2 header;	
  short[][] volume = null;

  /**
   * getMincImage sets header before it reads any voxels. If reading fails after that point, volume
   * is null while header may still be set.
   */
  public MincWrapperNeuro(String minc_name, Component component) throws IOException {    
    volume = getMincImage(minc_name, component);
  }

  public Header2 getHeader() {
    return header;
  }

  public short[][] getVolume() {
    return volume;
  }
  

  
  /**
   * Arguments are the MINC file, the output AIR file and an optional overwrite flag. The geometry
   * is read the same way as in getHeader, but here start and direction_cosines are read as well.
   */
  public static void main(String[] args) throws IOException {
    if (args.length < 2) {
      System.out.println("Usage: java MincWrapperNeuro filename .airfile [overwrite?(y/n)]");
      System.exit(1);
    }
    NetcdfFile mfile = new NetcdfFile(args[0]);
    int nx = 0, ny = 0, nz = 0;
    double dx = 1.0, dy = 1.0, dz = 1.0;
    double x_start = 0.0, y_start = 0.0, z_start = 0.0;
    double x_dirx = 1.0, x_diry = 0.0, x_dirz = 0.0;
    double y_dirx = 0.0, y_diry = 1.0, y_dirz = 0.0;
    double z_dirx = 0.0, z_diry = 0.0, z_dirz = 1.0;
    double origin_x = 0.0, origin_y = 0.0, origin_z = 0.0;
    // find xspace variable, get its dimension, get sampling and start
    Dimension xdim = mfile.findDimension("xspace");
    if (xdim != null) {
      nx = xdim.getLength();
    } // end if dim isn't null
    else {
      System.out.println("Could not access x-dimension");
      mfile.close();
      System.exit(1);
    } // end of else
    Dimension ydim = mfile.findDimension("yspace");
    if (ydim != null) {
      ny = ydim.getLength();
    } // end if dim is ok
    else {
      System.out.println("Could not access y-dimension");
      mfile.close();
      System.exit(1);
    } // end of else
    Dimension zdim = mfile.findDimension("zspace");
    if (zdim != null) {
      nz = zdim.getLength();
    }
    else {
      System.out.println("Could not access z-dimension");
      mfile.close();
      System.exit(1);	
    } // end of else 
    Variable xspace = mfile.findVariable("xspace");
    if (xspace != null) {
      Attribute step = xspace.findAttribute("step");
      if (step != null) {
        double spacing = step.getNumericValue().doubleValue();
        dx = spacing;
      }
      Attribute start = xspace.findAttribute("start");
      if (start != null) {
        double startVal = start.getNumericValue().doubleValue();
        x_start = startVal;	
      }
      Attribute direction_cosines = xspace.findAttribute("direction_cosines");
      if (direction_cosines != null) {
        x_dirx = direction_cosines.getNumericValue(0).doubleValue();
        x_diry = direction_cosines.getNumericValue(1).doubleValue();
        x_dirz = direction_cosines.getNumericValue(2).doubleValue();
      }

    } // end if xspace not null
    else {
      System.out.println("Could not access xspace variable");
      mfile.close();
      System.exit(1);
    } // end of else
    Variable yspace = mfile.findVariable("yspace");
    if (yspace != null) {
      Attribute step = yspace.findAttribute("step");
      if (step != null) {
        double spacing = step.getNumericValue().doubleValue();
        dy = spacing;	
      }
      Attribute start = yspace.findAttribute("start");
      if (start != null) {
        double startVal = start.getNumericValue().doubleValue();
        y_start = startVal;
      }
      Attribute direction_cosines = yspace.findAttribute("direction_cosines");
      if (direction_cosines != null) {
        y_dirx = direction_cosines.getNumericValue(0).doubleValue();
        y_diry = direction_cosines.getNumericValue(1).doubleValue();
        y_dirz = direction_cosines.getNumericValue(2).doubleValue();
      }    
    }    
    else {
      System.out.println("Could not access yspace variable");
      mfile.close();
      System.exit(1);
    } // end of else
    Variable zspace = mfile.findVariable("zspace");
    if (zspace != null) {
      Attribute step = zspace.findAttribute("step");
      if (step != null) {
        double spacing = step.getNumericValue().doubleValue();
        dz = spacing;
      }
      Attribute start = zspace.findAttribute("start");
      if (start != null) {
        double startVal = start.getNumericValue().doubleValue();
        z_start = startVal;
      }    	
      Attribute direction_cosines = zspace.findAttribute("direction_cosines");
      if (direction_cosines != null) {
        z_dirx = direction_cosines.getNumericValue(0).doubleValue();
        z_diry = direction_cosines.getNumericValue(1).doubleValue();
        z_dirz = direction_cosines.getNumericValue(2).doubleValue();
      }
    }
    else {
      System.out.println("Could not access zspace variable");
      mfile.close();
      System.exit(1);
    } // end of else
    mfile.close();
    // find origin_x,y,z and delta_x,y,z, and direction_cosines
    origin_x = x_start*x_dirx + y_start*y_dirx + z_start*z_dirx;
    origin_y = x_start*x_diry + y_start*y_diry + z_start*z_diry;
    origin_z = x_start*x_dirz + y_start*y_dirz + z_start*z_dirz;
    // A negative step means voxel 0 lies at the far end of the axis. The origin is moved to the
    // other end by step*(n-1) along the axis direction, and the step is made positive. Example:
    // start 100, step -2 and n 50 give 100 + (-2*49) = 2 along that axis.
    if (dx < 0.0) {
      origin_x += x_dirx*dx*(nx - 1);
      origin_y += x_diry*dx*(nx - 1);
      origin_z += x_dirz*dx*(nx - 1);
      dx *= -1;	
    } // end of if (dx < 0
    if (dy < 0.0) {
      origin_x += y_dirx*dy*(ny - 1);
      origin_y += y_diry*dy*(ny - 1);
      origin_z += y_dirz*dy*(ny - 1);
      dy *= -1;
    } // end of if (dy < 0)
    if (dz < 0.0) {
      origin_x += z_dirx*dz*(nz - 1);
      origin_y += z_diry*dz*(nz - 1);
      origin_z += z_dirz*dz*(nz - 1);
      dz *= -1;
    } // end of if (dz < 0)
    // Rows 0 to 2 hold the x, y and z direction cosines and row 3 holds the origin, so points
    // multiply as row vectors. The origin must be fully adjusted by the negative-step corrections
    // above before it is copied here.
    double[][] transform = new double[4][4];
    transform[0][0] = x_dirx;
    transform[0][1] = x_diry;
    transform[0][2] = x_dirz;
    transform[0][3] = 0.0;
    transform[1][0] = y_dirx;
    transform[1][1] = y_diry;
    transform[1][2] = y_dirz;
    transform[1][3] = 0.0;
    transform[2][0] = z_dirx;
    transform[2][1] = z_diry;
    transform[2][2] = z_dirz;
    transform[2][3] = 0.0;
    transform[3][0] = origin_x;
    transform[3][1] = origin_y;
    transform[3][2] = origin_z;
    transform[3][3] = 1.0;
    // The dimension lengths are narrowed to short and the spacings to float. Lengths above 32767
    // do not survive the cast.
    Header2 h = new Header2((short)16, (short)nx, (short)ny, (short)nz, 
        (float)dx, (float)dy, (float)dz);               
    AirFile air = new AirFile("World", h, args[0], h);
    AirFile.gael(transform);
    air.setWorldTransformation(transform);
    boolean overwrite = false;
    // Only the exact string "y" grants overwrite. Anything else, or a missing third argument,
    // leaves it false.
    if ((args.length > 2) && (args[2].compareTo("y") == 0)) {
      overwrite = true;
    } // end of args.length > 2 and args[2] = y
    File outFile = new File(args[1]);
    // An existing output file is never replaced unless overwrite was granted; the program exits
    // before saving.
    if ((!overwrite) && (outFile.exists())) {
      System.out.println("File " + args[1] + " exists, no permission to overwrite");
      System.exit(1);
    } 
    air.save(args[1]);    
  } // end of main

  /**
   * Returns null after printing a message when any of the three dimensions or axis variables is
   * missing, or when an axis is declared irregular. A missing step attribute leaves that spacing
   * at 1.0.
   */
  public static Header2 getHeader(String filename) throws IOException {
    NetcdfFile mfile = new NetcdfFile(filename);

    int nx = 0, ny = 0, nz = 0;
    double dx = 1.0, dy = 1.0, dz = 1.0;
    boolean flipx = false, flipy = false, flipz = false;
    // find xspace variable, get its dimension, get sampling and start
    Dimension xdim = mfile.findDimension("xspace");
    if (xdim != null) {
      nx = xdim.getLength();
    } // end if dim isn't null
    else {
      System.out.println("Could not access x-dimension");
      mfile.close();
      return null;
    } // end of else
    Dimension ydim = mfile.findDimension("yspace");
    if (ydim != null) {
      ny = ydim.getLength();
    } // end if dim is ok
    else {
      System.out.println("Could not access y-dimension");
      mfile.close();
      return null;
    } // end of else
    Dimension zdim = mfile.findDimension("zspace");
    if (zdim != null) {
      nz = zdim.getLength();
    }
    else {
      System.out.println("Could not access z-dimension");
      mfile.close();
      return null;
    } // end of else 
    Variable xspace = mfile.findVariable("xspace");
    if (xspace != null) {
      Attribute spacing = xspace.findAttribute("spacing");
      // Only a spacing attribute that exists, is a string and differs from "regular__" causes
      // rejection. A missing or numeric spacing attribute is accepted as regular.
      if ((spacing != null) && (spacing.isString()) &&
          (spacing.getStringValue().compareTo("regular__") != 0)) {
        System.out.println("x-dimension is not regularly sampled");
        mfile.close();
        return null;
      } // end if spacing regular not verified
      Attribute step = xspace.findAttribute("step");
      if (step != null) {
        double spacingVal = step.getNumericValue().doubleValue();
        // The header keeps only the magnitude of a negative step.
        if (spacingVal < 0.0) {
          spacingVal *= -1;
          flipx = true;
        } // end of if neg/pos confusion
        dx = spacingVal;
      } // end of if step not null
    } // end if xspace not null
    else {
      System.out.println("Could not access xspace variable");
      mfile.close();
      return null;
    } // end of else
    Variable yspace = mfile.findVariable("yspace");
    if (yspace != null) {
      Attribute spacing = yspace.findAttribute("spacing");
      if ((spacing != null) && (spacing.isString()) &&
          (spacing.getStringValue().compareTo("regular__") != 0)) {
        System.out.println("y-dimension is not regularly sampled");
        mfile.close();
        return null;
      } // end if spacing regular not verified
      Attribute step = yspace.findAttribute("step");
      if (step != null) {
        double spacingVal = step.getNumericValue().doubleValue();
        if (spacingVal < 0.0) {
          spacingVal *= -1;
          flipy = true;
        } // end of if neg/pos confusion
        dy = spacingVal;
      } // end of if step not null
    } // end if yspace not null
    else {
      System.out.println("Could not access yspace variable");
      mfile.close();
      return null;
    } // end of else
    Variable zspace = mfile.findVariable("zspace");
    if (zspace != null) {
      Attribute spacing = zspace.findAttribute("spacing");
      if ((spacing != null) && (spacing.isString()) &&
          (spacing.getStringValue().compareTo("regular__") != 0)) {
        System.out.println("z_dimension is not regularly sampled");
        mfile.close();
        return null;
      } // end if spacing regular not verified
      Attribute step = zspace.findAttribute("step");
      if (step != null) {
        double spacingVal = step.getNumericValue().doubleValue();   
        if (spacingVal < 0.0) {
          spacingVal *= -1;
          flipz = true;
        } // end of if neg/pos confusion
        dz = spacingVal;
      } // end of if step not null
    } // end if zspace not null
    else {
      System.out.println("Could not access zspace variable");
      mfile.close();
      return null;
    } // end of else
    mfile.close();
    return new Header2((short)16, (short)nx, (short)ny, (short)nz, 
        (float)dx, (float)dy, (float)dz);      
  } // end of getHeader
  
  /**
   * Returns slices indexed [z][y*nx + x]. The values are rescaled so the largest real value maps
   * to 65535, stored as a signed short. Returns null after showing the reason for three seconds
   * when the file does not fit the expected layout.
   */
  public short[][] getMincImage(String minc_name, Component component) throws IOException {

    JProgressBar progressBar = new JProgressBar(0, 100);
    progressBar.setValue(0);
    progressBar.setStringPainted(true);
    JFrame parent = new JFrame("MINC Import Progress");
    parent.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    Point p = null;
    // getLocationOnScreen needs a component that is showing on screen, so a hidden component falls
    // back to the screen corner.
    if (component.isShowing()) p = component.getLocationOnScreen();
    else p = new Point(0, 0);
    parent.setLocation(p.x+50, p.y+50);
    JLabel filenameLabel = new JLabel("Loading: " + minc_name);
    parent.getContentPane().setLayout(new java.awt.GridLayout(2, 1));
    parent.getContentPane().add(filenameLabel);
    parent.getContentPane().add(progressBar);
    progressBar.setString("Opening file");
    parent.pack();
    parent.show();
    NetcdfFile mfile = new NetcdfFile(minc_name);
    int nx = 0, ny = 0, nz = 0;
    double dx = 1.0, dy = 1.0, dz = 1.0;
    boolean flipx = false, flipy = false, flipz = false;
    // find xspace variable, get its dimension, get sampling and start
    Dimension xdim = mfile.findDimension("xspace");
    if (xdim != null) {
      nx = xdim.getLength();
    } // end if dim isn't null
    else {
      progressBar.setString("Could not access x-dimension");
      mfile.close();
      // The pause keeps the error text readable in the progress bar before the window is disposed.
      try {
        Thread.sleep(3000);
      } catch (Exception ex) {
      }
      parent.dispose();
      return null;
    } // end of else
    Dimension ydim = mfile.findDimension("yspace");
    if (ydim != null) {
      ny = ydim.getLength();
    } // end if dim is ok
    else {
      progressBar.setString("Could not access y-dimension");
      mfile.close();
      try {
        Thread.sleep(3000);
      } catch (Exception ex) {
      }
      parent.dispose();
      return null;
    } // end of else
    Dimension zdim = mfile.findDimension("zspace");
    if (zdim != null) {
      nz = zdim.getLength();
    }
    else {
      progressBar.setString("Could not access z-dimension");
      mfile.close();
      try {
        Thread.sleep(3000);
      } catch (Exception ex) {
      }
      parent.dispose();
      return null;
    } // end of else 
    Variable xspace = mfile.findVariable("xspace");
    if (xspace != null) {
      Attribute spacing = xspace.findAttribute("spacing");
      if ((spacing != null) && (spacing.isString()) &&
          (spacing.getStringValue().compareTo("regular__") != 0)) {
        progressBar.setString("x-dimension is not regularly sampled");
        mfile.close();
        try {
          Thread.sleep(3000);
        } catch (Exception ex) {
        }
        parent.dispose();
        return null;
      } // end if spacing regular not verified
      Attribute step = xspace.findAttribute("step");
      if (step != null) {
        double spacingVal = step.getNumericValue().doubleValue();
        if (spacingVal < 0.0) {
          spacingVal *= -1;
          flipx = true;
        } // end of if neg/pos confusion
        dx = spacingVal;
      } // end of if step not null
    } // end if xspace not null
    else {
      progressBar.setString("Could not access xspace variable");
      mfile.close();
      try {
        Thread.sleep(3000);
      } catch (Exception ex) {
      }
      parent.dispose();
      return null;
    } // end of else
    Variable yspace = mfile.findVariable("yspace");
    if (yspace != null) {
      Attribute spacing = yspace.findAttribute("spacing");
      if ((spacing != null) && (spacing.isString()) &&
          (spacing.getStringValue().compareTo("regular__") != 0)) {
        progressBar.setString("y-dimension is not regularly sampled");
        mfile.close();
        try {
          Thread.sleep(3000);
        } catch (Exception ex) {
        }
        parent.dispose();
        return null;
      } // end if spacing regular not verified
      Attribute step = yspace.findAttribute("step");
      if (step != null) {
        double spacingVal = step.getNumericValue().doubleValue();
        if (spacingVal < 0.0) {
          spacingVal *= -1;
          flipy = true;
        } // end of if neg/pos confusion
        dy = spacingVal;
      } // end of if step not null
    } // end if yspace not null
    else {
      progressBar.setString("Could not access yspace variable");
      mfile.close();
      try {
        Thread.sleep(3000);
      } catch (Exception ex) {
      }
      parent.dispose();
      return null;
    } // end of else
    Variable zspace = mfile.findVariable("zspace");
    if (zspace != null) {
      Attribute spacing = zspace.findAttribute("spacing");
      if ((spacing != null) && (spacing.isString()) &&
          (spacing.getStringValue().compareTo("regular__") != 0)) {
        progressBar.setString("z_dimension is not regularly sampled");
        mfile.close();
        try {
          Thread.sleep(3000);
        } catch (Exception ex) {
        }
        parent.dispose();
        return null;
      } // end if spacing regular not verified
      Attribute step = zspace.findAttribute("step");
      if (step != null) {
        double spacingVal = step.getNumericValue().doubleValue();   
        if (spacingVal < 0.0) {
          spacingVal *= -1;
          flipz = true;
        } // end of if neg/pos confusion
        dz = spacingVal;
      } // end of if step not null
    } // end if zspace not null
    else {
      progressBar.setString("Could not access zspace variable");
      mfile.close();
      try {
        Thread.sleep(3000);
      } catch (Exception ex) {
      }
      parent.dispose();
      return null;
    } // end of else
    // The header is built before the image is read, so it reflects the geometry even if a later
    // check returns null.
    header = new Header2((short)16, (short)nx, (short)ny, (short)nz,
        (float)dx, (float)dy, (float)dz);
    // read in image
    double valid_min = Short.MIN_VALUE, valid_max = Short.MAX_VALUE;
    double rangeval = 0.0;
    boolean signFlag = true;
    Variable image = mfile.findVariable("image");
    if (image == null) {
      progressBar.setString("Could not find variable called image");
      mfile.close();
      try {
        Thread.sleep(3000);
      } catch (Exception ex) {
      }
      parent.dispose();
      return null;
    } // end of if image not variable
    Dimension d0Dim = image.getDimension(0);
    Dimension d1Dim = image.getDimension(1);
    Dimension d2Dim = image.getDimension(2);
    int[] order = new int[3];
    // order[k] receives the index of the file dimension that becomes output axis k, with axis 0 =
    // z, 1 = y and 2 = x. After permute the array is always z, y, x with x varying fastest. A
    // dimension with another name leaves its slot at 0.
    if (d0Dim.getName().compareTo("zspace") == 0) {
      order[0] = 0;
    } // end of d0 is z
    else if (d0Dim.getName().compareTo("yspace") == 0) {
      order[1] = 0;
    } // end of d0 is y
    else if (d0Dim.getName().compareTo("xspace") == 0) {
      order[2] = 0;
    } // end of d0 is x
    if (d1Dim.getName().compareTo("zspace") == 0) {
      order[0] = 1;
    } // end of d1 is z
    else if (d1Dim.getName().compareTo("yspace") == 0) {
      order[1] = 1;
    } // end of d1 is y
    else if (d1Dim.getName().compareTo("xspace") == 0) {
      order[2] = 1;
    } // end of d1 is x    
    if (d2Dim.getName().compareTo("zspace") == 0) {
      order[0] = 2;
    } // end of d2 is z
    else if (d2Dim.getName().compareTo("yspace") == 0) {
      order[1] = 2;
    } // end of d2 is y
    else if (d2Dim.getName().compareTo("xspace") == 0) {
      order[2] = 2;
    } // end of d2 is x
    // Without a signtype string the data is treated as signed.
    Attribute sign = image.findAttribute("signtype");
    if ((sign != null) && (sign.isString())) {
      String signS = sign.getStringValue();
      if (signS.startsWith("unsigned")) {
        signFlag = false;
      } 
      else if (signS.startsWith("signed")) {
        signFlag = true;
      }
    } // end of if sign not null  
    DataType dType = image.getDataType();
    if (dType == DataType.BYTE) {
      valid_min = Byte.MIN_VALUE;
      valid_max = Byte.MAX_VALUE;
      if (signFlag == false) {
        // rangeval is the count of values the unsigned type can hold. For bytes that is 2*(127+1)
        // = 256, giving a valid range of 0 to 255; for shorts it is 65536, giving 0 to 65535.
        rangeval = 2*(((double)(new Byte(Byte.MAX_VALUE)).doubleValue()) + 1.0);
        valid_min = 0.0;
        valid_max = rangeval - 1.0;
      } // end of if unsigned
    }
    else if (dType == DataType.SHORT) {
      valid_min = Short.MIN_VALUE;
      valid_max = Short.MAX_VALUE;
      if (signFlag == false) {
        rangeval = 2*(((double)(new Short(Short.MAX_VALUE)).doubleValue()) + 1.0);
        valid_min = 0.0;
        valid_max = rangeval - 1.0;
      }  // end of if unsigned  
    }
    else if (dType == DataType.INT) {
      valid_min = -Integer.MIN_VALUE;
      valid_max = Integer.MAX_VALUE;
      if (signFlag == false) {
        rangeval = 2*(((double)(new Integer(Integer.MAX_VALUE)).doubleValue()) + 1.0);
        valid_min = 0.0;
        valid_max = rangeval - 1.0;
      }  // end of if unsigned
    }
    else if (dType == DataType.LONG) {
      valid_min = -Long.MIN_VALUE;
      valid_max = Long.MAX_VALUE;
      if (signFlag == false) {
        rangeval = 2*(((double)(new Long(Long.MAX_VALUE)).doubleValue()) + 1.0);
        valid_min = 0.0;
        valid_max = rangeval - 1.0;
      }  // end of if unsigned
    }
    // valid_range overrides the type defaults, and valid_min or valid_max are consulted only when
    // it is absent. For unsigned data a negative bound is reinterpreted by adding rangeval, so -1
    // for a byte becomes 255.
    Attribute vrange = image.findAttribute("valid_range");
    if (vrange != null) {
      valid_min = vrange.getNumericValue(0).doubleValue();
      valid_max = vrange.getNumericValue(1).doubleValue();
      if (signFlag == false) {
        if (valid_min < 0) {
          valid_min = valid_min + rangeval;	
        }
        if (valid_max < 0) {
          valid_max = valid_max + rangeval;
        } 
      } // end of if unsigned
    } // end of if vrange not null
    else {
      Attribute vmin = image.findAttribute("valid_min");
      if (vmin != null) {
        valid_min = vmin.getNumericValue().doubleValue();	
        if ((signFlag == false) && (valid_min < 0)) {
          valid_min += rangeval;
        }
      } // end of if vmin not null
      Attribute vmax = image.findAttribute("valid_max");
      if (vmax != null) {
        valid_max = vmax.getNumericValue().doubleValue();	
        if ((signFlag == false) && (valid_max < 0)) {
          valid_max += rangeval;
        }
      } // end of if vmax not null
    } // end of else
    // globalMax stays true unless image-max or image-min is one-dimensional along a named axis; in
    // that case the scale varies per slice, row or column. Without these variables the real range
    // defaults to 0 to 32767.
    boolean globalMax = true, xGlobal = false, yGlobal = false, zGlobal = false;
    double gmax = 0.0, value_max = 32767, value_min = 0;
    double value_max2, value_min2; // for image conversion starting at 50/100
    Array oImage, value_maxs = null, value_mins = null;
    Variable max = mfile.findVariable("image-max");
    if (max != null) {
      if (max.getRank() == 1) {
        Dimension maxDimension = max.getDimension(0);
        if (maxDimension.getName().compareTo("xspace") == 0) {
          xGlobal = true;
          globalMax = false;
        } // end of if xspace
        else if (maxDimension.getName().compareTo("yspace") == 0) {
          yGlobal = true;
          globalMax = false;
        } // end of if y
        else if (maxDimension.getName().compareTo("zspace") == 0) {
          zGlobal = true;
          globalMax = false;
        } // end of if zspace
      } // end of if max is 1D
      value_maxs = max.read();
    } // end of if max != null
    Variable min = mfile.findVariable("image-min");
    if (min != null) {
      if (min.getRank() == 1) {
        Dimension minDimension = min.getDimension(0);
        if (minDimension.getName().compareTo("xspace") == 0) {
          xGlobal = true;
          globalMax = false;
        } // end of if xspace
        else if (minDimension.getName().compareTo("yspace") == 0) {
          yGlobal = true;
          globalMax = false;
        } // end of if y
        else if (minDimension.getName().compareTo("zspace") == 0) {
          zGlobal = true;
          globalMax = false;
        } // end of if zspace
      } // end of if min is 1D
      value_mins = min.read();
    } // end of if min != null
    // The loops index a single one-dimensional scale array, so scales that vary along two
    // different axes cannot be applied and the file is rejected.
    if (((xGlobal == true) && (yGlobal == true)) ||
        ((xGlobal == true) && (zGlobal == true)) ||
        ((yGlobal == true) && (zGlobal == true))) {
      progressBar.setString("Invalid file--scales apply to different dimensions");
      mfile.close();
      try {
        Thread.sleep(3000);
      } catch (Exception ex) {
      }
      parent.dispose();
      return null;
    } // end of if two of three conditions are true   
    // next, make sure to flip x, y, and z
    progressBar.setValue(10);
    progressBar.setString("Reading image");
    oImage = image.read();
    // The permute must come before the flips: the flip axes 2, 1 and 0 refer to x, y and z only
    // after reordering.
    oImage = oImage.permute(order);
    if (flipx == true) {
      oImage = oImage.flip(2);
      if (xGlobal == true) {
        // The per-axis scale array is reversed together with the axis it follows, so each scale
        // entry stays with its voxels.
        if (value_maxs != null) value_maxs = value_maxs.flip(0);
        if (value_mins != null) value_mins = value_mins.flip(0);
      } // end of if x parameters     
    } // end of flip x
    if (flipy == true) {
      oImage = oImage.flip(1);
      if (yGlobal == true) {
        if (value_maxs != null) value_maxs = value_maxs.flip(0);
        if (value_mins != null) value_mins = value_mins.flip(0);
      } // end of if y parameters  
    } // end of flip y
    if (flipz == true) {
      oImage = oImage.flip(0);
      if (zGlobal == true) {
        if (value_maxs != null) value_maxs = value_maxs.flip(0);
        if (value_mins != null) value_mins = value_mins.flip(0);
      } // end of if z parameters  
    } // end of flip z  
    Index value_maxsIndex = null, value_minsIndex = null;
    IndexIterator imageIterator = oImage.getIndexIterator();
    if (value_maxs != null) {
      value_maxsIndex = value_maxs.getIndex();
    } // end of if value_maxs != null
    if (value_mins != null) {
      value_minsIndex = value_mins.getIndex();
    } // end of if value_mins != null
    // With a global scale only the first element of image-max and image-min is used.
    if (globalMax == true) {
      IndexIterator value_maxs_iterator = null, value_mins_iterator = null;
      if (value_maxs != null) {
        value_maxs_iterator = value_maxs.getIndexIterator();    
        value_max = value_maxs_iterator.getDoubleNext();
      } // end of if value_maxs != null
      if (value_mins != null) {
        value_mins_iterator = value_mins.getIndexIterator();   
        value_min = value_mins_iterator.getDoubleNext();
      } // end of if value_mins != null
    } // end of if globalMax
    // The first pass only finds gmax, the largest real value among in-range voxels. gmax starts at
    // 0, so it stays 0 or positive. It must be complete before the second pass, which divides by
    // it.
    for (int z = 0; z < nz; z++) {
      // z = 0 gives 10, and the value approaches 50 on the last slice.
      int percentage = (int)(10 + (((float)z/nz)*40));  // runs from 10 - 50
      progressBar.setValue(percentage);
      if (zGlobal == true) {
        if (value_maxs != null) {
          value_max = value_maxs.getDouble(value_maxsIndex.set0(z));
        }
        if (value_mins != null) {
          value_min = value_mins.getDouble(value_minsIndex.set0(z));
        }
      } // end of if zGlobal
      for (int y = 0; y < ny; y++) {
        if (yGlobal == true) {
          if (value_maxs != null) {
            value_max = value_maxs.getDouble(value_maxsIndex.set0(y));
          }
          if (value_mins != null) {
            value_min = value_mins.getDouble(value_minsIndex.set0(y));
          }
        } // end of if yGlobal
        if (signFlag == true) {
          for (int x = 0; x < nx; x++) {
            if (xGlobal == true) {
              if (value_maxs != null) {
                value_max = value_maxs.getDouble(value_maxsIndex.set0(x));
              }
              if (value_mins != null) {
                value_min = value_mins.getDouble(value_minsIndex.set0(x));
              }
            } // end of if xGlobal
            double image_value = imageIterator.getDoubleNext();
            if ((image_value > valid_max) ||
                (image_value < valid_min)) {
              continue;	
            } // end if image out of range
            // This maps a stored value linearly from the valid range to the real range. Example:
            // valid 0 to 255, real 0 to 1000 and stored 127.5 give 500.
            double val = ((image_value - valid_min) /
                (valid_max - valid_min)) *
                (value_max - value_min) + value_min;
            if (val > gmax) {
              gmax = val;	
            } // end of if val > gmax		  
          } // end of for x
        } // end of if signFlag 
        else {
          for (int x = 0; x < nx; x++) {
            if (xGlobal == true) {
              if (value_maxs != null) {
                value_max = value_maxs.getDouble(value_maxsIndex.set0(x));
              }
              if (value_mins != null) {
                value_min = value_mins.getDouble(value_minsIndex.set0(x));
              }
            } // end of if xGlobal
            double image_value = imageIterator.getDoubleNext();
            // Unsigned data is read back as signed, so negative values are wrapped into range: for
            // bytes, -1 + 256 = 255.
            if (image_value < 0)
              image_value += rangeval;
            if ((image_value > valid_max) ||
                (image_value < valid_min)) {
              continue;	
            } // end if image out of range
            double val = ((image_value - valid_min) /
                (valid_max - valid_min)) *
                (value_max - value_min) + value_min;
            if (val > gmax) gmax = val;	
          } // end of for x
        } // end of else
      } // end of for y      
    } // end of for z    
    progressBar.setValue(50);
    progressBar.setString("Converting image");
    // The x-fastest, then y, then z order of the flat index matches the iteration order of the
    // permuted array, which the single iterator relies on.
    short[][] image2 = new short[nz][nx*ny];
    value_max2 = 32767; value_min2 = 0;
    Index value_maxsIndex2 = null, value_minsIndex2 = null;
    // A new iterator restarts at the first voxel, because the first pass consumed the previous
    // one.
    imageIterator = oImage.getIndexIterator();
    if (value_maxs != null) {
      value_maxsIndex2 = value_maxs.getIndex();
    } // end of if value_maxs != null
    if (value_mins != null) {
      value_minsIndex2 = value_mins.getIndex();
    } // end of if value_mins != null
    if (globalMax == true) {
      IndexIterator value_maxs_iterator = null, value_mins_iterator = null;
      if (value_maxs != null) {
        value_maxs_iterator = value_maxs.getIndexIterator();    
        value_max2 = value_maxs_iterator.getDoubleNext();
      } // end of if value_maxs != null
      if (value_mins != null) {
        value_mins_iterator = value_mins.getIndexIterator();   
        value_min2 = value_mins_iterator.getDoubleNext();
      } // end of if value_mins != null
    } // end of if globalMax  
    for (int z = 0; z < nz; z++) {
      int percentage = (int)(50 + (((float)z/nz)*50));  // runs from 50 - 100
      progressBar.setValue(percentage);
      if (zGlobal == true) {
        if (value_maxs != null) {
          value_max2 = value_maxs.getDouble(value_maxsIndex2.set0(z));
        }
        if (value_mins != null) {
          value_min2 = value_mins.getDouble(value_minsIndex2.set0(z));
        }
      } // end of if zGlobal  
      for (int y = 0; y < ny; y++) {
        if (yGlobal == true) {
          if (value_maxs != null) {
            value_max2 = value_maxs.getDouble(value_maxsIndex2.set0(y));
          }
          if (value_mins != null) {
            value_min2 = value_mins.getDouble(value_minsIndex2.set0(y));
          }
        } // end of if yGlobal
        if (signFlag == true) {
          for (int x = 0; x < nx; x++) {
            if (xGlobal == true) {
              if (value_maxs != null) {
                value_max2 = value_maxs.getDouble(value_maxsIndex2.set0(x));
              }
              if (value_mins != null) {
                value_min2 = value_mins.getDouble(value_minsIndex2.set0(x));
              }
            } // end of if xGlobal
            double image_value = imageIterator.getDoubleNext();
            if ((image_value > valid_max) ||
                (image_value < valid_min)) {
              // Voxels outside the valid range become 0 rather than being skipped, so every slot
              // is written.
              image2[z][y*nx + x] = 0;
              continue;	
            } // end if image out of range
            double val = ((image_value - valid_min) /
                (valid_max - valid_min)) *
                (value_max2 - value_min2) + value_min2;
            // Negative real values are clamped to 0.
            if (val < 0) {
              image2[z][y*nx + x] = 0;	
            }
            else {
              // Values are scaled so gmax maps to 65535, then anything above 32767 has 65536
              // subtracted. The unsigned 16-bit result is therefore kept in a signed short.
              // Example: half of gmax gives 32767, and gmax itself gives 65535, stored as -1.
              val = (65535 * (val/gmax));  
              val = Math.floor(val);
              if (val > Short.MAX_VALUE) {
                val -= 65536;
              } 
              if (val < Short.MIN_VALUE) {
                image2[z][y*nx + x] = Short.MIN_VALUE;
              } // end of if val < MIN_VALUE
              else {
                image2[z][y*nx + x] = (short)val;
              } // end of if val > MIN_VALUE
            } // end of else
          } // end of for x
        } // end if sign flag == true
        else {
          for (int x = 0; x < nx; x++) {
            if (xGlobal == true) {
              if (value_maxs != null) {
                value_max2 = value_maxs.getDouble(value_maxsIndex2.set0(x));
              }
              if (value_mins != null) {
                value_min2 = value_mins.getDouble(value_minsIndex2.set0(x));
              }
            } // end of if xGlobal
            double image_value = imageIterator.getDoubleNext();
            if (image_value < 0)
              image_value += rangeval;
            if ((image_value > valid_max) ||
                (image_value < valid_min)) {
              image2[z][y*nx + x] = 0;
              continue;	
            } // end if image out of range
            double val = ((image_value - valid_min) /
                (valid_max - valid_min)) *
                (value_max2 - value_min2) + value_min2;
            if (val < 0) {
              image2[z][y*nx + x] = 0;	
            }
            else {
              val = (65535 * (val/gmax));  
              val = Math.floor(val);
              if (val > Short.MAX_VALUE) {
                val -= 65536;
              } // end of val > MAX_VALUE
              if (val < Short.MIN_VALUE) {
                image2[z][y*nx + x] = Short.MIN_VALUE;
              } // end of if val < MIN_VALUE
              else {
                image2[z][y*nx + x] = (short)val;
              } // end of if val > MIN_VALUE
            } // end of else
          } // end of for x
        } // end of else
      } // end of for y     
    } // end of for z      
    // References to the large arrays are dropped before the file is closed and the window
    // disposed.
    oImage = null;
    image = null;
    value_maxs = null;
    value_mins = null;
    mfile.close();
    progressBar.setValue(100);
    parent.dispose();
    return image2;
  } // end of getMincImage

} // end of MincWrapperNeuro
