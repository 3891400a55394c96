package oracle.dbtools.crest.model.metadata;

public interface MDXMLConstants {
}
