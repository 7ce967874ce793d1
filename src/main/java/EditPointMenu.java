/*
 * Offers four mutually exclusive point-editing modes in a popup and passes the chosen item's label
 * to the tracer as its edit mode.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * This class creates a popupmenu to add, remove or move a point.
*/

public class EditPointMenu extends JPopupMenu implements ActionListener {

   MultiTracer mt;
   private JRadioButtonMenuItem noChoose, addPoint, removePoint, movePoint;
   private ButtonGroup buttonGroup;
    
   public EditPointMenu( MultiTracer mt ) {

    super();
    this.mt = mt;

    buttonGroup = new ButtonGroup();
    noChoose = new JRadioButtonMenuItem("No choice");
    noChoose.addActionListener(this);
    noChoose.setSelected(true);
    buttonGroup.add(noChoose);
    add(noChoose);

    addPoint    = new JRadioButtonMenuItem("Add new point");
    addPoint.addActionListener(this); 
    buttonGroup.add(addPoint);
    add(addPoint);

    removePoint = new JRadioButtonMenuItem("Delete point");
    removePoint.addActionListener(this);
    buttonGroup.add(removePoint);
    add(removePoint);

    movePoint   = new JRadioButtonMenuItem("Move point");
    movePoint.addActionListener(this);
    buttonGroup.add(movePoint);
    add(movePoint);

    // Registers the popup with the tracer it edits.
    this.mt.add(this);  
   }

   public void actionPerformed( ActionEvent e ){

     // A radio item's action command defaults to its label, so the tracer receives the text shown,
     // such as "Delete point".
     String choice = e.getActionCommand();
     mt.setEditPointMode(choice);

   }
     public void reset() {
         // doClick fires actionPerformed too, so resetting also sets the tracer's mode back to "No
         // choice".
         noChoose.doClick();
     }
}
