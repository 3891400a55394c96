package oracle.dbtools.crest.model.design.compare.ddl.oracle.v10g;

import oracle.dbtools.crest.model.design.compare.CompareObjectSelection;
import oracle.dbtools.crest.model.design.compare.PropertiesComparator;
import oracle.dbtools.crest.model.design.engineering.EngPropertiesComparator;
import oracle.dbtools.crest.model.design.engineering.EngPropertyHolder;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.storage.oracle.ColumnProxyOracle;

/**
 * Builds the SQL of a table both sides have and that differs: the rename of the table and its
 * comment. Its columns, keys and foreign keys are nodes of their own.
 */
public class CSSBCreateRenameTableOraclev10g extends AbstractCSSBOraclev10g {

	@Override
	public boolean canHandle(Object object) {
		CompareObjectSelection node = (CompareObjectSelection) object;
		return node.getObject() instanceof Table && node.isModified();
	}

	@Override
	protected void doAppend(StringBuffer oldbuffer, Object object, boolean prettyPrint) {
		CompareObjectSelection node = (CompareObjectSelection) object;
		Table table = (Table) node.getObject();
		storageDesign = getStorageDesign(table);
		// The table is renamed only when its name property is selected in the compare.
		if (isSelected(node, PropertiesComparator.NAME)) {
			StringBuffer buffer = new StringBuffer();
			appendStringWithSpace(buffer, "ALTER TABLE");
			appendStringWithSpace(buffer, getTargetTableName(node));
			// This takes the statement so far, before RENAME TO is appended. It is passed to
			// appendToBuffer with the full statement.
			String advancedComment = buffer.toString();
			appendStringWithSpace(buffer, "RENAME TO");
			appendStringWithSpace(buffer, getFormattedSelectedName(node, storageDesign));
			appendLineFinisher(buffer, prettyPrint);
			appendToBuffer(oldbuffer, buffer, advancedComment);
			// Only the rename is counted here; the comment statement below is not.
			incrementAlterTable();
		}
		// Both conditions must hold: the comment property is selected, and the settings generate
		// comments in the database.
		if (isSelected(node, PropertiesComparator.COMMENT_IN_RDBMS) && getSettings(storageDesign).isGenerateCommentsInRDBMS()) {
			Object comment = node.getChoosedPropertyValue(PropertiesComparator.COMMENT_IN_RDBMS);
			StringBuffer buffer = new StringBuffer();
			appendStringWithSpace(buffer, "COMMENT ON TABLE");
			appendStringWithSpace(buffer, getFormattedTableName(node, storageDesign));
			String advancedComment = buffer.toString();
			appendStringWithSpace(buffer, "IS");
			// A null comment gives IS ''. Otherwise the text is trimmed and passed through
			// replaceSingleQuote before it is quoted.
			appendString(buffer, "'" + replaceSingleQuote(comment == null ? "" : comment.toString().trim()) + "'");
			appendLineFinisher(buffer, prettyPrint);
			appendToBuffer(oldbuffer, buffer, advancedComment);
		}
	}

	/**
	 * A node without a properties comparator, or without the property, counts as not selected.
	 */
	private static boolean isSelected(CompareObjectSelection node, String property) {
		EngPropertyHolder ph = node.getPropertiesComparator() == null ? null : node.getPropertiesComparator().getProperty(property);
		return ph != null && ph.isSelected();
	}

	/**
	 * Whether the column's check condition (check, value list or ranges) is to be changed, so the
	 * constraint is dropped and added again.
	 */
	public static boolean isApplyColumnConstraint(CompareObjectSelection columnNode) {
		// Any one of the three kinds of condition being selected is enough.
		return isSelected(columnNode, EngPropertiesComparator.CHECK_CONSTRAINT)
				|| isSelected(columnNode, EngPropertiesComparator.LOV_CONSTRAINT)
				|| isSelected(columnNode, EngPropertiesComparator.RANGE_CONSTRAINT);
	}

	/**
	 * Whether only the name of the column's check constraint is to be changed.
	 */
	public static boolean isRenameCheckConstraint(CompareObjectSelection columnNode) {
		return isSelected(columnNode, EngPropertiesComparator.CHECK_CONSTRAINT_NAME);
	}

	/**
	 * [CONSTRAINT name] CHECK (condition) with its state, of the column's constraints, for an
	 * ALTER TABLE ... ADD; nothing when the column has no condition.
	 */
	public static void appendColumnConstraints(StringBuffer buffer, Column column, ColumnProxyOracle columnProxy,
			boolean prettyPrint, CompareObjectSelection columnNode) {
		String text = column.getConstraintsText(columnProxy.getStorageDesign().getFormatedName(column.getName()));
		// An empty condition writes nothing, not even the CONSTRAINT name.
		if (text.isEmpty()) {
			return;
		}
		String name = column.getConstraintName();
		// Names beginning with SYS_, in any case, are not written, so the constraint is added
		// without a name.
		if (name != null && !name.isEmpty() && !name.toUpperCase().startsWith("SYS_")) {
			appendStringWithSpace(buffer, "CONSTRAINT");
			appendStringWithSpace(buffer, columnProxy.getStorageDesign().getFormatedName(name));
		}
		appendStringWithSpace(buffer, "CHECK (" + text + ")");
		appendConstraintState(buffer, columnProxy, prettyPrint);
	}
}
