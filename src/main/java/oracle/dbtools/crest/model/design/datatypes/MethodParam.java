package oracle.dbtools.crest.model.design.datatypes;

import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignPart;

/**
 * A parameter or return value of a method, with its type text.
 */
public class MethodParam extends DesignObject {

    /**
     * Free type text, defaulting to "" so getDataType returns null only if null is set.
     */
    private String dataType = "";

    public MethodParam(DesignPart designPart) {
        super(designPart);
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    @Override
    public boolean isDesignLevelAccessibleObject() {
        // Answers false, like Method and TypeElement.
        return false;
    }

    @Override
    public String getObjectTypeName() {
        return "MethodParam"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "MP"; //NOT !10n
    }
}
