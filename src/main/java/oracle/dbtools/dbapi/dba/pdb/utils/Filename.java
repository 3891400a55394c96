package oracle.dbtools.dbapi.dba.pdb.utils;

/**
 * The name of a file on the database server given in a request.
 */
public class Filename extends Path {

    /**
     * @param filename the file name given
     */
    public Filename(String filename) {
        // Adds nothing to Path. The name is kept exactly as Path's constructor keeps it.
        super(filename);
    }
}
