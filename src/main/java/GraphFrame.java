/*
 * Plots an int series in an AWT frame: each interval between neighbouring values is a gray band
 * shaded by its contrast value, a black line through the values is drawn over the bands, and the
 * title shows the label, minimum, maximum and span. repanel draws the bands into `offpanel`, then
 * calls regraph, which copies them into `offscreen` and adds the line; paint only copies
 * `offscreen` to the screen. Every size, bounds and layout override reruns repanel, so both
 * buffers follow the frame size. A double-click maps its x position to a data index for a linked
 * ContrastFrame. The File menu saves a TIFF, the raw values or centred and scaled values, and all
 * three saves start their chooser at `latestSavedFile`.
 */
import com.sun.media.jai.codec.TIFFEncodeParam;
import com.sun.media.jai.codecimpl.TIFFImageEncoder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class GraphFrame extends Frame{

	/**
	 * Plotted values; every x scale divides by length minus one.
	 */
	private int[] myvalues;
	/**
	 * Per-interval shading, read at indices 0 to myvalues.length-2, so it needs at least that many
	 * entries.
	 */
	private double[] mycontrasts;
	private String label = "";
	private ContrastFrame contrastFrame = null;
	/**
	 * A single context slot shared by repanel and regraph; each disposes it after drawing.
	 */
	private Graphics offg;
	/**
	 * offpanel holds only the shaded bands; offscreen holds the bands plus the line and is what
	 * paint shows.
	 */
	private Image offscreen, offpanel;
	/**
	 * Lets the inner saver classes pass the frame as the dialog parent.
	 */
	final GraphFrame thisthis = this;
	private File latestSavedFile = null;
	/**
	 * Set from drawImage's result in regraph and by imageUpdate once offpanel is complete; regraph
	 * waits until it is true.
	 */
	private boolean readyToDraw = true;

	GraphFrame(double[] contrast, int[] datapoints){

		super();
		myvalues = datapoints;
		mycontrasts = contrast;
		addMouseListener(new ClickHandler());
			
		MenuBar graphmenubar = new MenuBar();
		Menu filehold = new Menu("File");
		MenuItem fileHoldItem1 = new MenuItem("Save TIFF...");
		MenuItem fileHoldItem2 = new MenuItem("Save Data...");	
		MenuItem fileHoldItem3 = new MenuItem("Save Data as Contrast...");

		fileHoldItem1.addActionListener(new Saver());
		fileHoldItem2.addActionListener(new DataSaver());
		fileHoldItem3.addActionListener(new NormalizedDataSaver());
			
		filehold.add(fileHoldItem1);
		filehold.add(fileHoldItem2);
		filehold.add(fileHoldItem3);
		graphmenubar.add(filehold);
			
		setMenuBar(graphmenubar);
			
		// The setSize override runs repanel here, so the buffers are built before the frame is
		// shown, whenever createImage can succeed.
		this.setSize(500,100);
		this.setLocation(513,400);
		this.setVisible(true);
	}

	/**
	 * The label is only stored; it appears in the title on the next regraph.
	 */
	public void setLabel(String label){
		this.label = label;
	}

	/**
	 * Lines this frame's left edge up with the contrast frame and keeps its own y. A null unlinks
	 * it, so double-clicks then do nothing.
	 */
	public void setContrastFrame(final ContrastFrame contrastFrame){
		this.contrastFrame = contrastFrame;
		if(contrastFrame != null){
			this.setLocation(contrastFrame.getLocation().x,this.getLocation().y);
		}
	}

	private class ClickHandler implements MouseListener{
		public void mousePressed(MouseEvent evt){ }
		public void mouseEntered(MouseEvent evt){ }
		public void mouseExited(MouseEvent evt){ }
		public void mouseReleased(MouseEvent evt){ }
		public void mouseClicked(MouseEvent evt){
			if(evt.getClickCount() == 2){
				if(contrastFrame != null){
					Insets insets = getInsets();
					// Only double-clicks below the top inset are handled.
					if(evt.getY() > insets.top){
						Dimension d = getSize();
						// This maps the clicked pixel back to a data index, the inverse of the
						// dxpixels scale in repanel, rounded to the nearest index. With 11 values and
						// 101 usable pixels, dx is 0.1, so pixel 50 gives index 5.
						double dx = (myvalues.length - 1) / (d.getWidth() - 1 - insets.left - insets.right);
						// Clicks inside the left or right inset are clamped to the first or last
						// index.
						int x = (int)Math.min(Math.max(Math.round((evt.getX() - insets.left) * dx), 0), myvalues.length - 1);
						contrastFrame.deltaAt(x);
					}
				}
			}
		}
	}

	/**
	 * Skips the default background clear, so the buffered image is copied straight over the old
	 * one.
	 */
	public void update(Graphics g){
		paint(g);
	}

	/**
	 * Each of these geometry overrides rebuilds both buffers at the new size.
	 */
	public void setSize(int w, int h){
		super.setSize(w,h);
		repanel();
	}

	public void setSize(Dimension d){
		super.setSize(d);
		repanel();
	}

	public void setBounds(int x, int y, int w, int h){
		super.setBounds(x,y,w,h);
		repanel();
	}

	public void setBounds(Rectangle r){
		super.setBounds(r);
		repanel();
	}

	/**
	 * doLayout runs when the frame is validated, so user resizes also redraw the buffers.
	 */
	public void doLayout(){
		super.doLayout();
		repanel();
	}

	public void repanel(){

		if(myvalues == null){
			return;
		}

		Dimension wsize = getSize();
		Insets insets = getInsets();
		// dxpixels is the pixel width per data interval across the client area.
		double dxpixels = (wsize.getWidth() - 1 - insets.left - insets.right) / (myvalues.length - 1);

		offpanel = createImage(getWidth(), getHeight());
		try{
			// createImage gives null while the frame has no peer; getGraphics then throws, and the
			// method returns and keeps the old buffers.
			offg = offpanel.getGraphics();
		} catch (NullPointerException npe){
			return;
		}

		if(offg != null){				
			int i, lastx = -1;
			int dx = 0;
		
			for(i = 0; i < myvalues.length - 1; ++i){
				// Each band's right edge is dxpixels*(i+1) rounded, and a 1-pixel white divider
				// follows it. With dxpixels 10.4: i=0 gives lastx 0, dx 10 and the divider at 10;
				// i=1 gives lastx 11, dx 21-11 = 10 and the divider at 21.
				lastx += dx + 1;
				dx = (int)(dxpixels * (i+1) + 0.5) - lastx;
				float curColorNumber = (float)(mycontrasts[i]);
				float grayValue;
				// Positive infinity shades black. Other values are clamped to [-1,1] and mapped to
				// gray v/6+0.75, so -1 gives about 0.583, 0 gives 0.75 and 1 gives about 0.917.
				if(curColorNumber == Float.POSITIVE_INFINITY){
					grayValue = 0f;
				} else {
					if(curColorNumber > 1f){
						curColorNumber = 1f;
					} else if(curColorNumber < -1f){
						curColorNumber = -1f;
					}
					grayValue = (float)(curColorNumber / 6f + 0.75);
				}
				offg.setColor(new Color(grayValue,grayValue,grayValue));
				offg.fillRect(insets.left+lastx,insets.top,dx,(int)wsize.getHeight());
				offg.setColor(Color.white);
				offg.fillRect(insets.left+lastx+dx, insets.top, 1, (int)wsize.getHeight());
			}

			offg.dispose();
		}

		// regraph follows so offscreen picks up the new bands.
		regraph();
	}

	public void regraph(){

		if(myvalues == null){
			return;
		}

		int i;

		int globalmax = Integer.MIN_VALUE;
		int globalmin = Integer.MAX_VALUE;
		for(i = 0; i < myvalues.length; ++i){
			if(myvalues[i] < globalmin){ globalmin = myvalues[i]; }
			if(myvalues[i] > globalmax){ globalmax = myvalues[i]; }
		}
		// A flat series gets its maximum raised by one so ypct has a nonzero divisor; all 5s give
		// range 5-6 and span 1.
		if(globalmax == globalmin) ++globalmax;

		String maxstring = String.valueOf(globalmax);
		String minstring = String.valueOf(globalmin);			

		// Label "A" with values 3 to 10 gives the title "A (3-10) 7".
		this.setTitle(label + " " + "(" + minstring + "-" + maxstring + ")" + " " + (globalmax - globalmin));

		Dimension wsize = getSize();
		Insets insets = getInsets();

		double dxpixels = (wsize.getWidth() - 1 - insets.left - insets.right) / (myvalues.length - 1);
		// ypct is pixels per data unit, and y = top + baseline - ypct*(v - min), so the minimum
		// sits on the bottom inset and the maximum on the top inset.
		double ypct = (wsize.getHeight() - 1 - insets.top - insets.bottom) / (double)(globalmax - globalmin);
		int baseline = (int)wsize.getHeight() - 1 - insets.top - insets.bottom;

		int maxX, maxY;
		int lastX, lastY;
		
		offscreen = createImage(getWidth(), getHeight());
		
		try{
			offg = offscreen.getGraphics();
		} catch (NullPointerException npe){
			return;
		}

		if(offg != null){		
			// drawImage returns false while offpanel is incomplete; the loop then polls every 10
			// ms until imageUpdate reports offpanel finished.
			readyToDraw = offg.drawImage(offpanel,0,0,this);
			while(!readyToDraw){
				try{
					Thread.sleep(10);
				} catch(InterruptedException ie){
				}
			}

			lastX = insets.left;
			lastY = insets.top + baseline - (int)(ypct * (myvalues[0] - globalmin));
			offg.setColor(Color.black);
			for(i = 0; i < myvalues.length - 1; ++i){
				// Vertices use the same rounding as the band edges in repanel, so each one lands
				// on a white divider.
				maxX = insets.left + (int)(dxpixels * (i+1) + 0.5);
				maxY = insets.top + baseline - (int)(ypct * (myvalues[i+1] - globalmin));
				offg.drawLine(lastX,lastY,maxX,maxY);
				lastX = maxX;
				lastY = maxY;
			}

			offg.dispose();
		}

		repaint();
	}

	/**
	 * Completion of offpanel only releases regraph's wait; any other image triggers a repaint.
	 * Returning true asks for further updates.
	 */
	public boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h){
		if( (infoflags & (ImageObserver.ALLBITS | ImageObserver.FRAMEBITS)) != 0){
			if(img == offpanel){
				readyToDraw = true;
			} else {
				repaint();
			}
		}
		return true;
	}

	public void paint(Graphics g){
		g.drawImage(offscreen,0,0,this);
	}

	/**
	 * Writes one value per line as (v - mean) divided by the square root of the summed squared
	 * deviations. For 1, 2, 3 the mean is 2, the sum is 2 and the divisor is about 1.414, giving
	 * about -0.7071, 0.0 and 0.7071.
	 */
	class NormalizedDataSaver implements ActionListener{

		public void actionPerformed(ActionEvent e){
			File dataFile = null;
			FileWriter dataFileWriter = null;
			JFileChooser chooser;

			// Each save dialog opens where the last chosen file was, otherwise in the working
			// directory.
			if(latestSavedFile == null){
       	     	chooser = new JFileChooser(System.getProperty("user.dir"));
			} else {
           	    chooser = new JFileChooser(latestSavedFile);
			}

			 if(chooser.showSaveDialog(thisthis) == JFileChooser.APPROVE_OPTION){
				 dataFile = chooser.getSelectedFile();
			 }
			// Cancelling leaves dataFile null, so nothing is written and latestSavedFile is kept.
			if(dataFile == null){
				return;
			} else {
				latestSavedFile = dataFile;
			}

			double average = 0d;
			for(int i = 0; i < myvalues.length; ++i){
				average += myvalues[i];
			}
			average /= myvalues.length;
				
			double sdev = 0d;
			for(int i = 0; i < myvalues.length; ++i){
				sdev += (myvalues[i] - average) * (myvalues[i] - average);
			}
			sdev = Math.sqrt(sdev);
			// Equal values all deviate by 0, written as 0 rather than 0/0.
			if(sdev == 0d) sdev = 1d;

			try{
				dataFileWriter = new FileWriter(dataFile);
				for(int i = 0; i < myvalues.length; ++i){
					dataFileWriter.write(Double.toString((myvalues[i] - average) / sdev) + "\n");
				}
				// close is reached only on success; a write error is reported.
				dataFileWriter.close();
			} catch (Exception ioe){
				JOptionPane.showMessageDialog(thisthis, "The file was not saved:\n" + ioe.getMessage());
			}

		}
	}

	/**
	 * Uses the same chooser flow and writes each raw int on its own line.
	 */
	class DataSaver implements ActionListener{

		public void actionPerformed(ActionEvent e){
			File dataFile = null;
			FileWriter dataFileWriter = null;
			JFileChooser chooser;

			if(latestSavedFile == null){
        	    chooser = new JFileChooser(System.getProperty("user.dir"));
			} else {
            	chooser = new JFileChooser(latestSavedFile);
			}

			 if(chooser.showSaveDialog(thisthis) == JFileChooser.APPROVE_OPTION){
				dataFile = chooser.getSelectedFile();
			 }
			if(dataFile == null){
				return;
			} else {
				latestSavedFile = dataFile;
			}

			try{
				dataFileWriter = new FileWriter(dataFile);
				for(int i = 0; i < myvalues.length; ++i){
					dataFileWriter.write(Integer.toString(myvalues[i]) + "\n");
				}
				dataFileWriter.close();
			} catch (Exception ioe){
				JOptionPane.showMessageDialog(thisthis, "The file was not saved:\n" + ioe.getMessage());
			}

		}
	}


	/**
	 * Rebuilds the graph as an ABGR image the size of the client area, without the window insets,
	 * and encodes it as TIFF with default parameters.
	 */
	class Saver implements ActionListener{
		public void actionPerformed(ActionEvent e){
			BufferedImage savedGraph;
			File theTIFF = null;
			Graphics2D g2 = null;

			JFileChooser chooser;
			if(latestSavedFile == null){
            	chooser = new JFileChooser(System.getProperty("user.dir"));
            } else {
            	chooser = new JFileChooser(latestSavedFile);
            }

         	if(chooser.showSaveDialog(thisthis) == JFileChooser.APPROVE_OPTION){
                theTIFF = chooser.getSelectedFile();
            }
            if(theTIFF == null){
                return;
			} else {
				latestSavedFile = theTIFF;
			}

				int i;

				int globalmax = Integer.MIN_VALUE;
				int globalmin = Integer.MAX_VALUE;
				for(i = 0; i < myvalues.length; ++i){
					if(myvalues[i] < globalmin){ globalmin = myvalues[i]; }
					if(myvalues[i] > globalmax){ globalmax = myvalues[i]; }
				}
				// This is the same flat-series guard and the same scales as regraph, so the saved
				// plot matches the screen.
				if(globalmax == globalmin) ++globalmax;
				Dimension wsize = getSize();
				Insets insets = getInsets();
				double dxpixels = (wsize.getWidth() - 1 - insets.left - insets.right) / (myvalues.length - 1);
				double ypct = (wsize.getHeight() - 1 - insets.top - insets.bottom) / (double)(globalmax - globalmin);
				int baseline = (int)wsize.getHeight() - 1 - insets.top - insets.bottom;
		
				savedGraph = new BufferedImage(getWidth() - insets.left - insets.right, getHeight() - insets.top - insets.bottom,BufferedImage.TYPE_4BYTE_ABGR);
				try{
					g2 = (Graphics2D)savedGraph.getGraphics();
				} catch (NullPointerException npe){
					g2 = null;
				}

				if(g2 != null){
					// offpanel is shifted up and left by the insets so the bands start at the
					// image origin; the coordinates below are also free of insets.
					g2.drawImage(offpanel,0-insets.left,0-insets.top, null);

					int lastx, lastdoty;

					lastx = 0;
					lastdoty = baseline - (int)(ypct * (myvalues[0] - globalmin));

					g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);
					g2.setColor(Color.black);
					int[] xvals = new int[myvalues.length];
					int[] yvals = new int[myvalues.length];
					// The x values are dxpixels*i rounded, so the polyline points line up with the
					// band dividers as on screen.
					for(i=0; i < myvalues.length; i++){
						xvals[i] = (int)(dxpixels * i + 0.5);
						yvals[i] = baseline - (int)(ypct * (myvalues[i] - globalmin));
					}
					g2.drawPolyline(xvals,yvals,myvalues.length);
					g2.dispose();
				}

				TIFFEncodeParam tiffparam = new TIFFEncodeParam();

				TIFFImageEncoder tiffencoder = null;
				FileOutputStream fos = null;
				try{
					fos = new FileOutputStream(theTIFF);
				} catch (FileNotFoundException fnfe) {
					JOptionPane.showMessageDialog(thisthis, "The file was not saved:\n" + fnfe.getMessage());
				}
				// Open and encode failures are reported, and the stream is closed either way.
				if (fos != null){
					tiffencoder = new TIFFImageEncoder(fos,tiffparam);
					if(tiffencoder != null){
						try{
							tiffencoder.encode(savedGraph);
						} catch (IOException ioe) {
							JOptionPane.showMessageDialog(thisthis, "The file was not saved:\n" + ioe.getMessage());
						}
					}
					try{
						fos.close();
					} catch (IOException ioe) {}
				}

		}
	}
}
