import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;

import no.uib.cipr.matrix.DenseVector;
import no.uib.cipr.matrix.sparse.CG;
import no.uib.cipr.matrix.sparse.CompRowMatrix;
import no.uib.cipr.matrix.sparse.DiagonalPreconditioner;
import no.uib.cipr.matrix.sparse.FlexCompRowMatrix;
import no.uib.cipr.matrix.sparse.IterativeSolver;
import no.uib.cipr.matrix.sparse.IterativeSolverNotConvergedException;
import no.uib.cipr.matrix.sparse.OutputIterationReporter;
import no.uib.cipr.matrix.sparse.Preconditioner;

/**
 * This class performs automatic segmentation using the random walker algorithm.<p>
 * Filename:	 TraceWalker.java<br>
 */

public class TraceWalker {
	String userName = System.getProperty("user.name"); // the name of the current user
	String[][] structureNames; // the names of all the structures including the exterior
	Color[][] structureColors; // the color of each structure
	short regionindex;// number of regions in the array of permanent polygons
	/** the current permanent polygon array */
	PermanentPolygon[] permregion; 
	/** the current polygon array */
	LabelledPolygon[] region;
	boolean ofileisloaded = false;// is there a loaded DataVolumes object
	/** the object containing the loaded volume */
	DataVolumes ovolume; 
	short floor = 0;
	
	String inputTraces;
	String inputImageVolume;
	
	
	/**
	 * The OFileReader class loads the actual image volume. 
	 * If the file cannot be read, the volume is discarded.
	 */
	class OFileReader implements Runnable {
		/** file that the volume data is to be read from */
		File filename = null;
		
		/** the previous header before the new file was loaded */
		Header2 oldHeader;
		
		/**
		 * Constructs an OFileReader object to process the file object
		 * @param filename	file that the volume data is to be read from
		 */
		OFileReader(File filename) {
			this.filename = filename;
		}
		/**
		 * @return the filename in the form of a String object
		 */
		String getAsString() {
			String out = filename.getPath();
			try {
				// Falls back to the plain path if canonicalisation fails.
				out = filename.getCanonicalPath();
			} catch (IOException ioe) { }
			return out;
		}
		/** Loads the volume data from the file */
		public void run() {
			String[] ename = new String[1];
			ename[0] = filename.getPath();
			int bytenum = 4;
			if (ename[0].endsWith(".mnc") || ename[0].endsWith(".minc")) {
				bytenum = 0;
			} else if (ename[0].endsWith(".gz")) {
				bytenum = 7;
			}
			// Removes a 4-character extension such as ".img", or 7 characters for ".gz", e.g.
			// "brain.img.gz" becomes "brain"; MINC names are kept whole.
			ename[0] = ename[0].substring(0,filename.getPath().length() - bytenum);
			try {
				ovolume = new DataVolumes(ename, null, null, null, false, false);
			} catch (IOException ioe) {
				if (ovolume != null) {
					ovolume.clean();
				}
				ovolume = null;
				System.out.println(ioe.getMessage());
			} catch (OutOfMemoryError ioe) {
				// ovolume is left as it was when memory runs out.
				System.out.println("The file was not loaded because Java\nran out of memory");
			}
		}
	}
	
	
	/**
	 * Segments the input volume with the given contours, saves the result and then exits
	 * @param args[0]  The name of the input image volume.
	 * @param args[1]  The name of the input contour file.
	 * @param args[2]  The name of the output image volume. A trailing .img or .hdr is removed.
	 * @param args[3]  An optional value indicating the level of the floor within the image volume.
	 *                 Any voxel at or below this level is marked as belonging to structure 1.
	 */
	public TraceWalker(String[] args) throws IOException {
		if (args.length<3){
			System.out.println("Usage: java -cp . TraceWalker inputImageVolume inputTraces outputImageVolume [floor_value]");
			System.exit(1);
		}
		if (args.length>=4){
			try{
				floor = Short.parseShort(args[3]);
			} catch (NumberFormatException e){
				System.out.println("Unable to parse floor value");
				System.exit(1);
			}
		}
		System.out.println("Floor is "+floor);
		inputImageVolume=args[0];
		inputTraces=args[1];
		// The volume must load first: loadTraces refuses to run without it and checks the contour
		// header against it.
		if (!loadVolume(new File(args[0]))){
			System.exit(1);
		}
		if (!loadTraces(new File(args[1]))){
			System.exit(1);
		}
		segment();
		if (args[2].endsWith(".img") || args[2].endsWith(".hdr")){
			args[2]=args[2].substring(0,args[2].length()-4);
		}
		saveVolume(new File(args[2]));
		System.exit(0);
	}
	
	
	
	
	
