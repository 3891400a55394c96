package oracle.dbtools.crest.model.design.compare.ddl.oracle.v10g;

import oracle.dbtools.crest.exports.ddl.oracle.SSBAutoIncrementColumnOracle;
import oracle.dbtools.crest.exports.ddl.oracle.v12c.SSBTableOraclev12c;
import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.design.ContainerObject;
import oracle.dbtools.crest.model.design.compare.CompareObjectSelection;
import oracle.dbtools.crest.model.design.compare.PropertiesComparator;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.FKIndexAssociation;
import oracle.dbtools.crest.model.design.relational.Index;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.storage.StorageDesign;

/**
 * Base of the builders of compare DDL: they get the nodes of a compare tree (CompareObjectSelection)
 * and write what makes the target like the source, with the column and table clauses of the
 * CREATE TABLE builders. A node's object is the source object, or the target object when only the
 * target has it.
 */
public abstract class AbstractCSSBOraclev10g extends SSBTableOraclev12c {

	/**
	 * Writes the sequences and triggers of auto increment columns against the storage design of
	 * the node being handled; made on first use.
	 */
	protected SSBAutoIncrementColumnOracle ssbAutoIncCol = null;

	public AbstractCSSBOraclev10g() {
		super();
	}

	/**
	 * Compare builders handle compare nodes whose object is of their kind.
	 */
	@Override
	public abstract boolean canHandle(Object object);

	/**
	 * The sequence of an auto increment column, unless the run has written it already.
	 */
	protected void appendAutoIncrementSequence(StringBuffer buffer, Column column, boolean prettyPrint) {
		// Built with the storageDesign current on first use. Later nodes reuse it even if their
		// storage design differs.
		if (ssbAutoIncCol == null) {
			ssbAutoIncCol = new SSBAutoIncrementColumnOracle(storageDesign);
			ssbAutoIncCol.setDDLGenerator(getDDLGenerator());
		}
		ssbAutoIncCol.generateSequenceName(buffer, column, prettyPrint);
	}

	/**
	 * The name the node's object gets: the chosen value of a differing name, else its own name;
	 * formatted for the storage design.
	 */
	public static String getFormattedSelectedName(CompareObjectSelection node, StorageDesign storageDesign) {
		// A chosen value of "" counts as no value, so the object's own name is used.
		Object name = node.getChoosedPropertyValue(PropertiesComparator.NAME);
		if (name == null || name.toString().isEmpty()) {
			name = node.getObject().getName();
		}
		return storageDesign.getFormatedName(name.toString());
	}

	/**
	 * schema.name of the table of a table node, with the chosen name, as DDL names it: the schema
	 * only when the settings include it.
	 */
	public static String getFormattedTableName(CompareObjectSelection tableNode, StorageDesign storageDesign) {
		String name = getFormattedSelectedName(tableNode, storageDesign);
		// The node's object must be a ContainerObject; the cast is not checked.
		String schema = ((ContainerObject) tableNode.getObject()).getSchema();
		// The schema prefix is added only for a non-empty schema with the include-schema setting
		// on. For example, schema HR and name T give the formatted HR and T joined by a dot.
		if (schema != null && !schema.isEmpty() && getSettings(storageDesign).isIncludeSchemaInDDL()) {
			return storageDesign.getFormatedName(schema) + "." + name;
		}
		return name;
	}

	/**
	 * schema.name of the node's correspondent (target) table, as it is named before any change.
	 */
	protected String getTargetTableName(CompareObjectSelection tableNode) {
		// Falls back to the node itself when it has no correspondent, so the table is named as the
		// node's own object is.
		CompareObjectSelection target = tableNode.getCorrespondentNode() != null ? tableNode.getCorrespondentNode() : tableNode;
		return getLongNameDDL((ContainerObject) target.getObject(), null);
	}

	/**
	 * The statement that drops the object as the target has it: DROP TABLE, ALTER TABLE ... DROP
	 * COLUMN, DROP INDEX, or ALTER TABLE ... DROP CONSTRAINT for keys and foreign keys.
	 */
	protected void appendDropObject(StringBuffer oldbuffer, ModelIDObject object, boolean prettyPrint) {
		// Sets the shared storageDesign field as a side effect, so later calls on this builder use
		// this object's storage design.
		storageDesign = getStorageDesign(object);
		StringBuffer buffer = new StringBuffer();
		if (object instanceof Table) {
			appendStringWithSpace(buffer, "DROP TABLE");
			appendStringWithSpace(buffer, getLongNameDDL((Table) object, null));
			appendStringWithSpace(buffer, "CASCADE CONSTRAINTS");
			getStatus().dropTable++;
		} else if (object instanceof Column && ((Column) object).getContainer() instanceof Table) {
			appendStringWithSpace(buffer, "ALTER TABLE");
			appendStringWithSpace(buffer, getLongNameDDL(((Column) object).getContainer(), null));
			appendStringWithSpace(buffer, "DROP COLUMN");
			appendStringWithSpace(buffer, storageDesign.getFormatedName(object));
			incrementAlterTable();
		} else if (object instanceof Index && ((Index) object).getContainerWithKeyObject() != null) {
			Index index = (Index) object;
			// By operator precedence this is: a PK, or a unique index whose state is
			// UNIQUE_CONSTRAINT. Both are dropped as constraints. Any other index, including a
			// unique one in another state, gets DROP INDEX.
			if (index.isPK() || index.isUnique() && Index.UNIQUE_CONSTRAINT.equals(index.getIndexState())) {
				appendStringWithSpace(buffer, "ALTER TABLE");
				appendStringWithSpace(buffer, getLongNameDDL(index.getContainerWithKeyObject(), null));
				appendStringWithSpace(buffer, "DROP CONSTRAINT");
				appendStringWithSpace(buffer, storageDesign.getFormatedName(index));
				incrementAlterTable();
			} else {
				// Only the index drop takes a schema prefix. The constraint drops name the table
				// through getLongNameDDL.
				String schema = index.getContainerWithKeyObject().getSchema();
				appendStringWithSpace(buffer, "DROP INDEX");
				appendStringWithSpace(buffer, (schema != null && !schema.isEmpty() && getSettings(storageDesign).isIncludeSchemaInDDL()
						? storageDesign.getFormatedName(schema) + "." : "") + storageDesign.getFormatedName(index));
				getStatus().dropIndex++;
			}
		} else if (object instanceof FKIndexAssociation && ((FKIndexAssociation) object).getTable() != null) {
			appendStringWithSpace(buffer, "ALTER TABLE");
			appendStringWithSpace(buffer, getLongNameDDL(((FKIndexAssociation) object).getTable(), null));
			appendStringWithSpace(buffer, "DROP CONSTRAINT");
			appendStringWithSpace(buffer, storageDesign.getFormatedName(object));
			incrementAlterTable();
		} else {
			// Any other object, and a column, index or foreign key without its table, writes
			// nothing and changes no counter.
			return;
		}
		// The label is the statement without its line finisher.
		String advancedComment = buffer.toString();
		appendLineFinisher(buffer, prettyPrint);
		appendToBuffer(oldbuffer, buffer, advancedComment);
	}
}
