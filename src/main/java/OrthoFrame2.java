/*
 * Shows one slice of a chosen volume in an AWT frame, with menus to save it as TIFF, pick which of
 * 16 volumes to show, flip or swap the display axes, set magnification and choose the
 * interpolation method. touchVolume builds a PositionTracker for the shown volume and registers it
 * in that volume's slot 2; the menu listeners then change that tracker and call back into
 * MultiTracer to rearrange and resync the windows. The shared state is tracker, orientation, swap
 * and displayedVolume; most handlers return early while tracker is null, so touchVolume must run
 * before they have any effect. paint draws the slice image, a red cross at the current cursor
 * position, and the points where stored region outlines cross the shown plane.
 */
import com.sun.media.jai.codec.TIFFEncodeParam;
import com.sun.media.jai.codecimpl.TIFFImageEncoder;

import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

class OrthoFrame2 extends Frame {
    /**
     * Last file the user saved to; the next save dialog opens there instead of the working
     * directory.
     */
    File latestSavedTIFFFile = null;
    MultiTracer multiTracer;
    /**
     * Indexed by displayedVolume. Only header 0, image 2 and tracker slot 2 of each entry are used
     * here.
     */
    DataVolumes [] ovolume;
    /**
     * Cursor and geometry state for the shown slice. It stays null until touchVolume finds a
     * volume with a header.
     */
    PositionTracker tracker = null;
    int zoomstyle = 0;
    /**
     * Only orientation/2 matters: 0, 1 and 2 select the X, Z and Y views that paint names in the
     * title.
     */
    int orientation = 0;
    int displayedVolume=0;
    /**
     * When true, the tracker gets the odd orientation code (even code + 1), and paint exchanges
     * the two cursor coordinates.
     */
    boolean swap=false;

    final MenuBar mb = new MenuBar();

    final Menu file = new Menu("File", true);
    final MenuItem saveTIFF = new MenuItem("Save As TIFF");
    
    final Menu orient = new Menu("Orient", true);
    final CheckboxMenuItem flx = new CheckboxMenuItem("Flip Display Horizontal");
    final CheckboxMenuItem fly = new CheckboxMenuItem("Flip Display Vertical");
    final CheckboxMenuItem orientme = new CheckboxMenuItem("Swap Display Axes");
    final Menu magnify = new Menu("Magnify");
    final CheckboxMenuItem [] magChoices = { new CheckboxMenuItem("X 1"), 
                                       new CheckboxMenuItem("X 1.5"),
                                       new CheckboxMenuItem("X 2"), 
                                       new CheckboxMenuItem("X 3"),
                                       new CheckboxMenuItem("X 4"),
                                       new CheckboxMenuItem("X 5")};
    /**
     * Kept parallel to magChoices, so selectedMagItem indexes both arrays.
     */
    final double[] magnification = { 1,1.5,2,3,4,5};
    int selectedMagItem = 0;


    final Menu display = new Menu("Display", true);
    /**
     * Item i selects ovolume[i] as the shown volume.
     */
    final CheckboxMenuItem [] imageNumber = { new CheckboxMenuItem("1"), 
                                        new CheckboxMenuItem("2"),
                                        new CheckboxMenuItem("3"), 
                                        new CheckboxMenuItem("4"), 
                                        new CheckboxMenuItem("5"), 
                                        new CheckboxMenuItem("6"), 
                                        new CheckboxMenuItem("7"), 
                                        new CheckboxMenuItem("8"), 
					new CheckboxMenuItem("9"), 
					new CheckboxMenuItem("10"), 
					new CheckboxMenuItem("11"), 
					new CheckboxMenuItem("12"), 
					new CheckboxMenuItem("13"), 
					new CheckboxMenuItem("14"), 
					new CheckboxMenuItem("15"), 
					new CheckboxMenuItem("16")
					};