	/**
	 * Runs a TraceWalker and then exits
	 * @param args[0]  The name of the input image volume.
	 * @param args[1]  The name of the input contour file.
	 * @param args[2]  The name of the output image volume.
	 */
	public static void main(String[] args) throws IOException {
		new TraceWalker(args);
	}
	

	/**
	 * Load a volume.
	 * @param f The file to be loaded.  Its extension is used
	 * to figure out how to open the header and data files.
	 * @return <code>true</code> if the file loaded successfully
	 */
	public boolean loadVolume(File f) {
		// Load the usual volume file
			String[] ename = new String[1];
			ename[0] = f.getPath();
			int bytenum = 4;
			if (ename[0].endsWith(".mnc") || ename[0].endsWith(".minc")) {
				bytenum = 0;
			} else if (ename[0].endsWith(".gz")) {
				bytenum = 7;
			}
			// Removes a 4-character extension such as ".img", or 7 characters for ".gz", e.g.
			// "brain.img.gz" becomes "brain"; MINC names are kept whole.
			ename[0] = ename[0].substring(0,f.getPath().length() - bytenum);
			try {
				ovolume = new DataVolumes(ename, null, null, null, false, false);
				return true;
			} catch (IOException ioe) {
				if (ovolume != null) {
					ovolume.clean();
				}
				ovolume = null;
				System.out.println(ioe.getMessage());
				return false;
			} catch (OutOfMemoryError ioe) {
				System.out.println("The file was not loaded because Java\nran out of memory");
				return false;
			}
	}
	/**
	 * Save the currently loaded volume data to a saveFile
	 * @param f The saveFile to save
	 */
	public void saveVolume(File f) throws IOException {
		if (ovolume == null) {
			return;
		}
		ovolume.SaveFile(f, null);
	}
	
	
	/**
	 * Load an external contour file.  This function also makes sure that
	 * the header of the image matches the header of the data
	 * loaded in ovolume.
	 * @param file The file to be loaded.
	 * @return <code>true</code> if the contours loaded successfully
	 */
	public boolean loadTraces(File file) {
		if (ovolume == null) {
			System.out.println(
				"An image file must be loaded before contours can be loaded");
			return false;
		}
		// Open the file
		double temp = 0;
		String tempname = "";
		Header imageheader;
		File canonfile = file;
		ObjectInputStream ip;
		try {
			canonfile.getCanonicalFile(); // tries to find the canonical path to the file
			FileInputStream fis = new FileInputStream(file);
			ip = new ObjectInputStream(fis);
			temp = ip.readDouble(); // the version number of the contour file format
			// Format versions 1.0 to 3.0 are rejected; the reads below must follow the order in
			// which the file was written.
			if (temp == 1.0 || temp == 2.0 || temp == 3.0) {
				 System.out.println(
					 "This contour file was saved using an older" +
					 " file format that is incompatible with this program");
				fis.close();
				return false;
			} else {
				tempname = (String) ip.readObject();
			}
			this.userName = (String) ip.readObject();
			imageheader = (Header) ip.readObject();
			structureNames = (String[][]) ((String[][]) ip.readObject());
			structureColors = (Color[][]) ((Color[][]) ip.readObject());
			regionindex = ip.readShort();
			permregion = (PermanentPolygon[]) ((PermanentPolygon[]) ip.readObject());
			fis.close();
		} catch (IOException ioe) {
			System.err.println(ioe);
			return false; // file.open threw an IOException
		} catch (ClassNotFoundException cnfe) {
			System.err.println(cnfe);
			return false;
		}
		// Report where the contours came from and where they are applied
		System.out.println(
			"Contours in file "+inputTraces+" were drawn on " + tempname);
		System.out.println(
			"Contours are being applied to " +inputImageVolume);
		// if the header information doesn't match, display a warning
		if (!ovolume.myheader[0].matches(imageheader)) {
			System.out.println(
				"The image header does not match the header" +
				" saved with the contours,"+
				"\nwhich belonged to " + tempname);
			return false;
		}
		// force all polygons to refresh their own representations
		region = new LabelledPolygon[permregion.length];
		return true;
	}

