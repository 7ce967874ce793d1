/*
 * Opens the point-editing popup through the given polygon adapter whenever Shift is pressed; all
 * other keys are ignored.
 */
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * This class redefines KeyAdapter and brings up the editpointmenu
*/

public class EditPointKeyAdapter extends KeyAdapter {
    private PolygonMouseInputAdapter polygonAdapter;

    public EditPointKeyAdapter( PolygonMouseInputAdapter polygonAdapter)
    {

      this.polygonAdapter = polygonAdapter;

    }

    public void keyPressed(KeyEvent e)
    {
       if ( e.getKeyCode() == KeyEvent.VK_SHIFT )
          {
              polygonAdapter.showEditPointMenu();
          }

    }
}
