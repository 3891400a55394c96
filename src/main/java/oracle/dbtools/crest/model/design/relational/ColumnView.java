/*
 * Models one column of a view in a design part and works out its datatype and its base table
 * column by following references through other column views. getDataType tries four sources in
 * order: the column reached through a foreign key association, the directly referenced column, a
 * referenced column view with a known type, and finally a lookup from the column's own datatype
 * string, cleaned by removeBrackets, for the selected RDBMS type. copy moves this column's
 * settings onto another ColumnView, and getFirstReferencedColumn walks chains of column views
 * until it reaches a Column.
 */
package oracle.dbtools.crest.model.design.relational;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.crest.imports.MappingDatatypeNameLogicalDataType;
import oracle.dbtools.crest.model.NameValidator;
import oracle.dbtools.crest.model.datatype.NativeDBType;
import oracle.dbtools.crest.model.datatype.StandardDatatypeNames;
import oracle.dbtools.crest.model.design.AbstractViewElement;
import oracle.dbtools.crest.model.design.ContainedObjectWithDomain;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.design.LogicalDatatype;
import oracle.dbtools.crest.model.design.datatypes.Datatype;
import oracle.dbtools.crest.model.design.storage.RDBMSType;

public class ColumnView  extends AbstractViewElement {
    
    public ColumnView (DesignPart designPart) {
        super(designPart);
    }
    
    /**
     * Passes the referenced element and the foreign key association unchanged to the superclass.
     */
    public ColumnView (DesignPart designPart, FKElement refColumn, FKIndexAssociation fkAssoc) {
        super(designPart, refColumn, fkAssoc);
    }

    //implementation skeleton methods
    public String getObjectTypeName(){
        return "ColumnView"; //NOT !10n
    }

    public String getIDPrefix(){
        return "CV"; //NOT !10n
    }

    public Datatype getDataType() {
      // Prefer the datatype of the underlying column; fall back to the
      // 'datatypeString' native type for the owning design.
	if(getFKAssociationID()!=null && !"".equalsIgnoreCase(getFKAssociationID())) {
		// The foreign key path applies only when the association ID is non-empty and the FK column
		// ID differs, ignoring case, from this object's own ID.
		if(getFKColumnID()!=null && !getFKColumnID().equalsIgnoreCase(getObjectID())) {
			// Skipped for nested columns, for BST containers and for references whose use is 3; a
			// referenced column that is null or reports isOid also falls through to the later
			// steps.
			if(!isNested() && !getContainer().isBST() && (!isReference() || getUse()!=3)) {
				FKElement e = (FKElement)getReferencedColumn();
				if(e!=null && !e.isOid()) {
					return e.getDataType();
				}
			}
		}
	}
        if(getReferencedColumn()!=null) {
            return getReferencedColumn().getDataType();
        }
        if(getReferencedColumnView()!=null) {
            Datatype t = getReferencedColumnView().getDataType();
            // A referenced view whose type is null or is named UNKNOWN, in any case, is ignored so
            // that resolution goes on with the datatype string.
            if (t != null && !"UNKNOWN".equalsIgnoreCase(t.getName()))
                return t;
        }

    // resolve the logical datatype from the native datatype string
    RDBMSType dbtype = getSelectedRDBMSType();
    String rdbmsName = getSelectedRDBMSType().toString();
    // Parenthesized parameters are stripped before lookup, so "NUMBER(10,2)" is looked up as
    // "NUMBER".
    String colDatatype = removeBrackets(getDataTypeString());
    String usedDatatype = StandardDatatypeNames.getUsedDatatypeName(colDatatype);
    LogicalDatatype logicalDatatype = MappingDatatypeNameLogicalDataType.getLogicalDatatype(dbtype, usedDatatype);
    if(logicalDatatype==null) {
        NativeDBType nt = StandardDatatypeNames.getNativeDBType(dbtype, usedDatatype);
        if(nt!=null) {
            logicalDatatype = nt.getLogicalDatatype();
        }
    }
    // Last lookup uses the unmapped name colDatatype rather than usedDatatype, matched against the
    // design's logical datatype set.
    if(logicalDatatype==null) {
        logicalDatatype = getDesign().getLogicalDatatypeSet().getLogTypeByNativeType(colDatatype, dbtype.getName());
    }             
    if(logicalDatatype == null) {
        return getDesign().getDomainSet().getDefaultDomain().getDataType();
    }
    // The map is empty, so getDataTypeWithDefaults gets no size, precision or scale from this
    // column.
    Map parameters = new TreeMap();
    return ContainedObjectWithDomain.getDataTypeWithDefaults(logicalDatatype, parameters, rdbmsName);
}
	/**
	 * Drops each parenthesized part and joins the text after it with one space, recursing on the
	 * remainder; "TIMESTAMP(6) WITH TIME ZONE" gives "TIMESTAMP" plus the result for " WITH TIME
	 * ZONE", which is "TIMESTAMP WITH TIME ZONE". A "(" at index 0 is not treated as a bracket,
	 * and text with no ")" keeps only the part before "(".
	 */
	protected String removeBrackets(String datatypeString){
	    int length  = datatypeString.length();
	    String result = null;
        int ind = datatypeString.indexOf("(");
        if (ind > 0) {
        	result = datatypeString.substring(0,ind);
            int ind2 = datatypeString.indexOf(")");
            if (ind2 > 0 && ind2 < length - 1 )
            	result = result.trim() + " " + removeBrackets(datatypeString.substring(ind2+1,length));
        } else {
        	result = datatypeString;
        }
    	return result.trim();
    }
    
