package oracle.dbtools.crest.util.io;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * The names of the files in a folder that pass a filter, read once when made.
 */
public class FolderFilesListing {

    private final List<String> files = new ArrayList<String>();

    public FolderFilesListing(String folderPath, FilenameFilter filter) {
        // A null path, or a path File.list cannot read as a folder, leaves the list empty. Names
        // come in whatever order File.list returns them.
        if (folderPath != null) {
            String[] names = new File(folderPath).list(filter);
            if (names != null) {
                for (String name : names) {
                    files.add(name);
                }
            }
        }
    }

    /**
     * The live list; callers remove the names they have dealt with.
     */
    public List<String> getFilesLis() {
        return files;
    }
}
