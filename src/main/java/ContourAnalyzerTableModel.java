/*
 * Presents volume and bounding-box results for every structure as a ten-column Swing table. Its
 * rows run through the three structure-name lists back to back. Column 0 maps a row number back to
 * its list, and the other columns read a flat array that holds ten values per row.
 */
import javax.swing.table.AbstractTableModel;

@SuppressWarnings("unchecked")
class ContourAnalyzerTableModel extends AbstractTableModel{
	private final double values[];
	private final MultiTracer.ContourAnalyzer analyzer;
	ContourAnalyzerTableModel(MultiTracer.ContourAnalyzer analyzer, double v[]){this.analyzer=analyzer;values=v;}
	public int getColumnCount(){return 10;}
	public int getRowCount(){return (analyzer.images.structureNames[0].length+analyzer.images.structureNames[1].length
									+analyzer.images.structureNames[2].length);}
	public Object getValueAt(int rowIndex, int columnIndex){
		if(columnIndex==0){
			// With lists of lengths 3 and 4, row 8 falls in list 2 at index 8-3-4=1, and row 5
			// falls in list 1 at index 2.
			if(rowIndex>=analyzer.images.structureNames[0].length+analyzer.images.structureNames[1].length){
				return analyzer.images.structureNames[2][rowIndex-analyzer.images.structureNames[0].length-analyzer.images.structureNames[1].length];
			}
			else if(rowIndex>=analyzer.images.structureNames[0].length){
				return analyzer.images.structureNames[1][rowIndex-analyzer.images.structureNames[0].length];
			}
			else{
				return analyzer.images.structureNames[0][rowIndex];
			}
		}
		else{
			// The same running row number indexes the array, so row 8, column 2 reads index 82.
			return new Double(values[columnIndex+rowIndex*10]);
		}
	}
	public Class getColumnClass(int c){if(c==0){return String.class;}else{ return Double.class;}}
	public String getColumnName(int c){
		switch(c){
			case 0: return "Structure";
			case 1: return "Classic Vol";
			case 2: return "Trap Vol";
			case 3: return "Frust Vol";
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
