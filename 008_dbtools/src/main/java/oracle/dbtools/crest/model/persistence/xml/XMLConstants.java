package oracle.dbtools.crest.model.persistence.xml;

public interface XMLConstants {
}
