/*
 * Extends the 10g table DDL builder through two hooks. appendColumnDefinition writes each column
 * as its name, data type, an optional INVISIBLE, then either an identity clause or a DEFAULT, then
 * NOT NULL and an inline CHECK. appendAutoIncrement writes sequence-and-trigger blocks only for
 * auto increment columns that ask for a trigger. On storage designs that are not
 * StorageDesignOraclev12c, auto increment falls back to the 10g behaviour.
 */
package oracle.dbtools.crest.exports.ddl.oracle.v12c;

import oracle.dbtools.crest.exports.ddl.oracle.v10g.SSBTableOraclev10g;
import oracle.dbtools.crest.model.design.ContainedObject;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.storage.oracle.TableProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.v12c.ColumnProxyOraclev12c;
import oracle.dbtools.crest.model.design.storage.oracle.v12c.StorageDesignOraclev12c;

/**
 * Generates the CREATE TABLE statement for Oracle Database 12c and later designs: auto increment
 * columns become identity columns (with a sequence and trigger only when the column asks for a
 * trigger), and columns may have DEFAULT ON NULL and be invisible.
 */
public class SSBTableOraclev12c extends SSBTableOraclev10g {

	public SSBTableOraclev12c() {
		super();
	}

	@Override
	protected void appendColumnDefinition(StringBuffer buffer, Table table, TableProxyOracle tableProxy, Column column,
			boolean prettyPrint) {
		appendStringWithSpace(buffer, storageDesign.getFormatedName(column));
		appendStringWithSpace(buffer, getDatatypeString(column));
		ColumnProxyOraclev12c columnProxy = getColumnProxy(column);
		// INVISIBLE is written only when the column's 12c proxy holds YES, in any case. A missing
		// proxy, or a proxy of another type, leaves the column visible.
		if (columnProxy != null && "YES".equalsIgnoreCase(columnProxy.getInvisible())) {
			appendStringWithSpace(buffer, "INVISIBLE");
		}
		// An identity column gets no DEFAULT clause. Its ON NULL choice moves into BY DEFAULT ON
		// NULL inside the identity clause.
		if (isIdentity(column)) {
			appendIdentityClause(buffer, column);
		} else {
			String def = column.getDefaultValue();
			// A blank default writes nothing. Otherwise the trimmed value is quoted by
			// addQuotesToDefault to suit the data type.
			if (def != null && !def.trim().isEmpty()) {
				appendStringWithSpace(buffer, column.isDefaultOnNull() ? "DEFAULT ON NULL" : "DEFAULT");
				appendStringWithSpace(buffer, addQuotesToDefault(getDatatypeString(column), def.trim()));
			}
		}
		// Identity columns skip NOT NULL because Oracle makes them mandatory itself.
		if (column.isMandatory() && !isIdentity(column)) {
			appendStringWithSpace(buffer, "NOT NULL");
		}
		String check = column.getCheckConstraintValue();
		// The CHECK is written inline only when the design's settings ask for inline column check
		// constraints.
		if (check != null && !check.trim().isEmpty() && getSettings(storageDesign).isGenerateInlineColumnCC()) {
			appendStringWithSpace(buffer, "CHECK (" + check.trim() + ")");
		}
	}

	/**
	 * An auto increment column of a 12c design is an identity column, unless it asks for the
	 * trigger of older databases.
	 */
	private boolean isIdentity(Column column) {
		// Example: on a 12c design, an auto increment column without the trigger flag is an
		// identity column. With the flag it is not, so it gets DEFAULT and NOT NULL here and a
		// sequence and trigger from appendAutoIncrement. A column marked isIdentityColumn is an
		// identity column on any design.
		return column.isIdentityColumn() || (column.isAutoIncrementColumn() && !column.isAutoIncrementGenerateTrigger()
				&& storageDesign instanceof StorageDesignOraclev12c);
	}

