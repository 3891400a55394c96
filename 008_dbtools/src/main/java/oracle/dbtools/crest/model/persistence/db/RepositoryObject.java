package oracle.dbtools.crest.model.persistence.db;

public interface RepositoryObject {
}
