/*
 * Shows one editable contrast weight per image in a four-column table (index, weight, file name,
 * full path). It also offers menu and button actions that reset, shift, invert and average the
 * weights, and load or save them as plain text. The table model reads and writes the caller's
 * double array directly, and each bulk action writes through jtable.setValueAt. Each change ends
 * in makeItSo, which repaints, asks the MultiTracer to recompute its contrast and redraws the
 * GraphFrame once setGraphFrame has supplied one. The last file used seeds the next chooser, per
 * frame through currentFile and across frames through the static mostRecentlyLoadedFile.
 */
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StreamTokenizer;

import javax.swing.BoundedRangeModel;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * ContrastFrame allows the user to manipulate the contrast settings of the images.
 * Changes take effect through makeItSo().
 */

public class ContrastFrame extends Frame
{
   /**
    * Column count of the table; the model maps 0 to the image index, 1 to the weight, 2 to the
    * file name and every higher index to the full path.
    */
   private final static int MAX_COLUMNS = 4;
   
   /**
    * The same array object the caller passed in; the table model reads and writes it directly, so
    * every edit or load here changes the caller's weights without any copy.
    */
   double[] mycontrasts;
   JTable jtable;
   JScrollPane jscrollpane;
   /**
    * Asked by makeItSo to recompute its contrast after every change.
    */
   MultiTracer tracer;
   /**
    * Gives the inner listener classes a reference to this frame to use as the parent of their file
    * choosers and message dialogs.
    */
   final ContrastFrame thisthis = this;
   /**
    * Stays null until setGraphFrame is called, and makeItSo skips the graph redraw while it is
    * null.
    */
   GraphFrame graphFrame = null;

   /**
    * Static, so it is shared by every ContrastFrame: a file loaded or saved in one frame becomes
    * the chooser's starting point in another frame that has no file of its own yet.
    */
   static File mostRecentlyLoadedFile = null;
   /**
    * Set only after the chosen file has been opened for reading or writing, so a file that fails
    * to open leaves it unchanged.
    */
   File currentFile = null;
   
   //------------------------------------------------------------------
   
