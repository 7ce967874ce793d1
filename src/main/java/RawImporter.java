import ij.ImagePlus;
import ij.io.FileInfo;
import ij.io.FileOpener;
import ij.io.ImportDialog;

import java.io.File;

/**
 * DataVolumes' default ImageJ import class: reads a headerless raw volume, asking its layout
 * (type, size, offset, byte order) with ImageJ's raw-import dialog.
 */
public class RawImporter {
	private final File file;

	public RawImporter(String path) {
		file = new File(path);
	}

	/** The volume, or null when the dialog is cancelled or the file cannot be read. */
	public ImagePlus getImagePlus() {
		String directory = file.getAbsoluteFile().getParent();
		// The absolute file is used so a bare file name still has a parent directory.
		FileInfo fi = new ImportDialog(file.getName(), directory + File.separator).getFileInfo();
		// The dialog gives null when cancelled.
		if(fi == null)
			return null;
		return new FileOpener(fi).openImage();
	}
}
