/*
 * Turns mouse and tablet-pen events over the MultiTracer into tracing actions, reading and writing
 * its shared fields directly. While a trace is active, each drag extends the current region
 * polygon and repaints. Otherwise, presses and drags dispatch on the tracing state to start a
 * trace, erase, replace or use the wand. Releasing in a tracing state closes the polygon back to
 * its start and shifts it into the coordinates of the tile where it began. It then either merges
 * the trace or stores it as a new region with a PermanentPolygon.
 */
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

public class TabletMouseInputAdapter extends MultitracerMouseInputAdapter implements MouseMotionListener {
    //=============================================================================================
    private int aStartX, aStartY, aEndX, aEndY, aGenesisX, aGenesisY;

    //=============================================================================================
    public TabletMouseInputAdapter(MultiTracer j){
        super(j);
    }
  
    //=============================================================================================
    public void mouseDragged(MouseEvent e){
        // Each drag step makes the previous end point the new start, so the painted segment runs
        // from the last point to the cursor.
        if(mt.traceon){
            aEndX = mt.getEndX();
            aEndY = mt.getEndY();
            mt.setStartX(aEndX);
            mt.setStartY(aEndY);
            aEndX = e.getX();
            aEndY = e.getY();
            mt.setEndX(aEndX);
            mt.setEndY(aEndY);
            // Painting on a fetched Graphics draws the segment at once; dispose in finally
            // releases the context even if paint throws.
            Graphics g = mt.getGraphics();
            if(g!=null){
                try {
                    mt.paint(g);
                }
                finally {
                    g.dispose();
                }
            }
            
            // Points stay in window coordinates until mouseReleased translates them.
            mt.region[mt.regionindex].addPoint(aEndX, aEndY);
        }
        
        else {
            if(!mt.ofileisloaded[0]){
                return;
            }
                        
            switch(mt.tracingState.getState()) {
                
                case 0:
                    return;
                
                case 1:
                case 2:
                    // A drag that arrives with no trace active begins one; once traceon is set,
                    // later drags take the branch above.
                    if(!mt.traceon){
                        startTrace(e);
                    }
                    break;
         
                case 3:
                    doErase(e);
                    break;
                case 4:
                    doReplace(e);
                    break;
                case 5:
                    doWand(e);
                    break;
            }            
        }
    }

    
    //=============================================================================================
    public void mouseMoved(MouseEvent e) {
        // Tracks the cursor only between traces; during a trace the drag handler owns the end
        // point.
        if(!mt.traceon){
            mt.setEndX(e.getX());
            mt.setEndY(e.getY());       
            mt.orthoize();
        }
    }
    
    //=============================================================================================
    public void mousePressed(MouseEvent e){
        if(!mt.ofileisloaded[0]){
            return;
        }

        switch(mt.tracingState.getState()) {
            
            case 0:
                return;
                
            case 1:                
            case 2:
                if(!mt.traceon){
                    startTrace(e);
                }
                break;

                case 3:
                    doErase(e);
                break;

                case 4:
                    doReplace(e);
                break;

                case 5:
                    doWand(e);
                break;

        } // end switch
    } // end mousePressed
 

    //=============================================================================================
    public void mouseReleased(MouseEvent e){
        if(!mt.ofileisloaded[0]){
            return;
        }
        
        // Only states 1 and 2 build a trace on release; the others finish their work on press.
        switch(mt.tracingState.getState()) {
            case 1:
            case 2:
                break;            
            case 0:
            case 3: //this stuff finished when pressed, not released
            case 4:
            case 5:                
                return;
                
            default:
                return;
        }
        
        aGenesisX = mt.getGenesisX();
        aGenesisY = mt.getGenesisY();
        // The closing segment runs from the last point back to the genesis point.
        if(mt.traceon){
            mt.traceon = false;
            mt.setStartX(mt.getEndX());
            mt.setStartY(mt.getEndY());
            mt.setEndX(aGenesisX);
            mt.setEndY(aGenesisY);

            // move the trace into the coordinates of the tile it was started in
            int genesisedHOffset = -mt.scrollPane.getHValue();
            int genesisedVOffset = -mt.scrollPane.getVValue();
            // Example: with a horizontal scroll of 100, a left inset of 5 and a tracker width of
            // 199, tiles sit 200 pixels apart. A trace started at x 350 falls in column
            // (350-5+100)/200 = 2, so leftOffset is -100+400 = 300 and every point shifts 300
            // left.
            int column = (aGenesisX-mt.insets.left-genesisedHOffset)/(1+mt.tracker.getWidth());
            int row = (aGenesisY-mt.insets.top-genesisedVOffset)/(1+mt.tracker.getHeight());
            
            int leftOffset = genesisedHOffset +
                  column*(1+mt.tracker.getWidth());
            int topOffset = genesisedVOffset +
                  row*(1+mt.tracker.getHeight());
            
            mt.region[mt.regionindex].translate(-leftOffset, -topOffset);
        
            mt.polygondone = true;
            
                  
            boolean state = (mt.tracingState.getState() == 2);
            if(state){                   
                mergeTraces();
            }  

           else {
                // Fewer than 3 points cannot enclose an area. The slot is cleared and regionindex
                // is not advanced, so the next trace reuses it. The message runs on its own
                // thread, and contoursNeedSaving is left unchanged.
                if(mt.region[mt.regionindex].npoints<3){
                    mt.region[mt.regionindex] = null;
                    mt.newimage = true;
                    Runnable r = new RunnableErrorMessage("Your trace was deleted because it had less than 3 points.");
                    new Thread(r).start();
                    return;
                }
                
                mt.selectedregionindex = mt.regionindex;
                ++mt.regionindex;

                
                // When the index reaches capacity, both arrays grow by 10 together, so slot
                // regionindex exists for the next trace.
                if(mt.regionindex==mt.permregion.length){
                    PermanentPolygon[] pr = new PermanentPolygon[mt.permregion.length+10];
                    LabelledPolygon[] r = new LabelledPolygon[mt.permregion.length+10];
                    for(short i=0; i<mt.regionindex; ++i){
                        pr[i] = mt.permregion[i];
                        r[i] = mt.region[i];
                    }
                mt.permregion = pr;
                mt.region = r;
                }

                
                // warn about multiple traces
               
                boolean multipleTracesDetected = false;
                // Looks for an earlier non-null region with the same getIndex value as the one
                // just stored.
                int regionIndex = mt.region[mt.regionindex-1].getIndex();
                for(short i=0; i<mt.regionindex-1; ++i){
                    if(mt.region[i]!=null && mt.region[i].getIndex()==regionIndex){
                        multipleTracesDetected = true;
                        break;
                    }
                }
                
                if(multipleTracesDetected && mt.warnAboutMultipleTraces){
                   showWarning();
                }
                
                mt.repaint();
                mt.newimage = true;
                
                // Built after the translation, so it takes tile coordinates, together with the
                // current plane number and the insets.
                mt.permregion[mt.regionindex - 1] = new PermanentPolygon(
                mt.region[mt.regionindex - 1],
                mt.tracker.getPlaneNumber(),
                mt.tracker,
                mt.insets.left,
                mt.insets.top);
            }
        // Reached by merges and by stored regions, but not by discarded short traces.
        mt.contoursNeedSaving = true; //something has been modified in contours
        

        }
        
        

    }
}
