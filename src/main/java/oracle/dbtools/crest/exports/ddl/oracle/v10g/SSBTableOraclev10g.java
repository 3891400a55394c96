/*
 * Builds the DDL for one table on a 10g or 11g storage design, plus the foreign keys when asked
 * through appendForeignKey. doAppend resolves the table and its optional TableProxyOracle, stores
 * the storage design in a field that every helper reads for names and settings, writes CREATE
 * TABLE into a scratch buffer, and hands it to appendToBuffer together with its head text. After
 * it come the table and column comments, the primary and unique keys, the table checks and the
 * auto increment sequences and triggers, in that order, each as a separate statement.
 * appendForeignKey sets the design field only when it is still null, so a caller using it outside
 * doAppend sets the design first or relies on the table's own.
 */
package oracle.dbtools.crest.exports.ddl.oracle.v10g;

import java.util.Comparator;
import java.util.List;

import oracle.dbtools.crest.exports.ddl.oracle.AbstractSSBOracle;
import oracle.dbtools.crest.exports.ddl.oracle.SSBAutoIncrementColumnOracle;
import oracle.dbtools.crest.model.design.ContainedObject;
import oracle.dbtools.crest.model.design.KeyObject;
import oracle.dbtools.crest.model.design.constraint.TableLevelConstraint;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.FKElement;
import oracle.dbtools.crest.model.design.relational.FKIndexAssociation;
import oracle.dbtools.crest.model.design.relational.Index;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.TableProxy;
import oracle.dbtools.crest.model.design.storage.oracle.ColumnProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.IndexGlobalPartitionOracle;
import oracle.dbtools.crest.model.design.storage.oracle.PartitionListOracle;
import oracle.dbtools.crest.model.design.storage.oracle.SegmentOracle;
import oracle.dbtools.crest.model.design.storage.oracle.StorageDesignOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableSpaceOracle;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.ColumnProxyOraclev10g;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.TableProxyOraclev10g;
import oracle.dbtools.crest.util.options.Settings;

/**
 * Generates the CREATE TABLE statement of a table for Oracle Database 10g and 11g designs: the
 * columns, the table's storage clauses, the comments, the primary and unique key constraints, the
 * table check constraints and, for auto increment columns, the sequence and trigger. Foreign keys
 * are written apart, once every table exists (appendForeignKey).
 */
public class SSBTableOraclev10g extends AbstractSSBOracle {

	/**
	 * The design the names and settings come from; set from the table at the start of each
	 * statement.
	 */
	protected StorageDesign storageDesign;

	public SSBTableOraclev10g() {
		super();
	}

	/**
	 * doAppend overwrites this value from each table it handles.
	 */
	public void setStorageDesign(StorageDesign storageDesign) {
		this.storageDesign = storageDesign;
	}

	public StorageDesign getStorageDesign() {
		return storageDesign;
	}

	@Override
	public boolean canHandle(Object object) {
		// A table and its storage proxy both qualify, but only when marked for generation.
		if (object instanceof Table) {
			return ((Table) object).isMarkedGenerate();
		}
		if (object instanceof TableProxyOracle) {
			return ((TableProxyOracle) object).isMarkedGenerate();
		}
		return false;
	}