    final Menu interp = new Menu("Intensity", true);
    final Menu interpModelMenu = new Menu("Interpolation");
    final CheckboxMenuItem [] imethods = {new CheckboxMenuItem("Nearest Neighbor"), 
				    new CheckboxMenuItem("Trilinear"),
					new CheckboxMenuItem("FFT/Chirp-z")
    };


    /**
     * Builds the four menus, attaches one listener object per group, and checks the starting
     * choice in each group.
     */
    public OrthoFrame2(MultiTracer m, DataVolumes [] o) {
	multiTracer = m;
	ovolume = o;

	setMenuBar(mb);

	mb.add(file);
	file.add(saveTIFF);
	saveTIFF.addActionListener(new TIFFSaver());

	mb.add(display);
	Displayer disper = new Displayer();
	for(int i=0;i<imageNumber.length;i++) {
	    display.add(imageNumber[i]);
	    imageNumber[i].addItemListener(disper);
	    imageNumber[i].setState(false);
	}
	imageNumber[displayedVolume].setState(true);

	mb.add(orient);
	orient.add(flx);
	Flxer flxer = new Flxer();
	flx.addItemListener(flxer);
	flx.setState(false);
	orient.add(fly);
	Flyer flyer = new Flyer();
	fly.addItemListener(flyer);
	fly.setState(false);
	orient.add(orientme);
	Orienter orienter = new Orienter();
	orientme.addItemListener(orienter);
	if (swap) {
	    orientme.setState(true);
	}

	orient.addSeparator();
	orient.add(magnify);
	Magnifier magger = new Magnifier();
	for(int i=0;i < magChoices.length;i++) {
	    magnify.add(magChoices[i]);
	    magChoices[i].addItemListener(magger);
	}
	magChoices[selectedMagItem].setState(true);


	mb.add(interp);
	interp.add(interpModelMenu);
	Interper interper = new Interper();
	for(int i=0;i<imethods.length;i++) {
	    interpModelMenu.add(imethods[i]);
	    imethods[i].addItemListener(interper);
	}
	// Clamps a stored interpolation choice that is out of range to 2, so that imethods can be
	// indexed on the next line.
	if (multiTracer.selectedinterp[2] < 0 || multiTracer.selectedinterp[2] >= imethods.length) {
	    multiTracer.selectedinterp[2] = 2;
	}
	imethods[multiTracer.selectedinterp[2]].setState(true);
    }

    /**
     * Does nothing unless i is the volume on show. If that slot is empty, the windows are only
     * rearranged; if the volume has no header yet, nothing is built.
     */
    public void touchVolume(int i) {
	if (i!=displayedVolume) { 
	    return;
	}
	if (ovolume[displayedVolume] == null) {
	    multiTracer.arrangeWindows();
	    return;
	}
	if (ovolume[displayedVolume].myheader[0] == null)
	    return;

	// The third argument maps orientation/2 values 0, 1 and 2 to 4, 0 and 2. For example,
	// orientation 2 gives ((2+1)%3)*2 = 0, the same codes setOrthoTracker uses before it adds the
	// swap offset. The previous tracker is passed in as the last argument.
	tracker = new PositionTracker(ovolume[displayedVolume].myheader[0],
				      zoomstyle,
				      ((2 + (orientation/2)) % 3) * 2,
				      flx.getState(),
				      fly.getState(),
				      false,
				      magnification[selectedMagItem],
				      tracker);
	setOrthoTracker();
	ovolume[displayedVolume].setTracker(2, tracker);
	multiTracer.arrangeWindows();
	multiTracer.orthoize();
    }

    /**
     * Converts the frame's orientation to the tracker's code: plane codes 4, 0 or 2, plus 1 when
     * the axes are swapped. For example, orientation 3 with swap gives case 1, so the code is 1.
     */
    private void setOrthoTracker() {
	if (tracker == null)
	    return;

	int x = 0;
	if (swap) 
	    x = 1;
	if (ovolume[displayedVolume] == null)
	    return;
	switch(orientation/2) {
	case 0:
	    tracker.changeOrientation(ovolume[displayedVolume].myheader[0],4+x);
	    break;
	case 1:
	    tracker.changeOrientation(ovolume[displayedVolume].myheader[0],0+x);
	    break;
	case 2:
	    tracker.changeOrientation(ovolume[displayedVolume].myheader[0],2+x);
	    break;
	}
    }

