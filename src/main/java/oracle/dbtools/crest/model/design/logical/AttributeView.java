/*
 * Adapts the table and column accessors of the view element base class to entities and attributes,
 * casting the stored table to Entity and the referenced column to Attribute. copy gives the target
 * this view's design, runs the base copy, then transfers aliases, expression, datatype text,
 * referenced attribute, entity, scope, reference and structured type.
 */
package oracle.dbtools.crest.model.design.logical;

import oracle.dbtools.crest.model.design.AbstractViewElement;
import oracle.dbtools.crest.model.design.ContainedObjectWithDomain;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignPart;

public class AttributeView extends AbstractViewElement {

	/**
	 * Constructor for AttributeView.
	 * 
	 * @param p_design Design part.
	 */
	public AttributeView(DesignPart p_design) {
		super(p_design);
	}

	public String getObjectTypeName() {
		return "AttributeView"; //$NON-NLS-1$
	}

	public String getIDPrefix() {
		return "AV"; //$NON-NLS-1$
	}

	public Entity getEntity() {
		return (Entity) getTable();
	}
	
	public void setEntity(Entity entity) {
		setTable(entity);
	}
	
	public void setEntityAlias(String alias) {
		setTableAlias(alias);
	}
	
	public String getEntityAlias() {
		return getTableAlias();
	}
	
	public void setReferencedAttribute(ContainedObjectWithDomain referencedColumn) {
		setReferencedColumn(referencedColumn);
	}
	
	public Attribute getReferencedAttribute() {
		return (Attribute) getReferencedColumn();
	}

	public void copy(DesignObject desObject) {
		AttributeView elem = (AttributeView) desObject;
		// The design is set both before and after the base copy, so the target holds this view's
		// design during that copy and ends with it.
		elem.setDesign(getDesign());
		super.copy(elem);
		elem.setDesign(getDesign());
		elem.setEntityAlias(getEntityAlias());
		elem.setAlias(getAlias());
		elem.setHeaderAlias(getHeaderAlias());
		elem.setExpression(getExpression());
		elem.setDataType(getDataTypeString());
		elem.setReferencedAttribute(getReferencedAttribute());
		elem.setEntity(getEntity());
		elem.setScopeId(getScopeId());
		elem.setReference(isReference());
		elem.setStructuredType(getStructuredType());
	}
	
	public String getDataTypeStr() {
		// Returns the stored datatype field directly, whereas copy transfers getDataTypeString.
		return dataType;
	}

}
