package oracle.dbtools.crest.model.design.compare.ddl.oracle.v10g;

import oracle.dbtools.crest.exports.ddl.oracle.v10g.SSBIndexOraclev10g;
import oracle.dbtools.crest.model.design.compare.CompareObjectSelection;
import oracle.dbtools.crest.model.design.relational.FKIndexAssociation;
import oracle.dbtools.crest.model.design.relational.Index;

/**
 * Builds the SQL of an index, key or foreign key of a table both sides have: a new one is
 * created, a changed one is dropped as the target has it and created as the source has it.
 */
public class CSSBAlterKeyOraclev10g extends AbstractCSSBOraclev10g {

	@Override
	public boolean canHandle(Object object) {
		CompareObjectSelection node = (CompareObjectSelection) object;
		return (node.getObject() instanceof Index || node.getObject() instanceof FKIndexAssociation)
				&& (node.canBeCreate() || node.isModified());
	}

	@Override
	protected void doAppend(StringBuffer oldbuffer, Object object, boolean prettyPrint) {
		CompareObjectSelection node = (CompareObjectSelection) object;
		// The target's version is dropped first, so the script removes the existing key before the
		// source's version of it is created.
		if (node.isModified() && node.getCorrespondentNode() != null) {
			appendDropObject(oldbuffer, node.getCorrespondentNode().getObject(), prettyPrint);
		}
		// This is set from the source object after the drop, so the create statements below use
		// the source's storage design.
		storageDesign = getStorageDesign(node.getObject());
		if (node.getObject() instanceof FKIndexAssociation) {
			appendForeignKey(oldbuffer, (FKIndexAssociation) node.getObject(), prettyPrint);
			return;
		}
		Index index = (Index) node.getObject();
		// Primary keys and unique constraints are written as table constraints. Any other index
		// goes through the plain index builder.
		if (index.isPK() || Index.UNIQUE_CONSTRAINT.equals(index.getIndexState())) {
			appendKey(oldbuffer, index, getLongNameDDL(index.getContainerWithKeyObject(), null), prettyPrint);
		} else {
			SSBIndexOraclev10g ssbIndex = new SSBIndexOraclev10g();
			ssbIndex.setDDLGenerator(getDDLGenerator());
			ssbIndex.append(oldbuffer, index);
		}
	}
}