    /**
     * Only acts when the orientation actually changes, which avoids redundant relayout.
     */
    public void setOrientation(int o) {
	if (orientation != o) {
	    orientation = o;
	    setOrthoTracker();
	    multiTracer.arrangeWindows();
	    multiTracer.orthoize();
	}
    }

    /**
     * Stores z even when there is no tracker yet, so the next touchVolume builds the tracker with
     * it. Windows are resynced only if the tracker reports a change.
     */
    public void setZoomStyle(int z) {
	zoomstyle = z;
	if (ovolume[displayedVolume] == null || tracker == null) {
	    return;
	}
	if (tracker.changeZoomstyle(ovolume[displayedVolume].myheader[0],z)) {
	    multiTracer.arrangeWindows();
	    multiTracer.orthoize();
	}
    }

    /**
     * Each geometry change below ends in orthoize, so the slice is refreshed at the new size.
     */
    public void setSize(int x, int y) {
	super.setSize(x,y);
	orthoize();
    }

    public void setSize(Dimension d) {
	super.setSize(d);
	orthoize();
    }


    public void setBounds(int x, int y, int w, int h) {
	super.setBounds(x,y,w,h);
	orthoize();
    }

    public void setBounds(Rectangle r) {
	super.setBounds(r);
	orthoize();
    }

    public void doLayout() {
	super.doLayout();
	orthoize();
    }

    /**
     * Calls paint directly rather than the inherited update.
     */
    public void update(Graphics g) {
	paint(g);
    }

    /**
     * Repaints once a full frame or the whole image has arrived. It returns true so that updates
     * keep coming.
     */
    public boolean imageUpdate(Image img,
			       int infoflags,
			       int x, int y, int width, int height) {
	if ((infoflags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) != 0)
	    repaint();
	return true;
    }

