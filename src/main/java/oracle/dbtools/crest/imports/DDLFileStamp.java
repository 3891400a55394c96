package oracle.dbtools.crest.imports;

/**
 * Records a DDL script a relational design was imported from.
 */
public class DDLFileStamp {

    private String fileName = ""; //$NON-NLS-1$

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        // Null is stored as "", so getFileName never returns null.
        this.fileName = fileName == null ? "" : fileName; //$NON-NLS-1$
    }

    @Override
    public String toString() {
        return fileName;
    }
}