   ContrastFrame( double[] c, MultiTracer mt, final String[] paths )
   {
      // paths must hold at least as many entries as c, because the table asks for paths[row] for
      // every row of the contrast array.
      super();
      
      mycontrasts = c;
      tracer = mt;

      final MenuBar menubar = new MenuBar();
      
      //  Create File menu
      Menu menu = new Menu( "File" );

      MenuItem loadItem = new MenuItem( "Load Contrast File..." );
      MenuItem saveItem = new MenuItem( "Save Contrast File..." );
      
      loadItem.addActionListener( new ListLoader() );
      saveItem.addActionListener( new ListSaver() );
      
      menu.add( loadItem );
      menu.add( saveItem );

      menubar.add( menu );


      //  Create Define menu
      menu = new Menu( "Define" );

      MenuItem item = new MenuItem( "First image only" );
      item.addActionListener( new ActionListener()
      {
         public void actionPerformed( ActionEvent e )
         {
            deltaAt( 0 );
         }
      });           
      menu.add( item );

      // The shortcut uses the platform's menu modifier key, so it fires on that modifier plus I.
      MenuShortcut ms = new MenuShortcut( KeyEvent.VK_I );
      item = new MenuItem( "Selected image only", ms );

      item.addActionListener( new ActionListener()
      {
         public void actionPerformed( ActionEvent e )
         {
            int selectedRow = jtable.getSelectedRow();
            // getSelectedRow gives -1 when no row is selected; the item then does nothing and
            // makeItSo is not called.
            if( selectedRow != -1 )
            {
              deltaAt( selectedRow );
            }
         }
      });           
      menu.add( item );

      item = new MenuItem( "Mean of images" );
      item.addActionListener( new ActionListener()
      {
         public void actionPerformed( ActionEvent e )
         {
            mean();
         }
      });           
      menu.add( item );

      item = new MenuItem( "Invert current contrasts" );
      item.addActionListener( new ActionListener()
      {
         public void actionPerformed( ActionEvent e )
         {
            invert();
         }
      });           
      menu.add( item );

      item = new MenuItem( "Function project default" );
      item.addActionListener( new ActionListener()
      {
         public void actionPerformed( ActionEvent e )
         {
            cycle();
         }
      });           
      menu.add( item );


      menubar.add( menu );
          
      setMenuBar( menubar );

      // The model keeps no data of its own: the row count comes from mycontrasts.length and values
      // come from mycontrasts and paths on each call, so changes to the array show up after a
      // repaint.
      jtable  = new JTable( new AbstractTableModel()
      {
         public int getColumnCount()
         {
            return MAX_COLUMNS;
         }
         
         public int getRowCount()
         {
            return mycontrasts.length;
         }
         
         public Object getValueAt( int row, int col )
         {
            if( col  == 0 )
            {
               return ( new Integer( row ));
            }
            if( col == 1 )
            {
               return ( new Double( mycontrasts[row] ));
            }
            
            // lastIndexOf gives -1 when there is no separator, so adding one yields 0 and the
            // whole path becomes the file name; with '/' as separator, "data/img07.pgm" gives 5
            // and the name "img07.pgm".
            int lastSep = paths[row].lastIndexOf( File.separator )+1;

            if( col == 2 )
            {
                return ( paths[row].substring( lastSep ));
            }
            
            return ( paths[row] );
         }
         
         // Each class is looked up once and cached in the static fields below; reporting Double
         // for the weight column makes JTable use its number renderer and editor, so an edited
         // cell reaches setValueAt as a Double.
         public Class getColumnClass( int index )
         {
            if( index == 0 )
            {
               return ( integerClass == null ? 
                        integerClass = loadClass( "java.lang.Integer" ) : 
                        integerClass );
            }
            if( index == 1 )
            {
               return ( doubleClass == null ?
                        doubleClass = loadClass( "java.lang.Double" ) :
                        doubleClass );
            }
            return( stringClass == null ?
                    stringClass = loadClass( "java.lang.String" ) :
                    stringClass );                                      
         }
         
         public String getColumnName( int col )
         {
            if( col == 0 )
            {
               return ( "Image" );
            }
            if( col == 1 )
            {
               return ( "Contrast" );
            }
            if( col == 2 )
            {
                return( "File Name" );
            }
            return( "Full Path" );
         }
         // Only the index column is read-only; the file name and path columns open an editor, but
         // setValueAt keeps nothing for them.
         public boolean isCellEditable( int row, int col )
         {
            if( col == 0 )
            {
               return ( false );
            }
            return ( true );
         }
         
         public void setValueAt( Object v, int row, int col )
         {
            // Only the weight column is stored; values for any other column are dropped without
            // error.
            if( col != 1 )
            {
               return;
            }
            // A value that is not a Double makes the cast throw, and the catch puts back the
            // previous weight so the row is unchanged.
            double old_value = mycontrasts[row];
            try
            {
               mycontrasts[row] = ((Double)v).doubleValue();
            }
            catch( Exception e )
            {
               mycontrasts[row] = old_value;
            }
         }
      });

      jscrollpane = new JScrollPane( jtable );
      
      Box b = new Box( BoxLayout.Y_AXIS );
      b.add( jscrollpane );
      JPanel p = new JPanel();
      p.setLayout( new FlowLayout() );
      // "-" shifts the weights up one row and "+" shifts them down one row, both wrapping around;
      // see Retreater and Advancer.
      JButton button = new JButton( "-" );
      button.addActionListener( new Retreater() );
      p.add( button );

      button = new JButton( "+" );
      button.addActionListener( new Advancer() );
      p.add( button );

      // Apply only reruns makeItSo, so weights already typed into the table take effect without
      // any other change.
      button = new JButton( "Apply" );
      button.addActionListener( new Applier() );
      p.add( button );      
      
      b.add( p );
      add( b );      

      // Places the frame just to the right of the tracer window, at a fixed vertical position.
      setLocation( mt.getWidth() + 1, 513 );
      pack();

      setVisible( true );
      
   }
   
   //-----------------------------------------------------------
   
   public void setGraphFrame( GraphFrame gf )
   {
      // Until this is called, makeItSo updates only this frame and the tracer.
      graphFrame = gf;
   }
   
   //-----------------------------------------------------------  