    /**
     * desObject must be a ColumnView, otherwise the cast throws ClassCastException; of the type
     * settings, only the one that matches getUse is copied.
     */
    public void copy(DesignObject desObject){
        ColumnView columnView = (ColumnView)desObject;
        super.copy(columnView);
        columnView.setDesign(getDesign());
        columnView.setTableAlias(getTableAlias());
        columnView.setAlias(getAlias());
        columnView.setHeaderAlias(getHeaderAlias());
        columnView.setExpression(getExpression());
        columnView.setDataType(getDataTypeString());
        columnView.setReferencedColumn(getReferencedColumn());
        columnView.setReferencedColumnView(getReferencedColumnView());
        columnView.setTable(getTable());
        columnView.setScopeId(getScopeId());
        columnView.setReference(isReference());
        columnView.setStructuredType(getStructuredType());
        columnView.setFKAssociationID(getFKAssociationID());
        columnView.setFKColumnID(getFKColumnID());
        columnView.setNullsAllowed(getNullsAllowed());
        columnView.setReference(isReference());
        columnView.setUse(getUse());
        if(getUse()==0){
            columnView.setDomain(getDomain());
        } else if(getUse()==1){
            columnView.setLogicalDatatype(getLogicalDatatype());
            columnView.setDataTypeParameter("size", getSize()); //NOT !10n
            columnView.setDataTypeParameter("precision", getPrecision()); //NOT !10n
            columnView.setDataTypeParameter("scale", getScale()); //NOT !10n
        } else if(getUse()==3){ // structured type
            columnView.setStructuredType(getStructuredType());
            // The target's permitted subtype list is cleared and refilled in place rather than
            // replaced.
            List list = columnView.getPermittedSubTypes();
            list.clear();
            list.addAll(getPermittedSubTypes());
        } else if(getUse()==4){ // collection type
            columnView.setCollectionType(getCollectionType());
        } else if(getUse()==2){ // distinct type
            columnView.setDistinctType(getDistinctType());
        }
        
        columnView.setPreviousColumn(isPreviousColumn());
        // Foreign key dependency is copied only when both columns belong to the very same design
        // part object.
        if(getDesignPart()==columnView.getDesignPart()) {
            columnView.setDependOnForeignKeyID(getDependOnForeignKeyID());
            columnView.setDependOnForeignKey(getDependOnForeignKey());
            columnView.setDependOnFK_AsMandatory(isDependOnFK_AsMandatory());            
        }
    }
    
    /**
     * When the presentation name equals the name, the superclass formatting is used; otherwise the
     * presentation name is double-quoted if quoting is requested or the validator rejects it.
     */
    public String getFormatedName(NameValidator sd, boolean quoted) {
        String fName = getPresentationName();
        if (fName.equals(getName())) {
            return super.getFormatedName(sd, quoted);
        }
        if (quoted || !sd.isValidName(fName)) {
            fName = "\"" + fName + "\"";
        }
        return fName;
    }
    
    public Column getFirstReferencedColumn() {
    	ContainedObjectWithDomain referencedColumn = getReferencedColumn();
    	if (referencedColumn == null) { // drill down through a referenced column view
    		referencedColumn = getReferencedColumnView();
    	}
    	if (referencedColumn instanceof Column) {
    		return (Column) referencedColumn;
    	}
    	if (referencedColumn instanceof ColumnView) {
    		Column col = null;
    		ColumnView cv = ((ColumnView) referencedColumn);
    		// Each pass moves to the column view that cv references; the walk ends on reaching a
    		// Column, on anything that is not a ColumnView, on reaching this view itself, or on
    		// coming back to the starting view, which guards against cycles.
    		while(col == null && cv != null) {
    			FKElement refc = (FKElement) cv.getReferencedColumn();
    			if(refc != null && refc instanceof Column)
    				return (Column) refc;
    			if(refc instanceof ColumnView && refc != this) {
    				cv = (ColumnView) refc;
    				if(cv == referencedColumn) // hit the loop
    					return null;
    			} else
    				cv = null;
    		}
    	}
    	
    	return null;
    }
}
