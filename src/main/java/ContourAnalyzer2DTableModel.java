/*
 * Presents per-structure contour measurements as a ten-column Swing table. Row names come from the
 * structure-name list for the current orientation, and every other cell is read from a flat array
 * that holds ten values per row.
 */
import javax.swing.table.AbstractTableModel;

@SuppressWarnings("unchecked")
class ContourAnalyzer2DTableModel extends AbstractTableModel{
	private final double values[];
	private final MultiTracer.ContourAnalyzer2D analyzer;
	ContourAnalyzer2DTableModel(MultiTracer.ContourAnalyzer2D analyzer, double v[]){this.analyzer=analyzer;values=v;}
	public int getColumnCount(){return 10;}
	/**
	 * Integer division picks the list, so orientations 0 and 1 share list 0, and orientations 2
	 * and 3 share list 1.
	 */
	public int getRowCount(){return (analyzer.images.structureNames[analyzer.images.orientation/2].length);}
	public Object getValueAt(int rowIndex, int columnIndex){
		if(columnIndex==0){
			return analyzer.images.structureNames[analyzer.images.orientation/2][rowIndex];
		}
		else{
			// Row 2, column 3 reads index 23; slot 0 of each block of ten is never read.
			return new Double(values[columnIndex+rowIndex*10]);
		}
	}
	public Class getColumnClass(int c){if(c==0){return String.class;}else{ return Double.class;}}
	public String getColumnName(int c){
		switch(c){
			case 0: return "Structure";
			case 1: return "Area";
			case 2: return "Open Length";
			case 3: return "Closed Length";
			case 4: return "X Min";
			case 5: return "Y MIn";
			case 6: return "Z Min";
			case 7: return "X Max";
			case 8: return "Y Max";
			case 9: return "Z Max";
			default: return "";
			}
	}
}
