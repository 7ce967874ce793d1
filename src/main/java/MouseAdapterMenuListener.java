/*
 * Handles menu actions by their action command, recording "Freehand" or "Polygon" on MultiTracer
 * and unchecking the other mode's item without checking the chosen one; setMouseAdapter then runs
 * for any command.
 */
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class MouseAdapterMenuListener extends AbstractAction {

    public MouseAdapterMenuListener(MultiTracer mt) {
        this.mt = mt;
    }

    public void actionPerformed(ActionEvent ae) {
        command = ae.getActionCommand();
        if (command.equals("Freehand")) {
            mt.setWhichMouseAdapterIsChoosen("Freehand");
            mt.selectPolygonAdapter.setState(false);

        }
        else if (command.equals("Polygon")) {
            mt.setWhichMouseAdapterIsChoosen("Polygon");
            mt.selectFreehandAdapter.setState(false);

        }
        mt.setMouseAdapter();
    }

    private String command;
    MultiTracer mt;
}