    public void paint(Graphics g) {
	double xx,yy,xxxx,yyyy;

	if (tracker==null)return;
	if (ovolume[displayedVolume] == null)return;

	// Sets the title to the plane number plus the axis letter, and picks which two cursor
	// coordinates map to screen x and y.
	switch(orientation/2) {
	case(0):
	    setTitle(Integer.toString(tracker.getPlaneNumber())+" X");
	    xx=multiTracer.getDY();
	    yy=multiTracer.getDZ();
	    break;
	case(1):
	    setTitle(Integer.toString(tracker.getPlaneNumber())+" Z");
	    xx=multiTracer.getDY();
	    yy=multiTracer.getDZ();
	    break;
	case(2):
	    setTitle(Integer.toString(tracker.getPlaneNumber())+" Y");
	    xx=multiTracer.getDZ();
	    yy=multiTracer.getDY();
	    break;
	default:
	    return;
	}
	// Without a rendered image there is nothing to overlay, so the cross and outlines are skipped
	// too.
	if (ovolume[displayedVolume].im[2] != null) {
	    g.drawImage(ovolume[displayedVolume].im[2],
			getInsets().left,
			getInsets().top,
			this);
	} 
	else {
	    return;
	}
	g.setColor(Color.red);
	if (swap) {
	    xxxx = xx;
	    xx=yy;
	    yy=xxxx;
	}
	// The +0.5 puts the cross at the voxel centre. For example, coordinate 3 at scale 2 gives
	// pixel 7.
	xx=(xx+0.5)*tracker.scale_x;
	// A nonzero bound mirrors the position. For example, with bound 100, 30 becomes -(30-50)+50 =
	// 70. The rounding sends exact halves down (70.5 to 70) and anything above up (70.6 to 71).
	if (tracker.boundsx[0] != 0) {
	    // mirror about the centre of the bounds
	    xx=(xx-tracker.boundsx[0]/2.0)*(-1.0)+tracker.boundsx[0]/2.0;
	    if (Math.floor(xx)+0.500001 >= xx) {
		xx=Math.floor(xx);
	    }
	    else {
		xx=Math.ceil(xx);
	    }
	}
	yy=(yy+0.5)*tracker.scale_y;
	if (tracker.boundsy[0] != 0) {
	    yy=(yy-tracker.boundsy[0]/2.0)*(-1.0)+tracker.boundsy[0]/2.0;
	    if (Math.floor(yy)+0.500001 >= yy) {
		yy=Math.floor(yy);
	    }
	    else {
		yy=Math.ceil(yy);
	    }
	}
	xxxx=xx+getInsets().left;
	yyyy=yy+getInsets().top;

	// Draws four arms, each 4 pixels long, around a 2-pixel gap, so the marked voxel itself stays
	// visible.
	g.drawLine((int)xxxx+2,(int)yyyy,(int)xxxx+6,(int)yyyy);
	g.drawLine((int)xxxx-2,(int)yyyy,(int)xxxx-6,(int)yyyy);
	g.drawLine((int)xxxx,(int)yyyy+2,(int)xxxx,(int)yyyy+6);
	g.drawLine((int)xxxx,(int)yyyy-2,(int)xxxx,(int)yyyy-6);

	// Outline coordinates come from tempTracker at magnification zm = 120. zi is the current plane
	// in the same scaled units, so plane crossings can be found with integer comparisons.
	if (multiTracer.permregion != null) {
	    PermanentPolygon [] reg = multiTracer.permregion;
	    LabelledPolygon mergedPolygon = new LabelledPolygon(multiTracer.structureComboBox.getSelectedIndex());
	    int zm = 120;
	    PositionTracker tempTracker = new PositionTracker(ovolume[displayedVolume].myheader[0], 0, 2*(orientation/2),
							      false,false,false, zm, null);
	    int zi = tracker.getPlaneNumber()*zm;
	    Polygon p, c;

	    // collect the points where each region outline crosses the displayed plane
	    for(short i=0;i<multiTracer.regionindex;i++) {
		// Empty region slots and regions with no outline for the selected structure are skipped.
		if (reg[i] == null)
		    continue;
		p = reg[i].getLabelledPolygon(multiTracer.structureComboBox.getSelectedIndex(), tempTracker, 0, 0);

		if (p == null) {
		    continue;
		}
		int j;
		switch(orientation/2) {
		case 0:
		    // For each edge from vertex j-1 to j, a point is added where the slice coordinate
		    // equals zi. The other coordinate is interpolated. For example, x going 0 to 240 with
		    // zi 120 gives q 0.5, and y going 10 to 30 gives 10 + (int)(0.5*20+0.5) = 20.
		    for(j=1;j<p.npoints;j++) {
			if (zi == p.xpoints[j-1]) {
			    mergedPolygon.addPoint(p.ypoints[j-1], reg[i].getPlane()*zm);
			} else if (zi > p.xpoints[j-1] && zi <= p.xpoints[j]) {
			    double q = (double)(zi-p.xpoints[j-1])/
				(double)(p.xpoints[j]-p.xpoints[j-1]);
			    mergedPolygon.addPoint(p.ypoints[j-1] + 
						   (int)(q*(p.ypoints[j]-p.ypoints[j-1])+0.5), reg[i].getPlane()*zm);
			} else if (zi < p.xpoints[j-1] && zi >= p.xpoints[j]) {
			    double q = (double)(zi-p.xpoints[j-1])/
				(double)(p.xpoints[j]-p.xpoints[j-1]);
			    mergedPolygon.addPoint(p.ypoints[j-1] + 
						   (int)(q*(p.ypoints[j]-p.ypoints[j-1])+0.5), reg[i].getPlane()*zm);
			}
		    }
		    // After the loop, j equals npoints, so this checks the final vertex, which the loop
		    // never tests as a start point.
		    if (p.npoints != 0) {
			if (zi == p.xpoints[j-1]) {
			    mergedPolygon.addPoint(p.ypoints[j-1], reg[i].getPlane()*zm);
			}
		    }
		    break;
		case 1:
		    // Same crossing search as case 0, but the y coordinate is the slice axis and x is
		    // interpolated.
		    for(j=1;j<p.npoints;j++) {
			if (zi == p.ypoints[j-1]) {
			    mergedPolygon.addPoint(p.xpoints[j-1], reg[i].getPlane()*zm);
			} else if (zi > p.ypoints[j-1] && zi <= p.ypoints[j]) {
			    double q = (double)(zi-p.ypoints[j-1])/
				(double)(p.ypoints[j]-p.ypoints[j-1]);
			    mergedPolygon.addPoint(p.xpoints[j-1] + 
						   (int)(q*(p.xpoints[j]-p.xpoints[j-1])+0.5), reg[i].getPlane()*zm);
			} else if (zi < p.ypoints[j-1] && zi >= p.ypoints[j]) {
			    double q = (double)(zi-p.ypoints[j-1])/
				(double)(p.ypoints[j]-p.ypoints[j-1]);
			    mergedPolygon.addPoint(p.xpoints[j-1] + 
						   (int)(q*(p.xpoints[j]-p.xpoints[j-1])+0.5), reg[i].getPlane()*zm);
			}
		    }
		    if (p.npoints != 0) {
			if (zi == p.ypoints[j-1]) {
			    mergedPolygon.addPoint(p.xpoints[j-1], reg[i].getPlane()*zm);
			}
		    }
		    break;
		case 2:
		    int intpoint;
		    // Same search as case 0, but the region's plane goes in the x slot and the
		    // interpolated value goes in y.
		    for(j=1;j<p.npoints;j++) {
			if (zi == p.xpoints[j-1]) {
			    intpoint = p.ypoints[j-1];
			    mergedPolygon.addPoint(reg[i].getPlane()*zm, intpoint);
			} else if (zi > p.xpoints[j-1] && zi <= p.xpoints[j]) {
			    double q = (double)(zi-p.xpoints[j-1])/
				(double)(p.xpoints[j]-p.xpoints[j-1]);
			    intpoint = p.ypoints[j-1] + 
				(int)(q*(p.ypoints[j]-p.ypoints[j-1])+0.5);
			    mergedPolygon.addPoint(reg[i].getPlane()*zm, intpoint);
			} else if (zi < p.xpoints[j-1] && zi >= p.xpoints[j]) {
			    double q = (double)(zi-p.xpoints[j-1])/
				(double)(p.xpoints[j]-p.xpoints[j-1]);
			    intpoint = p.ypoints[j-1] + 
				(int)(q*(p.ypoints[j]-p.ypoints[j-1])+0.5);
			    mergedPolygon.addPoint(reg[i].getPlane()*zm, intpoint);
			}
		    }
		    if (p.npoints != 0) {
			if (zi == p.xpoints[j-1]) {
			    intpoint = p.ypoints[j-1];
			    mergedPolygon.addPoint(reg[i].getPlane()*zm, intpoint);
			}
		    }
		    break;
		}
	    }

	    // Turns tempTracker to the current tracker's unswapped plane code. The crossing points are
	    // wrapped as a polygon on the current plane and mapped to screen pixels through the
	    // display tracker and the insets.
	    tempTracker.changeOrientation(ovolume[displayedVolume].myheader[0],2*(tracker.getOrientation()/2));
	    PermanentPolygon tempPoly = new PermanentPolygon(mergedPolygon, 
							     tracker.getPlaneNumber(),
							     tempTracker, 0,0);
						
	    c = tempPoly.getLabelledPolygon(tracker, getInsets().left, getInsets().top);
	    if (c != null) {
						    
						    
		g.setColor(multiTracer.structureColors[multiTracer.orientation/2][multiTracer.structureComboBox.getSelectedIndex()]);
		// Each point is drawn as a single pixel, as a line from the point to itself. No outline is
		// drawn between the points.
		for(int j=0;j<c.npoints;j++) {
		    g.drawLine(c.xpoints[j],
			       c.ypoints[j],
			       c.xpoints[j],
			       c.ypoints[j]);
		}

	    }
	}
    }    

