/*
 * Mutable description of one bound parameter, including through cursorColumns the columns of a
 * cursor it returns. Equality looks at a few naming fields only, ordering uses the name and
 * paramType text, and deepCopy gives a copy whose column list can be changed independently.
 */
package oracle.dbtools.rest.metadata.catalog.swagger.model;

import java.util.ArrayList;
import java.util.List;

/**
 *
 *     Parameter model class.
 *
 */
public class Parameter implements Comparable<Parameter> {
    public boolean implicit = false;
    public boolean jsonSchema = false;
    public String name;
    public String bindName;
    public String sourceType;
    public String accessMethod;
    public String paramType;
    public String comments;
    public String pattern;
    public Integer primaryKeyOrder = 0;
    public boolean isAutoREST = false;
    public Integer order = 0;
    public List<Parameter> cursorColumns = new ArrayList<>();


    /**
     * cursorColumns is rendered through the list's toString, which calls this method on each
     * nested Parameter.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("name: ");
        b.append(name);
        b.append(" bindName: ");
        b.append(bindName);
        b.append(" sourceType: ");
        b.append(sourceType);
        b.append(" accesMethod: ");
        b.append(accessMethod);
        b.append(" paramType: ");
        b.append(paramType);
        b.append(" cursorColumns: ");
        b.append(cursorColumns);
        return b.toString();
    }

    /**
     * Matches on name, bindName, sourceType and accessMethod via equals, which needs those four
     * non-null on this side, and on paramType with null equal to null; comments, pattern, orders,
     * flags and cursorColumns are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof  Parameter) ) {
            return false;
        }
        Parameter other = null;
        if (o instanceof  Parameter) {
            other = (Parameter) o;
            Boolean paramTypeEquals = false;
            paramTypeEquals = (
                    (this.paramType == null && other.paramType == null) ||
                            (this.paramType != null && this.paramType.equals(other.paramType))
            );
            if (!(this.name.equals(other.name) &&
                    this.bindName.equals(other.bindName) &&
                    this.sourceType.equals(other.sourceType) &&
                    this.accessMethod.equals(other.accessMethod) &&
                    paramTypeEquals
                    )) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Sorts by name followed by paramType as one string; a null part is appended as the text
     * "null", so name "id" with paramType "IN" sorts as "idIN" and with no paramType as "idnull".
     */
    @Override
    public int compareTo(Parameter o) {
        String thisFQN = this.name + this.paramType;
        String otherFQN = o.name + o.paramType;
        return thisFQN.compareTo(otherFQN);
    }

    /**
     * The copy gets a new list holding the same Parameter objects, so adding or removing columns
     * on it leaves this instance alone, while edits to a shared column object show in both.
     */
    public Parameter deepCopy(){
        Parameter newParameter = new Parameter();
        newParameter.comments = this.comments;
        newParameter.accessMethod = this.accessMethod;
        newParameter.bindName = this.bindName;
        newParameter.implicit = this.implicit;
        newParameter.isAutoREST = this.isAutoREST;
        newParameter.name = this.name;
        newParameter.order = this.order;
        newParameter.paramType = this.paramType;
        newParameter.pattern = this.pattern;
        newParameter.sourceType = this.sourceType;
        newParameter.primaryKeyOrder = this.primaryKeyOrder;
        newParameter.cursorColumns = new ArrayList<>();
        newParameter.cursorColumns.addAll(this.cursorColumns);
        return newParameter;
    }
}