	public void segment() {
		if (ovolume == null) {
			return;
		}
		// slow process :-)

		short[][][] voxels = (short[][][]) ovolume.getVolumeData();
		
		short zd = ovolume.myheader[0].z_dim;
		short yd = ovolume.myheader[0].y_dim;
		short xd = ovolume.myheader[0].x_dim;
		int nvoxels = xd*yd*zd;
		int slicesize = xd*yd;
		System.out.println("x: "+xd+" y: "+yd+" z: "+zd);
		// voxels[0][zi] is one flattened slice, so the printed "x" here is xd*yd, not xd.
		System.out.println("x: "+voxels[0][0].length+" y: "+voxels[0].length+" z: "+voxels.length);
		
		// build the Laplacian for the volume
		int edgelabel=0;	
		// Each neighbour pair is stored twice, once per direction. Example: 3x2x1 gives 2*(2*2*1 +
		// 3*1*1 + 0) = 14 entries. The products are int, so very large volumes overflow.
		int[] ar = new int[2*((xd-1)*yd*zd + xd*(yd-1)*zd + xd*yd*(zd-1))];
		int[] ac = new int[2*((xd-1)*yd*zd + xd*(yd-1)*zd + xd*yd*(zd-1))];
		double[] av = new double[2*((xd-1)*yd*zd + xd*(yd-1)*zd + xd*yd*(zd-1))];
		int label;
		int pixel1;
		int pixel2;
		int minval=Integer.MAX_VALUE;
		int maxval=0;
		for (int zi=0; zi<zd; zi++) {
			for (int yi=0; yi<yd; yi++) {
				for (int xi=0; xi<xd-1; xi++) {
					pixel1 = voxels[0][zi][yi*xd+xi];
					pixel2 = voxels[0][zi][yi*xd+xi+1];
					if (pixel1<0) {
						// Adding 65536 reads the stored short as unsigned, e.g. -1 becomes 65535.
						pixel1+=65536;
					}
					if (pixel2<0) {
						pixel2+=65536;
					}
					int val = Math.abs(pixel1-pixel2);
					if (val > maxval) {
						maxval = val;
					}
					if (val < minval) {
						minval = val;
					}
					// Linear voxel index: x varies fastest, then y, then z. The same formula is
					// used for seeds and output.
					label = zi*slicesize + yi*xd + xi;
					// (xi,yi,zi) -> (xi+1,yi,zi)
					ar[edgelabel]=label;
					ac[edgelabel]=label+1;
					av[edgelabel++]=val;
					// (xi+1,yi,zi) -> (xi,yi,zi)		
					ar[edgelabel]=label+1;
					ac[edgelabel]=label;
					// Only the reverse entry of each pair depends on the floor; the forward entry
					// always holds the raw contrast. A pixel exactly equal to floor fails both
					// tests and gets Double.MAX_VALUE.
					if (pixel1 > floor && pixel2 > floor){
						av[edgelabel++]=val;
					} else if (pixel1 < floor && pixel2 < floor){
						av[edgelabel++]=0; // ensure that everything below the floor will be the exterior
					} else {
						av[edgelabel++]=Double.MAX_VALUE; // weaken the link across the floor boundary
					}
				}
			}
		}
		for (int zi=0; zi<zd; zi++) {
			for (int xi=0; xi<xd; xi++) {
				for (int yi=0; yi<yd-1; yi++) {
					pixel1 = voxels[0][zi][yi*xd+xi];
					pixel2 = voxels[0][zi][(yi+1)*xd+xi];
					if (pixel1<0) {
						pixel1+=65536;
					}
					if (pixel2<0) {
						pixel2+=65536;
					}
					int val = Math.abs(pixel1-pixel2);
					if (val > maxval) {
						maxval = val;
					}
					if (val < minval) {
						minval = val;
					}
					label = zi*slicesize + yi*xd + xi;
					// (xi,yi,zi) -> (xi,yi+1,zi)
					ar[edgelabel]=label;
					ac[edgelabel]=label+xd;
					av[edgelabel++]=val;
					// (xi,yi+1,zi) -> (xi,yi,zi)
					ar[edgelabel]=label+xd;
					ac[edgelabel]=label;
					if (pixel1 > floor && pixel2 > floor){
						av[edgelabel++]=val;
					} else if (pixel1 < floor && pixel2 < floor){
						av[edgelabel++]=0; // ensure that everything below the floor will be the exterior
					} else {
						av[edgelabel++]=Double.MAX_VALUE; // weaken the link across the floor boundary
					}
				}
			}
		}
		for (int yi=0; yi<yd; yi++) {
			for (int xi=0; xi<xd; xi++) {
				for (int zi=0; zi<zd-1; zi++) {
					pixel1 = voxels[0][zi][yi*xd+xi];
					pixel2 = voxels[0][zi+1][yi*xd+xi];
					if (pixel1<0) {
						pixel1+=65536;
					}
					if (pixel2<0) {
						pixel2+=65536;
					}
					int val = Math.abs(pixel1-pixel2);
					if (val > maxval) {
						maxval = val;
					}
					if (val < minval) {
						minval = val;
					}
					label = zi*slicesize + yi*xd + xi;
					// (xi,yi,zi) -> (xi,yi,zi+1)
					ar[edgelabel]=label;
					ac[edgelabel]=label+slicesize;
					av[edgelabel++]=val;
					// (xi,yi,zi+1) -> (xi,yi,zi)
					ar[edgelabel]=label+slicesize;
					ac[edgelabel]=label;
					if (pixel1 > floor && pixel2 > floor){
						av[edgelabel++]=val;
					} else if (pixel1 < floor && pixel2 < floor){
						av[edgelabel++]=0; // ensure that everything below the floor will be the exterior
					} else {
						av[edgelabel++]=Double.MAX_VALUE; // weaken the link across the floor boundary
					}
				}
			}
		}
		
		// When every neighbour difference is equal this is zero, and the quotients below become
		// NaN or infinite.
		double rootdenominator = maxval-minval;
		double root;

		for (int i=0; i<av.length; i++) {
			// some math to handle edge contrast, value -> weight
			root = (av[i]-minval)/rootdenominator;
			// Maps a contrast of 0 to a weight near 1 and large contrasts toward 1.0E-5. Example:
			// root 0.1 gives exp(-9) + 1e-5, about 1.3e-4. A Double.MAX_VALUE entry gives exactly
			// 1.0E-5. A 0 entry gives root of -minval/rootdenominator, so its weight is at least
			// 1. The 1.0E-5 term keeps every weight above zero.
			av[i] = Math.exp(-90*root)+1.0E-5;
		}		

		SparseMatrix Y = SparseMatrix.sparse(ar,ac,av);
		Y.laplacianize();
	
		
		TreeSet etree = new TreeSet();
		Hashtable hstree = new Hashtable();
		PositionTracker pt = new PositionTracker(ovolume.myheader[0],0,0,false,false,false,1,null);
		for (int i=0; i<regionindex; i++) {
			int iz = permregion[i].getPlane();
			if (iz<0 || iz>=zd) {
				continue;
			}
			LabelledPolygon lp = permregion[i].getLabelledPolygon(pt,0,0);
			if (lp==null) {
				continue;
			}
			for (int ii=0; ii<lp.npoints; ii++) {
				// skip points that lie outside the volume
				int iy = lp.ypoints[ii];
				if (iy<0 || iy>=yd) {
					continue;
				}
				int ix = lp.xpoints[ii];
				if (ix<0 || ix>=xd) {
					continue;
				}
				Integer hmm = new Integer(iz*slicesize+iy*xd+ix);
				etree.add(hmm);
				// On a duplicate voxel the later put wins, so the third orientation overrides the
				// first two.
				hstree.put(hmm,new Integer(lp.getIndex()));
			}
		}
		// Orientation 2: the polygon plane indexes y, and its y points index z.
		PositionTracker pt1 = new PositionTracker(ovolume.myheader[0],0,2,false,false,false,1,null);
		for (int i=0; i<regionindex; i++) {
			int iz = permregion[i].getPlane();
			if (iz<0 || iz>=yd) {
				continue;
			}
			LabelledPolygon lp = permregion[i].getLabelledPolygon(pt1,0,0);
			if (lp==null) {
				continue;
			}
			for (int ii=0; ii<lp.npoints; ii++) {
				// skip points that lie outside the volume
				int iy = lp.ypoints[ii];
				if (iy<0 || iy>=zd) {
					continue;
				}
				int ix = lp.xpoints[ii];
				if (ix<0 || ix>=xd) {
					continue;
				}
				Integer hmm = new Integer(iy*slicesize+iz*xd+ix);
				etree.add(hmm);
				hstree.put(hmm,new Integer(lp.getIndex()));
			}
		}
		// Orientation 4: the plane indexes x, its x points index y and its y points index z.
		PositionTracker pt2 = new PositionTracker(ovolume.myheader[0],0,4,false,false,false,1,null);
		for (int i=0; i<regionindex; i++) {
			int iz = permregion[i].getPlane();
			if (iz<0 || iz>=xd) {
				continue;
			}
			LabelledPolygon lp = permregion[i].getLabelledPolygon(pt2,0,0);
			if (lp==null) {
				continue;
			}
			for (int ii=0; ii<lp.npoints; ii++) {
				// skip points that lie outside the volume
				int iy = lp.ypoints[ii];
				if (iy<0 || iy>=zd) {
					continue;
				}
				int ix = lp.xpoints[ii];
				if (ix<0 || ix>=yd) {
					continue;
				}
				Integer hmm = new Integer(iy*slicesize+ix*xd+iz);
				etree.add(hmm);
				hstree.put(hmm,new Integer(lp.getIndex()));
			}
		}
		// Now fix all the points that are below the floor
		for (int zi=0; zi<zd; zi++) {
			for (int yi=0; yi<yd; yi++) {
				for (int xi=0; xi<xd; xi++) {
					// Masking reads the voxel as unsigned, matching the +65536 adjustment above.
					// This pass runs last, so its put overrides any contour label and floor voxels
					// always end up in structure 1.
					if ((voxels[0][zi][yi*xd+xi] & 0xffff) <= floor){
						Integer hmm = new Integer(zi*slicesize+yi*xd+xi);
						etree.add(hmm);
						hstree.put(hmm,new Integer(1));
					}
				}
			}
		}
		// TreeSet iteration is ascending, so a is sorted; b below is its ascending complement, and
		// together they cover every voxel exactly once.
		int[] a = new int[etree.size()];
		int[] aa = new int[a.length];
		double[] aaa = new double[a.length];
		int index = 0;
		for (Iterator iterator = etree.iterator(); iterator.hasNext();) {
			Integer next = (Integer)iterator.next();
			a[index]=next.intValue();
			aa[index]=((Integer)hstree.get(next)).intValue();
			aaa[index++]=1;
		}
		int b[] = new int[nvoxels-a.length]; // the indices of the non-marked voxels
		index = 0;
		boolean ismarked = false;
		for (int i=0; i<nvoxels; i++) {
			for (int j=0; j<a.length; j++) {
				if (a[j]==i) {
					ismarked = true;
					break;
				}
			}
			if (!ismarked) {
				b[index++]=i;
			}
			ismarked = false;
		}
		SparseMatrix A = Y.subMatrix(b,a); // Everything that is [U x all possible edges]
		int [] jj = new int[aa.length];
		for (int i=0; i<jj.length; i++) {
			jj[i]=i;
		}
		// The right-hand matrix has one 1 per marked voxel, in the column of that voxel's label.
		// Multiplying by it sums A's columns by structure.
		SparseMatrix B = A.multiply(SparseMatrix.sparse(jj,aa,aaa)); // B only contains [U x L]
		// the solution for each structure at every unmarked voxel
		double[][] xm = new double[structureNames[0].length][b.length];
		int[] column = new int[1];
		IterativeSolver solver;

		SparseMatrix A2 = (SparseMatrix)Y.subMatrix(b,b);
		FlexCompRowMatrix FA2 = new FlexCompRowMatrix(A2.m,A2.n);
		for (int c=0; c<A2.n; c++) for (int k=A2.p[c]; k<A2.p[c+1]; k++) FA2.set(A2.i[k],c,A2.x[k]);
		CompRowMatrix CA2 = new CompRowMatrix(FA2);
		Preconditioner M = new DiagonalPreconditioner(A2.m);
		M.setMatrix (CA2);
		DenseVector m = new DenseVector(A2.n);
		solver = new CG(m);
		solver.setPreconditioner(M);
		solver.getIterationMonitor().setIterationReporter(new OutputIterationReporter());

		// The last structure is not solved; the loop after this one derives it from the sum rule,
		// saving one solve.
		for (int i=0; i<B.n-1; i++){
			column[0]=i;
			SparseMatrix Bcolumn= B.subMatrix(null,column);
			double[] b1 = new double[Bcolumn.m];
			for(int j=Bcolumn.p[0]; j<Bcolumn.p[1]; j++) {
				b1[Bcolumn.i[j]] = Bcolumn.x[j];
			}

			for(int k=0;k<A2.m;k++) { // start at a good guess
				double nt=-1.0;
				for (int p=0;p<i;p++){
					nt-=xm[p][k];
				}
				// Each unmarked voxel's values must total -1 across all structures, so the
				// remainder is spread over the structures still unsolved. Example: with 3
				// structures and i=1 where xm[0][k] is -0.5, the guess is -0.5/2 = -0.25.
				m.set(k,nt/(B.n-i));
			}
		
			DenseVector bb = new DenseVector(b1);
			System.out.println("Starting to iterate");
			try{
				// On non-convergence the last iterate is still left in m and is copied into xm
				// below.
				solver.solve (CA2, bb, m);
			} catch (IterativeSolverNotConvergedException e){
				System.err.println("Iterative solver failed to converge");
			}
			
			// The same m vector is reused as the next structure's initial guess, so its result
			// must be copied out before the next solve.
			for (int ii=0; ii<Bcolumn.m; ii++) {
				xm[i][ii] = m.get(ii);
			}
			System.out.println("solved one");
		}
		
		// Determine last structure
		// guess a value so that the answers all sum to 1 for each column
		for (int ii=0; ii<A2.m; ii++) {
			double nt=-1.0;
			for (int p=0;p<B.n-1;p++){
				nt-=xm[p][ii];
			}
			// The last structure gets whatever keeps the column total at -1. Example: with 3
			// structures and solved values -0.2 and -0.3, it gets -0.5.
			xm[B.n-1][ii]=nt;
		}
		
		double[][] xxm = new double[nvoxels][structureNames[0].length];
		for (int ii=0; ii<xxm.length; ii++) {
			int d = -1;
			for (int q=0; q<a.length; q++) {
				if (a[q]==ii) {
					d = q;
					break;
				}
			}
			if (d>=0) {
				// Marked voxels take probability 1 for their own label and 0 elsewhere.
				xxm[ii][aa[d]]=1;
				continue;
			}
			for (int q=0; q<b.length; q++) {
				if (b[q]==ii) {
					d = q;
					break;
				}
			}
			if (d<0) { // This should never happen
				continue;
			}
			for (int j=0; j<structureNames[0].length; j++) {
				// The solved values are negated probabilities (each voxel's column sums to -1), so
				// the sign flip here turns them into probabilities between 0 and 1.
				xxm[ii][j] = -xm[j][d];
			}
		}
		
		// The fancy part is over. Now overwrite the existing data
		for (int zi=0; zi<zd; zi++) {
			for (int yi=0; yi<yd; yi++) {
				for (int xi=0; xi<xd; xi++) {
					label = zi*slicesize + yi*xd + xi;
					int whichguy = 0;
					// A tie keeps the lower structure index.
					for (int i=1; i<structureNames[0].length; i++) { // assume the outside is 0
						if (xxm[label][i] > xxm[label][whichguy]) {
							// find the max
							whichguy = i;
						}
					}
					// Only voxels whose largest value belongs to structure 0 keep their intensity;
					// all others are set to 0.
					if (whichguy > 0) {
						voxels[0][zi][yi*xd+xi] = 0; // replace with outside
					}
				}
			}
		}
	}
}