    class Flxer implements ItemListener {
	public void itemStateChanged(ItemEvent e) {
	    if (tracker==null)return;

	    // The image flip and the relayout happen only when the tracker reports that the flip state
	    // changed.
	    if (tracker.changeFlipx(flx.getState())) {
		multiTracer.arrangeWindows();
		ovolume[displayedVolume].im[2].setFlipX(flx.getState());
		orthoize();
		multiTracer.orthoize();
	    }
	}
    }

    class Flyer implements ItemListener {
	public void itemStateChanged(ItemEvent e) {
	    if (tracker==null)return;

	    if (tracker.changeFlipy(fly.getState())) {
		multiTracer.arrangeWindows();
		ovolume[displayedVolume].im[2].setFlipY(fly.getState());
		orthoize();
		multiTracer.orthoize();
	    }
	}
    }

    class Orienter implements ItemListener {
	public void itemStateChanged(ItemEvent e) {
	    if (tracker==null)return;

	    // Keeps the current plane (even code) and adds 1 when axes are swapped. swap is updated
	    // even if no volume is shown.
	    int newlook = (tracker.getOrientation()/2)*2;
	    if (orientme.getState()) {
		// an odd orientation swaps the display axes
		swap = true;
		newlook += 1;
	    }
	    else {
		swap = false;
	    }
	    if (ovolume[displayedVolume]==null) {
		return;
	    }
	    if (tracker.changeOrientation(ovolume[displayedVolume].myheader[0],newlook)) {
		multiTracer.arrangeWindows();
		multiTracer.orthoize();
	    }
	}
    }

