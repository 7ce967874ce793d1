/*
 * Handles item events for the three mouse-mode choices: for "Freehand", "Tablet" or "Polygon" it
 * records the mode on MultiTracer, checks that item and unchecks the other two, so only one mode
 * shows as selected.
 */
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class MouseAdapterItemListener implements ItemListener {

    public MouseAdapterItemListener(MultiTracer mt) {
        this.mt = mt;
    }

    public void itemStateChanged(ItemEvent ie) {
        selectedObject = ie.getItem();
        if (selectedObject.equals("Freehand")) {
            mt.setWhichMouseAdapterIsChoosen("Freehand");
            mt.selectFreehandAdapter.setState(true);
            mt.selectTabletAdapter.setState(false);
            mt.selectPolygonAdapter.setState(false);

        }
        else if (selectedObject.equals("Tablet")) {
            mt.setWhichMouseAdapterIsChoosen("Tablet");
            mt.selectTabletAdapter.setState(true);
            mt.selectFreehandAdapter.setState(false);
            mt.selectPolygonAdapter.setState(false);

        }
        else if (selectedObject.equals("Polygon")) {
            mt.setWhichMouseAdapterIsChoosen("Polygon");
            mt.selectPolygonAdapter.setState(true);
            mt.selectFreehandAdapter.setState(false);
            mt.selectTabletAdapter.setState(false);

        }

        // This runs for every item event, including one that names none of the three modes.
        mt.setMouseAdapter();
    }

    private Object selectedObject;
    MultiTracer mt;
}
