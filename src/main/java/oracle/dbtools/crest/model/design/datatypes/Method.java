/*
 * Describes one method of a structured type as a design object. It holds an ordered list of
 * parameters, a return value and the structured type that owns it. It also has flags for
 * constructors and for overriding, and keeps the method being overridden in overridedMethod. It
 * returns false from isDesignLevelAccessibleObject, unlike design objects that keep the default.
 */
package oracle.dbtools.crest.model.design.datatypes;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignPart;

/**
 * A method of a structured type with its parameters and return value.
 */
public class Method extends DesignObject {

    /**
     * The list is final and getParameters returns this same instance, so callers add, remove or
     * reorder parameters directly on it, and the list order is the parameter order.
     */
    private final List<MethodParam> parameters = new ArrayList<MethodParam>();
    private StructuredType structuredType;
    private MethodParam returnValue;
    private Method overridedMethod;
    /**
     * Both flags start false, so a new method is neither a constructor nor an override until
     * something sets them.
     */
    private boolean constructor = false;
    private boolean overriding = false;

    public Method(DesignPart designPart) {
        super(designPart);
    }

    public StructuredType getStructuredType() {
        return structuredType;
    }

    public void setStructuredType(StructuredType structuredType) {
        this.structuredType = structuredType;
    }

    public MethodParam getReturnValue() {
        return returnValue;
    }

    public Method getOverridedMethod() {
        return overridedMethod;
    }

    public boolean isConstructor() {
        return constructor;
    }

    public boolean isOverriding() {
        return overriding;
    }

    public List<MethodParam> getParameters() {
        return parameters;
    }

    @Override
    public boolean isDesignLevelAccessibleObject() {
        return false;
    }

    @Override
    public String getObjectTypeName() {
        return "Method"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "MET"; //NOT !10n
    }
}