    class Magnifier implements ItemListener {
	public void itemStateChanged(ItemEvent e) {
	    // Makes the items act like radio buttons. The old item is cleared, then the highest-index
	    // checked item wins. If the user unchecks the current item, nothing is checked, so the old
	    // index stays and is re-checked.
	    int oldSelection=selectedMagItem;

	    magChoices[selectedMagItem].setState(false);
	    for(int i=0;i<magChoices.length;i++) {
		if (magChoices[i].getState()) {
		    selectedMagItem=i;
		}
	    }
	    magChoices[selectedMagItem].setState(true);

	    if (tracker==null)return;

	    // The tracker is asked to rescale only when the choice really changed.
	    if (oldSelection!=selectedMagItem && 
		tracker.changeMagnification(magnification[selectedMagItem])) 
	    {
		multiTracer.arrangeWindows();
		multiTracer.orthoize();
	    }
	}
    }

    class Displayer implements ItemListener {
	public void itemStateChanged(ItemEvent e) {
	    int oldSelection=displayedVolume;

	    // Same radio behaviour, except the first checked item wins because of the break.
	    imageNumber[displayedVolume].setState(false);
	    for(int i=0;i<imageNumber.length;i++) {
		if (imageNumber[i].getState()) {
		    displayedVolume=i;
		    break;
		}
	    }
	    imageNumber[displayedVolume].setState(true);
	    if (displayedVolume!=oldSelection) {
		// Detaches the tracker from the old volume before touchVolume builds one for the new
		// volume.
		if (ovolume[oldSelection] != null) {
		    tracker=null;
		    ovolume[oldSelection].unsetTracker(2);
		}
		touchVolume(displayedVolume);
	    }
	}
    }

