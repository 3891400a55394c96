/*
 * Writes the sequence that feeds an auto increment column and, when asked, a before-insert trigger
 * that fills the column from that sequence. appendAutoIncrementSequenceAndTrigger first resolves
 * the sequence name through generateSequenceName, which also writes CREATE SEQUENCE the first time
 * that name enters the static GEN_SEQUENCES set, and then resolves the trigger name and writes the
 * trigger. Both names come from generateAutoIncrementObjectName: the explicit name, else a
 * template, else TABLE_COLUMN_SUFFIX, then formatted by the storage design and qualified by the
 * schema. The set is shared by every instance and lives until clearGenSequenceSet runs, so a
 * caller starting a new run must clear it first, or sequences from an earlier run are skipped.
 */
package oracle.dbtools.crest.exports.ddl.oracle;

import java.util.HashSet;
import java.util.Set;

import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.storage.StorageDesign;

/**
 * The sequence and the before-insert trigger that fill an auto increment column on databases
 * without identity columns. A sequence is written once per generation run, however many
 * statements need it (see clearGenSequenceSet).
 */
public class SSBAutoIncrementColumnOracle extends AbstractSSBOracle {

	/**
	 * The sequences written in the current run.
	 */
	private static final Set<String> GEN_SEQUENCES = new HashSet<String>();

	/**
	 * May be null; the methods then use the raw model names and fresh default Settings.
	 */
	private final StorageDesign storageDesign;

	public SSBAutoIncrementColumnOracle(StorageDesign storageDesign) {
		super();
		this.storageDesign = storageDesign;
	}

	/**
	 * Forgets the sequences written so far: a new run writes them again.
	 */
	public static void clearGenSequenceSet() {
		// Locks the same set as generateSequenceName, so a clear cannot fall between another
		// thread's check and add.
		synchronized (GEN_SEQUENCES) {
			GEN_SEQUENCES.clear();
		}
	}

	@Override
	public boolean canHandle(Object object) {
		// Only columns flagged as auto increment; any other object is left to other builders.
		return object instanceof Column && ((Column) object).isAutoIncrementColumn();
	}

	@Override
	protected void doAppend(StringBuffer buffer, Object object, boolean prettyPrint) {
		appendAutoIncrementSequenceAndTrigger(buffer, (Column) object, prettyPrint);
	}

	/**
	 * The sequence (once per run) and, when the column asks for it, the trigger.
	 */
	public void appendAutoIncrementSequenceAndTrigger(StringBuffer buffer, Column column, boolean prettyPrint) {
		// The sequence is resolved and written first, so the trigger that calls its NEXTVAL comes
		// after it in the output.
		String sequenceName = generateSequenceName(buffer, column, prettyPrint);
		// An explicit trigger name alone is enough to write the trigger, even with the generate
		// flag off.
		if (column.isAutoIncrementGenerateTrigger() || column.getAutoIncrementTriggerName() != null) {
			// The template is the default trigger name from the settings; e.g. a template
			// "{table}_{column}_BI" for table EMP and column ID gives EMP_ID_BI before formatting.
			String triggerName = generateAutoIncrementObjectName(column.getAutoIncrementTriggerName(),
					getSettings(storageDesign).getDefaultOracleTriggerName(), "TRG", column);
			appendAutoIncrementTrigger(triggerName, sequenceName, column, buffer, prettyPrint);
		}
	}

	/**
	 * The long name of the column's sequence. With a buffer, the CREATE SEQUENCE is also written,
	 * unless the run has written it already.
	 */
	public String generateSequenceName(StringBuffer buffer, Column column, boolean prettyPrint) {
		// Sequences have no template, so without an explicit name the fallback is used: table EMP,
		// column ID gives EMP_ID_SEQ.
		String name = generateAutoIncrementObjectName(column.getAutoIncrementSequenceName(),
				null, "SEQ", column);
		// With a null buffer only the name is resolved and nothing is written or recorded.
		if (buffer != null) {
			boolean write;
			synchronized (GEN_SEQUENCES) {
				// Set.add returns false for a name already present, so columns sharing a sequence
				// name, or the same column built twice in one run, write CREATE SEQUENCE once. The
				// key is the final formatted, schema-qualified name.
				write = GEN_SEQUENCES.add(name);
			}
			if (write) {
				appendAutoIncrementSequence(name, column, buffer, prettyPrint);
			}
		}
		return name;
	}

