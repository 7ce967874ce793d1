/*
 * Shows one orthogonal slice of one data volume, picked from the Display menu, with a red
 * crosshair at the current cursor position and dots where the selected structure's stored contours
 * cross the shown plane. Menus pick the volume, flip or swap the display axes, set magnification
 * and interpolation, and save the window contents as TIFF. touchVolume builds a PositionTracker
 * for the displayed volume and registers it in that volume's slot 1. The menu listeners then
 * change that tracker and ask MultiTracer to rearrange windows and re-sync the other views. Every
 * resize or layout calls orthoize, which refreshes the slot-1 image and repaints.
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
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

class OrthoFrame1 extends Frame {
  /**
   * Indexed directly by displayedVolume, so each Display menu position names one entry; a null
   * entry means nothing is drawn for that choice.
   */
  DataVolumes[] ovolume;
  File latestSavedTIFFFile = null;
  /**
   * Null until touchVolume builds one; most listeners return early while it is null, and Displayer
   * clears it when switching away from a loaded volume.
   */
  PositionTracker tracker = null;
  MultiTracer multiTracer;
  
  int zoomstyle = 0;  // Used by changeZoomstyle() in PositionTracker
  /**
   * Only orientation / 2 is used: 0 shows a Y plane, 1 an X plane and 2 a Z plane, as paint's
   * title letters show.
   */
  int orientation = 0,
    displayedVolume = 0;  // index of displayed volume
  /**
   * When true, the axis code handed to the tracker is the odd one, and paint exchanges the
   * crosshair's two coordinates.
   */
  boolean swap = false;
	
  final MenuBar mb = new MenuBar();
  
  final Menu file = new Menu("File", true);
  final MenuItem saveTIFF = new MenuItem("Save As TIFF");
  
  final Menu orient = new Menu("Orient", true);
  final CheckboxMenuItem flx = new CheckboxMenuItem("Flip Display Horizontal");
  final CheckboxMenuItem fly = new CheckboxMenuItem("Flip Display Vertical");
  final CheckboxMenuItem orientme = new CheckboxMenuItem("Swap Display Axes");
  final Menu magnify = new Menu("Magnify");
  final CheckboxMenuItem[] magChoices = {
    new CheckboxMenuItem("X 1"),
    new CheckboxMenuItem("X 1.5"),
    new CheckboxMenuItem("X 2"),
    new CheckboxMenuItem("X 3"),
    new CheckboxMenuItem("X 4"),
    new CheckboxMenuItem("X 5")};
  /**
   * Parallel to magChoices; both are indexed by selectedMagItem.
   */
  final double[] magnification = {
    1,
    1.5,2,3,4,5};
  int selectedMagItem = 0;
  
  final Menu display = new Menu("Display", true);
  final CheckboxMenuItem[] imageNumber = {
    new CheckboxMenuItem("1"), new CheckboxMenuItem("2"),
    new CheckboxMenuItem("3"), new CheckboxMenuItem("4"),
    new CheckboxMenuItem("5"), new CheckboxMenuItem("6"),
    new CheckboxMenuItem("7"), new CheckboxMenuItem("8"),
    new CheckboxMenuItem("9"), new CheckboxMenuItem("10"),
    new CheckboxMenuItem("11"), new CheckboxMenuItem("12"),
    new CheckboxMenuItem("13"), new CheckboxMenuItem("14"),
    new CheckboxMenuItem("15"), new CheckboxMenuItem("16")
  };
  final Menu interp = new Menu("Intensity", true);
  final Menu interpModelMenu = new Menu("Interpolation");
  /**
   * The checked index is kept in multiTracer.selectedinterp[1], which is shared with MultiTracer
   * rather than held here.
   */
  final CheckboxMenuItem[] imethods = {
    new CheckboxMenuItem("Nearest Neighbor"),
    new CheckboxMenuItem("Trilinear"),
    new CheckboxMenuItem("FFT/Chirp-z")
    };
	
  /**
   * Only builds the menus and records the shared objects; no tracker exists until touchVolume is
   * called for the displayed volume.
   */
  public OrthoFrame1(MultiTracer multiTracer, DataVolumes[] ovolume) {
    super();
    this.multiTracer = multiTracer;
    this.ovolume = ovolume;
    
    setMenuBar(mb);
    mb.add(file);
    file.add(saveTIFF);
    saveTIFF.addActionListener(new TIFFSaver());
    mb.add(display);
    ItemListener displayer = new Displayer();
    for (int q = 0; q < imageNumber.length; q++) {
      display.add(imageNumber[q]);
      imageNumber[q].addItemListener(displayer);
      imageNumber[q].setState(false);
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
    if (swap) orientme.setState(true);
    orient.addSeparator();
    orient.add(magnify);
    Magnifier magnifier = new Magnifier();
    for (int q = 0; q < magChoices.length; q++) {
      magnify.add(magChoices[q]);
      magChoices[q].addItemListener(magnifier);
    }
    magChoices[selectedMagItem].setState(true);
    mb.add(interp);
    interp.add(interpModelMenu);
    Interper interper = new Interper();
    for (int q = 0; q < imethods.length; q++) {
      interpModelMenu.add(imethods[q]);
      imethods[q].addItemListener(interper);
    }
    // An out-of-range stored interpolation index is reset to 2, FFT/Chirp-z, so that the setState
    // below cannot index past imethods.
    if (multiTracer.selectedinterp[1] < 0 || multiTracer.selectedinterp[1] >= imethods.length)
      multiTracer.selectedinterp[1] = 2;
    imethods[multiTracer.selectedinterp[1]].setState(true);
  }
	
  /**
   * Ignores every volume except the displayed one. The base axis code 2*((1 + orientation/2) % 3)
   * maps 0→2, 1→4 and 2→0, the same codes setOrthoTracker uses. The old tracker is passed to the
   * constructor as its last argument before being replaced.
   */
  public void touchVolume(int volume) {
    if (volume == displayedVolume) {
      if (ovolume[displayedVolume] == null) {
        multiTracer.arrangeWindows();
        return;
      }
      // With no header the existing tracker is kept and no windows are rearranged.
      if (ovolume[displayedVolume].myheader[0] == null) return;
      tracker = new PositionTracker(ovolume[displayedVolume].myheader[0], zoomstyle, 2*((1 + orientation/2) % 3),
				    flx.getState(), fly.getState(), 
				    false,
                                    magnification[selectedMagItem],
				    tracker);
      setOrthoTracker();      
      ovolume[displayedVolume].setTracker(1, tracker);
      multiTracer.arrangeWindows();
      multiTracer.orthoize();
    }
  }
  
  /**
   * Maps orientation / 2 to a tracker axis code, adding 1 when swap is set; for example,
   * orientation 3 with swap gives 4 + 1 = 5. Any other quotient leaves the tracker unchanged.
   */
  private void setOrthoTracker() {
    if (tracker == null) return;
    int swapOffset = (swap ? 1 : 0);
    if (ovolume[displayedVolume] != null)
      switch (orientation / 2) {
        case 0:
	  tracker.changeOrientation(ovolume[displayedVolume].myheader[0], 2 + swapOffset);
	  break;
        case 1:
	  tracker.changeOrientation(ovolume[displayedVolume].myheader[0], 4 + swapOffset);
	  break;
        case 2:
          tracker.changeOrientation(ovolume[displayedVolume].myheader[0], 0 + swapOffset);
	  break;
      }
  }
	
  /**
   * Only acts on a real change, so repeated calls with the same value trigger no rearranging.
   */
  public void setOrientation(int orientation) {
    if (this.orientation != orientation) {
      this.orientation = orientation;
      setOrthoTracker();
      multiTracer.arrangeWindows();
      multiTracer.orthoize();
    }
  }
	
  public void setZoomStyle(int zoomstyle) {
    this.zoomstyle = zoomstyle;
    // If there is no volume or tracker, the tracker is not touched and only the stored zoomstyle
    // changes.
    if (ovolume[displayedVolume] != null && tracker != null && tracker.changeZoomstyle(ovolume[displayedVolume].myheader[0], zoomstyle)) {
      multiTracer.arrangeWindows();
      multiTracer.orthoize();
    }
  }
	
  /**
   * setSize, setBounds and doLayout are overridden so that every size change re-renders the slice
   * through orthoize.
   */
  public void setSize(int width, int height) {
    super.setSize(width, height);
    orthoize();
  }
	
  public void setSize(Dimension d) {
    super.setSize(d);
    orthoize();
  }
	
  public void setBounds(int x, int y, int width, int height) {
    super.setBounds(x, y, width, height);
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
   * Skips the default background clear that Frame.update does before painting.
   */
  public void update(Graphics g) {
    paint(g);
  }
	
  /**
   * Repaints once an image is complete or a new frame has arrived; returning true keeps further
   * updates coming.
   */
  public boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h) {
    if ((infoflags & (ALLBITS | FRAMEBITS)) != 0)
	repaint();
    return true;
  }

  /**
   * Draws nothing unless a tracker and a displayed volume both exist. The crosshair position comes
   * from MultiTracer's getDX and getDZ, chosen per plane.
   */
  public void paint(Graphics g) {
    if (tracker != null && ovolume[displayedVolume] != null) {
      final double xx, yy;
      switch (orientation / 2) {
        case 0: setTitle(Integer.toString(tracker.getPlaneNumber()) + " Y");
	  xx = multiTracer.getDX();
	  yy = multiTracer.getDZ();
	  break;
        case 1: setTitle(Integer.toString(tracker.getPlaneNumber()) + " X");
	  xx = multiTracer.getDZ();
	  yy = multiTracer.getDX();
	  break;
        case 2: setTitle(Integer.toString(tracker.getPlaneNumber()) + " Z");
	  xx = multiTracer.getDZ();
	  yy = multiTracer.getDX();
	  break;
        default: return;
      }
      // The slot-1 image is drawn at the insets, so every later coordinate is offset by the same
      // insets.
      if (ovolume[displayedVolume].im[1] == null) return;
      g.drawImage(ovolume[displayedVolume].im[1], getInsets().left, getInsets().top, this);
      g.setColor(Color.red);
      double cross_x = xx;
      double cross_y = yy;
      if (swap) {
        double swap = cross_x;
        cross_x = cross_y;
        cross_y = swap;
      }
      // Moves to the pixel centre and scales: coordinate 10 with scale_x 2 gives 21. With a
      // nonzero boundsx[0] of 100 the two steps below give 100 − 21 = 79. A fraction up to about
      // .5 rounds down (79.5 → 79) and a larger one rounds up (79.6 → 80).
      cross_x = (cross_x + 0.5) * tracker.scale_x;
      if (tracker.boundsx[0] != 0) {
        // mirror the position about the centre of the bounds
        cross_x = -cross_x + tracker.boundsx[0]/2.0;
        cross_x += tracker.boundsx[0]/2.0;
        if (Math.floor(cross_x) + 0.500001 >= cross_x) cross_x = Math.floor(cross_x);
        else cross_x = Math.ceil(cross_x);
      }
      cross_y = (cross_y + 0.5) * tracker.scale_y;
      if (tracker.boundsy[0] != 0) {
        cross_y = -cross_y + tracker.boundsy[0]/2.0;
        cross_y += tracker.boundsy[0]/2.0;
        if (Math.floor(cross_y) + 0.500001 >= cross_y) cross_y = Math.floor(cross_y);
        else cross_y = Math.ceil(cross_y);
      }
      cross_x += getInsets().left;
      cross_y += getInsets().top;
      // Four 4-pixel arms start 2 pixels from the centre, leaving the centre pixel itself undrawn.
      g.drawLine((int)cross_x+2, (int)cross_y, (int)cross_x+6, (int)cross_y);
      g.drawLine((int)cross_x-2, (int)cross_y, (int)cross_x-6, (int)cross_y);
      g.drawLine((int)cross_x, (int)cross_y+2, (int)cross_x, (int)cross_y+6);
      g.drawLine((int)cross_x, (int)cross_y-2, (int)cross_x, (int)cross_y-6);
    // Contours are handled at 120 times the plane resolution, so the interpolated crossings keep
    // sub-plane detail in integer coordinates. plane is the current plane number scaled the same
    // way, and zoomedInTracker uses unflipped axis code 2*(orientation/2) with no previous
    // tracker.
    if (multiTracer.permregion != null) {
      PermanentPolygon[] permregion = multiTracer.permregion;
      LabelledPolygon currentPolygon = new LabelledPolygon(multiTracer.structureComboBox.getSelectedIndex());
      int zoom = 120;
      PositionTracker zoomedInTracker = new PositionTracker(ovolume[displayedVolume].myheader[0], 0, 2*(orientation / 2), false, false, false,
						zoom, null);
      int plane = tracker.getPlaneNumber() * zoom;
      Polygon temp;
      // collect the points where each stored contour crosses the current plane
      for (short q = 0; q < multiTracer.regionindex; q++) {
        if (permregion[q] != null) {
	  temp = permregion[q].getLabelledPolygon(multiTracer.structureComboBox.getSelectedIndex(), zoomedInTracker, 0, 0);
	    if (temp != null) {
              switch (orientation / 2) {
	      // For each edge from vertex p-1 to p, a vertex lying exactly on the plane is taken as
	      // is. A plane strictly between the two y values, or equal to the far one, gives a
	      // rounded linear interpolation of x. Edge (0,0)→(120,240) with plane 120 gives x = 0 +
	      // 0.5·120 + 0.5 → 60. The point's other coordinate is the contour's own plane times
	      // zoom.
	      case 0: {
		int p;
		for (p=1;p<temp.npoints;p++) {
		  if (plane == temp.ypoints[p-1])
		    currentPolygon.addPoint(temp.xpoints[p-1],
					    permregion[q].getPlane() * zoom);
		  else if (plane > temp.ypoints[p-1] && plane <= temp.ypoints[p])
		    currentPolygon.addPoint(temp.xpoints[p-1] + (int)
					    ((((double)(plane - temp.ypoints[p-1])) / (temp.ypoints[p] - temp.ypoints[p-1])) * (temp.xpoints[p] - temp.xpoints[p-1]) + 0.5),
                                                                           permregion[q].getPlane() * zoom);
		  else if (plane < temp.ypoints[p-1] && plane >= temp.ypoints[p])
		    currentPolygon.addPoint(temp.xpoints[p-1] + (int)
					    ((((double)(plane - temp.ypoints[p-1])) / (temp.ypoints[p] - temp.ypoints[p-1])) * (temp.xpoints[p] - temp.xpoints[p-1]) + 0.5),
                                                                           permregion[q].getPlane() * zoom);
		}
		// the last vertex is not visited by the loop
		if (temp.npoints != 0 && plane == temp.ypoints[p-1])
		  currentPolygon.addPoint(temp.xpoints[p-1],
					  permregion[q].getPlane() * zoom);
		break;
	      }
	      // Same crossing test as case 0 with the axes exchanged: x values are compared with the
	      // plane, and y is interpolated and placed second.
	      case 1: {
		int p;
		for (p=1;p<temp.npoints;p++) {
		  if (plane == temp.xpoints[p-1])
		    currentPolygon.addPoint(permregion[q].getPlane() * zoom,
                                            temp.ypoints[p-1]);
		  else if (plane > temp.xpoints[p-1] && plane <= temp.xpoints[p])
		    currentPolygon.addPoint(permregion[q].getPlane() * zoom,
					    temp.ypoints[p-1] + (int)
					    ((((double)(plane - temp.xpoints[p-1])) / (temp.xpoints[p] - temp.xpoints[p-1])) * (temp.ypoints[p] - temp.ypoints[p-1]) + 0.5));
		  else if (plane < temp.xpoints[p-1] && plane >= temp.xpoints[p])
		    currentPolygon.addPoint(permregion[q].getPlane() * zoom,
					    temp.ypoints[p-1] + (int)
					    ((((double)(plane - temp.xpoints[p-1])) / (temp.xpoints[p] - temp.xpoints[p-1])) * (temp.ypoints[p] - temp.ypoints[p-1]) + 0.5));
		}
		if (temp.npoints != 0 && plane == temp.xpoints[p-1])
		  currentPolygon.addPoint(permregion[q].getPlane() * zoom,
					  temp.ypoints[p-1]);
		break;
	      }
	      // Compares y values like case 0, but the contour's plane goes first and the interpolated
	      // x second.
	      case 2: {
		int p;
		for (p=1;p<temp.npoints;p++) {
		  if (plane == temp.ypoints[p-1])
		    currentPolygon.addPoint(permregion[q].getPlane() * zoom,
					    temp.xpoints[p-1]);
		  else if (plane > temp.ypoints[p-1] && plane <= temp.ypoints[p])
		    currentPolygon.addPoint(permregion[q].getPlane() * zoom,
					    temp.xpoints[p-1] + (int)
					    ((((double)(plane - temp.ypoints[p-1])) / (temp.ypoints[p] - temp.ypoints[p-1])) * (temp.xpoints[p] - temp.xpoints[p-1]) + 0.5));
		  else if (plane < temp.ypoints[p-1] && plane >= temp.ypoints[p])
		    currentPolygon.addPoint(permregion[q].getPlane() * zoom,
					    temp.xpoints[p-1] + (int)
					    ((((double)(plane - temp.ypoints[p-1])) / (temp.ypoints[p] - temp.ypoints[p-1])) * (temp.xpoints[p] - temp.xpoints[p-1]) + 0.5));
		}
		if (temp.npoints != 0 && plane == temp.ypoints[p-1])
		  currentPolygon.addPoint(permregion[q].getPlane() * zoom,
					  temp.xpoints[p-1]);
		break;
	      }
	      }
	    }
        }
      }
      // The zoomed tracker is re-pointed to the display tracker's unswapped axis before the
      // collected crossings are wrapped and mapped into window coordinates, insets included.
      zoomedInTracker.changeOrientation(ovolume[displayedVolume].myheader[0], 2*(tracker.getOrientation()/2));
      LabelledPolygon renderedPolygon = (new PermanentPolygon(currentPolygon, tracker.getPlaneNumber(), zoomedInTracker, 0, 0)).getLabelledPolygon(tracker, getInsets().left, getInsets().top);
      if (renderedPolygon != null) {
	// The colour is indexed by MultiTracer's own orientation, not this frame's, and by the
	// selected structure.
	g.setColor(multiTracer.structureColors[multiTracer.orientation / 2][multiTracer.structureComboBox.getSelectedIndex()]);
	// Each crossing is drawn as a single dot; the points are never joined, so their order does not
	// matter.
	for (int p = 0; p < renderedPolygon.npoints;p++)
	  g.drawLine(renderedPolygon.xpoints[p], renderedPolygon.ypoints[p], renderedPolygon.xpoints[p], renderedPolygon.ypoints[p]);
      }
    }
    }
  }
	
  /**
   * Acts only when changeFlipx reports a change; the slot-1 image then gets the same flip before
   * this view and the others are re-rendered.
   */
  class Flxer implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      if (tracker == null) return;
      if (tracker.changeFlipx(flx.getState())) {
	multiTracer.arrangeWindows();
	ovolume[displayedVolume].im[1].setFlipX(flx.getState());
	orthoize();
	multiTracer.orthoize();
      }
    }
  }
	
  /**
   * Mirror of Flxer for the vertical flip.
   */
  class Flyer implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
            if (tracker == null) return;
      if (tracker.changeFlipy(fly.getState())) {
        multiTracer.arrangeWindows();
        ovolume[displayedVolume].im[1].setFlipY(fly.getState());
	orthoize();
        multiTracer.orthoize();
      }
    }
  }
	
  /**
   * Keeps the tracker's even base axis code and adds 1 when the swap item is checked, so code 4
   * becomes 5. swap is updated even when the tracker reports no change.
   */
  class Orienter implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
            if (tracker == null) return;
      int axis = tracker.getOrientation() / 2 * 2;
      if (orientme.getState()) { swap = true; axis++; }
      else swap = false;
      if (ovolume[displayedVolume] != null && tracker.changeOrientation(ovolume[displayedVolume].myheader[0], axis)) {
	multiTracer.arrangeWindows();
	multiTracer.orthoize();
      }
    }
  }
	
  /**
   * AWT checkbox items are not grouped, so this makes them behave as radio buttons: the old item
   * is unchecked and the last checked one wins. If the user just unchecks the current item, none
   * remains checked and the old index is re-checked.
   */
  class Magnifier implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      int orSel = selectedMagItem;
      magChoices[selectedMagItem].setState(false);
      for (int q = 0; q < magChoices.length; q++)
        if (magChoices[q].getState()) { selectedMagItem = q; }
      magChoices[selectedMagItem].setState(true);
      if (tracker == null) return;
      // The tracker is only touched when the index really changed and changeMagnification reports
      // a change.
      if (orSel != selectedMagItem &&
          tracker.changeMagnification(magnification[selectedMagItem])) {
        multiTracer.arrangeWindows();
        multiTracer.orthoize();
      }
    }
  }
	
  /**
   * Same radio handling as Magnifier, except that the first checked item wins because of the
   * break. The old volume's slot-1 tracker is released only when that volume exists; touchVolume
   * then builds a tracker for the new one.
   */
  class Displayer implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      int orSel = displayedVolume;
      imageNumber[displayedVolume].setState(false);
      for (int q = 0; q < imageNumber.length; q++)
        if (imageNumber[q].getState()) {
	  displayedVolume = q;
	  break;
        }
      imageNumber[displayedVolume].setState(true);
      if (displayedVolume != orSel) {
	if (ovolume[orSel] != null) {
	  tracker = null;
	  ovolume[orSel].unsetTracker(1);
	}
	touchVolume(displayedVolume);
      }
    }
  }
  
  /**
   * Same radio handling, storing the choice in the shared selectedinterp[1]. On a change the
   * slot-1 image of the displayed volume gets the new method and the frame repaints.
   */
  class Interper implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      int orSel = multiTracer.selectedinterp[1];
      imethods[multiTracer.selectedinterp[1]].setState(false);
      for (int q = 0; q < imethods.length; q++)
        if (imethods[q].getState()) {
	  multiTracer.selectedinterp[1] = q;
        }
      imethods[multiTracer.selectedinterp[1]].setState(true);
      if (orSel != multiTracer.selectedinterp[1]) {
	if (ovolume[displayedVolume] != null && ovolume[displayedVolume].im[1] != null) ovolume[displayedVolume].im[1].setInterpMethod(multiTracer.selectedinterp[1]);
	repaint();
      }
    }
  }
  /**
   * Returns quietly with no volume array or no displayed volume; otherwise calls in(1) on the
   * displayed volume and repaints.
   */
  public void orthoize() {
    if (ovolume == null) return;
    if (ovolume[displayedVolume] == null) return;
    ovolume[displayedVolume].in(1);
    repaint();
  }

  /**
   * Saves the frame as drawn by paint, crosshair and contour dots included, as a TIFF file. The
   * chooser opens at the last saved file, or at the working directory the first time.
   */
  public class TIFFSaver implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // With no picture shown there is nothing to save.
      if (ovolume[displayedVolume] == null || ovolume[displayedVolume].im[1] == null) return;
      File file = null;
      JFileChooser chooser;
      if (latestSavedTIFFFile == null) chooser = new JFileChooser(System.getProperty("user.dir"));
      else chooser = new JFileChooser(latestSavedTIFFFile);
      if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) file = chooser.getSelectedFile();
      if (file == null) return;
      latestSavedTIFFFile = file;
      Graphics g = null;
      BufferedImage image;
      try {
        // The buffer adds only the left and top insets, because paint offsets everything by those;
        // a buffer too large for memory is reported and nothing is written.
        image = new BufferedImage(ovolume[displayedVolume].im[1].getWidth() + getInsets().left,
                                  ovolume[displayedVolume].im[1].getHeight() + getInsets().top,
                                  BufferedImage.TYPE_4BYTE_ABGR);
      } catch (OutOfMemoryError oome) {
        JOptionPane.showMessageDialog(null, "The file was not saved because Java\nran out of memory",
                                      "Memory Error", JOptionPane.ERROR_MESSAGE);
        return;
      }
      try {
        // If getGraphics throws, g stays null and the blank buffer is encoded as is.
        g = image.getGraphics();
      } catch (NullPointerException npe) {}
      if (g != null) {
        paint(g);
        g.dispose();
      }
      // Default encoding parameters are used.
      TIFFEncodeParam param = new TIFFEncodeParam();
      FileOutputStream ostream = null;
      try {
        ostream = new FileOutputStream(file);
      } catch (FileNotFoundException fnfe) {
        JOptionPane.showMessageDialog(null, "The file was not saved:\n" + fnfe.getMessage(),
                                      "File Error", JOptionPane.ERROR_MESSAGE);
      }
      // If the file could not be opened, nothing is written.
      if (ostream != null) {
        TIFFImageEncoder encoder = new TIFFImageEncoder(ostream, param);
        if (encoder != null) {
          try {
            encoder.encode(image);
          } catch (IOException ioe) {
            JOptionPane.showMessageDialog(null, "The file was not saved:\n" + ioe.getMessage(),
                                          "File Error", JOptionPane.ERROR_MESSAGE);
          }
        }
        // The stream is closed whether or not encoding succeeded; an error on close is ignored.
        try {
          ostream.close();
        } catch (IOException ioe) {}
      }
    }
  }
}
