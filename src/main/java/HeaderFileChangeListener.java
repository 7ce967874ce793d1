/*
 * Fills seven text fields with an image header's dimensions, voxel sizes and bit depth whenever
 * the file chooser fires a property change. A path ending in .mnc or .minc is read through
 * MincWrapper. Any other path has its extension cut off, and the rest is passed to Header2. When
 * nothing is selected or reading fails, every field is blanked, so stale values from an earlier
 * file never remain.
 */
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JFileChooser;
import javax.swing.JTextField;

@SuppressWarnings("unused")
class HeaderFileChangeListener implements PropertyChangeListener {
	private final MultiTracer.ChooserHeaderPanel panel;
	private final JFileChooser chooser;
	private final JTextField xdimField, ydimField, zdimField, xsizeField, ysizeField, zsizeField, bitsField;
	
	HeaderFileChangeListener(MultiTracer.ChooserHeaderPanel panel, JFileChooser chooser, 
			JTextField xdimField,
			JTextField ydimField,
			JTextField zdimField,
			JTextField xsizeField,
			JTextField ysizeField,
			JTextField zsizeField, 
			JTextField bitsField) {
		this.panel=panel;
		this.chooser=chooser;
		this.xdimField=xdimField;
		this.ydimField=ydimField;
		this.zdimField=zdimField;
		this.xsizeField=xsizeField;
		this.ysizeField=ysizeField;
		this.zsizeField=zsizeField;
		this.bitsField=bitsField;
	}
	public void propertyChange(PropertyChangeEvent e) {
		if(chooser.getSelectedFile() !=null){
			try{
				boolean isMinc=false;
				Header2 h=null;
				String path = chooser.getSelectedFile().getPath();
				if(path.endsWith(".mnc"))
					isMinc=true;
				if(path.endsWith(".minc"))
					isMinc=true;
				if(isMinc){
					h=MincWrapper.getHeader(path);			
				}
				else{
					// strip the 4-char extension, or 7 chars for a gzipped file
					int offset=4;
					String s;
					// For example, scan.img.gz loses 7 characters to give scan, the same base name
					// that scan.img yields.
					if(path.endsWith(".gz"))
						offset = 7;
					s = path.substring(0, path.length()-offset);
					h = new Header2(s);
				}
				xdimField.setText(Short.toString(h.x_dim));
				ydimField.setText(Short.toString(h.y_dim));
				zdimField.setText(Short.toString(h.z_dim));
				xsizeField.setText(Float.toString(h.x_size));
				// Resetting the caret keeps the start of a long float string visible in a narrow
				// field.
				xsizeField.setCaretPosition(0);
				ysizeField.setText(Float.toString(h.y_size));
				ysizeField.setCaretPosition(0);
				zsizeField.setText(Float.toString(h.z_size));
				zsizeField.setCaretPosition(0);
				bitsField.setText(Short.toString(h.bits));
			}
			catch(Exception ex){
				// Any exception from reading the header, or from a path too short to trim, is
				// printed here and clears the fields instead of escaping the chooser.
				System.out.println(ex);
				xdimField.setText("");
				ydimField.setText("");
				zdimField.setText("");
				xsizeField.setText("");
				ysizeField.setText("");
				zsizeField.setText("");
				bitsField.setText("");
			}
		}
		else{
			xdimField.setText("");
			ydimField.setText("");
			zdimField.setText("");
			xsizeField.setText("");
			ysizeField.setText("");
			zsizeField.setText("");
			bitsField.setText("");
		}
	}
}