   public void deltaAt( int offset )
   {
     // An offset at or past the row count returns at once, leaving every weight and the display
     // unchanged.
     if( offset >= mycontrasts.length )
     {
        return;
     }
     
     // Every row is first set to 0 and then the chosen row to 1, so with five images and offset 2
     // the weights become 0, 0, 1, 0, 0.
     for(int i=0;i<mycontrasts.length;i++)
     {
       Double n = new Double(0);
       jtable.setValueAt( n, i, 1 ); // 1 is the contrast column
     }
     
     Double n = new Double(1);
     jtable.setValueAt( n, offset, 1 );
     
     JScrollBar jscrollbar = jscrollpane.getVerticalScrollBar();
     if( jscrollbar != null )
     {
        BoundedRangeModel brm = jscrollbar.getModel();
        // Scrolls toward the chosen row by giving each row an equal integer share of the scroll
        // range: a range of 1000 over 20 rows is 50 per row, so offset 3 scrolls to 150.
        jscrollbar.setValue( offset * 
                                ((brm.getMaximum()-brm.getMinimum())
                                              /mycontrasts.length) );
     }

     makeItSo();

   }
  
   //---------------------------------
   
   public void cycle()
   {
      // Fourteen weights in a fixed pattern of four zeros, three -1s, four zeros and three +1s,
      // which sum to zero.
      double[] factors = { 0.0, 0.0, 0.0, 0.0, -1.0, -1.0, -1.0, 0.0, 0.0, 0.0, 0.0, 1.0, 1.0, 1.0 };

      // Integer division: with 30 images numCycles is 2, rows 0 to 27 get the pattern twice and
      // rows 28 and 29 get 0 from the remainder loop; with fewer than 14 images numCycles is 0 and
      // no weight changes before makeItSo.
      int numCycles = mycontrasts.length/factors.length;
      for( int k = 0; k < numCycles; k++ )
      {
         for( int i = 0; i < factors.length; i++ )
         {
            Double n = new Double( factors[i] );
            jtable.setValueAt( n, k*factors.length + i, 1 );
         }
         
         // Zeroes the rows left after the last full pattern, from numCycles*14 to the end; every
         // pass of the outer loop writes the same rows with the same value.
         for( int i = 0; i < mycontrasts.length%factors.length; i++ )
         {
            Double n = new Double( 0 );
            jtable.setValueAt( n, numCycles*factors.length + i, 1 );
         }
      }
      
      makeItSo();
   }

   //---------------------------------

   public void invert()
   {
      for( int i=0;i<mycontrasts.length;i++)
      {
         // Values are read back through the table, which returns the Double the model builds, so
         // the cast holds for every row.
         Object o = jtable.getValueAt( i, 1 );
         Double n = new Double( ((Double)(o)).doubleValue()  *  -1.0 );
         jtable.setValueAt( n, i, 1 );
      }
      
      makeItSo();

   }
  
   //---------------------------------
   
   public void mean()
   {
      // Each weight becomes 1/n, so four images each get 0.25 and the weights sum to 1.
      Double d = new Double( 1/(double) mycontrasts.length );      
      for( int i = 0; i < mycontrasts.length; i++ )
      {
         jtable.setValueAt( d, i, 1 );
      }
      
      makeItSo();

   }
  
   //---------------------------------
   
   private void makeItSo()
   {
      // Repaints this frame, then has the tracer recompute its contrast, then redraws the graph
      // frame if one has been set; every action in this frame that changes or applies weights ends
      // with this call.
      repaint();
      tracer.recomputeContrast();

      if( graphFrame !=  null )
      {
         graphFrame.repanel();
      }
      
   }
  
   //---------------------------------
   
   class Advancer implements ActionListener
   {
      public void actionPerformed( ActionEvent e )
      {
         // Rotates the weights down one row with wraparound: the last value is saved, each row
         // takes the one above from the bottom up, and the saved value lands in row 0, where the
         // loop leaves i; 1, 2, 3 becomes 3, 1, 2.
         Object to_end = jtable.getValueAt( mycontrasts.length-1, 1 );
         int i;
         for( i = mycontrasts.length-1; i > 0; i-- )
         {
            jtable.setValueAt( jtable.getValueAt( i-1, 1 ), i, 1 );
         }
         jtable.setValueAt( to_end, i, 1 );
         
         makeItSo();
      }
   }

   //---------------------------------

