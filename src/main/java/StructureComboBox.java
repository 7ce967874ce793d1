/*
 * Shows the structure names of the current orientation group in an editable combo box, with a
 * colour swatch beside the text, and keeps three parallel tables of names, colours and UCF files
 * in step with it. The row of each table is chosen by multiTracer.orientation/2. Picking a listed
 * name tells the MultiTracer and recolours the swatch. Typing text that matches no item renames
 * the current entry, and the add dialog appends a new one. Both paths check the name by deriving a
 * .ucf file path from it, and both end with reformat, which rebuilds the item list while
 * updatingStructureNames is set.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicComboBoxEditor;

public class StructureComboBox extends JComboBox {
    // fields =================================================================================================
    //-----------------------------------------------------------------------------------------
    private boolean updatingStructureNames = false;
    /**
     * Indexed [orientation/2][entry]. The three tables must keep equal row lengths, because
     * addStructureName and the lookups use one index for all of them. The outer arrays are the
     * ones handed in, so row replacements are visible to whoever passed them.
     */
    private String[][] structureNames;
    private Color[][] structureColors;
    private File[][] ucfFiles;
    private MultiTracer multiTracer;
    private StructureNameAdder structureNameAdder;
    /**
     * Scratch result of the last getExportableUcfFile or isStructureNameUsable call;
     * addStructureName and modifyStructureName read it right after validating.
     */
    private File testUcfFile = null;
    private final JPanel colorPanel = new JPanel();
    /**
     * One of the CLOBBER_ constants; it decides what getExportableUcfFile does when the derived
     * file already exists.
     */
    private int clobber = CLOBBER_DENY;
    /**
     * Last index passed to setSelectedIndex or chosen from the list; it is returned while the
     * editor holds text that matches no item and the model reports -1.
     */
    private int theShadowIndex;
    /**
     * Raw model index from the latest getSelectedIndex call; StructureItemer reads it to tell a
     * list choice (>= 0) from typed text (-1).
     */
    private int theAllegedIndex=0;
    private StructureItemer structureItemer = new StructureItemer();
    
    static final int CLOBBER_DENY = 0;
    static final int CLOBBER_ALLOW = 1;
    static final int CLOBBER_ASK = 2;
    
    //constructor ==================================================================================
    //----------------------------------------------------------------------------------------------
    StructureComboBox(MultiTracer j, String[][] inputStructureNames, Color[][] inputStructureColors,
    File[][] inputUcfFiles) {
        // The model starts with the current orientation's names, the same row that reformat
        // rebuilds from later.
        super(inputStructureNames[j.orientation/2]);
        // A heavyweight popup can draw over heavyweight components in the window, which a
        // lightweight one cannot.
        setLightWeightPopupEnabled(false);
        
        //adust the color of the JComboBox
        setEditor(new StructureComboBoxEditor(this));
        // Editable so a name can be typed over, which StructureItemer treats as a rename.
        setEditable(true);
        multiTracer = j;
        structureNames = inputStructureNames;
        structureColors = inputStructureColors;
        ucfFiles = inputUcfFiles;
        addItemListener(structureItemer);
        // Colours the swatch for the initial selection once the tables are in place.
        touchColor();
    }
    
    //methods ====================================================================================
    //-----------------------------------------------------------------------------------------
    public void setClobber(int newValue){
        // Any other value is ignored and the previous setting stays.
        if(newValue==CLOBBER_DENY || newValue==CLOBBER_ALLOW || newValue==CLOBBER_ASK)
        clobber = newValue;
    }
    
    //-----------------------------------------------------------------------------------------
    public int getClobber(){
        return clobber;
    }
    
    //-----------------------------------------------------------------------------------------
    public ActionListener getStructureNameAdder(){
        // Created on first use and reused, so every caller gets the same listener.
        if(structureNameAdder==null)
        structureNameAdder = new StructureNameAdder();
        return structureNameAdder;
    }
    
    //-----------------------------------------------------------------------------------------
    public void setStructures(String[][] inputStructureNames, Color[][] inputStructureColors,
    File[][] inputUcfFiles) {
        structureNames = inputStructureNames;
        structureColors = inputStructureColors;
        ucfFiles = inputUcfFiles;
        // Only the swatch is updated here; the item list keeps its old names until reformat is
        // called.
        touchColor();
    }
    
    //-----------------------------------------------------------------------------------------
    public void reformat() {
        updatingStructureNames = true;
        
        // Captured before removeAllItems, which clears the model selection.
        int index = getSelectedIndex();
        removeAllItems();
        for(int i=0;i<structureNames[multiTracer.orientation/2].length;++i){
            addItem(structureNames[multiTracer.orientation/2][i]);
        }
        // Clamps a lost or out-of-range selection to the last entry: with 3 names and a saved
        // index of 5, entry 2 is selected.
        if(index>=getItemCount() || index < 0)
        index=getItemCount()-1;
        setSelectedIndex(index);
        colorPanel.setBackground(structureColors[multiTracer.orientation/2][index]);
        updatingStructureNames = false;
    }
    
    //-----------------------------------------------------------------------------------------	
    public int getSelectedIndex() {
        // Side effect: records the raw value for StructureItemer, so the listener must call this
        // method before reading theAllegedIndex.
        theAllegedIndex = super.getSelectedIndex();
        
        if(theAllegedIndex != -1) { // there is a real, valid index
            return theAllegedIndex; // because user chosen or reformatted
        }
        
        else { // there isn't a real, valid index
            return theShadowIndex; // go get the index we shadowed to theShadowIndex
        }
    }
    
    //-----------------------------------------------------------------------------------------	
    public void setSelectedIndex(int index) {
        theShadowIndex = index; // take note what you be when we're not looking
        super.setSelectedIndex(index);
    }

    //------------------------------------------------------------------------------------------
    public void touchColor(){
        // Needs a valid selection; an index outside the row throws ArrayIndexOutOfBoundsException.
        Color c = structureColors[multiTracer.orientation/2][getSelectedIndex()];
        colorPanel.setBackground(c);
    }
    
    //-------------------------------------------------------------------------------------------
    public void incrementStructure(){
        int n = getItemCount();
        if(n==0) return;
        int index = getSelectedIndex();
        // Wraps past the end: with 4 items, index 3 moves to 0. Selecting fires the item listener,
        // which applies the new structure.
        index = (index+1)%n;
        setSelectedIndex(index);
    }
    
    // inner classes =============================================================================
    //-------------------------------------------------------------------------------------------	
    class StructureNameAdder implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            String newStructureName = JOptionPane.showInputDialog("Structure Name:");
            // Cancel returns null and adds nothing.
            if(newStructureName != null)
            addStructureName(newStructureName);
        }
    }
    
    //-------------------------------------------------------------------------------------------	
    class StructureItemer implements ItemListener{
        public void itemStateChanged(ItemEvent e){
            // Must run first: it refreshes theAllegedIndex, which decides the branch below.
            int index = getSelectedIndex(); //index is the NEW index chosen by user
            
            if(theAllegedIndex >= 0) { // a user is messing with the axual combo box values
                // List events fired by reformat arrive here with the flag set and do nothing.
                if(!updatingStructureNames) {
                    theShadowIndex = index; // remember what you are
                    multiTracer.adaptToStructureSelection(index); //adjust a bunch of things
                    colorPanel.setBackground(structureColors[multiTracer.orientation/2][index]);
                    return; // don't attempt modifyStructureName
                }
            }
            else { // the program is jumping index values to and fro in combo box
                //it's probably because the ItemListener is trying to respond to a floating value
                if(updatingStructureNames) return;
                
                // Guarded so the selection changes made by the reformat inside modifyStructureName
                // do not start another rename.
                updatingStructureNames=true;
                modifyStructureName();
                updatingStructureNames=false;
            }
        } //end itemStateChanged
    } //end inner class
    
    //------------------------------------------------------------------------------------------
    public boolean addStructureName(String newName){
        // Also sets testUcfFile, which the new entry takes below.
        if(! isStructureNameUsable(newName, -1))
        return false;
        
        // One slot longer than the current row; the row length is taken to equal the item count.
        int m = getItemCount()+1;
        String[] newStructureNames = new String[m];
        Color[] newStructureColors = new Color[m];
        File[] newUcfFiles = new File[m];
        
        int i;
        for(i=0; i<m-1; ++i) {
            newStructureNames[i] = structureNames[multiTracer.orientation/2][i];
            newStructureColors[i] = structureColors[multiTracer.orientation/2][i];
            newUcfFiles[i] = ucfFiles[multiTracer.orientation/2][i];
        }
        
        newStructureNames[i] = newName;
        newStructureColors[i]=Color.red; // change later
        // testUcfFile was just set by isStructureNameUsable: the exportable file, or null when the
        // name contains "unexportable".
        newUcfFiles[i] = testUcfFile;
        // Only this orientation's row is swapped in the outer arrays; the other orientations are
        // untouched.
        structureNames[multiTracer.orientation/2] = newStructureNames;
        structureColors[multiTracer.orientation/2] = newStructureColors;
        ucfFiles[multiTracer.orientation/2] = newUcfFiles;
        
        // Rebuilds the items from the new row and keeps the old selection.
        reformat();
        
        // Selecting the new last item fires the item listener outside the update guard, so the
        // MultiTracer adapts to the new structure.
        setSelectedIndex(getItemCount()-1);
        return true;
    }
    
    //------------------------------------------------------------------------------------------
    public File getExportableUcfFile(String structureDotName){
        
        // Names containing "unexportable", and empty names, get no file.
        if(structureDotName.indexOf("unexportable")!=-1) {
            return null;
        }
        
        if(structureDotName.length()==0){
            return null;
        }
        
        // Example: "Left hand!!" loses its trailing "!!", and its space becomes '_', giving
        // Left_hand.ucf. Slashes and dots are kept, so a name can point into a subdirectory.
        StringBuffer sb = new StringBuffer(structureDotName);
        int i = sb.length()-1;
        // Strips trailing characters that are not letters or digits; i always marks the current
        // last index.
        while(! Character.isLetterOrDigit(sb.charAt(i))){
            sb.deleteCharAt(i);
            if(i==0) {
                // structureDotName contained no letters or digits
                return null;
            }
            --i;
        }
        for(; i>=0; --i){
            if(! Character.isLetterOrDigit(sb.charAt(i))
            && (sb.charAt(i) != '/')
            && (sb.charAt(i) != '.') ){
                sb.setCharAt(i, '_');
            }
        }
        String fileName = sb.toString();
        if(!fileName.endsWith(".ucf")){
            fileName = fileName+".ucf";
        }
        testUcfFile = new File(fileName);
        
        try{
            // Relative names resolve against the working directory; the canonical form lets the
            // duplicate check in isStructureNameUsable match paths written differently.
            testUcfFile = testUcfFile.getCanonicalFile();
            if(testUcfFile.exists()){
                // With CLOBBER_DENY an existing file is refused; with CLOBBER_ALLOW it is accepted
                // without asking.
                if(clobber==CLOBBER_DENY) return null;
                else if(clobber==CLOBBER_ASK){
                    int value = JOptionPane.showConfirmDialog(
                        null,
                        "The file:\n" + testUcfFile.getAbsolutePath()
                        + "\n" + "already exists. Okay to overwrite?", "UCF File Name Problem",
                        JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE
                    );
                    if(value != JOptionPane.YES_OPTION) return null;
                }
            }
            else{
                // probe that the file can be created, then remove it again
                if(! testUcfFile.createNewFile()){
                    // createNewFile returns false when the file exists by now, so the name is
                    // refused.
                    testUcfFile = null;
                    return null;
                }
                // The probe file is removed again, so nothing stays on disk from validation alone.
                testUcfFile.delete();
            }
        }
        catch(IOException e){
            // Covers failures to build the canonical path and paths that cannot be created, such
            // as one in a missing directory.
            testUcfFile = null;
            return null;
        }
        return testUcfFile;
    }    
    
    //--------------------------------------------------------------------------------------------
    private boolean isStructureNameUsable(String testName, int renamedIndex){
        // Unexportable names skip the file and duplicate checks, and get no file.
        if(testName.indexOf("unexportable")!=-1){
            testUcfFile = null;
            return true;
        }
        
        // Every validation resets the policy to asking, overriding any earlier setClobber.
        setClobber(CLOBBER_ASK);
        
        if(getExportableUcfFile(testName)==null){
            return false;
        }
                
        // Checks every orientation, so no two structures anywhere may share a file.
        for(int i=0; i<ucfFiles.length; ++i){
            for(int j=0; j<ucfFiles[i].length; ++j){
                // The entry being renamed may keep its own file; a new entry has none (-1).
                if(i==multiTracer.orientation/2
                && j==renamedIndex) continue;
                if(ucfFiles[i][j]==null) continue;
                // File.compareTo compares path names, not file contents.
                if((testUcfFile).compareTo(ucfFiles[i][j])==0){
                    return false;
                }
            }
        }
        return true;
    }
    
    //--------------------------------------------------------------------------------------------
    void modifyStructureName(){
        // In an editable box this is the typed text; getSelectedIndex then returns the shadowed
        // index of the entry being renamed.
        String newName = (String)getSelectedItem();
            if(! isStructureNameUsable(newName, getSelectedIndex())){
                // Rebuilding from the unchanged names puts the old name back in the editor.
                reformat();
                return;
            }
            // The colour stays; only the name and its file change.
            structureNames[multiTracer.orientation/2][getSelectedIndex()] = newName;
            ucfFiles[multiTracer.orientation/2][getSelectedIndex()] = testUcfFile;
        reformat();
    }
    
    //---------------------------------------------------------------------------------------------
    static class StructureComboBoxEditor extends BasicComboBoxEditor{
        
        // fields ===============================================================================
        //-----------------------------------------------------------------------------------------
        Box editorPanel;
        JPanel spacerPanel;
        private final StructureComboBox combo;
        
        // constructor ==========================================================================
        //-----------------------------------------------------------------------------------------	
        StructureComboBoxEditor(StructureComboBox comboBox){
            combo = comboBox;
            // extra spacer to move color panel far left
            editorPanel = Box.createHorizontalBox();
            spacerPanel = new JPanel();
            
            // color panel
            combo.colorPanel.setSize(12,12);
            combo.colorPanel.setPreferredSize(new Dimension(12, 12));
            spacerPanel.add(combo.colorPanel);
            spacerPanel.setBackground(Color.white);
        }
        
        //-----------------------------------------------------------------------------------------	
        public Component getEditorComponent(){
            Component component = super.getEditorComponent();
            
            // setEditor runs in the outer constructor before structureColors and multiTracer are
            // assigned, so any call made then skips the recolour.
            if(combo.structureColors != null){
                combo.colorPanel.setBackground(combo.structureColors[combo.multiTracer.orientation/2][combo.getSelectedIndex()]);
            }
            // Adding a component already in the Box moves it rather than duplicating it, so
            // repeated calls keep the same two children.
            editorPanel.add(spacerPanel);
            editorPanel.add(component);
            return editorPanel;
        }
    }// end of inner static class

}
