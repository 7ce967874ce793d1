/*
 * Turns mouse events into freehand polygon traces on the shared MultiTracer `mt`, which holds all
 * trace state; the fields here only carry coordinates within one handler call. While `traceon` is
 * set, each move makes the last end point the segment start, paints the segment and appends the
 * pointer as a vertex of `region[regionindex]`, and a release makes its point the trace's genesis
 * and first vertex. A press while tracing closes the polygon back to genesis, shifts it into the
 * local coordinates of the tracker cell holding genesis, and either stores it with a permanent
 * copy or, in state 2, merges it. A press while not tracing starts a trace; states 3, 4 and 5 pass
 * the press to erase, replace and wand helpers.
 */
import java.awt.Graphics;
import java.awt.event.MouseEvent;

public class FreehandMouseInputAdapter extends MultitracerMouseInputAdapter{

	private int aStartX, aStartY, aEndX, aEndY, aGenesisX, aGenesisY;

	public FreehandMouseInputAdapter(MultiTracer mti){
		super(mti);
	}

/**
 * With no trace running but the first file loaded, a move only updates the end point and calls
 * orthoize.
 */
public void mouseMoved(MouseEvent e) {
		if(mt.traceon){
			aEndX = mt.getEndX();   aEndY = mt.getEndY();
			// The previous end becomes the start, so paint draws exactly the segment from the last
			// vertex to the pointer.
			mt.setStartX(aEndX);    mt.setStartY(aEndY);
			aEndX = e.getX();       aEndY = e.getY();
			mt.setEndX(aEndX);      mt.setEndY(aEndY);
			// The segment is painted at once through a context obtained here; finally disposes it
			// even if paint throws.
			Graphics g = mt.getGraphics();
			if (g != null) {
				try {
					mt.paint(g);
				} finally {g.dispose();}
			}
			mt.region[mt.regionindex].addPoint(aEndX,aEndY);
		} else if(mt.ofileisloaded[0]){
			aEndX = e.getX(); mt.setEndX(aEndX);
			aEndY = e.getY(); mt.setEndY(aEndY);
			mt.orthoize();
		}
	}

	public void mousePressed(MouseEvent e) {

		// Presses do nothing until the first file is loaded, and state 0 ignores them as well.
		if(!mt.ofileisloaded[0]){
			return;
		}

		switch(mt.tracingState.getState()){
			case 0:
				return;
			case 1:
			case 2:
				aGenesisX =  mt.getGenesisX(); aGenesisY = mt.getGenesisY();
				if(mt.traceon){
					mt.traceon = false;
					// Closing sets the segment from the last vertex back to the genesis point.
					mt.setStartX(mt.getEndX());
					mt.setStartY(mt.getEndY());
					mt.setEndX(aGenesisX);
					mt.setEndY(aGenesisY);
					// Scroll values are negated to give the image's screen offset, and the cell
					// pitch is the tracker size plus a 1-pixel gap. For example, insets.left 4,
					// scroll 0, tracker width 99 and genesisX 254 give cell (254-4)/100 = 2 and
					// originOffsetX 200.
					int imageOffsetX = -mt.scrollPane.getHValue();
					int imageOffsetY = -mt.scrollPane.getVValue();
					int cellOffsetX = (aGenesisX - mt.insets.left - imageOffsetX) / (1 + mt.tracker.getWidth());
					int cellOffsetY = (aGenesisY - mt.insets.top - imageOffsetY) / (1 + mt.tracker.getHeight());
					int originOffsetX = imageOffsetX + cellOffsetX * (1 + mt.tracker.getWidth());
					int originOffsetY = imageOffsetY + cellOffsetY * (1 + mt.tracker.getHeight());
					// Every vertex is shifted by minus that origin, which makes the stored trace
					// relative to its cell rather than to the scrolled view.
					mt.region[mt.regionindex].translate(-originOffsetX, -originOffsetY);
					mt.polygondone = true;

					// State 2 merges the finished trace into the existing ones.
					if(mt.tracingState.getState() != 2){
						// A trace with fewer than 3 vertices is dropped. regionindex is not
						// advanced, so the slot is reused, and the message is shown on its own
						// thread.
						if( mt.region[mt.regionindex].npoints < 3 ){
							mt.region[mt.regionindex] = null;
							mt.newimage = true;
							RunnableErrorMessage runnable = new RunnableErrorMessage("Your trace was deleted because it had less than 3 points.");
							Thread thread = new Thread(runnable);
							thread.start();
							return;
						}

						mt.selectedregionindex = mt.regionindex;
						++(mt.regionindex);
						
						// region and permregion are parallel arrays indexed by the same slot, so
						// both grow together by 10; for example, length 10 becomes 20 after the
						// tenth trace.
						if(mt.regionindex == mt.permregion.length){
							PermanentPolygon[] tempPerm = new PermanentPolygon[mt.permregion.length+10];
							LabelledPolygon[] tempNonPerm = new LabelledPolygon[mt.permregion.length+10];

							for(short i = 0; i < mt.regionindex; i++){
								tempPerm[i] = mt.permregion[i];
								tempNonPerm[i] = mt.region[i];
							}

							mt.permregion = tempPerm;
							mt.region = tempNonPerm;
						}

						boolean multiplish = false;
						// Check for multiple traces here.
						int theIndex = mt.region[mt.regionindex-1].getIndex();
						// Earlier slots, skipping deleted nulls, are scanned for another trace
						// with the same getIndex value.
						for(short i = 0; i < mt.regionindex-1; i++){
							if(mt.region[i] == null){
								continue;
							}
	
							if(mt.region[i].getIndex() == theIndex){
								multiplish = true;
								break;
							}
						}
	
						if(multiplish && mt.warnAboutMultipleTraces){
							showWarning();
						}

						mt.repaint();
						mt.newimage = true;

						mt.permregion[mt.regionindex-1] = new PermanentPolygon(
							mt.region[mt.regionindex-1], mt.tracker.getPlaneNumber(), mt.tracker, mt.insets.left, mt.insets.top
						);
					} else {
						mergeTraces();
					}
	
					mt.contoursNeedSaving = true;
					break;
				} else {
					// A press while not tracing begins a new trace.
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

	public void mouseReleased(MouseEvent e) {
		if(mt.traceon){
			// Genesis, start and end all become the release point, so the first vertex is also the
			// target that closes the polygon.
			mt.setGenesisX(e.getX());
            mt.setStartX(e.getX());
            mt.setEndX(e.getX());
            mt.setGenesisY(e.getY());
            mt.setStartY(e.getY());
            mt.setEndY(e.getY());
			mt.region[mt.regionindex].addPoint(mt.getStartX(),mt.getStartY());
		}
	}

}