	@Override
	protected void doAppend(StringBuffer oldbuffer, Object object, boolean prettyPrint) {
		Table table;
		TableProxyOracle tableProxy = null;
		if (object instanceof TableProxyOracle) {
			tableProxy = (TableProxyOracle) object;
			table = tableProxy.getTable();
			// Starting from a proxy, the design comes from the proxy itself.
			storageDesign = tableProxy.getStorageDesign();
		} else {
			table = (Table) object;
			// Starting from a table, its proxy is looked up in the design; on a design that is not
			// a StorageDesignOracle the proxy stays null and the storage clauses are skipped.
			storageDesign = getStorageDesign(table);
			if (storageDesign instanceof StorageDesignOracle) {
				Object proxy = ((StorageDesignOracle) storageDesign).getTableProxySet().getProxy(table);
				if (proxy instanceof TableProxyOracle) {
					tableProxy = (TableProxyOracle) proxy;
				}
			}
		}
		// A proxy without a table produces no output.
		if (table == null) {
			return;
		}
		Settings settings = getSettings(storageDesign);
		// Computed before the column check so the error line can name the table.
		String longName = getLongNameDDL(table, tableProxy);

		if (table.getElements().length == 0) {
			appendNewLine(oldbuffer, prettyPrint, 0);
			// The error is written as an SQL comment line and counted, and nothing else is written
			// for the table.
			oldbuffer.append("-- Error - Table ").append(longName).append(" has no columns");
			appendNewLine(oldbuffer, prettyPrint, 0);
			incrementErrors();
			return;
		}

		// The statement goes to its own buffer so appendToBuffer can place it; the text captured
		// at 335, from the prompt up to the table name, goes along as the head.
		StringBuffer buffer = new StringBuffer();
		// The table's remark goes straight to the output, ahead of the statement.
		appendComment(oldbuffer, table);
		appendPrompt(buffer, table, "TABLE");
		// Temporary only with a proxy whose temporary flag is "YES", in any case.
		boolean temporary = tableProxy != null && "YES".equalsIgnoreCase(tableProxy.getTemporary());
		appendStringWithSpace(buffer, "CREATE");
		if (temporary) {
			appendStringWithSpace(buffer, "GLOBAL TEMPORARY");
		}
		appendStringWithSpace(buffer, "TABLE");
		appendStringWithSpace(buffer, longName);
		String advancedComment = buffer.toString();

		appendNewLine(buffer, prettyPrint, 1);
		appendStringWithSpace(buffer, '(');
		// The flag puts commas between columns only; non-column elements are skipped without
		// affecting comma placement.
		boolean first = true;
		for (ContainedObject element : table.getElements()) {
			if (!(element instanceof Column)) {
				continue;
			}
			Column column = (Column) element;
			if (!first) {
				appendString(buffer, ',');
			}
			first = false;
			appendNewLine(buffer, prettyPrint, 2);
			appendColumnDefinition(buffer, table, tableProxy, column, prettyPrint);
		}
		appendNewLine(buffer, prettyPrint, 1);
		appendString(buffer, ')');
		appendSpace(buffer);

		// Rows are deleted on commit unless the proxy's preserve flag is "YES".
		if (temporary) {
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, "YES".equalsIgnoreCase(tableProxy.getTempPreserveRows()) ? "ON COMMIT PRESERVE ROWS"
					: "ON COMMIT DELETE ROWS");
		}
		// Without a proxy there is no tablespace, logging, storage or partitioning clause.
		if (tableProxy != null) {
			appendTableProperties(buffer, tableProxy, settings, prettyPrint);
		}
		appendLineFinisher(buffer, prettyPrint);
		appendToBuffer(oldbuffer, buffer, advancedComment);
		incrementCreateTable();