   class Retreater implements ActionListener
   {
      public void actionPerformed( ActionEvent e )
      {
         // Rotates the weights up one row with wraparound: row 0 is saved, each row takes the one
         // below from the top down, and the saved value lands in the last row, where the loop
         // leaves i; 1, 2, 3 becomes 2, 3, 1.
         Object to_end = jtable.getValueAt( 0, 1 );
         int i;
         for( i = 0; i < mycontrasts.length-1; i++ )
         {
            jtable.setValueAt( jtable.getValueAt( i+1, 1 ), i, 1 );
         }
         jtable.setValueAt( to_end, i, 1 );
         
         makeItSo();
      }
   }

   //---------------------------------

   class Applier implements ActionListener
   {
      public void actionPerformed( ActionEvent e )
      {
         makeItSo();
      }      
   }
   
   //---------------------------------

   static Class loadClass( String name )
   {
      try
      {
         // A missing class is turned into NoClassDefFoundError, an Error, so callers need no
         // checked-exception handling.
         return( Class.forName( name ));
      }
      catch( ClassNotFoundException e )
      {
         throw new NoClassDefFoundError( e.getMessage() );
      }
   }
   static Class integerClass;
   static Class doubleClass;
   static Class stringClass;    
  
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   
  class ListLoader implements ActionListener
  {
      public void actionPerformed( ActionEvent e ) 
      {
          JFileChooser chooser;
          // The chooser starts at this frame's last file, else the last file any frame used, else
          // the working directory.
          if ( currentFile == null ) 
          {
              if ( mostRecentlyLoadedFile == null ) 
              {
                  chooser = new JFileChooser( System.getProperty( "user.dir" ));
              } 
              else 
              {
                  chooser = new JFileChooser( mostRecentlyLoadedFile );
              }
          } 
          else 
          {
              chooser = new JFileChooser( currentFile );
          }

          // The dialog is modal; any result but APPROVE_OPTION, such as Cancel, leaves the weights
          // and remembered files as they were.
          int returnVal = chooser.showOpenDialog( thisthis );
          
          if( returnVal == JFileChooser.APPROVE_OPTION ) 
          {
              try 
              {
                  // The reader is opened before currentFile is updated, so a file that cannot be
                  // opened throws into the catch with the remembered files untouched.
                  FileReader freader = new FileReader( chooser.getSelectedFile() );

                  currentFile = chooser.getSelectedFile();
                  mostRecentlyLoadedFile = currentFile;
                  // Parser state: nargs is 1 while a number sits in elbow not yet stored, because
                  // a following exponent word may still scale it; ji is the next row to fill.
                  int nargs = 0;
                  double elbow = 1;
                  
                  StreamTokenizer stoken = new StreamTokenizer( freader );
                  boolean newone = true;
                  // Set after a bare "e" or "E" word, so the next number is taken as the exponent
                  // of elbow.
                  boolean ibegin = false;
                  int it = 0;
                  int ji = 0;
                  // Stops once every row has a value, so extra numbers in the file are never read;
                  // if the file runs short, rows past the last value keep their old weights.
                  while( ji < mycontrasts.length )
                  {
                  
                     if( newone )
                     {
                      
                        // get the next token
                        it = stoken.nextToken();
                     }


                     // check if we have reached the end of
                     // the file.
                     if( it == StreamTokenizer.TT_EOF )
                     {
                        // A number still pending at end of file is stored before leaving the loop.
                        if( nargs == 1 )
                        {
                          jtable.setValueAt( new Double(elbow), ji, 1 );
                          ji++;
                        }

                        break;

                     }

                     if( it == StreamTokenizer.TT_NUMBER )
                     {
                        if( ibegin )
                        {
                           ibegin = false;
                           
                           // the previous token was a 
                           // standalone exponent marker.
                           
                           int iv = (int)stoken.nval;
                           // Scales the pending value by ten to the power iv. StreamTokenizer does
                           // not treat '+' as part of a number, so "2.5E+3" arrives as 2.5, the
                           // word E, an ordinary '+' token that no branch handles, then 3, which
                           // stores 2500 for that row.
                           if( iv != 0 )
                           {
                              if( iv < 0 )
                              {
                                 iv = iv*-1;
                                 int one = 1;

                                 for( int ij = 0; ij < iv; ij++ )
                                 {
                                    one = one*10;
                                 }
                                 
                                 elbow = elbow/(double)one;
                              }
                              else
                              {
                                 int one = 1;
                                 for( int ij = 0; ij < iv; ij++ )
                                 {
                                    one = one*10;
                                 }
                                 elbow = elbow*(double)one;

                              }
                           }
                           jtable.setValueAt( new Double(elbow), ji, 1 );
                           ji++;
                           nargs = 0;
                        }
                        else
                        {
                           // A second plain number means the first had no exponent, so the pending
                           // value is stored and the new one becomes pending; "0.5 0.25" stores
                           // 0.5 and keeps 0.25 waiting.
                           if( nargs == 1 )
                           {
                              // store the pending value and keep the new one
                              jtable.setValueAt( new Double(elbow), ji, 1 );
                              ji++;
                              elbow = stoken.nval;
                           }
                           else
                           {
                              elbow = stoken.nval;
                              nargs = 1;
                           }
                        }
                     }
                     else if( it == StreamTokenizer.TT_WORD )
                     {
                        
                        // Once a word has started, StreamTokenizer keeps digits and '-' in it, so
                        // "1.5e-3" arrives as the number 1.5 followed by the word "e-3".
                        String str = stoken.sval;
                        
                        // if the first character of this word is 
                        //  [Ee] then its an exponent
                        
                        if( str.startsWith( "e" ) ||
                            str.startsWith( "E" ) )
                        {
                           if( str.length() == 1 )
                           {
                              ibegin = true;
                           }
                           else
                           {
                              // The digits after the letter are the exponent: "e-3" gives -3 and
                              // divides 1.5 by 1000 to store 0.0015. A word such as "end" makes
                              // parseInt throw, which ends the load through the catch below.
                              int ie = 
                                 Integer.parseInt(str.substring(1));
                              
                              if( ie != 0 )
                              {
                                 if( ie < 0 )
                                 {
                                    ie = ie*-1;
                                    double mult = 1;
                                    for( int ip = 0; ip < ie;ip++ )
                                    {
                                       mult = mult*10;
                                    }
                                    elbow = elbow/mult;
                                 }
                                 else
                                 {
                                    double mult = 1;
                                    for( int ip = 0; ip < ie;ip++ )
                                    {
                                       mult = mult*10;
                                    }
                                    elbow = elbow*mult;
                                 }
                              }

                              // The scaled value is stored at once and nothing is left pending.
                              jtable.setValueAt( new Double(elbow), ji, 1 );
                              ji++;
                              nargs = 0;
                           }
                        }
                        // other words are skipped
                    }
                }
                  // Any exception skips close and makeItSo and is reported. Rows stored before the
                  // exception keep their new values.
                  freader.close();
                  // Only a load that reaches the end of the file or fills every row gets here and
                  // applies the new weights.
                  makeItSo();
               }
               catch( Exception ioe )
               {
                  JOptionPane.showMessageDialog( thisthis, "The contrasts were not loaded:\n" + ioe.getMessage() );
               }
           }
       }
   }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   
   
