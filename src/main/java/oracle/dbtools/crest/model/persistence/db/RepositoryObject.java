package oracle.dbtools.crest.model.persistence.db;

/**
 * An object that can be kept in a design repository, with its repository ids and checkout state.
 */
public interface RepositoryObject {

    boolean isDirty();

    void setDirty(boolean dirty);

    String getRepositoryOID();

}