		// These follow the CREATE TABLE because each refers to the table; the triggers come last,
		// after the table and its keys.
		appendComments(oldbuffer, table, longName, prettyPrint);
		appendKeys(oldbuffer, table, longName, prettyPrint);
		appendTableCheckConstraints(oldbuffer, table, longName, prettyPrint);
		appendAutoIncrement(oldbuffer, table, prettyPrint);
	}

	/**
	 * One column: name, data type, default, NOT NULL and a column check.
	 */
	protected void appendColumnDefinition(StringBuffer buffer, Table table, TableProxyOracle tableProxy, Column column,
			boolean prettyPrint) {
		// The helpers dereference the storageDesign field without a null check, so they need the
		// field set by doAppend first.
		appendStringWithSpace(buffer, storageDesign.getFormatedName(column));
		appendStringWithSpace(buffer, getDatatypeString(column));
		appendColumnDefault(buffer, column, prettyPrint);
		if (column.isMandatory()) {
			appendStringWithSpace(buffer, "NOT NULL");
		}
		String check = column.getCheckConstraintValue();
		// The inline check needs both a non-blank condition and the inline setting; the condition
		// is trimmed.
		if (check != null && !check.trim().isEmpty() && getSettings(storageDesign).isGenerateInlineColumnCC()) {
			appendStringWithSpace(buffer, "CHECK (" + check.trim() + ")");
		}
	}

	/**
	 * DEFAULT value, with the quotes a character type needs.
	 */
	protected void appendColumnDefault(StringBuffer buffer, Column column, boolean prettyPrint) {
		String def = column.getDefaultValue();
		if (def != null && !def.trim().isEmpty()) {
			appendStringWithSpace(buffer, "DEFAULT");
			// The column's data type string is passed along with the trimmed default so quoting
			// can depend on the type.
			appendStringWithSpace(buffer, addQuotesToDefault(getDatatypeString(column), def.trim()));
		}
	}

	/**
	 * The data type of the column on the storage design's kind of database.
	 */
	protected String getDatatypeString(Column column) {
		// Without an RDBMS type the column's generic type string is used; a null or empty result
		// becomes UNKNOWN, so the column still has a type token.
		String rdbms = storageDesign.getRDBMSType() == null ? null : storageDesign.getRDBMSType().getName();
		String dt = rdbms == null ? column.getDatatypeString() : column.getDatatypeString(rdbms);
		return dt == null || dt.isEmpty() ? "UNKNOWN" : dt;
	}

	/**
	 * TABLESPACE, LOGGING, storage segment and partitioning, as the settings ask.
	 */
	protected void appendTableProperties(StringBuffer buffer, TableProxyOracle tableProxy, Settings settings, boolean prettyPrint) {
		TableSpaceOracle tableSpace = tableProxy.getTableSpace();
		// The tablespace is written only when set and allowed by the settings, its name formatted
		// like other identifiers.
		if (tableSpace != null && settings.isIncludeTablespaceInDDL()) {
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, "TABLESPACE");
			appendStringWithSpace(buffer, storageDesign.getFormatedName(tableSpace.getName()));
		}
		String logging = tableProxy.getLogging();
		// Logging values other than YES and NO write nothing.
		if (logging != null && settings.isIncludeLoggingInDDL()) {
			if ("YES".equalsIgnoreCase(logging)) {
				appendNewLine(buffer, prettyPrint, 1);
				appendStringWithSpace(buffer, "LOGGING");
			} else if ("NO".equalsIgnoreCase(logging)) {
				appendNewLine(buffer, prettyPrint, 1);
				appendStringWithSpace(buffer, "NOLOGGING");
			}
		}
		// With storage included and an empty prefix, only block settings and the STORAGE clause
		// follow.
		appendSegment(buffer, tableProxy.getSegment(), true, prettyPrint, tableProxy, "", storageDesign);
		if (tableProxy.getPartitionList() != null) {
			appendPartitionList(buffer, tableProxy, prettyPrint);
		}
	}

	/**
	 * PARTITION BY type (columns) of a partitioned table; hash partitions with their number.
	 */
	public void appendPartitionList(StringBuffer buffer, TableProxyOracle tableProxy, boolean prettyPrint) {
		PartitionListOracle partitionList = tableProxy.getPartitionList();
		if (partitionList == null || partitionList.getPartitionType() == null || partitionList.getPartitionType().isEmpty()) {
			return;
		}
		// Public, so it can run with the field unset; the proxy's own design then formats the
		// column names.
		StorageDesign sd = storageDesign != null ? storageDesign : tableProxy.getStorageDesign();
		appendNewLine(buffer, prettyPrint, 1);
		appendStringWithSpace(buffer, "PARTITION BY");
		appendStringWithSpace(buffer, partitionList.getPartitionType());
		appendStringWithSpace(buffer, "(" + columnNames(sd, partitionList.getColumnList()) + ")");
		// PARTITIONS is written only for HASH with a positive count, e.g. HASH and 4 give
		// "PARTITIONS 4"; a count of 0 writes no count.
		if ("HASH".equalsIgnoreCase(partitionList.getPartitionType()) && partitionList.getHashPQuantity() > 0) {
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, "PARTITIONS");
			appendStringWithSpace(buffer, partitionList.getHashPQuantity());
		}
		String subType = partitionList.getSubpartitionType();
		if (subType != null && !subType.isEmpty()) {
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, "SUBPARTITION BY");
			appendStringWithSpace(buffer, subType);
			appendStringWithSpace(buffer, "(" + columnNames(sd, partitionList.getSubPartitionsColumnList()) + ")");
		}
	}

	/**
	 * Column names given by ids (as the partitioning stores them) or by name.
	 */
	private static String columnNames(StorageDesign sd, String list) {
		if (list == null) {
			return "";
		}
		// IDs are turned into formatted names where possible; an empty result falls back to the
		// list text as stored.
		if (sd instanceof StorageDesignOracle) {
			String names = ((StorageDesignOracle) sd).getFormatedColumnNamesFromIDs(list);
			if (!names.isEmpty()) {
				return names;
			}
		}
		return list;
	}

	/**
	 * PCTFREE, PCTUSED, INITRANS and the STORAGE clause of a segment, when the settings include
	 * storage.
	 *
	 * @param withStorage whether the STORAGE ( ... ) clause is written after the block settings
	 * @param owner       the object the segment belongs to (not used for the text)
	 * @param prefix      text written before the first clause
	 */
	public static void appendSegment(StringBuffer buffer, SegmentOracle segment, boolean withStorage, boolean prettyPrint,
			Object owner, String prefix, StorageDesign storageDesign) {
		// Static so that other builders can write a segment with their own design.
		Settings settings = getSettings(storageDesign);
		// Nothing is written unless the settings include storage.
		if (segment == null || !settings.isIncludeStorageInDDL()) {
			return;
		}
		if (prefix != null && !prefix.isEmpty()) {
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, prefix);
		}
		// PCTFREE is written whenever its setting is on, even at zero, while PCTUSED also needs a
		// positive value.
		if (settings.isIncludePctFreeInDDL()) {
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, "PCTFREE");
			appendStringWithSpace(buffer, segment.getPCTFree());
		}
		if (settings.isIncludePctUsedInDDL() && segment.getPCTUsed() > 0) {
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, "PCTUSED");
			appendStringWithSpace(buffer, segment.getPCTUsed());
		}
		// INITRANS is written above 1, or at any value when defaults are asked; Math.max lifts 0
		// to 1, so initrans 0 with defaults on writes "INITRANS 1".
		if (settings.isIncludeInitransInDDL() && (segment.getInitrans() > 1 || settings.isIncludeDefaultSettingsInDDL())) {
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, "INITRANS");
			appendStringWithSpace(buffer, Math.max(segment.getInitrans(), 1));
		}
		// Callers that want only the block settings stop here.
		if (!withStorage) {
			return;
		}
		// The items are gathered first so the STORAGE ( ... ) wrapper is written only when at
		// least one item exists, never as an empty pair of parentheses.
		StringBuffer storage = new StringBuffer();
		if (segment.getSCInitialExtent() > 0 && settings.isIncludeInitialExtentInDDL()) {
			appendNewLine(storage, prettyPrint, 2);
			appendStringWithSpace(storage, "INITIAL");
			appendStringWithSpace(storage, segment.getSCInitialExtent());
		}
		if (segment.getSCNextExtent() > 0 && settings.isIncludeNextExtentInDDL()) {
			appendNewLine(storage, prettyPrint, 2);
			appendStringWithSpace(storage, "NEXT");
			appendStringWithSpace(storage, segment.getSCNextExtent());
		}
		if (segment.getSCMinExtents() > 0 && settings.isIncludeMinExtentsInDDL()) {
			appendNewLine(storage, prettyPrint, 2);
			appendStringWithSpace(storage, "MINEXTENTS");
			appendStringWithSpace(storage, segment.getSCMinExtents());
		}
		// MAXEXTENTS is text and is written as stored when not empty.
		if (segment.getSCMaxExtents() != null && !segment.getSCMaxExtents().isEmpty() && settings.isIncludeMaxExtentsInDDL()) {
			appendNewLine(storage, prettyPrint, 2);
			appendStringWithSpace(storage, "MAXEXTENTS");
			appendStringWithSpace(storage, segment.getSCMaxExtents());
		}
		if (segment.getSCPctIncrease() > 0 && settings.isIncludePctIncreaseInDDL()) {
			appendNewLine(storage, prettyPrint, 2);
			appendStringWithSpace(storage, "PCTINCREASE");
			appendStringWithSpace(storage, segment.getSCPctIncrease());
		}
		if (segment.getSCFreeLists() > 0 && settings.isIncludeFreeListsInDDL()) {
			appendNewLine(storage, prettyPrint, 2);
			appendStringWithSpace(storage, "FREELISTS");
			appendStringWithSpace(storage, segment.getSCFreeLists());
		}
		if (segment.getSCFreelistGroups() > 0 && settings.isIncludeFreeListGroupsInDDL()) {
			appendNewLine(storage, prettyPrint, 2);
			appendStringWithSpace(storage, "FREELIST GROUPS");
			appendStringWithSpace(storage, segment.getSCFreelistGroups());
		}
		if (segment.getSCBufferPool() != null && !segment.getSCBufferPool().isEmpty() && settings.isIncludeBufferPoolInDDL()) {
			appendNewLine(storage, prettyPrint, 2);
			appendStringWithSpace(storage, "BUFFER_POOL");
			appendStringWithSpace(storage, segment.getSCBufferPool());
		}
		if (storage.length() > 0) {
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, "STORAGE");
			appendStringWithSpace(buffer, '(');
			buffer.append(storage);
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, ')');
		}
	}

	/**
	 * COMMENT ON TABLE and COMMENT ON COLUMN statements.
	 */
	protected void appendComments(StringBuffer oldbuffer, Table table, String longName, boolean prettyPrint) {
		// The comments go to a separate buffer, handed on with an empty head.
		StringBuffer buffer = new StringBuffer();
		appendCommentOn(buffer, "TABLE", longName, table, storageDesign, prettyPrint);
		for (ContainedObject element : table.getElements()) {
			// Every element passes through appendCommentOn, which writes nothing for one without a
			// database comment or when comments are off.
			appendCommentOn(buffer, "COLUMN", longName + "." + storageDesign.getFormatedName(element), element,
					storageDesign, prettyPrint);
		}
		appendToBuffer(oldbuffer, buffer, "");
	}

	/**
	 * ALTER TABLE ... ADD CONSTRAINT for the primary and unique keys of the table.
	 */
	protected void appendKeys(StringBuffer oldbuffer, Table table, String longName, boolean prettyPrint) {
		for (KeyObject key : table.getKeys()) {
			// Only keys that are indexes and marked for generation; other keys are ignored.
			if (key instanceof Index && key.isMarkedGenerate()) {
				appendKey(oldbuffer, (Index) key, longName, prettyPrint);
			}
		}
	}

	/**
	 * ALTER TABLE ... ADD CONSTRAINT for a primary or unique key with columns; nothing for other
	 * indexes.
	 */
	protected void appendKey(StringBuffer oldbuffer, Index index, String longName, boolean prettyPrint) {
		String state = index.getIndexState();
		// The index state decides; only with no state does the PK flag count. E.g. state null with
		// isPK true gives PRIMARY KEY, the unique state gives UNIQUE, and any other state writes
		// nothing.
		boolean pk = Index.PRIMARY_CONSTRAINT.equals(state) || (state == null && index.isPK());
		boolean uk = Index.UNIQUE_CONSTRAINT.equals(state);
		if (!pk && !uk) {
			return;
		}
		ContainedObject[] columns = index.getColumns();
		// A key without columns is skipped without an error line, unlike a table without columns.
		if (columns.length == 0) {
			return;
		}
		StringBuffer buffer = new StringBuffer();
		appendNewLine(buffer, prettyPrint, 0);
		appendStringWithSpace(buffer, "ALTER TABLE");
		appendStringWithSpace(buffer, longName);
		String advancedComment = buffer.toString();
		appendNewLine(buffer, prettyPrint, 1);
		appendStringWithSpace(buffer, "ADD");
		// Without a name the statement reads ADD PRIMARY KEY (...), leaving the constraint name to
		// the database.
		if (index.getName() != null && !index.getName().isEmpty()) {
			appendStringWithSpace(buffer, "CONSTRAINT");
			appendStringWithSpace(buffer, storageDesign.getFormatedName(index));
		}
		appendStringWithSpace(buffer, pk ? "PRIMARY KEY" : "UNIQUE");
		appendStringWithSpace(buffer, "(" + columnList(columns) + ")");
		appendLineFinisher(buffer, prettyPrint);
		appendToBuffer(oldbuffer, buffer, advancedComment);
		incrementAlterTable();
	}

	/**
	 * ALTER TABLE ... ADD CONSTRAINT ... CHECK for the table level constraints.
	 */
	protected void appendTableCheckConstraints(StringBuffer oldbuffer, Table table, String longName, boolean prettyPrint) {
		List<TableLevelConstraint> checks = table.getCheckConstraints();
		for (TableLevelConstraint check : checks) {
			// Constraints with a blank rule are skipped; the rule is trimmed when written.
			if (check.getRule() == null || check.getRule().trim().isEmpty()) {
				continue;
			}
			StringBuffer buffer = new StringBuffer();
			appendNewLine(buffer, prettyPrint, 0);
			appendStringWithSpace(buffer, "ALTER TABLE");
			appendStringWithSpace(buffer, longName);
			String advancedComment = buffer.toString();
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, "ADD");
			if (check.getName() != null && !check.getName().isEmpty()) {
				appendStringWithSpace(buffer, "CONSTRAINT");
				appendStringWithSpace(buffer, storageDesign.getFormatedName(check));
			}
			appendStringWithSpace(buffer, "CHECK (" + check.getRule().trim() + ")");
			appendLineFinisher(buffer, prettyPrint);
			appendToBuffer(oldbuffer, buffer, advancedComment);
			incrementAlterTable();
		}
	}

	/**
	 * The sequence and trigger of each auto increment column (databases before 12c have no
	 * identity columns).
	 */
	protected void appendAutoIncrement(StringBuffer oldbuffer, Table table, boolean prettyPrint) {
		for (ContainedObject element : table.getElements()) {
			if (element instanceof Column && ((Column) element).isAutoIncrementColumn()) {
				// A new builder for each column shares this design and DDL generator; its static
				// sequence set still writes each sequence only once per run.
				SSBAutoIncrementColumnOracle ssbAutoIncCol = new SSBAutoIncrementColumnOracle(storageDesign);
				ssbAutoIncCol.setDDLGenerator(getDDLGenerator());
				StringBuffer buffer = new StringBuffer();
				ssbAutoIncCol.appendAutoIncrementSequenceAndTrigger(buffer, (Column) element, prettyPrint);
				appendToBuffer(oldbuffer, buffer, "");
			}
		}
	}

	/**
	 * ALTER TABLE ... ADD CONSTRAINT ... FOREIGN KEY ... REFERENCES for one foreign key.
	 */
	public void appendForeignKey(StringBuffer oldbuffer, FKIndexAssociation fk, boolean prettyPrint) {
		// a key not resolved in the design refers to its table and columns by name
		boolean resolved = fk.getRemoteTable() != null && fk.getRemoteIndex() != null;
		// Returns silently when the owner is not a Table, or when an unresolved key lacks the
		// referred table name or column names.
		if (!(fk.getTable() instanceof Table) || (!resolved && (isEmpty(fk.getReferredTableLongName()) || isEmpty(fk.getReferredColumnNames())))) {
			return;
		}
		Table table = (Table) fk.getTable();
		// Only filled when still null, so a design already set by an earlier doAppend or setter is
		// kept.
		if (storageDesign == null) {
			storageDesign = getStorageDesign(table);
		}
		FKElement[] columns = fk.getColumns();
		// Referred names are comma-separated, e.g. "ID, CODE" gives two names, trimmed when
		// written.
		String[] remoteNames = resolved ? null : fk.getReferredColumnNames().split(",");
		int remoteCount = resolved ? fk.getRemoteIndex().getColumns().length : remoteNames.length;
		// Local and referred column counts must match; e.g. two local columns against one referred
		// column write an error comment and count an error.
		if (columns.length == 0 || columns.length != remoteCount) {
			appendNewLine(oldbuffer, prettyPrint, 0);
			oldbuffer.append("-- Error - Foreign Key ").append(fk.getName()).append(" has no or mismatching columns");
			appendNewLine(oldbuffer, prettyPrint, 0);
			incrementErrors();
			return;
		}
		StringBuffer buffer = new StringBuffer();
		appendNewLine(buffer, prettyPrint, 0);
		appendStringWithSpace(buffer, "ALTER TABLE");
		// The local table is named through its own proxy, so the owner user's schema applies as in
		// CREATE TABLE.
		appendStringWithSpace(buffer, getLongNameDDL(table, tableProxyOf(table)));
		String advancedComment = buffer.toString();
		appendNewLine(buffer, prettyPrint, 1);
		appendStringWithSpace(buffer, "ADD");
		if (fk.getName() != null && !fk.getName().isEmpty()) {
			appendStringWithSpace(buffer, "CONSTRAINT");
			appendStringWithSpace(buffer, storageDesign.getFormatedName(fk));
		}
		appendStringWithSpace(buffer, "FOREIGN KEY");
		StringBuilder local = new StringBuilder();
		for (FKElement column : columns) {
			if (local.length() > 0) {
				local.append(", ");
			}
			local.append(storageDesign.getFormatedName((ContainedObject) column));
		}
		appendStringWithSpace(buffer, "(" + local + ")");
		appendNewLine(buffer, prettyPrint, 1);
		appendStringWithSpace(buffer, "REFERENCES");
		if (resolved) {
			appendStringWithSpace(buffer, getLongNameDDL(fk.getRemoteTable(), fk.getRemoteTable() instanceof Table ? tableProxyOf((Table) fk.getRemoteTable()) : null));
			appendStringWithSpace(buffer, "(" + columnList(fk.getRemoteIndex().getColumns()) + ")");
		} else {
			StringBuilder remote = new StringBuilder();
			// A dotted name is formatted part by part: "hr.emp" becomes the formatted "hr", a dot
			// and the formatted "emp".
			for (String part : fk.getReferredTableLongName().split("\\.")) {
				remote.append(remote.length() > 0 ? "." : "").append(storageDesign.getFormatedName(part.trim()));
			}
			appendStringWithSpace(buffer, remote.toString());
			StringBuilder names = new StringBuilder();
			for (String name : remoteNames) {
				names.append(names.length() > 0 ? ", " : "").append(storageDesign.getFormatedName(name.trim()));
			}
			appendStringWithSpace(buffer, "(" + names + ")");
		}
		// Only CASCADE and SET NULL are written; any other or missing rule writes no ON DELETE
		// clause.
		String rule = fk.getDeleteRule();
		if ("CASCADE".equalsIgnoreCase(rule)) {
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, "ON DELETE CASCADE");
		} else if ("SET NULL".equalsIgnoreCase(rule)) {
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, "ON DELETE SET NULL");
		}
		appendLineFinisher(buffer, prettyPrint);
		appendToBuffer(oldbuffer, buffer, advancedComment);
		incrementAlterTable();
	}

	/**
	 * Whitespace-only text counts as empty.
	 */
	private static boolean isEmpty(String text) {
		return text == null || text.trim().isEmpty();
	}

	/**
	 * Null when the design is not a StorageDesignOracle or has no Oracle proxy for the table.
	 */
	private TableProxyOracle tableProxyOf(Table table) {
		if (storageDesign instanceof StorageDesignOracle) {
			Object proxy = ((StorageDesignOracle) storageDesign).getTableProxySet().getProxy(table);
			if (proxy instanceof TableProxyOracle) {
				return (TableProxyOracle) proxy;
			}
		}
		return null;
	}

	/**
	 * Formatted names joined by ", ", e.g. "A, B"; an empty array gives an empty string.
	 */
	private String columnList(ContainedObject[] columns) {
		StringBuilder sb = new StringBuilder();
		for (ContainedObject column : columns) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(storageDesign.getFormatedName(column));
		}
		return sb.toString();
	}

	/**
	 * schema.table as the DDL names it: the schema (of the table's owner, else of the table) only
	 * when the settings include it.
	 */
	protected String getLongNameDDL(oracle.dbtools.crest.model.design.ContainerObject table, TableProxy tableProxy) {
		String schema = null;
		// The proxy's owner user takes precedence over the table's schema: user U1 and schema S1
		// give U1.EMP when the settings include schemas.
		if (tableProxy instanceof TableProxyOracle && ((TableProxyOracle) tableProxy).getUser() != null) {
			schema = ((TableProxyOracle) tableProxy).getUser().getName();
		}
		if (schema == null || schema.isEmpty()) {
			schema = table.getSchema();
		}
		String name = storageDesign.getFormatedName(table);
		if (schema != null && !schema.isEmpty() && getSettings(storageDesign).isIncludeSchemaInDDL()) {
			return storageDesign.getFormatedName(schema) + "." + name;
		}
		return name;
	}

	// ------------------------------------------------------------------
	// column clauses, shared with the builders that alter columns

	protected void appendDatatype(StringBuffer buffer, String datatypeString, ColumnProxyOraclev10g columnProxy, boolean prettyPrint) {
		// The data type is written as given; the proxy does not change it here.
		appendStringWithSpace(buffer, datatypeString);
	}

	/**
	 * DEFAULT and NOT NULL of the column.
	 */
	protected void appendColumnOptions(StringBuffer buffer, TableProxyOraclev10g tableProxy, Column column,
			ColumnProxyOraclev10g columnProxy, boolean prettyPrint) {
		// Unlike appendColumnDefinition, no inline check is written here.
		appendColumnDefault(buffer, column, prettyPrint);
		if (column.isMandatory()) {
			appendStringWithSpace(buffer, "NOT NULL");
			// The state clauses belong to the NOT NULL constraint, so they follow it and are
			// written only for mandatory columns.
			appendConstraintState(buffer, columnProxy, prettyPrint);
		}
	}

	/**
	 * The state clauses (DEFERRABLE, INITIALLY, ENABLE/DISABLE, VALIDATE) of a column constraint,
	 * as far as they differ from the defaults.
	 */
	public static void appendConstraintState(StringBuffer buffer, ColumnProxyOracle columnProxy, boolean prettyPrint) {
		if (columnProxy == null) {
			return;
		}
		// INITIALLY DEFERRED is written only after DEFERRABLE; states equal to the defaults write
		// nothing.
		if ("YES".equalsIgnoreCase(columnProxy.getNncDeferrable())) {
			appendStringWithSpace(buffer, "DEFERRABLE");
			if ("DEFERRED".equalsIgnoreCase(columnProxy.getNncInitially())) {
				appendStringWithSpace(buffer, "INITIALLY DEFERRED");
			}
		}
		if ("NO".equalsIgnoreCase(columnProxy.getNncEnable())) {
			appendStringWithSpace(buffer, "DISABLE");
		}
		if ("NO".equalsIgnoreCase(columnProxy.getNncValidate())) {
			appendStringWithSpace(buffer, "NOVALIDATE");
		}
	}

	/**
	 * SCOPE IS of a reference column: references are written by the type alone in this design.
	 */
	protected void appendInlineRefConstraint(StringBuffer buffer, Column column, ColumnProxyOraclev10g columnProxy, boolean prettyPrint) {
		// The scope id is resolved in the column's design; an id that resolves to nothing writes
		// no clause.
		if (column.isReference() && column.getScopeId() != null && !column.getScopeId().isEmpty()) {
			oracle.dbtools.crest.model.design.DesignObject scope = column.getDesign() == null ? null
					: column.getDesign().getDesignObject(column.getScopeId());
			if (scope != null) {
				appendStringWithSpace(buffer, "SCOPE IS");
				appendStringWithSpace(buffer, storageDesign.getFormatedName(scope.getName()));
			}
		}
	}

	/**
	 * Left empty here, as are the varray and nested table hooks below, so they write nothing
	 * unless a subclass overrides them.
	 */
	protected void appendXMLTypeColumnProps(StringBuffer buffer, ColumnProxyOraclev10g columnProxy, boolean prettyPrint) {
	}

	protected void appendWithDefaultDefinition(StringBuffer buffer, ColumnProxyOraclev10g columnProxy) {
		// The default comes from the proxy's column, with prettyPrint passed as true.
		if (columnProxy != null && columnProxy.getObject() instanceof Column) {
			appendColumnDefault(buffer, (Column) columnProxy.getObject(), true);
		}
	}

	protected void appendVarrayColumnProp(StringBuffer buffer, ColumnProxyOraclev10g columnProxy, boolean prettyPrint) {
	}

	protected void appendNestedTableColumnProp(StringBuffer buffer, ColumnProxyOraclev10g columnProxy, boolean prettyPrint) {
	}

	protected void appendSubstitutableColumnClause(StringBuffer buffer, ColumnProxyOraclev10g columnProxy, boolean first,
			boolean prettyPrint) {
		if (columnProxy != null && columnProxy.getObject() instanceof Column) {
			Column column = (Column) columnProxy.getObject();
			// Only structured type columns that disallow subtype substitution get the clause.
			if (column.getStructuredType() != null && !column.isAllowSubtypeSubstitution()) {
				appendNewLine(buffer, prettyPrint, 1);
				appendStringWithSpace(buffer, "COLUMN " + storageDesign.getFormatedName(column.getName()) + " NOT SUBSTITUTABLE AT ALL LEVELS");
			}
		}
	}

	/**
	 * Orders global index partitions by their position.
	 */
	public static class GlobalPossitionComparator implements Comparator<Object> {
		@Override
		public int compare(Object o1, Object o2) {
			// Objects that are not global partitions count as position 0; Integer.compare avoids
			// the overflow a subtraction could give.
			int p1 = o1 instanceof IndexGlobalPartitionOracle ? ((IndexGlobalPartitionOracle) o1).getPosition() : 0;
			int p2 = o2 instanceof IndexGlobalPartitionOracle ? ((IndexGlobalPartitionOracle) o2).getPosition() : 0;
			return Integer.compare(p1, p2);
		}
	}
}