   class ListSaver implements ActionListener 
   {
      public void actionPerformed( ActionEvent e ) 
      {
          JFileChooser chooser;

          // Starts in the same place as the load chooser, so the default is to save next to the
          // last file used.
          if ( currentFile == null ) 
          {
              if ( mostRecentlyLoadedFile == null ) 
              {
                  chooser = new JFileChooser( System.getProperty( "user.dir" ));
              } 
              else 
              {
                  chooser = new JFileChooser( mostRecentlyLoadedFile );
              }
          } 
          else 
          {
              chooser = new JFileChooser( currentFile );
          }

          int returnVal = chooser.showSaveDialog( thisthis );
          if( returnVal == JFileChooser.APPROVE_OPTION ) 
          { 
              try 
              {
                  // FileWriter creates the file or overwrites an existing one.
                  FileWriter fwriter = new FileWriter( chooser.getSelectedFile() );
                  currentFile = chooser.getSelectedFile();
                  mostRecentlyLoadedFile = currentFile;                  
                  int i = 0;
                  
                  for( i = 0; i < mycontrasts.length; i++ ) 
                  {
                      // Each weight is written by Double.toString on its own line; very small or
                      // large values come out as, for example, 1.0E-4, which the loader reads back
                      // as 1.0 and the word E-4.
                      Double n = (Double) jtable.getValueAt( i, 1 );
                      fwriter.write( n.toString() + "\n" );
                  }


                  fwriter.close();
              } catch( Exception ioe ) 
              {
                  JOptionPane.showMessageDialog( thisthis, "The contrasts were not saved:\n" + ioe.getMessage() );
              }
          }
      }
  }
}