	/**
	 * The name of an object made for the column: the given name, else the template with
	 * {table} and {column} replaced, else TABLE_COLUMN_SUFFIX; qualified by the table's schema.
	 */
	public String generateAutoIncrementObjectName(String name, String template, String suffix, Column column) {
		Table table = column.getTable();
		// A column without a table gets an empty table name, so the fallback starts with the
		// underscore: "_ID_SEQ".
		String tableName = table == null ? "" : table.getName();
		String res = name;
		// A name holding only whitespace counts as missing.
		if (res == null || res.trim().isEmpty()) {
			if (template != null && !template.trim().isEmpty()) {
				res = template.replace("{table}", tableName).replace("{column}", column.getName());
			} else {
				res = tableName + "_" + column.getName() + "_" + suffix;
			}
		}
		// Formatting applies to explicit names as well as to built ones.
		res = storageDesign == null ? res : storageDesign.getFormatedName(res);
		String schema = table == null ? "" : table.getSchema();
		// A name that already contains a dot, such as an explicit HR.EMP_SEQ, is left as it is and
		// not qualified a second time.
		if (schema != null && !schema.isEmpty() && getSettings(storageDesign).isIncludeSchemaInDDL() && res.indexOf('.') < 0) {
			res = (storageDesign == null ? schema : storageDesign.getFormatedName(schema)) + "." + res;
		}
		return res;
	}

	public void appendAutoIncrementSequence(String sequenceName, Column column, StringBuffer buffer, boolean prettyPrint) {
		appendNewLine(buffer, prettyPrint, 0);
		appendStringWithSpace(buffer, "CREATE SEQUENCE");
		appendStringWithSpace(buffer, sequenceName);
		// START WITH, MINVALUE and MAXVALUE are skipped when null or empty; INCREMENT BY and CACHE
		// are only checked for null.
		if (column.getAutoIncrementStartWith() != null && !column.getAutoIncrementStartWith().isEmpty()) {
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, "START WITH");
			appendStringWithSpace(buffer, column.getAutoIncrementStartWith());
		}
		if (column.getAutoIncrementIncrementBy() != null) {
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, "INCREMENT BY");
			appendStringWithSpace(buffer, column.getAutoIncrementIncrementBy());
		}
		if (column.getAutoIncrementMinValue() != null && !column.getAutoIncrementMinValue().isEmpty()) {
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, "MINVALUE");
			appendStringWithSpace(buffer, column.getAutoIncrementMinValue());
		}
		if (column.getAutoIncrementMaxValue() != null && !column.getAutoIncrementMaxValue().isEmpty()) {
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, "MAXVALUE");
			appendStringWithSpace(buffer, column.getAutoIncrementMaxValue());
		}
		if (column.isAutoIncrementCycle()) {
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, "CYCLE");
		}
		// NOCACHE takes precedence: with the cache disabled any cache size is ignored.
		if (column.isAutoIncrementDisableCache()) {
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, "NOCACHE");
		} else if (column.getAutoIncrementCache() != null) {
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, "CACHE");
			appendStringWithSpace(buffer, column.getAutoIncrementCache());
		}
		if (column.isAutoIncrementOrder()) {
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, "ORDER");
		}
		appendLineFinisher(buffer, prettyPrint);
		incrementCreateSequence();
	}

	/**
	 * The trigger that takes the next value of the sequence for rows inserted without one.
	 */
	public void appendAutoIncrementTrigger(String triggerName, String sequenceName, Column column, StringBuffer buffer,
			boolean prettyPrint) {
		Table table = column.getTable();
		// Unlike generateAutoIncrementObjectName, this requires the column to have a table.
		String tableName = storageDesign == null ? table.getName() : storageDesign.getFormatedName(table.getName());
		String schema = table.getSchema();
		// The table name is qualified whenever a schema exists and the settings include it; there
		// is no check for a dot here.
		if (schema != null && !schema.isEmpty() && getSettings(storageDesign).isIncludeSchemaInDDL()) {
			tableName = (storageDesign == null ? schema : storageDesign.getFormatedName(schema)) + "." + tableName;
		}
		String columnName = storageDesign == null ? column.getName() : storageDesign.getFormatedName(column.getName());
		appendNewLine(buffer, prettyPrint, 0);
		appendStringWithSpace(buffer, "CREATE OR REPLACE TRIGGER");
		appendStringWithSpace(buffer, triggerName);
		appendNewLine(buffer, prettyPrint, 0);
		appendStringWithSpace(buffer, "BEFORE INSERT ON");
		appendStringWithSpace(buffer, tableName);
		appendNewLine(buffer, prettyPrint, 0);
		appendStringWithSpace(buffer, "FOR EACH ROW");
		appendNewLine(buffer, prettyPrint, 0);
		// The WHEN condition keeps values the insert supplies and only fills nulls; in it the row
		// is named NEW without a colon, while the PL/SQL body uses :NEW.
		appendStringWithSpace(buffer, "WHEN (NEW." + columnName + " IS NULL)");
		appendNewLine(buffer, prettyPrint, 0);
		appendStringWithSpace(buffer, "BEGIN");
		appendNewLine(buffer, prettyPrint, 1);
		appendString(buffer, ":NEW." + columnName + " := " + sequenceName + ".NEXTVAL;");
		appendNewLine(buffer, prettyPrint, 0);
		appendString(buffer, "END;");
		appendNewLine(buffer, prettyPrint, 0);
		// The lone slash ends the PL/SQL block for script runners, so appendLineFinisher is not
		// used after END;.
		appendString(buffer, "/");
		appendNewLine(buffer, prettyPrint, 0);
		incrementCreateTrigger();
	}
}
