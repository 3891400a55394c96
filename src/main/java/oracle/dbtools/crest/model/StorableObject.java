package oracle.dbtools.crest.model;

import oracle.dbtools.crest.model.design.Design;

/**
 * An object saved in a file of its own.
 */
public interface StorableObject {

    String getName();

    Design getDesign();

    /**
     * Together with getStorageName, this locates the file the object is saved in.
     */
    String getStoragePath();

    String getStorageName();

    boolean isDirty();

    void setDirty(boolean dirty);

    void setLoadedCompletely(boolean loadedCompletely);
}
