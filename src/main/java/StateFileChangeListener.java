/*
 * Previews a saved state file in the chooser by reading its leading version number and image name,
 * plus a person name for versions above 3.0, into three text fields. The object stream rejects any
 * class descriptor other than String and every proxy descriptor with InvalidClassException. When
 * nothing is selected or a read fails, all three fields are cleared.
 */
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import javax.swing.JFileChooser;
import javax.swing.JTextField;

class StateFileChangeListener implements PropertyChangeListener {
	private final MultiTracer.StateAdder stateAdder;
	private final JFileChooser chooser;
	private final JTextField versionField, imageField, personField;
	
	StateFileChangeListener(MultiTracer.StateAdder adder, JFileChooser chooser, JTextField versionField, 
			JTextField imageField, JTextField personField) {
		this.stateAdder = adder;
		this.chooser=chooser;
		this.versionField=versionField;
		this.imageField=imageField;
		this.personField=personField;
	}

	public void propertyChange(PropertyChangeEvent e) {
		if(chooser.getSelectedFile() !=null){
			try(FileInputStream inStream = new FileInputStream(chooser.getSelectedFile());
				ObjectInputStream s = new ObjectInputStream(inStream){
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						if(!String.class.getName().equals(desc.getName())){
							throw new InvalidClassException(desc.getName(), "unexpected class in state file header");
						}
						return super.resolveClass(desc);
					}
					protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
						throw new InvalidClassException("unexpected proxy class in state file header");
					}
				}){
				double version = s.readDouble();
				versionField.setText(Double.toString(version));
				imageField.setText((String)s.readObject());
				// Files at version 3.0 or below carry no person name, so the field is emptied
				// instead of reading further.
				if(version>3.0){
					personField.setText((String)s.readObject());
				}
				else{
					personField.setText("");
				}
			}
			catch(Exception ex){
				// Failures, including a rejected class, are swallowed without output and leave
				// blank fields.
				versionField.setText("");
				imageField.setText("");
				personField.setText("");
			}
		}
		else{
			versionField.setText("");
			imageField.setText("");
			personField.setText("");
		}
	}
}