	/**
	 * GENERATED ALWAYS | BY DEFAULT [ON NULL] AS IDENTITY with the sequence options.
	 */
	protected void appendIdentityClause(StringBuffer buffer, Column column) {
		appendStringWithSpace(buffer, "GENERATED");
		// ALWAYS ignores default on null; only BY DEFAULT can carry ON NULL.
		if (column.isAutoIncrementGenerateAlways()) {
			appendStringWithSpace(buffer, "ALWAYS");
		} else {
			appendStringWithSpace(buffer, column.isDefaultOnNull() ? "BY DEFAULT ON NULL" : "BY DEFAULT");
		}
		appendStringWithSpace(buffer, "AS IDENTITY");
		// The options are collected apart so that a column with none gets no empty parentheses.
		// Each piece starts with a space, and the leading one is trimmed. Example: start 10 and
		// increment 5 give (START WITH 10 INCREMENT BY 5).
		StringBuilder options = new StringBuilder();
		if (column.getAutoIncrementStartWith() != null && !column.getAutoIncrementStartWith().isEmpty()) {
			options.append(" START WITH ").append(column.getAutoIncrementStartWith());
		}
		// The increment is written whenever it is non-null, with no check for empty text.
		if (column.getAutoIncrementIncrementBy() != null) {
			options.append(" INCREMENT BY ").append(column.getAutoIncrementIncrementBy());
		}
		if (column.getAutoIncrementMinValue() != null && !column.getAutoIncrementMinValue().isEmpty()) {
			options.append(" MINVALUE ").append(column.getAutoIncrementMinValue());
		}
		if (column.getAutoIncrementMaxValue() != null && !column.getAutoIncrementMaxValue().isEmpty()) {
			options.append(" MAXVALUE ").append(column.getAutoIncrementMaxValue());
		}
		if (column.isAutoIncrementCycle()) {
			options.append(" CYCLE");
		}
		// NOCACHE takes precedence over any cache size that is set.
		if (column.isAutoIncrementDisableCache()) {
			options.append(" NOCACHE");
		} else if (column.getAutoIncrementCache() != null) {
			options.append(" CACHE ").append(column.getAutoIncrementCache());
		}
		if (column.isAutoIncrementOrder()) {
			options.append(" ORDER");
		}
		if (options.length() > 0) {
			appendStringWithSpace(buffer, "(" + options.toString().trim() + ")");
		}
	}

	/**
	 * Identity columns need no sequence or trigger; only the columns that ask for a trigger get
	 * them.
	 */
	@Override
	protected void appendAutoIncrement(StringBuffer oldbuffer, Table table, boolean prettyPrint) {
		// Designs that are not 12c keep the 10g sequence and trigger handling for every auto
		// increment column.
		if (!(storageDesign instanceof StorageDesignOraclev12c)) {
			super.appendAutoIncrement(oldbuffer, table, prettyPrint);
			return;
		}
		for (ContainedObject element : table.getElements()) {
			// Auto increment columns without the trigger flag were written as identity columns, so
			// only flagged columns get a block here.
			if (element instanceof Column && ((Column) element).isAutoIncrementColumn()
					&& ((Column) element).isAutoIncrementGenerateTrigger()) {
				// Each column gets a fresh builder that shares this builder's DDL generator; the
				// column's block is then appended to oldbuffer.
				oracle.dbtools.crest.exports.ddl.oracle.SSBAutoIncrementColumnOracle ssb = new oracle.dbtools.crest.exports.ddl.oracle.SSBAutoIncrementColumnOracle(
						storageDesign);
				ssb.setDDLGenerator(getDDLGenerator());
				StringBuffer buffer = new StringBuffer();
				ssb.appendAutoIncrementSequenceAndTrigger(buffer, (Column) element, prettyPrint);
				appendToBuffer(oldbuffer, buffer, "");
			}
		}
	}

	private ColumnProxyOraclev12c getColumnProxy(Column column) {
		// Returns null when there is no storage design or proxy set, so the caller treats the
		// column as visible.
		if (storageDesign == null || storageDesign.getColumnProxySet() == null) {
			return null;
		}
		Object proxy = storageDesign.getColumnProxySet().getProxy(column);
		return proxy instanceof ColumnProxyOraclev12c ? (ColumnProxyOraclev12c) proxy : null;
	}
}
