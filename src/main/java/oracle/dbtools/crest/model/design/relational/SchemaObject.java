package oracle.dbtools.crest.model.design.relational;

import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignPart;

/**
 * A schema of a relational model; tables and views name the schema they belong to.
 */
public class SchemaObject extends DesignObject {

    public static final String TYPE_NAME = "SchemaObject"; //NOT !10n

    public SchemaObject(DesignPart designPart) {
        super(designPart);
    }

    @Override
    public String getObjectTypeName() {
        return TYPE_NAME;
    }

    @Override
    public String getIDPrefix() {
        // ID prefix of schemas; tables use T and indexes IND.
        return "SCH"; //NOT !10n
    }
}
