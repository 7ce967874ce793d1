/*
 * Accepts directories and any file whose path ends in the given extension, plus that name with
 * ".gz" added when allowGzip is set; a null extension accepts everything.
 */
import java.io.File;

import javax.swing.filechooser.FileFilter;

class ExtensionFileFilter extends FileFilter {

    String extension;
    String description;
    boolean allowGzip;

    ExtensionFileFilter( String s, String a, boolean b ) {
        extension = s;
        description = a;
        allowGzip = b;
    }

    public boolean accept( File file ) {

        if ( extension == null )
            return true;

        if ( file.isDirectory() )
            return true;

        // The match is case-sensitive and adds no dot, so the extension must include the dot if
        // one is meant.
        if ( file.getPath().endsWith( extension ) )
            return true;

        if ( allowGzip && file.getPath().endsWith( extension+".gz" ) )
            return true;

        return false;
    }

    public String getDescription() {
        return description;
    }
}
