/*
 * Turns a compare node for a table that only the source has into creation DDL. canHandle accepts
 * table nodes that can be created. doAppend unwraps the node, hands the bare Table to the
 * inherited CREATE TABLE builder, then writes each of the table's foreign keys. The two static
 * helpers add clauses to that statement: a column's check constraint and a LOB column's storage.
 */
package oracle.dbtools.crest.model.design.compare.ddl.oracle.v10g;

import oracle.dbtools.crest.model.design.compare.CompareObjectSelection;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.FKIndexAssociation;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.storage.oracle.ColumnProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.LobStorageOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableProxyOracle;

/**
 * Builds the SQL of a table that only the source has: CREATE TABLE with its keys, constraints,
 * comments and auto increment objects, then its foreign keys.
 */
public class CSSBCreateTableOraclev10g extends AbstractCSSBOraclev10g {

	@Override
	public boolean canHandle(Object object) {
		CompareObjectSelection node = (CompareObjectSelection) object;
		return node.getObject() instanceof Table && node.canBeCreate();
	}

	@Override
	protected void doAppend(StringBuffer oldbuffer, Object object, boolean prettyPrint) {
		Table table = (Table) ((CompareObjectSelection) object).getObject();
		// The inherited builder gets the Table itself, not the compare node.
		super.doAppend(oldbuffer, table, prettyPrint);
		// Foreign keys come after the table's own output, one per association of the table.
		for (FKIndexAssociation fk : table.getFKAssociationsList()) {
			appendForeignKey(oldbuffer, fk, prettyPrint);
		}
	}

	/**
	 * CONSTRAINT name CHECK (condition) of the column's constraints, written inline when the
	 * settings put column constraints inline (else they are added apart).
	 */
	public static void appendColumnConstraints(StringBuffer buffer, Column column, ColumnProxyOracle columnProxy, boolean inline,
			boolean prettyPrint) {
		// Writes only when the column generates its constraint and the inline flag matches the
		// setting, so calling once with true and once with false writes the clause at most once.
		if (!column.isGenerateConstraintInDDL() || inline != getSettings(columnProxy.getStorageDesign()).isGenerateInlineColumnCC()) {
			return;
		}
		String text = column.getConstraintsText(columnProxy.getStorageDesign().getFormatedName(column.getName()));
		if (text.isEmpty()) {
			return;
		}
		String name = column.getConstraintName();
		// A name starting with SYS_ in any case is left out, so the database names the constraint;
		// for example, sys_c001 gives a bare CHECK (...).
		if (name != null && !name.isEmpty() && !name.toUpperCase().startsWith("SYS_")) {
			appendStringWithSpace(buffer, "CONSTRAINT");
			appendStringWithSpace(buffer, columnProxy.getStorageDesign().getFormatedName(name));
		}
		appendStringWithSpace(buffer, "CHECK (" + text + ")");
		appendConstraintState(buffer, columnProxy, prettyPrint);
	}

	/**
	 * LOB (column) STORE AS [segment] (TABLESPACE ... ENABLE|DISABLE STORAGE IN ROW CHUNK ...
	 * CACHE|NOCACHE) of a LOB column.
	 */
	public static void appendLobStorage(StringBuffer buffer, LobStorageOracle lobStorage, TableProxyOracle tableProxy,
			boolean prettyPrint) {
		appendNewLine(buffer, prettyPrint, 1);
		appendStringWithSpace(buffer, "LOB (" + lobStorage.getStorageDesign().getFormatedName(lobStorage.getColumn()) + ") STORE AS");
		// Only these two storage types are written, upper-cased; any other value, or null, writes
		// no type.
		if ("SECUREFILE".equalsIgnoreCase(lobStorage.getLobStorageType()) || "BASICFILE".equalsIgnoreCase(lobStorage.getLobStorageType())) {
			appendStringWithSpace(buffer, lobStorage.getLobStorageType().toUpperCase());
		}
		if (lobStorage.getLobSegmentName() != null && !lobStorage.getLobSegmentName().isEmpty()) {
			appendStringWithSpace(buffer, lobStorage.getStorageDesign().getFormatedName(lobStorage.getLobSegmentName()));
		}
		// Properties go into their own buffer so the parentheses appear only when at least one is
		// set; for example, a chunk of 8192 alone gives (CHUNK 8192).
		StringBuffer props = new StringBuffer();
		if (lobStorage.getTableSpace() != null) {
			appendStringWithSpace(props, "TABLESPACE " + lobStorage.getStorageDesign().getFormatedName(lobStorage.getTableSpace().getName()));
		}
		// Values other than YES or NO, in any case, write neither clause.
		if ("YES".equalsIgnoreCase(lobStorage.getStorageInRow())) {
			appendStringWithSpace(props, "ENABLE STORAGE IN ROW");
		} else if ("NO".equalsIgnoreCase(lobStorage.getStorageInRow())) {
			appendStringWithSpace(props, "DISABLE STORAGE IN ROW");
		}
		if (lobStorage.getChunk() > 0) {
			appendStringWithSpace(props, "CHUNK " + lobStorage.getChunk());
		}
		if ("YES".equalsIgnoreCase(lobStorage.getCache())) {
			appendStringWithSpace(props, "CACHE");
		} else if ("NO".equalsIgnoreCase(lobStorage.getCache())) {
			appendStringWithSpace(props, "NOCACHE");
		}
		if (props.length() > 0) {
			appendStringWithSpace(buffer, "(" + props.toString().trim() + ")");
		}
	}
}
