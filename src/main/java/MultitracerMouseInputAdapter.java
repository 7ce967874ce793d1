/*
 * Turns mouse clicks on a grid of image panels into tracing, erasing, replacing and wand-selection
 * edits on the shared MultiTracer state. It reads and writes the tracer's region and permregion
 * arrays, where entries at the same index belong together and regionindex is the next free slot.
 * doErase and doReplace find the panel under the click and the first region containing the point.
 * They draw that region into a BufferedImage mask and rewrite volume 0's short pixel array, then
 * regenerate its display image. doWand converts the click to voxel coordinates, asks the volume
 * for a polygon and appends it, growing both arrays by ten when they fill.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.MouseInputAdapter;

public class MultitracerMouseInputAdapter extends MouseInputAdapter{
    /**
     * Both fields refer to the same MultiTracer; the constructor sets them together.
     */
    MultiTracer tracer, mt;
    PolygonKeyAdapter keyAdapter;

    public MultitracerMouseInputAdapter(MultiTracer tracer){
        this.tracer=this.mt=tracer;
    }

    public void setKeyAdapter(PolygonKeyAdapter k){
        keyAdapter=k;
    }

    /**
     * Begins a freehand trace at the click. Genesis, start and end are all set to the click point,
     * so the first segment has zero length. A new LabelledPolygon for the structure selected in
     * the combo box goes into slot regionindex, which is not advanced here. polygondone false
     * marks the trace as open.
     */
    public void startTrace(MouseEvent e){
        tracer.traceon=true;
        tracer.newimage=false;
        int x=e.getX(); 
        int y=e.getY();
        tracer.setGenesisX(x); tracer.setStartX(x); tracer.setEndX(x);
        tracer.setGenesisY(y); tracer.setStartY(y); tracer.setEndY(y);

        drawPoint(x,y);

        tracer.region[tracer.regionindex]=new LabelledPolygon(tracer.structureComboBox.getSelectedIndex());
        tracer.region[tracer.regionindex].addPoint(x,y);
        tracer.polygondone=false;
    }


    /**
     * Replaces the selected region with a MergedPolygon of itself and the working trace in slot
     * regionindex. It rebuilds the matching PermanentPolygon for the current plane so both arrays
     * stay in step, then empties the working slot and resets tracing state. Both slots must hold
     * polygons.
     */
    public void mergeTraces(){
        tracer.region[tracer.selectedregionindex] = new MergedPolygon(tracer.region[tracer.selectedregionindex],tracer.region[tracer.regionindex]);
        tracer.permregion[tracer.selectedregionindex] = new PermanentPolygon(tracer.region[tracer.selectedregionindex],tracer.tracker.getPlaneNumber(),tracer.tracker,tracer.insets.left,tracer.insets.top);
        tracer.region[tracer.regionindex]=null;
        tracer.newimage=true;
        tracer.repaint();
        tracer.tracingState.turnOff();
        tracer.tracingState.turnOnTracing(false);
    }




    /**
     * Zeroes pixels of volume 0. If the click falls inside a region, pixels on or inside that
     * region's outline are cleared; otherwise every pixel outside all regions is cleared.
     */
    public void doErase(MouseEvent e){
	Point p=e.getPoint();
		
	boolean insubject=true;
	int imagescrollX=tracer.scrollPane.getHValue();
	int imagescrollY=tracer.scrollPane.getVValue();
	int deltax=-imagescrollX;
	int deltay=-imagescrollY;
	//we work out which image the erase is taking place on
	int queryx=(p.x-tracer.insets.left-deltax)/(1+tracer.tracker.getWidth());
	int queryy=(p.y-tracer.insets.top-deltay)/(1+tracer.tracker.getHeight());
			
	int deltax2=deltax+queryx*(1+tracer.tracker.getWidth());
	int deltay2=deltay+queryy*(1+tracer.tracker.getHeight());
	    
	// Moving p by the panel's origin makes it relative to that panel, so it can be tested against
	// the region polygons.
	p.translate(-deltax2,-deltay2);
	for(short i=0;i<tracer.regionindex;i++){
	    if(tracer.region[i]==null)continue;
	    if(tracer.region[i].contains(p)){
		BufferedImage bf=new BufferedImage(tracer.tracker.x_dim,tracer.tracker.y_dim,BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2=bf.createGraphics();
		if(g2!=null){
		    try{
			g2.setColor(Color.white);
			g2.fillRect(0,0,tracer.tracker.x_dim,tracer.tracker.y_dim);
			g2.setColor(Color.black);
			// A tracker built from volume 0's header with scale 1 and no flips, so the permanent
			// polygon comes back in voxel coordinates that index the data array directly.
			PositionTracker t=new PositionTracker(tracer.ovolume[0].myheader[0],0,tracer.orientation,false,false,false,1,null);
			LabelledPolygon labpoly=tracer.permregion[i].getLabelledPolygon(t,0,0);
			int j;
			for(j=1;j<labpoly.npoints;j++){
			    g2.drawLine(labpoly.xpoints[j-1],labpoly.ypoints[j-1],labpoly.xpoints[j],labpoly.ypoints[j]);
			}
			g2.drawLine(labpoly.xpoints[j-1],labpoly.ypoints[j-1],labpoly.xpoints[0],labpoly.ypoints[0]);
					
			int coverage[]=new int[tracer.tracker.x_dim*tracer.tracker.y_dim];
			// On a TYPE_INT_ARGB raster the elements are packed ARGB ints, so drawn black pixels
			// read as 0xff000000 and the white background as 0xffffffff.
			bf.getRaster().getDataElements(0,0,tracer.tracker.x_dim,tracer.tracker.y_dim,coverage);
		
			short [][] old=tracer.ovolume[0].im[0].getDataArray();
			//changes to old to reflect mask
			for(j=0;j<tracer.tracker.y_dim;j++){
			    for(int k=0;k<tracer.tracker.x_dim;k++){
				// Outline pixels are caught by the black line test and interior pixels by
				// contains; together they clear the edge and the inside.
				if(coverage[j*tracer.tracker.x_dim+k]==0xff000000)old[j][k]=0;
				if(labpoly.contains(k,j))old[j][k]=0;
			    }
			}
		    }
		    finally{
			g2.dispose();
		    }
		}
		tracer.ovolume[0].im[0].generateDisplayImage();
		tracer.repaint();
		// Clearing insubject skips the outside-erase branch; the break means only the first region
		// containing the point is erased.
		insubject=false;
		break;
	    }
	}
	    
	//if we reach here then we must be erasing outside
	if(insubject){
	    BufferedImage redmask=new BufferedImage(tracer.tracker.x_dim,tracer.tracker.y_dim,BufferedImage.TYPE_INT_ARGB);
	    Graphics2D g2red=redmask.createGraphics();
	    if(g2red!=null){
		g2red.setColor(Color.white);
		g2red.fillRect(0,0,tracer.tracker.x_dim,tracer.tracker.y_dim);
	
		BufferedImage bf=new BufferedImage(tracer.tracker.x_dim,tracer.tracker.y_dim,BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2=bf.createGraphics();
		if(g2!=null){
		    try{
			g2.setColor(Color.black);
			g2.fillRect(0,0,tracer.tracker.x_dim,tracer.tracker.y_dim);
			RenderingHints rh=g2.getRenderingHints();
			Object o=rh.get(RenderingHints.KEY_ANTIALIASING);
			for(short i=0;i<tracer.regionindex;i++){
			    if(tracer.region[i]==null)continue;
			    if(tracer.region[i].npoints>0){
				PositionTracker t=new PositionTracker(tracer.ovolume[0].myheader[0],0,tracer.orientation,false,false,false,1,null);
				LabelledPolygon labpoly=(LabelledPolygon)tracer.permregion[i].getLabelledPolygon(t,0,0);
				g2.setClip(labpoly);
				// Antialiasing is turned off while drawing through the clip so mask edges are not
				// blended into colours that the exact 0xff000000 test would miss; the earlier hint
				// o is restored afterwards.
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
				g2.drawImage(redmask,0,0,tracer.drawingCanvas);
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,o);
				
				int j;
				for(j=1;j<labpoly.npoints;j++){
				    g2red.drawLine(labpoly.xpoints[j-1],labpoly.ypoints[j-1],labpoly.xpoints[j],labpoly.ypoints[j]);
				}
				g2red.drawLine(labpoly.xpoints[j-1],labpoly.ypoints[j-1],labpoly.xpoints[0],labpoly.ypoints[0]);
			    }
			}
			
			g2red.drawImage(bf,0,0,tracer.drawingCanvas);
				
			int coverage[]=new int[tracer.tracker.x_dim*tracer.tracker.y_dim];
			redmask.getRaster().getDataElements(0,0,tracer.tracker.x_dim,tracer.tracker.y_dim,coverage);
		
			short [][] old=tracer.ovolume[0].im[0].getDataArray();
			//changes to old to reflect mask
			for(int j=0;j<tracer.tracker.y_dim;j++){
			    for(int k=0;k<tracer.tracker.x_dim;k++){
				if(coverage[j*tracer.tracker.x_dim+k]==0xff000000)old[j][k]=0;
			    }
			}
		    }
		    finally{
			g2red.dispose();
			g2.dispose();
		    }
		}
		else{
		    g2red.dispose();
		}
	    }
	    tracer.ovolume[0].im[0].generateDisplayImage(); 
	    tracer.repaint();
	}   
    }




    /**
     * Copies pixels inside the clicked region from the clicked panel's volume into volume 0, then
     * calls outsub on volume 0 with that volume and redraws.
     */
    public void doReplace(MouseEvent e){
	Point p=e.getPoint();
		
	int imagescrollX=tracer.scrollPane.getHValue();
	int imagescrollY=tracer.scrollPane.getVValue();
	int deltax=-imagescrollX;
	int deltay=-imagescrollY;
	//we work out which image the replacement is taking place on
	int queryx=(p.x-tracer.insets.left-deltax)/(1+tracer.tracker.getWidth());
	int queryy=(p.y-tracer.insets.top-deltay)/(1+tracer.tracker.getHeight());
	// Four panels per row, so row 1, column 2 gives image 6.
	int queryimagenumber=queryy*4+queryx;
			
	int deltax2=deltax+queryx*(1+tracer.tracker.getWidth());
	int deltay2=deltay+queryy*(1+tracer.tracker.getHeight());
	// A click right of the fourth column or past the last loaded-flag entry hits no image box.
	if(queryx>=4 || queryimagenumber>=(tracer.ofileisloaded.length))
	    return; //no image box at this position
	    
	// Nothing happens unless the clicked panel holds a loaded file; only the first region
	// containing the point is used.
	if(tracer.ofileisloaded[queryimagenumber]){
	    p.translate(-deltax2,-deltay2);
	    for(short i=0;i<tracer.regionindex;i++){
		if(tracer.region[i]==null)continue;
		if(tracer.region[i].contains(p)){
		    BufferedImage bf=new BufferedImage(tracer.tracker.x_dim,tracer.tracker.y_dim,BufferedImage.TYPE_INT_ARGB);
		    Graphics2D g2=bf.createGraphics();
		    if(g2!=null){
		    	BufferedImage screen=new BufferedImage(tracer.tracker.x_dim,tracer.tracker.y_dim,BufferedImage.TYPE_INT_ARGB);
			Graphics2D gscreen=screen.createGraphics();
			if(gscreen !=null){
			    gscreen.setColor(Color.white);
			    gscreen.fillRect(0,0,tracer.tracker.x_dim,tracer.tracker.y_dim);
				
			    try{
				g2.setColor(Color.black);
				g2.fillRect(0,0,tracer.tracker.x_dim,tracer.tracker.y_dim);
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);

				PositionTracker t=new PositionTracker(tracer.ovolume[0].myheader[0],0,tracer.orientation,false,false,false,1,null);
				LabelledPolygon labpoly=(LabelledPolygon)tracer.permregion[i].getLabelledPolygon(t,0,0);
	
				// bf starts black. Drawing white through the polygon clip and then through its
				// stroked outline whitens the interior and the boundary, so non-black pixels mark
				// what the region covers.
				g2.setClip(labpoly);
				g2.drawImage(screen,0,0,tracer.drawingCanvas);
				g2.setClip(g2.getStroke().createStrokedShape(labpoly));
				g2.drawImage(screen,0,0,tracer.drawingCanvas);

				int[] coverage=new int[tracer.tracker.x_dim*tracer.tracker.y_dim];
				bf.getRaster().getDataElements(0,0,tracer.tracker.x_dim,tracer.tracker.y_dim,coverage);

				short oldarray[][]=tracer.ovolume[0].im[0].getDataArray();
				short newarray[][]=tracer.ovolume[queryimagenumber].im[0].getDataArray();
				int j,k;
				for(j=0;j<tracer.tracker.y_dim;j++){
				    for(k=0;k<tracer.tracker.x_dim;k++){
					if(coverage[j*tracer.tracker.x_dim+k]!=0xff000000){ //not a black pixel
					    oldarray[j][k]=newarray[j][k];
					}
				    }
				}
			    }
			    finally{
				g2.dispose();
				gscreen.dispose();
			    }
			}
			else{
			    g2.dispose();
			}
		    }
		    tracer.ovolume[0].outsub(tracer.ovolume[queryimagenumber]);
		    tracer.ovolume[0].im[0].generateDisplayImage();
		    tracer.repaint();
		    break;
		}
	    }
	}	
    }






    /**
     * Needs volume 0 loaded. The click is mapped to a panel in a 4×4 grid, then to an offset
     * inside that panel, then to a voxel index.
     */
    public void doWand(MouseEvent e){
	if(!tracer.ofileisloaded[0])return;
	Point p=e.getPoint();
	// Scroll values are added here, which matches subtracting deltax in doErase and doReplace.
	int xcoord=p.x-tracer.insets.left+tracer.scrollPane.getHValue();
	int ycoord=p.y-tracer.insets.top+tracer.scrollPane.getVValue();	
	int imagex=xcoord/(1+tracer.tracker.getWidth());
	int imagey=ycoord/(1+tracer.tracker.getHeight());
	if(imagex<0 || imagex>3)return;
	if(imagey<0 || imagey>3)return;
	int imagenumber=imagey*4+imagex;
        if(!tracer.ofileisloaded[imagenumber])return;
	// The remainder is the offset inside the panel; for example, xcoord 600 with width 256 gives
	// 600 % 257 = 86.
	int xinim=xcoord%(1+tracer.tracker.getWidth());
	int yinim=ycoord%(1+tracer.tracker.getHeight());					    
	short pixelx;
	if(tracer.tracker.boundsx[0]==0){
	    // A zero boundsx[0] means the axis is not flipped, so the voxel is offset/scale; for
	    // example, 86 with scale_x 2 gives 43. Otherwise the offset is counted back from
	    // boundsx[0].
	    pixelx=(short)(xinim/tracer.tracker.scale_x); 
	}
	else{ //flipped x axis
	    pixelx=(short)((tracer.tracker.boundsx[0]-xinim-1)/tracer.tracker.scale_x);
	}
		
	short pixely;
	if(tracer.tracker.boundsy[0]==0){
	    pixely=(short)(yinim/tracer.tracker.scale_y); 
	}
	else{ //flipped y axis
	    pixely=(short)((tracer.tracker.boundsy[0]-yinim-1)/tracer.tracker.scale_y);
	}
			
	// Alt-click only resets the wand and stops here.
	if(e.isAltDown()){//reset
	    tracer.ovolume[imagenumber].resetWand();
	    return;
	}
	    
	// Shift-click retrains the wand from the clicked voxel, passed as row then column. It pushes
	// the new minimum and maximum to wandFrame, then falls through to the polygon lookup.
	if(e.isShiftDown()){
	    tracer.wandFrame.clickDisable();
	    tracer.ovolume[imagenumber].resetWand();
	    tracer.ovolume[imagenumber].trainWand(pixely,pixelx);
	    tracer.wandFrame.setWandMinimum(tracer.ovolume[imagenumber].getWandMin());
	    tracer.wandFrame.setWandMaximum(tracer.ovolume[imagenumber].getWandMax());
	}
	// A null result means no polygon was found at this voxel for the selected structure, and
	// nothing changes.
	PermanentPolygon pp=tracer.ovolume[imagenumber].getPermanentPolygonAt(pixely,pixelx,tracer.structureComboBox.getSelectedIndex());
	if(pp!=null){
	    if(!tracer.wandFrame.isClickEnabled()){//don't update scales on click
		tracer.wandFrame.setSliderMaximum(tracer.ovolume[imagenumber].getMax());
		tracer.wandFrame.setWandMinimum(tracer.ovolume[imagenumber].getWandMin());
		tracer.wandFrame.setWandMaximum(tracer.ovolume[imagenumber].getWandMax());
	    }
	    tracer.wandFrame.setClickAttributes(imagex,imagey,pixelx,pixely);
	    // The new polygon takes slot regionindex and becomes the selected region; regionindex then
	    // advances.
	    tracer.region[tracer.regionindex]=pp.getLabelledPolygon(tracer.restrictDisplay,tracer.structureComboBox.getSelectedIndex(),tracer.tracker.getPlaneNumber(),tracer.tracker,tracer.insets.left,tracer.insets.top);
	    tracer.selectedregionindex=tracer.regionindex;
	    tracer.regionindex++;
	    // When the next free index reaches capacity, both arrays grow by ten and occupied slots
	    // are copied over, so regionindex stays a valid slot; for example, length 20 becomes 30.
	    // This relies on region being as long as permregion.
	    if(tracer.regionindex==tracer.permregion.length){ //expand arrays
		PermanentPolygon[] newp=new PermanentPolygon[tracer.permregion.length+10];
		LabelledPolygon[] newl=new LabelledPolygon[tracer.permregion.length+10];
		for(short i=0;i<tracer.regionindex;i++){
		    newp[i]=tracer.permregion[i];
		    newl[i]=tracer.region[i];
		}
		tracer.permregion=newp;
		tracer.region=newl;
	    }
	    //is there a clash in the structure on this slice (i.e. multiple traces for same structure)
	    //as soon as we detect one we don't need any more iterations of loop
	    boolean newpolyisnotuniqueonslice=false;
	    // The structure index of the new polygon is compared with every earlier non-null region.
	    int newpolyid=tracer.region[tracer.regionindex-1].getIndex();
	    for(short i=0;i<tracer.regionindex-1;i++){
		if(tracer.region[i]!=null){
		    if(tracer.region[i].getIndex()==newpolyid){
			newpolyisnotuniqueonslice=true;
			break;
		    }
		}
	    }
	    if(newpolyisnotuniqueonslice){
		if(tracer.warnAboutMultipleTraces){
		    JPanel messageContainer=new JPanel();
		    messageContainer.setLayout(new GridLayout(2,1));
		    JLabel message1=new JLabel("You now have more than one trace for this structure on this plane");
		    JCheckBox message2=new JCheckBox("Don't show this message again");
		    message2.addActionListener(
					       new ActionListener(){
						   public void actionPerformed(ActionEvent e){
						       if(((JCheckBox)e.getSource()).isSelected())tracer.warnAboutMultipleTraces=false;
						       else tracer.warnAboutMultipleTraces=true;
						   }
					       }
					       );
		    messageContainer.add(message1);
		    messageContainer.add(message2);
		    // showMessageDialog is modal and blocks its caller; running it on another thread lets
		    // the handler return at once.
		    RunnableErrorMessage rem=new RunnableErrorMessage(messageContainer);
		    new Thread(rem).start();
		}
	    }


	    tracer.repaint();
	    tracer.newimage=true;
	    // permregion is written after any growth, so its entry lines up with the region entry at
	    // regionindex-1; contoursNeedSaving marks unsaved changes.
	    tracer.permregion[tracer.regionindex-1]=pp;
	    tracer.contoursNeedSaving=true;
	}	
    }
    

	/**
	 * Gives the tracer, its scroll pane and thisthisthis the cursor named by
	 * drawingCanvasCursorType.
	 */
	public void mouseEntered(MouseEvent e){
	    tracer.setCursor(Cursor.getPredefinedCursor(tracer.drawingCanvasCursorType));
	    tracer.scrollPane.setCursor(Cursor.getPredefinedCursor(tracer.drawingCanvasCursorType));
	    tracer.thisthisthis.setCursor(Cursor.getPredefinedCursor(tracer.drawingCanvasCursorType));
	}
	
	/**
	 * Leaving the canvas mid-trace abandons the trace: the end snaps back to genesis, polygondone
	 * is set and the working slot is emptied. newimage is set either way.
	 */
	public void mouseExited(MouseEvent e){	 
	    if(tracer.traceon){
		tracer.traceon=false;
		tracer.setStartX(tracer.getEndX()); tracer.setStartY(tracer.getEndY());
		tracer.setEndX(tracer.getGenesisX()); tracer.setEndY(tracer.getGenesisY());  
		tracer.polygondone=true;   
		tracer.region[tracer.regionindex]=null;	
		tracer.repaint();
	    }
	    tracer.newimage=true;
	}



	/**
	 * Draws a 4×4 red dot centred on the point straight onto the canvas graphics, only when
	 * tracification is 3.
	 */
	public void drawPoint(int x, int y){
	    if(tracer.tracification==3){
		//just make a quick point
		Graphics g2=tracer.drawingCanvas.getGraphics();
		g2.setColor(Color.RED);
		g2.fillOval(x-2, y-2, 4, 4);
		g2.dispose();
	    }
	}
	
	
    /**
     * Shows the same multiple-trace dialog as doWand; ticking or unticking the checkbox sets
     * warnAboutMultipleTraces to the opposite state.
     */
    public void showWarning(){
	JPanel messageContainer=new JPanel();
	messageContainer.setLayout(new GridLayout(2,1));
	JLabel message1=new JLabel("You now have more than one trace for this structure on this plane");
	JCheckBox message2=new JCheckBox("Don't show this message again");
	message2.addActionListener(
			   new ActionListener(){
			       public void actionPerformed(ActionEvent e){
				   if(((JCheckBox)e.getSource()).isSelected())tracer.warnAboutMultipleTraces=false;
				   else tracer.warnAboutMultipleTraces=true;
			       }
			   }
			   );
	messageContainer.add(message1);
	messageContainer.add(message2);
	RunnableErrorMessage rem=new RunnableErrorMessage(messageContainer);
	new Thread(rem).start();
    }

	/**
	 * With the one-argument constructor component stays null, so JOptionPane uses its default
	 * frame as the dialog's parent.
	 */
	class RunnableErrorMessage implements Runnable{
	    Object message;
	    Component component=null;
	
	    public RunnableErrorMessage(Component component, Object message){
	    this.message=message;
	    this.component=component;
	    }
	
	    public RunnableErrorMessage(Object message){
		this.message=message;
	    }
	
	    public void run(){
		JOptionPane.showMessageDialog(component, message);
	    }
	}



}
