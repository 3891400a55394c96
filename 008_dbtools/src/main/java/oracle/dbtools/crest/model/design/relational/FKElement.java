package oracle.dbtools.crest.model.design.relational;

import oracle.dbtools.crest.model.design.datatypes.CollectionType;
import oracle.dbtools.crest.model.design.datatypes.Datatype;
import oracle.dbtools.crest.model.design.datatypes.StructuredType;

/**
 * A column of a table or view, as a foreign key sees it.
 */
public interface FKElement {

    String getObjectID();

    String getName();

    Datatype getDataType();

    boolean getNullsAllowed();

    StructuredType getStructuredType();

    CollectionType getCollectionType();

    boolean isPKElement();

    boolean isFKElement();

    boolean isOid();

    boolean isPartOfUnresolvedFK(FKContainer container);

    void setCommentInRDBMS(String comment);
}