    class Interper implements ItemListener {
	public void itemStateChanged(ItemEvent e) {
	    // Same radio behaviour, stored in MultiTracer's selectedinterp[2], where the constructor
	    // also reads it. The new method is pushed to the shown image only when it differs.
	    int interpMethod=multiTracer.selectedinterp[2];
	    imethods[multiTracer.selectedinterp[2]].setState(false);
	    for(int i=0;i<imethods.length;i++) {
		if (imethods[i].getState()) {
		    multiTracer.selectedinterp[2]=i;
		}
	    }
	    imethods[multiTracer.selectedinterp[2]].setState(true);

	    if (interpMethod!=multiTracer.selectedinterp[2]) {
		if (ovolume[displayedVolume]!=null && 
		    ovolume[displayedVolume].im[2] != null) {
		    ovolume[displayedVolume].im[2].setInterpMethod(multiTracer.selectedinterp[2]);
		}
		repaint();
	    }
	}
    }

    /**
     * Does nothing without a shown volume. Every size and layout override above ends here.
     */
    public void orthoize() {
	if (ovolume == null)
	    return;
	if (ovolume[displayedVolume] == null)
	    return;
	ovolume[displayedVolume].in(2);
	repaint();
    }

    public class TIFFSaver implements ActionListener {
	public void actionPerformed(ActionEvent e) {
	    // With no picture shown there is nothing to save.
	    if (ovolume[displayedVolume] == null || ovolume[displayedVolume].im[2] == null)
		return;
	    File chosenTIFFFile = null;

	    JFileChooser fc;
	    // The chooser opens at the last saved file, or at the working directory before the first
	    // save.
	    if (latestSavedTIFFFile == null) {
		fc = new JFileChooser(System.getProperty("user.dir"));
	    }
	    else {
		fc = new JFileChooser(latestSavedTIFFFile);
	    }
	    int returnVal = fc.showSaveDialog(null);
	    if (returnVal == JFileChooser.APPROVE_OPTION) {
		chosenTIFFFile = fc.getSelectedFile();
	    }
	    else {
		return;
	    }


	    if (chosenTIFFFile == null) return;
	    latestSavedTIFFFile = chosenTIFFFile;

	    BufferedImage bi = null;
	    Graphics bg= null;

	    try {
		// The buffer adds the insets because paint offsets everything by them. Without them, the
		// right and bottom edges would be cut off.
		bi = new BufferedImage(ovolume[displayedVolume].im[2].getWidth()+getInsets().left,
				       ovolume[displayedVolume].im[2].getHeight()+getInsets().top, 
				       BufferedImage.TYPE_4BYTE_ABGR);
	    } catch(OutOfMemoryError o) {
		JOptionPane.showMessageDialog(null, "The file was not saved because Java\nran out of memory",
					      "Memory Error", JOptionPane.ERROR_MESSAGE);
		return;
	    }
	    // Painting into the buffer captures the cross and the region points as well as the slice
	    // image.
	    try {
		bg = bi.getGraphics();
	    } catch (NullPointerException n) {}
	    if (bg != null) { 
		paint(bg);
		bg.dispose();
	    }

	    TIFFEncodeParam params = new TIFFEncodeParam();
	    TIFFImageEncoder encoder=null;
	    FileOutputStream fos = null;
	    // Open and encode failures are reported in dialogs instead of being thrown. The stream is
	    // closed whenever it was opened, even if encoding fails.
	    try {
		fos = new FileOutputStream(chosenTIFFFile);
	    } catch (FileNotFoundException f1) {
		JOptionPane.showMessageDialog(null, "The file was not saved:\n" + f1.getMessage(),
					      "File Error", JOptionPane.ERROR_MESSAGE);
	    }
	    if (fos != null) {
		encoder = new TIFFImageEncoder(fos, params);

		if (encoder!=null) {
		    try { 
			encoder.encode(bi); 
		    } catch (IOException i) { 
			JOptionPane.showMessageDialog(null, "The file was not saved:\n" + i.getMessage(),
						      "File Error", JOptionPane.ERROR_MESSAGE);
		    }
		}
	    try { fos.close(); } catch (IOException f2) {}
	    }
	}
    }



}
